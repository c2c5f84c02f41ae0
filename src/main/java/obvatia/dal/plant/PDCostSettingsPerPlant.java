/*
 * Reads and writes COSTSETTINGSPERPLANT, which holds four percentage settings for a plant plus the
 * user ID and timestamp of the last write. Every statement addresses rows by PLANT_ID, so the
 * object's ID is the plant's ID and no separate key is generated. The constructor sets the
 * statement text, and loadInfo, getCollection and createOrStore read or bind columns in the order
 * those statements list them.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostSettingsPerPlant;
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
public class PDCostSettingsPerPlant extends PersistenceDelegate<CostSettingsPerPlant>{

    /**
     * Sets the inherited statement fields; the select-one, update, delete and lock statements
     * filter on PLANT_ID.
     */
    public PDCostSettingsPerPlant() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    /**
     * Follows the same flow as PDCostPriceListPerPlant.getCollection: the filter is appended with
     * AND after "where 0=0", variables are bound only when a filter exists, and exceptions go to
     * ExceptionHandlerServer.handle, leaving al null if it was not yet created.
     */
    public List<CostSettingsPerPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CostSettingsPerPlant> al = null;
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
                al = new ArrayList<>(rs.getFetchSize());

                while (rs.next()) {
                    // Column 1 is PLANT_ID, used as the object's ID; the percentages follow at 2
                    // to 5, then SYSTEMUSER_ID at 6 and TIMESTAMP at 7.
                    long id = rs.getLong(1);
                    int index = 1;
                    index++; // skip ID column
                    CostSettingsPerPlant costsettingsperplant = new CostSettingsPerPlant(id);
                    
                    // getDouble yields 0 for SQL NULL, so an unset percentage reads as 0.
                    costsettingsperplant.setLinnenPercentage(rs.getDouble(index++));
                    costsettingsperplant.setGarmentPercentage(rs.getDouble(index++));
                    costsettingsperplant.setSalesPercentage(rs.getDouble(index++));
                    costsettingsperplant.setEmblemPercentage(rs.getDouble(index++));
                        
                    costsettingsperplant.setSystemUserID(rs.getLong(index++));
                    costsettingsperplant.setTimestamp(rs.getTimestamp(index++));
                    al.add(costsettingsperplant);
                }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Loads the row whose PLANT_ID equals po's ID; stmt must be the prepared single-record select.
     * A missing row raises SQLException with code 1403.
     */
    public void loadInfo(PreparedStatement stmt, CostSettingsPerPlant po) throws Exception {
        int index = 1;
        CostSettingsPerPlant costsettingsperplant = po;
        stmt.setLong(1, costsettingsperplant.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Skips PLANT_ID, which is already known from po.
            index = 2;  
            
            costsettingsperplant.setLinnenPercentage(rs.getDouble(index++));
            costsettingsperplant.setGarmentPercentage(rs.getDouble(index++));
            costsettingsperplant.setSalesPercentage(rs.getDouble(index++));
            costsettingsperplant.setEmblemPercentage(rs.getDouble(index++));
            
            costsettingsperplant.setSystemUserID(rs.getLong(index++));
            costsettingsperplant.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }
  
    /**
     * Create binds po's ID, which must already be the plant ID, at 1, then percentages at 2 to 5,
     * user at 6 and timestamp at 7. Store binds the percentages at 1 to 4, user at 5, timestamp at
     * 6 and the plant ID at 7 for the where clause.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        CostSettingsPerPlant costsettingsperplant = (CostSettingsPerPlant) po;

        if (createOperation) {
            // не е необходимо да се третира NextID тъй като същня е ПК и FK PLANT_ID 
            stmt.setLong(1, costsettingsperplant.getID());
            index++;
        }
        
        // The percentages are written exactly as held by po; no range check happens here.
        stmt.setDouble(index++, costsettingsperplant.getLinnenPercentage());
        stmt.setDouble(index++, costsettingsperplant.getGarmentPercentage());
        stmt.setDouble(index++, costsettingsperplant.getSalesPercentage());
        stmt.setDouble(index++, costsettingsperplant.getEmblemPercentage());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server's current time at the write.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that changes no row means no settings exist for that plant; this is reported
        // with code 1403.
        if (!createOperation && rows == 0){
            throw new SQLException("", "", 1403);
        }            
        // id stays 0 in both modes, so create returns 0 and callers keep the key they already set
        // on po.
        return id;
    }

    public long create(PreparedStatement stmt, CostSettingsPerPlant po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    public void store(PreparedStatement stmt, CostSettingsPerPlant po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
   
    private static String getSQLSelectAll() {
        return "select PLANT_ID, LINNENPERCENTAGE, GARMENTPERCENTAGE, SALESPERCENTAGE, EMBLEMPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP" +
                         " from COSTSETTINGSPERPLANT where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select PLANT_ID, LINNENPERCENTAGE, GARMENTPERCENTAGE, SALESPERCENTAGE, EMBLEMPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP" +
                         " from COSTSETTINGSPERPLANT where PLANT_ID = ?";
    }

    private static String getSQLInsert() {
        return "insert into COSTSETTINGSPERPLANT (PLANT_ID, LINNENPERCENTAGE, GARMENTPERCENTAGE, SALESPERCENTAGE, EMBLEMPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) " +
                         "values ( " + getParams(7) + " )";
    }

    private static String getSQLUpdate() {
        return "update COSTSETTINGSPERPLANT set LINNENPERCENTAGE = ?, GARMENTPERCENTAGE = ?, SALESPERCENTAGE = ?, EMBLEMPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " where PLANT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from COSTSETTINGSPERPLANT where PLANT_ID = ? ";
    }

    /**
     * Locks the plant's settings row until the transaction ends and returns its audit columns.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from COSTSETTINGSPERPLANT where PLANT_ID = ? for update ";
    }
}
