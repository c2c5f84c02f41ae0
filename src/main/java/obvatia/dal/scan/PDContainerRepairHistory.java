/*
 * Reads and writes ContainerRepairHistory records in the CONTAINERREPAIRHISTORY table over plain
 * JDBC, as a Spring repository built on the PersistenceDelegate base class. The constructor hands
 * the base class the insert, update, delete, single-row select and row-lock SQL. The create and
 * store methods both bind parameters through one shared createOrStore routine, and loadInfo fills
 * a given object from one row. Lists come from two paths: getCollection reads flat rows holding
 * only reference IDs, while dynamicGetCollection runs a joined query that adds codes and
 * descriptions and also answers count selects. Every reader and binder walks columns by position,
 * so the order in each SQL string is a contract with the matching index sequence.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ContainerRepairHistory;
import obvatia.bl.scan.ContainerRepairType;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Each query method takes its connection from Transaction.getConnection and closes only its result
 * set and statement in finally, leaving the connection with the transaction.
 */
@Repository
public class PDContainerRepairHistory extends PersistenceDelegate<ContainerRepairHistory> {
    /**
     * Constructor
     */
    public PDContainerRepairHistory() {
        // The five SQL strings are built once per instance and stored in inherited fields; create,
        // store and loadInfo receive prepared statements and assume the placeholder and column
        // order of these strings.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * This method returns an List of objects corresponding to the received
     * SelectionCriteria.
     * 
     * @param sc the SelectionCriteria for the query
     * 
     * @mrtype List
     */
    @Override
    public List<ContainerRepairHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContainerRepairHistory> list = new ArrayList<>();

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            // The base select ends in "where 0 = 0", so criteria can always be appended with " and
            // ". When getSQLWhere returns null, the query runs unfiltered and nothing is bound.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // Columns are read strictly by position, 1 to 23, in the order of getSQLSelectAll.
            // Adding or moving a column there shifts every later index here and in loadInfo.
            while (rs.next()) {
                int index = 1;
                ContainerRepairHistory containerRepairHistory = new ContainerRepairHistory(rs.getLong(index++));
                containerRepairHistory.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                containerRepairHistory.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
                containerRepairHistory.setContainer(new Container(rs.getLong(index++)));
                containerRepairHistory.setRepairTimestamp(rs.getTimestamp(index++));
                containerRepairHistory.setMinutes(rs.getInt(index++));
                containerRepairHistory.setCalculatedMinutes(rs.getInt(index++));
                containerRepairHistory.setQuantity(rs.getInt(index++));

                // wasNull refers to the most recent getter, so it must follow the getLong
                // directly. getLong returns 0 for NULL, so without the check a missing customer
                // would become Customer(0). A NULL link leaves the association untouched rather
                // than setting it to null.
                long id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    containerRepairHistory.setCustomer(new Customer(id));
                }

                // CUSTOMEROWNED holds "Y" or "N". Any other value, NULL included, reads as false.
                containerRepairHistory.setCustomerOwned("Y".equals(rs.getString(index++)));

                id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    containerRepairHistory.setDistributionPoint(new DistributionPoint(id));
                }

                id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    containerRepairHistory.setCostCenter(new CostCenter(id));
                }

                // The invoice business unit is treated as mandatory and has no wasNull check, so a
                // NULL column would yield BusinessUnit(0).
                containerRepairHistory.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));

                id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    containerRepairHistory.setInvoiceHeader(new InvoiceHeader(id));
                }

                containerRepairHistory.setUnitPrice(rs.getDouble(index++));
                containerRepairHistory.setPricePerMinute(rs.getDouble(index++));
                containerRepairHistory.setTimeIncrement(rs.getInt(index++));
                containerRepairHistory.setAmount(rs.getDouble(index++));
                containerRepairHistory.setStatus(rs.getInt(index++));
                containerRepairHistory.setCreationSystemUserID(rs.getLong(index++));
                containerRepairHistory.setCreationTimestamp(rs.getTimestamp(index++));
                containerRepairHistory.setSystemUserID(rs.getLong(index++));
                // The last column is read without incrementing because no column follows it.
                containerRepairHistory.setTimestamp(rs.getTimestamp(index));

                list.add(containerRepairHistory);
            }
        } catch (Exception e) {
            // Any failure, SQLException included, goes to ExceptionHandlerServer. If the handler
            // returns instead of throwing, the rows read before the failure are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return list;
    }

    /**
     * This method returns an List of dynamic objects corresponding to the received
     * SelectionCriteria.
     * 
     * @param sc the SelectionCriteria for the query
     * 
     * @mrtype List
     */
    @Override
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;

        try {
            // The from clause also ends in "where 0 = 0", so the criteria append with " and ".
            String fromAndWhereClause = getFromClauseForGetCollection();
            String fixedColumns = getFixedColsForGetCollection();
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                fromAndWhereClause = fromAndWhereClause.concat(" and " + sqlWhere);
            }

            // prepareDynamicSql merges the criteria, the fixed columns and the from/where text,
            // with CRH.CONTAINERREPAIRHISTORY_ID passed as the key column. The placeholder order
            // of its result is what the binds below follow.
            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromAndWhereClause, fixedColumns,
                    "CRH.CONTAINERREPAIRHISTORY_ID", this);

            stmt = con.prepareStatement(sqlToExecute);

            // index runs across the placeholder groups bound in order: language IDs, then
            // where-clause variables.
            int index = 1;

            // A row select binds two language IDs first; the fixed column list holds two
            // description sub-selects. A count select skips them. With criteria present, the where
            // variables therefore start at 3 in a row select and at 1 in a count select.
            if (!isCountSelect(sc)) {
                long languageID = getSession().getCurrentLanguage().getID();
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, languageID);
            }

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            // Row-load variables are bound whether or not criteria exist. The call takes no
            // starting index, so it places them by itself.
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity; the list grows as rows are added.
            list = new ArrayList(rs.getFetchSize());

            // A count select returns one Long in the list, or an empty list if the query yields no
            // row.
            if (isCountSelect(sc)) {
                if (rs.next()) {
                    list.add(rs.getLong(1));
                }
            } else { // Not a count-select
                while (rs.next()) {
                    ContainerRepairHistory containerRepairHistory = buildContainerRepairHistoryFromResultSet(rs);
                    list.add(containerRepairHistory);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // list stays null if a failure happens before the query executes and the handler returns
        // normally.
        return list;
    }

    @Override
    public String getDBColumnNameByIndex(int index) {
        // Index 0 is answered with CRH.REPAIRTIMESTAMP, qualified with the alias used in the
        // dynamic query. Every other index falls back to the base mapping.
        if (index == 0) {
            return "CRH.REPAIRTIMESTAMP";
        } else {
            return super.getDBColumnNameByIndex(index);
        }
    }

    /**
     * Reads one row of the dynamic query by position, following getFixedColsForGetCollection's 27
     * columns. Unlike getCollection, a missing customer, cost center or distribution point becomes
     * an empty object rather than staying unset, so callers can read its fields without a null
     * check.
     */
    private static ContainerRepairHistory buildContainerRepairHistoryFromResultSet(ResultSet rs)
            throws SQLException {
        int index = 1;
        ContainerRepairHistory containerRepairHistory = new ContainerRepairHistory(rs.getLong(index++));
        containerRepairHistory.setRepairTimestamp(rs.getTimestamp(index++));

        // When the customer ID is NULL, its number and name columns are skipped by adding 2. For
        // example, reading the ID at 3 leaves index at 4, and adding 2 gives 6, the container ID
        // column.
        long id = rs.getLong(index++);

        if (!rs.wasNull()) {
            containerRepairHistory.setCustomer(new Customer(id));
            containerRepairHistory.getCustomer().setNumber(rs.getLong(index++));
            containerRepairHistory.getCustomer().setName(rs.getString(index++));
        } else {
            containerRepairHistory.setCustomer(new Customer());
            index += 2;
        }

        // Container, container type and repair type come from inner joins, so their IDs are
        // present in every returned row.
        containerRepairHistory.setContainer(new Container(rs.getLong(index++)));
        containerRepairHistory.getContainer().setPrimaryID(rs.getString(index++));
        containerRepairHistory.setContainerType(new ContainerType(rs.getLong(index++)));
        containerRepairHistory.getContainerType().setCode(rs.getString(index++));
        containerRepairHistory.getContainerType().setDescription(rs.getString(index++));
        containerRepairHistory.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
        containerRepairHistory.getContainerRepairType().setCode(rs.getString(index++));
        containerRepairHistory.getContainerRepairType().setDescription(rs.getString(index++));
        containerRepairHistory.setQuantity(rs.getInt(index++));
        containerRepairHistory.setStatus(rs.getInt(index++));
        containerRepairHistory.setAmount(rs.getDouble(index++));

        // Cost center uses the same skip pattern over columns 17 to 19. After a NULL ID, index
        // moves from 18 to 20, the unit price.
        id = rs.getLong(index++);

        if (!rs.wasNull()) {
            containerRepairHistory.setCostCenter(new CostCenter(id));
            containerRepairHistory.getCostCenter().setCode(rs.getString(index++));
            containerRepairHistory.getCostCenter().setDescription(rs.getString(index++));
        } else {
            containerRepairHistory.setCostCenter(new CostCenter());
            index += 2;
        }

        containerRepairHistory.setUnitPrice(rs.getDouble(index++));
        containerRepairHistory.setPricePerMinute(rs.getDouble(index++));
        containerRepairHistory.setCalculatedMinutes(rs.getInt(index++));

        // Distribution point covers columns 23 to 25. Either branch leaves index at 26 for the two
        // closing columns.
        id = rs.getLong(index++);

        if (!rs.wasNull()) {
            containerRepairHistory.setDistributionPoint(new DistributionPoint(id));
            containerRepairHistory.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
            containerRepairHistory.getDistributionPoint().setDescription(rs.getString(index++));
        } else {
            containerRepairHistory.setDistributionPoint(new DistributionPoint());
            index += 2;
        }

        // The final two columns are read last, ending at 27 without an increment.
        containerRepairHistory.setCreationSystemUserID(rs.getLong(index++));
        containerRepairHistory.setTimestamp(rs.getTimestamp(index));
        return containerRepairHistory;
    }

    private static String getFixedColsForGetCollection() {
        // The column order is a contract with buildContainerRepairHistoryFromResultSet. Aliases
        // such as CT_CODE and CC_DESCRIPTION tell apart same-named columns from different tables
        // in the joined result.
        return " CRH.CONTAINERREPAIRHISTORY_ID,\n" + "    CRH.REPAIRTIMESTAMP,\n" + "    C.CUSTOMER_ID,\n"
                + "    C.CUSTOMERNUMBER,\n" + "    C.NAME,\n"
                + "    CN.CONTAINER_ID,\n" + "    CN.PRIMARYID,\n" + "    CT.CONTAINERTYPE_ID,\n" + "    CT.CODE as CT_CODE,\n"
                + getCFsDescriptionSubSelect("CT.CONTAINERTYPE_ID", "CONTAINERTYPE") + " as CTYPEDESC,\n" + "    CRT.CONTAINERREPAIRTYPE_ID as CRT_CONTAINERREPAIRTYPE_ID,\n"
                + "    CRT.CODE as CRT_CODE,\n" + getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID", "CONTAINERREPAIRTYPE") + " as CREPTYPEDESC,\n"
                + "    CRH.QUANTITY,\n"
                + "    CRH.STATUS,\n" + "    CRH.AMOUNT,\n" + "    CC.COSTCENTER_ID,\n"
                + "    CC.CODE as CC_CODE,\n" + "    CC.DESCRIPTION as CC_DESCRIPTION,\n" + "    CRH.UNITPRICE,\n"
                + "    CRH.PRICEPERMINUTE,\n" + "    CRH.CALCULATEDMINUTES,\n" + "    DP.DISTRIBUTIONPOINT_ID,\n"
                + "    DP.DISTRIBUTIONPOINTNUMBER,\n" + "    DP.DESCRIPTION as DP_DESCRIPTION,\n"
                + "    CRH.SYSTEMUSER_ID,\n" + "    CRH.TIMESTAMP\n";
    }

    private static String getFromClauseForGetCollection() {
        // Customer, cost center, distribution point and invoice header are left outer joins, so a
        // repair lacking them is still listed with the NULL IDs the builder checks for. Container,
        // container type and repair type are inner joins and drop rows without a match. The IH
        // derived table adds no selected column; its alias is what the IH.INVOICENUMBER mapping in
        // getDBColumnByProperty refers to.
        return " from CONTAINERREPAIRHISTORY CRH\n" + "  left outer join CUSTOMER C\n"
                + "    on CRH.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + "  join CONTAINER CN\n"
                + "    on CN.CONTAINER_ID = CRH.CONTAINER_ID\n" + "  join CONTAINERTYPE CT\n"
                + "    on CN.CONTAINERTYPE_ID = CT.CONTAINERTYPE_ID\n" + "  join CONTAINERREPAIRTYPE CRT\n"
                + "    on CRT.CONTAINERREPAIRTYPE_ID = CRH.CONTAINERREPAIRTYPE_ID\n" + "  left outer join COSTCENTER CC\n"
                + "    on CC.COSTCENTER_ID = CRH.COSTCENTER_ID\n" + "  left outer join DISTRIBUTIONPOINT DP\n"
                + "    on DP.DISTRIBUTIONPOINT_ID = CRH.DISTRIBUTION_POINT_LINK_ID\n" + "\t left outer join (\n" + "\t\t select\n"
                + " \t \t\tINVOICEHEADER_ID as IH_INVOICEHEADER_ID,\n" + "\t\t\t\tINVOICEBUSINESSUNIT_ID as IH_INVOICEBUSINESSUNIT_ID,\n"
                + "\t\t\t\tINVOICENUMBER\n" + "\t\t\t\tfrom INVOICEHEADER) IH\n" + "\t\t on CRH.INVOICEHEADER_ID = IH.IH_INVOICEHEADER_ID\n"
                + "\twhere 0 = 0\n";
    }

    /**
     * This method fetches the object's information from the database.
     * 
     * @param stmt                   represents the preparedStatement that is used
     *                               to execute the SQL code.
     * @param containerRepairHistory represents the transfer object which will be
     *                               fulfilled with the information from the
     *                               database.
     * @exception SQLException
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContainerRepairHistory containerRepairHistory) throws SQLException {
        ResultSet rs = null;

        try {
            // The record ID is the only placeholder of the single-record select.
            stmt.setLong(1, containerRepairHistory.getID());
            rs = stmt.executeQuery();

            if (!rs.next()) {
                // An absent row raises an SQLException with vendor code 1403, the same code
                // createOrStore raises when an update finds no row.
                throw new SQLException("", "", 1403);
            }

            // The order follows getSQLSelectOneRecord, and the ID column is skipped because the
            // object already carries it.
            int index = 2; // rs.getLong(1) is ID
            containerRepairHistory.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            containerRepairHistory.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
            containerRepairHistory.setContainer(new Container(rs.getLong(index++)));
            containerRepairHistory.setRepairTimestamp(rs.getTimestamp(index++));
            containerRepairHistory.setMinutes(rs.getInt(index++));
            containerRepairHistory.setCalculatedMinutes(rs.getInt(index++));
            containerRepairHistory.setQuantity(rs.getInt(index++));

            // optional lookup
            long id = rs.getLong(index++);
            // Unlike getCollection, a NULL link is explicitly cleared, so reloading an existing
            // object does not keep a stale association.
            if (rs.wasNull()) {
                containerRepairHistory.setCustomer(null);
            } else {
                containerRepairHistory.setCustomer(new Customer(id));
            }

            containerRepairHistory.setCustomerOwned("Y".equals(rs.getString(index++)));

            // optional lookup
            id = rs.getLong(index++);
            if (rs.wasNull()) {
                containerRepairHistory.setDistributionPoint(null);
            } else {
                containerRepairHistory.setDistributionPoint(new DistributionPoint(id));
            }

            // optional lookup
            id = rs.getLong(index++);
            if (rs.wasNull()) {
                containerRepairHistory.setCostCenter(null);
            } else {
                containerRepairHistory.setCostCenter(new CostCenter(id));
            }

            containerRepairHistory.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));

            // optional lookup
            id = rs.getLong(index++);
            if (rs.wasNull()) {
                containerRepairHistory.setInvoiceHeader(null);
            } else {
                containerRepairHistory.setInvoiceHeader(new InvoiceHeader(id));
            }

            containerRepairHistory.setUnitPrice(rs.getDouble(index++));
            containerRepairHistory.setPricePerMinute(rs.getDouble(index++));
            containerRepairHistory.setTimeIncrement(rs.getInt(index++));
            containerRepairHistory.setAmount(rs.getDouble(index++));
            containerRepairHistory.setStatus(rs.getInt(index++));
            containerRepairHistory.setCreationSystemUserID(rs.getLong(index++));
            containerRepairHistory.setCreationTimestamp(rs.getTimestamp(index++));
            containerRepairHistory.setSystemUserID(rs.getLong(index++));
            containerRepairHistory.setTimestamp(rs.getTimestamp(index));

        } finally {
            // Only the result set is closed; the statement was passed in and stays the caller's to
            // close.
            DbUtils.close(rs);
        }
    }

    /**
     * Shared binder for insert and update, in the column order of getSQLInsert and getSQLUpdate.
     * On create, the ID goes at 1 and the 22 fields at 2 to 23. On store, the fields take 1 to 22
     * and the ID goes at 23 for the where clause. It returns the new ID on create and 0 on store.
     */
    private long createOrStore(PreparedStatement stmt, ContainerRepairHistory containerRepairHistory, long sysUserID,
            boolean createOperation) throws SQLException {
        long id = 0;

        int index = 1;

        if (createOperation) {
            try {
                // A fresh ID is drawn from the table's next-ID source for each create. It is
                // written into the object before binding, so the object carries its new key after
                // the call.
                id = getTableNextID("CONTAINERREPAIRHISTORY");
            } catch (Exception ex) {
                // A failure to get the ID is rethrown as an SQLException with a message from the
                // resource bundle, keeping the original as its cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }

            containerRepairHistory.setID(id);
            stmt.setLong(index++, containerRepairHistory.getID());
        }

        // Business unit, repair type, container and invoice business unit are dereferenced without
        // a null check. They must all be set, or a NullPointerException occurs before anything
        // executes.
        stmt.setLong(index++, containerRepairHistory.getBusinessUnit().getID());
        stmt.setLong(index++, containerRepairHistory.getContainerRepairType().getID());
        stmt.setLong(index++, containerRepairHistory.getContainer().getID());
        stmt.setTimestamp(index++, containerRepairHistory.getRepairTimestamp());
        stmt.setInt(index++, containerRepairHistory.getMinutes());
        stmt.setInt(index++, containerRepairHistory.getCalculatedMinutes());
        stmt.setInt(index++, containerRepairHistory.getQuantity());

        // optional lookup
        if (containerRepairHistory.getCustomer() == null) {
            // An absent optional link is bound as an SQL NULL of type NUMERIC, which readers
            // detect with wasNull.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, containerRepairHistory.getCustomer().getID());
        }

        // The boolean is stored as "Y" or "N", the form getCollection and loadInfo read back.
        stmt.setString(index++, containerRepairHistory.isCustomerOwned() ? "Y" : "N");

        // optional lookup
        if (containerRepairHistory.getDistributionPoint() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, containerRepairHistory.getDistributionPoint().getID());
        }

        // optional lookup
        if (containerRepairHistory.getCostCenter() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, containerRepairHistory.getCostCenter().getID());
        }

        stmt.setLong(index++, containerRepairHistory.getInvoiceBusinessUnit().getID());

        // optional lookup
        if (containerRepairHistory.getInvoiceHeader() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, containerRepairHistory.getInvoiceHeader().getID());
        }

        stmt.setDouble(index++, containerRepairHistory.getUnitPrice());
        stmt.setDouble(index++, containerRepairHistory.getPricePerMinute());
        stmt.setInt(index++, containerRepairHistory.getTimeIncrement());
        stmt.setDouble(index++, containerRepairHistory.getAmount());
        stmt.setInt(index++, containerRepairHistory.getStatus());
        stmt.setLong(index++, containerRepairHistory.getCreationSystemUserID());
        stmt.setTimestamp(index++, containerRepairHistory.getCreationTimestamp());
        // SYSTEMUSER_ID takes the sysUserID argument rather than the object's field, and TIMESTAMP
        // takes the current local time. Neither value is written back into the object here.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            // On update, the ID binds last. After 22 field placeholders, index is 23, the
            // placeholder in the where clause.
            stmt.setLong(index, containerRepairHistory.getID());
        }

        // The row count is checked only for updates. An insert failure arrives as an SQLException
        // from executeUpdate.
        int rows = stmt.executeUpdate();

        // For STORE operations, no updated row means the record was not found
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    /**
     * This method executes the database operation to create the object in the
     * database.
     * 
     * @param stmt                   represents the preparedStatement that is used
     *                               to execute the SQL insert.
     * @param containerRepairHistory represents the transfer object which will be
     *                               stored in the database.
     * @param sysUserID              represents the user ID who is creating the
     *                               object.
     * @exception SQLException
     * @return new ID.
     */
    @Override
    public long create(PreparedStatement stmt, ContainerRepairHistory containerRepairHistory, long sysUserID)
            throws SQLException {
        // Passes true, so a new ID is drawn and returned to the caller.
        return this.createOrStore(stmt, containerRepairHistory, sysUserID, true);
    }

    /**
     * This method executes the database operation to store the object in the
     * database.
     * 
     * @param stmt                   represents the preparedStatement that is used
     *                               to execute the SQL update.
     * @param containerRepairHistory represents the transfer object which will be
     *                               stored in the database.
     * @param sysUserID              represents the user ID who is updating the
     *                               object.
     * @exception SQLException
     */
    @Override
    public void store(PreparedStatement stmt, ContainerRepairHistory containerRepairHistory, long sysUserID)
            throws SQLException {
        // The returned value is always 0 on this path and is discarded.
        this.createOrStore(stmt, containerRepairHistory, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps criteria property names to columns. Only invoiceNumber is alias-qualified; the
        // others are bare column names. property must be non-null because equals is called on it,
        // and any unmapped name throws IllegalArgumentException.
        if (property.equals("repairTimestamp")) {
            return "REPAIRTIMESTAMP";
        } else if (property.equals("invoiceHeaderID")) {
            return "INVOICEHEADER_ID";
        } else if (property.equals("status")) {
            return "STATUS";
        } else if (property.equals("invoicedBusinessUnit")) {
            return "INVOICEBUSINESSUNIT_ID";
        } else if (property.equals("customer")) {
            return "CUSTOMER_LINK_ID";
        } else if (property.equals("invoiceNumber")) {
            return "IH.INVOICENUMBER";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    private static String getSQLSelectAll() {
        // Lists 23 columns in the order getCollection reads them, and ends in "where 0 = 0" so
        // criteria can be appended.
        return " select CONTAINERREPAIRHISTORY_ID,\r\n" + "       BUSINESSUNIT_ID,\r\n" + "       CONTAINERREPAIRTYPE_ID,\r\n"
                + "       CONTAINER_ID,\r\n" + "       REPAIRTIMESTAMP,\r\n" + "       MINUTES,\r\n" + "       CALCULATEDMINUTES,\r\n"
                + "       QUANTITY,\r\n" + "       CUSTOMER_LINK_ID,\r\n" + "       CUSTOMEROWNED,\r\n" + "       DISTRIBUTION_POINT_LINK_ID,\r\n"
                + "       COSTCENTER_ID,\r\n" + "       INVOICEBUSINESSUNIT_ID,\r\n" + "       INVOICEHEADER_ID,\r\n" + "       UNITPRICE,\r\n" + "       PRICEPERMINUTE,\r\n"
                + "       TIMEINCREMENT,\r\n" + "       AMOUNT,\r\n" + "       STATUS,\r\n" + "       CREATIONUSER_ID,\r\n" + "       CREATIONTIMESTAMP,\r\n"
                + "       SYSTEMUSER_ID,\r\n" + "       TIMESTAMP\r\n" + "  from CONTAINERREPAIRHISTORY\r\n" + " where 0 = 0 ";
    }

    private static String getSQLSelectOneRecord() {
        // Same column list as getSQLSelectAll, limited to one record by its ID placeholder.
        // loadInfo depends on this order.
        return " select CONTAINERREPAIRHISTORY_ID,\r\n" + "       BUSINESSUNIT_ID,\r\n" + "       CONTAINERREPAIRTYPE_ID,\r\n"
                + "       CONTAINER_ID,\r\n" + "       REPAIRTIMESTAMP,\r\n" + "       MINUTES,\r\n" + "       CALCULATEDMINUTES,\r\n"
                + "       QUANTITY,\r\n" + "       CUSTOMER_LINK_ID,\r\n" + "       CUSTOMEROWNED,\r\n" + "       DISTRIBUTION_POINT_LINK_ID,\r\n"
                + "       COSTCENTER_ID,\r\n" + "       INVOICEBUSINESSUNIT_ID,\r\n" + "       INVOICEHEADER_ID,\r\n" + "       UNITPRICE,\r\n" + "       PRICEPERMINUTE,\r\n"
                + "       TIMEINCREMENT,\r\n" + "       AMOUNT,\r\n" + "       STATUS,\r\n" + "       CREATIONUSER_ID,\r\n" + "       CREATIONTIMESTAMP,\r\n"
                + "       SYSTEMUSER_ID,\r\n" + "       TIMESTAMP\r\n" + "  from CONTAINERREPAIRHISTORY\r\n" + " where CONTAINERREPAIRHISTORY_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(23) supplies one placeholder per listed column. Adding a column means changing
        // this count and the bind sequence in createOrStore together.
        return " insert into CONTAINERREPAIRHISTORY\r\n" + "  (CONTAINERREPAIRHISTORY_ID,\r\n" + "   BUSINESSUNIT_ID,\r\n" + "   CONTAINERREPAIRTYPE_ID,\r\n"
                + "   CONTAINER_ID,\r\n" + "   REPAIRTIMESTAMP,\r\n" + "   MINUTES,\r\n" + "   CALCULATEDMINUTES,\r\n" + "   QUANTITY,\r\n"
                + "   CUSTOMER_LINK_ID,\r\n" + "   CUSTOMEROWNED,\r\n" + "   DISTRIBUTION_POINT_LINK_ID,\r\n" + "   COSTCENTER_ID,\r\n"
                + "   INVOICEBUSINESSUNIT_ID,\r\n" + "   INVOICEHEADER_ID,\r\n" + "   UNITPRICE,\r\n" + "   PRICEPERMINUTE,\r\n"
                + "   TIMEINCREMENT,\r\n" + "   AMOUNT,\r\n" + "   STATUS,\r\n" + "   CREATIONUSER_ID,\r\n" + "   CREATIONTIMESTAMP,\r\n"
                + "   SYSTEMUSER_ID,\r\n" + "   TIMESTAMP)\r\n" + "values ( " + getParams(23) + " ) ";
    }

    private static String getSQLUpdate() {
        // Has 22 set placeholders followed by the ID in the where clause, matching the store
        // branch of createOrStore.
        return " update CONTAINERREPAIRHISTORY\r\n" + "   set BUSINESSUNIT_ID            = ?,\r\n"
                + "       CONTAINERREPAIRTYPE_ID     = ?,\r\n" + "       CONTAINER_ID               = ?,\r\n"
                + "       REPAIRTIMESTAMP            = ?,\r\n" + "       MINUTES                    = ?,\r\n" + "       CALCULATEDMINUTES          = ?,\r\n"
                + "       QUANTITY                   = ?,\r\n" + "       CUSTOMER_LINK_ID           = ?,\r\n" + "       CUSTOMEROWNED              = ?,\r\n"
                + "       DISTRIBUTION_POINT_LINK_ID = ?,\r\n" + "       COSTCENTER_ID              = ?,\r\n" + "       INVOICEBUSINESSUNIT_ID     = ?,\r\n"
                + "       INVOICEHEADER_ID           = ?,\r\n" + "       UNITPRICE                  = ?,\r\n" + "       PRICEPERMINUTE             = ?,\r\n"
                + "       TIMEINCREMENT              = ?,\r\n" + "       AMOUNT                     = ?,\r\n" + "       STATUS                     = ?,\r\n"
                + "       CREATIONUSER_ID            = ?,\r\n" + "       CREATIONTIMESTAMP          = ?,\r\n" + "       SYSTEMUSER_ID              = ?,\r\n"
                + "       TIMESTAMP                  = ?\r\n" + " where CONTAINERREPAIRHISTORY_ID = ? ";
    }

    private static String getSQLDelete() {
        // The record ID is the single placeholder.
        return " delete from CONTAINERREPAIRHISTORY where CONTAINERREPAIRHISTORY_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // "for update" locks the selected row until the enclosing transaction ends, and returns
        // the row's last modifying user and timestamp.
        return " select SYSTEMUSER_ID, TIMESTAMP\r\n" + "  from CONTAINERREPAIRHISTORY\r\n" + " where CONTAINERREPAIRHISTORY_ID = ?\r\n" + "   for update ";
    }

    /**
     * Answers whether any history row references the given repair type, using only the first row
     * of the result.
     */
    public boolean areScansLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select 1\n" + " from CONTAINERREPAIRHISTORY CRH\n" + "where CRH.CONTAINERREPAIRTYPE_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, containerRepairTypeId);
            rs = stmt.executeQuery();
            // next() is true as soon as one row exists. The finally block still closes the result
            // set and statement after this return.
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the handler returns instead of throwing, a failed query reports false, the same
            // as no linked rows.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
