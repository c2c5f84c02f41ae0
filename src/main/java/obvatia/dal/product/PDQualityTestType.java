/*
 * Persists QualityTestType objects in the QUALITYTESTTYPE table, with their per-language
 * descriptions handled by an injected DescriptionObjectPDHelper that postConstruct binds to
 * QUALITYTESTTYPE_DESC. Reads, inserts and updates follow the column order of the SQL builders,
 * and every insert or update also writes the descriptions. The before-create, before-store and
 * before-remove hooks manage the DEFAULTTEST flag: making a type default clears the flag on all
 * rows first, the first type created is made default, and removing the default promotes another
 * row. Extra queries count types and list active types that are linked to no business unit.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.QualityTestType;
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
public class PDQualityTestType extends PersistenceDelegate<QualityTestType> {
    
    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    @Autowired
    public PDQualityTestType( final DescriptionObjectPDHelper pdDescriptionObject ) {

        this.pdDescriptionObject = pdDescriptionObject;

        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }
    
    @PostConstruct
    public void postConstruct() {
        
        // Binds the helper to the QUALITYTESTTYPE_DESC table; this runs after construction, once
        // the injected helper is set.
        pdDescriptionObject.initialize( "QUALITYTESTTYPE_DESC" );
    }

    /**
     * Loads types matching the criteria, each with all its descriptions, in whatever order the
     * database returns because no ORDER BY is added. Exceptions go to
     * ExceptionHandlerServer.handle, and the result set and statement are always closed.
     */
    @Override
	public List<QualityTestType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<QualityTestType> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere!=null){
			    // The select-all string already ends in "where 0=0", so criteria are joined with
			    // AND and need no WHERE keyword.
			    sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere!=null){
			    doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<QualityTestType>(rs.getFetchSize());
			while (rs.next()) {
				// Column order is ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID,
				// TIMESTAMP, so reading resumes at column 2.
				final long id = rs.getLong(1);
				int index = 1;
				index++;
				final QualityTestType qualitytesttype = new QualityTestType(id);
				qualitytesttype.setCode(rs.getString(index++));
				qualitytesttype.setDefaultTest("Y".equals(rs.getString(index++)));
				qualitytesttype.setActive("Y".equals(rs.getString(index++)));
				qualitytesttype.setLegacyCode(rs.getString(index++));
				qualitytesttype.setSystemUserID(rs.getLong(index++));
				qualitytesttype.setTimestamp(rs.getTimestamp(index++));
				// This issues one extra description lookup per row, keyed by the row's ID.
				qualitytesttype.setAllDescriptions( pdDescriptionObject.loadDescriptions( id ) );
				al.add(qualitytesttype);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Fills the given object from the LOAD query and then loads its descriptions. A missing row
     * throws an SQLException with vendor code 1403 before any field or description is touched.
     */
    @Override
	public void loadInfo(PreparedStatement stmt, QualityTestType po) throws Exception {
		int index = 1;
		final QualityTestType qualitytesttype = po;
		ResultSet rs = null;
		try {
			stmt.setLong(1, qualitytesttype.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			index = 2;
			qualitytesttype.setCode(rs.getString(index++));
			qualitytesttype.setDefaultTest("Y".equals(rs.getString(index++)));
			qualitytesttype.setActive("Y".equals(rs.getString(index++)));
			qualitytesttype.setLegacyCode(rs.getString(index++));
			qualitytesttype.setSystemUserID(rs.getLong(index++));
			qualitytesttype.setTimestamp(rs.getTimestamp(index++));
			qualitytesttype.setAllDescriptions( pdDescriptionObject.loadDescriptions( qualitytesttype.getID() ) );
			
		}
		finally {
			DbUtils.close(rs);
    	}
    }

	/**
	 * For create, the new ID goes to placeholder 1, and code, default flag, active flag, legacy
	 * code, user and time go to 2 through 7, the insert's seven placeholders. For store, those six
	 * go to 1 through 6 and the ID goes to 7, the update's WHERE. Descriptions are stored only
	 * after the row write succeeds, using getID(), which on create already holds the new ID set
	 * above.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		final QualityTestType qualitytesttype = (QualityTestType)po;
		if (createOperation) {
    	    try {
        		id = this.getTableNextID(Transaction.getConnection(), "QUALITYTESTTYPE" );
        	}
            catch (Exception ex) {
            	throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
        	}
        	qualitytesttype.setID(id);
			stmt.setLong(1, qualitytesttype.getID());
			index++;
		}
	stmt.setString(index++, qualitytesttype.getCode());
	stmt.setString(index++, qualitytesttype.isDefaultTest()?"Y":"N");
	stmt.setString(index++, qualitytesttype.isActive()?"Y":"N");
	stmt.setString(index++, qualitytesttype.getLegacyCode());
	stmt.setLong(index++, sysUserID);
	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that updated no row throws here, so its descriptions are not written.
		if (!createOperation && rows == 0) {
		    throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions( qualitytesttype.getID(), sysUserID, qualitytesttype.getAllDescriptions() );
		return id;
	}

    @Override
	public long create(PreparedStatement stmt, QualityTestType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

    @Override
	public void store(PreparedStatement stmt, QualityTestType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * If the new type is default, the default flag is cleared on every existing row, leaving the
	 * new type as the only one marked default. Otherwise, if the table is still empty, the new
	 * type is made default, so the first type created is always the default.
	 */
	@Override
	protected void actionsBeforeCreatePO(QualityTestType obj) throws ServerArchipelException{
		final QualityTestType qualitytesttype = obj;
		if(qualitytesttype.isDefaultTest()){
			updateQualityTests();
		}
		else if(this.countQualityTestTypes() == 0){
			qualitytesttype.setDefaultTest(true);
		}
	}
	/**
	 * Marking a type default clears the flag on all rows, this one included, so the only 'Y' left
	 * is whatever this object's own update writes.
	 */
	@Override
	protected void actionsBeforeStorePO(QualityTestType obj) throws ServerArchipelException{
		final QualityTestType qualitytesttype = obj;
		if(qualitytesttype.isDefaultTest()){
			updateQualityTests();
		}
	}
	@Override
	protected void actionsBeforeRemovePO(final long id) throws ServerArchipelException{
		//if this is the default test we have to find other to set as default 
		final QualityTestType qualitytesttype = new QualityTestType(id);
		// Reads the stored row to find out whether the type being removed is the current default.
		loadInfo(qualitytesttype);

		// The count still includes the row being removed. With only that row left the count is 1,
		// and the update below matches nothing, because that row already holds 'Y'.
		if (qualitytesttype.isDefaultTest() && (countQualityTestTypes() > 0)) {
			PreparedStatement stmt = null;
			Connection conn = null;
			try {
				conn  = Transaction.getConnection();


				// rownum = 1 limits the promotion to one row among those not already default. With
				// no ORDER BY, this query does not determine which row is picked. Rows whose flag
				// is NULL fail the != test and are never picked.
				final String sqlStatement = "update qualitytesttype " +
										"set defaulttest = 'Y', systemuser_id=?, timestamp=? " + 
										"where rownum = 1 and defaulttest != 'Y' ";
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setObject(1, Long.valueOf(getSysUserID()));
				stmt.setObject(2,Timestamp.valueOf(LocalDateTime.now()));

				stmt.executeUpdate();
					
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
			finally{
        		DbUtils.close(stmt);
			}
		}
	}
	/**
	 * Only "code" and "legacyCode" map to columns; any other name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(final String property) {
		if (property.equals("code")) {
			return "QUALITYTESTTYPE.CODE";
		}
		else if (property.equals("legacyCode")) {
			return "QUALITYTESTTYPE.LEGACYCODE";
		}
		else {
			throw new IllegalArgumentException("Wrong column property" + property);
		}
	}
	private static String getSQLSelectAll() {
		return "select QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where 0=0"; //NOI18N
	}
	private static String getSQLSelectOneRecord() {
		return "select QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ?"; //NOI18N
	}
	private static String getSQLInsert() {
		return "insert into QUALITYTESTTYPE (QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(7) + " )";	//NOI18N
	}
	private static String getSQLUpdate() {
		return "update QUALITYTESTTYPE set CODE = ?, DEFAULTTEST = ?, ACTIVE = ?, LEGACYCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where QUALITYTESTTYPE_ID = ? "; //NOI18N
	}
	private static String getSQLDelete() {
		return "delete from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ? "; //NOI18N
	}
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ? for update "; //NOI18N
	}
	
	/**
	 * Sets DEFAULTTEST to 'N' on every row, since there is no WHERE clause, and stamps each row
	 * with the session's user ID and the current time. Errors go to ExceptionHandlerServer.handle,
	 * and the statement is always closed.
	 */
	protected void updateQualityTests() throws ServerArchipelException{
		PreparedStatement stmt = null;
		Connection conn = null;
		@SuppressWarnings("unused")
		long sysUserID = 0;
		@SuppressWarnings("unused")
		long id = -1; 

		try {
			conn  = Transaction.getConnection();
				
				String sqlStatement=	"update qualitytesttype set defaulttest='N', " +
											"systemuser_id=?, timestamp=? ";
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setObject(1, Long.valueOf(getSysUserID()));
				stmt.setObject(2, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
				

		}
		catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
		}
		finally{
        	DbUtils.close(stmt);
		}
	}

	/**
	 * Counts all rows, active or not. The result stays 0 unless a row with a non-null count is
	 * read.
	 */
	public int countQualityTestTypes() throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try{
			final String sqlStatement = "select count(1) from qualitytesttype ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
				if (rs.wasNull()) {
					result = 0;
				}
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	
	/**
	 * Counts the links between the given type and business units other than the session's current
	 * one. For example, a type linked to units 1 and 2 gives 1 when the session is in unit 1.
	 */
	public int countQualityTestTypesPerBU(final long qtt_ID) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try{			
			final String sqlStatement = "select count(qtt.qualitytesttype_id) "+
										"from qualitytesttype qtt, qualitytesttypeperbu qttb " + 
										" where qtt.qualitytesttype_id = qttb.qualitytesttype_id "+
										"      and qtt.qualitytesttype_id = ? "+
										"      and qttb.businessunit_id <> ? ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, qtt_ID);
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
				if (rs.wasNull()) {
					result = 0;
				}
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	

	/**
	 * The language ID is a long concatenated into the SQL text rather than bound. The scalar
	 * subquery returns that language's description, or NULL if there is none. Only active types
	 * with no row at all in qualitytesttypeperbu are listed, sorted by code.
	 */
	private String getSQLAllQualityTestTypes(final long languageID){


		return "select qtt.qualitytesttype_id, qtt.CODE, qtt.active, qtt.legacycode, qtt.defaulttest, " +
				"      (select DESCRIPTION " +
				"          from QUALITYTESTTYPE_DESC " +
				"             where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id " +
				"                   and LANGUAGE_ID = "+languageID+" ) " +
				"  from QUALITYTESTTYPE qtt " +
				"where qtt.active = 'Y' and not exists (select (1) from qualitytesttypeperbu qttb where " +
				"                                        qtt.qualitytesttype_id = qttb.qualitytesttype_id) " +
				" order by qtt.code ";
	}
	/**
	 * Reads columns in the order id, code, active, legacycode, defaulttest, description, which
	 * differs from getCollection's order. It attaches only the current-language description
	 * instead of loading all descriptions through the helper.
	 */
	public List<QualityTestType> loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		List<QualityTestType> al = null;
		try {
			final String loadAll = getSQLAllQualityTestTypes(getSession().getCurrentLanguage().getID());
			final String sqlStatement = loadAll;
			stmtLoadAll = con.prepareStatement(sqlStatement);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<QualityTestType>();
			while (rs.next()) {
				int index = 1;
				final long id1 = rs.getLong(index++);
				final QualityTestType qtt = new QualityTestType(id1);

				qtt.setCode(rs.getString(index++));
				qtt.setActive("Y".equals(rs.getString(index++)));
				qtt.setLegacyCode(rs.getString(index++));
				qtt.setDefaultTest("Y".equals(rs.getString(index++)));
				// The description text is null when the type has none for the session's language.
				qtt.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(index++)));
				al.add(qtt);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}
	
}
