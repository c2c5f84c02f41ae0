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
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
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

    public PDResValSchemePerPLPCReasonCode() {
        this.TABLENAME = "RESVALSCHEMEPERPLPCREASONCODE";
        this.CREATE = "insert into RESVALSCHEMEPERPLPCREASONCODE (RESVALSCHEMEPERPLPCREASONCODE_ID, CHANGEFLAGS, CONTRACTID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
        this.LOAD = "select RESVALSCHEMEPERPLPCREASONCODE_ID, CHANGEFLAGS, CONTRACTID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
        this.STORE = "update RESVALSCHEMEPERPLPCREASONCODE set CHANGEFLAGS = ?, CONTRACTID = ?, CUSTOMERID = ?, FINISHINGMETHOD_ID = ?, PLPCEXTRAINFO = ?, PRODUCT_ID = ?, PRODUCTLISTPERDISTRPOINT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
        this.REMOVE = "delete from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "RESVALSCHEMEPERPLPCREASONCODE");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getChangeFlags());
        stmt.setLong(index++, obj.getContractID());
        stmt.setLong(index++, obj.getCustomerID());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.getPlpcExtraInfo());
        setRef(stmt, index++, obj.getProduct());
        stmt.setString(index++, obj.getProductListPerDistrPoint());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getChangeFlags());
        stmt.setLong(index++, obj.getContractID());
        stmt.setLong(index++, obj.getCustomerID());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.getPlpcExtraInfo());
        setRef(stmt, index++, obj.getProduct());
        stmt.setString(index++, obj.getProductListPerDistrPoint());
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
            obj.setChangeFlags(rs.getString(2));
            obj.setContractID(rs.getLong(3));
            obj.setCustomerID(rs.getLong(4));
            long finishingMethodID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            obj.setPlpcExtraInfo(rs.getString(6));
            long productID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            obj.setProductListPerDistrPoint(rs.getString(8));
            obj.setSystemUserID(rs.getLong(9));
            obj.setTimestamp(rs.getTimestamp(10));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ResValSchemePerPLPCReasonCode> selectList(String where, Object... values) throws ServerArchipelException {
        List<ResValSchemePerPLPCReasonCode> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RESVALSCHEMEPERPLPCREASONCODE_ID, CHANGEFLAGS, CONTRACTID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE " + where);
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
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ResValSchemePerPLPCReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ResValSchemePerPLPCReasonCode> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RESVALSCHEMEPERPLPCREASONCODE_ID, CHANGEFLAGS, CONTRACTID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where " + sqlWhere);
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The residual value scheme of the line's reason code setting, or null. */
    public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long resValSchemePerPLPCReasonCodeID, long reasonCodeID) throws ServerArchipelException {
        long id = DbUtils.queryLong(-1, "select RESIDUALVALUESCHEME_ID from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?"
                + " and (? <= 0 or REASONCODE_ID = ?)", resValSchemePerPLPCReasonCodeID, reasonCodeID, reasonCodeID);
        return id <= 0 ? null : new ResidualValueScheme(id);
    }

    public List<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCodes(long plpcID) throws ServerArchipelException {
        return selectList("where PRODUCTLISTPERCUSTOMER_ID = ? order by RESVALSCHEMEPERPLPCREASONCODE_ID", plpcID);
    }
}
