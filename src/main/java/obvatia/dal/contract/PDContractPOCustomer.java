/*
 * Stores the periods during which a contract purchase order applies to a contract customer, in
 * CONTRACTPOCUSTOMER. A row is keyed by the pair of purchase order ID and contract customer ID.
 * The object's ID carries the purchase order and its contract customer the second half of the key,
 * so LOAD, STORE and REMOVE all bind both. The PersistenceDelegate hooks create, store and
 * loadInfo bind the constructor's SQL, while selectList, getCollection and execUpdate run the ad
 * hoc queries. readRow maps every selected row, and all statements use the current Transaction's
 * connection.
 */
package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractPOCustomer (table CONTRACTPOCUSTOMER): a purchase order (the object's ID) for a contract customer. */
@Repository
public class PDContractPOCustomer extends PersistenceDelegate<ContractPOCustomer> {

    public PDContractPOCustomer() {
        this.TABLENAME = "CONTRACTPOCUSTOMER";
        // There is no separate row ID column: the purchase order ID comes first, and create and
        // readRow follow this column order.
        this.CREATE = "insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, ENDDATECONTRACTPOCUSTOMER, STARTDATECONTRACTPOCUSTOMER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, ENDDATECONTRACTPOCUSTOMER, STARTDATECONTRACTPOCUSTOMER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?";
        this.STORE = "update CONTRACTPOCUSTOMER set ENDDATECONTRACTPOCUSTOMER = ?, STARTDATECONTRACTPOCUSTOMER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?";
        this.REMOVE = "delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractPOCustomer obj, long sysUserID) throws Exception {
        // No new ID is drawn. The purchase order ID already on the object becomes the first key
        // column.
        long id = obj.getID();
        int index = 1;
        stmt.setLong(index++, id);

        // setRef binds SQL NULL when the object has no contract customer.
        setRef(stmt, index++, obj.getContractCustomer());
        // A java.util.Date is converted to java.sql.Date through its millisecond value; a null
        // date stays null.
        stmt.setDate(index++, obj.getEndDateContractPOCustomer() == null ? null : new java.sql.Date(obj.getEndDateContractPOCustomer().getTime()));
        stmt.setDate(index++, obj.getStartDateContractPOCustomer() == null ? null : new java.sql.Date(obj.getStartDateContractPOCustomer().getTime()));
        stmt.setLong(index++, sysUserID);
        // Every create and store writes the given user and the current time, replacing the earlier
        // values.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractPOCustomer obj, long sysUserID) throws Exception {
        int index = 1;
        stmt.setDate(index++, obj.getEndDateContractPOCustomer() == null ? null : new java.sql.Date(obj.getEndDateContractPOCustomer().getTime()));
        stmt.setDate(index++, obj.getStartDateContractPOCustomer() == null ? null : new java.sql.Date(obj.getStartDateContractPOCustomer().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The key comes last, in the order of STORE's where clause: purchase order ID at parameter
        // 5 and contract customer at 6.
        stmt.setLong(index++, obj.getID());
        setRef(stmt, index, obj.getContractCustomer());
        // An update count of zero means no row had this key pair, and that is reported as an
        // SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractPOCustomer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            // Both key parts must be set on the object. A missing contract customer binds NULL,
            // which matches no row and leads to the exception below.
            setRef(stmt, 2, obj.getContractCustomer());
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
    protected void readRow(ResultSet rs, ContractPOCustomer obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // wasNull tells a NULL CONTRACTCUSTOMER_ID from a real one, so the reference is only
            // set when the column holds a value. Otherwise the object keeps the reference it
            // already had.
            long contractCustomerID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setContractCustomer(new ContractCustomer(contractCustomerID));
            }
            obj.setEndDateContractPOCustomer(rs.getDate(3));
            obj.setStartDateContractPOCustomer(rs.getDate(4));
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractPOCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractPOCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended after a space and may be empty, which selects all rows. values
            // fill its placeholders in order, starting at index 1.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, ENDDATECONTRACTPOCUSTOMER, STARTDATECONTRACTPOCUSTOMER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOCUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPOCustomer obj = new ContractPOCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // After a failure, the rows read so far are returned, provided handle returns instead
            // of throwing.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractPOCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object, or a null clause from getSQLWhere, means no filter, and every
        // row is returned through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractPOCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, ENDDATECONTRACTPOCUSTOMER, STARTDATECONTRACTPOCUSTOMER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOCUSTOMER where " + sqlWhere);
            // The criteria's own values fill the placeholders that getSQLWhere wrote into the
            // clause.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPOCustomer obj = new ContractPOCustomer();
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        // The NULL is typed NUMERIC so the driver is told the column type even when no value is
        // given.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /** Removes the purchase order's link to the customer contract. */
    public void removeCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID, long contractCustomerID, long endDateLong)
            throws ServerArchipelException {
        execUpdate("delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?",
                contractPurchaseOrderID, contractCustomerID);
    }

    /** Ends the purchase order's link to the customer contract on the end date, where it ran longer. */
    public void updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID, long contractCustomerID, long endDateLong)
            throws ServerArchipelException {
        // The long is converted by ABSDateUtils, and the same date fills both the first and the
        // last placeholder.
        java.sql.Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
        // This only ever shortens a period. With a new end of day 10, a row that is open-ended or
        // ends on day 20 gets day 10, while a row ending on day 5 keeps day 5.
        execUpdate("update CONTRACTPOCUSTOMER set ENDDATECONTRACTPOCUSTOMER = ? where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?"
                + " and (ENDDATECONTRACTPOCUSTOMER is null or ENDDATECONTRACTPOCUSTOMER > ?)", endDate, contractPurchaseOrderID, contractCustomerID, endDate);
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            // Returns the driver's count of changed rows. The catch returns 0 only if handle
            // returns instead of throwing.
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The PO's customer links (as DTOs with their period) for the customers of the list. */
    public List<DTOContractPurchaseOrderCustomer> getContractPOCustomerDTOsForGivenCustomers(long contractPurchaseOrderID, List<Long> customerIDs)
            throws ServerArchipelException {
        List<DTOContractPurchaseOrderCustomer> result = new ArrayList<>();
        // Reads all links of the purchase order, joined to CONTRACTCUSTOMER to get the customer
        // behind each contract customer. The customer filter is applied afterwards in Java, not in
        // SQL.
        for (Object[] row : DbUtils.queryRows("select pc.CONTRACTCUSTOMER_ID, pc.STARTDATECONTRACTPOCUSTOMER, pc.ENDDATECONTRACTPOCUSTOMER, cc.CUSTOMER_LINK_ID"
                + " from CONTRACTPOCUSTOMER pc, CONTRACTCUSTOMER cc where cc.CONTRACTCUSTOMER_ID = pc.CONTRACTCUSTOMER_ID and pc.CONTRACTPURCHASEORDER_ID = ?",
                contractPurchaseOrderID)) {
            // row[3] is CUSTOMER_LINK_ID. Example: with customerIDs [7] and rows for customers 7
            // and 9, only the row for 7 produces a DTO. customerIDs must not be null.
            if (customerIDs.contains(DbUtils.asLong(row[3]))) {
                // The DTO's ID is the contract customer ID from row[0], the same value
                // updateContractPOCustomerStartDateAndEndDate binds as CONTRACTCUSTOMER_ID.
                DTOContractPurchaseOrderCustomer dto = new DTOContractPurchaseOrderCustomer(DbUtils.asLong(row[0]));
                dto.setStartDate(DbUtils.asDate(row[1]));
                dto.setEndDate(DbUtils.asDate(row[2]));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * All links of the contract customer, ordered by start date.
     */
    public List<ContractPOCustomer> getContractPurchaseOrdersForContractCustomerID(long contractCustomerID) throws ServerArchipelException {
        return selectList("where CONTRACTCUSTOMER_ID = ? order by STARTDATECONTRACTPOCUSTOMER", contractCustomerID);
    }

    /** Removes the link of the PO to the contract customer. */
    public void removeContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
        // The same delete as REMOVE, run directly on the key pair instead of through a loaded
        // object.
        DbUtils.update("delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?", contractPurchaseOrderID,
                contractCustomerID);
    }

    /**
     * Writes both dates of the DTO, nulls included, to the row of the purchase order and the DTO's
     * contract customer. A DTO from getContractPOCustomerDTOsForGivenCustomers fits because its ID
     * is the contract customer ID. SYSTEMUSER_ID and TIMESTAMP are left unchanged.
     */
    public void updateContractPOCustomerStartDateAndEndDate(long contractPurchaseOrderID, DTOContractPurchaseOrderCustomer dto) throws ServerArchipelException {
        DbUtils.update("update CONTRACTPOCUSTOMER set STARTDATECONTRACTPOCUSTOMER = ?, ENDDATECONTRACTPOCUSTOMER = ? where CONTRACTPURCHASEORDER_ID = ?"
                + " and CONTRACTCUSTOMER_ID = ?", dto.getStartDate(), dto.getEndDate(), contractPurchaseOrderID, dto.getID());
    }
}
