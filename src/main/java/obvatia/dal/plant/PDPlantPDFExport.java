/*
 * Reads and writes PLANTPDFEXPORT rows, which hold, for each plant and numbered report, whether
 * the report is exported as PDF, using the connection returned by Transaction.getConnection(). A
 * row has no ID column of its own: plant ID, report number and keyword file format together pick
 * it out, and each PlantPDFExport object uses the plant ID as its ID. The constructor gives
 * PDPOChild the insert, update and delete SQL. create and store bind parameters on a statement the
 * caller prepares from that SQL, while loadAll, getCollection and load run their own queries.
 * getDBColumnByProperty maps two property names to columns of the alias p used in getCollection's
 * query.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantPDFExport;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
public class PDPlantPDFExport extends PDPOChild<PlantPDFExport> {
	/**
	 * Both queries are built once, when the class loads. This LOAD is a private static field,
	 * separate from any inherited field of that name, and it is the one load uses.
	 */
	private static final String loadAll = getSQLSelectAll();
	private static final String LOAD = getSQLSelectOneRecord();

	public PDPlantPDFExport() {
		super( getSQLInsert(), getSQLUpdate(), getSQLDelete() );
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList loadAll( long parentID ) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			stmtLoadAll = con.prepareStatement( loadAll );
			stmtLoadAll.setLong( 1, parentID );
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			while ( rs.next() ) {
				long id = rs.getLong( 1 );
				int index = 1;
				// Column 1 was already read as the ID, so index moves to 2 before the remaining
				// columns are read in getSQLSelectAll order.
				index++;
				PlantPDFExport plantpdfexport = new PlantPDFExport( id );
				plantpdfexport.setReportNumber( rs.getLong( index++ ) );
				plantpdfexport.setReportName( rs.getString( index++ ) );
				plantpdfexport.setExportPDF( "Y".equals( rs.getString( index++ ) ) );
				plantpdfexport.setSystemUserID( rs.getLong( index++ ) );
				plantpdfexport.setTimestamp( rs.getTimestamp( index++ ) );
				plantpdfexport.setKeywordFileFormat( rs.getInt( index++ ) );
				al.add( plantpdfexport );
			}
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			try {
				DbUtils.close( rs );
				if ( stmtLoadAll != null ) stmtLoadAll.close();
			} catch ( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}
		return al;
	}

	/**
	 * Runs a filtered query across plants, sorted by report name. When getSQLWhere gives null, no
	 * WHERE is added and nothing is bound; otherwise the WHERE text and the bound values come from
	 * the same SelectionCriteria. This query selects the name before the number, unlike
	 * getSQLSelectAll, and reads no user or timestamp. The fetch size only sets the list's
	 * starting capacity.
	 */
	@Override
	public List<PlantPDFExport> getCollection( SelectionCriteria sc ) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PlantPDFExport> al = null;
		String sqlWhere = null;
		try {
			String sqlStatement = "select p.plant_id, p.reportname,p.REPORTNUMBER, p.exportpdf, keywordfileformat\n" + "from PLANTPDFEXPORT p ";
			sqlWhere = getSQLWhere( sc );
			if ( sqlWhere != null ) sqlStatement = sqlStatement.concat( "WHERE " + sqlWhere );
			sqlStatement = sqlStatement.concat( " ORDER BY p.reportname" );
			stmt = con.prepareStatement( sqlStatement );
			if ( sqlWhere != null ) doBindVariables( stmt, sc );
			int idx = 1;

			rs = stmt.executeQuery();
			al = new ArrayList<PlantPDFExport>( rs.getFetchSize() );
			while ( rs.next() ) {
				idx = 1;
				long id = rs.getLong( idx++ );
				PlantPDFExport plantpdfexport = new PlantPDFExport( id );
				// The plant ID fills both the object's ID and a Plant reference that holds only
				// that ID.
				plantpdfexport.setPlant( new Plant( id ) );
				plantpdfexport.setReportName( rs.getString( idx++ ) );
				plantpdfexport.setReportNumber( rs.getLong( idx++ ) );
				plantpdfexport.setExportPDF( "Y".equals( rs.getString( idx++ ) ) );
				plantpdfexport.setKeywordFileFormat( rs.getInt( idx++ ) );
				al.add( plantpdfexport );
			}
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
		return al;
	}

	/**
	 * Looks up one row by its full key, so the object's ID (the plant ID), report number and
	 * keyword file format must all be set first. If no row is found, an SQLException with vendor
	 * code 1403 goes to the handler. Otherwise the key fields are read back unchanged, along with
	 * the name, flag, user and timestamp.
	 */
	@Override
	public void load( PlantPDFExport po ) throws ServerArchipelException {
		int index = 1;
		PlantPDFExport plantpdfexport = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement( LOAD );
			stmt.setLong( 1, plantpdfexport.getID() );
			stmt.setLong( 2, plantpdfexport.getReportNumber() );
			stmt.setInt( 3, plantpdfexport.getKeywordFileFormat() );
			index++;
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				throw new SQLException( "", "", 1403 );
			}
			index = 2;
			plantpdfexport.setReportNumber( rs.getLong( index++ ) );
			plantpdfexport.setReportName( rs.getString( index++ ) );
			plantpdfexport.setExportPDF( "Y".equals( rs.getString( index++ ) ) );
			plantpdfexport.setSystemUserID( rs.getLong( index++ ) );
			plantpdfexport.setTimestamp( rs.getTimestamp( index++ ) );
			plantpdfexport.setKeywordFileFormat( rs.getInt( index++ ) );
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			try {
				DbUtils.close( rs, stmt );
			} catch ( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}
	}

	/**
	 * Binds values to a statement prepared from the insert or update SQL. For an insert,
	 * parameters 1 to 3 take plant, report number and name, parameter 7 takes the file format, and
	 * index jumps to 4 for flag, user and timestamp, matching getSQLInsert's column list. For an
	 * update, index starts at 1 for the three SET values, and parameters 4 to 6 then take the key.
	 * An update changes only the flag, user and timestamp; the name is written only on insert.
	 * parentID, which also becomes the object's ID, is returned in both cases.
	 */
	private long createOrStore( PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation ) throws SQLException {
		long id = parentID;
		PlantPDFExport plantpdfexport = ( PlantPDFExport ) po;
		int index = 1;
		if ( createOperation ) {
			plantpdfexport.setID( id );
			stmt.setLong( 1, parentID );
			stmt.setLong( 2, plantpdfexport.getReportNumber() );
			stmt.setString( 3, plantpdfexport.getReportName() );
			stmt.setInt( 7, plantpdfexport.getKeywordFileFormat() );
			index = 4;
		}
		stmt.setString( index++, plantpdfexport.isExportPDF() ? "Y" : "N" );
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );
		if ( !createOperation ) {
			stmt.setLong( index++, parentID );
			stmt.setLong( index++, plantpdfexport.getReportNumber() );
			stmt.setInt( index++, plantpdfexport.getKeywordFileFormat() );
		}
		int rows = stmt.executeUpdate();
		// No updated rows means no row has this key, which is raised as an SQLException with
		// vendor code 1403.
		if ( !createOperation && rows == 0 ) {
			throw new SQLException( "", "", 1403 );
		}
		return id;
	}

	@Override
	public long create( PreparedStatement stmt, long parentID, PlantPDFExport po, long sysUserID ) throws SQLException {
		return createOrStore( stmt, parentID, po, sysUserID, true );
	}

	@Override
	public void store( PreparedStatement stmt, long parentID, PlantPDFExport po, long sysUserID ) throws SQLException {
		createOrStore( stmt, parentID, po, sysUserID, false );
	}

	@Override
	public long getParentID( PersistentObject po ) {
		PlantPDFExport plantpdfexport = ( PlantPDFExport ) po;
		return -1;
	}

	private static String getSQLSelectAll() {
		return " select PLANT_ID, REPORTNUMBER, REPORTNAME, EXPORTPDF, SYSTEMUSER_ID, TIMESTAMP, KEYWORDFILEFORMAT " + " from PLANTPDFEXPORT " + " where PLANT_ID = ? ";
	}

	private static String getSQLSelectOneRecord() {
		return " select PLANT_ID, REPORTNUMBER, REPORTNAME, EXPORTPDF, SYSTEMUSER_ID, TIMESTAMP, KEYWORDFILEFORMAT " + " from PLANTPDFEXPORT " + " where PLANT_ID = ? and REPORTNUMBER = ? and KEYWORDFILEFORMAT = ? ";
	}

	private static String getSQLInsert() {
		return " insert into PLANTPDFEXPORT " + " (PLANT_ID, REPORTNUMBER, REPORTNAME, EXPORTPDF, SYSTEMUSER_ID, TIMESTAMP, KEYWORDFILEFORMAT ) " + " values ( " + getParams( 7 ) + " )";
	}

	private static String getSQLUpdate() {
		return " update PLANTPDFEXPORT " + " set  EXPORTPDF = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" + " where PLANT_ID = ? and REPORTNUMBER = ? and KEYWORDFILEFORMAT = ? ";
	}

	/**
	 * The delete binds only PLANT_ID, so it removes every export row of that plant, whatever its
	 * report number or file format.
	 */
	private static String getSQLDelete() {
		return " delete from PLANTPDFEXPORT where PLANT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from PLANTPDFEXPORT where PLANT_ID = ? for update ";
	}

	/**
	 * Only plant_id and keywordfileformat are accepted, matched case-sensitively; any other
	 * property throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty( String property ) {
		if ( property.equals( "plant_id" ) ) return "p.plant_id";
		else if ( property.equals( "keywordfileformat" ) ) return "p.keywordfileformat";
		throw new IllegalArgumentException( "Wrong property : " + property );
	}

}
