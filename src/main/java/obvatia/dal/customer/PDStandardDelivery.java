/*
 * Maps StandardDelivery objects to the STANDARDDELIVERY table and answers the customer-side
 * queries built around them. The constructor's SQL strings, create, store and readRow share one
 * column layout, except that LOAD orders SYSTEMUSER_ID and TIMESTAMP before the two correction
 * flags while CREATE and STORE put them after. List queries go through selectList with readRow.
 * Single numbers go through queryLongs and queryLong, which returns -1 when there is no row. A few
 * methods load related objects through the delegates of their own classes, and bulk plant
 * department changes run as single UPDATE statements through DbUtils.update.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of StandardDelivery (table STANDARDDELIVERY). */
@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> {

    public PDStandardDelivery() {
        this.TABLENAME = "STANDARDDELIVERY";
        // The insert lists the correction flags before SYSTEMUSER_ID and TIMESTAMP, and the select
        // lists them after. create, store and readRow each follow their own statement, so a column
        // moved in one string must be moved in its method too.
        this.CREATE = "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, CORRECTSHORTAGES, CORRECTOVERDELIVERIES, SYSTEMUSER_ID, TIMESTAMP, NUMBEROFTRANSPORTARTICLES) values (" + getParams(10) + ")";
        this.LOAD = "select STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP, CORRECTSHORTAGES, CORRECTOVERDELIVERIES, NUMBEROFTRANSPORTARTICLES from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
        this.STORE = "update STANDARDDELIVERY set DISTRIBUTIONPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, SEQUENCENUMBER = ?, TRANSPORTARTICLE_ID = ?, CORRECTSHORTAGES = ?, CORRECTOVERDELIVERIES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, NUMBEROFTRANSPORTARTICLES = ? where STANDARDDELIVERY_ID = ?";
        this.REMOVE = "delete from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
        // Binding follows CREATE: id, then three references written as NULL when missing, then the
        // sequence as a byte. After that come the two flags as Y or N, the user, the local time
        // and the number of transport articles. The id is set on the object only after the insert
        // runs.
        long id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERY");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setByte(index++, obj.getSequenceNumber());
        setRef(stmt, index++, obj.getTransportArticle());
        stmt.setString(index++, obj.isCorrectShortages() ? "Y" : "N");
        stmt.setString(index++, obj.isCorrectOverDeliveries() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setByte(index, obj.getNumberOfTransportArticles());
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
        int index = 1;
        
        // Uses the same order as CREATE without the id, which is bound last for the where clause.
        // An update that changes no row raises an SQLException.
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setByte(index++, obj.getSequenceNumber());
        setRef(stmt, index++, obj.getTransportArticle());
        stmt.setString(index++, obj.isCorrectShortages() ? "Y" : "N");
        stmt.setString(index++, obj.isCorrectOverDeliveries() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setByte(index++, obj.getNumberOfTransportArticles());
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, StandardDelivery obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // Only the result set is closed, since the statement is the caller's; a missing row raises
        // an SQLException.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, StandardDelivery obj) throws SQLException {
            // Positions follow LOAD, not CREATE: 6 and 7 are user and timestamp, 8 and 9 the
            // flags, and 10 the number of transport articles.
            obj.setID(rs.getLong(1));
            // Each reference is set only when wasNull is false, since getLong returns 0 for NULL.
            // The objects created carry only the id.
            long distributionPointID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long plantDepartmentID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
            }
            obj.setSequenceNumber(rs.getByte(4));
            long transportArticleID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setTransportArticle(new TransportArticle(transportArticleID));
            }
            obj.setSystemUserID(rs.getLong(6));
            obj.setTimestamp(rs.getTimestamp(7));
            // Any value other than Y, including NULL, reads as false.
            obj.setCorrectShortages("Y".equals(rs.getString(8)));
            obj.setCorrectOverDeliveries("Y".equals(rs.getString(9)));
            obj.setNumberOfTransportArticles(rs.getByte(10));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<StandardDelivery> selectList(String where, Object... values) throws ServerArchipelException {
        List<StandardDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended directly after the table name and values bind by
            // position. Both result set and statement are closed on every path.
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP, CORRECTSHORTAGES, CORRECTOVERDELIVERIES, NUMBEROFTRANSPORTARTICLES from STANDARDDELIVERY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDelivery obj = new StandardDelivery();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<StandardDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or a null where from getSQLWhere, returns every standard delivery.
        // Otherwise doBindVariables binds the criteria text's values onto this statement.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<StandardDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP, CORRECTSHORTAGES, CORRECTOVERDELIVERIES, NUMBEROFTRANSPORTARTICLES from STANDARDDELIVERY where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDelivery obj = new StandardDelivery();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Null references become SQL NULL of type NUMERIC, which readRow later reads back as no
     * reference.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The id of the standard delivery of the distribution point (the first by sequence), -1 when it has none. */
    public long getDeliveryStandardForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // With several deliveries at the point, the one with the lowest sequence number wins,
        // since queryLong takes the first row.
        return queryLong("select STANDARDDELIVERY_ID from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ? order by SEQUENCENUMBER", distributionPointID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        // -1 marks an empty result; getTransportArticleForConsNote, for one, treats any value of 0
        // or less as none.
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Values are bound with setObject in order, so each value's Java type decides the SQL
            // type. Results are collected as longs and both resources are closed on every path.
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns null for an empty list, so the single-row lookups below return null when nothing
     * matches.
     */
    private StandardDelivery first(List<StandardDelivery> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** Creates the first standard delivery (sequence 1) of the distribution point. */
    public void createStandarDeliveryForDP(DistributionPoint distributionPoint) throws ServerArchipelException {
        // Only the point and sequence 1 are set. The other fields keep the values a new
        // StandardDelivery has when it is stored, with unset references written as NULL.
        StandardDelivery sd = new StandardDelivery();
        sd.setDistributionPoint(distributionPoint);
        sd.setSequenceNumber((byte) 1);
        create(sd);
    }

    public List<Byte> getAllSequences(long distributionPointID) throws ServerArchipelException {
        List<Byte> result = new ArrayList<>();
        // byteValue keeps the low 8 bits, matching the byte the sequence is stored from; the order
        // is ascending.
        for (Long seq : queryLongs("select SEQUENCENUMBER from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ? order by SEQUENCENUMBER", distributionPointID)) {
            result.add(seq.byteValue());
        }
        return result;
    }

    public StandardDelivery getDeliveryStandard(long distributionPointID, byte sequenceNumber) throws ServerArchipelException {
        // sequenceNumber binds as a Byte. If two rows share the sequence, the result is whichever
        // the database returns first.
        return first(selectList("where DISTRIBUTIONPOINT_ID = ? and SEQUENCENUMBER = ?", distributionPointID, sequenceNumber));
    }

    /** The product of the first line (by product code) of the standard delivery, -1 if none. */
    public long getFirstProductOfDeliveryStandard(long distributionPointID, byte sequenceNumber) throws ServerArchipelException {
        // Rows are sorted by product code, so the product with the lowest code is taken. A
        // standard delivery with no lines, or no such delivery at all, gives -1.
        return queryLong("select p.PRODUCT_ID from STANDARDDELIVERY sd, STANDARDDELIVERYLINE sdl, PRODUCTLISTPERCUSTOMER p, PRODUCT pr"
                + " where sdl.STANDARDDELIVERY_ID = sd.STANDARDDELIVERY_ID and p.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID"
                + " and pr.PRODUCT_ID = p.PRODUCT_ID and sd.DISTRIBUTIONPOINT_ID = ? and sd.SEQUENCENUMBER = ? order by pr.CODE", distributionPointID, sequenceNumber);
    }

    /** The number of transport articles of the distribution point's standard deliveries. */
    public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException {
        // coalesce makes an empty sum 0, and Math.max keeps any -1 from queryLong out of the
        // result before the long is cast to int.
        return (int) Math.max(0, queryLong("select coalesce(sum(NUMBEROFTRANSPORTARTICLES), 0) from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ?",
                distributionPointID));
    }

    /** The sum of the amounts of the customer's active lines of the product (department, route when above 0) on the date. */
    public int getStandardDelProductAmountSum(long customerID, long departmentID, long routeID, long productID, java.util.Date date)
            throws ServerArchipelException {
        // A null date means now; the java.sql.Date keeps the milliseconds of the given date.
        java.sql.Date d = new java.sql.Date((date == null ? new java.util.Date() : date).getTime());
        // Binding order is customer, department twice, route twice, product, then date twice. A
        // department or route of 0 or less drops that filter, and a route matches when one of its
        // stops is the point's delivery point. The test is DATEACTIVE <= date and DATEINACTIVE >
        // date, so a line whose inactive date equals the date is left out, unlike the >=
        // current_date test used for seasons.
        return (int) Math.max(0, queryLong("select coalesce(sum(sdl.AMOUNT), 0) from STANDARDDELIVERYLINE sdl, STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp,"
                + " DEPARTMENT d, PRODUCTLISTPERCUSTOMER p where sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID and dp.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID"
                + " and d.DEPARTMENT_ID = dp.DEPARTMENT_ID and p.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID and d.CUSTOMER_ID = ?"
                + " and (? <= 0 or d.DEPARTMENT_ID = ?) and (? <= 0 or exists (select 1 from ROUTESTOP rs where rs.DELIVERYPOINT_ID = dp.DELIVERYPOINT_ID and rs.ROUTE_ID = ?)) and p.PRODUCT_ID = ? and (sdl.DATEACTIVE is null or sdl.DATEACTIVE <= ?)"
                + " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE > ?)", customerID, departmentID, departmentID, routeID, routeID, productID, d, d));
    }

    /** The standard amount of the order line's product and size at the distribution point on the day of the week. */
    public int getStandardDeliveryAmountForIOL(long distributionPointID, int dayOfWeek, InternetOrderLine line) throws ServerArchipelException {
        // line.getProduct() and line.getSizeDefinition() must be non-null, as their ids are read
        // before the query runs. The amounts of all matching lines with DAYNUMBER equal to
        // dayOfWeek are summed, giving 0 when none match.
        return (int) Math.max(0, queryLong("select coalesce(sum(a.AMOUNT), 0) from SDLAMOUNTPERDAY a, STANDARDDELIVERYLINE sdl, STANDARDDELIVERY sd,"
                + " PRODUCTLISTPERCUSTOMER p where a.STANDARDDELIVERYLINE_ID = sdl.STANDARDDELIVERYLINE_ID and sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID"
                + " and p.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID and sd.DISTRIBUTIONPOINT_ID = ? and a.DAYNUMBER = ? and p.PRODUCT_ID = ?"
                + " and p.SIZEDEFINITION_ID = ?", distributionPointID, dayOfWeek, line.getProduct().getID(), line.getSizeDefinition().getID()));
    }

    /** The first standard delivery of the distribution point (lowest sequence), or null. */
    public StandardDelivery getStandardDeliveryDetailsForECA(long distributionPointID) throws ServerArchipelException {
        return first(selectList("where DISTRIBUTIONPOINT_ID = ? order by SEQUENCENUMBER", distributionPointID));
    }

    /** The standard delivery with its distribution point's delivery point and department with its customer (the web reads their IDs). */
    public StandardDelivery getStandardDeliveryMinInfoForWeb(long standardDeliveryID) throws ServerArchipelException {
        // readRow gives the distribution point only its id, so its details are loaded first. The
        // department is taken from the loaded point, so the two loadInfo calls must stay in this
        // order.
        StandardDelivery sd = first(selectList("where STANDARDDELIVERY_ID = ?", standardDeliveryID));
        if (sd != null && sd.getDistributionPoint() != null) {
            getPersistenceDelegateByPO(DistributionPoint.class).loadInfo(sd.getDistributionPoint());
            getPersistenceDelegateByPO(obvatia.bl.customer.Department.class).loadInfo(sd.getDistributionPoint().getDepartment());
        }
        return sd;
    }

    /** The transport article of the distribution point's first standard delivery, or null. */
    public TransportArticle getTransportArticleForConsNote(long distributionPointID) throws ServerArchipelException {
        // Deliveries without a transport article are skipped, and the first by sequence is used.
        // Any id of 0 or less, including the -1 for no row, gives null, and the article returned
        // carries only its id.
        long id = queryLong("select TRANSPORTARTICLE_ID from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ? and TRANSPORTARTICLE_ID is not null"
                + " order by SEQUENCENUMBER", distributionPointID);
        return id <= 0 ? null : new TransportArticle(id);
    }

    /** The code of the transport article of the standard delivery that holds the product (size, finishing method) at the point. */
    public String getTransportArticleForLuumakiExport(long distributionPointID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Product, size and finishing method must all match exactly, with no zero wildcard. The
        // query has no order by, so with several matching deliveries the code comes from whichever
        // row the database returns first.
        List<Object[]> rows = DbUtils.queryRows("select ta.CODE from STANDARDDELIVERY sd, TRANSPORTARTICLE ta, STANDARDDELIVERYLINE sdl, PRODUCTLISTPERCUSTOMER p"
                + " where ta.TRANSPORTARTICLE_ID = sd.TRANSPORTARTICLE_ID and sdl.STANDARDDELIVERY_ID = sd.STANDARDDELIVERY_ID"
                + " and p.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID and sd.DISTRIBUTIONPOINT_ID = ? and p.PRODUCT_ID = ?"
                + " and p.SIZEDEFINITION_ID = ? and p.FINISHINGMETHOD_ID = ?", distributionPointID, productID, sizeID, finishingMethodID);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** Loads the standard delivery and sets the customer it is read for. */
    public void loadDetailsForConsumptionPoint(StandardDelivery standardDelivery, long customerID) throws ServerArchipelException {
        // The customer id is set on the object after loading and is not read from the row.
        loadInfo(standardDelivery);
        standardDelivery.setCustomerID(customerID);
    }

    /** The line loaded with its product line. */
    public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine line) throws ServerArchipelException {
        // Loads in place through the delegate of each class and returns the same instance. The
        // product list line is loaded only when the line refers to one.
        getPersistenceDelegateByPO(StandardDeliveryLine.class).loadInfo(line);
        if (line.getProductListPerCustomer() != null) {
            getPersistenceDelegateByPO(ProductListPerCustomer.class).loadInfo(line.getProductListPerCustomer());
        }
        return line;
    }

    /** The number of the customer's other standard deliveries with the combined transportation number. */
    public int noOfCPSameCombinedTransportationNr(long customerID, int combinedTransportationNr, long standardDeliveryID) throws ServerArchipelException {
        // The delivery given by standardDeliveryID is excluded. Checking one of two deliveries
        // that share number 5 at the customer gives 1; passing an id that no row has counts both.
        return (int) Math.max(0, queryLong("select count(*) from STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DISTRIBUTIONPOINT_ID"
                + " = sd.DISTRIBUTIONPOINT_ID and d.DEPARTMENT_ID = dp.DEPARTMENT_ID and d.CUSTOMER_ID = ? and sd.COMBINEDTRANSPORTATIONNR = ?"
                + " and sd.STANDARDDELIVERY_ID <> ?", customerID, combinedTransportationNr, standardDeliveryID));
    }

    /** Sets the plant department of the customer's standard deliveries to their department's. */
    public void updateSDForPlannedData(long customerID) throws ServerArchipelException {
        // Only deliveries without a plant department at the customer's points are touched. Each
        // gets the plant department of its point's department, which stays NULL when that
        // department has none.
        DbUtils.update("update STANDARDDELIVERY sd set PLANTDEPARTMENT_ID = (select d.PLANTDEPARTMENT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where dp.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID and d.DEPARTMENT_ID = dp.DEPARTMENT_ID) where PLANTDEPARTMENT_ID is null"
                + " and DISTRIBUTIONPOINT_ID in (select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.DEPARTMENT_ID = dp.DEPARTMENT_ID"
                + " and d.CUSTOMER_ID = ?)", customerID);
    }

    /** Clears the plant department (of the plant) of the customer's standard deliveries. */
    public void updateStandardDeliveryPlantDepartmentToNull(long customerID, long plantID) throws ServerArchipelException {
        // The plant id binds first and the customer id second, matching the placeholder order.
        // Only deliveries pointing at a department of that plant are cleared.
        DbUtils.update("update STANDARDDELIVERY set PLANTDEPARTMENT_ID = null where PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT"
                + " where PLANT_ID = ?) and DISTRIBUTIONPOINT_ID in (select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where d.DEPARTMENT_ID = dp.DEPARTMENT_ID and d.CUSTOMER_ID = ?)", plantID, customerID);
    }

    /** The standard deliveries of the customer's distribution points (active points only when asked), by point and sequence. */
    public List<StandardDelivery> getCollection(long customerID, boolean onlyActive) throws ServerArchipelException {
        // activeDepartments false and webUserID -1 switch those filters off.
        return getCollection(customerID, onlyActive, false, -1, 0);
    }

    /** As above; active departments only when asked, and only the departments of the web user when one is given. */
    public List<StandardDelivery> getCollection(long customerID, boolean onlyActive, boolean activeDepartments, long webUserID, int fromWeb)
            throws ServerArchipelException {
        // The flags become 1 or 0 so that ? = 0 switches a test off, and a webUserID of -1 drops
        // the web user test. Binding order is customer, onlyActive, activeDepartments, web user
        // twice, then customer again for WEBUSERCUSTOMER. For example, webUserID 42 keeps only the
        // departments linked to user 42 at this customer in WEBUSERDEPARTMENT.
        return selectList("where DISTRIBUTIONPOINT_ID in (select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.DEPARTMENT_ID"
                + " = dp.DEPARTMENT_ID and d.CUSTOMER_ID = ? and (? = 0 or dp.ACTIVE = 'Y') and (? = 0 or d.ACTIVE = 'Y') and (? = -1 or d.DEPARTMENT_ID in"
                + " (select wd.DEPARTMENT_ID from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wc where wd.WEBUSERCUSTOMER_ID = wc.WEBUSERCUSTOMER_ID"
                + " and wc.WEBUSER_ID = ? and wc.CUSTOMER_ID = ?))) order by DISTRIBUTIONPOINT_ID, SEQUENCENUMBER", customerID, onlyActive ? 1 : 0,
                activeDepartments ? 1 : 0, webUserID, webUserID, customerID);
    }

    /** The customer's standard deliveries for the object filter table (the visible columns are those of the objects). */
    public List<StandardDelivery> dynamicGetCollection(long customerID, boolean onlyActive, boolean activeDepartments, long webUserID, int fromWeb,
            SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {
        // Returns the same list as the five-argument getCollection.
        return getCollection(customerID, onlyActive, activeDepartments, webUserID, fromWeb);
    }
}
