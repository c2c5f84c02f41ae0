/*
 * Persists the image care setting of a contract product in CONTRACTPRODUCTIMAGECARE, where each
 * row is addressed by CONTRACTPRODUCT_ID rather than by an ID of its own. create therefore takes
 * the ID that is already on the object instead of asking getTableNextID, and LOAD, STORE and
 * REMOVE all select by that column. The values array supplies IMAGECARE, SYSTEMUSER_ID and
 * TIMESTAMP; create binds it after the key, and store binds it before the key. read maps rows back
 * in FIELDS order, and select runs every list query with either SelectionCriteria or plain values.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractProductImageCare;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the image care of the contract products (table CONTRACTPRODUCTIMAGECARE, keyed by CONTRACTPRODUCT_ID). */
@Repository
public class PDContractProductImageCare extends PersistenceDelegate<ContractProductImageCare> {

    /**
     * The first column is the key, so read's index 1 fills the object's ID with the contract
     * product's ID.
     */
    private static final String FIELDS = "CONTRACTPRODUCT_ID, IMAGECARE, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractProductImageCare() {
        TABLENAME = "CONTRACTPRODUCTIMAGECARE";
        CREATE = "insert into CONTRACTPRODUCTIMAGECARE (" + FIELDS + ") values (" + getParams(4) + ")";
        STORE = "update CONTRACTPRODUCTIMAGECARE set IMAGECARE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?";
        REMOVE = "delete from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractProductImageCare obj, long sysUserID) {
        // create binds these three values at parameters 2 to 4, and store binds them at 1 to 3
        // with the key at 4.
        return new Object[] {obj.getImageCare(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductImageCare obj, long sysUserID) throws Exception {
        long id = obj.getID(); // keyed by the owner ID that the caller set
        // No ID is generated or checked here: whatever value obj carries, zero included, is
        // inserted as CONTRACTPRODUCT_ID.
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        // This sets the same value obj already held, so the object is unchanged.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductImageCare obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE has three SET markers, so the key goes at parameter 4.
        stmt.setLong(values.length + 1, obj.getID());
        // When no row has the key, executeUpdate returns 0 and this raises the same SQLException
        // that loadInfo raises for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductImageCare obj) throws Exception {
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

    private void read(ResultSet rs, ContractProductImageCare obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setImageCare(rs.getInt(2));
        obj.setSystemUserID(rs.getLong(3));
        obj.setTimestamp(rs.getTimestamp(4));
    }

    @Override
    public List<ContractProductImageCare> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or a null or empty where, select every row; the leading space keeps the
        // clause apart from the table name.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTPRODUCTIMAGECARE for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractProductImageCare> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractProductImageCare> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTPRODUCTIMAGECARE" + clause);
            // When criteria are given, the values argument is ignored; getCollection never passes
            // any values.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductImageCare obj = new ContractProductImageCare();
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
}
