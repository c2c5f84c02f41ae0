package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of StandardDeliveryLine (table STANDARDDELIVERYLINE). */
@Repository
public class PDStandardDeliveryLine extends PersistenceDelegate<StandardDeliveryLine> {

    public PDStandardDeliveryLine() {
        this.TABLENAME = "STANDARDDELIVERYLINE";
        this.CREATE = "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
        this.LOAD = "select STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
        this.STORE = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, DATEINACTIVE = ?, FIXEDRENTQUANTITY = ?, PRODUCTLISTPERCUSTOMER_ID = ?, SEASON_ID = ?, STANDARDDELIVERY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDDELIVERYLINE_ID = ?";
        this.REMOVE = "delete from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, StandardDeliveryLine obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERYLINE");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        stmt.setInt(index++, obj.getFixedRentQuantity());
        setRef(stmt, index++, obj.getProductListPerCustomer());
        setRef(stmt, index++, obj.getSeason());
        setRef(stmt, index++, obj.getStandardDelivery());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, StandardDeliveryLine obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        stmt.setInt(index++, obj.getFixedRentQuantity());
        setRef(stmt, index++, obj.getProductListPerCustomer());
        setRef(stmt, index++, obj.getSeason());
        setRef(stmt, index++, obj.getStandardDelivery());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, StandardDeliveryLine obj) throws Exception {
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
    protected void readRow(ResultSet rs, StandardDeliveryLine obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setDateActive(rs.getDate(2));
            obj.setDateInactive(rs.getDate(3));
            obj.setFixedRentQuantity(rs.getInt(4));
            long productListPerCustomerID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
            }
            long seasonID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setSeason(new Season(seasonID));
            }
            long standardDeliveryID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setStandardDelivery(new StandardDelivery(standardDeliveryID));
            }
            obj.setSystemUserID(rs.getLong(8));
            obj.setTimestamp(rs.getTimestamp(9));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<StandardDeliveryLine> selectList(String where, Object... values) throws ServerArchipelException {
        List<StandardDeliveryLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERYLINE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine obj = new StandardDeliveryLine();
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

    public List<StandardDeliveryLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<StandardDeliveryLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERYLINE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine obj = new StandardDeliveryLine();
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
}
