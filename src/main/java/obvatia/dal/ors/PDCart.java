/*
 * Reads and writes rows of the CART table over the connection from Transaction, and runs the cart
 * steps of a sterilization and cleanroom workflow. The constructor gives the base class the
 * insert, update, delete, load and lock SQL. createOrStore binds the values for both create and
 * store, and store leaves a copy of the cart in a session variable that actionsAfterStorePO reads
 * to insert or update the matching CARTUNIQUEID row. The other methods move carts between status
 * codes of type "CA" ("10", "20", "30", "40"), mostly looked up through appServerCache, and attach
 * carts to or detach them from sterilization runs and cleanroom batches. Most methods pass any
 * exception to ExceptionHandlerServer and close their statements in finally.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartInfo;
import obvatia.bl.ors.CartType;
import obvatia.bl.ors.CartUniqueID;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.VUPCartCurrentContents;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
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
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * A Spring repository bean; the type argument makes the inherited create, store and load hooks
 * receive Cart instances.
 */
@Repository
public class PDCart extends PersistenceDelegate<Cart> {

    /**
     * Used only by unload, to resolve the id of the "CA"/"10" status through its unique index.
     */
    private PDStatus pdStatus;

    /**
     * Used only by isCartCooledDown, to test the most recently sterilized pack of a cart.
     */
    private PDProductORPack pdProductORPack;

    /**
     * Fills the inherited SQL fields once per instance. loadInfo reads columns in the order of
     * LOAD's select list, and createOrStore binds parameters in the order of CREATE's and STORE's
     * column lists, so a column added to one must be added to the matching method.
     */
    public PDCart() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Builds the full list view: the cart joined to plant, cart type and status, with left joins
     * to its unique ID and last workstation, so a cart without either still appears. Descriptions
     * come in the session's current language. Each row with a sterilization run costs one further
     * load through genericLoad.
     */
    @Override
    public List<Cart> getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Cart> al = null;
        try {
            String sqlStatement = "select C.CART_ID, "
                + " C.PLANT_ID, P.CODE, P.NAME, C.CARTNUMBER, "
                + " CUID.PRIMARYID,"
                + " C.CARTTYPE_ID, CT.CODE, CT.CATEGORY,"
                + getCFsDescriptionSubSelect("CT.CARTTYPE_ID", "CARTTYPE")
                + ", CT.FACTORYDESCRIPTION "
                + ", CT.CATEGORY,"
                + " C.STATUS_ID, ST.CODE, "
                + getCFsDescriptionSubSelect("ST.STATUS_ID", "STATUS")
                + ", C.LASTUSEDTIMESTAMP, "
                + " C.LASTWORKSTATION_ID, W.CODE, W.DESCRIPTION, C.STERILIZATIONRUN_ID, "
                + " C.SYSTEMUSER_ID, C.TIMESTAMP "
                + "from CART C "
                + " LEFT OUTER JOIN "
                + " CARTUNIQUEID CUID ON C.CART_ID= CUID.CART_ID "
                + " LEFT OUTER JOIN WORKSTATION W ON C.LASTWORKSTATION_ID = W.WORKSTATION_ID, "
                + " CARTTYPE CT, PLANT P, STATUS ST "
                + " where C.CARTTYPE_ID = CT.CARTTYPE_ID "
                + " AND P.PLANT_ID = C.PLANT_ID "
                + " AND ST.STATUS_ID = C.STATUS_ID ";

            // The base query already ends in a WHERE condition, so the caller's criteria are
            // joined with AND.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // The two language binds go to the cart type and status description subselects, which
            // sit in the select list and so come before every placeholder of the criteria; the
            // criteria therefore start at parameter 3.
            int i = 1;
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint for the list; the list grows as rows are
            // added.
            al = new ArrayList<Cart>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                DescriptionObject descObj;
                // Column 1, the cart ID, is already read, so reading resumes at column 2.
                index++; // id from above
                Cart cart = new Cart(id);
                long idPlant = rs.getLong(index++); // idPlant
                // Without a plant, the plant code and name columns are skipped with index += 2 to
                // keep the following reads in place.
                if (rs.wasNull()) {
                    cart.setPlant(null);
                    index += 2;
                } else {
                    cart.setPlant(new Plant(idPlant));
                    cart.getPlant().setCode(rs.getString(index++)); //Plant code
                    descObj = new DescriptionObject('X', new Language(languageID), rs.getString(index++));
                    cart.getPlant().addDescription(descObj);
                }

                cart.setCartNumber(rs.getInt(index++));
                // The CartUniqueID always gets the cart's ID; because CARTUNIQUEID is left-joined,
                // its primary ID is null when the cart has no such row.
                cart.setCartUniqueID(new CartUniqueID(id));
                cart.getCartUniqueID().setPrimaryID(rs.getString(index++));
                long idcartType = rs.getLong(index++);
                if (rs.wasNull()) {
                    cart.setCartType(null);
                    index += 4;
                } else {
                    cart.setCartType(new CartType(idcartType));
                    cart.getCartType().setCode(rs.getString(index++));
                    // CT.CATEGORY is selected twice, as column 9 and column 12; both reads go to
                    // setCategory, so the value read by getByte below is the one left on the cart
                    // type.
                    cart.getCartType().setCategory(rs.getInt(index++));
                    String desc = rs.getString(index++); // description
                    if (desc != null) {
                        descObj = new DescriptionObject('X', new Language(languageID), desc);
                        cart.getCartType().addDescription(descObj);
                    }
                    cart.getCartType().setFactoryDescription(rs.getString(index++)); // factoryDescription
                    cart.getCartType().setCategory(rs.getByte(index++));
                }

                long idStatus = rs.getLong(index++);
                if (rs.wasNull()) {
                    cart.setStatus(null);
                    // Without a status, the status code and description columns are skipped.
                    index += 2;
                } else {
                    cart.setStatus(new Status(idStatus));
                    cart.getStatus().setCode(rs.getString(index++)); // Status code
                    descObj = new DescriptionObject('X', new Language(languageID),
                            rs.getString(index++)); // Status Description
                    cart.getStatus().addDescription(descObj);
                }

                // getTimestamp already returns null for a SQL NULL; the wasNull branch sets the
                // same null explicitly.
                Timestamp lastUsedTimestamp = rs.getTimestamp(index++); // Last Used Timestamp
                if (rs.wasNull()) {
                    cart.setLastUsedTimeStamp(null);
                } else {
                    cart.setLastUsedTimeStamp(lastUsedTimestamp);
                }
                long idWorkstation = rs.getLong(index++); // Workstation
                // WORKSTATION is left-joined, so a cart never used at a workstation yields a null
                // ID here; its code and description columns are then skipped.
                if (rs.wasNull()) {
                    cart.setLastWorkstation(null);
                    index += 2;
                } else {
                    cart.setLastWorkstation(new Workstation(idWorkstation));
                    cart.getLastWorkstation().setCode(rs.getString(index++));
                    cart.getLastWorkstation().setDescription(rs.getString(index++));
                }
                long idSterilizationRun = rs.getLong(index++); // Sterilization Run
                if (!rs.wasNull()) {
                    // The run is fully loaded through genericLoad, so every cart with a run adds a
                    // query.
                    SterilizationRun sr = new SterilizationRun();
                    sr.setID(idSterilizationRun);
                    genericLoad(sr);
                    cart.setSterilizationRun(sr);
                }
                // SYSTEMUSER_ID and TIMESTAMP are the last two columns; createOrStore rewrites
                // both on every write.
                cart.setSystemUserID(rs.getLong(index++));
                cart.setTimestamp(rs.getTimestamp(index++));
                al.add(cart);
            } // end while
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // The list is null only if the failure comes before it is created and the handler returns
        // instead of throwing.
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Cart po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1; // Parameter index

            Cart cart = po;
            stmt.setLong(1, cart.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 2; // id from above
            } else {
                // A missing row is reported as an SQLException with vendor code 1403, the same
                // code createOrStore raises when an update touches no row.
                throw new SQLException("", "", 1403);
            }

            long idPlant = rs.getLong(index++); // idPlant
            if (rs.wasNull())
                cart.setPlant(null);
            else
                cart.setPlant(new Plant(idPlant));

            cart.setCartNumber(rs.getInt(index++));
            long idcartType = rs.getLong(index++); // idcartType
            if (rs.wasNull())
                cart.setCartType(null);
            else
                cart.setCartType(new CartType(idcartType));
            long idStatus = rs.getLong(index++); // idStatus
            if (rs.wasNull())
                cart.setStatus(null);
            else
                cart.setStatus(new Status(idStatus));
            if (rs.wasNull())
                cart.setLastUsedTimeStamp(null);
            else
                cart.setLastUsedTimeStamp(rs.getTimestamp(index++)); // Last Used Timestamp

            long idWorkstation = rs.getLong(index++); // idWorkstation
            if (rs.wasNull())
                cart.setLastWorkstation(null);
            else
                cart.setLastWorkstation(new Workstation(idWorkstation));
            // Only the run's ID is set here; the rest of the run is loaded in loadDetails.
            SterilizationRun sr;
            long idSterilizationRun = rs.getLong(index++); // idSterilizationRun
            if (!rs.wasNull()) {
                sr = new SterilizationRun();
                sr.setID(idSterilizationRun);
                cart.setSterilizationRun(sr);
            }
            cart.setSystemUserID(rs.getLong(index++)); // idSystemUserID
            cart.setTimestamp(rs.getTimestamp(index++)); // Timestamp

            // CLEANROOMBATCH_ID is the last column of the select, read after the audit columns.
            CleanroomBatch cb;
            long idCleanroomBatch = rs.getLong(index++);
            if (!rs.wasNull()) {
                cb = new CleanroomBatch();
                cb.setID(idCleanroomBatch);
                cart.setCleanroomBatch(cb);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Completes a cart loaded by loadInfo: each referenced object that is present is filled
     * through genericLoadInfo, so a null reference is skipped rather than loaded.
     */
    @Override
    public void loadDetails(Cart po) throws ServerArchipelException {
        // Cart load details
        Cart cart = po;
        if (cart.getStatus() != null)
            genericLoadInfo(cart.getStatus()); // Status
        if (cart.getCartType() != null)
            genericLoadInfo(cart.getCartType()); // Cart Type

        if (cart.getLastWorkstation() != null)
            genericLoadInfo(cart.getLastWorkstation()); // Cart Workstation

        // Get/set the Cart Unique ID
        CartUniqueID cartUniqueID = new CartUniqueID(cart.getID());
        try {
            genericLoadInfo(cartUniqueID, false);
        } catch (Exception e) {
            cartUniqueID = null;
        }
        if (cart.getSterilizationRun() != null)
            genericLoadInfo(cart.getSterilizationRun()); // Sterilization Run

        if (cart.getCleanroomBatch() != null)
            genericLoadInfo(cart.getCleanroomBatch()); // Cleanroom Batch

        // Set last, so the cart's unique ID is replaced whether or not the load above succeeded.
        cart.setCartUniqueID(cartUniqueID);
    }

    @Override
    protected void actionsAfterCreatePO(Cart po) throws ServerArchipelException {
        Cart obj = po;
        if (obj.getCartUniqueID() != null) {
            genericCreate(obj.getCartUniqueID());
        }
    }

    @Override
    protected void actionsAfterStorePO(Cart po) throws ServerArchipelException {
        Cart obj = po;
        if (obj.getCartUniqueID() != null) {
            // The session variable holds the cart copy made in createOrStore, not a CartUniqueID,
            // hence the cast to Cart.
            Cart oldCartUniqueID = (Cart) getSessionVariable("oldCartUniqueID", null);
            boolean rowExists = oldCartUniqueID != null;
            // A copy in the session is not enough: the row is probed by loading it, and a failed
            // load turns rowExists back to false so the branch below inserts instead.
            if (rowExists) {
                try {
                    genericLoadInfo(new CartUniqueID(obj.getID()), false);
                } catch (Exception e) {
                    rowExists = false;
                }
            }
            if (!rowExists) {
                genericCreate(obj.getCartUniqueID());
            } else {
                // Loading overwrites the object from the database, so the newly entered primary ID
                // is saved first and put back before the store. For example, changing "A1" to "B7"
                // loads "A1", restores "B7" and stores "B7".
                String newID = obj.getCartUniqueID().getPrimaryID();
                genericLoadInfo(obj.getCartUniqueID());
                obj.getCartUniqueID().setPrimaryID(newID);
                genericStore(obj.getCartUniqueID());
            }
        }
    }

    /**
     * Shared body of create and store. For create it fetches the next CART ID and binds it as
     * parameter 1, so the other values start at 2; for store the values start at 1 and the cart ID
     * is bound last for the WHERE clause. Both paths bind the 10 value columns in the same order.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {
        long id = 0;
        int index = 1; // Parameter Index
        Cart cart = (Cart) po;
        if (createOperation) {
            try {
                // A failure to get the next ID is rethrown as an SQLException carrying the
                // localized "msgFail_to_get_nextID" message and the original cause.
                id = getTableNextID(Transaction.getConnection(), "CART");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The new ID is written onto the cart before the insert, so actionsAfterCreatePO sees
            // it.
            cart.setID(id);
            stmt.setLong(1, cart.getID()); // Cart ID
            index++;
        } else {
            // Saved before the update runs; actionsAfterStorePO reads it back under the same key.
            setSessionVariable("oldCartUniqueID", cart.makeCopy());
        }
        // The plant always comes from the session's business unit, not from the cart's own plant,
        // so a cart is written under the user's current plant.
        stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
        index++;
        stmt.setLong(index++, cart.getCartNumber()); // Cart Number
        // The cart type and status are dereferenced without a null check, so both must be set
        // before create or store.
        stmt.setLong(index++, cart.getCartType().getID()); // Cart Type
        stmt.setLong(index++, cart.getStatus().getID()); // Status
        stmt.setTimestamp(index++, cart.getLastUsedTimeStamp()); // Last Used Timestamp
        // Workstation
        if (cart.getLastWorkstation() != null) {
            stmt.setLong(index++, cart.getLastWorkstation().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // Sterilization Run
        if (cart.getSterilizationRun() != null) {
            stmt.setLong(index++, cart.getSterilizationRun().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        stmt.setLong(index++, sysUserID); // Logged User ID
        // The audit timestamp is the application server's local time at the write, not a database
        // time.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (cart.getCleanroomBatch() != null) {
            stmt.setLong(index++, cart.getCleanroomBatch().getID()); // Cleanroom
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        // Only the update statement has the trailing CART_ID placeholder, the eleventh parameter.
        if (!createOperation) {
            stmt.setLong(index++, po.getID()); // Where clause: id
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row, for example because the cart was deleted meanwhile, is
        // reported with vendor code 1403.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // On store id stays 0; only create returns a meaningful ID.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, Cart po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Cart po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Column order here is the order loadInfo reads: cart ID first, CLEANROOMBATCH_ID last.
     */
    private static String getSQLSelectOneRecord() {

        return "select CART_ID, PLANT_ID, CARTNUMBER, " + "CARTTYPE_ID, STATUS_ID, "
                + "LASTUSEDTIMESTAMP, LASTWORKSTATION_ID, " + "STERILIZATIONRUN_ID, "
                + "SYSTEMUSER_ID, TIMESTAMP, CLEANROOMBATCH_ID from CART where CART_ID = ?";
    }

    /**
     * Eleven placeholders, one per listed column, in the order createOrStore binds them.
     */
    private static String getSQLInsert() {

        return "insert into CART (CART_ID, PLANT_ID, CARTNUMBER, CARTTYPE_ID, "
                + " STATUS_ID, LASTUSEDTIMESTAMP, LASTWORKSTATION_ID, "
                + "STERILIZATIONRUN_ID , SYSTEMUSER_ID, TIMESTAMP,CLEANROOMBATCH_ID ) values ( "
                + getParams(11) + " )";
    }

    /**
     * Ten SET placeholders followed by the CART_ID placeholder, eleven in all.
     */
    private static String getSQLUpdate() {

        return "update CART set PLANT_ID = ?, CARTNUMBER = ?, " + "CARTTYPE_ID = ?, "
                + " STATUS_ID = ?, " + "LASTUSEDTIMESTAMP = ?, LASTWORKSTATION_ID = ?, "
                + "STERILIZATIONRUN_ID = ? ," + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ?, CLEANROOMBATCH_ID = ?  "
                + " where CART_ID = ? ";
    }

    private static String getSQLDelete() {

        return "delete from CART where CART_ID = ? ";
    }

    /**
     * FOR UPDATE locks the selected row until the transaction ends; the two columns are the audit
     * values createOrStore writes.
     */
    private static String getLockAndGetUpdateInfo() {

        return "select SYSTEMUSER_ID, TIMESTAMP from CART where CART_ID = ? for update ";
    }

    @Override
    public String getDBColumnByProperty(String propertyName) {

        if (propertyName.equals("plant")) {
            return "C.PLANT_ID";
        }
        if (propertyName.equals("cartNumber")) {
            return "C.CARTNUMBER";
        }
        if (propertyName.equals("cartUniqueID")) {
            return "CUID.PRIMARYID";
        }
        if (propertyName.equals("status")) {
            return "ST.CODE";
        }
        if (propertyName.equals("lastusedtimestamp")) {
            return "C.LASTUSEDTIMESTAMP";
        }
        if (propertyName.equals("lastworkstation")) {
            return "W.CODE";
        }
        if (propertyName.equals("lastworkstationDesc")) {
            return "W.DESCRIPTION";
        }
        if (propertyName.equals("carttype")) {
            return "CT.CODE";
        }
        if (propertyName.equals("sterilizationRun")) {
            return "C.STERILIZATIONRUN_ID";
        }

        // From here on the names map to the aliases of getCurrentContents (vup, p, tt, s, e1 to
        // e3), not to the cart queries.
        if (propertyName.equals("ProductCode")) {
            return "p.code";
        }
        if (propertyName.equals("ProductDescription")) {
            // pDesc, ttDesc and sDesc are select-list aliases of the description subselects in
            // getCurrentContents, not table columns.
            return "pDesc";
        }
        if (propertyName.equals("PrimaryID")) {
            return "vup.primaryid";
        }
        if (propertyName.equals("TreatmentCode")) {
            return "tt.code";
        }
        if (propertyName.equals("TreatmentDescription")) {
            return "ttDesc";
        }
        if (propertyName.equals("SizeCode")) {
            return "s.code";
        }
        if (propertyName.equals("SizeDescription")) {
            return "sDesc";
        }
        if (propertyName.equals("ExpirationDate")) {
            return "vup.expirationdate";
        }
        if (propertyName.equals("StockExpirationDate")) {
            return "vup.stockexpirationdate";
        }
        if (propertyName.equals("CreationTimestamp")) {
            return "vup.creationtimestamp";
        }
        if (propertyName.equals("CreationEmployeeNumber")) {
            return "e1.employeenumber";
        }
        if (propertyName.equals("CreationEmployeeName")) {
            return "e1.name";
        }
        if (propertyName.equals("AssembleTimestamp")) {
            return "vup.assembletimestamp";
        }
        if (propertyName.equals("AssembleEmployeeNumber")) {
            return "e2.employeenumber";
        }
        if (propertyName.equals("AssembleEmployeeName")) {
            return "e2.name";
        }
        if (propertyName.equals("LoadTimestamp")) {
            return "vup.loadtimestamp";
        }
        if (propertyName.equals("LoadEmployeeNumber")) {
            return "e3.employeenumber";
        }
        if (propertyName.equals("LoadEmployeeName")) {
            return "e3.name";
        }
        if (propertyName.equals("carttypeCategory")) {
            return "CT.CATEGORY";
        }
        if (propertyName.equals("cleanroomBatch")) {
            return "C.CLEANROOMBATCH_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + propertyName);

    }

    /**
     * Lists the packs currently linked to one cart through UNIQUEORPACKCART, with product,
     * treatment type, size and the three employees who created, assembled and loaded each pack.
     * Every lookup is left-joined, so a pack missing any of them still appears with that part
     * null.
     */
    public List<VUPCartCurrentContents> getCurrentContents(SelectionCriteria sc, long cart_id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<VUPCartCurrentContents> al = null;
        long languageID = getSession().getCurrentLanguage().getID();

        try {
            // Parameter order: the three language IDs for the product, treatment type and size
            // description subselects, then the cart ID, then any criteria.
            String sqlStatement = " select vup.uniqueitem_id, vup.product_id, p.code, "
                    + "(select pld.description "
                    + "from product_link_desc pld where pld.product_link_id = p.product_id and pld.language_id = ?) pDesc, "
                    + "vup.primaryid, vup.treatmenttype_id, tt.code, "
                    + "(select ttd.description from treatmenttype_desc ttd where ttd.treatmenttype_id = tt.treatmenttype_id and ttd.language_id = ?) ttDesc, vup.sizedefinition_id, s.code, "
                    + "(select sld.description from sizedefinition_link_desc sld where sld.sizedefinition_link_id = s.sizedefinition_id and sld.language_id = ?) sDesc, "
                    + "vup.expirationdate, " + "vup.stockexpirationdate,  "
                    + "vup.creationtimestamp, vup.creationemployee_id, e1.employeenumber, e1.name,  "
                    + "vup.assembletimestamp, vup.assembleemployee_id, e2.employeenumber, e2.name, "
                    + "vup.loadtimestamp, vup.loademployee_id, e3.employeenumber, e3.name, "
                    + "upc.timestamp, upc.systemuser_id "
                    + "from v_uniqueorpack vup left outer join product p on vup.product_id = p.product_id "
                    + "left outer join sizedefinition s on vup.sizedefinition_id = s.sizedefinition_id "
                    + "left outer join treatmenttype tt on vup.treatmenttype_id = tt.treatmenttype_id "
                    + "left outer join employee e1 on vup.creationemployee_id = e1.employee_id "
                    + "left outer join employee e2 on vup.assembleemployee_id = e2.employee_id "
                    + "left outer join employee e3 on vup.loademployee_id = e3.employee_id , uniqueorpackcart upc "
                    + "where vup.uniqueitem_id = upc.uniqueitem_id and upc.cart_id= ?";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            // The cart ID is parameter 4, so the caller's criteria start binding at 5.
            stmt.setLong(i++, cart_id);
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }
            rs = stmt.executeQuery();

            al = new ArrayList<VUPCartCurrentContents>(rs.getFetchSize());
            while (rs.next()) {
                VUPCartCurrentContents vupCartCurrentContents = new VUPCartCurrentContents(
                        rs.getLong(1));
                // Column 1, the unique item ID, went into the constructor; reading continues at
                // column 2.
                int index = 2;

                long idProduct = rs.getLong(index++); // Product ID
                if (rs.wasNull()) {
                    vupCartCurrentContents.setProduct(null);
                } else {
                    vupCartCurrentContents.setProduct(new Product(idProduct));
                }
                // When the product is null, the code and description columns are each skipped with
                // index++, keeping the later columns aligned.
                if (vupCartCurrentContents.getProduct() != null) {
                    vupCartCurrentContents.getProduct().setCode(rs.getString(index++));
                } else {
                    index++;
                }
                if (vupCartCurrentContents.getProduct() != null) {
                    DescriptionObject dobj = new DescriptionObject();
                    dobj.setLanguage(new Language(languageID));
                    dobj.setDescription(rs.getString(index++));
                    vupCartCurrentContents.getProduct().addDescription(dobj);
                } else {
                    index++;
                }

                // The primary ID is read whether or not a product was found.
                vupCartCurrentContents.setPrimaryID(rs.getString(index++));

                long idTreatmentType = rs.getLong(index++); // Treatment Type ID
                if (rs.wasNull()) {
                    vupCartCurrentContents.setTreatmentType(null);
                } else {
                    vupCartCurrentContents.setTreatmentType(new TreatmentType(idTreatmentType));
                }
                if (vupCartCurrentContents.getTreatmentType() != null) {
                    vupCartCurrentContents.getTreatmentType().setCode(rs.getString(index++));
                } else {
                    index++;
                }
                if (vupCartCurrentContents.getTreatmentType() != null) {
                    DescriptionObject dobj = new DescriptionObject();
                    dobj.setLanguage(new Language(languageID));
                    dobj.setDescription(rs.getString(index++));
                    vupCartCurrentContents.getTreatmentType().addDescription(dobj);
                } else {
                    index++;
                }

                long idSize = rs.getLong(index++); // Size ID
                if (rs.wasNull()) {
                    vupCartCurrentContents.setSizeDef(null);
                } else {
                    vupCartCurrentContents.setSizeDef(new SizeDefinition(idSize));
                }
                if (vupCartCurrentContents.getSizeDef() != null) {
                    vupCartCurrentContents.getSizeDef().setCode(rs.getString(index++));
                } else {
                    index++;
                }
                if (vupCartCurrentContents.getSizeDef() != null) {
                    DescriptionObject dobj = new DescriptionObject();
                    dobj.setLanguage(new Language(languageID));
                    dobj.setDescription(rs.getString(index++));
                    vupCartCurrentContents.getSizeDef().addDescription(dobj);
                } else {
                    index++;
                }

                // getDate keeps only the date part of the expiration columns; the three event
                // times below use getTimestamp.
                vupCartCurrentContents.setExpirationDate(rs.getDate(index++)); // Expiration date
                vupCartCurrentContents.setStockExpirationDate(rs.getDate(index++)); // Stock Expiration date

                vupCartCurrentContents.setCreationTimestamp(rs.getTimestamp(index++)); // Creation Timestamp
                long idEmployee = rs.getLong(index++); // Creation Employee ID
                if (rs.wasNull()) {
                    vupCartCurrentContents.setCreationEmployee(null);
                } else {
                    vupCartCurrentContents.setCreationEmployee(new Employee(idEmployee));
                }
                // Each employee has two columns after the ID, the number and the name, so a
                // missing employee skips both with index += 2.
                if (vupCartCurrentContents.getCreationEmployee() != null) {
                    vupCartCurrentContents.getCreationEmployee().setEmployeeNumber(rs.getInt(index++));
                    vupCartCurrentContents.getCreationEmployee().setName(rs.getString(index++));
                } else {
                    index += 2;
                }

                vupCartCurrentContents.setAssembleTimestamp(rs.getTimestamp(index++)); // Assemble Timestamp
                idEmployee = rs.getLong(index++); // Assemble Employee ID
                if (rs.wasNull()) {
                    vupCartCurrentContents.setAssembleEmployee(null);
                } else {
                    vupCartCurrentContents.setAssembleEmployee(new Employee(idEmployee));
                }
                if (vupCartCurrentContents.getAssembleEmployee() != null) {
                    vupCartCurrentContents.getAssembleEmployee().setEmployeeNumber(rs.getInt(index++));
                    vupCartCurrentContents.getAssembleEmployee().setName(rs.getString(index++));
                } else {
                    index += 2;
                }

                vupCartCurrentContents.setLoadTimestamp(rs.getTimestamp(index++)); // Load Timestamp
                idEmployee = rs.getLong(index++); // Load Employee ID
                if (rs.wasNull()) {
                    vupCartCurrentContents.setLoadEmployee(null);
                } else {
                    vupCartCurrentContents.setLoadEmployee(new Employee(idEmployee));
                }
                if (vupCartCurrentContents.getLoadEmployee() != null) {
                    vupCartCurrentContents.getLoadEmployee().setEmployeeNumber(rs.getInt(index++));
                    vupCartCurrentContents.getLoadEmployee().setName(rs.getString(index++));
                } else {
                    index += 2;
                }

                // The last two columns are UNIQUEORPACKCART's TIMESTAMP and SYSTEMUSER_ID; the
                // user ID column is read as a string.
                vupCartCurrentContents.setUpcTimestamp(rs.getTimestamp(index++));
                vupCartCurrentContents.setUserName(rs.getString(index++));
                al.add(vupCartCurrentContents);
            } // end while
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Proposes a cart number for the plant as the largest existing number plus one. For example,
     * with carts numbered 3, 9 and 17 it returns 18; with no cart in the plant it returns 1.
     */
    public int getNextValueForCartNumber(long plantID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int maxCartNumber = 1;
        try {
            String sqlStatement = "select max(c.cartnumber) "
                    + "from cart c "
                    + "where c.plant_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();

            // max() on an empty set yields one row holding NULL; getInt then gives 0, and the
            // wasNull check keeps the default 1 instead of returning 0 + 1.
            if (rs.next()) {
                int currentMax = rs.getInt(1);
                // No cart yet for the plant: keep the default first number
                if (!rs.wasNull()) {
                    maxCartNumber = currentMax + 1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return maxCartNumber;
    }

    /**
     * Marks the cart with status "CA"/"30" and records the session's workstation, the current user
     * and the time as the cart's last use.
     */
    public void updateCartForPackScan(long cartID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The status ID comes from appServerCache using the JVM default locale rather than the
        // session's locale.
        long statusID = appServerCache.getStatusID("CA", "30", Locale.getDefault());
        try {
            String sqlStatement = "update CART\r\n" + "   set STATUS_ID          = ?,\r\n"
                    + "       LASTUSEDTIMESTAMP  = ?,\r\n"
                    + "       LASTWORKSTATION_ID = ?,\r\n"
                    + "       SYSTEMUSER_ID      = ?,\r\n"
                    + "       TIMESTAMP          = ?\r\n" + " where CART_ID = ?";

            stmt = Transaction.getConnection().prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, statusID);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getWorkstation().getID());
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, cartID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Releases every cart of a sterilization run: it removes the carts' pack links, then sets the
     * carts to status "CA"/"10" and clears their run.
     */
    public void updateCartToAvailable(long sterilizationRunID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            long statusAvailableCart = appServerCache.getStatusID("CA", "10",
                    this.getSession().getLocale());

            // The delete finds the carts through their sterilizationrun_id, which the following
            // update sets to null, so it must run first; in the other order no cart would match
            // and the links would stay.
            sqlStatement = "delete from uniqueorpackcart up\n" + "where up.cart_id in \n(" + "select c.cart_id\n"
                    + "from cart c\n" + "where c.sterilizationrun_id = ?)";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, sterilizationRunID);

            stmt.executeUpdate();
            // The first statement is closed here because the variable is reused; the finally block
            // closes only the second one.
            DbUtils.close(stmt);

            // Every cart of the run gets the available status, the session's workstation, the user
            // and the time, and sterilizationrun_id is set to NULL.
            sqlStatement = "update cart set status_id = ?, " + "lastusedtimestamp = ?, "
                    + "lastworkstation_id = ?, " + "sterilizationrun_id = ?, "
                    + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? "
                    + "where sterilizationrun_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, statusAvailableCart);
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getWorkstation().getID());
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, sterilizationRunID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets the cart to the status with the given code and, when given, to the sterilization
     * run. If the run has charge type 0, status 4 and a cart in that status, the run is
     * updated to status 5.
     *
     * @param cartID
     * @throws ServerArchipelException
     */
    public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType)
            throws ServerArchipelException {
        // Three steps on one connection: look up the status ID of the code, update the cart, then
        // check whether the run should move to status 5.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // LIKE without a wildcard compares like =, so this matches status type "CA" in any letter
        // case.
        String sqlStatement = "select status_id " + "from status " + "where upper(statustype) like 'CA' and code = ?";
        long statusID = 0;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, statusType);
            rs = stmt.executeQuery();
            // If no status has that code, statusID stays 0 and the update below writes 0 as the
            // cart's status.
            if (rs.next()) {
                statusID = rs.getLong(1);
            }
            DbUtils.close(rs, stmt);
            // The run column is added only for a positive run ID, which shifts the cart ID
            // placeholder from the sixth to the seventh position. For example, with a run ID of 12
            // the cart ID is bound as parameter 7.
            sqlStatement = "update cart c set c.status_id = ?, "
                    + "c.lastusedtimestamp = ?, c.lastworkstation_id = ?, c.SYSTEMUSER_ID = ?, c.TIMESTAMP = ?"
                    + (sterilizationRunID > 0 ? ", c.sterilizationrun_id = ?" : "") + " where c.cart_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, statusID);
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getWorkstation().getID());
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            if (sterilizationRunID > 0) {
                stmt.setLong(idx++, sterilizationRunID);
            }
            stmt.setLong(idx++, cartID);
            stmt.executeUpdate();

            DbUtils.close(stmt);

            // Runs after the cart update, so the EXISTS subquery already sees the scanned cart in
            // its new status.
            sqlStatement = "SELECT 1\n" + "          FROM CART C, STERILIZATIONRUN SR\n"
                    + "         WHERE C.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID\n"
                    + "           AND SR.CHARGETYPE = ?\n" + "           AND SR.STATUS = ?\n"
                    + "           AND SR.STERILIZATIONRUN_ID = ?\n"
                    + "           AND EXISTS (SELECT 1\n" + "             FROM CART CT\n"
                    + "               WHERE CT.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID\n"
                    + "               AND CT.STATUS_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            // The binds are charge type 0, run status 4, the run ID, and the status ID looked up
            // above.
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, 4);
            stmt.setLong(idx++, sterilizationRunID);
            stmt.setLong(idx++, statusID);

            ResultSet rs2 = stmt.executeQuery();
            if (rs2.next()) {
                String sqlUpdateSR = "UPDATE STERILIZATIONRUN SR SET SR.Status = ?, "
                    + "SR.TIMESTAMP = ?, " + "SR.SYSTEMUSER_ID = ? "
                    + "WHERE SR.STERILIZATIONRUN_ID = ?";
                PreparedStatement stmt2 = con.prepareStatement(sqlUpdateSR);
                int i = 1;
                stmt2.setLong(i++, 5);
                stmt2.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
                // The run's SYSTEMUSER_ID is the session's user profile ID, while the cart update
                // above uses getSysUserID().
                stmt2.setLong(i++, getSession().getSysUserProfile().getID());
                stmt2.setLong(i++, sterilizationRunID);
                stmt2.executeUpdate();

                try {
                    if (stmt2 != null) {
                        stmt2.close();
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * getCartByIDCodeOrNumberCheck
     *
     * @param IDCode
     * @return
     * @throws ServerArchipelException
     */
    public CartInfo getCartByIDCodeOrNumberCheck(String IDCode) throws ServerArchipelException {
        // Short form: sterilizerID -1 means no sterilizer, so the cooled-down check runs and the
        // sterilizer process count is not queried, and there is no first cart to compare with.
        return getCartByIDCodeOrNumberCheck(IDCode, -1, null);
    }

    public CartInfo getCartByIDCodeOrNumberCheck(String IDCode, long sterilizerID, CartInfo firstScannedCart)
            throws ServerArchipelException {
        // Same as the full form with the status and sterilizer process checks turned on.
        return getCartByIDCodeOrNumberCheck(IDCode, sterilizerID, firstScannedCart, true);
    }

    /**
     * Retrieves the information about a cart for IDCode or cart Number
     *
     * @param idCode
     * @param sterilizerID
     * @param firstScannedCart
     * @param checkForCounterSterilizationProcesses
     * @return cart information with the number and volume of the loaded packs
     * @throws ServerArchipelException
     */
    public CartInfo getCartByIDCodeOrNumberCheck(String idCode, long sterilizerID, CartInfo firstScannedCart,
            boolean checkForCounterSterilizationProcesses) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CartInfo cartInfo = null;

        try {
            // The packs must be cooled down unless the cart is scanned at a sterilizer
            if (sterilizerID <= 0) {
                // This also runs for sterilizerID 0, which counts as "not at a sterilizer" here
                // and then gets the "10"/"20" status check below.
                if (!isCartCooledDown(idCode)) {
                    throw new ServerArchipelException("packNotCooledDown");
                }

            }
            // Selects the cart with its type, status and run; the one placeholder in the select
            // list is the language of the cart type description.
            String sqlCart = "SELECT C.CART_ID, "
                + " C.CARTNUMBER, "
                + " C.PLANT_ID, "
                + " C.CARTTYPE_ID, CT.CODE, "
                + getCFsDescriptionSubSelect("CT.CARTTYPE_ID", "CARTTYPE")
                + ", CT.FACTORYDESCRIPTION "
                + ", C.STATUS_ID, C.SYSTEMUSER_ID, C.TIMESTAMP,"
                + " S.CODE, CT.MAXVOLUME, CT.CATEGORY,"
                + " C.STERILIZATIONRUN_ID "
                + " FROM CART C ";
            // CARTUNIQUEID is joined and filtered only for a non-blank code; with a blank code the
            // query has no cart filter and the first row returned is used.
            if ((idCode != null) && (idCode.trim().length() > 0))
                sqlCart += " LEFT OUTER JOIN  CARTUNIQUEID CUID ON C.CART_ID= CUID.CART_ID ";

            sqlCart += " ,CARTTYPE CT, STATUS S "
                    + "WHERE C.CARTTYPE_ID = CT.CARTTYPE_ID "
                    + " AND S.STATUS_ID = C.STATUS_ID "
                    + " AND S.STATUSTYPE = ? ";
            if ((idCode != null) && (idCode.trim().length() > 0)) {
                sqlCart += " AND CUID.PRIMARYID  = ? ";
            }
            stmt = con.prepareStatement(sqlCart);
            long languageID = getSession().getCurrentLanguage().getID();
            int i = 1;
            // Parameter order: language, the "CA" status type, then the code when given.
            stmt.setLong(i++, languageID);
            stmt.setString(i++, "CA");
            if ((idCode != null) && (idCode.trim().length() > 0)) {
                stmt.setString(i++, idCode);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Cart ID
                long id = rs.getLong(1);
                int index = 1;
                DescriptionObject descObj;
                index++; // id from above

                cartInfo = new CartInfo(id);
                cartInfo.setCartNumber(rs.getInt(index++)); // Cart Number
                // Plant, cart type and status are inner-joined or required columns here, so they
                // are built without null checks.
                cartInfo.setPlant(new Plant(rs.getLong(index++))); // Plant
                cartInfo.setCartType(new CartType(rs.getLong(index++))); // Cart Type
                cartInfo.getCartType().setCode(rs.getString(index++));
                String desc = rs.getString(index++); // description
                if (desc != null) {
                    descObj = new DescriptionObject('X', new Language(languageID), desc);
                    cartInfo.getCartType().addDescription(descObj);
                }

                cartInfo.getCartType().setFactoryDescription(rs.getString(index++)); // factoryDescription

                cartInfo.setStatus(new Status(rs.getLong(index++))); // Status ID
                cartInfo.setSystemUserID(rs.getLong(index++)); // Logged User ID
                cartInfo.setTimestamp(rs.getTimestamp(index++)); // Timestamp
                cartInfo.getStatus().setCode(rs.getString(index++)); // Status code
                cartInfo.getCartType().setMaxVolume(rs.getInt(index++)); // Cart max volume
                cartInfo.getCartType().setCategory(rs.getInt(index++));

                // Sterilization run
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    cartInfo.setSterilizationRun(null);
                } else {
                    cartInfo.setSterilizationRun(new SterilizationRun(id));
                }

                // The cart must belong to the current plant
                if (cartInfo.getPlant().getID() != getSession().getCurrentBusinessUnit().getPlant()
                        .getID()) {
                    throw new ServerArchipelException("otherPlant");
                }

                // Check the cart status
                if (checkForCounterSterilizationProcesses) {
                    // Only with the checks on: at a sterilizer the cart must be in status "30";
                    // elsewhere it must be in "10" or "20".
                    if (sterilizerID > 0) {
                        if (!cartInfo.getStatus().getCode().equals("30")) {
                            // cart is not in ready for sterilization status
                            throw new ServerArchipelException("cartNotInSterilizer");
                        }
                    } else {
                        if ((!cartInfo.getStatus().getCode().equals("10"))
                                && (!cartInfo.getStatus().getCode().equals("20")))
                            throw new ServerArchipelException("cartNoAvailable");
                    }
                }

                // Cart scanned by ID code
                if ((idCode != null) && (idCode.trim().length() > 0)) {
                    // Set the Cart Code ID
                    cartInfo.setCartUniqueID(new CartUniqueID(cartInfo.getID()));
                    // The stored primary ID is not read back; the scanned code is set as it was
                    // given.
                    cartInfo.getCartUniqueID().setPrimaryID(idCode);
                }

                // Get Packs into the cart
                String sqlCartInfo = "SELECT UP.TREATMENTTYPE_ID, P.VOLUMEUNITS,  "
                    + getCFsDescriptionSubSelect("UP.TREATMENTTYPE_ID", "TREATMENTTYPE")
                    + " , TT.COLOR, TT.CODE, TT.ALLOWRESTERILIZATION ";

                // The count subquery is added for any sterilizerID above -1, including 0; it
                // counts the sterilizer's processes for the treatment type of each pack row.
                if (sterilizerID > -1) {
                    sqlCartInfo += " ,(SELECT COUNT ('A')"
                            + " FROM  STERILIZER ST, STERILIZERPROCESS SP"
                            + " WHERE SP.TREATMENTTYPE_ID=TT.TREATMENTTYPE_ID AND ST.STERILIZER_ID=? AND ST.STERILIZER_ID=SP.STERILIZER_ID ) ";
                }
                sqlCartInfo += "FROM UNIQUEORPACKCART UPC, UNIQUEORPACK UP, UNIQUEITEM UI, PRODUCT P, TREATMENTTYPE TT "
                        + "WHERE UPC.UNIQUEITEM_ID = UP.UNIQUEITEM_ID "
                        + "AND UP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                        + "AND UI.PRODUCT_ID = P.PRODUCT_ID "
                        + "AND TT.TREATMENTTYPE_ID = UP.TREATMENTTYPE_ID "
                        + "AND UPC.CART_ID = ?";

                // Closed before the variable is reused, since the finally block closes only the
                // last result set and statement.
                rs.close();
                stmt.close();
                stmt = con.prepareStatement(sqlCartInfo);

                // Parameter order: language for the treatment type description, the sterilizer
                // when the count subquery is present, then the cart ID.
                int idx = 1;
                stmt.setLong(idx++, languageID);
                if (sterilizerID > -1) {
                    stmt.setLong(idx++, sterilizerID);
                }
                stmt.setLong(idx++, cartInfo.getID());
                rs = stmt.executeQuery();

                int packsNo = 0;
                int counterSterilizationProcesses = 0;
                double packsVol = 0;
                long treatmentTypeID = 0;
                while (rs.next()) {
                    // treatmentTypeID 0 marks "not read yet", so the treatment type details come
                    // from the first pack row only.
                    if (treatmentTypeID == 0) {
                        treatmentTypeID = rs.getLong(1);
                        cartInfo.setTreatmentTypeID(treatmentTypeID);

                        String desc1 = rs.getString(3);
                        if (desc1 != null) {
                            descObj = new DescriptionObject('X', new Language(languageID), desc1);
                            cartInfo.setTreatmentTypeDesc(descObj.getDescription());
                        }

                        cartInfo.setTreatmentTypeColor(rs.getString(4));
                        cartInfo.setTreatmentTypeCode(rs.getString(5));

                        // Resterilization is allowed only when the column holds exactly "Y"; null
                        // or any other value gives false.
                        cartInfo.setTreatmentAllowResterilization("Y".equals(rs.getString(6)));

                        if (sterilizerID > -1) {
                            cartInfo.setDummyCounterTreatmentType(rs.getInt(7));
                        }
                    }
                    // counterSterilizationProcesses adds the first row's process count once per
                    // pack. For example, 3 packs and 2 matching processes give 6; an empty cart or
                    // a sterilizer without a matching process gives 0.
                    packsNo++;
                    packsVol += rs.getDouble(2);

                    counterSterilizationProcesses += cartInfo.getDummyCounterTreatmentType();

                }
                // The sterilizer needs a process for the treatment type of the packs
                if (sterilizerID > -1 && counterSterilizationProcesses == 0
                        && checkForCounterSterilizationProcesses) {
                    // Raised when a sterilizer is involved, the checks are on and the total above
                    // is 0, which includes a cart with no packs.
                    throw new ServerArchipelException("sterilizationNotAvailable");
                }
                // Carts scanned for one run must share the treatment type of the first scanned
                // cart; an empty cart has type 0 here.
                if (firstScannedCart != null
                        && firstScannedCart.getTreatmentTypeID() != cartInfo.getTreatmentTypeID()) {
                    throw new ServerArchipelException("sterilizationDifferent");
                }
                cartInfo.setPacksLoadedNo(packsNo);
                cartInfo.setPacksLoadedVolume(packsVol);
            } else {
                // A scan by code that finds nothing reports "noIDCode"; a search without a code
                // reports "noCart".
                if ((idCode != null) && (idCode.trim().length() > 0))
                    throw new ServerArchipelException("noIDCode");
                throw new ServerArchipelException("noCart");
            }
        } catch (Exception e) {
            // The false argument is passed to the handler for every failure here, including the
            // business checks raised above.
            ExceptionHandlerServer.handle(e, false);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cartInfo;
    }

    /**
     * Finds the cart's most recently sterilized pack by comparing the primary ID without regard to
     * case, and asks pdProductORPack whether that pack has cooled down. A cart with no sterilized
     * pack counts as cooled down.
     */
    public boolean isCartCooledDown(String idCode) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // ORDER BY ... DESC with FETCH FIRST 1 ROW ONLY keeps just the pack with the latest
        // sterilization time.
        String sqlCart = "   \t\t\t select UOPS.UNIQUEITEM_ID\n"
                + "   \t\t\t\t from UNIQUEORPACKSTERILE UOPS, CARTUNIQUEID CUID\n"
                + "   \t\t\t\twhere CUID.CART_ID = UOPS.CART_ID\n"
                + "   \t\t\t\t  and UPPER(CUID.PRIMARYID) = UPPER(?)\n"
                + "   \t\t\t\torder by UOPS.STERILIZATIONTIMESTAMP desc\n"
                + "   \t\t\t\tfetch first 1 row only\n";

        try {
            stmt = Transaction.getConnection().prepareStatement(sqlCart);
            stmt.setString(1, idCode);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Last sterilized pack of the cart
                long idUP = rs.getLong(1);
                if (!pdProductORPack.isORPackCooledDown(idUP))
                    return false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, false);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /**
     * Unload the cart: when no packs are left on it, the cart status is set back to available.
     *
     * @param cartID
     * @throws ServerArchipelException
     */
    public void unload(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Counts the packs still linked to the cart; only a count of 0 leads to the status change.
        String sqlString = "select count(uniqueitem_id) from uniqueorpackcart where cart_id = ?";
        try {

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, cartID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    Status newStatus = new Status();
                    newStatus.setStatusType("CA");
                    newStatus.setCode("10");
                    // The status ID is resolved through pdStatus by type and code, not through
                    // appServerCache as elsewhere.
                    pdStatus.loadByUniqueIndex(newStatus);
                    // Closed before the variables are reused for the update; the finally block
                    // then closes the update statement.
                    DbUtils.close(rs, stmt);

                    // Only the status changes; the workstation, user and timestamp columns are
                    // left as they were.
                    sqlString = "update cart set status_id = ? where cart_id = ?";
                    stmt = con.prepareStatement(sqlString);
                    stmt.setLong(1, newStatus.getID());
                    stmt.setLong(2, cartID);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, false);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Tells whether any cart of the current plant in status "CA"/"20" holds at least one pack of
     * the given treatment type.
     */
    public boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException {
        long count = 0;
        long statusId = appServerCache.getStatusID(
                "CA",
                "20",
                getSession().getLocale());
        String sqlString = " SELECT COUNT ('A')"
                + " FROM UNIQUEORPACKCART UPC1, CART C, UNIQUEORPACK UP, TREATMENTTYPE TT"
                + " WHERE UPC1.UNIQUEITEM_ID = UP.UNIQUEITEM_ID AND TT.TREATMENTTYPE_ID = UP.TREATMENTTYPE_ID AND C.CART_ID = UPC1.CART_ID";
        SelectionCriteria sc = new SelectionCriteria();
        // The three conditions are added through SelectionCriteria rather than written into the
        // SQL, so selectOneColumnGeneric appends and binds them.
        sc.addCondition("C.STATUS_ID", 1, statusId, 9);
        sc.addCondition("C.PLANT_ID", 1, getSession().getCurrentBusinessUnit()
                .getPlant().getID(), 9);
        sc
        .addCondition("TT.TREATMENTTYPE_ID", 1, treatmentTypeID, 9);
        // The count comes back through selectOneColumnGeneric and ABSNumberUtils.toInt with -1 as
        // the second argument; only a positive count returns true.
        count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

        return count > 0;
    }

    /**
     * Disconnect the cart from its assigned sterilization run
     *
     * @param cartID
     * @throws ServerArchipelException
     */
    public void disconnectCart(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            // Clears the run and sets status "CA"/"10", without touching the audit columns.
            long status = appServerCache.getStatusID("CA", "10", getSession().getLocale());

            String sqlString = "UPDATE cart c SET c.sterilizationrun_id = ?, c.status_id = ? WHERE c.cart_id = ?";

            stmt = con.prepareStatement(sqlString);

            int index = 1;

            stmt.setNull(index++, Types.NUMERIC);
            stmt.setLong(index++, status);
            stmt.setLong(index++, cartID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, false);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Retrieves the most recently used cart of the sterilization run that has status 40.
     *
     * @param sterilizationRunID
     * @return
     */
    public Cart getFirstCartForSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Only carts in status "40" of the run are considered, newest LASTUSEDTIMESTAMP first.
            long statusId = appServerCache.getStatusID("CA", "40",
                    getSession().getLocale());

            String sqlStatement = "select c.cart_id \n" + "      from cart c \n"
                    + "      where c.sterilizationrun_id = ?\n" + "      and c.status_id = ?\n"
                    + "      order by c.LASTUSEDTIMESTAMP desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sterilizationRunID);
            stmt.setLong(2, statusId);

            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                idx = 1;
                // Only the ID is set on the returned cart; the caller must load anything else.
                return new Cart(rs.getLong(idx++));
            } else {
                return null;
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Connects the carts to a sterilization run
     *
     * @param sterilizationRunID
     * @param cartsIDs
     */
    public void connectCartToSterilizationRun(long sterilizationRunID, ArrayList cartsIDs)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // One placeholder per cart ID after the run placeholder; only the run column changes,
            // not the status.
            String sqlStatement = "update cart c\n" + " set c.sterilizationrun_id = ?\n" + " where c.cart_id in "
                    + "(" + getParams(cartsIDs.size()) + ") \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, sterilizationRunID);
            for (int i = 0; i < cartsIDs.size(); i++) {
                // The raw list must hold Long values; any other element type fails the cast.
                stmt.setLong(idx++, ((Long) cartsIDs.get(i)).longValue());
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the cart exists and is in status "CA"/"10" or "20"; a missing cart and any other
     * status both give false.
     */
    public boolean isCartStillAvailable(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1 " + "  from cart c " + " where c.cart_id = ? "
                    + "   and c.status_id in " + "       (select s.status_id " + "          from status s "
                    + "         where s.statustype = ? " + "           and (s.code = ? or s.code = ?)) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cartID);
            stmt.setString(2, "CA");
            stmt.setString(3, "10");
            stmt.setString(4, "20");

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * A light list for selection boxes: ID, number and primary ID only.
     */
    public List<Cart> getCollectionForComboBox(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Cart> al = null;

        try {
            // "where 0 = 0" is always true, so the criteria can always be appended with AND; the
            // criteria are the only parameters and start at 1.
            String sqlStatement = "select C.CART_ID, C.CARTNUMBER, CUID.PRIMARYID \n"
                    + "  from CART C \n" + "  left outer join CARTUNIQUEID CUID \n"
                    + "    on CUID.CART_ID = C.CART_ID \n"
                    + "  join CARTTYPE CT \n" + "    on C.CARTTYPE_ID = CT.CARTTYPE_ID \n"
                    + "  join STATUS ST \n" + "    on ST.STATUS_ID = C.STATUS_ID \n"
                    + " where 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Adding the user selection parameters
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList<Cart>();

            while (rs.next()) {
                index = 1;
                Cart cart = new Cart(rs.getLong(index++));
                cart.setCartNumber(rs.getInt(index++));
                String primaryID = rs.getString(index++);
                if (!rs.wasNull()) {
                    // The CartUniqueID is built without the cart ID and only when the cart has a
                    // unique ID row.
                    cart.setCartUniqueID(new CartUniqueID());
                    cart.getCartUniqueID().setPrimaryID(primaryID);
                }
                al.add(cart);

            } // end while
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Lists the carts that are available ("CA"/"10") or already attached to the given cleanroom
     * batch, so a batch being edited still shows its own cart.
     */
    public List<Cart> getCollectionForComboBoxModifyBatch(SelectionCriteria sc, long cleanroomBatchId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Cart> al = null;

        try {
            String sqlStatement = "select C.CART_ID, C.CARTNUMBER, CUID.PRIMARYID "
                    + "         from CART C "
                    + "          left outer join CARTUNIQUEID CUID "
                    + "          on CUID.CART_ID = C.CART_ID "
                    + "         join CARTTYPE CT "
                    + "           on C.CARTTYPE_ID = CT.CARTTYPE_ID "
                    + " \t\t\t\tjoin STATUS ST "
                    + "    \t\t\t\ton ST.STATUS_ID = C.STATUS_ID "
                    + "         where "
                    + "           (ST.STATUS_ID = ? or C.CLEANROOMBATCH_ID = ? ) ";

            long status = appServerCache.getStatusID("CA", "10",
                    getSession().getLocale());

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);

            // Parameters 1 and 2 are the status and the batch, so the criteria start at 3.
            stmt.setLong(1, status);
            stmt.setLong(2, cleanroomBatchId);
            int index = 3;
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList<Cart>();

            while (rs.next()) {
                index = 1;
                Cart cart = new Cart(rs.getLong(index++));
                cart.setCartNumber(rs.getInt(index++));
                String primaryID = rs.getString(index++);
                if (!rs.wasNull()) {
                    cart.setCartUniqueID(new CartUniqueID());
                    cart.getCartUniqueID().setPrimaryID(primaryID);
                }
                al.add(cart);

            } // end while
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public boolean disconnectCartFromCleanroombatch(long cartID, long cleanroomBatchID) throws ServerArchipelException {
        // Returns false without touching the database when neither ID is positive.
        if (cartID <= 0 && cleanroomBatchID <= 0) {
            return false;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            long status = appServerCache.getStatusID("CA", "10", getSession()
                    .getLocale());

            String sqlStatement = " UPDATE CART C "
                    + "SET C.CLEANROOMBATCH_ID = ?,  "
                    + "C.STATUS_ID = ?, C.TIMESTAMP = ?, "
                    + "C.SYSTEMUSER_ID = ?, C.LASTWORKSTATION_ID = ?, C.LASTUSEDTIMESTAMP = ? ";

            // A positive cart ID wins; otherwise the cart is found as the batch's INTERNALCART_ID.
            if (cartID > 0) {
                sqlStatement += " WHERE  C.CART_ID = ? ";
            } else {
                sqlStatement += " WHERE  C.CART_ID = "
                        + "(SELECT CB.INTERNALCART_ID "
                        + "                       FROM CLEANROOMBATCH CB "
                        + "                      WHERE CB.CLEANROOMBATCH_ID = ?) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The cart loses its batch, gets status "CA"/"10" and records the user, the
            // workstation and the time.
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setLong(index++, status);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            if (cartID > 0) {
                stmt.setLong(index++, cartID);
            } else {
                stmt.setLong(index++, cleanroomBatchID);
            }

            stmt.executeUpdate();

            // True means the statement ran, not that a row changed; an update matching no cart
            // also returns true.
            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Attaches the cart to the batch and sets status "CA"/"20", recording the user, the
     * workstation and the time; returns false after a handled failure.
     */
    public boolean connectCartToCleanroombatch(long cleanroombatchId, long cartID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            long status = appServerCache.getStatusID("CA", "20", getSession()
                    .getLocale());

            String sqlStatement = " UPDATE CART C "
                    + "SET C.CLEANROOMBATCH_ID = ?,  "
                    + "C.STATUS_ID = ?, C.TIMESTAMP = ?, "
                    + "C.SYSTEMUSER_ID = ?, C.LASTWORKSTATION_ID = ?, C.LASTUSEDTIMESTAMP = ? "
                    + " WHERE  C.CART_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cleanroombatchId);
            stmt.setLong(index++, status);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, cartID);
            stmt.executeUpdate();

            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void disconnectCartFromCleanroombatches(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        // Nothing to do for a null or empty list, so no statement with an empty IN list is built.
        if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            long availableStatusId = appServerCache.getStatusID(
                    "CA",
                    "10",
                    getSession().getLocale());

            // The available status ID is written into the SQL as a number literal; the other
            // values are bound as parameters.
            String sqlStatement = "update CART C set C.CLEANROOMBATCH_ID = null, C.STATUS_ID = "
                + availableStatusId
                + ",\n"
                + "C.TIMESTAMP = ?, C.SYSTEMUSER_ID = ?, "
                + "C.LASTWORKSTATION_ID = ?, C.LASTUSEDTIMESTAMP = ?\n"
                + "where C.CLEANROOMBATCH_ID in "
                + addMarksInSQLStatement(cleanroomBatchIDList.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The four audit values are bound first, then one parameter per batch ID in list
            // order.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            for (long cleanroomBatchID : cleanroomBatchIDList) {
                stmt.setLong(index++, cleanroomBatchID);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Moves the cart to status "CA"/"20" only if it is currently in the expected status: "30" when
     * the flag is set, "10" otherwise. A cart in any other status is left unchanged without an
     * error.
     */
    public void updateCartStatusToLoaded(long cartID, boolean onlyInStatusReadyForSterilization)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        // The second STATUS_ID placeholder is the guard on the current status; the update and the
        // check happen in one statement.
        String sqlString = "update CART C\r\n"
                + "   set C.STATUS_ID = ?, C.LASTWORKSTATION_ID = ?, C.LASTUSEDTIMESTAMP = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?\r\n"
                + " where C.CART_ID = ?\r\n" + "   and C.STATUS_ID = ?";

        try (PreparedStatement stmt = con.prepareStatement(sqlString)) {

            long statusLoaded = appServerCache.getStatusID("CA", "20", Locale.getDefault());
            long statusAvailable = appServerCache.getStatusID("CA", "10",
                    Locale.getDefault());
            long statusReadyForSterilization = appServerCache.getStatusID("CA",
                    "30", Locale.getDefault());

            int index = 1;
            stmt.setLong(index++, statusLoaded);
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, cartID);
            // index is not incremented here because this is the last placeholder.
            if (onlyInStatusReadyForSterilization) {
                stmt.setLong(index, statusReadyForSterilization);
            } else {
                stmt.setLong(index, statusAvailable);
            }

            // Try-with-resources closes the statement; the number of updated rows is not checked.
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
}
