package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductListPerDistributionPoint (table PRODUCTLISTPERDISTRIBPOINT). */
@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint> {

    public PDProductListPerDistributionPoint() {
        this.TABLENAME = "PRODUCTLISTPERDISTRIBPOINT";
        this.CREATE = "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
        this.LOAD = "select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        this.STORE = "update PRODUCTLISTPERDISTRIBPOINT set ADJUSTCIRCINVENTORY = ?, ALLAMOUNTS = ?, CANCELADVANCEPERIOD = ?, CONTRACTPERIOD = ?, COUNTSEQUENCE = ?, DELQTYPREVYEAR = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, FREEQTYFREQUENCY = ?, FREEQTYPERIOD = ?, HOLYDAYUSAGEFACTOR = ?, ORDERINGMETHOD = ?, PLANNEDDELQTYCURRENTYEAR = ?, PLANTDEPARTMENT_ID = ?, PREVYEAR = ?, PRODUCT_ID = ?, PROLONGATIONPERIOD = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        this.REMOVE = "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERDISTRIBPOINT");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getAdjustCircInventory());
        stmt.setString(index++, obj.getAllAmounts());
        stmt.setInt(index++, obj.getCancelAdvancePeriod());
        stmt.setInt(index++, obj.getContractPeriod());
        stmt.setShort(index++, obj.getCountSequence());
        stmt.setInt(index++, obj.getDelQtyPrevYear());
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setInt(index++, obj.getFreeQtyFrequency());
        stmt.setInt(index++, obj.getFreeQtyPeriod());
        stmt.setInt(index++, obj.getHolydayUsageFactor());
        stmt.setByte(index++, obj.getOrderingMethod());
        stmt.setInt(index++, obj.getPlannedDelQtyCurrentYear());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setInt(index++, obj.getPrevYear());
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getProlongationPeriod());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getAdjustCircInventory());
        stmt.setString(index++, obj.getAllAmounts());
        stmt.setInt(index++, obj.getCancelAdvancePeriod());
        stmt.setInt(index++, obj.getContractPeriod());
        stmt.setShort(index++, obj.getCountSequence());
        stmt.setInt(index++, obj.getDelQtyPrevYear());
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setInt(index++, obj.getFreeQtyFrequency());
        stmt.setInt(index++, obj.getFreeQtyPeriod());
        stmt.setInt(index++, obj.getHolydayUsageFactor());
        stmt.setByte(index++, obj.getOrderingMethod());
        stmt.setInt(index++, obj.getPlannedDelQtyCurrentYear());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setInt(index++, obj.getPrevYear());
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getProlongationPeriod());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductListPerDistributionPoint obj) throws Exception {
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
    protected void readRow(ResultSet rs, ProductListPerDistributionPoint obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setAdjustCircInventory(rs.getString(2));
            obj.setAllAmounts(rs.getString(3));
            obj.setCancelAdvancePeriod(rs.getInt(4));
            obj.setContractPeriod(rs.getInt(5));
            obj.setCountSequence(rs.getShort(6));
            obj.setDelQtyPrevYear(rs.getInt(7));
            long distributionPointID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long finishingMethodID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            obj.setFreeQtyFrequency(rs.getInt(10));
            obj.setFreeQtyPeriod(rs.getInt(11));
            obj.setHolydayUsageFactor(rs.getInt(12));
            obj.setOrderingMethod(rs.getByte(13));
            obj.setPlannedDelQtyCurrentYear(rs.getInt(14));
            long plantDepartmentID = rs.getLong(15);
            if (!rs.wasNull()) {
                obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
            }
            obj.setPrevYear(rs.getInt(16));
            long productID = rs.getLong(17);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            obj.setProlongationPeriod(rs.getInt(18));
            long sizeDefinitionID = rs.getLong(19);
            if (!rs.wasNull()) {
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            obj.setSystemUserID(rs.getLong(20));
            obj.setTimestamp(rs.getTimestamp(21));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductListPerDistributionPoint> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductListPerDistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerDistributionPoint obj = new ProductListPerDistributionPoint();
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

    public List<ProductListPerDistributionPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductListPerDistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerDistributionPoint obj = new ProductListPerDistributionPoint();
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

    /** The highest count sequence of the distribution point's lines, 0 when it has none. */
    public int getMaxCountSequence(long distributionPointID) throws ServerArchipelException {
        return (int) queryLong("select coalesce(max(COUNTSEQUENCE), 0) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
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
}
