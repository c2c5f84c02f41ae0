/*
 * Reads and writes PLANTPRODUCTSIZESETTINGS rows, which hold per-plant values keyed by plant, size
 * and product ID. Each row maps to a PlantProductSizeSettings whose ProductSize carries the size
 * ID and whose Product carries the product ID. loadAll and load use fixed selects. createOrStore
 * binds both the insert and the update, with create and store as thin wrappers over it. The save
 * and copy methods try an update first and insert when the update matches no row, which is
 * signalled by an SQLException with vendor code 1403. getAllProductSizesForPlant outer-joins every
 * product size of merchandise types 1 to 4 with the plant's settings, so sizes that have no
 * settings row still appear.
 */
package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Dal class for PlantProductSizeSettings.
 */

@Repository
public class PDPlantProductSizeSettings extends PDPOChild<PlantProductSizeSettings> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Passes the insert, update and delete SQL built by the static helpers below to PDPOChild, so
     * the bind order in createOrStore must follow those statements.
     */
    public PDPlantProductSizeSettings() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    /**
     * Built once when the class loads: loadAll selects every row of one plant, and LOAD selects
     * one row by its three-part key.
     */
    private static final String loadAll = getSQLSelectAll();
    private static final String LOAD = getSQLSelectOneRecord();

    /**
     * Loads every settings row whose PLANT_ID equals parentID. The seven columns are read in
     * select order through index, and nullable IDs and the packing amount are checked with
     * wasNull, so a NULL becomes a null reference rather than 0. Default stock room, fixed flag
     * and theoretical weight are not selected and keep their initial values. If an exception
     * occurs before the list is created, al is still null when returned, unless the handler
     * throws.
     */
    @Override
    public ArrayList loadAll (long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        PlantProductSizeSettings plantproductsizesettings = null;
        ArrayList al = null;
        try {
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            int index = 1;
            long id = -1;
            long amt = 0;
            while (rs.next()) {
                plantproductsizesettings = new PlantProductSizeSettings();
                // Reset for each row so that every row is read from column 1.
                index = 1;
                id =rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsizesettings.setPlant( null );
                }
                else
                {
                    plantproductsizesettings.setPlant( new Plant(id) );
                }
                id =rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsizesettings.setProductSize( null );
                }
                else
                {
                    plantproductsizesettings.setProductSize( new ProductSize(id) );
                }
                // The product ID is attached to the ProductSize set just above, following the key
                // order plant, size, product.
                id =rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsizesettings.getProductSize().setProduct( null );
                }
                else
                {
                    plantproductsizesettings.getProductSize().setProduct( new Product(id) );
                }
                // getLong returns 0 for NULL, so wasNull is what separates an empty packing amount
                // from a real 0.
                amt = rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsizesettings.setPackingAmount( null );
                }
                else
                {
                    plantproductsizesettings.setPackingAmount(amt);
                }
                // Max cart quantity has no null check, so a NULL column becomes 0.
                plantproductsizesettings.setMaxCartQty( rs.getLong(index++) );
                plantproductsizesettings.setSystemUserID( rs.getLong(index++) );
                plantproductsizesettings.setTimestamp( rs.getTimestamp(index++) );
                al.add(plantproductsizesettings);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    /**
     * Fills po in place from the row that matches its plant, size and product IDs, so po must
     * already carry all three, including a Product on its ProductSize. When no row matches, an
     * SQLException with vendor code 1403 is raised; like any other failure here, it is passed to
     * ExceptionHandlerServer.handle. The loaded row replaces po's plant and product size with new
     * objects that hold only IDs.
     */
    @Override
    public void load (PlantProductSizeSettings po) throws ServerArchipelException {
        int index = 1;
        PlantProductSizeSettings plantproductsizesettings = po;
        Connection con = Transaction.getConnection();
        getSysUserID();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(index++, plantproductsizesettings.getPlant().getID() );
            stmt.setLong(index++, plantproductsizesettings.getProductSize().getID() );
            stmt.setLong(index++, plantproductsizesettings.getProductSize().getProduct().getID() );
            rs = stmt.executeQuery();
            // Vendor code 1403 is the same marker createOrStore uses when an update touches no
            // row.
            if (!rs.next()) {
                throw new SQLException("", "",1403);
            }
            index = 1;
            long id =rs.getLong(index++);
            if (rs.wasNull())
            {
                plantproductsizesettings.setPlant( null );
            }
            else
            {
                plantproductsizesettings.setPlant( new Plant(id) );
            }
            id =rs.getLong(index++);
            if (rs.wasNull())
            {
                plantproductsizesettings.setProductSize( null );
            }
            else
            {
                plantproductsizesettings.setProductSize( new ProductSize(id) );
            }
            id =rs.getLong(index++);
            if (rs.wasNull())
            {
                plantproductsizesettings.getProductSize().setProduct( null );
            }
            else
            {
                plantproductsizesettings.getProductSize().setProduct( new Product(id) );
            }
            long amt = rs.getLong(index++);
            if (rs.wasNull())
            {
                plantproductsizesettings.setPackingAmount( null );
            }
            else
            {
                plantproductsizesettings.setPackingAmount(amt);
            }
            plantproductsizesettings.setMaxCartQty( rs.getLong(index++) );
            plantproductsizesettings.setSystemUserID( rs.getLong(index++) );
            plantproductsizesettings.setTimestamp( rs.getTimestamp(index++) );
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Binds one row into the insert statement (createOperation true) or the update statement and
     * executes it. On insert the three key IDs come first, matching the insert's column list. On
     * update they come last, into the where clause. Example: an update binds packing amount, user,
     * timestamp, stock room, fixed flag, max cart quantity and weight at 1 to 7, then plant, size
     * and product at 8 to 10. Ten parameters are bound either way.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        PlantProductSizeSettings plantproductsizesettings = (PlantProductSizeSettings) po;
        int index = 1;
        // On insert, each key column is written as NULL when its object is absent.
        if (createOperation) {
            if (plantproductsizesettings.getPlant() == null)
            {
                stmt.setNull(index++, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(index++, plantproductsizesettings.getPlant().getID() );
            }
            if (plantproductsizesettings.getProductSize() == null)
            {
                stmt.setNull(index++, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(index++, plantproductsizesettings.getProductSize().getID() );
            }
            if (plantproductsizesettings.getProductSize().getProduct() == null)
            {
                stmt.setNull(index++, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(index++, plantproductsizesettings.getProductSize().getProduct().getID() );
            }
        }
        // A null packing amount is stored as NULL, not 0; deleteObsoleteData's nvl check treats
        // the two alike.
        if ( plantproductsizesettings.getPackingAmount() == null)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, plantproductsizesettings.getPackingAmount() );
        }
        // Every write uses the caller's user ID and the current local time; the user ID and
        // timestamp held by the object are not used.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // A default stock room is stored only when it also has a code. One that carries only an
        // ID, or no stock room at all, is written as NULL.
        if (plantproductsizesettings.getDefaultStockRoom() != null && plantproductsizesettings.getDefaultStockRoom().getCode() != null)
        {
            stmt.setLong(index++, plantproductsizesettings.getDefaultStockRoom().getID() );
        }
        else
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // The boolean is stored as the character Y or N; the readers compare the column with "Y".
        stmt.setString(index++, plantproductsizesettings.isFixedStockRoom() ? "Y" : "N" );
        stmt.setLong(index++, plantproductsizesettings.getMaxCartQty() );
        // A null weight is bound as SQL NULL of type DOUBLE rather than 0.0.
        if ( plantproductsizesettings.getTheoreticalWeight() != null ) {
            stmt.setDouble(index++, plantproductsizesettings.getTheoreticalWeight() );
        }
        else {
            stmt.setNull(index++, Types.DOUBLE);
        }
        if (!createOperation) {
            stmt.setLong(index++, plantproductsizesettings.getPlant().getID() );
            stmt.setLong(index++, plantproductsizesettings.getProductSize().getID() );
            stmt.setLong(index++, plantproductsizesettings.getProductSize().getProduct().getID() );
        }
        int rows = stmt.executeUpdate();
        // Only updates check the row count, and zero rows means the key does not exist yet;
        // callers catch this code to fall back to an insert.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "",1403);
        }
        return id;
    }

    /**
     * parentID is not read; the plant and the other key columns come from po.
     */
    @Override
    public long create (PreparedStatement stmt, long parentID, PlantProductSizeSettings po, long sysUserID ) throws SQLException  {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store (PreparedStatement stmt, long parentID, PlantProductSizeSettings po, long sysUserID )throws SQLException {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * The plant is the parent of a settings row; -1 stands for a row without a plant.
     */
    @Override
    public long getParentID (PersistentObject po) {
        PlantProductSizeSettings plantproductsizesettings = (PlantProductSizeSettings) po;
        if (plantproductsizesettings.getPlant() == null)
        {
            return -1;
        }
        else
        {
            return plantproductsizesettings.getPlant().getID();
        }
    }

    /**
     * The column order here fixes the read order in loadAll and load.
     */
    private static String getSQLSelectAll(){
        return "select PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? ";
    }

    private static String getSQLSelectOneRecord(){
        return "select PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? ";
    }

    /**
     * Ten placeholders from getParams, in the order createOrStore binds them for an insert.
     */
    private static String getSQLInsert() {
        return "insert into PLANTPRODUCTSIZESETTINGS " +
               "(PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT, SYSTEMUSER_ID, TIMESTAMP, " +
                        "DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, MAXCARTQTY, THEORETICALWEIGHT) " +
                "values ( " + getParams( 10 ) + " )";
     }

    /**
     * The key columns come last, which is why createOrStore binds them after the seven value
     * columns on update.
     */
    private static String getSQLUpdate() {
        return "update PLANTPRODUCTSIZESETTINGS set " +
               "PACKINGAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, " +
               "MAXCARTQTY = ?, THEORETICALWEIGHT = ? " +
               " where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo(){
        return "select SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? for update ";
     }

    /**
     * Returns one entry per product size whose product has merchandise type 1 to 4, sorted by
     * product code and then size code. Each entry is joined with this plant's settings row when
     * one exists. Product, group and size descriptions are fetched for the session's current
     * language. The outer join keeps sizes without plant settings, and the inner STOCKROOM join
     * sits inside it, so a settings row without a default stock room still matches.
     */
    public List<PlantProductSizeSettings> getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        List<PlantProductSizeSettings> al = new ArrayList<PlantProductSizeSettings>();
        try {
            sqlStatement = """
            select SZ.SIZEDEFINITION_ID, P.PRODUCT_ID, P.CODE, P.TYPEOFMERCHANDISE,
                   (select PD.DESCRIPTION
                    from PRODUCT_DESC PD
                    where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?),
                   P.PRODUCTGROUP_ID, PG.CODE,
                   (select PGD.DESCRIPTION
                    from PRODUCTGROUP_DESC PGD
                    where PGD.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and PGD.LANGUAGE_ID = ?),
                   SZ.CODE,
                   (select SZD.DESCRIPTION
                    from SIZEDEFINITION_DESC SZD
                    where SZD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID and SZD.LANGUAGE_ID = ?),
                   PS.PACKINGAMOUNT, DEFSR.STOCKROOM_ID, DEFSR.CODE, DEFSR.NAME, PS.FIXEDSTOCKROOM,
                   PPS.PLANT_ID, PPS.PRODUCT_ID, PPS.SIZEDEFINITION_ID, PPS.PACKINGAMOUNT,
                   PPS.SYSTEMUSER_ID, PPS.TIMESTAMP,
                   SSR.STOCKROOM_ID, SSR.CODE, SSR.NAME, PPS.FIXEDSTOCKROOM, PPS.MAXCARTQTY, PS.MAXCARTQTY, PS.THEORETICALWEIGHT, PPS.THEORETICALWEIGHT
            from PRODUCT P, PRODUCTGROUP PG,
                 PRODUCTSIZE PS
                 left outer join (PLANTPRODUCTSIZESETTINGS PPS
                                 left outer join STOCKROOM SSR on PPS.DEFAULTSTOCKROOM_ID = SSR.STOCKROOM_ID)
                              on PS.PRODUCT_ID = PPS.PRODUCT_ID
                             and PS.SIZEDEFINITION_ID = PPS.SIZEDEFINITION_ID
                             and PPS.PLANT_ID = ?
                 left outer join STOCKROOM DEFSR on PS.DEFAULTSTOCKROOM_ID = DEFSR.STOCKROOM_ID,
                 SIZEDEFINITION SZ
            where PS.PRODUCT_ID = P.PRODUCT_ID
              and PS.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID
              and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID
              and P.TYPEOFMERCHANDISE in (%d, %d, %d, %d)
            """.formatted(1, 2, 3, 4);

            // Filters from sc are appended with AND. Their placeholders follow the four fixed
            // ones, so binding them starts at index 5.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement += " ORDER BY p.code, sz.code ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The bind order follows the query text: three language IDs for the description
            // subqueries, then plantID inside the outer join condition.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, plantID);
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            PlantProductSizeSettings pps;
            long id = -1;
            long amt = 0;
            rs = stmt.executeQuery();
            while (rs.next()) {
                pps = new PlantProductSizeSettings();
                index = 1;
                // Columns 1 to 15 describe the product size itself and are always filled, because
                // PRODUCTSIZE drives the query.
                pps.setProductSize( new ProductSize(rs.getLong(index++)) );
                pps.getProductSize().setProduct(new Product(rs.getLong(index++)));
                pps.getProductSize().getProduct().setCode(rs.getString(index++));
                pps.getProductSize().getProduct().setTypeOfMerchandise(rs.getInt(index++));
                pps.getProductSize().getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                pps.getProductSize().getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
                pps.getProductSize().getProduct().getProductGroup().setCode(rs.getString(index++));
                pps.getProductSize().getProduct().getProductGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                pps.getProductSize().setCode(rs.getString(index++));
                pps.getProductSize().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                pps.getProductSize().setPackingAmount(rs.getLong(index++));
                // Built even when DEFSR found nothing; getLong then gives 0, and the code and name
                // are null.
                StockRoom defaultStockRoom = new StockRoom( rs.getLong(index++) );
                defaultStockRoom.setCode(rs.getString(index++));
                defaultStockRoom.setName(rs.getString(index++));
                pps.getProductSize().setDefaultStockRoom(defaultStockRoom);
                String fixedStockroom = rs.getString(index++);
                pps.getProductSize().setFixedStockRoom( "Y".equals(fixedStockroom) );
                // Column 16, PPS.PLANT_ID, is NULL exactly when the outer join found no settings
                // row, because the join requires it to equal plantID.
                id = rs.getLong(index++);
                // Set from the argument, so entries without settings still name the requested
                // plant.
                pps.setPlant(new Plant(plantID));
                pps.setDbFlag('X');
                // With no settings row, columns 17 to 25 are skipped so that index lands on 26,
                // PPS.MAXCARTQTY. The packing amount stays null, and the plant-level default stock
                // room and fixed flag are not set.
                if (rs.wasNull())
                {
                    index++;
                    index++;
                    pps.setPackingAmount( null );
                    index++;
                    index++;
                    index++;
                    index++;
                    index++;
                    index++;
                    index++;
                }
                else
                {
                    // Skips PPS.PRODUCT_ID and PPS.SIZEDEFINITION_ID, which repeat the product
                    // size key, then reads the plant's packing amount from column 19.
                    index++;
                    index++;
                    amt = rs.getLong(index++);
                    if (rs.wasNull())
                    {
                        pps.setPackingAmount( null );
                    }
                    else
                    {
                        pps.setPackingAmount( amt );
                    }
                    pps.setSystemUserID( rs.getLong(index++) );
                    pps.setTimestamp( rs.getTimestamp(index++) );
                    // default stock room info from PLANTPRODUCTSIZESETTINGS
                    long id1 = rs.getLong( index++ );
                    // Without a plant stock room, the code and name columns are skipped.
                    // defaultStockRoom still refers to the product size default from column 12, so
                    // the plant entry inherits it.
                    if ( rs.wasNull( ) ) {
                        index++;
                        index++;
                    }
                    else {
                        defaultStockRoom = new StockRoom( id1 );
                        defaultStockRoom.setCode(rs.getString( index++ ));
                        defaultStockRoom.setName(rs.getString( index++ ));
                    }
                    pps.setDefaultStockRoom(defaultStockRoom);
                    // Reads column 25, which leaves index on 26, as in the other branch.
                    pps.setFixedStockRoom( "Y".equals(rs.getString(index++) ) );
                }
                // Both branches meet at column 26; for entries without settings, the NULL max cart
                // quantity reads as 0.
                pps.setMaxCartQty(rs.getLong(index++));
                pps.getProductSize().setMaxCartQty(rs.getLong(index++));
                // The product size weight goes through getDouble, so NULL becomes 0.0. The plant
                // weight in the last column, 29, is set only when it is not NULL, so index is not
                // advanced for it.
                pps.getProductSize().setTheoreticalWeight(rs.getDouble(index++));
                double theoreticalWeight = rs.getDouble(index);
                if (!rs.wasNull()) {
                    pps.setTheoreticalWeight(theoreticalWeight);
                }
                al.add(pps);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Maps a criteria property to a column of alias p, which getAllProductSizesForPlant's query
     * defines. Only product and product.productGroup are recognised; any other name throws
     * IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("product"))
            return "p.product_id";
        if (property.equals("product.productGroup"))
            return "p.productgroup_id";
         throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Writes each line by trying an update first, and inserts instead when the update reports
     * vendor code 1403. Any other SQLException stops the loop. One update and one insert statement
     * are prepared up front and reused for every line. After the loop, deleteObsoleteData removes
     * empty rows, so a line saved with zero or null values throughout ends up deleted.
     */
    public void saveAllPlantProductSizeSettings(List<PlantProductSizeSettings> lines) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
        PlantProductSizeSettings pps;
        Iterator<PlantProductSizeSettings> it;
        try {
            // Every line is written with this same user ID.
            long sysUserID = getSysUserID();
            stmtStore = con.prepareStatement(getSQLUpdate());
            stmtCreate = con.prepareStatement(getSQLInsert());
            for (it = lines.iterator(); it.hasNext();) {
                pps = it.next();
                try {
                    createOrStore(stmtStore, pps, sysUserID, false);
                }
                catch (SQLException sqle) {
                    if (sqle.getErrorCode() == 1403 ) {
                        createOrStore(stmtCreate, pps, sysUserID, true);
                    }
                    else {
                        throw sqle;
                    }
                }
            }
            // Runs inside the same try, so it does not run when a write fails earlier.
            deleteObsoleteData();
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(stmtCreate, stmtStore);
        }
    }

    /**
     * Deletes all records that contain no relevant information.
     * @throws obvatia.exceptions.ServerArchipelException in case of error 
     */
    public void deleteObsoleteData()
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // A row counts as empty when packing amount, default stock room ID, max cart quantity
            // and theoretical weight are each NULL or 0. FIXEDSTOCKROOM is not checked, and no
            // plant filter is applied, so rows of every plant qualify.
            sqlStatement = "delete PLANTPRODUCTSIZESETTINGS PPS where nvl(PPS.PACKINGAMOUNT, 0) = 0 and nvl(PPS.DEFAULTSTOCKROOM_ID, 0) = 0 " +
                    "and nvl(PPS.MAXCARTQTY, 0) = 0 and nvl(PPS.THEORETICALWEIGHT, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Copies the source plant settings for all products-sizes to the destination plant.
     *
     * @param fromPlantID - source plant ID
     * @param toPlantID - destination plant ID
     * @param copyType - defines what to be copied: copy everything or just missing rows
     */
    public void copyPlantSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select PPS.SIZEDEFINITION_ID, PPS.PRODUCT_ID, PPS.PACKINGAMOUNT, PPS.DEFAULTSTOCKROOM_ID, " +
                    "PPS.FIXEDSTOCKROOM, PPS.MAXCARTQTY, PPS.THEORETICALWEIGHT " +
                    "from PLANTPRODUCTSIZESETTINGS PPS " +
                    "where PPS.PLANT_ID = ? ";
            // copyType 1 limits the source rows to keys the destination plant lacks, so the later
            // writes are plain inserts. Any other value takes every source row and updates or
            // inserts it.
            if (copyType == 1) {
                sqlStatement += "and not exists (select * from PLANTPRODUCTSIZESETTINGS PPS1 where PPS1.PLANT_ID = ? " +
                      "      and PPS1.PRODUCT_ID = PPS.PRODUCT_ID " +
                      "      and PPS1.SIZEDEFINITION_ID = PPS.SIZEDEFINITION_ID)"; 
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, fromPlantID);
            // Fills the placeholder in the not exists subquery with the destination plant.
            if (copyType == 1) {
                stmt.setLong(index++, toPlantID);
            }
            PlantProductSizeSettings pps;
            long amt = 0;
            ArrayList lines = new ArrayList();
            Plant toPlant = new Plant(toPlantID);
            genericLoadInfo(toPlant);
            systemSettingsAndModulesMgr.hasModuleForPlant(toPlant.getCode(), ABSModules.LINEN);
            rs = stmt.executeQuery();
            while (rs.next()) {
                pps = new PlantProductSizeSettings();
                index = 1;
                // Each copied line is keyed to the destination plant but keeps the source size and
                // product IDs.
                pps.setPlant( new Plant(toPlantID) );
                pps.setProductSize( new ProductSize(rs.getLong(index++)) );
                pps.getProductSize().setProduct( new Product(rs.getLong(index++)) );
                amt = rs.getLong(index++);
                if (rs.wasNull())
                {
                    pps.setPackingAmount( null );
                }
                else
                {
                    pps.setPackingAmount( amt );
                }
                // A NULL stock room ID gives no default stock room, rather than one with ID 0.
                long id = rs.getLong(index++);
                if (rs.wasNull())
                    pps.setDefaultStockRoom(null);
                else
                    pps.setDefaultStockRoom(new StockRoom(id));
                pps.setFixedStockRoom("Y".equals(rs.getString(index++)));
                // Max cart quantity is taken from the source only for copyType 1. Otherwise its
                // column is skipped and the line keeps the value set when the object was built.
                if (copyType == 1) {
                    pps.setMaxCartQty(rs.getLong(index++));
                }
                else {
                    index++;
                }
                // Theoretical weight is the seventh and last column, so index is not advanced; it
                // is set only when not NULL.
                double theoreticalWeight = rs.getDouble(index);
                if (!rs.wasNull()) {
                    pps.setTheoreticalWeight(theoreticalWeight);
                }
                lines.add( pps );
            }
            // With nothing to copy, the method returns before any write statement is prepared;
            // finally still closes the query.
            if (lines == null || lines.isEmpty()) {
                return;
            }
            // The select is closed before the write statements are prepared.
            DbUtils.close(stmt);
            DbUtils.close(rs);
            long sysUserID = getSysUserID();
            stmtStore = con.prepareStatement( getSQLUpdate() );
            stmtCreate = con.prepareStatement( getSQLInsert() );
            for (Iterator it = lines.iterator(); it.hasNext(); ) {
                pps = (PlantProductSizeSettings) it.next();
                // For copyType 1 the select already left out existing keys, so each line goes
                // straight to the insert.
                if ( copyType == 1 ) {
                    createOrStore(stmtCreate, pps, sysUserID, true );
                }
                else {
                    // Same update-then-insert fallback on vendor code 1403 as in
                    // saveAllPlantProductSizeSettings.
                    try {
                        createOrStore(stmtStore, pps, sysUserID, false );
                    }
                    catch (SQLException sqle) {
                        if ( sqle.getErrorCode() == 1403 ) {
                            createOrStore(stmtCreate, pps, sysUserID, true );
                        }
                        else {
                            throw sqle;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt, stmtCreate, stmtStore);
        }
    }

    /**
     * Get settings for plant, product and size.
     * 
     * @param plantID plant ID
     * @param productID product ID
     * @param sizeID size ID
     * @return settings object
     * @throws ServerArchipelException if an error occurs
     */
    public PlantProductSizeSettings getUnique(long plantID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PlantProductSizeSettings pss = null;
        try {
            // Only PACKINGAMOUNT is selected, so the result carries the three key IDs and the
            // packing amount and nothing else. When no row matches, pss stays null and null is
            // returned.
            String sqlStatement = "select PSS.PACKINGAMOUNT \n" +
                    "from PLANTPRODUCTSIZESETTINGS PSS \n" +
                    "where PSS.PLANT_ID = ? and PSS.PRODUCT_ID = ? and PSS.SIZEDEFINITION_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            rs = stmt.executeQuery();
            long nr = 0; 
            if (rs.next()) {
                pss = new PlantProductSizeSettings();
                pss.setPlant(new Plant(plantID));
                pss.setProductSize(new ProductSize(sizeID));
                pss.getProductSize().setProduct(new Product(productID));
                // Uses the same 'X' flag that getAllProductSizesForPlant sets on its entries.
                pss.setDbFlag('X');
                idx = 1;
                nr = rs.getLong(idx++);
                // wasNull separates a NULL packing amount, kept as null, from a stored 0.
                if (!rs.wasNull()) {
                    pss.setPackingAmount(nr);
                }
                else {
                    pss.setPackingAmount(null);
                }
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return pss;
    }
}
