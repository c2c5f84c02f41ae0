/*
 * Persists ContractProductDelFreq rows, each holding a contract product reference, a delivery
 * frequency and a quantity, in CONTRACTPRODUCTDELFREQ. A single values array supplies the five
 * columns after the ID: create binds it from parameter 2 after a new ID from getTableNextID, and
 * store binds it from parameter 1 with the ID last. read maps the columns back in FIELDS order and
 * turns a zero contract product ID into null. All list queries go through select, which binds
 * either SelectionCriteria or plain values.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductDelFreq;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the delivery frequencies of the contract products (table CONTRACTPRODUCTDELFREQ). */
@Repository
public class PDContractProductDelFreq extends PersistenceDelegate<ContractProductDelFreq> {

    /**
     * read uses indexes 1 to 6 in this order, and values supplies columns 2 to 6 in the same
     * order.
     */
    private static final String FIELDS = "CONTRACTPRODUCTDELFREQ_ID, CONTRACTPRODUCT_ID, DELIVERYFREQUENCY, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractProductDelFreq() {
        TABLENAME = "CONTRACTPRODUCTDELFREQ";
        CREATE = "insert into CONTRACTPRODUCTDELFREQ (" + FIELDS + ") values (" + getParams(6) + ")";
        STORE = "update CONTRACTPRODUCTDELFREQ set CONTRACTPRODUCT_ID = ?, DELIVERYFREQUENCY = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTDELFREQ_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCTDELFREQ_ID = ?";
        REMOVE = "delete from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCTDELFREQ_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractProductDelFreq obj, long sysUserID) {
        // Element 0 is bound at parameter 2 in create and at parameter 1 in store; sysUserID and
        // the current time are written on every create and every store.
        return new Object[] {DbUtils.idOf(obj.getContractProduct()),
                obj.getDeliveryFrequency(),
                obj.getQuantity(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductDelFreq obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTDELFREQ");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is i + 2 because parameter 1 is the new ID; for example, QUANTITY at i =
            // 2 goes to parameter 4.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductDelFreq obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE has five SET markers, so the ID lands at parameter 6.
        stmt.setLong(values.length + 1, obj.getID());
        // When no row has the ID, executeUpdate returns 0 and this raises the same SQLException
        // that loadInfo raises for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductDelFreq obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, ContractProductDelFreq obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractProductID = rs.getLong(2);
        // A zero or NULL column, both of which getLong reads as 0, leaves the object with no
        // contract product.
        obj.setContractProduct(contractProductID == 0 ? null : new ContractProduct(contractProductID));
        obj.setDeliveryFrequency(rs.getInt(3));
        obj.setQuantity(rs.getInt(4));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<ContractProductDelFreq> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or a null or empty where, select every row; the space before "where" is
        // needed because select appends clause directly after the table name.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTPRODUCTDELFREQ for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractProductDelFreq> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractProductDelFreq> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTPRODUCTDELFREQ" + clause);
            // When criteria are given, the values argument is ignored.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductDelFreq obj = new ContractProductDelFreq();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProductDelFreq> getContractProductFrequencyList(long contractProductID) throws ServerArchipelException {
        // The rows are sorted by ascending DELIVERYFREQUENCY; rows with equal frequency have no
        // fixed order among themselves.
        return select(" where CONTRACTPRODUCT_ID = ? order by DELIVERYFREQUENCY", null, contractProductID);
    }
}
