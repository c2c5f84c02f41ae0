/*
 * Reads and writes COSTPRICELISTPERPLANT rows, each linking a plant to a cost price list with a
 * price type, a priority and a validity period, plus the user ID and timestamp of the last write.
 * The constructor hands the SQL text to the inherited statement fields, and loadInfo and
 * createOrStore bind or read columns in the order those statements list them. getCollection
 * appends a criteria filter to the select-all query and loads the linked plant and list for each
 * row. getActiveCostPriceLists builds on it to pick a plant's active lists for a date in priority
 * order, and getCostPriceListDetail walks that order until a list yields a detail row.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCostPriceListPerPlant extends PersistenceDelegate<CostPriceListPerPlant>{

    /**
     * Looks up the detail rows of one cost price list; getCostPriceListDetail calls it once per
     * candidate list until one returns a row.
     */
    private PDCostPriceListDetail pdCostPriceListDetail;
	
    /**
     * Fills the inherited statement fields once per instance; the placeholder order of each string
     * must match the binding in createOrStore and loadInfo, e.g. the insert puts the ID first
     * while the update puts it last.
     */
    public PDCostPriceListPerPlant() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    /**
     * Returns the rows matching sc, or all rows when getSQLWhere yields null. Each row's plant and
     * cost price list go through genericLoadInfo instead of being left as bare IDs. Any exception
     * is passed to ExceptionHandlerServer.handle, and al is still null if the failure came before
     * it was created.
     */
    public List<CostPriceListPerPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CostPriceListPerPlant> al = null;
        try {			
                String sqlStatement = getSQLSelectAll();
                String sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null) {
                    // The select ends in "where 0=0", so the filter can always be joined with AND.
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }

                stmt = con.prepareStatement(sqlStatement);
                // Variables are bound only when a filter exists, since the bare select has no
                // placeholders.
                if (sqlWhere != null) {
                    doBindVariables(stmt, sc);
                }
                rs = stmt.executeQuery();
                // The fetch size only sets the starting capacity; the list grows as rows are
                // added.
                al = new ArrayList<>(rs.getFetchSize());

                while (rs.next()) {
                    long id = rs.getLong(1);
                    // Columns are read by position in select order: the ID is at 1, so the other
                    // fields run from 2 to TIMESTAMP at 9.
                    int index = 1;
                    index++; // skip ID column
                    CostPriceListPerPlant costpricelistperplant = new CostPriceListPerPlant(id);
                    long plantID = rs.getLong(index++);
                    // wasNull is checked because getLong returns 0 for SQL NULL, so a missing
                    // plant becomes null rather than a Plant with ID 0.
                    if (rs.wasNull()) {
                    	costpricelistperplant.setPlant(null);
                    } else {
                        Plant pl = new Plant(plantID);
                        genericLoadInfo(pl);
                        costpricelistperplant.setPlant(pl);
                    } 
                    long costPriceListID = rs.getLong(index++);
                    if (rs.wasNull()) {
                    	costpricelistperplant.setCostPriceList(null);
                    } else {
                        CostPriceList cpl = new CostPriceList(costPriceListID);
                        // The list is passed through genericLoadInfo here; getActiveCostPriceLists
                        // later reads isActive from these objects.
                        genericLoadInfo(cpl);
                        costpricelistperplant.setCostPriceList(cpl);
                    }
                    costpricelistperplant.setPriceType(rs.getInt(index++));
                    costpricelistperplant.setPriority(rs.getInt(index++));
                    costpricelistperplant.setStartDate(rs.getDate(index++));
                    costpricelistperplant.setEndDate(rs.getDate(index++));
                    costpricelistperplant.setSystemUserID(rs.getLong(index++));
                    costpricelistperplant.setTimestamp(rs.getTimestamp(index++));
                    al.add(costpricelistperplant);
                }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Loads the row with po's ID into po, using the same column positions as getCollection; stmt
     * must be the prepared single-record select. Unlike getCollection, the plant and cost price
     * list are set as objects holding only their IDs, and loadDetails loads the list afterwards.
     */
    public void loadInfo(PreparedStatement stmt, CostPriceListPerPlant po) throws Exception {
        int index = 1;
        CostPriceListPerPlant costpricelistperplant = po;
        stmt.setLong(1, costpricelistperplant.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An ID with no row raises an SQLException with vendor code 1403 instead of
                // leaving po half filled.
                throw new SQLException("", "", 1403);
            }
            // Position 1 is the ID, already known from po, so reading starts at 2.
            index = 2;
            
            long plantID = rs.getLong(index++);
            if (rs.wasNull()) {
            	costpricelistperplant.setPlant(null);
            } else {
            	costpricelistperplant.setPlant(new Plant(plantID));
            } 
            long costPriceListID = rs.getLong(index++);
            if (rs.wasNull()) {
            	costpricelistperplant.setCostPriceList(null);
            } else {
                CostPriceList cpl = new CostPriceList(costPriceListID);
                costpricelistperplant.setCostPriceList(cpl);
            }

            costpricelistperplant.setPriceType(rs.getInt(index++));
            costpricelistperplant.setPriority(rs.getInt(index++));
            costpricelistperplant.setStartDate(rs.getDate(index++));
            costpricelistperplant.setEndDate(rs.getDate(index++));                        
            costpricelistperplant.setSystemUserID(rs.getLong(index++));
            costpricelistperplant.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads the cost price list referenced by po through genericLoad, filling in the ID-only
     * object that loadInfo set.
     */
    public void loadDetails(CostPriceListPerPlant po) throws ServerArchipelException {
        CostPriceListPerPlant costpricelistperplant = po;
        genericLoad(costpricelistperplant.getCostPriceList());           
    }

    /**
     * Binds the fields shared by insert and update, which differ only in where the ID goes.
     * Create: ID at 1, plant at 2 through timestamp at 9, matching the nine-placeholder insert.
     * Store: plant at 1 through timestamp at 8, ID at 9 for the where clause. Returns the new ID
     * on create and 0 on store.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        CostPriceListPerPlant costpricelistperplant = (CostPriceListPerPlant) po;

        if (createOperation) {
            try {
                // A failure here becomes an SQLException with a localized message that keeps the
                // cause; on success the ID is written into po before the insert runs.
                id = getTableNextID("COSTPRICELISTPERPLANT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            costpricelistperplant.setID(id);
            stmt.setLong(1, costpricelistperplant.getID());
            index++;
        }

        if(costpricelistperplant.getPlant() == null){
            // A missing plant is written as SQL NULL, which getCollection and loadInfo read back
            // as null.
            stmt.setNull(index, Types.NUMERIC);            
        }
        else{
            stmt.setLong(index, costpricelistperplant.getPlant().getID());
        }
        index++;
        if(costpricelistperplant.getCostPriceList() == null){
            stmt.setNull(index, Types.NUMERIC);            
        }
        else{
            stmt.setLong(index, costpricelistperplant.getCostPriceList().getID());
        }
        index++;
        stmt.setInt(index++, costpricelistperplant.getPriceType());
        stmt.setInt(index++, costpricelistperplant.getPriority());
        stmt.setDate(index++, costpricelistperplant.getStartDate());
        stmt.setDate(index++, costpricelistperplant.getEndDate());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server's current time at the write, not a value taken from po.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update touching no row means the ID no longer exists; it gets the same 1403 code as a
        // missing row in loadInfo.
        if (!createOperation && rows == 0){
            throw new SQLException("", "", 1403);
        }            
        return id;
    }

    public long create(PreparedStatement stmt, CostPriceListPerPlant po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    public void store(PreparedStatement stmt, CostPriceListPerPlant po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
   
    private static String getSQLSelectAll() {
        return "select COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID,  PRICETYPE, PRIORITY, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP" +
                         " from COSTPRICELISTPERPLANT where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID,  PRICETYPE, PRIORITY, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP" +
                         " from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ?";
    }

    private static String getSQLInsert() {
        return "insert into COSTPRICELISTPERPLANT ( COSTPRICELISTPERPLANT_ID,  PLANT_ID, COSTPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE,  SYSTEMUSER_ID, TIMESTAMP ) " +
                         "values ( " + getParams(9) + " )";
    }

    private static String getSQLUpdate() {
        return "update COSTPRICELISTPERPLANT set PLANT_ID = ?, COSTPRICELIST_ID = ?, PRICETYPE = ?, PRIORITY = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " where COSTPRICELISTPERPLANT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ? ";
    }

    /**
     * Reads the audit columns of one row and locks it with "for update" until the transaction
     * ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ? for update ";
    }

    /**
     * Maps criteria property names to columns of this table; any name not listed, the audit fields
     * included, throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if ("ID".equals(property)){
            return "COSTPRICELISTPERPLANT_ID";
        }
        if (property.equals("costPriceList")){
            return "COSTPRICELIST_ID";
        }
        if (property.equals("plant")){
            return "PLANT_ID";
        }
        if (property.equals("priceType")){
            return "PRICETYPE";
        }
        if (property.equals("priority")){
            return "PRIORITY";
        }
        if (property.equals("startDate")){
            return "STARTDATE";
        }
        if (property.equals("endDate")){
            return "ENDDATE";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }    
    
    /**
     * Selects the links for one plant and price type, with start and end dates compared against
     * date under the criteria codes shown, drops those whose cost price list is not active, and
     * sorts the rest by ascending priority. Returns null rather than an empty list when nothing
     * matches or nothing is active.
     */
    public List<CostPriceListPerPlant> getActiveCostPriceLists(long plantID, Date date, int priceType) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, Long.valueOf(plantID), 9);
        sc.addCondition("priceType", 1, Long.valueOf(priceType), 9);
        sc.addCondition("startDate", 5, date, 9);
        sc.addCondition("endDate", 4, date, 9);
        List<CostPriceListPerPlant> result = getCollection(sc);
        if (result == null || result.isEmpty()) {
            return null;
        }
        Iterator<CostPriceListPerPlant> it = result.iterator();
        while (it.hasNext()) {
            CostPriceListPerPlant cpp = it.next();
            // Removal goes through the iterator so the loop over result stays valid.
            if (!cpp.getCostPriceList().isActive()) {
                it.remove();
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        // Lower priority numbers come first, e.g. priorities 3, 1, 2 become 1, 2, 3; the sort is
        // stable, so equal priorities keep query order.
        Collections.sort(result, (CostPriceListPerPlant cpp1, CostPriceListPerPlant cpp2) -> {
            if (cpp1.getPriority() < cpp2.getPriority()) {
                return -1;
            } else if (cpp1.getPriority() > cpp2.getPriority()) {
                return 1;
            } else{
                return 0;
            }
        });
        return result;
    }
    
    /**
     * Chooses the active lists itself, then searches them as the overload below does.
     */
    public CostPriceListDetail getCostPriceListDetail(long plantID, long productID, long sizeDefinitionID,long finishingMethodID, Date date, int priceType) throws ServerArchipelException {
        return getCostPriceListDetail(getActiveCostPriceLists(plantID, date, priceType), productID, sizeDefinitionID, finishingMethodID, date);
    }
    
    /**
     * Returns the first detail found in the order of priceLists, so with the sorted result of
     * getActiveCostPriceLists the lowest priority number wins. Returns null when no list is given
     * or none has a matching row.
     */
    public CostPriceListDetail getCostPriceListDetail(List<CostPriceListPerPlant> priceLists, long productID, long sizeDefinitionID,long finishingMethodID, Date date) throws ServerArchipelException {
         if (priceLists == null || priceLists.isEmpty()) {
            return null;
        }
         Iterator<CostPriceListPerPlant> it = priceLists.iterator();
         while (it.hasNext()) {
            CostPriceListPerPlant cpp = it.next();
            CostPriceListDetail cpd = pdCostPriceListDetail.getCostPriceListDetail(cpp.getCostPriceList().getID(), productID, sizeDefinitionID, finishingMethodID, date);
            if (cpd != null) {
                 // Links the found detail to the list it came from, so the caller can tell which
                 // list supplied the price.
                 cpd.setCostPriceList(cpp.getCostPriceList());
                 return cpd;
            }
        }
        return null;
    }
}
