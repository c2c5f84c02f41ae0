/*
 * Reads and writes the rows of table CLIENTCATEGORYINVENTORY, each linking a client category to an
 * inventory category with a minimum quantity, an invoice target and a capped amount. The
 * constructor passes the insert, update and delete SQL to the parent class and keeps the
 * select-by-ID SQL in LOAD. create and store share one binding routine, whose parameter order has
 * to match those statements. Every query runs on the connection from Transaction.getConnection(),
 * and caught exceptions are passed to ExceptionHandlerServer.handle. Rows read back become objects
 * whose client category holds only an ID, while the inventory category is filled through
 * genericLoadInfo.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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

@Repository
public class PDClientCategoryInventory extends PDPOChild<ClientCategoryInventory> {

    public PDClientCategoryInventory() {
        super(getSQLCreate(), getSQLUpdate(), getSQLRemove());
        // getSQLLoad is an instance method, so Java does not allow it among the super(...)
        // arguments. LOAD is therefore assigned after the parent constructor returns; the other
        // three builders are static.
        this.LOAD = getSQLLoad();
    }

    /**
     * Binds the fields in column order. On create the ID takes parameter 1 and CAPPEDAMOUNT
     * parameter 8, matching getParams(8). On update the parent ID takes parameter 1, CAPPEDAMOUNT
     * parameter 7, and the row ID goes last as parameter 8 for the WHERE clause.
     */
    private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        ClientCategoryInventory cci = (ClientCategoryInventory) po;
        long id = 0;
        int idx = 1;

        if (createOperation) {
            try {
                // The new ID is fetched and set on the object before binding, so the caller sees
                // it both on the object and in the return value. A lookup failure becomes an
                // SQLException carrying the localized message.
                id = getTableNextID(Transaction.getConnection(), "CLIENTCATEGORYINVENTORY");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            cci.setID(id);
            stmt.setLong(idx++, cci.getID());
        }

        // CLIENTCATEGORY_ID comes from the parentID argument, not from cci.getClientCategory().
        stmt.setLong(idx++, parentID);
        stmt.setLong(idx++, cci.getInventoryCategory().getID());
        stmt.setInt(idx++, cci.getMinQuantity());
        stmt.setLong(idx++, sysUserID);
        // The stored timestamp is always the time of this write; any timestamp already on the
        // object is ignored.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(idx++, cci.getInvoiceTo());
        stmt.setDouble(idx++, cci.getCappedAmount());
        // Only the update statement has a WHERE placeholder, so the ID is bound last and only
        // here.
        if (!createOperation) {
            stmt.setLong(idx++, cci.getID());
        }
        stmt.execute();
        return cci.getID();
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, ClientCategoryInventory po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, ClientCategoryInventory po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, ClientCategoryInventory po) throws SQLException {
        ClientCategoryInventory cci = po;
        stmt.setLong(1, cci.getID());
        stmt.execute();
    }

    @Override
    public void remove(ClientCategoryInventory po) throws ServerArchipelException {
        ClientCategoryInventory cci = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Prepares REMOVE on the transaction's own connection. The finally block closes only
            // the statement and leaves the connection open.
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, cci.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<ClientCategoryInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ClientCategoryInventory> list = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
           stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The driver's fetch size only sets the starting capacity; the list grows as rows
            // arrive.
            list = new ArrayList<ClientCategoryInventory>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                ClientCategoryInventory cci = new ClientCategoryInventory(id);
                cci.setClientCategory(new ClientCategory(rs.getLong(idx++)));
                cci.setInventoryCategory(new InventoryCategory(rs.getLong(idx++)));
                // Loads the details of each row's inventory category. The client category is left
                // holding only its ID.
                genericLoadInfo(cci.getInventoryCategory());
                cci.setMinQuantity(rs.getInt(idx++));
                cci.setSystemUserID(rs.getLong(idx++));
                cci.setTimestamp(rs.getTimestamp(idx++));
                cci.setInvoiceTo(rs.getInt(idx++));
                cci.setCappedAmount(rs.getDouble(idx++));
                list.add(cci);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public void load(ClientCategoryInventory po) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
       try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            ClientCategoryInventory cci = po;
            int idx = 1;
            stmt.setLong(idx++, cci.getID());
            rs = stmt.executeQuery();
            // If no row matches, an SQLException with vendor code 1403 is raised and goes to the
            // handler like any other failure.
            if (rs.next()) {
                cci.setClientCategory(new ClientCategory(rs.getLong(idx++)));
                cci.setInventoryCategory(new InventoryCategory(rs.getLong(idx++)));
                genericLoadInfo(cci.getInventoryCategory());
                cci.setMinQuantity(rs.getInt(idx++));
                cci.setSystemUserID(rs.getLong(idx++));
                cci.setTimestamp(rs.getTimestamp(idx++));
                cci.setInvoiceTo(rs.getInt(idx++));
                cci.setCappedAmount(rs.getDouble(idx++));
            } else {
                // 1403: Oracle "no data found"
                throw new SQLException("", "", 1403);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Errors raised while closing are also routed to the handler instead of escaping the
            // finally block.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    private static String getSQLCreate() {
        // The eight placeholders follow this column order, which createOrStore binds in the same
        // sequence.
        return "INSERT INTO " + "CLIENTCATEGORYINVENTORY" + " (" + "CLIENTCATEGORYINVENTORY_ID" + ", " + "CLIENTCATEGORY_ID" + ", " + "INVENTORYCATEGORY_ID" + ", "
                + "MINQUANTITY" + ", " + "SYSTEMUSER_ID" + ", " + "TIMESTAMP" + ", " + "INVOICETO" + ", " + "CAPPEDAMOUNT" + ") VALUES (" + getParams(8) + ")";
    }

    private String getSQLLoad() {
        // The column order here matches the indexes read in load. The WHERE clause takes a single
        // ID parameter.
        return "select " + "CLIENTCATEGORYINVENTORY_ID" + ", " + "CLIENTCATEGORY_ID" + "," + "  " + "INVENTORYCATEGORY_ID" + ", " + "MINQUANTITY" + ", "
                + "SYSTEMUSER_ID" + ", " + "TIMESTAMP" + ", " + "INVOICETO" + ", " + "CAPPEDAMOUNT" + "" + "  from " + "CLIENTCATEGORYINVENTORY" + "  where "
                + "CLIENTCATEGORYINVENTORY_ID" + " = ? ";
    }

    private static String getSQLUpdate() {
        // The ID is not among the SET columns; it appears only in the WHERE clause, as the eighth
        // parameter.
        return "update " + "CLIENTCATEGORYINVENTORY" + " set " + "CLIENTCATEGORY_ID" + " = ?, " + "INVENTORYCATEGORY_ID" + " = ?, " + "MINQUANTITY" + " = ?, "
                + "SYSTEMUSER_ID" + " = ?, " + "TIMESTAMP" + " = ?, " + "INVOICETO" + " = ?, " + "CAPPEDAMOUNT" + " = ?" + " where " + "CLIENTCATEGORYINVENTORY_ID" + " = ? ";
    }

    private static String getSQLRemove() {
        return "delete from " + "CLIENTCATEGORYINVENTORY" + " where " + "CLIENTCATEGORYINVENTORY_ID" + " = ? ";
    }

    private String getSQLSelectAll() {
        // The same column order as the load SQL, read in getCollection starting at column 1.
        return "select " + "CLIENTCATEGORYINVENTORY_ID" + ", " + "CLIENTCATEGORY_ID" + "," + "  " + "INVENTORYCATEGORY_ID" + ", " + "MINQUANTITY" + ", "
                + "SYSTEMUSER_ID" + ", " + "TIMESTAMP" + ", " + "INVOICETO" + ", " + "CAPPEDAMOUNT" + "" + "  from " + "CLIENTCATEGORYINVENTORY" + "  where 0 = 0 ";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("clientcategory_id")) {
            return "CLIENTCATEGORY_ID";
        }
        if (property.equals("inventorycategory_id")) {
            return "INVENTORYCATEGORY_ID";
        }

        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    protected long getParentID(PersistentObject po) {
        ClientCategoryInventory obj = (ClientCategoryInventory) po;
        // The client category is the parent of each row.
        return obj.getClientCategory().getID();
    }

    @Override
    public List<ClientCategoryInventory> loadAll(long clientCategoryID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Uses the "clientcategory_id" property, which getDBColumnByProperty maps to
        // CLIENTCATEGORY_ID, so getCollection returns only that client category's rows.
        sc.addCondition("clientcategory_id", 1, Long.valueOf(clientCategoryID), 9);
        return this.getCollection(sc);
    }

    public List<ClientCategoryInventory> getAllClientCategoriesPerInvenotryCategory(long inventoryCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ClientCategoryInventory cci;
        String sqlStatement = null;
        try {
            List<ClientCategoryInventory> result = new ArrayList<>();
            // Joins to clientcategory so that each result carries the category code and
            // description. The inventory category, system user and timestamp are not selected and
            // stay unset on the returned objects.
            sqlStatement = "select cci.clientcategoryinventory_id, cc.clientcategory_id, cc.categorycode, cc.description, cci.minquantity, cci.invoiceto, cci.cappedamount "
                    + "from clientcategoryinventory cci, clientcategory cc "
                    + "where cci.inventorycategory_id = ? "
                    + "      and cci.clientcategory_id = cc.clientcategory_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, inventoryCategoryID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                cci = new ClientCategoryInventory(rs.getLong(1));
                cci.setClientCategory(new ClientCategory(rs.getLong(2)));
                cci.getClientCategory().setCategoryCode(rs.getString(3));
                cci.getClientCategory().setDescription(rs.getString(4));
                cci.setMinQuantity(rs.getInt(5));
                cci.setInvoiceTo(rs.getInt(6));
                cci.setCappedAmount(rs.getDouble(7));
                result.add(cci);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an exception was caught and handle returned; an empty match set
        // returns an empty list instead.
        return null;
    }

    public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // count(*) always yields exactly one row, so the result of rs.next() is not checked.
            String sqlStatement = "select count(*) from CLIENTCATEGORYINVENTORY CCI where CCI.Clientcategory_Id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientCategoryID);
            rs = stmt.executeQuery();
            rs.next();
            return (rs.getInt(1) != 0);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an exception was caught and handle returned.
        return false;
    }

}
