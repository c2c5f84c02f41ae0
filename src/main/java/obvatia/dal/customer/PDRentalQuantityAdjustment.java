package obvatia.dal.customer;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of RentalQuantityAdjustment (table RENTALQTYADJUSTMENT). */
@Repository
public class PDRentalQuantityAdjustment extends PersistenceDelegate<RentalQuantityAdjustment> {

    public PDRentalQuantityAdjustment() {
        this.TABLENAME = "RENTALQTYADJUSTMENT";
        this.CREATE = "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
        this.LOAD = "select RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ?";
        this.STORE = "update RENTALQTYADJUSTMENT set ADJUSTMENTDATE = ?, DESIREDMOUNTINGDATE = ?, MOUNTINGORDER = ?, ORIGIN = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, QUANTITY = ?, QUANTITYFIRSTDELIVERY = ?, REMARK = ?, SALESITEM = ?, SALESPRICE = ?, SAMPLEITEM = ?, STARTSERVICE = ?, TOBEMOUNTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RENTALQTYADJUSTMENT_ID = ?";
        this.REMOVE = "delete from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, RentalQuantityAdjustment obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "RENTALQTYADJUSTMENT");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setDate(index++, obj.getAdjustmentDate() == null ? null : new java.sql.Date(obj.getAdjustmentDate().getTime()));
        stmt.setDate(index++, obj.getDesiredMountingDate() == null ? null : new java.sql.Date(obj.getDesiredMountingDate().getTime()));
        stmt.setString(index++, obj.getMountingOrder());
        stmt.setInt(index++, obj.getOrigin());
        setRef(stmt, index++, obj.getProductListPerDistributionPoint());
        stmt.setInt(index++, obj.getQuantity());
        stmt.setString(index++, obj.getQuantityFirstDelivery());
        stmt.setString(index++, obj.getRemark());
        stmt.setString(index++, obj.isSalesItem() ? "Y" : "N");
        stmt.setDouble(index++, obj.getSalesPrice());
        stmt.setString(index++, obj.isSampleItem() ? "Y" : "N");
        stmt.setString(index++, obj.isStartService() ? "Y" : "N");
        stmt.setString(index++, obj.isToBeMounted() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, RentalQuantityAdjustment obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setDate(index++, obj.getAdjustmentDate() == null ? null : new java.sql.Date(obj.getAdjustmentDate().getTime()));
        stmt.setDate(index++, obj.getDesiredMountingDate() == null ? null : new java.sql.Date(obj.getDesiredMountingDate().getTime()));
        stmt.setString(index++, obj.getMountingOrder());
        stmt.setInt(index++, obj.getOrigin());
        setRef(stmt, index++, obj.getProductListPerDistributionPoint());
        stmt.setInt(index++, obj.getQuantity());
        stmt.setString(index++, obj.getQuantityFirstDelivery());
        stmt.setString(index++, obj.getRemark());
        stmt.setString(index++, obj.isSalesItem() ? "Y" : "N");
        stmt.setDouble(index++, obj.getSalesPrice());
        stmt.setString(index++, obj.isSampleItem() ? "Y" : "N");
        stmt.setString(index++, obj.isStartService() ? "Y" : "N");
        stmt.setString(index++, obj.isToBeMounted() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, RentalQuantityAdjustment obj) throws Exception {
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
    protected void readRow(ResultSet rs, RentalQuantityAdjustment obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setAdjustmentDate(rs.getDate(2));
            obj.setDesiredMountingDate(rs.getDate(3));
            obj.setMountingOrder(rs.getString(4));
            obj.setOrigin(rs.getInt(5));
            long productListPerDistributionPointID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(productListPerDistributionPointID));
            }
            obj.setQuantity(rs.getInt(7));
            obj.setQuantityFirstDelivery(rs.getString(8));
            obj.setRemark(rs.getString(9));
            obj.setSalesItem("Y".equals(rs.getString(10)));
            obj.setSalesPrice(rs.getDouble(11));
            obj.setSampleItem("Y".equals(rs.getString(12)));
            obj.setStartService("Y".equals(rs.getString(13)));
            obj.setToBeMounted("Y".equals(rs.getString(14)));
            obj.setSystemUserID(rs.getLong(15));
            obj.setTimestamp(rs.getTimestamp(16));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<RentalQuantityAdjustment> selectList(String where, Object... values) throws ServerArchipelException {
        List<RentalQuantityAdjustment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP from RENTALQTYADJUSTMENT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                RentalQuantityAdjustment obj = new RentalQuantityAdjustment();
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

    public List<RentalQuantityAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<RentalQuantityAdjustment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP from RENTALQTYADJUSTMENT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                RentalQuantityAdjustment obj = new RentalQuantityAdjustment();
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


    /**
     * Automatic billing: the rental quantity adjustments of the plant's customers booked with the sample period reason code
     * whose sample period has ended are rebooked with the reason code for automatic billing, so that they are billed.
     * Each rebooked adjustment is written to the log.
     */
    public void automaticBilling(long plantID, long samplePeriodReasonCodeID, long autoBillingReasonCodeID, FileWriter log) throws ServerArchipelException {
        List<RentalQuantityAdjustment> ended = selectList("where REASONCODE_ID = ? and ENDDATE < current_date and PRODUCTLISTPERDISTRIBPOINT_ID in"
                + " (select plpd.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc, CUSTOMER c, BUSINESSUNIT bu"
                + " where plpd.PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID and plpc.CUSTOMER_ID = c.CUSTOMER_ID"
                + " and c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ?)", samplePeriodReasonCodeID, plantID);
        for (RentalQuantityAdjustment rqa : ended) {
            execUpdate("update RENTALQTYADJUSTMENT set REASONCODE_ID = ? where RENTALQTYADJUSTMENT_ID = ?", autoBillingReasonCodeID, rqa.getID());
            try {
                log.write("Rental quantity adjustment " + rqa.getID() + ", quantity " + rqa.getQuantity() + ": billed\r\n");
            } catch (java.io.IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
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
