/*
 * Persists CustomerInventoryCount objects as rows of CUSTOMERINVENTORYCOUNT. Each row has fifteen
 * columns: action codes, adjustments, a count date, a difference text, a Y/N processed flag and
 * five optional references. The constructor's SQL fixes the column order. create and store bind
 * with a running index in that order, and readRow reads back by the same positions, so a column
 * change must be made in the SQL, both bind methods and readRow together. selectList and
 * getCollection run selects over the same column list and map each row through readRow. setRef
 * turns absent references into NULLs, and readRow turns NULLs back into unset references.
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
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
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

/** Persistence delegate of CustomerInventoryCount (table CUSTOMERINVENTORYCOUNT). */
@Repository
public class PDCustomerInventoryCount extends PersistenceDelegate<CustomerInventoryCount> {

    public PDCustomerInventoryCount() {
        this.TABLENAME = "CUSTOMERINVENTORYCOUNT";
        // getParams(15) covers the ID plus fourteen data columns, each bound once by create.
        this.CREATE = "insert into CUSTOMERINVENTORYCOUNT (CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL, ADJUSTMENTDV, COUNTDATE, DIFFERENCE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
        this.LOAD = "select CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL, ADJUSTMENTDV, COUNTDATE, DIFFERENCE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?";
        // Fourteen values and then the ID as parameter 15, matching the bind order in store.
        this.STORE = "update CUSTOMERINVENTORYCOUNT set ACTION = ?, ACTIONINCOMBO = ?, ADJUSTMENTCPL = ?, ADJUSTMENTDV = ?, COUNTDATE = ?, DIFFERENCE = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, PROCESSED = ?, PRODUCT_ID = ?, PRODUCTLISTPERDISTRIBUTIONPOINT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVENTORYCOUNT_ID = ?";
        this.REMOVE = "delete from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerInventoryCount obj, long sysUserID) throws Exception {
        // The ID is reserved before the insert, bound at parameter 1 and copied to the object only
        // once execute has returned.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVENTORYCOUNT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The four int codes are written exactly as the getters return them, with no range check
        // here.
        stmt.setInt(index++, obj.getAction());
        stmt.setInt(index++, obj.getActionInCombo());
        stmt.setInt(index++, obj.getAdjustmentCPL());
        stmt.setInt(index++, obj.getAdjustmentDV());
        // The count date is converted to java.sql.Date from its millisecond value; a null date is
        // passed on as null.
        stmt.setDate(index++, obj.getCountDate() == null ? null : new java.sql.Date(obj.getCountDate().getTime()));
        stmt.setString(index++, obj.getDifference());
        // Parameters 8 and 9, and 11 to 13 below, are references written through setRef: the
        // referenced ID, or NULL when the reference is absent.
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getFinishingMethod());
        // The boolean is stored as the text "Y" or "N", and readRow treats only "Y" as true.
        stmt.setString(index++, obj.getProcessed() ? "Y" : "N");
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getProductListPerDistributionPoint());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        // Parameter 15, the last one, so index stays at 15.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerInventoryCount obj, long sysUserID) throws Exception {
        int index = 1;
        
        // Binds from parameter 1 in create's order without the ID, so parameter k here is
        // parameter k+1 in create.
        stmt.setInt(index++, obj.getAction());
        stmt.setInt(index++, obj.getActionInCombo());
        stmt.setInt(index++, obj.getAdjustmentCPL());
        stmt.setInt(index++, obj.getAdjustmentDV());
        stmt.setDate(index++, obj.getCountDate() == null ? null : new java.sql.Date(obj.getCountDate().getTime()));
        stmt.setString(index++, obj.getDifference());
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.getProcessed() ? "Y" : "N");
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getProductListPerDistributionPoint());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        // Each store restamps the row with the current time and the calling user.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID at 15 fills the where clause; if no row is updated, the check below throws.
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerInventoryCount obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // Expects stmt prepared from LOAD, with one parameter, the ID; a missing row throws
            // SQLException.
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
    protected void readRow(ResultSet rs, CustomerInventoryCount obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getInt reads NULL as 0, so a NULL code and a 0 code load the same.
            obj.setAction(rs.getInt(2));
            obj.setActionInCombo(rs.getInt(3));
            obj.setAdjustmentCPL(rs.getInt(4));
            obj.setAdjustmentDV(rs.getInt(5));
            obj.setCountDate(rs.getDate(6));
            obj.setDifference(rs.getString(7));
            long distributionPointID = rs.getLong(8);
            // Each wasNull check refers to the getLong right before it. NULL leaves the reference
            // as the object had it, and any other value, 0 included, builds a new object with that
            // ID.
            if (!rs.wasNull()) {
                obj.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long finishingMethodID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            // "N", NULL and any other text all give false.
            obj.setProcessed("Y".equals(rs.getString(10)));
            long productID = rs.getLong(11);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            long productListPerDistributionPointID = rs.getLong(12);
            if (!rs.wasNull()) {
                obj.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(productListPerDistributionPointID));
            }
            long sizeDefinitionID = rs.getLong(13);
            if (!rs.wasNull()) {
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            obj.setSystemUserID(rs.getLong(14));
            obj.setTimestamp(rs.getTimestamp(15));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerInventoryCount> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerInventoryCount> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended after a space and must carry its own keyword; the values bind to
            // parameters 1 upward, in order.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL, ADJUSTMENTDV, COUNTDATE, DIFFERENCE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVENTORYCOUNT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInventoryCount obj = new CustomerInventoryCount();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, cleanup still runs and the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerInventoryCount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Without criteria, or with a null where text, the whole table is read through
        // selectList("").
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerInventoryCount> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // doBindVariables binds the placeholders of the criteria's where text from the same
            // criteria.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL, ADJUSTMENTDV, COUNTDATE, DIFFERENCE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVENTORYCOUNT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInventoryCount obj = new CustomerInventoryCount();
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
            // NULL is sent with Types.NUMERIC as its type; a present object writes its getID().
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }
}
