/*
 * Reads and writes the size lines of product conversions in PRODUCTCONVERSIONSIZE, each linking a
 * source size to a destination size within one conversion. The constructor sets the table name and
 * the insert, select, update and delete SQL. create and store bind into a given prepared statement
 * in that SQL's column order, readRow maps a selected row back, and selectList and getCollection
 * run filtered selects through readRow. References are written as IDs and read back as objects
 * that carry only an ID.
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
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import java.util.HashMap;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductConversionSize (table PRODUCTCONVERSIONSIZE). */
@Repository
public class PDProductConversionSize extends PersistenceDelegate<ProductConversionSize> {

    public PDProductConversionSize() {
        this.TABLENAME = "PRODUCTCONVERSIONSIZE";
        this.CREATE = "insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, DESTINATIONSIZEDEFINITION_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select PRODUCTCONVERSIONSIZE_ID, DESTINATIONSIZEDEFINITION_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
        this.STORE = "update PRODUCTCONVERSIONSIZE set DESTINATIONSIZEDEFINITION_ID = ?, PRODUCTCONVERSION_ID = ?, SOURCESIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONSIZE_ID = ?";
        this.REMOVE = "delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductConversionSize obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and put on the object only after execute
        // returns, so a failed insert leaves the object's ID as it was.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONSIZE");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Bind order follows CREATE: ID, destination size, conversion, source size, system user,
        // timestamp.
        stmt.setObject(index++, DbUtils.idOf(obj.getDestinationSizeDefinition()));
        // setRef writes SQL NULL for a missing conversion, while the two sizes go through
        // DbUtils.idOf with setObject.
        setRef(stmt, index++, obj.getProductConversion());
        stmt.setObject(index++, DbUtils.idOf(obj.getSourceSizeDefinition()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductConversionSize obj, long sysUserID) throws Exception {
        int index = 1;
        
        // STORE sets five columns and ends with the key, so the ID is bound at index 6.
        stmt.setObject(index++, DbUtils.idOf(obj.getDestinationSizeDefinition()));
        setRef(stmt, index++, obj.getProductConversion());
        stmt.setObject(index++, DbUtils.idOf(obj.getSourceSizeDefinition()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No row updated raises an SQLException with vendor code 1403, so storing a row that no
        // longer exists fails instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductConversionSize obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // Only the result set is closed below; the statement belongs to the caller.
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
    protected void readRow(ResultSet rs, ProductConversionSize obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // Each nullable ID is checked with wasNull right after getLong, because getLong
            // returns 0 for SQL NULL.
            long destinationSizeID = rs.getLong(2);
            obj.setDestinationSizeDefinition(rs.wasNull() ? null : new obvatia.bl.product.SizeDefinition(destinationSizeID));
            long productConversionID = rs.getLong(3);
            // A NULL conversion ID leaves the object's conversion as it was instead of setting it
            // to null, unlike the two sizes.
            if (!rs.wasNull()) {
                obj.setProductConversion(new ProductConversion(productConversionID));
            }
            long sourceSizeID = rs.getLong(4);
            obj.setSourceSizeDefinition(rs.wasNull() ? null : new obvatia.bl.product.SizeDefinition(sourceSizeID));
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductConversionSize> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductConversionSize> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name unchanged, so it must be empty or begin with
            // "where"; values bind to its placeholders from 1 in order.
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSIONSIZE_ID, DESTINATIONSIZEDEFINITION_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONSIZE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConversionSize obj = new ProductConversionSize();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ProductConversionSize> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or no where clause from them, every size line is selected.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductConversionSize> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSIONSIZE_ID, DESTINATIONSIZEDEFINITION_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONSIZE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConversionSize obj = new ProductConversionSize();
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
        // The NULL is typed NUMERIC, the type used for ID columns here.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The size line of the conversion for the source size, or null. */
    public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeID) throws ServerArchipelException {
        // No order is given, so when several lines of the conversion share the source size, which
        // one comes first depends on the database.
        List<ProductConversionSize> list = selectList("where PRODUCTCONVERSION_ID = ? and SOURCESIZEDEFINITION_ID = ?", productConversionID, sourceSizeID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Loads each size line of the map (its values). */
    public void loadInfoForAllProdConversionSizes(HashMap conversionSizes) throws ServerArchipelException {
        // Values of other types are skipped; each size line is loaded with its own query.
        for (Object value : conversionSizes.values()) {
            if (value instanceof ProductConversionSize) {
                loadInfo((ProductConversionSize) value);
            }
        }
    }
}
