/*
 * Maps rows of MISTURNOVERSEGMENT to MISTurnoverSegment objects through JDBC, with each object's
 * descriptions kept in the MISTURNOVERSEGMENT_DESC table through a DescriptionObjectPDHelper. The
 * constructor keeps the injected helper and fills the inherited statement fields with fixed SQL,
 * and postConstruct binds the helper to its table once injection is done. Both getCollection and
 * loadInfo read the main columns and then load descriptions by ID. create and store share
 * createOrStore, which writes the main row before the descriptions so that both carry the same ID.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDMISTurnoverSegment
	extends PersistenceDelegate<MISTurnoverSegment> 
{
	/**
	 * Description helper shared by every load and store in this class; set once by constructor
	 * injection.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDMISTurnoverSegment(final DescriptionObjectPDHelper pdDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Spring calls this after construction and injection, so the helper is present when it
	 * receives the table name.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("MISTURNOVERSEGMENT_DESC");
	}

	/**
	 * The resource warning is suppressed because the connection is owned by Transaction and left
	 * open; only rs and stmt are closed.
	 */
	@SuppressWarnings("resource")
	@Override
	public List<MISTurnoverSegment> getCollection(SelectionCriteria sc)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<MISTurnoverSegment> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			// With criteria, the clause is joined to "where 0=0" with " AND " and its values are
			// bound; with none, every row is returned.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere ); 
			stmt = con.prepareStatement( sqlStatement );
			if (sqlWhere != null)
				doBindVariables( stmt, sc );
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; a 0 from the driver just starts an
			// empty list.
			al = new ArrayList<MISTurnoverSegment>( rs.getFetchSize() );
			while (rs.next()) {
				int index = 1;
				// index runs through the select list: 1 ID, 2 code, 3 user ID, 4 timestamp.
				long id = rs.getLong(index++);
				MISTurnoverSegment misturnoversegment = new MISTurnoverSegment( id );
				misturnoversegment.setCode(rs.getString(index++));
				misturnoversegment.setSystemUserID(rs.getLong(index++));
				misturnoversegment.setTimestamp(rs.getTimestamp(index++));
				// Each row costs one more description lookup, keyed by the ID read in column 1.
				misturnoversegment.setAllDescriptions( 
									pdDescriptionObject.loadDescriptions(misturnoversegment.getID()) );
				al.add( misturnoversegment );
			}
		} catch( Exception e ) {
			// Errors from the query or the description lookup are passed to the central handler
			// instead of being rethrown here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MISTurnoverSegment po)
			throws Exception
	{
		int index = 1;
		MISTurnoverSegment misturnoversegment = po;
		ResultSet rs = null;
		try {
			// The ID fills the single placeholder of the LOAD statement.
			stmt.setLong(index, (misturnoversegment.getID()));
			rs = stmt.executeQuery();
			// No matching row raises an SQLException with vendor code 1403, matching the code used
			// when an update finds no row.
			if (rs.next()) {
				// Column 1 repeats the known ID, so reading starts at column 2.
				index = 2;misturnoversegment.setCode( rs.getString(index++) );
				misturnoversegment.setSystemUserID( rs.getLong(index++) );
				misturnoversegment.setTimestamp( rs.getTimestamp(index++) );
				misturnoversegment.setAllDescriptions( 
						pdDescriptionObject.loadDescriptions(misturnoversegment.getID()) );

			}
			else
					throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close( rs );
		}
	}

	/**
	 * Create trace: parameters 1 new ID, 2 code, 3 sysUserID, 4 current time, matching
	 * getParams(4). Store trace: code, user and time at 1 to 3, then the ID at 4 for the WHERE
	 * clause. The new ID is returned on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
		throws Exception
	{
		long id = 0;
		int index = 1;
		MISTurnoverSegment misturnoversegment = (MISTurnoverSegment) po;
		if (createOperation) {
			try {
				// A lookup failure is rethrown as an SQLException with a localized message, so
				// nothing is inserted.
				id = getTableNextID( Transaction.getConnection(), "MISTURNOVERSEGMENT" );
			} catch( Exception ex ) {
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID"), ex );
			}
			// Setting the ID before binding lets the insert use it and lets storeDescriptions key
			// the new descriptions by it.
			misturnoversegment.setID( id );
			stmt.setLong( index, misturnoversegment.getID()); ++index;
		}
		stmt.setString( index, misturnoversegment.getCode()); ++index;
		stmt.setLong( index, sysUserID ); ++index;
		// The audit columns always get the caller's user ID and the current local time.
		stmt.setTimestamp( index, Timestamp.valueOf(LocalDateTime.now())); ++index;
		
		if( ! createOperation ) {
			stmt.setLong( index, po.getID());				++index;
		}

		int rows = stmt.executeUpdate();
		// An update touching no row reports the missing record with code 1403 and skips the
		// description write.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		
		// Runs after the main row is in place, for both create and store, under the same user ID.
		pdDescriptionObject.storeDescriptions(misturnoversegment.getID(), sysUserID, 
				misturnoversegment.getAllDescriptions() );
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, MISTurnoverSegment po, long sysUserID)
			throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MISTurnoverSegment po, long sysUserID)
			throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	//-------------- SQL generators --------------

	private static String getSQLSelectAll() {
		// The always-true "0=0" lets getCollection append criteria with " AND ".
		return "select MISTURNOVERSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP " +
		"from MISTURNOVERSEGMENT where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select MISTURNOVERSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP " +
		"from MISTURNOVERSEGMENT where MISTURNOVERSEGMENT_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into MISTURNOVERSEGMENT (MISTURNOVERSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams( 4 ) + " )";
	}

	private static String getSQLUpdate() {
		return "update MISTURNOVERSEGMENT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where MISTURNOVERSEGMENT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from MISTURNOVERSEGMENT where MISTURNOVERSEGMENT_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		// Locks the row with FOR UPDATE and returns only its audit columns.
		return "select SYSTEMUSER_ID, TIMESTAMP from MISTURNOVERSEGMENT where MISTURNOVERSEGMENT_ID = ? for update ";
	}

}
