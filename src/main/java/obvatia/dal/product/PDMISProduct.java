/*
 * Maps rows of MISPRODUCT to MISProduct objects through JDBC, keeping each object's descriptions
 * in a separate table through a DescriptionObjectPDHelper. The constructor stores the injected
 * helper and fills the inherited statement fields with fixed SQL; postConstruct then binds the
 * helper to the MISPRODUCT_DESC table. Reads load the main row and then the descriptions by the
 * same ID, and writes insert or update the main row first and then store the descriptions under
 * that ID. create and store share createOrStore, whose parameter order follows the insert and
 * update texts.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.MISProduct;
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
public class PDMISProduct
	extends PersistenceDelegate<MISProduct> 
{
	/**
	 * Helper that loads and stores the description rows; injected once through the constructor.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDMISProduct(final DescriptionObjectPDHelper pdDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Runs after injection, so the helper already exists when it is given its description table
	 * name.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("MISPRODUCT_DESC");
	}

	/**
	 * The resource warning is suppressed because the connection belongs to Transaction; only rs
	 * and stmt are closed here.
	 */
	@SuppressWarnings("resource")
	@Override
	public List<MISProduct> getCollection(SelectionCriteria sc)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<MISProduct> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			// The base query ends in "where 0=0", so a criteria clause is appended with " AND "; a
			// null clause selects every row and binds nothing.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere ); 
			stmt = con.prepareStatement( sqlStatement );
			if (sqlWhere != null)
				doBindVariables( stmt, sc );
			rs = stmt.executeQuery();
			al = new ArrayList<MISProduct>( rs.getFetchSize() );
			while (rs.next()) {
				int index = 1;
				// index walks the select list in order: 1 ID, 2 code, 3 user ID, 4 timestamp.
				long id = rs.getLong(index++);
				MISProduct misproduct = new MISProduct( id );
				misproduct.setCode(rs.getString(index++));
				misproduct.setSystemUserID(rs.getLong(index++));
				misproduct.setTimestamp(rs.getTimestamp(index++));
				// Descriptions are fetched with one extra call per row, keyed by the ID just read.
				misproduct.setAllDescriptions( 
									pdDescriptionObject.loadDescriptions(misproduct.getID()) );
				al.add( misproduct );
			}
		} catch( Exception e ) {
			// Any failure, including one from the description lookup, goes to the central handler
			// rather than being rethrown here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MISProduct po)
			throws Exception
	{
		int index = 1;
		MISProduct misproduct = po;
		ResultSet rs = null;
		try {
			// The single LOAD placeholder takes the object's ID.
			stmt.setLong(index, (misproduct.getID()));
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403, the same code used when
			// an update finds no row.
			if (rs.next()) {
				// Column 1 is the ID already on the object, so reading begins at column 2.
				index = 2;misproduct.setCode( rs.getString(index++) );
				misproduct.setSystemUserID( rs.getLong(index++) );
				misproduct.setTimestamp( rs.getTimestamp(index++) );
				// Descriptions are loaded only once the main row has been found.
				misproduct.setAllDescriptions( 
						pdDescriptionObject.loadDescriptions(misproduct.getID()) );

			}
			else
					throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close( rs );
		}
	}

	/**
	 * Insert binds 1 ID, 2 code, 3 sysUserID, 4 current time, matching getParams(4); update binds
	 * code, user and time at 1 to 3 and the ID at 4 for the WHERE clause. Returns the new ID on
	 * create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
		throws Exception
	{
		long id = 0;
		int index = 1;
		MISProduct misproduct = (MISProduct) po;
		if (createOperation) {
			try {
				id = getTableNextID( Transaction.getConnection(), "MISPRODUCT" );
			} catch( Exception ex ) {
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID"), ex );
			}
			// The ID set here is used twice: the insert binds it, and storeDescriptions below keys
			// the descriptions by it.
			misproduct.setID( id );
			stmt.setLong( index, misproduct.getID()); ++index;
		}
		stmt.setString( index, misproduct.getCode()); ++index;
		stmt.setLong( index, sysUserID ); ++index;
		// The audit columns use the caller's user ID and the current local time, not the object's
		// stored values.
		stmt.setTimestamp( index, Timestamp.valueOf(LocalDateTime.now())); ++index;
		
		if( ! createOperation ) {
			stmt.setLong( index, po.getID());				++index;
		}

		int rows = stmt.executeUpdate();
		// Throwing here also skips storeDescriptions, so no descriptions are written for a missing
		// row.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		
		// Runs only after the main row was written, for both create and store, with the same user
		// ID.
		pdDescriptionObject.storeDescriptions(misproduct.getID(), sysUserID, 
				misproduct.getAllDescriptions() );
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, MISProduct po, long sysUserID)
			throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MISProduct po, long sysUserID)
			throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	//-------------- SQL generators --------------

	private static String getSQLSelectAll() {
		// The always-true "0=0" lets getCollection append criteria with " AND ".
		return "select MISPRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP " +
		"from MISPRODUCT where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select MISPRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP " +
		"from MISPRODUCT where MISPRODUCT_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into MISPRODUCT (MISPRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams( 4 ) + " )";
	}

	private static String getSQLUpdate() {
		return "update MISPRODUCT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where MISPRODUCT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from MISPRODUCT where MISPRODUCT_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		// Locks the row with FOR UPDATE and returns only its audit columns.
		return "select SYSTEMUSER_ID, TIMESTAMP from MISPRODUCT where MISPRODUCT_ID = ? for update ";
	}

}
