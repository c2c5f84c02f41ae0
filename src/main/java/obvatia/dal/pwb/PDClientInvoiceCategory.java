/*
 * Maps ClientInvoiceCategory objects to the CLIENTINVOICECATEGORY table for the inherited
 * PersistenceDelegate machinery. The constructor supplies the insert, update, delete, single-row
 * and lock statements; readDataIntoObject turns a row into an object, and createOrStore binds an
 * object into an insert or update. The hook methods tie a category to its product and
 * special-charge lists: they store the lists after each create or store, load them in loadDetails
 * and remove them before the category is removed. Before a default category is written, every
 * category of the same customer has its default flag cleared, so the row being written ends up as
 * that customer's only default. Further queries list billed clients, list active categories for
 * the web, and check whether a customer has an active default.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Gender;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryProduct;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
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

@Repository
public class PDClientInvoiceCategory extends PersistenceDelegate<ClientInvoiceCategory> {

    /**
     * Delegate whose removeAll(id, false) is called in actionsBeforeRemovePO to remove a
     * category's product rows before the category itself.
     */
    private PDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    /**
     * Delegate whose removeAll(id, false) is called in actionsBeforeRemovePO to remove a
     * category's special-charge rows before the category itself.
     */
    private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;


    /**
     * Fills the inherited statement fields with this table's SQL. The bind order in createOrStore
     * and the read order in readDataIntoObject must match these strings column for column.
     */
    public PDClientInvoiceCategory() {
        this.CREATE = getSQLInsert();
        this.STORE = getSQLUpdate();
        this.REMOVE = getSQLDelete();
        this.LOAD = getSQLSelectOneRecord();
        this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Reads 21 columns from index onward, in the order of both select statements, and returns the
     * next unread index; for example, it returns 22 when index is 1. Customer, payment terms and
     * business unit become ID-only objects, and the business unit's code and description are
     * copied from the joined columns. Flag columns count as true only for the exact string Y, so
     * N, NULL or anything else reads as false.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, ClientInvoiceCategory clientInvoiceCategory, int index) throws SQLException {
        clientInvoiceCategory.setID(rs.getLong(index++));
        clientInvoiceCategory.setCustomer(new Customer(rs.getLong(index++)));
        clientInvoiceCategory.setCode(rs.getString(index++));
        clientInvoiceCategory.setDescription(rs.getString(index++));
        clientInvoiceCategory.setActive("Y".equals(rs.getString(index++)));
        clientInvoiceCategory.setDefaultCategory("Y".equals(rs.getString(index++)));
        clientInvoiceCategory.setInvoiceTo(rs.getInt(index++));
        clientInvoiceCategory.setMinInvoiceAmount(rs.getDouble(index++));
        clientInvoiceCategory.setInvoiceWeight(rs.getDouble(index++));
        clientInvoiceCategory.setMinimumInvoiceWeight(rs.getDouble(index++));
        clientInvoiceCategory.setInvoiceLabels(rs.getInt(index++));
        clientInvoiceCategory.setSystemUserID(rs.getLong(index++));
        clientInvoiceCategory.setTimestamp(rs.getTimestamp(index++));
        long id = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull decides whether a payment-terms reference
        // exists at all.
        if (!rs.wasNull())
            clientInvoiceCategory.setPaymentTerms(new PaymentTerms(id));
        else clientInvoiceCategory.setPaymentTerms(null);
        clientInvoiceCategory.setCreditSqueezePerc(rs.getDouble(index++));
        clientInvoiceCategory.setClientInvoiceType(rs.getInt(index++));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientInvoiceCategory.setBusinessUnit(new BusinessUnit(id));
            String code = rs.getString(index++);
            if (code != null) {
                clientInvoiceCategory.getBusinessUnit().setCode(code);
            }
            String description = rs.getString(index++);
            if (description != null) {
                clientInvoiceCategory.getBusinessUnit().setDescription(description);
            }
        } else {
            clientInvoiceCategory.setBusinessUnit(null);
            // With no business unit, the code and description columns are skipped unread so the
            // columns that follow stay aligned; the left outer join leaves them NULL in that case
            // anyway.
            index++;
            index++;
        }
        clientInvoiceCategory.setMarkClientPaidProducts("Y".equals(rs.getString(index++)));
        clientInvoiceCategory.setInvoiceRepairs(rs.getInt(index++));
        return index;
    }

    /**
     * Runs the all-rows select, which ends in where 0=0 so that any filter from getSQLWhere can be
     * appended with AND, giving for example ... where 0=0 AND <filter>. Bind variables are set
     * only when a filter exists. Each row's payment terms are fully loaded, but products and
     * charges are not. If an exception is handled without rethrowing before the list is built,
     * null is returned.
     */
    @Override
    public List<ClientInvoiceCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ClientInvoiceCategory> al = null;
        try {
            String sqlStatement = getSQLSelectAll(); // List all
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();

            // The fetch size only sets the initial capacity; the list still grows as rows are
            // added.
            al = new ArrayList<ClientInvoiceCategory>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ClientInvoiceCategory clientInvoiceCategory = new ClientInvoiceCategory();
                readDataIntoObject(rs, clientInvoiceCategory, 1);
                if (clientInvoiceCategory.getPaymentTerms() != null) {
                    genericLoadInfo(clientInvoiceCategory.getPaymentTerms());
                }
                al.add(clientInvoiceCategory);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Binds the category ID as parameter 1 of the single-record select and fills the object from
     * the one expected row. An empty result throws an SQLException with vendor code 1403, the same
     * code store uses when no row is updated.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ClientInvoiceCategory clientInvoiceCategory) throws Exception {
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(1, clientInvoiceCategory.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            } else {
                index = readDataIntoObject(rs, clientInvoiceCategory, 1);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Completes an object already read from its row: the payment terms are loaded by ID, and both
     * child lists are replaced by all records keyed to this category's ID.
     */
    @Override
    public void loadDetails(ClientInvoiceCategory po) throws ServerArchipelException {
        ClientInvoiceCategory clientInvoiceCategory = po;
        if (clientInvoiceCategory.getPaymentTerms() != null)
            genericLoadInfo(clientInvoiceCategory.getPaymentTerms());

        clientInvoiceCategory.setAllClientInvoiceCategoryProducts(genericLoadAll(clientInvoiceCategory.getID(), ClientInvoiceCategoryProduct.class));
        clientInvoiceCategory.setAllClientInvoiceCategorySpecialCharges(genericLoadAll(clientInvoiceCategory.getID(), ClientInvoiceCategoryCharge.class));
    }

    /**
     * Shared binding for insert and update. For create, a new ID is taken from the table's next-ID
     * helper, written back into the object and bound first, so the fields start at 2 and repairs
     * is bound at 19. For store, the fields run from 1 to 18 and the ID goes into the where clause
     * at 19. The returned ID is 0 for a store.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ClientInvoiceCategory clientInvoiceCategory = (ClientInvoiceCategory) po;
        // get a new id if we do not do a store
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORY");
            } catch (Exception ex) {
                // Any failure to obtain the next ID is rethrown as an SQLException with a
                // resource-bundle message, keeping the original exception as the cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            clientInvoiceCategory.setID(id);
            stmt.setLong(1, clientInvoiceCategory.getID());
            index++;
        }

        // A customer must be set on the object; with a null customer this line throws a
        // NullPointerException before anything is written.
        stmt.setLong(index++, clientInvoiceCategory.getCustomer().getID());
        stmt.setString(index++, clientInvoiceCategory.getCode());
        stmt.setString(index++, clientInvoiceCategory.getDescription());
        stmt.setString(index++, clientInvoiceCategory.isActive() ? "Y" : "N");
        stmt.setString(index++, clientInvoiceCategory.isDefaultCategory() ? "Y" : "N");
        stmt.setInt(index++, clientInvoiceCategory.getInvoiceTo());
        stmt.setDouble(index++, clientInvoiceCategory.getMinInvoiceAmount());
        stmt.setDouble(index++, clientInvoiceCategory.getInvoiceWeight());
        stmt.setDouble(index++, clientInvoiceCategory.getMinimumInvoiceWeight());
        stmt.setInt(index++, clientInvoiceCategory.getInvoiceLabels());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the current server time, not the one held in the object, and the
        // stored user is the caller's sysUserID.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        // Absent optional references are bound as NUMERIC NULL, which the wasNull checks in
        // readDataIntoObject turn back into null.
        if (clientInvoiceCategory.getPaymentTerms() != null)
            stmt.setLong(index++, clientInvoiceCategory.getPaymentTerms().getID());
        else stmt.setNull(index++, java.sql.Types.NUMERIC);
        stmt.setDouble(index++, clientInvoiceCategory.getCreditSqueezePerc());
        stmt.setInt(index++, clientInvoiceCategory.getClientInvoiceType());
        if (clientInvoiceCategory.getBusinessUnit() != null) {
            stmt.setLong(index++, clientInvoiceCategory.getBusinessUnit().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        stmt.setString(index++, clientInvoiceCategory.isMarkClientPaidProducts() ? "Y" : "N");
        stmt.setInt(index++, clientInvoiceCategory.getInvoiceRepairs());
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // Only an update checks the row count. Zero rows means no row has this ID, which is
        // reported with code 1403.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", 1403);
            }
        }
        return id;
    }


    /**
     * Returns the freshly assigned ID, which createOrStore has also set on po.
     */
    @Override
    public long create(PreparedStatement stmt, ClientInvoiceCategory po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ClientInvoiceCategory po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Unfiltered list query. The where 0=0 tail lets getCollection append conditions with AND, and
     * its columns must stay in readDataIntoObject order.
     */
    private static String getSQLSelectAll() {
        return " select CIC.CLIENTINVOICECATEGORY_ID, CIC.CUSTOMER_ID, CIC.CODE, CIC.DESCRIPTION,   \t\t\tCIC.ACTIVE, CIC.DEFAULTCATEGORY, CIC.INVOICETO, CIC.MINIMUMINVOICEAMOUNT, CIC.INVOICEWEIGHT,   \t\t\tCIC.MINIMUMINVOICEWEIGHT, CIC.INVOICELABELS, CIC.SYSTEMUSER_ID, CIC.TIMESTAMP,   \t\t\tCIC.PAYMENTTERMS_ID, CIC.CREDITSQUEEZEPERC, CIC.CLIENTINVOICETYPE, CIC.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, \t\t\t\tCIC.MARKCLIENTPAIDPRODUCTS, CIC.INVOICEREPAIRS  \tfrom CLIENTINVOICECATEGORY CIC  left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CIC.BUSINESSUNIT_ID  where 0=0 ";
    }

    /**
     * Same columns as getSQLSelectAll, restricted to the one ID that loadInfo binds at parameter
     * 1.
     */
    private static String getSQLSelectOneRecord() {
        return "select CIC.CLIENTINVOICECATEGORY_ID, CIC.CUSTOMER_ID, CIC.CODE, CIC.DESCRIPTION, \t\t\t CIC.ACTIVE, CIC.DEFAULTCATEGORY, CIC.INVOICETO, CIC.MINIMUMINVOICEAMOUNT, CIC.INVOICEWEIGHT, \t\t\t CIC.MINIMUMINVOICEWEIGHT, CIC.INVOICELABELS, CIC.SYSTEMUSER_ID, CIC.TIMESTAMP, \t\t\t CIC.PAYMENTTERMS_ID, CIC.CREDITSQUEEZEPERC, CIC.CLIENTINVOICETYPE, CIC.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, \t\t\t CIC.MARKCLIENTPAIDPRODUCTS, CIC.INVOICEREPAIRS  from CLIENTINVOICECATEGORY cic  left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CIC.BUSINESSUNIT_ID  where CLIENTINVOICECATEGORY_ID = ?";
    }

    /**
     * Nineteen placeholders from getParams(19), one per listed column, with the ID first as
     * createOrStore binds it on create.
     */
    private static String getSQLInsert() {
        return " insert into CLIENTINVOICECATEGORY (CLIENTINVOICECATEGORY_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DEFAULTCATEGORY, INVOICETO, " +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t MINIMUMINVOICEAMOUNT, INVOICEWEIGHT, MINIMUMINVOICEWEIGHT, INVOICELABELS, " +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSYSTEMUSER_ID, TIMESTAMP, PAYMENTTERMS_ID, CREDITSQUEEZEPERC, CLIENTINVOICETYPE, " +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tBUSINESSUNIT_ID, MARKCLIENTPAIDPRODUCTS, INVOICEREPAIRS) " +
                " values ( " + getParams(19) + " )";
    }

    /**
     * Eighteen set placeholders followed by the ID in the where clause, matching the store branch
     * of createOrStore.
     */
    private static String getSQLUpdate() {
        return "update CLIENTINVOICECATEGORY \t set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, ACTIVE = ?, DEFAULTCATEGORY = ?, INVOICETO = ?, " +
                "\t\t\t MINIMUMINVOICEAMOUNT = ?, INVOICEWEIGHT = ?, MINIMUMINVOICEWEIGHT = ?, " +
                "\t\t\t INVOICELABELS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,  " +
                "\t\t\t PAYMENTTERMS_ID = ?, CREDITSQUEEZEPERC = ?, CLIENTINVOICETYPE = ?, BUSINESSUNIT_ID = ?, MARKCLIENTPAIDPRODUCTS = ?, INVOICEREPAIRS = ? " +
                " where CLIENTINVOICECATEGORY_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ? ";
    }

    /**
     * Row-locking read of the last user and timestamp for one ID; for update holds the lock until
     * the transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ? for update ";
    }

    /**
     * Removes all products and charges keyed to the category ID before the category row is
     * removed, so no child rows are left referring to a deleted category.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        pdClientInvoiceCategoryProduct.removeAll(id, false);
        pdClientInvoiceCategoryCharge.removeAll(id, false);
    }

    /**
     * After an update, the product and charge lists held by the object are written through
     * genericStoreAll under the category ID.
     */
    @Override
    protected void actionsAfterStorePO(ClientInvoiceCategory obj) throws ServerArchipelException {
        ClientInvoiceCategory cic = obj;
        genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategoryProducts());
        genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategorySpecialCharges());
    }

    /**
     * Runs after the insert, so the ID assigned in createOrStore is already on the object and can
     * key the child rows.
     */
    @Override
    protected void actionsAfterCreatePO(ClientInvoiceCategory obj) throws ServerArchipelException {
        ClientInvoiceCategory cic = obj;
        genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategoryProducts());
        genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategorySpecialCharges());
    }


    /**
     * Maps filter property names to qualified CIC columns for where clauses. Only these seven
     * names are accepted: any other name throws IllegalArgumentException, and a null property
     * throws NullPointerException at the first equals.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("customer")) {
            return "CIC.CUSTOMER_ID";
        } else if (property.equals("code")) {
            return "CIC.CODE";
        } else if (property.equals("description")) {
            return "CIC.DESCRIPTION";
        } else if (property.equals("defaultCategory")) {
            return "CIC.DEFAULTCATEGORY";
        } else if (property.equals("active")) {
            return "CIC.ACTIVE";
        } else if (property.equals("invoiceTo")) {
            return "CIC.INVOICETO";
        } else if (property.equals("invoiceLabels")) {
            return "CIC.INVOICELABELS";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Clearing the customer's defaults must happen before the insert; if it ran afterwards, it
     * would also clear the new row's Y.
     */
    @Override
    protected void actionsBeforeCreatePO(ClientInvoiceCategory obj) throws ServerArchipelException {
        ClientInvoiceCategory cic = obj;
        if (cic.isDefaultCategory())
            updateDefaultAllClientInvocieCategories(cic.getCustomer().getID());
    }

    /**
     * On store, the row being saved is cleared along with the rest, and the update that follows
     * writes its Y back, leaving it as the only default.
     */
    @Override
    protected void actionsBeforeStorePO(ClientInvoiceCategory obj) throws ServerArchipelException {
        ClientInvoiceCategory cic = obj;
        if (cic.isDefaultCategory())
            updateDefaultAllClientInvocieCategories(cic.getCustomer().getID());
    }

    /**
     * Sets defaultcategory to N on every category of the customer, active or not, and stamps each
     * with the current user and time. Errors go to ExceptionHandlerServer instead of propagating
     * directly from the SQL call.
     */
    protected void updateDefaultAllClientInvocieCategories(long customerID
    ) throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection conn = null;
        long id = -1;
        try {
            conn = Transaction.getConnection();
            String sqlStatement = "update clientinvoicecategory set defaultcategory = 'N', systemuser_id=?, timestamp=? where customer_id = ? ";
            stmt = conn.prepareStatement(sqlStatement);

            stmt.setObject(1, getSysUserID());
            stmt.setObject(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setObject(3, customerID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Lists the customer's clients whose billing info names this category. Gender and resident
     * room come from left outer joins, so clients without them still appear; the parenthesised
     * join matches only a resident row that has a room.
     */
    public List<ClientResident> getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ClientResident> al = null;
        try {
            String sqlStatement = "select C.CLIENT_ID, C.CLIENTNUMBER, C.NAME, C.SEARCHNAME, C.FIRSTNAME,\n" +
                    "       GEN.GENDER_ID, GEN.CODE, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER,\n" +
                    "       C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, CR.DEPARTMENTROOM_ID, DR.ROOMNUMBER\n" +
                    "  from CLIENT C\n" +
                    "  left outer join GENDER GEN on C.GENDER = GEN.GENDER_ID\n" +
                    "  left outer join(CLIENTRESIDENT CR\n" +
                    "  join DEPARTMENTROOM DR\n" +
                    "    on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) on C.CLIENT_ID = CR.CLIENT_ID, CLIENTBILLINGINFO CB\n" +
                    " where C.CUSTOMER_ID = ?\n" +
                    "   and C.CLIENT_ID = CB.CLIENT_ID\n" +
                    "   and CB.CLIENTINVOICECATEGORY_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, clientInvoiceCategoryID);
            rs = stmt.executeQuery();

            al = new ArrayList<ClientResident>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ClientResident c = new ClientResident(rs.getLong(index++));
                c.setClientNumber(rs.getLong(index++));
                c.setName(rs.getString(index++));
                c.setSearchName(rs.getString(index++));
                c.setFirstName(rs.getString(index++));
                // A Gender is always built; a NULL gender ID comes back from getLong as 0, and its
                // code as null.
                c.setGender(new Gender(rs.getLong(index++)));
                c.getGender().setCode(rs.getString(index++));
                c.setEmail(rs.getString(index++));
                c.setPhoneNumber(rs.getString(index++));
                c.setMobilePhoneNumber(rs.getString(index++));
                c.setDateActive(rs.getDate(index++));
                c.setDateInactive(rs.getDate(index++));
                c.setRemark(rs.getString(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    c.setDepartmentRoom(new DepartmentRoom(id));
                    // Reads column 15 without advancing index, since it is the last selected
                    // column.
                    c.getDepartmentRoom().setRoomNumber(rs.getString(index));
                } else {
                    // Clients without a room get an empty DepartmentRoom rather than null, so
                    // callers can read the room number without first checking the room for null.
                    c.setDepartmentRoom(new DepartmentRoom());
                    c.getDepartmentRoom().setRoomNumber(null);
                }
                al.add(c);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Returns only the ID, description, invoiceTo and default flag of the customer's active
     * categories. With onlyDefault, the default condition is appended after the final newline of
     * the base query.
     */
    public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ClientInvoiceCategory> al = null;
        try {
            String sqlStatement = "select cat.clientinvoicecategory_id,cat.description,cat.invoiceto,cat.defaultcategory  from clientinvoicecategory cat \n" +
                    "where cat.customer_id=?\n" +
                    "and cat.active='Y'\n";
            if (onlyDefault)
                sqlStatement += "and cat.defaultcategory='Y'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            al = new ArrayList<ClientInvoiceCategory>(rs.getFetchSize());
            while (rs.next()) {
                ClientInvoiceCategory category = new ClientInvoiceCategory(rs.getLong(1));
                category.setDescription(rs.getString(2));
                category.setInvoiceTo(rs.getInt(3));
                category.setDefaultCategory("Y".equals(rs.getString(4)));
                al.add(category);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns true when at least one active default category exists for the customer; the rows
     * themselves are not read. If the exception handler returns instead of throwing, false is
     * returned.
     */
    public boolean hasDefaultCategory(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select *\r\n" +
                "  from CLIENTINVOICECATEGORY\r\n" +
                " where CUSTOMER_ID = ?\r\n" +
                "   and DEFAULTCATEGORY = 'Y'\r\n" +
                "   and ACTIVE = 'Y'\r\n";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
