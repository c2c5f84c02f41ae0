/*
 * Maps SUPPLIER rows to Supplier objects and answers supplier lookups by stock room, product, size
 * and delivery day. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE statements.
 * create, store and loadInfo fill prepared statements that the caller supplies, while the query
 * methods prepare their own statements on the connection from Transaction. Writing goes through
 * bind and reading through read, and both walk the columns after SUPPLIER_ID in SELECT's order, so
 * the SQL strings and these two methods must change together. SELECT-based queries collect their
 * rows through getCollection and getRows; the other lookups run DbUtils row queries directly.
 */
package obvatia.dal.product;

import obvatia.bl.customer.Currency;
import obvatia.bl.product.Supplier;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for SUPPLIER rows.
 */
@Repository
public class PDSupplier extends PersistenceDelegate<Supplier> {

    /**
     * Column list shared by LOAD, getCollection and getRows, with SUPPLIER_ID first. read depends
     * on this exact order, and the trailing space lets a where clause follow directly.
     */
    private static final String SELECT = "select SUPPLIER_ID, SUPPLIERNUMBER, NAME, CURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP from SUPPLIER ";

    /**
     * In CREATE the ID is placeholder 1, and in STORE it is the last one; create and store rely on
     * this when choosing where bind starts.
     */
    public PDSupplier() {
        CREATE = "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, CURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update SUPPLIER set SUPPLIERNUMBER = ?, NAME = ?, CURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIER_ID = ?";
        LOAD = SELECT + "where SUPPLIER_ID = ?";
        REMOVE = "delete from SUPPLIER where SUPPLIER_ID = ?";
        TABLENAME = "SUPPLIER";
        TABLENAME_ID = "SUPPLIER_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, Supplier po, long sysUserID, int index) throws SQLException {
        // Binds five values. Starting from index 2 in create, this returns 7; starting from 1 in
        // store, it returns 6, the slot of the where ID. A missing currency is bound as SQL NULL.
        // SYSTEMUSER_ID is the caller's user and TIMESTAMP is the server clock at binding; neither
        // is taken from the object.
        stmt.setInt(index++, po.getSupplierNumber());
        stmt.setString(index++, po.getName());
        if (po.getCurrency() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getCurrency().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, Supplier po, long sysUserID) throws Exception {
        // The new key from getTableNextID fills placeholder 1, so bind starts at 2. The key
        // reaches the caller as the return value.
        long id = getTableNextID(Transaction.getConnection(), "SUPPLIER");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Supplier po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // No row with that SUPPLIER_ID means zero updated rows, which is reported as an
        // SQLException with vendor code 1403 rather than passing silently.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Supplier po) throws Exception {
        // LOAD has a single placeholder, the ID. The caller owns the statement, so only the result
        // set is closed here.
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing row raises the same 1403 SQLException as store.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, Supplier po) throws SQLException {
        // Starts at column 2 because the callers read column 1, SUPPLIER_ID, when they construct
        // the object. getLong returns 0 for SQL NULL, so wasNull decides between no currency and a
        // Currency that holds only its ID.
        int index = 2;
        po.setSupplierNumber(rs.getInt(index++));
        po.setName(rs.getString(index++));
        { long refID = rs.getLong(index++); po.setCurrency(rs.wasNull() ? null : new Currency(refID)); }
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<Supplier> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Supplier> al = new ArrayList<>();
        try {
            // 'where 0=0' lets the criteria be appended with a plain 'and' or left out. When
            // getSQLWhere gives no text, every supplier comes back in ID order.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by SUPPLIER_ID");
            // Variables are bound only when a where clause was built, which keeps the bind count
            // equal to the placeholder count.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Supplier po = new Supplier(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle; the finally block closes the
            // result set and statement in either case.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<Supplier> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        // Values are bound with setObject from placeholder 1 in the order given, so their count
        // and order must match the '?' marks in sqlStatement. The statement must begin with
        // SELECT's columns, because read works by position.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Supplier> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Supplier po = new Supplier(rs.getLong(1));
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

    public List<Supplier> getAllSuppliersCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    public List<Supplier> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /** The suppliers of the stock room (STOCKROOMSUPPLIER). */
    public List<Supplier> getSupplierForCombo(long stockRoomID, boolean onlyActive) throws ServerArchipelException {
        // Membership in STOCKROOMSUPPLIER for the stock room decides which suppliers appear;
        // results are sorted by NAME.
        return getRows(SELECT + "where SUPPLIER_ID in (select SUPPLIER_ID from STOCKROOMSUPPLIER where STOCKROOM_ID = ?) order by NAME", stockRoomID);
    }

    /** The external suppliers of the stock room with a supplier product for the product and size. */
    public List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long stockroomID, long productID, long sizeID) throws ServerArchipelException {
        // The placeholders are stock room, product and size, in that order. A supplier qualifies
        // only if it is flagged 'Y' as external, is linked to the stock room, and owns a supplier
        // product with a size row matching both the product and the size.
        return getRows(SELECT + "where EXTERNALSUPPLIER = 'Y' and SUPPLIER_ID in (select SUPPLIER_ID from STOCKROOMSUPPLIER where STOCKROOM_ID = ?) "
                + "and SUPPLIER_ID in (select SP.SUPPLIER_ID from SUPPLIERPRODUCT SP join PRODUCTSIZEPERSUPPRODUCT PSP on PSP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID "
                + "where PSP.PRODUCT_ID = ? and PSP.SIZEDEFINITION_ID = ?) order by NAME", stockroomID, productID, sizeID);
    }

    /** The internal (not external) supplier of the stock room with the code; null when none. */
    public Supplier getInternalSupplierForStockroomCode(String stockroomCode) throws ServerArchipelException {
        // Any value other than 'Y', including NULL, counts as internal. When several suppliers
        // match, the one with the lowest SUPPLIER_ID wins.
        List<Supplier> l = getRows(SELECT + "where (EXTERNALSUPPLIER is null or EXTERNALSUPPLIER <> 'Y') and SUPPLIER_ID in (select SRS.SUPPLIER_ID "
                + "from STOCKROOMSUPPLIER SRS join STOCKROOM SR on SR.STOCKROOM_ID = SRS.STOCKROOM_ID where SR.CODE = ?) order by SUPPLIER_ID", stockroomCode);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The stock room link of the internal (not external) supplier, the apparel center; the default link first; null when none. */
    public obvatia.bl.garment.StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException {
        // Rows are sorted with the default link ('Y') first and then by link ID, and the loop
        // returns on its first row, so only one link is built. Example: link 7 (not default) and
        // link 9 (default) give link 9; if neither is default, link 7.
        for (Object[] row : DbUtils.queryRows("select SRS.STOCKROOMSUPPLIER_ID, SRS.STOCKROOM_ID, S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, SRS.DEFAULTSUPPLIER "
                + "from STOCKROOMSUPPLIER SRS join SUPPLIER S on S.SUPPLIER_ID = SRS.SUPPLIER_ID where (S.EXTERNALSUPPLIER is null or S.EXTERNALSUPPLIER <> 'Y') "
                + "order by case when SRS.DEFAULTSUPPLIER = 'Y' then 0 else 1 end, SRS.STOCKROOMSUPPLIER_ID")) {
            obvatia.bl.garment.StockRoomSupplier srs = new obvatia.bl.garment.StockRoomSupplier(DbUtils.asLong(row[0]));
            srs.setStockRoomID(DbUtils.asLong(row[1]));
            srs.setSupplierID(DbUtils.asLong(row[2]));
            // SUPPLIERNUMBER may arrive as any object type, so it becomes text through toString;
            // NULL stays null.
            srs.setSupplierCode(row[3] == null ? null : row[3].toString());
            srs.setSupplierName((String) row[4]);
            srs.setDefaultSupplier("Y".equals(row[5]));
            return srs;
        }
        return null;
    }

    /**
     * Number and name of the stock room's suppliers (type 1), of the customers whose default business unit it services (type 2),
     * or of both (other types).
     */
    public List<String> getSupplierAndCustomerForStockRoom(long stockroomID, int type) throws ServerArchipelException {
        List<String> result = new ArrayList<>();
        // Type 1 skips the customer part and type 2 skips the supplier part; any other value runs
        // both, suppliers first. Each entry is the number and name joined by a space.
        if (type != 2) {
            for (Object[] row : DbUtils.queryRows("select S.SUPPLIERNUMBER, S.NAME from STOCKROOMSUPPLIER SRS join SUPPLIER S on S.SUPPLIER_ID = SRS.SUPPLIER_ID "
                    + "where SRS.STOCKROOM_ID = ? order by S.NAME", stockroomID)) {
                result.add(row[0] + " " + row[1]);
            }
        }
        if (type != 1) {
            // distinct keeps each customer number and name once, even when the join yields the
            // pair more than once.
            for (Object[] row : DbUtils.queryRows("select distinct C.CUSTOMERNUMBER, C.NAME from STOCKROOMSSERVICINGBU SSB join CUSTOMER C "
                    + "on C.DEFAULTBUSINESSUNIT_ID = SSB.BUSINESSUNIT_ID where SSB.STOCKROOM_ID = ? order by C.NAME", stockroomID)) {
                result.add(row[0] + " " + row[1]);
            }
        }
        return result;
    }

    /** Whether supplier ordering or price terms use the delivery day. */
    public boolean existsSupplierForDelDay(obvatia.bl.customer.SupplierDelDays sdd) throws ServerArchipelException {
        // Adds the counts from both term tables and compares the sum with zero, so a single
        // reference in either table makes the result true.
        return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERORDERINGTERMS where DELIVERYDAY_ID = ?", sdd.getID())
                + DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERPRICETERMS where DELIVERYDAY_ID = ?", sdd.getID()) > 0;
    }
}
