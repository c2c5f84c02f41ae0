/*
 * Maps BusinessUnit objects to BUSINESSUNIT rows and answers many lookups about business units and
 * the tables that link to them. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE
 * strings. create, store and loadInfo get a statement prepared from one of them and fill its
 * parameters through the shared bind and read helpers, so column order must agree everywhere. Most
 * list queries go through getBusinessUnits, which binds values by position, reads each row with
 * read and passes any failure to ExceptionHandlerServer. Everything uses the connection of the
 * current Transaction, so calls must run inside one; single values and updates go through DbUtils
 * helpers.
 */
package obvatia.dal.plant;

import obvatia.bl.product.Product;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for BUSINESSUNIT rows, and for the number sequences that a business unit
 * has of its own (named SEQUENCE_BUCODE).
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> {

    /**
     * Column list shared by every select that builds BusinessUnit objects. read depends on this
     * order, with the ID at index 1 and the rest from index 2, so a new column must be added here,
     * in read at the same position, and in CREATE, STORE and bind.
     */
    private static final String FIELDS = "BU.BUSINESSUNIT_ID, BU.PLANT_ID, BU.CODE, BU.DESCRIPTION, BU.DIVISION_ID, "
            + "BU.DEPOSITLOCATIONSTERILE, BU.DEPOSITLOCATIONNONSTERILE, BU.RECIPIENTEMAILADDRESSNOERROS, BU.CREATECONTACTCOG, "
            + "BU.MERCHANTID, BU.INVOICEPDFTEMPLATE, BU.INQUIRYALLOWEDFORSWITCHBOARD, BU.ORSERVICINGBU, BU.SYSTEMUSER_ID, BU.TIMESTAMP";

    public PDBusinessUnit() {
        // Fifteen placeholders: create binds the new ID at 1, then bind fills 2 to 15 in the
        // column order listed here.
        CREATE = "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION, DIVISION_ID, DEPOSITLOCATIONSTERILE, "
                + "DEPOSITLOCATIONNONSTERILE, RECIPIENTEMAILADDRESSNOERROS, CREATECONTACTCOG, MERCHANTID, INVOICEPDFTEMPLATE, "
                + "INQUIRYALLOWEDFORSWITCHBOARD, ORSERVICINGBU, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // bind fills placeholders 1 to 14 and store binds the ID at 15 for the where clause, so
        // the set list must keep bind's order.
        STORE = "update BUSINESSUNIT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, DIVISION_ID = ?, DEPOSITLOCATIONSTERILE = ?, "
                + "DEPOSITLOCATIONNONSTERILE = ?, RECIPIENTEMAILADDRESSNOERROS = ?, CREATECONTACTCOG = ?, MERCHANTID = ?, INVOICEPDFTEMPLATE = ?, "
                + "INQUIRYALLOWEDFORSWITCHBOARD = ?, ORSERVICINGBU = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNIT_ID = ?";
        LOAD = "select " + FIELDS + " from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ?";
        REMOVE = "delete from BUSINESSUNIT where BUSINESSUNIT_ID = ?";
        TABLENAME = "BUSINESSUNIT";
        TABLENAME_ID = "BUSINESSUNIT_ID";
    }

    /** Binds PLANT_ID to TIMESTAMP, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, BusinessUnit bu, long sysUserID, int index) throws SQLException {
        // The plant must be set, because its ID is always read here; the division is the only
        // nullable reference.
        stmt.setLong(index++, bu.getPlant().getID());
        stmt.setString(index++, bu.getCode());
        stmt.setString(index++, bu.getDescription());
        // A missing division is written as SQL NULL; read turns that back into null through
        // wasNull.
        if (bu.getDivision() == null) stmt.setNull(index++, Types.NUMERIC);
        else stmt.setLong(index++, bu.getDivision().getID());
        stmt.setString(index++, bu.getDepositLocationSterile());
        stmt.setString(index++, bu.getDepositLocationNonSterile());
        stmt.setString(index++, bu.getRecipientEmailAddressNoErros());
        stmt.setInt(index++, bu.getCreateContactCOG());
        stmt.setString(index++, bu.getMerchantId());
        stmt.setString(index++, bu.getInvoicePdfTemplate());
        // Booleans are stored as 'Y' or 'N'; read treats any value other than 'Y', including NULL,
        // as false.
        stmt.setString(index++, bu.isInquiryAllowedForSwitchboard() ? "Y" : "N");
        stmt.setString(index++, bu.isOrServicingBU() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's local time at binding, not the value held by the
        // object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Starting at 2, the fourteen columns end at 15 and 16 is returned; starting at 1, 15 is
        // returned, which store uses for the ID.
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, BusinessUnit bu, long sysUserID) throws Exception {
        // The ID is taken from getTableNextID before any binding, and it is returned only after
        // the insert has run.
        long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNIT");
        stmt.setLong(1, id);
        bind(stmt, bu, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, BusinessUnit bu, long sysUserID) throws Exception {
        int index = bind(stmt, bu, sysUserID, 1);
        stmt.setLong(index, bu.getID());
        // No updated row, for example when the ID does not exist, raises an SQLException with
        // vendor code 1403 instead of passing silently.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, BusinessUnit bu) throws Exception {
        stmt.setLong(1, bu.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // An empty result raises the same SQLException as a failed store, so a missing ID is
            // never read as an empty object.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, bu);
        } finally {
            // Only the result set is closed here; the statement was passed in and is closed by
            // whoever prepared it.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS (after the ID) into the business unit. */
    private static void read(ResultSet rs, BusinessUnit bu) throws SQLException {
        // Starts at 2 because column 1, the ID, is already in the object: callers construct the
        // BusinessUnit with it.
        int index = 2;
        // The plant is set as a reference holding only its ID; loadInfoAndPlant loads its columns
        // when needed.
        bu.setPlant(new Plant(rs.getLong(index++)));
        bu.setCode(rs.getString(index++));
        bu.setDescription(rs.getString(index++));
        long divisionID = rs.getLong(index++);
        // getLong returns 0 for NULL, so wasNull is what separates a missing division from one
        // with ID 0.
        bu.setDivision(rs.wasNull() ? null : new Division(divisionID));
        bu.setDepositLocationSterile(rs.getString(index++));
        bu.setDepositLocationNonSterile(rs.getString(index++));
        bu.setRecipientEmailAddressNoErros(rs.getString(index++));
        bu.setCreateContactCOG(rs.getInt(index++));
        bu.setMerchantId(rs.getString(index++));
        bu.setInvoicePdfTemplate(rs.getString(index++));
        bu.setInquiryAllowedForSwitchboard("Y".equals(rs.getString(index++)));
        bu.setOrServicingBU("Y".equals(rs.getString(index++)));
        bu.setSystemUserID(rs.getLong(index++));
        bu.setTimestamp(rs.getTimestamp(index++));
    }

    /** The business units of the select (FIELDS first). */
    private List<BusinessUnit> getBusinessUnits(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values are bound by position with setObject (1-based), so their count and order must
            // match the placeholders in sqlStatement.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                read(rs, bu);
                al.add(bu);
            }
        } catch (Exception e) {
            // Failures from prepare, bind or read all go to ExceptionHandlerServer.handle instead
            // of propagating directly.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both are closed in every case, including after a failure partway through reading
            // rows.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public List<BusinessUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> al = new ArrayList<>();
        try {
            // forServerCache marks the load of all units for the server's cache, no column
            if (sc != null && sc.getAndRemoveCondition("forServerCache") != null && sc.getNoConditions() == 0)
                sc = null;
            // The constant 0=0 condition lets an optional where fragment always be appended with
            // "and".
            String sqlStatement = "select " + FIELDS + " from BUSINESSUNIT BU where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            stmt = con.prepareStatement(sqlStatement + " order by BU.CODE");
            // Values are bound only when a where fragment was added, and must follow the same
            // condition order that getSQLWhere used.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                read(rs, bu);
                al.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public List<BusinessUnit> getAllBusinessUnits() throws ServerArchipelException {
        // Null criteria skip the where fragment, so every business unit is returned ordered by
        // code.
        return getCollection(null);
    }

    /** The business unit of the plant with the lowest code, or null when the plant has none. */
    public BusinessUnit getFirstBusinessUnitOfPlant(long plantID) throws ServerArchipelException {
        List<BusinessUnit> bus = getBusinessUnits("select " + FIELDS + " from BUSINESSUNIT BU where BU.PLANT_ID = ? order by BU.CODE", plantID);
        // The query orders by code, so the first element is the lowest code; an empty list gives
        // null.
        return bus.isEmpty() ? null : bus.get(0);
    }

    /** The ID of the plant of the business unit, 0 when there is no such business unit. */
    public long getPlantIdForBusinessUnitId(long businessUnitID) throws ServerArchipelException {
        BusinessUnit bu = loadMinimalInfo(businessUnitID);
        // read always sets a Plant, so getPlant is non-null for any unit found.
        return bu == null ? 0 : bu.getPlant().getID();
    }

    /** The business unit with its columns read, its plant as a reference; null when there is none. */
    public BusinessUnit loadMinimalInfo(long businessUnitID) throws ServerArchipelException {
        // LOAD's one placeholder is reused through getBusinessUnits, so a missing row gives an
        // empty list and null, not the exception that loadInfo raises.
        List<BusinessUnit> bus = getBusinessUnits(LOAD, businessUnitID);
        return bus.isEmpty() ? null : bus.get(0);
    }

    /** As loadMinimalInfo: the description is one of the columns read. */
    public BusinessUnit loadMinimalInfoWithDescription(long businessUnitID) throws ServerArchipelException {
        return loadMinimalInfo(businessUnitID);
    }

    /** The business unit with the code and description read, for display. */
    public BusinessUnit getBusinessUnitCodeAndDesc(long businessUnitID) throws ServerArchipelException {
        BusinessUnit bu = loadMinimalInfo(businessUnitID);
        // A missing unit still yields an object holding only the requested ID, so callers get no
        // null here.
        return bu == null ? new BusinessUnit(businessUnitID) : bu;
    }

    /** Loads the business unit and its plant. */
    public void loadInfoAndPlant(BusinessUnit bu) throws ServerArchipelException {
        // loadInfo sets the plant only as a reference, so it must run first; genericLoadInfo then
        // fills that same Plant object.
        loadInfo(bu);
        genericLoadInfo(bu.getPlant());
    }

    public boolean isInquiryAllowed(long businessUnitID) throws ServerArchipelException {
        BusinessUnit bu = loadMinimalInfo(businessUnitID);
        // A unit that does not exist counts as not allowed.
        return bu != null && bu.isInquiryAllowedForSwitchboard();
    }

    /**
     * The business units of the plants given that the current system user's user group may use.
     * With checkOR, only the business units that service OR packs.
     */
    public List<BusinessUnit> getCollectionPerSystemUser(boolean checkOR, List<Long> plantIDs) throws ServerArchipelException {
        // A null or empty plant list returns an empty list without querying, so no condition is
        // built for zero plant IDs.
        if (plantIDs == null || plantIDs.isEmpty())
            return new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Value order follows the SQL: the system user ID for the subselect first, then the plant
        // IDs for the placeholders of the split IN condition. Plants 5 and 7 give values [user, 5,
        // 7].
        values.add(getSysUserID());
        values.addAll(plantIDs);
        return getBusinessUnits("select " + FIELDS + " from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID in "
                + "(select BUUG.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BUUG join SYSTEMUSER SU on SU.USERGROUP_ID = BUUG.USERGROUP_ID "
                + "where SU.SYSTEMUSER_ID = ?) and " + prepareConditionsForSqlInSplitted("BU.PLANT_ID", plantIDs.size())
                + (checkOR ? " and BU.ORSERVICINGBU = 'Y'" : "") + " order by BU.CODE", values.toArray());
    }

    /** Creates the sequence SEQUENCENAME_BUCODE of a business unit, from minValue to maxValue. */
    public void createSequence(String sequenceName, String buCode, long minValue, long maxValue) throws ServerArchipelException {
        Statement stmt = null;
        try {
            // With sequenceName ORDER, buCode A1, minValue 100 and maxValue 999, the statement
            // creates ORDER_A1, running from 100 to 999 in steps of 1, with no cache.
            stmt = Transaction.getConnection().createStatement();
            // DDL takes no bind values: the name is built from the business unit code.
            stmt.execute("create sequence " + sequenceName + "_" + buCode + " minvalue " + minValue + " maxvalue " + maxValue
                    + " start with " + minValue + " increment by 1 nocache");
        } catch (SQLException e) {
            // Only SQLExceptions are caught; the statement is closed in every case.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Whether any sequence of this business unit (named ..._BUCODE) exists. */
    public boolean hasSequences(String buCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // USER_SEQUENCES lists the sequences of the current Oracle schema; escape '!' makes
            // "!_" match a literal underscore instead of any single character.
            stmt = con.prepareStatement("select 1 from USER_SEQUENCES where SEQUENCE_NAME like ? escape '!'");
            // The code is upper-cased because Oracle stores unquoted names in upper case: buCode
            // "a1" gives the pattern "%!_A1", which matches ORDER_A1.
            stmt.setString(1, "%!_" + buCode.toUpperCase());
            rs = stmt.executeQuery();
            // Any matching row is enough, so the first next() decides the result.
            return rs.next();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns after an SQLException.
        return false;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps SelectionCriteria property names to columns of the BU alias used by getCollection;
        // "plant" and "plantID" both map to PLANT_ID, and other names give null.
        switch (property) {
            case "code": return "BU.CODE";
            case "description": return "BU.DESCRIPTION";
            case "plant": case "plantID": return "BU.PLANT_ID";
            default: return null;
        }
    }

    /**
     * Holds one placeholder, the system user ID, which callers must bind at the position where
     * this fragment appears.
     */
    private static final String USER_BUS = "BU.BUSINESSUNIT_ID in (select BUUG.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BUUG "
            + "join SYSTEMUSER SU on SU.USERGROUP_ID = BUUG.USERGROUP_ID where SU.SYSTEMUSER_ID = ?)";

    /** The business units of the IDs of the select (a column of IDs), by code. */
    private List<BusinessUnit> getBusinessUnitsIn(String idSelect, Object... values) throws ServerArchipelException {
        // The only placeholders are those inside idSelect, so values bind straight through in
        // order.
        return getBusinessUnits("select " + FIELDS + " from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID in (" + idSelect + ") order by BU.CODE", values);
    }

    /**
     * The business unit of the plant that the customers visited by the route control's active stops
     * belong to (their default invoice business unit when forInvoicing); -1 if there is none.
     */
    public long getBusinessUnitIdForRouteControlAndPlant(long routeControlID, long plantID, boolean forInvoicing) throws ServerArchipelException {
        // The column is chosen by the flag and inserted as SQL text; only the two IDs are bound
        // values.
        String buColumn = forInvoicing ? "C.DEFAULTINVOICEBUSINESSUNIT_ID" : "C.DEFAULTBUSINESSUNIT_ID";
        // min reduces several matching units to one ID, the lowest; when nothing matches, the
        // result is -1, as documented.
        return DbUtils.queryLong(-1, "select min(BU.BUSINESSUNIT_ID) from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
                + "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = " + buColumn + " where S.ROUTECONTROL_ID = ? and S.STATUS in (0, 3) and BU.PLANT_ID = ?",
                routeControlID, plantID);
    }

    /** The business units that invoice activities of the plant's business units. */
    public List<BusinessUnit> getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {
        // Collects the invoicing unit of every activity row whose business unit belongs to the
        // plant, then loads those units ordered by code.
        return getBusinessUnitsIn("select BA.INVOICEBUSINESSUNIT_ID from BUSINESSUNITACTIVITIES BA join BUSINESSUNIT B on B.BUSINESSUNIT_ID = BA.BUSINESSUNIT_ID "
                + "where B.PLANT_ID = ?", plantID);
    }

    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField(List<Long> plantIDs) throws ServerArchipelException {
        return getCollectionPerSystemUser(false, plantIDs);
    }

    public List<BusinessUnit> getCollectionPerSystemUserAndPlant(long plantID) throws ServerArchipelException {
        List<Long> plantIDs = new ArrayList<>();
        // A single plant with no OR-servicing filter.
        plantIDs.add(plantID);
        return getCollectionPerSystemUser(false, plantIDs);
    }

    /** The system user's business units with plant and business unit codes in the ranges (a null or empty bound is open). */
    public List<BusinessUnit> getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode) throws ServerArchipelException {
        // USER_BUS comes first, so the system user ID must be the first value.
        StringBuilder sql = new StringBuilder("select " + FIELDS + " from BUSINESSUNIT BU join PLANT P on P.PLANT_ID = BU.PLANT_ID where " + USER_BUS);
        List<Object> values = new ArrayList<>();
        values.add(getSysUserID());
        // Each condition is paired with its value, and a skipped bound adds neither, keeping
        // placeholders and values in step. For example, minPlantCode "A" with the others null
        // gives "and P.CODE >= ?" and values [user, "A"].
        String[][] bounds = {{"P.CODE >= ?", minPlantCode}, {"P.CODE <= ?", maxPlantCode}, {"BU.CODE >= ?", minBUCode}, {"BU.CODE <= ?", maxBUCode}};
        for (String[] bound : bounds) {
            if (bound[1] != null && !bound[1].isEmpty()) {
                sql.append(" and ").append(bound[0]);
                values.add(bound[1]);
            }
        }
        // Ordered by plant code, then business unit code.
        return getBusinessUnits(sql + " order by P.CODE, BU.CODE", values.toArray());
    }

    /** The business units that invoice the activities of the business unit. */
    public List<BusinessUnit> getAllBUDefinedForActivity(long businessUnitID) throws ServerArchipelException {
        return getBusinessUnitsIn("select INVOICEBUSINESSUNIT_ID from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?", businessUnitID);
    }

    /** The business units whose activities the business unit invoices. */
    public List<BusinessUnit> getAllBUsForActivity(long businessUnitID) throws ServerArchipelException {
        return getBusinessUnitsIn("select BUSINESSUNIT_ID from BUSINESSUNITACTIVITIES where INVOICEBUSINESSUNIT_ID = ?", businessUnitID);
    }

    /** The system user's business units that manage stock (have a stock room). */
    public List<BusinessUnit> getAllBUsManagingStockForSysUser() throws ServerArchipelException {
        // The system user ID is the only bound value; the subselect's is not null keeps stock
        // rooms without a managing unit out of the list.
        return getBusinessUnits("select " + FIELDS + " from BUSINESSUNIT BU where " + USER_BUS
                + " and BU.BUSINESSUNIT_ID in (select MANAGEDBYBU_ID from STOCKROOM where MANAGEDBYBU_ID is not null) order by BU.CODE", getSysUserID());
    }

    /** The plant's business units that manage stock (have a stock room). */
    public List<BusinessUnit> getAllBUsManagingStockForPlant(long plantID) throws ServerArchipelException {
        return getBusinessUnits("select " + FIELDS + " from BUSINESSUNIT BU where BU.PLANT_ID = ? "
                + "and BU.BUSINESSUNIT_ID in (select MANAGEDBYBU_ID from STOCKROOM where MANAGEDBYBU_ID is not null) order by BU.CODE", plantID);
    }

    /** The business units of the customer's activities (processing, internal and invoicing). */
    public List<BusinessUnit> getBUsFromCustomerActivities(long customerID) throws ServerArchipelException {
        // The customer ID is bound three times, once per subselect; union also removes duplicate
        // IDs, so a unit with several roles appears once.
        return getBusinessUnitsIn("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? union "
                + "select INTERNALPROCESSINGBU_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? union "
                + "select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID, customerID, customerID);
    }

    /** The business units that process the customer's activities, for the residential rent of the product. */
    public List<BusinessUnit> getBUsForResidentialRent(long customerID, long productID) throws ServerArchipelException {
        // Only the customer ID is bound, so the result is the same for every product.
        return getBusinessUnitsIn("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID);
    }

    /** The business units that process the customer's activities (with the internal business unit, when > 0). */
    public List<BusinessUnit> getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
        // The "? <= 0 or" form makes the filter optional: internalBUID 0 returns every processing
        // unit of the customer, while 12 returns only those of rows whose internal unit is 12.
        // That is why the value is passed twice.
        return getBusinessUnitsIn("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (? <= 0 or INTERNALPROCESSINGBU_ID = ?)",
                customerID, internalBUID, internalBUID);
    }

    /** The internal business units of the customer's activities (processed by the business unit, when > 0). */
    public List<BusinessUnit> getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException {
        // Same optional filter, on the processing unit: processingBUID 0 returns every internal
        // unit of the customer.
        return getBusinessUnitsIn("select INTERNALPROCESSINGBU_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (? <= 0 or PROCESSBUSINESSUNIT_ID = ?)",
                customerID, processingBUID, processingBUID);
    }

    /** The business units that invoice the customer's activities of the processing and internal business units (each when > 0). */
    public List<BusinessUnit> getInvoiceBUsFromCustomerActivities(long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU)
            throws ServerArchipelException {
        // Five values in order: the customer, then each optional filter's ID twice; either filter
        // is skipped when its ID is 0 or less.
        return getBusinessUnitsIn("select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (? <= 0 or PROCESSBUSINESSUNIT_ID = ?) "
                + "and (? <= 0 or INTERNALPROCESSINGBU_ID = ?)", customerID, processingBUID, processingBUID, internalBUID, internalBUID);
    }

    /** The business units that no workflow uses yet. */
    public List<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
        // The is not null in the subselect matters: NOT IN over a list containing NULL matches no
        // row at all.
        return getBusinessUnits("select " + FIELDS + " from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID not in "
                + "(select BUSINESSUNIT_ID from BUSINESSUNITPERWORKFLOW where BUSINESSUNIT_ID is not null) order by BU.CODE");
    }

    /** Closes the business unit's invoice period at the date (BUSINESSUNIT.INVOICEPERIODCLOSEDATE). */
    public void updateBusinessUnitInvoicePeriodCloseDate(long businessUnitID, java.util.Date closeDate) throws ServerArchipelException {
        DbUtils.update("update BUSINESSUNIT set INVOICEPERIODCLOSEDATE = ? where BUSINESSUNIT_ID = ?", closeDate, businessUnitID);
    }

    /** The business unit with its merchant ID, for credit card payments. */
    public BusinessUnit loadBUforCreditCard(long businessUnitID) throws ServerArchipelException {
        // Uses the inherited loadInfo, which reads every FIELDS column, MERCHANTID included.
        BusinessUnit bu = new BusinessUnit(businessUnitID);
        loadInfo(bu);
        return bu;
    }

    /** Whether the business unit processes, internally processes or invoices an activity of the customer. */
    public boolean isBusinessUnitForCustomer(long businessUnitID, long customerID) throws ServerArchipelException {
        // Any one of the three roles on any activity row of the customer makes the count positive.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (PROCESSBUSINESSUNIT_ID = ? "
                + "or INTERNALPROCESSINGBU_ID = ? or INVOICEBUSINESSUNIT_ID = ?)", customerID, businessUnitID, businessUnitID, businessUnitID) > 0;
    }

    /** The deposit locations (sterile or not) of the business unit, separated by commas in its column. */
    public List<String> getDepositInSterileOrNonSterile(long businessUnitID, boolean sterile) throws ServerArchipelException {
        List<String> result = new ArrayList<>();
        // The column is chosen by the flag; a missing unit gives no rows and so an empty list.
        for (Object[] r : DbUtils.queryRows("select " + (sterile ? "DEPOSITLOCATIONSTERILE" : "DEPOSITLOCATIONNONSTERILE")
                + " from BUSINESSUNIT where BUSINESSUNIT_ID = ?", businessUnitID)) {
            if (r[0] != null) {
                // Entries are trimmed and blanks dropped, so " A, ,B " gives [A, B]; a NULL column
                // adds nothing.
                for (String loc : r[0].toString().split(",")) {
                    if (!loc.trim().isEmpty()) result.add(loc.trim());
                }
            }
        }
        return result;
    }

    /** Whether the system user's user group may use both business units (an internal one only when > 0). */
    public boolean checkBUForUserGroup(long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException {
        // Read once and used for both checks.
        long sysUserID = getSysUserID();
        String sql = "select count(*) from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ? and " + USER_BUS;
        // Values follow the SQL order, unit ID first and then the user. && short-circuits, so the
        // internal unit is queried only when the process unit passes and the internal ID is above
        // 0.
        return DbUtils.queryLong(0, sql, processBusinessUnitID, sysUserID) > 0
                && (internalBusinessUnitID <= 0 || DbUtils.queryLong(0, sql, internalBusinessUnitID, sysUserID) > 0);
    }

    /** Whether OR packs are delivered to the business unit by another (ORDELIVERBUSINESSUNIT). */
    public boolean isDeliverToBU(long businessUnitID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from ORDELIVERBUSINESSUNIT where DELIVERBUSINESSUNIT_ID = ?", businessUnitID) > 0;
    }

    /** The deliver-to links of the OR business unit. */
    public List<obvatia.bl.ors.ORDeliverBusinessUnit> getAllORDeliverToBU(long orBUID) throws ServerArchipelException {
        List<obvatia.bl.ors.ORDeliverBusinessUnit> result = new ArrayList<>();
        // Each link object is created holding only its ID, in ascending ID order.
        for (Long id : DbUtils.queryLongs("select ORDELIVERBUSINESSUNIT_ID from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID = ? order by ORDELIVERBUSINESSUNIT_ID", orBUID)) {
            result.add(new obvatia.bl.ors.ORDeliverBusinessUnit(id));
        }
        return result;
    }

    /** The link of the OR business unit to the business unit it delivers to, or null. */
    public obvatia.bl.ors.ORDeliverBusinessUnit getORDeliverBU(long orBUID, long deliverToBUID) throws ServerArchipelException {
        // min gives NULL when no link exists, which becomes the default 0 and then null.
        long id = DbUtils.queryLong(0, "select min(ORDELIVERBUSINESSUNIT_ID) from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID = ? and DELIVERBUSINESSUNIT_ID = ?",
                orBUID, deliverToBUID);
        return id == 0 ? null : new obvatia.bl.ors.ORDeliverBusinessUnit(id);
    }

    public void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException {
        // Removes every link row for the pair, whatever its count.
        DbUtils.update("delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID = ? and DELIVERBUSINESSUNIT_ID = ?", orBUID, deliverToBUID);
    }

    /** The business units that the OR business unit delivers to. */
    public List<BusinessUnit> getAllBUORDeliverToBU(long orBUID) throws ServerArchipelException {
        return getBusinessUnitsIn("select DELIVERBUSINESSUNIT_ID from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID = ?", orBUID);
    }

    /** The OR business units that deliver to the business unit. */
    public List<BusinessUnit> getAllBUORProducingForBU(long deliveryBUID) throws ServerArchipelException {
        return getBusinessUnitsIn("select ORBUSINESSUNIT_ID from ORDELIVERBUSINESSUNIT where DELIVERBUSINESSUNIT_ID = ?", deliveryBUID);
    }

    /** The processing business unit of the stop's customer for the wearer inventory (its own activity first); -1 if none. */
    public long getProcessingBusinessUnitByWearerInventoryAndStop(long wearerInventoryID, long stopID) throws ServerArchipelException {
        // wearerInventoryID fills the placeholder in the select list and stopID the one in the
        // where clause. The processing unit of the activity for that wearer inventory is
        // preferred; otherwise the lowest processing unit of the stop's customer is used, and -1
        // is returned when there is neither.
        return DbUtils.queryLong(-1, "select coalesce(max(case when CA.WEARERINVENTORY_ID = ? then CA.PROCESSBUSINESSUNIT_ID end), min(CA.PROCESSBUSINESSUNIT_ID))"
                + " from CUSTOMERACTIVITIES CA join STOP S on S.CUSTOMER_LINK_ID = CA.CUSTOMER_ID where S.STOP_ID = ?", wearerInventoryID, stopID);
    }

    /** Sets the business unit's SFTP password when the old one matches (or none is set); false otherwise. */
    public boolean changePasswordForSFTPAccount(long buID, String password, String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException {
        // The where clause makes the change conditional: it applies only when no password is
        // stored or the stored one equals oldPassword. A null oldPassword never matches in SQL, so
        // only a missing password can be replaced then. currentTimestamp fills both
        // SFTPPASSWORDCHANGED and TIMESTAMP.
        return DbUtils.update("update BUSINESSUNIT set SFTPPASSWORD = ?, SFTPPASSWORDCHANGED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNIT_ID = ?"
                + " and (SFTPPASSWORD is null or SFTPPASSWORD = ?)", password, currentTimestamp, getSysUserID(), currentTimestamp, buID, oldPassword) > 0;
    }

    /** Raises the business unit's inscan batch counter by one and returns its new value. */
    public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
        // nvl treats a missing counter as 0, so the first call stores and returns 1.
        DbUtils.update("update BUSINESSUNIT set LASTBATCHNRINSCAN = nvl(LASTBATCHNRINSCAN, 0) + 1 where BUSINESSUNIT_ID = ?", businessUnitID);
        // The value is read back after the update; 1 is the default when no row is found.
        return String.valueOf(DbUtils.queryLong(1, "select LASTBATCHNRINSCAN from BUSINESSUNIT where BUSINESSUNIT_ID = ?", businessUnitID));
    }

    /** The business units of plants that have active subcontractors (subcontractorValue 1), or of those that have none (other values). */
    public List<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException {
        // subcontractorValue 1 selects in and any other value not in; the is not null keeps NOT IN
        // from matching nothing when a subcontractor has no plant.
        return getBusinessUnitsIn("select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID " + (subcontractorValue == 1 ? "" : "not ")
                + "in (select PLANT_ID from SUBCONTRACTOR where ACTIVE = 'Y' and PLANT_ID is not null)");
    }

    /** The scrutiny minimum and nominal quantities of the business unit (SCRUTINYMINNOMINAL). */
    public List<ScrutinyMinNominal> getAllScrutinyMinNominal(long businessUnitID) throws ServerArchipelException {
        List<ScrutinyMinNominal> list = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select SCRUTINYMINNOMINAL_ID, PRODUCT_ID, MINIMUMQUANTITY, NOMINALQUANTITY from SCRUTINYMINNOMINAL "
                + "where BUSINESSUNIT_ID = ? order by SCRUTINYMINNOMINAL_ID", businessUnitID)) {
            // Columns arrive as Objects and are converted with DbUtils.asLong; a NULL product
            // gives a null product, and NULL quantities give 0.
            ScrutinyMinNominal scrutiny = new ScrutinyMinNominal(DbUtils.asLong(row[0]));
            scrutiny.setProduct(row[1] == null ? null : new Product(DbUtils.asLong(row[1])));
            scrutiny.setMinimumQuantity(row[2] == null ? 0 : DbUtils.asLong(row[2]));
            scrutiny.setNominalQuantity(row[3] == null ? 0 : DbUtils.asLong(row[3]));
            list.add(scrutiny);
        }
        return list;
    }
}
