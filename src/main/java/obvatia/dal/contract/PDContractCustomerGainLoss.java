/*
 * Maps rows of CONTRACTCUSTOMERGAINLOSS, which record the competitor and reason attached to a
 * contract customer, to ContractCustomerGainLoss objects. The row key is CONTRACTCUSTOMER_ID, so
 * the object's ID is the contract customer's ID and is never generated here. create and store bind
 * the inherited statements through setRef, and loadInfo, selectList and getCollection read rows
 * through readRow. createOrStoreContractCustomerGainLoss counts the existing row to choose between
 * an update and an insert, using the local queryLong and execUpdate helpers, which bind values
 * from position 1 in order.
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
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractCustomerGainLoss (table CONTRACTCUSTOMERGAINLOSS). */
@Repository
public class PDContractCustomerGainLoss extends PersistenceDelegate<ContractCustomerGainLoss> {

    public PDContractCustomerGainLoss() {
        this.TABLENAME = "CONTRACTCUSTOMERGAINLOSS";
        // The column order of CREATE and LOAD is the order create binds and readRow reads, so the
        // three must change together.
        this.CREATE = "insert into CONTRACTCUSTOMERGAINLOSS (CONTRACTCUSTOMER_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select CONTRACTCUSTOMER_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ?";
        this.STORE = "update CONTRACTCUSTOMERGAINLOSS set LOSTCOMPETITOR_ID = ?, LOSTREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
        this.REMOVE = "delete from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractCustomerGainLoss obj, long sysUserID) throws Exception {
        // The caller must set the ID to the contract customer's ID before create, because no ID is
        // drawn here.
        long id = obj.getID();
        int index = 1;
        stmt.setLong(index++, id);
        
        // An absent competitor or reason is bound as SQL NULL by setRef.
        setRef(stmt, index++, obj.getLostCompetitor());
        setRef(stmt, index++, obj.getLostReason());
        stmt.setLong(index++, sysUserID);
        // index is 5 here. It is not incremented because the timestamp is the last parameter.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractCustomerGainLoss obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getLostCompetitor());
        setRef(stmt, index++, obj.getLostReason());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID is bound last, at position 5, to match the where clause of STORE. A missing row
        // raises an SQLException with vendor code 1403.
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractCustomerGainLoss obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // a contract customer without gain/loss info yet stays as it is: createOrStoreContractCustomerGainLoss creates it
            if (!rs.next()) {
                return;
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractCustomerGainLoss obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long lostCompetitorID = rs.getLong(2);
            // wasNull tells SQL NULL apart from a real ID of 0. On NULL the setter is not called,
            // so the object keeps whatever reference it already held.
            if (!rs.wasNull()) {
                obj.setLostCompetitor(new Competitor(lostCompetitorID));
            }
            long lostReasonID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setLostReason(new GainLostReason(lostReasonID));
            }
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractCustomerGainLoss> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractCustomerGainLoss> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows a space, so "" reads the whole table. Values are bound from
            // position 1 in order.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTCUSTOMER_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERGAINLOSS " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomerGainLoss obj = new ContractCustomerGainLoss();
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

    public List<ContractCustomerGainLoss> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Without criteria the whole table is read through selectList. With criteria the statement
        // is built here so doBindVariables can bind them.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractCustomerGainLoss> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTCUSTOMER_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERGAINLOSS where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomerGainLoss obj = new ContractCustomerGainLoss();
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
     * setLong cannot carry null, so an absent reference is bound as a NUMERIC SQL NULL, which
     * readRow detects with wasNull.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Stores the gain/loss of the customer contract (keyed by its id), creating the row when there is none yet. */
    public void createOrStoreContractCustomerGainLoss(ContractCustomerGainLoss gainLoss) throws ServerArchipelException {
        // count(*) always returns one row, so the -1 fallback of queryLong does not arise here.
        // Any count above 0 means the row exists, and it is updated through store.
        if (queryLong("select count(*) from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = ?", gainLoss.getID()) > 0) {
            store(gainLoss);
            return;
        }
        // The insert takes the system user from getSysUserID rather than from an argument, and
        // setObject binds null for an absent competitor or reason.
        execUpdate("insert into CONTRACTCUSTOMERGAINLOSS (CONTRACTCUSTOMER_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, ?, ?)", gainLoss.getID(),
                gainLoss.getLostCompetitor() == null ? null : gainLoss.getLostCompetitor().getID(),
                gainLoss.getLostReason() == null ? null : gainLoss.getLostReason().getID(),
                getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // Example: no rows gives -1, and rows 12 and 15 give 12.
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
                // getLong returns 0 for SQL NULL, so a NULL cell is added as 0.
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
            // If the handler returns without throwing, 0 is reported, the same as when no row
            // changed.
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }
}
