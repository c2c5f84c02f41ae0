/*
 * Reads and writes a plant's payment gateway credentials, one row per plant, keyed by the plant's
 * own ID rather than a generated one. The constructor sets the SQL that the base class prepares;
 * create, store and loadInfo receive those statements and bind or read columns in the fixed order
 * of SELECT. bind and read share that column order, so adding a column means changing SELECT,
 * CREATE, STORE, bind and read together. getCollection builds its own query from the selection
 * criteria and returns the matching rows ordered by plant ID.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.PlantPaymentCredentials;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PLANTPAYMENTCREDENTIALS rows: a plant's payment gateway credentials, keyed by the plant's ID.
 */
@Repository
public class PDPlantPaymentCredentials extends PersistenceDelegate<PlantPaymentCredentials> {

    /**
     * read depends on this column order. PLANT_ID must stay first, because callers take it with
     * getLong(1) and read begins at column 2.
     */
    private static final String SELECT = "select PLANT_ID, MERCHANTID, URL, USERNAME, PASSWORD, SYSTEMUSER_ID, TIMESTAMP from PLANTPAYMENTCREDENTIALS ";

    public PDPlantPaymentCredentials() {
        // CREATE puts PLANT_ID at the first marker and STORE puts it at the last, in the where
        // clause. Those are the positions create and store bind it to.
        CREATE = "insert into PLANTPAYMENTCREDENTIALS (PLANT_ID, MERCHANTID, URL, USERNAME, PASSWORD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PLANTPAYMENTCREDENTIALS set MERCHANTID = ?, URL = ?, USERNAME = ?, PASSWORD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
        LOAD = SELECT + "where PLANT_ID = ?";
        REMOVE = "delete from PLANTPAYMENTCREDENTIALS where PLANT_ID = ?";
        TABLENAME = "PLANTPAYMENTCREDENTIALS";
        TABLENAME_ID = "PLANT_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, PlantPaymentCredentials po, long sysUserID, int index) throws SQLException {
        // Six markers are filled. Started at 2 by create, this returns 8, having covered all seven
        // insert markers. Started at 1 by store, it returns 7, which is where store binds the ID.
        stmt.setString(index++, po.getMerchantID());
        stmt.setString(index++, po.getUrl());
        stmt.setString(index++, po.getUsername());
        stmt.setString(index++, po.getPassword());
        stmt.setLong(index++, sysUserID);
        // The timestamp comes from the server's local clock at bind time. It is sent to the
        // database only and is not set on po.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, PlantPaymentCredentials po, long sysUserID) throws Exception {
        // The row is keyed by the ID of its plant.
        long id = po.getID();
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PlantPaymentCredentials po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        // The ID goes to the marker that bind returned, the one in STORE's where clause.
        stmt.setLong(index, po.getID());
        // When no row has this plant ID, an SQLException with vendor code 1403 is thrown instead
        // of the call ending quietly.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PlantPaymentCredentials po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing plant row raises the same SQLException code 1403 that store uses.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
        } finally {
            // Only the result set is closed. The statement was passed in and is not closed here.
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, PlantPaymentCredentials po) throws SQLException {
        // Column 1 is PLANT_ID, which the caller has already given to the object, so reading
        // starts at 2.
        int index = 2;
        po.setMerchantID(rs.getString(index++));
        po.setUrl(rs.getString(index++));
        po.setUsername(rs.getString(index++));
        po.setPassword(rs.getString(index++));
        // getLong returns 0 for a NULL SYSTEMUSER_ID.
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<PlantPaymentCredentials> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PlantPaymentCredentials> al = new ArrayList<>();
        try {
            // The condition 0=0 always holds, so criteria can be appended with a plain "and". With
            // no criteria, every row is returned, ordered by plant ID.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by PLANT_ID");
            // Markers exist only when the criteria produced a where clause, so binding is skipped
            // otherwise.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                PlantPaymentCredentials po = new PlantPaymentCredentials(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read before the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<PlantPaymentCredentials> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PlantPaymentCredentials> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind to markers in order: values[0] fills the first ?, values[1] the second,
            // and so on.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                PlantPaymentCredentials po = new PlantPaymentCredentials(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
