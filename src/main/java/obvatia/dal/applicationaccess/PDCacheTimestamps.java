/*
 * Reads every row of CACHETIMESTAMPS and copies each row's timestamp into one CacheTimestamps
 * holder. getCollection runs the query, and fillTimestamp picks the setter from the row's table
 * name.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.CacheTimestamps;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCacheTimestamps implements IPersistenceDelegateBasic{

	/**
	 * Returns a new holder on each call. Fields whose table has no row are left unset. Only the
	 * result set and statement are closed here; the connection comes from Transaction.
	 */
	public CacheTimestamps getCollection() throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select TABLENAME, timestamp" + " from CACHETIMESTAMPS";
		CacheTimestamps cacheTimestamps = new CacheTimestamps();
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString(1);
				Timestamp timestamp = rs.getTimestamp(2);
				fillTimestamp(cacheTimestamps, tableName, timestamp);			
			} 
		} catch (SQLException e) {
			// If the handler returns instead of throwing, the holder is still returned, keeping
			// only the rows copied before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cacheTimestamps;
	}
	
	/**
	 * Table names that match no case are ignored. A null name throws NullPointerException, because
	 * a string switch rejects null. If a name appears twice, the later row's timestamp wins.
	 */
	private static void fillTimestamp(CacheTimestamps cacheTimestamps, String tableName, Timestamp timestamp) {
		switch (tableName) {
			case "SYSTEMUSER" -> cacheTimestamps.setSystemUser(timestamp);
			case "WORKSTATION" -> cacheTimestamps.setWorkstation(timestamp);
			case "LANGUAGES" -> cacheTimestamps.setLanguages(timestamp);
			case "LICENSE_LANGUAGES" -> cacheTimestamps.setLicenseLanguages(timestamp);
			case "AUTOMATICFLAG" -> cacheTimestamps.setAutomaticFlag(timestamp);
			case "FLAG" -> cacheTimestamps.setFlag(timestamp);
			case "REPAIRTYPE" -> cacheTimestamps.setRepairType(timestamp);
			case "PLANT" -> cacheTimestamps.setPlant(timestamp);
			case "BUSINESSUNIT" -> cacheTimestamps.setBusinessUnit(timestamp);
			case "MODIFICATION" -> cacheTimestamps.setModification(timestamp);
			case "MODIFICATIONGROUP" -> cacheTimestamps.setModificationGroup(timestamp);
			case "MODIFICATIONSPERGROUP" -> cacheTimestamps.setModificationsPerGroup(timestamp);
		}
	}
}
