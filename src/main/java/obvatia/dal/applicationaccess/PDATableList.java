/*
 * Reads and writes A_TABLELIST rows as ATableList objects and runs the database procedures that
 * install, check or remove auditing for a table. The constructor hands the insert, update, delete
 * and single-row select texts to the inherited CREATE, STORE, REMOVE and LOAD fields. create,
 * store and loadInfo only bind parameters and map columns on statements they are given.
 * createOrStore writes the row and then calls executeAuditOperation, which picks a procedure from
 * the processed value through createCallableStatement. Columns and parameters are handled by
 * position, so the SQL texts and the bind and read order must stay in step.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ATableList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDATableList extends PersistenceDelegate<ATableList> {
	
	/**
	 * Builds the four SQL texts once. Each text's placeholder order matches the binding in
	 * createOrStore or loadInfo.
	 */
	public PDATableList() {
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
	}
	
	@Override
	public List<ATableList> getCollection (SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ATableList> al = null;
		
		try {
			
			String sqlStatement = null;
			String sqlWhere = null;
			// The select-all text ends in where 0=0, so a criteria clause can always be joined
			// with AND.
			sqlStatement = getSQLSelectAll();
			sqlWhere = getSQLWhere (sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			} // if
			
			stmt = con.prepareStatement (sqlStatement);
			// Variables are bound only when getSQLWhere produced a clause, because without one the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables (stmt, sc);
			} // if
			
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; the list grows as rows are added.
			al = new ArrayList<ATableList> (rs.getFetchSize());
			
			while (rs.next()) {
				
				// Columns are read in getSQLSelectAll order: the ID builds the object, then 17
				// more columns up to AUDIT_DELETE at position 18. The last read uses index without
				// incrementing it.
				int index = 1;
				ATableList tablelist = new ATableList(rs.getLong(index++));
				
				tablelist.setTablename(rs.getString(index++));
				tablelist.setProcessed(rs.getLong(index++));
				tablelist.setA_tablename(rs.getString(index++));
				tablelist.setTable_Desc(rs.getString(index++));
				tablelist.setHistory_Days(rs.getLong(index++));
				tablelist.setView_Txt(rs.getString(index++));
				tablelist.setEclude_a_client_id(rs.getString(index++));
				tablelist.setDays_to_keep(rs.getLong(index++));
				tablelist.setAuditPurpose(rs.getInt(index++));
				tablelist.setRemark(rs.getString(index++));
				tablelist.setAuditStartdate(rs.getDate(index++));
				tablelist.setAuditEnddate(rs.getDate(index++));
				tablelist.setSystemUserId(rs.getLong(index++));
				tablelist.setTimestamp(rs.getTimestamp(index++));
				// Audit flags are stored as text; any value other than exactly Y, null included,
				// becomes false.
				tablelist.setAuditInsert(("Y".equals(rs.getString(index++))));
				tablelist.setAuditUpdate(("Y".equals(rs.getString(index++))));
				tablelist.setAuditDelete(("Y".equals(rs.getString(index))));
				al.add(tablelist);
				
			} // while
			
		} catch (Exception e) {
			
			// If the handler returns instead of throwing, the method returns the rows built so
			// far, or null when the failure came before the list existed.
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close (rs,stmt);
		} // try-catch-finally

		return al;

	} // getCollection
	
	@Override
	public long create (PreparedStatement stmt, ATableList obj, long sysUserID) throws Exception {
		// Returns the new key that createOrStore generated and also set on obj.
		return createOrStore (stmt, obj, sysUserID, true);
	} // create

	@Override
	public void store (PreparedStatement stmt, ATableList obj, long sysUserID) throws Exception {
		createOrStore (stmt, obj, sysUserID, false);
	} // store

	@Override
	public void loadInfo (PreparedStatement stmt, ATableList obj) throws Exception {

		int index = 1;

		ResultSet rs = null;
		
		try {
			
			ATableList tablelist = obj;

		    // Binds the key into the single placeholder of getSQLSelectOneRecord.
		    stmt.setLong (1, tablelist.getID());
		    rs = stmt.executeQuery(); 
		    
		    // A missing row is reported as an SQLException with empty message and state and vendor
		    // code 1403, the same form createOrStore uses for its failures.
		    if (!rs.next()) throw new java.sql.SQLException ("","", 1403);
		    
			// Column 1 is the ID the object already holds, so reading starts at TABLENAME. The
			// passed object is filled in place.
			index = 2;

			tablelist.setTablename(rs.getString(index++));
			tablelist.setProcessed(rs.getLong(index++));
			tablelist.setA_tablename(rs.getString(index++));
			tablelist.setTable_Desc(rs.getString(index++));
			tablelist.setHistory_Days(rs.getLong(index++));
			tablelist.setView_Txt(rs.getString(index++));
			tablelist.setEclude_a_client_id(rs.getString(index++));
			tablelist.setDays_to_keep(rs.getLong(index++));
			tablelist.setAuditPurpose(rs.getInt(index++));
			tablelist.setRemark(rs.getString(index++));
			tablelist.setAuditStartdate(rs.getDate(index++));
			tablelist.setAuditEnddate(rs.getDate(index++));
			tablelist.setSystemUserId(rs.getLong(index++));
			tablelist.setTimestamp(rs.getTimestamp(index++));
			tablelist.setAuditInsert(("Y".equals(rs.getString(index++))));
			tablelist.setAuditUpdate(("Y".equals(rs.getString(index++))));
			tablelist.setAuditDelete(("Y".equals(rs.getString(index))));
			
		} finally {
			DbUtils.close (rs);
		} // try-catch-finally
		
	} // loadInfo

	/*	private methods */
	private long createOrStore (PreparedStatement stmt, ATableList tablelist, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;
		
		long id = 0;
		// On insert the key comes first from getTableNextID and is written back to the object. It
		// takes placeholder 1 and shifts every later column one place right, for example TABLENAME
		// binds to 2 on insert but to 1 on update.
		if (createOperation) {
			try {
				id = getTableNextID (Transaction.getConnection(), "A_Tablelist");
			} catch (Exception ex) {
				// A key failure is wrapped with a localized message from the resource bundle.
				throw new java.sql.SQLException (getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			} // try-catch
			tablelist.setID(id);
			stmt.setLong (1, tablelist.getID());
			index++;
		} // if
		
		stmt.setString(index++, tablelist.getTablename());
		stmt.setLong (index++, tablelist.getProcessed());
		stmt.setString(index++, tablelist.getA_tablename());
		stmt.setString(index++, tablelist.getTable_Desc());
		stmt.setLong (index++, tablelist.getHistory_Days());
		stmt.setString(index++, tablelist.getView_Txt());
		stmt.setString(index++, tablelist.getEclude_a_client_id());
		stmt.setLong (index++, tablelist.getDays_to_keep());
		stmt.setLong (index++, tablelist.getAuditPurpose());
		stmt.setString(index++, tablelist.getRemark());
		stmt.setDate (index++, tablelist.getAuditStartdate());
		stmt.setDate (index++, tablelist.getAuditEnddate());
		// SYSTEMUSER_ID comes from the argument and TIMESTAMP from the current clock, not from the
		// object's fields.
		stmt.setLong (index++, sysUserID);
	    stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, tablelist.isAuditInsert() ? "Y" : "N");
		stmt.setString(index++, tablelist.isAuditUpdate() ? "Y" : "N");
		stmt.setString(index++, tablelist.isAuditDelete() ? "Y" : "N");

		// After the 17 column binds, index is 18 on update, the WHERE key placeholder. On insert
		// it is 19 and unused.
		if (!createOperation) stmt.setLong (index, tablelist.getID());
		int rows = stmt.executeUpdate();
		// run the audit operation and check its result
		int errorCode = executeAuditOperation (tablelist);
		// The audit procedure runs right after the write, even when an update matched no rows. A
		// non-zero code becomes the same 1403 SQLException.
		if (errorCode != 0) {
			throw new java.sql.SQLException ("","", 1403);
		} // if
		
		// Zero rows matters only on update, where it means no row had the given ID.
		if ((!createOperation) && rows == 0) throw new java.sql.SQLException ("","", 1403);

		// Returns the new key on insert and 0 on update.
		return id;
		
	} // createOrStore

	/**
	 * Lists names from A_TABLELIST_TABLEINFO that do not begin with A_. After a handled failure
	 * the result can be partial or null.
	 */
	public ArrayList<String> getAuditTableNames() throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<String> tablename = null;
		
		try {
			conn = Transaction.getConnection();
			String sql = "select T.TABLENAME\r\n"
						+ "from   A_TABLELIST_TABLEINFO T\r\n"
						+ "where  SUBSTR(T.TABLENAME,1,2) <> 'A_'";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			tablename = new ArrayList<String>(rs.getFetchSize());
			while ( rs.next() ) {
				tablename.add( rs.getString(1) );
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		} // try-catch-finally
		
		return tablename;
	}
	
	/**
	 * Returns 0 when no status is read. Output parameter 1 is checked only for processed values
	 * other than 0 and 99, which the switch limits to 1 or 2.
	 */
	public int executeAuditOperation (ATableList tableList) throws ServerArchipelException {
		
		int errorCode = 0;
		CallableStatement stmt = null;
		Connection conn = null;
		try {
			conn = Transaction.getConnection();
			// first parameter is the return value of procedure execution
			stmt = createCallableStatement(conn, tableList);
			// A null statement means no case matched or building failed and was handled, so
			// nothing runs and 0 is returned.
			if( stmt != null ) {
				stmt.execute();
				int processedValue = (int)tableList.getProcessed();
				// check the return value of executed procedure if needed
				if( processedValue != 0 && processedValue != 99 ) {
					errorCode = stmt.getInt(1);
					if( errorCode != 0 ) {
						// This is caught below and passed to the handler. If the handler returns,
						// the non-zero code is still returned and createOrStore raises its
						// SQLException.
						throw new Exception("Error occurred while processing operation with error code : "+errorCode);
					}
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (stmt);
		} // try-catch-finally
		return errorCode;
	}
	
	//Create a callable statement and register input and output parameters
	private CallableStatement createCallableStatement(Connection conn, ATableList tableList) throws ServerArchipelException {

		// 0 installs auditing, 1 and 2 check it and 99 removes it. Every call has an integer
		// return slot and one string argument.
		int processedValue = (int)tableList.getProcessed();
		String tableName = null;
		CallableStatement stmt = null;
		try {
			switch(processedValue) {
				case 0 :
					stmt = conn.prepareCall("{call pack_auditfunctionality.install_audit_table(?,?)}");
					break;
				case 1 :
				case 2 :
					stmt = conn.prepareCall("{call pack_auditfunctionality.check_audit_functionality(?,?)}");
					break;
				case 99 :
					if (tableList.getA_tablename() == null) {
						// The passed in table list argument has only the id not the audit table name
						try {
							// loadInfo refills the object from its stored row. If the stored
							// processed value is not yet 99, the row is set to 99 before the
							// removal procedure is prepared.
							this.loadInfo(tableList);
							if (tableList.getProcessed() != 99) {
								updateProcessedValue(tableList.getID(), processedValue);
							}
						} catch (ServerArchipelException e) {
							// Wrapped so that the outer catch passes it to the handler and the
							// method returns null.
							throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_loadInfo"), e);
						} // try-catch
					} // if
					tableName = tableList.getA_tablename();
					// System and database settings tables can not be removed from auditing
					if (!"A_SYSTEMSETTING".equalsIgnoreCase(tableName) && !"A_DATABASESETTINGS".equalsIgnoreCase(tableName)) {
						stmt = conn.prepareCall("{call pack_auditfunctionality.remove_audit_table(?,?)}");
					} else {
						// The refusal is caught below, so null is returned and
						// executeAuditOperation runs no procedure.
						throw new IllegalArgumentException("Auditing cannot be removed for "+tableName + " table.");
					} // if
			}
			if( stmt != null ) {
				// The return slot must be registered before execute so executeAuditOperation can
				// read it with getInt(1).
				stmt.registerOutParameter(1, Types.INTEGER);
				stmt.setString(2, tableName);
			}
		} catch ( Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return stmt;
	}
	
	// Update processed field of table. Called when the table has been removed from auditing
	public void updateProcessedValue (long id, long processedValue) throws java.sql.SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			String sql = "UPDATE a_tablelist SET processed = ? WHERE a_tablelist_id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setLong (1, processedValue);
			stmt.setLong(2, id);
			int rows = stmt.executeUpdate();
			// Nothing is handled here. When called from createCallableStatement, an SQLException
			// skips the inner catch, which takes only ServerArchipelException, and reaches the
			// outer handler.
			if (rows == 0) {
				throw new java.sql.SQLException("Failed to update processed value for ID: " + id);
			} // if
		} finally {
			DbUtils.close (stmt);
		} // try-catch-finally
	}
	
	public boolean isAuditTableDimensional(String tableName) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isDimentional = false;
		
		try {
			conn = Transaction.getConnection();
			// The CASE turns a Y flag into 1 and anything else into 0. An unknown name leaves the
			// result false, and any matching row with 1 makes it true.
			String sql = "select CASE \r\n" + 
					"        WHEN T.DIMENSION_TABLE = 'Y' THEN 1 \r\n" + 
					"        ELSE 0 \r\n" + 
					"    \t\t\tEND AS DIMENSION_TABLE\r\n" + 
					"\t\t\t\tfrom   A_TABLELIST_TABLEINFO T\r\n" + 
					"\t\t\t\twhere TABLENAME = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tableName);
			rs = stmt.executeQuery();
			while ( rs.next() ) {
				if( rs.getInt(1) == 1) {
					isDimentional = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		} // try-catch-finally
		
		return isDimentional;
	}

	public ArrayList<ATableList> getTableCollection() throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ATableList> al = null;
		
		try {
			
			String sqlStatement = null;
			// Selects tables in the current schema whose names do not start with A_ and that have
			// no A_TABLELIST row yet.
			sqlStatement = "select t.table_name\r\n"
					+ "from   user_tables t\r\n"
					+ "where  substr(t.table_name,1,2) <> 'A_'\r\n"
					+ "and    not exists\r\n"
					+ "(select 1 from a_tablelist a where a.tablename = t.table_name)";
			stmt = con.prepareStatement (sqlStatement);
			rs = stmt.executeQuery();
			al = new ArrayList<ATableList> (rs.getFetchSize());
			
			// The IDs are positions in this result, 1 for the first row and 2 for the second; they
			// are not A_TABLELIST keys.
			int i = 1;
			while (rs.next()) {
				
				ATableList tablelist = new ATableList ();
				
				tablelist.setTablename(rs.getString(1));
				//assign a dummy ID
				tablelist.setID(i++);
				al.add(tablelist);
				
			} // while
			
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close (rs,stmt);
		} // try-catch-finally

		return al;

	} // getTableCollection

	@Override
	public String getDBColumnByProperty (String property) {
		
		// Maps a criteria property name to its column. Most names match exactly, but VIEW_TEXT
		// maps to VIEW_TXT, EXCLUDE_A_CLIENT maps to EXCLUDE_A_CLIENT_IDT and the AUDIT* flags
		// gain an underscore. Unknown names throw.
		if (property.equals("TABLENAME")) return "TABLENAME";
		else if (property.equals("PROCESSED")) return "PROCESSED";
		else if (property.equals("A_TABLENAME")) return "A_TABLENAME";
		else if (property.equals("DAYS_TO_KEEP")) return "DAYS_TO_KEEP";
		else if (property.equals("EXCLUDE_A_CLIENT")) return "EXCLUDE_A_CLIENT_IDT";
		else if (property.equals("HISTORY_DAYS")) return "HISTORY_DAYS";
		else if (property.equals("TABLE_DESC")) return "TABLE_DESC";
		else if (property.equals("VIEW_TEXT")) return "VIEW_TXT";
		else if (property.equals("AUDIT_PURPOSE")) return "AUDIT_PURPOSE";
		else if (property.equals("REMARK")) return "REMARK";
		else if (property.equals("AUDIT_STARTDATE")) return "AUDIT_STARTDATE";
		else if (property.equals("AUDIT_ENDDATE")) return "AUDIT_ENDDATE";
		else if (property.equals("SYSTEMUSER_ID")) return "SYSTEMUSER_ID";
		else if (property.equals("TIMESTAMP")) return "TIMESTAMP";
		else if (property.equals("AUDITINSERT")) return "AUDIT_INSERT";
		else if (property.equals("AUDITUPDATE")) return "AUDIT_UPDATE";
		else if (property.equals("AUDITDELETE")) return "AUDIT_DELETE";
		else {
			// Matching is exact and case-sensitive, so a lower-case name throws here. A null
			// property fails earlier with a NullPointerException at the first equals.
			throw new IllegalArgumentException("Wrong property : " + property);
		}

	} // getDBColumnByProperty
	
	/*	private methods */
	private String getSQLSelectOneRecord() {
		// The 18 columns are listed in the order loadInfo reads them; the key is both column 1 and
		// the only placeholder.
		return " select A_TABLELIST_ID, TABLENAME, PROCESSED, A_TABLENAME, TABLE_DESC, HISTORY_DAYS, VIEW_TXT, EXCLUDE_A_CLIENT_IDT, DAYS_TO_KEEP, AUDIT_PURPOSE, REMARK, AUDIT_STARTDATE, AUDIT_ENDDATE, SYSTEMUSER_ID, TIMESTAMP, AUDIT_INSERT, AUDIT_UPDATE, AUDIT_DELETE  from A_TABLELIST  where A_TABLELIST_ID = ? ";
	}

	private static String getSQLSelectAll() {
		// Same column list as the single-row select, ending in an always-true condition for
		// getCollection to extend.
		return " select A_TABLELIST_ID, TABLENAME, PROCESSED, A_TABLENAME, TABLE_DESC, HISTORY_DAYS, VIEW_TXT, EXCLUDE_A_CLIENT_IDT, DAYS_TO_KEEP, AUDIT_PURPOSE, REMARK, AUDIT_STARTDATE, AUDIT_ENDDATE, SYSTEMUSER_ID, TIMESTAMP, AUDIT_INSERT, AUDIT_UPDATE, AUDIT_DELETE  from A_TABLELIST  where 0=0";
	}
	
	private static String getSQLInsert() {
		// This column order fixes the insert binding in createOrStore, with the key first;
		// getParams(18) supplies the value list for the 18 columns.
		return ( " insert into A_TABLELIST  (A_TABLELIST_ID, TABLENAME, PROCESSED, A_TABLENAME, TABLE_DESC, HISTORY_DAYS, VIEW_TXT, EXCLUDE_A_CLIENT_IDT, DAYS_TO_KEEP, AUDIT_PURPOSE, REMARK, AUDIT_STARTDATE, AUDIT_ENDDATE, SYSTEMUSER_ID, TIMESTAMP, AUDIT_INSERT, AUDIT_UPDATE, AUDIT_DELETE)  values ( " + getParams(18) + " )" );
	}
	
	private static String getSQLUpdate() {
		// The 17 assignments keep the insert order without the key, which moves to the last
		// placeholder, 18.
		return " update A_TABLELIST  set TABLENAME = ?, PROCESSED = ?, A_TABLENAME = ?, TABLE_DESC = ?, HISTORY_DAYS = ?, VIEW_TXT = ?, EXCLUDE_A_CLIENT_IDT= ?, DAYS_TO_KEEP = ?, AUDIT_PURPOSE = ?, REMARK = ?, AUDIT_STARTDATE = ?, AUDIT_ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, AUDIT_INSERT = ?, AUDIT_UPDATE = ?, AUDIT_DELETE = ?  where A_TABLELIST_ID = ? ";
	}
	
	private String getSQLDelete() {
		// The single placeholder is the row's key.
		return " delete from A_TABLELIST where A_TABLELIST_ID = ? ";
	}

}
