/*
 * Maps rows of RESVALSCHEMEPERPLPCREASONCODE, which link a product list line, a reason code and a
 * residual value scheme, to and from ResValSchemePerPLPCReasonCode objects. The
 * PersistenceDelegate base runs the SQL strings set in the constructor and hands the prepared
 * statements to create, store and loadInfo, which bind or read columns in the exact order of those
 * strings. readRow is shared by loadInfo, selectList and getCollection, so every select here must
 * list the six columns in the LOAD order. References are written through setRef and read back as
 * objects holding only their ID.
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
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ResValSchemePerPLPCReasonCode (table RESVALSCHEMEPERPLPCREASONCODE). */
@Repository
public class PDResValSchemePerPLPCReasonCode extends PersistenceDelegate<ResValSchemePerPLPCReasonCode> {

    /**
     * The placeholder order in CREATE and STORE is the contract for create and store below; STORE
     * puts the row ID last, after the five updated columns.
     */
    public PDResValSchemePerPLPCReasonCode() {
        this.TABLENAME = "RESVALSCHEMEPERPLPCREASONCODE";
        this.CREATE = "insert into RESVALSCHEMEPERPLPCREASONCODE (RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
        this.STORE = "update RESVALSCHEMEPERPLPCREASONCODE set PRODUCTLISTPERCUSTOMER_ID = ?, REASONCODE_ID = ?, RESIDUALVALUESCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
        this.REMOVE = "delete from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
    }

    /**
     * Takes the next ID for the table and binds it, the three references, the user and the current
     * time into the six CREATE placeholders. The ID is set on the object only after the insert
     * ran, so a failed insert leaves the object's ID unchanged.
     */
    @Override
    public long create(PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "RESVALSCHEMEPERPLPCREASONCODE");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getProductListPerCustomer());
        setRef(stmt, index++, obj.getReasonCode());
        setRef(stmt, index++, obj.getResidualValueScheme());
        stmt.setLong(index++, sysUserID);
        // This is the last placeholder, so index is not advanced; the time comes from the server
        // clock through LocalDateTime.now.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    /**
     * Binds the five updated columns, then the ID for the where clause as the sixth placeholder.
     * An update that touches no row, such as one whose ID was removed, raises an SQLException
     * rather than passing silently.
     */
    @Override
    public void store(PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getProductListPerCustomer());
        setRef(stmt, index++, obj.getReasonCode());
        setRef(stmt, index++, obj.getResidualValueScheme());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The object's ID must be set before the call; a missing row raises an SQLException
            // instead of leaving the object half filled.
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
    protected void readRow(ResultSet rs, ResValSchemePerPLPCReasonCode obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // Each reference column is checked with wasNull after getLong, because getLong returns
            // 0 for NULL. A NULL key leaves the reference unset instead of creating an object with
            // ID 0, and the objects built carry only the ID.
            long plpcID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
            }
            long reasonCodeID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setReasonCode(new ReasonCode(reasonCodeID));
            }
            long schemeID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setResidualValueScheme(new ResidualValueScheme(schemeID));
            }
            // SYSTEMUSER_ID is read without a NULL check, so a NULL becomes 0.
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ResValSchemePerPLPCReasonCode> selectList(String where, Object... values) throws ServerArchipelException {
        List<ResValSchemePerPLPCReasonCode> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where argument is appended after the table name, so it must be empty or begin
            // with its own keyword, such as where or order by. The values fill its placeholders in
            // order, starting at 1.
            stmt = Transaction.getConnection().prepareStatement("select RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if that returns normally, the rows
            // read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ResValSchemePerPLPCReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or criteria that yield no where clause, every row of the table is
        // returned unfiltered.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ResValSchemePerPLPCReasonCode> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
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
     * A null reference is written as a NUMERIC SQL NULL; otherwise the referenced object's ID is
     * bound.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The residual value scheme that the reason code gives the product line (PLPC), or null. */
    public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
        // queryLong falls back to -1 here, and any ID of 0 or less becomes null, so callers get
        // null when no row links the line and the reason code. Example: plpcID 12 with no row for
        // reasonCodeID 3 gives -1, and the method returns null.
        long id = DbUtils.queryLong(-1, "select RESIDUALVALUESCHEME_ID from RESVALSCHEMEPERPLPCREASONCODE where PRODUCTLISTPERCUSTOMER_ID = ?"
                + " and REASONCODE_ID = ?", plpcID, reasonCodeID);
        return id <= 0 ? null : new ResidualValueScheme(id);
    }

    public List<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCodes(long plpcID) throws ServerArchipelException {
        // Sorting by row ID gives the same order on every call.
        return selectList("where PRODUCTLISTPERCUSTOMER_ID = ? order by RESVALSCHEMEPERPLPCREASONCODE_ID", plpcID);
    }
}
