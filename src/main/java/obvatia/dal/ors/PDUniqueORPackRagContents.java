/*
 * Maps UniqueORPackRagContents objects to UNIQUEORPACKRAGCONTENTS rows. Each row pairs a unique OR
 * pack contents id with a ragged item and records the last writing user and time. The superclass
 * constructor receives the insert, update and delete texts. loadAll reads every ragged item under
 * one contents id, load fills one object, and create and store share createOrStore. Update and
 * delete identify a row by the pair of contents id and ragged item, while both selects match on
 * contents id alone. Two further methods list the contents that hold a ragged item and delete one
 * pair directly.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueORPackRagContents extends PDPOChild<UniqueORPackRagContents> {
	
	public PDUniqueORPackRagContents() {
		super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
	}
	/**
	 * Each row's object takes the contents id as its own id. For example, a parent 7 holding two
	 * ragged items yields two objects with id 7 that differ only in their ragged item.
	 */
	@Override
	public ArrayList<UniqueORPackRagContents> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<UniqueORPackRagContents> al = null;
		
		try {
			
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			// The select-all text filters on the parent contents id through its one placeholder.
			stmtLoadAll.setLong(1,parentID);
			rs = stmtLoadAll.executeQuery();
			
			// The list is created only after the query runs, so a failure before that point leaves
			// al null when the handler returns.
			al = new ArrayList<UniqueORPackRagContents>();
			
			while (rs.next()) {
				int index = 1;
				
				long id = rs.getLong(index++);
				UniqueORPackRagContents  uniqueorpackragcontents = new UniqueORPackRagContents(id);
				
				// The RaggedItem carries only its id, and none of its other fields are read.
				uniqueorpackragcontents.setRaggedItem(new RaggedItem(rs.getLong(index++)));
				uniqueorpackragcontents.setSystemUserID(rs.getLong(index++));
				uniqueorpackragcontents.setTimestamp(rs.getTimestamp(index++));
				
				al.add( uniqueorpackragcontents);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return al;
	}
	
	@Override
	public void load(UniqueORPackRagContents uniqueorpackragcontents) throws ServerArchipelException {
		int index = 1;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			// The single-record text filters on the contents id; no matching row ends in the 1403
			// branch.
			stmt.setLong(index,uniqueorpackragcontents.getID());
			++index;
			rs = stmt.executeQuery();
			
			// When several ragged items share the contents id, only the first row's ragged item is
			// copied onto the object.
			if (rs.next()) {
				index = 2;
				
				uniqueorpackragcontents.setRaggedItem(new RaggedItem(rs.getLong(index++)));
				uniqueorpackragcontents.setSystemUserID(rs.getLong(index++));
				uniqueorpackragcontents.setTimestamp(rs.getTimestamp(index++));
				
			} else {
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			// The 1403 exception thrown above is caught here as well and passed to the handler,
			// not to the caller directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs,stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	/**
	 * Binds the id, ragged item, user and time, matching the four insert columns; on update the
	 * key (id and ragged item) goes last.
	 */
	private long createOrStore(PreparedStatement stmt, UniqueORPackRagContents uniqueorpackragcontents, long sysUserID,boolean createOperation) throws SQLException {
		int index = 1;
		long id = 0;
		
		if (createOperation) {
			stmt.setLong(index, uniqueorpackragcontents.getID());
			++index;
			
			// getRaggedItem must not be null on either path, because its id is bound here or in
			// the WHERE clause.
			stmt.setLong(index,uniqueorpackragcontents.getRaggedItem().getID());
			index++;
		}
		
		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
		
		if (!createOperation) {
			// As an example, an update binds 1 user, 2 time, 3 contents id and 4 ragged item.
			stmt.setLong(index++,uniqueorpackragcontents.getID());
			stmt.setLong(index++,uniqueorpackragcontents.getRaggedItem().getID());
		}
		
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt,long parentID, UniqueORPackRagContents uniqueorpackragcontents,
			long sysUserID) throws SQLException {
		return createOrStore(stmt, uniqueorpackragcontents, sysUserID, true);
	}
	
	
	
	@Override
	public void store(PreparedStatement stmt, long parentID, UniqueORPackRagContents uniqueorpackragcontents, long sysUserID) throws SQLException {
		createOrStore(stmt, uniqueorpackragcontents, sysUserID, false);
	}
	
	
	@Override
	public long getParentID(PersistentObject po) {
		return -1;
	}
	
	
	
	private static String getSQLSelectAll() {
		return " select UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP " + 
				" from UNIQUEORPACKRAGCONTENTS " + 
				" where UNIQUEORPACKCONTENTS_ID = ? ";
	}
	
	/**
	 * This text is identical to getSQLSelectAll, so load and loadAll both match every row of the
	 * contents id.
	 */
	private static String getSQLSelectOneRecord() {
		return " select UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP " + 
				" from UNIQUEORPACKRAGCONTENTS " + 
				" where UNIQUEORPACKCONTENTS_ID = ? ";
	}
	
	/**
	 * The four placeholders take contents id, ragged item, user and time, in the order
	 * createOrStore binds them on create.
	 */
	private static String getSQLInsert() {
		return " insert into UNIQUEORPACKRAGCONTENTS " + 
				" (UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP ) " + 
				" values ( "+getParams(4) + " )";
	}
	
	/**
	 * Filters on the pair of contents id and ragged item; when no row matches, store sees zero rows
	 * and raises not found.
	 */
	private static String getSQLUpdate() {
		return " update UNIQUEORPACKRAGCONTENTS " + 
				" set " + 
				" SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
				" where UNIQUEORPACKCONTENTS_ID = ? and RAGGEDITEM_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return " delete from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKCONTENTS_ID = ? and RAGGEDITEM_ID = ? ";
	}
	
	/**
	 * Deletes the pair of contents id and ragged item, as store matches it.
	 */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, UniqueORPackRagContents uniqueorpackragcontents) throws SQLException {
		// Placeholder 2 of the delete text, the ragged item, is set before the superclass call,
		// and the first placeholder is left to super.remove.
		stmt.setLong(2, uniqueorpackragcontents.getRaggedItem().getID());
		super.remove(stmt, parentID, uniqueorpackragcontents);
	}
	
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKRAGCONTENTS where null for update ";
	}
	/**
	 * Each result is built with the no-argument constructor and linked to its contents through
	 * setUniqueORPackContents. The ragged item comes from the parameter, not from the row.
	 */
	public ArrayList<UniqueORPackRagContents> getAllUniqueORPackRagContentsForRaggedItem (long raggedItemID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueORPackRagContents> uniqueORPackRagContents = new ArrayList<>();
		try {
			String sqlStatement =
					"SELECT UPRC.UNIQUEORPACKCONTENTS_ID FROM UNIQUEORPACKRAGCONTENTS UPRC WHERE UPRC.RAGGEDITEM_ID = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, raggedItemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueORPackRagContents uprc = new UniqueORPackRagContents();
				uprc.setUniqueORPackContents(new UniqueORPackContents(rs.getLong(1)));
				uprc.setRaggedItem(new RaggedItem(raggedItemID));
				uniqueORPackRagContents.add(uprc);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueORPackRagContents;
	}
	/**
	 * Removes one contents and ragged item pair without checking the row count, so a pair with no
	 * row passes silently. Try-with-resources closes the statement on every path.
	 */
	public void deleteORPackRagContentsForRaggedItem (long uniqueORPackContentsID, long raggedItemID)  throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		String sqlDelete = "DELETE FROM UNIQUEORPACKRAGCONTENTS UPRC WHERE UPRC.UNIQUEORPACKCONTENTS_ID = ? AND UPRC.RAGGEDITEM_ID = ? \n";
		try (PreparedStatement stmt =  con.prepareStatement(sqlDelete)) {
			int idx = 1;
			stmt.setLong(idx++, uniqueORPackContentsID);
			stmt.setLong(idx++, raggedItemID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
	}
}
