package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractCustomer (table CONTRACTCUSTOMER). */
@Repository
public class PDContractCustomer extends PersistenceDelegate<ContractCustomer> {

    public PDContractCustomer() {
        this.TABLENAME = "CONTRACTCUSTOMER";
        this.CREATE = "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?";
        this.STORE = "update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, ENDDATE = ?, INSTALLDATE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
        this.REMOVE = "delete from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractCustomer obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getContract());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getInstallDate() == null ? null : new java.sql.Date(obj.getInstallDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractCustomer obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getContract());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getInstallDate() == null ? null : new java.sql.Date(obj.getInstallDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractCustomer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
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
    protected void readRow(ResultSet rs, ContractCustomer obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long contractID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setContract(new Contract(contractID));
            }
            long customerID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setEndDate(rs.getDate(4));
            obj.setInstallDate(rs.getDate(5));
            obj.setStartDate(rs.getDate(6));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomer obj = new ContractCustomer();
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

    public List<ContractCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomer obj = new ContractCustomer();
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
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Sets the end date of the customer's contract. */
    public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
        execUpdate("update CONTRACTCUSTOMER set ENDDATE = ? where CONTRACTCUSTOMER_ID = ?",
                contractCustomer.getEndDateCustomerContract() == null ? null : new java.sql.Date(contractCustomer.getEndDateCustomerContract().getTime()),
                contractCustomer.getID());
    }

    /** The id of the customer's link to the contract, -1 when the customer is not part of it. */
    public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
        return queryLong("select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ? and CONTRACT_ID = ?", customerID, contractID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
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

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }
}
