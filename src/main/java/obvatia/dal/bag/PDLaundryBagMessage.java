/*
 * Maps rows of the LAUNDRYBAGMESSAGE table, which links a laundry bag delivery to a message, to
 * LaundryBagMessage objects through the PersistenceDelegate base. Rows have no ID of their own:
 * the delivery ID and message ID pair identifies a row in the load, update, delete and lock
 * statements, so create generates no key and returns 0. Store changes only the user and timestamp
 * columns, setting them to the acting user and the current time.
 */
package obvatia.dal.bag;

import obvatia.bl.bag.LaundryBagDelivery;
import obvatia.bl.bag.LaundryBagMessage;
import obvatia.bl.message.Message;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDLaundryBagMessage extends PersistenceDelegate<LaundryBagMessage> {
	
	@Autowired
	public PDLaundryBagMessage() {
		TABLE_FIELDS = getTableFieldsInfo();
    	CREATE = getSQLInsert();
    	STORE = getSQLUpdate();
    	REMOVE = getSQLDelete();
    	LOAD = getSQLSelectOneRecord();
    	LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

	@Override
	public ArrayList<LaundryBagMessage> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LaundryBagMessage> al = null;
		String sqlStatement;
		try {
			// No key column of its own is selected; each row yields an object whose delivery and
			// message are ID-only shells, filled later by loadDetails.
			sqlStatement = "select LBM.LAUNDRYBAGDELIVERY_ID,\r\n" + 
					"       LBM.MESSAGE_ID,\r\n" + 
					"       LBM.SYSTEMUSER_ID,\r\n" + 
					"       LBM.TIMESTAMP\r\n" + 
					"  from LAUNDRYBAGMESSAGE LBM\r\n" + 
					" where 0 = 0\r\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// Criteria binding starts at parameter 1 since the base query has no placeholders;
				// with no criteria clause nothing is bound.
				doBindVariables(1, stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<LaundryBagMessage>();
			while (rs.next()) {
				int index = 1;
				LaundryBagMessage laundryBagMessage = new LaundryBagMessage();
				laundryBagMessage.setLaundryBagDelivery(new LaundryBagDelivery(rs.getLong(index++)));
				laundryBagMessage.setMessage(new Message(rs.getLong(index++)));
				laundryBagMessage.setSystemUserID(rs.getLong(index++));
				laundryBagMessage.setTimestamp(rs.getTimestamp(index));
				al.add(laundryBagMessage);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, LaundryBagMessage laundryBagMessage) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			// Both halves of the key are bound, delivery ID then message ID, matching the LOAD
			// where clause, so the object must carry both references.
			stmt.setLong(index++, laundryBagMessage.getLaundryBagDelivery().getID());
			stmt.setLong(index++, laundryBagMessage.getMessage().getID());
			rs = stmt.executeQuery();			
			if (!rs.next()) {
				// No row for the key pair raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			// columns 3 and 4 of the select hold the user id and timestamp
			laundryBagMessage.setSystemUserID(rs.getLong(index++));
			laundryBagMessage.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}	
	
	@Override
	public void loadDetails(LaundryBagMessage laundryBagMessage) throws ServerArchipelException {
		// Each call fills one ID-only reference with its full record.
		genericLoadInfo(laundryBagMessage.getLaundryBagDelivery());
		genericLoadInfo(laundryBagMessage.getMessage());		
	}	

	@Override
	public long create(PreparedStatement stmt, LaundryBagMessage laundryBagMessage, long sysUserID) throws Exception {
		return createOrStore(stmt, laundryBagMessage, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LaundryBagMessage laundryBagMessage, long sysUserID) throws Exception {
		createOrStore(stmt, laundryBagMessage, sysUserID, false);
	}

	/**
	 * Parameter order depends on the statement: on create the keys take 1 and 2, the user 3 and
	 * the timestamp 4, matching the insert columns; on store the user takes 1, the timestamp 2 and
	 * the keys 3 and 4, matching the update's set and where clauses.
	 */
	public long createOrStore(PreparedStatement stmt, LaundryBagMessage laundryBagMessage, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
        	stmt.setLong(index++, laundryBagMessage.getLaundryBagDelivery().getID());
        	stmt.setLong(index++, laundryBagMessage.getMessage().getID());
        }
		stmt.setLong(index++, sysUserID);
    	// The row gets the current server time, not the object's timestamp.
    	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
        	stmt.setLong(index++, laundryBagMessage.getLaundryBagDelivery().getID());
        	stmt.setLong(index, laundryBagMessage.getMessage().getID());
        }
        int rows = stmt.executeUpdate();
        // Only store checks rows: zero means no row with this key pair, reported with vendor code
        // 1403; id stays 0 either way.
        if (!createOperation && rows == 0) {
        	throw new SQLException("", "", 1403);
        }
        return id;		
	}
	
	private static final String getTableFieldsInfo() {
		return "LAUNDRYBAGDELIVERY_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP";
	}	

	private static final String getSQLInsert() {
		// getParams(4) must stay in step with the four listed columns and the four values bound on
		// create.
		return "insert into LAUNDRYBAGMESSAGE (LAUNDRYBAGDELIVERY_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) \t\t" +
				"values ( " + getParams(4) + " )"; 
	}

	private static final String getSQLUpdate() {
		// The key columns appear only in the where clause, so store cannot point a link at another
		// delivery or message.
		return "update LAUNDRYBAGMESSAGE\r\n" + 
				"   set SYSTEMUSER_ID                 = ?,\r\n" + 
				"       TIMESTAMP                     = ?\r\n" + 
				" where LAUNDRYBAGDELIVERY_ID \t\t\t\t= ?\r\n" +
				"\t\tand MESSAGE_ID \t\t\t\t\t\t\t\t\t\t= ?";
	}
	
	private static final String getSQLDelete() {
		return "delete from LAUNDRYBAGMESSAGE where LAUNDRYBAGDELIVERY_ID = ? and MESSAGE_ID = ?";
	}

	private static final String getSQLSelectOneRecord() {
		return "select LBM.LAUNDRYBAGDELIVERY_ID,\r\n" + 
				"       LBM.MESSAGE_ID,\r\n" + 
				"       LBM.SYSTEMUSER_ID,\r\n" + 
				"       LBM.TIMESTAMP\r\n" + 
				"  from LAUNDRYBAGMESSAGE LBM\r\n" + 
				" where LBM.LAUNDRYBAGDELIVERY_ID = ?\r\n" + 
				"   and LBM.MESSAGE_ID = ?";
	}
	
	private static final String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the one row matching the key pair while returning its last writer and
		// time.
		return "select SYSTEMUSER_ID, TIMESTAMP\r\n" + 
				"  from LAUNDRYBAGMESSAGE\r\n" + 
				" where LAUNDRYBAGDELIVERY_ID = ?\r\n" + 
				"   and MESSAGE_ID = ?\r\n" + 
				"   for update";
	}	
}
