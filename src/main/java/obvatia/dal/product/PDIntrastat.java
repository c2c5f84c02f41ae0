/*
 * Maps rows of the INTRASTAT table to Intrastat objects and back through JDBC. The constructor
 * fills the inherited statement fields with fixed SQL for insert, update, delete, single-row load
 * and row locking, while getCollection builds its own query from SelectionCriteria. create and
 * store both go through createOrStore, which binds parameters in the same column order as those
 * SQL texts, and loadInfo fills an existing object by its ID. Connections come from Transaction
 * and are not closed in this class; only result sets and statements are.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Intrastat;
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
public class PDIntrastat extends PersistenceDelegate<Intrastat> {

	/**
	 * The SQL texts are constant, so they are built once here and kept in the inherited fields for
	 * the base class's create, store, remove, load and lock calls.
	 */
	public PDIntrastat() {
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * The resource warning is suppressed because the connection belongs to Transaction and stays
	 * open; only rs and stmt are closed in the finally block.
	 */
	@SuppressWarnings("resource")
	@Override
	public List<Intrastat> getCollection(SelectionCriteria sc)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Intrastat> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			// getSQLSelectAll ends in "where 0=0", so any criteria clause can be appended with "
			// AND "; a null clause returns every row and binds nothing.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere ); 
			stmt = con.prepareStatement( sqlStatement );
			if (sqlWhere != null)
				doBindVariables( stmt, sc );
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; if the driver reports 0 the list simply
			// grows as rows arrive.
			al = new ArrayList<Intrastat>( rs.getFetchSize() );
			while (rs.next()) {
				// Column positions follow getSQLSelectAll: 1 ID, 2 number, 3 description, 4 user
				// ID, 5 timestamp.
				Intrastat intrastat = new Intrastat( rs.getLong(1) );
				intrastat.setIntrastatNumber(rs.getLong(2));
				intrastat.setDescription(rs.getString(3));
				intrastat.setSystemUserID(rs.getLong(4));
				intrastat.setTimestamp(rs.getTimestamp(5));
				al.add( intrastat );
			}
		} catch( Exception e ) {
			// Any failure while preparing, binding or reading goes to the central handler instead
			// of being rethrown from here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Intrastat po)
			throws Exception
	{
		int index = 1;
		Intrastat intrastat = po;
		ResultSet rs = null;
		try {
			// The LOAD statement has one placeholder, the ID already on the object.
			stmt.setLong(index, (intrastat.getID()));
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403, the same code
			// createOrStore uses when an update finds no row.
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the ID the object already holds.
				index = 2;intrastat.setIntrastatNumber( rs.getLong(index++) );
				intrastat.setDescription( rs.getString(index++) );
				intrastat.setSystemUserID( rs.getLong(index++) );
				intrastat.setTimestamp( rs.getTimestamp(index++) );

			}
			else
					throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close( rs );
		}
	}

	/**
	 * Shared body of create and store. Insert trace: 1 new ID, 2 number, 3 description, 4
	 * sysUserID, 5 current time, matching getParams(5). Update skips the ID at first, so 1 number,
	 * 2 description, 3 sysUserID, 4 time, and the ID lands at 5 for the WHERE clause. Returns the
	 * new ID on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
		throws Exception
	{
		long id = 0;
		int index = 1;
		Intrastat intrastat = (Intrastat) po;
		if (createOperation) {
			try {
				// The new ID is set on the object before binding so the caller holds the key after
				// the insert; a lookup failure becomes an SQLException with a localized message.
				id = getTableNextID( Transaction.getConnection(), "INTRASTAT" );
			} catch( Exception ex ) {
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID"), ex );
			}
			intrastat.setID( id );
			stmt.setLong( index, intrastat.getID()); ++index;
		}
		stmt.setLong( index, intrastat.getIntrastatNumber() ); ++index;
		stmt.setString( index, intrastat.getDescription()); ++index;
		// The audit columns take the passed-in user and the current local time, not the values
		// already on the object.
		stmt.setLong( index, sysUserID ); ++index;
		stmt.setTimestamp( index, Timestamp.valueOf(LocalDateTime.now())); ++index;
		
		if( ! createOperation ) {
			stmt.setLong( index, po.getID());				++index;
		}

		int rows = stmt.executeUpdate();
		// An update that changes no row means the record no longer exists and is reported with
		// code 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, Intrastat po, long sysUserID)
			throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Intrastat po, long sysUserID)
			throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	//-------------- SQL generators --------------

	private static String getSQLSelectAll() {
		// The always-true "0=0" lets getCollection append criteria with " AND ".
		return "select INTRASTAT_ID, INTRASTATNUMBER, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from INTRASTAT where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select INTRASTAT_ID, INTRASTATNUMBER, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from INTRASTAT where INTRASTAT_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into INTRASTAT (INTRASTAT_ID, INTRASTATNUMBER, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams( 5 ) + " )";
	}

	private static String getSQLUpdate() {
		return "update INTRASTAT set INTRASTATNUMBER = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where INTRASTAT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from INTRASTAT where INTRASTAT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks the row with FOR UPDATE and returns only its audit columns.
		return "select SYSTEMUSER_ID, TIMESTAMP from INTRASTAT where INTRASTAT_ID = ? for update ";
	}

}
