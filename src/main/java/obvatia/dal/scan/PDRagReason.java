/*
 * Persists rag reasons to the RAGREASON table and keeps their related data in step. The
 * constructor fixes the insert, update, load and delete statements, and createOrStore and loadInfo
 * must follow their parameter order. getCollection builds its own query from a SelectionCriteria:
 * it strips the special filter conditions and binds their values after the generic ones. After
 * each create or store, actionsAfterStorePO clears the lost-items and undo-receive-PO flags on
 * other rows, runs a dialog-linking procedure, saves the invoice line subtype and business units,
 * and recomputes FILTERBYBU. Before a removal the default undo-receive-PO flag is handed to
 * another row, and descriptions go through a helper tied to RAGREASON_DESC.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RagReasonIlSubType;
import obvatia.bl.scan.BusinessUnitPerRagReason;
import obvatia.bl.scan.RagReason;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDRagReasonIlSubType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDRagReason extends PersistenceDelegate<RagReason> 
{

	/**
	 * Per-language description helper; postConstruct binds it to RAGREASON_DESC, and the load
	 * paths and createOrStore use it to read and save descriptions keyed by rag reason id.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private PDRagReasonIlSubType pdRagReasonIlSubType;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Autowired
	public PDRagReason(DescriptionObjectPDHelper pdDescriptionObject) 
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// The fourteen placeholders take the id first and then the thirteen data columns;
		// createOrStore binds in exactly this order, so adding a column means changing CREATE,
		// STORE, LOAD and that method together.
		CREATE = "insert into RAGREASON (ragreason_id, code, active, chargeresidualvalue, systemuser_id, timestamp, allowreissue, processlostitems, defaultreasonundoreceivepo, chargeresidualinsurance, orcontentsitems, bypasscustomerinsurance,filterbybu, AUTORAG) values (" +
				 getParams(14)+
				 ")";

		// Same thirteen data columns as CREATE in the same order, with the id moved to the last
		// placeholder so createOrStore can bind it after the data when updating.
		STORE = "update RAGREASON set code = ?, active = ?, chargeresidualvalue = ?, systemuser_id = ?, " +
				" timestamp = ?, allowreissue = ?, processlostitems = ?, defaultreasonundoreceivepo = ?, chargeresidualinsurance = ?, orcontentsitems = ?, bypasscustomerinsurance= ?, filterbybu = ?, AUTORAG = ? where ragreason_id = ?";
		// loadInfo reads this column list by position: id, code, then the flags, ending with
		// FILTERBYBU and AUTORAG.
		LOAD = "select ragreason_id, code, active, chargeresidualvalue, systemuser_id, timestamp, allowreissue, processlostitems, defaultreasonundoreceivepo, chargeresidualinsurance, orcontentsitems, bypasscustomerinsurance, filterbybu, AUTORAG" +
				" from RAGREASON where ragreason_id = ? ";
		REMOVE = "delete from RAGREASON where ragreason_id = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Runs once after injection, so the helper targets the description table before any load
		// or store reaches it.
		pdDescriptionObject.initialize("RAGREASON_DESC");
	}

	/**
	 * Builds the list query in layers: fixed RAGREASON columns, the generic WHERE from the
	 * criteria, then the dialog, customer and business-unit filters. The conditions for those
	 * filters are removed from the caller's SelectionCriteria, so the criteria object is changed
	 * by this call.
	 */
	@Override
	public List<RagReason> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RagReason> al = null;
		int idx = 1;
		boolean filterForDialog = false;
		boolean filterForCustomerRagReason = false;
		boolean filterForCurrentBU = false;
		String dialogCode = null;
		long customerIDRagReason = -1L;
		long currentBUID = -1L;
		boolean loadDescriptions = true;

		// A Boolean true under doNotLoadDescriptions switches loadDescriptions off, and that
		// condition is taken out so getSQLWhere never turns it into a column test.
		if(sc != null) {
			SelectionCriteria.ConditionObject co = sc
					.getConditionForField("doNotLoadDescriptions");

			if(co != null && co.getValue() instanceof Boolean) {
				if (((Boolean) co.getValue()).booleanValue()) {
					loadDescriptions = false;
				}
			}
			sc.removeCondition(co);
		}

		try 
		{
			// Each special condition is read and then removed, so getSQLWhere and getNoConditions
			// see only ordinary column conditions; these values are bound by hand further down.
			if (sc != null && sc.getConditionForField("filterForDialog") != null) 
			{
				filterForDialog = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForDialog");
				dialogCode = (String) co.getValue();
				sc.removeCondition(sc.getConditionForField("filterForDialog"));
			}
			
			if (sc != null && sc.getConditionForField("filterForCustomerRagReason") != null) 
			{
				filterForCustomerRagReason = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForCustomerRagReason");
				// The value must be a Long; any other type fails the cast and ends in the
				// exception handler.
				customerIDRagReason = ((Long) co.getValue()).longValue();
							
				sc.removeCondition(sc.getConditionForField("filterForCustomerRagReason"));
			}
			
			if (sc != null && sc.getConditionForField("FILTERFORBU") != null) 
			{
				filterForCurrentBU = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("FILTERFORBU");
				currentBUID = ((Long) co.getValue()).longValue();			
				sc.removeCondition(sc.getConditionForField("FILTERFORBU"));
			}


			// When loadDescriptions is false, a description sub-select for the session language is
			// appended as an extra column after AUTORAG, so the positional reads in the loop are
			// unaffected.
			String sqlStatement = "SELECT RR.RAGREASON_ID,RR.CODE,RR.ACTIVE,RR.CHARGERESIDUALVALUE, RR.SYSTEMUSER_ID, RR.TIMESTAMP, RR.ALLOWREISSUE, RR.PROCESSLOSTITEMS, RR.DEFAULTREASONUNDORECEIVEPO, RR.CHARGERESIDUALINSURANCE, RR.orcontentsitems, RR.bypasscustomerinsurance, RR.AUTORAG " +
					(!loadDescriptions ? " , " + getCFsDescriptionSubSelect("RR.RAGREASON_ID", "RAGREASON", String.valueOf(getSession().getCurrentLanguage().getID())) : " ");

			sqlStatement += "FROM RAGREASON RR ";
			if (filterForDialog) 
				sqlStatement += ", RAGREASONDIALOGS RRD, DIALOGS D ";
			
			if (filterForCustomerRagReason) 
				sqlStatement += ", CUSTOMERRAGREASON CRR ";
			
			// 0=0 lets every later clause start with AND, whichever filters are present.
			sqlStatement += "WHERE 0=0 ";
		
			// When all four of these conditions are given, they are dropped from the criteria
			if (sc != null
					&& sc.getConditionForField("customer_id") != null
					&& sc.getConditionForField("product_id") != null
					&& sc.getConditionForField("sizedefinition_id") != null
					&& sc.getConditionForField("finishingmethod_id") != null) {
			 
				SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
				sc.removeCondition(co);
				co = sc.getConditionForField("product_id");
				sc.removeCondition(co);
				co = sc.getConditionForField("sizedefinition_id");
				sc.removeCondition(co);
				co = sc.getConditionForField("finishingmethod_id");
				sc.removeCondition(co);
			}
			
			// A null result means no ordinary conditions remain, and then neither the AND clause
			// nor doBindVariables is used.
			String sqlWhere = getSQLWhere(sc);
			
			
			
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);				
			}
			
			// The clauses are appended in the order dialog, customer, business unit, which matches
			// the setString/setLong order below; changing one order without the other shifts the
			// bind positions.
			if (filterForDialog) 
				sqlStatement = sqlStatement.concat(" AND RRD.RAGREASON_ID = RR.RAGREASON_ID AND D.DIALOG_ID = RRD.DIALOG_ID AND RRD.SELECTABLE = 'Y' AND D.CODE = ? ");
			
			if (filterForCustomerRagReason) 
				sqlStatement = sqlStatement.concat("AND RR.RAGREASON_ID = CRR.RAGREASON_ID  AND CRR.CUSTOMER_ID = ? ");
			
			// A reason passes this filter if its FILTERBYBU is 'N', or if BUSINESSUNITPERRAGREASON
			// links it to the given unit.
			if (filterForCurrentBU) 
				sqlStatement = sqlStatement.concat("and (RR.FILTERBYBU = 'N' or exists (select 1 from BUSINESSUNITPERRAGREASON A  where A.BUSINESSUNIT_ID = ? and A.RAGREASON_ID = RR.RAGREASON_ID)) \r\n");
		 
			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) 
				doBindVariables(stmt, sc);
			
			// Assumes doBindVariables used one placeholder per remaining condition. Example: two
			// ordinary conditions plus the dialog and BU filters bind the dialog code at 3 and the
			// unit id at 4.
			idx = (sc!= null?sc.getNoConditions():0) + 1;
			
			if (filterForDialog) 
				stmt.setString(idx++, dialogCode);
			
			
			if (filterForCustomerRagReason) 
				stmt.setLong(idx++, customerIDRagReason);
			
			
			if (filterForCurrentBU) 
				stmt.setLong(idx++, currentBUID);
				
			
			rs = stmt.executeQuery();
			// getFetchSize only sets the initial capacity; the list grows as rows are read.
			al = new ArrayList<RagReason>(rs
					.getFetchSize());

			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);
				RagReason ragreason = new RagReason(id);
				ragreason.setCode(rs.getString(idx++));
				// Flag columns hold 'Y' or 'N'; any other value, including SQL NULL, maps to
				// false.
				ragreason.setActive("Y".equals(rs.getString(idx++)));				
				ragreason.setChargeResidualValue("Y".equals(rs.getString(idx++)));
				ragreason.setSystemUserID(rs.getLong(idx++));
				ragreason.setTimestamp(rs.getTimestamp(idx++));
				ragreason.setAllowReIssue("Y".equals(rs.getString(idx++)));
				// Descriptions come from a separate helper lookup for each row, so a list of n
				// reasons costs n extra description loads.
				ragreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(ragreason
						.getID()));
				ragreason.setProcessLostItems("Y".equals(rs.getString(idx++)));
			    ragreason.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(idx++)));
				// Under JDBC getInt, SQL NULL reads as 0; bypassCustomerInsurance is true only for
				// exactly 1.
				ragreason.setChargeResidualInsurance(rs.getInt(idx++));
				ragreason.setOrContentsItems("Y".equals(rs.getString(idx++)));
				ragreason.setBypassCustomerInsurance(rs.getInt(idx++) == 1);							
				// FILTERBYBU is not selected, so reasons from this method keep whatever filterByBU
				// a new RagReason(id) starts with.
				ragreason.setAutoRag("Y".equals(rs.getString(idx)));
				al.add(ragreason);
			}
		}
		catch (Exception e) 
		{ 
			ExceptionHandlerServer.handle(e); 
		}
		finally { DbUtils.close(rs, stmt); }
		return al;
	}

	/**
	 * @see PersistenceDelegate#loadInfo(PreparedStatement, PersistentObject)
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RagReason po)
			throws Exception {
		ResultSet rs = null;
		try {
			RagReason ragreason = po;
			// After the id is bound at position 1, idx is already 2, so reading starts at column 2
			// (code) and skips the id column of LOAD.
			int idx = 1;
			stmt.setLong(idx++, ragreason.getID());
			rs = stmt.executeQuery();
			// A missing row surfaces as an SQLException with vendor code 1403 rather than leaving
			// the object half filled.
			if (!rs.next())
				throw new SQLException("", "", 1403); // NO_DATA_FOUND
			ragreason.setCode(rs.getString(idx++));
			ragreason.setActive("Y".equals(rs.getString(idx++)));
			ragreason.setChargeResidualValue("Y".equals(rs.getString(idx++)));
			ragreason.setSystemUserID(rs.getLong(idx++));
			ragreason.setTimestamp(rs.getTimestamp(idx++));
			ragreason.setAllowReIssue("Y".equals(rs.getString(idx++)));
			ragreason.setProcessLostItems("Y".equals(rs.getString(idx++)));
			ragreason.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(idx++)));
			ragreason.setChargeResidualInsurance(rs.getInt(idx++));
			// The description load uses no result column, so idx stays on ORCONTENTSITEMS for the
			// next read.
			ragreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(ragreason
					.getID()));
			
			ragreason.setOrContentsItems("Y".equals(rs.getString(idx++)));
			ragreason.setBypassCustomerInsurance(rs.getInt(idx++) == 1);
			ragreason.setFilterByBU("Y".equals(rs.getString(idx++)));
			ragreason.setAutoRag("Y".equals(rs.getString(idx)));

		} finally {
			DbUtils.close(rs);
		}
	}

	
	@Override
	public void loadDetails(RagReason ragReason) throws ServerArchipelException
	{
		// The invoice line subtype is only looked at under the AUSCUSTOM module and for a saved
		// reason with a positive id, and it is attached only when the loaded subtype id is
		// positive.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM) && ragReason.getID() > 0)
		{
			RagReasonIlSubType ragReasonIlSubType = new RagReasonIlSubType(ragReason.getID());
			pdRagReasonIlSubType.loadInfo(ragReasonIlSubType);
			// set invoice line subtype only if there is one ...
			if (ragReasonIlSubType.getInvoiceLineSubtypeID() > 0)
				ragReason.setRagReasonIlSubType(ragReasonIlSubType);
		}
		
		// Business units are loaded in every case, through the generic loader keyed by this rag
		// reason id.
		ragReason.setBusinessUnits(genericLoadAll(ragReason.getID(), BusinessUnitPerRagReason.class));
		
	}
	 

	/**
	 * Shared by create and store. When creating, it takes a new id from getTableNextID and binds
	 * it first; when updating, it binds the object's id last for STORE's WHERE. It returns the new
	 * id on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int idx = 1;
		RagReason ragreason = (RagReason) po;
		if (createOperation) {
			// get a new id for the table
			id = getTableNextID(Transaction.getConnection
					(), "RAGREASON");
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, ragreason.getCode());
		stmt.setString(idx++, ragreason.isActive() ? "Y" : "N");
		stmt.setString(idx++, ragreason.isChargeResidualValue() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
 
		// The written timestamp is always the server's current time; the object's own timestamp is
		// not used.
		stmt.setTimestamp(idx++,
				Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, ragreason.isAllowReIssue() ? "Y" : "N");
		stmt.setString(idx++, ragreason.isProcessLostItems() ? "Y" : "N");
		stmt.setString(idx++, ragreason.isDefaultReasonUndoReceivePO() ? "Y" : "N");
		stmt.setInt(idx++, ragreason.getChargeResidualInsurance());
		stmt.setString(idx++, ragreason.isOrContentsItems() ? "Y" : "N");
		stmt.setInt(idx++, ragreason.isBypassCustomerInsurance() ? 1 : 0);
		stmt.setString(idx++, ragreason.isFilterByBU() ? "Y" : "N");
		stmt.setString(idx++, ragreason.isAutoRag() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(idx, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touches no rows means the id no longer exists and is reported with code
		// 1403, like loadInfo; inserts are not checked this way.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403); // NO_DATA_FOUND
		// On create the freshly allocated id is the key the row was inserted with, so descriptions
		// are stored under it.
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID,
					ragreason.getAllDescriptions());
		} else {
			pdDescriptionObject.storeDescriptions(ragreason.getID(),
					sysUserID, ragreason.getAllDescriptions());
		}

		return id;
	}

	/**
	 * @see PersistenceDelegate#create(PreparedStatement, PersistentObject,
	 *      long)
	 */
	@Override
	public long create(PreparedStatement stmt, RagReason po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * @see PersistenceDelegate#store(PreparedStatement, PersistentObject,
	 *      long)
	 */
	@Override
	public void store(PreparedStatement stmt, RagReason po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * @see PersistenceDelegate#getDBColumnByProperty(String)
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a criteria property to a column under getCollection's RR alias. Matching is
		// case-sensitive and mixed: "active" and "id" are lower case, the rest upper case. Any
		// other name throws IllegalArgumentException, and a null property throws
		// NullPointerException at the first equals.
		if (property.equals("active")) {
			return "RR.ACTIVE";
		}
		if (property.equals("CHARGERESIDUALVALUE")) {
			return "RR.CHARGERESIDUALVALUE";
		}
		if (property.equals("PROCESSLOSTITEMS")) {
			return "RR.PROCESSLOSTITEMS";
		}
		if ("id".equals(property)) {
			return "RR.RAGREASON_ID";
		}
		if(property.equals("ORCONTENTSITEMS")) {
			return "RR.ORCONTENTSITEMS";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Make this as process Lost items as official reason. So all other reason
	 * are not set as official reason.
	 * 
	 * @param obj
	 * @throws ServerArchipelException
	 */
	private void updateProcessLostItems(PersistentObject obj) throws ServerArchipelException {
		// Does nothing unless this reason is flagged; otherwise it clears PROCESSLOSTITEMS on
		// every other flagged row, leaving this reason the only one set.
		RagReason rag = (RagReason) obj;
		if (!rag.isProcessLostItems()) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update RAGREASON set PROCESSLOSTITEMS = 'N' "
					+ "where RAGREASON_ID <> ? and PROCESSLOSTITEMS = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rag.getID());
			stmt.executeUpdate();
		} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		finally { DbUtils.close(stmt); }
	}

	/**
	 * Auto rag reasons skip the procedure. It receives the reason id and the current user profile
	 * id. SQL failures are logged and rethrown as ServerArchipelException carrying the database
	 * message, while other exceptions go to the general handler.
	 */
	private void insertRagReasonCodeDialogs(RagReason ragReason) throws ServerArchipelException {
		if (ragReason.isAutoRag())
			return;
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			String sqlStr = "{call PACK_UTILITIES.InsertRagReasonCodeDialogs(?, ?)} ";
			conn = Transaction.getConnection();
			stmt = conn.prepareCall(sqlStr);
			stmt.setLong(1, ragReason.getID());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.execute();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly( ex,ex.getMessage());
			throw new ServerArchipelException("", ex.getMessage(), ex);
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} finally { DbUtils.close(stmt); }
	}
	
	/**
	 * Flags on other rows are settled first, then dialogs, subtype and business units.
	 * updateFilterByBUFlag must follow genericStoreAll because it derives FILTERBYBU from the
	 * just-stored business-unit rows, overriding the value createOrStore wrote.
	 */
	@Override
	protected void actionsAfterStorePO(RagReason obj) throws ServerArchipelException {
		super.actionsAfterStorePO(obj);
	
		updateProcessLostItems(obj);
		updateDefaultReasonUndoReceivePO(obj);	
		insertRagReasonCodeDialogs(obj);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM))
			pdRagReasonIlSubType.createUpdateDelete(obj.getID(),obj.getRagReasonIlSubType());
		
		genericStoreAll(obj.getID(), obj.getBusinessUnits());
		updateFilterByBUFlag(obj.getID());
	}
	
	@Override
	protected void actionsAfterCreatePO(RagReason obj) throws ServerArchipelException 
	{
		// Creation triggers the same follow-up work as an update.
		actionsAfterStorePO(obj);
	}
	
	/**
	 * Returns the reason coded '-', else the one with the lowest id, or null when the table is
	 * empty; only id and code are filled in.
	 */
	public RagReason getRagReasonForImportShuttleProcess() throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RagReason rr = null;
		try {
			String sqlStatement = "SELECT RR.RAGREASON_ID, RR.CODE \n"
					+ "FROM RAGREASON RR \n"
					+ "WHERE RR.CODE = '-' ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int idx = 1;				
				rr = new RagReason(rs.getLong(idx++));
				rr.setCode(rs.getString(idx++));
			} else {
				//try to get any RagReason
				DbUtils.close(rs, stmt);
				// The first result set and statement were closed just before this, because the
				// finally block only closes whichever pair is assigned last.
				sqlStatement = "SELECT RR.RAGREASON_ID, RR.CODE \n"
						+ "FROM RAGREASON RR \n"
						+ "ORDER BY RR.RAGREASON_ID ";
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				if(rs.next()) {
					int idx = 1;				
					rr = new RagReason(rs.getLong(idx++));
					rr.setCode(rs.getString(idx++));
				}
			}
		} catch (Exception e) { ExceptionHandlerServer.handle(e);}
		finally { DbUtils.close(rs, stmt); }
		return rr;
	}
	

	/**
	 * When the table is still empty, the reason being created becomes the default undo-receive-PO
	 * reason; toInt with default 0 treats an unreadable count as an empty table.
	 */
	@Override
	protected void actionsBeforeCreatePO(RagReason obj) throws ServerArchipelException {
		RagReason rag = obj;
		//check is there other reason records
        String sql = "SELECT COUNT(*) FROM RAGREASON C WHERE 1 = 1 ";
        int count = ABSNumberUtils.toInt(this.selectOneColumnGeneric(sql),0);
        if(count == 0){
        	//it's the first ragreason record -> set as default reason undo receive po
        	rag.setDefaultReasonUndoReceivePO(true);
        }
	}
	
	/**
	 * Unlike updateProcessLostItems, this clears the flag on all other rows without checking their
	 * value. Example: saving flagged reason 7 sets every row except 7 to 'N'.
	 */
	protected void updateDefaultReasonUndoReceivePO(PersistentObject obj) throws ServerArchipelException {
		RagReason rag = (RagReason) obj;
		if (!rag.isDefaultReasonUndoReceivePO()) {return;}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rows = 0;
		try {
			String sqlStatement = " UPDATE RAGREASON RR SET "
					+ "RR.DEFAULTREASONUNDORECEIVEPO='N' "
					+ "WHERE RR.RAGREASON_ID <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, rag.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e); 
		} finally { DbUtils.close(stmt); }
	}
			

	/**
	 * When the default reason is removed, the flag is handed to the first other row returned by an
	 * unfiltered getCollection. That row is fully reloaded before it is stored.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException 
	{
		// Example: removing 5 when getCollection returns 5, 8, 9 moves the flag to 8. There is no
		// ORDER BY, so the order is the database's. If no other row exists, the flag disappears
		// with the removed row.
		RagReason rag = new RagReason(id);
		loadInfo(rag);
		
		if(!rag.isDefaultReasonUndoReceivePO()){
			return;
		}
		
		// Null criteria means no filters, so the list still holds the reason being removed; the id
		// check skips it.
		List<RagReason> rest = getCollection(null);
		if((rest == null) || (rest.isEmpty())){
			return;
		}

		Iterator<RagReason> it = rest.iterator();
		while (it.hasNext()) {
			RagReason r = it.next();
			if (r.getID() == id) {
				continue;
			}
			loadInfo(r);
			r.setDefaultReasonUndoReceivePO(true);
			storeInfo(r);
			break;
		}
	}

	/**
	 * Only the id is filled in; null when no row matches, and when several rows share the code the
	 * first one returned is used.
	 */
	public RagReason getRagReasonForCode(String code) throws ServerArchipelException
	{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
				
		try 
		{
			
			String sqlStatement = "SELECT RAGREASON_ID FROM RAGREASON WHERE CODE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, code);			
			rs = stmt.executeQuery();
			if(rs.next()) {

				RagReason ragreason = new RagReason(rs.getLong(1));
				return(ragreason);
			}
		}
		catch (Exception e) 
		{ 
			ExceptionHandlerServer.handle(e); 
		}
		finally { DbUtils.close(rs, stmt); }
		return(null);
	}
	
	
	/**
	 * Resolves through REASONLINKTORAGREASON; the REASONCODE join only requires the reason code
	 * row to exist. Returns an id-only reason, or null.
	 */
	public RagReason getRagReasonForReasonCode(long reasonCodeId) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select RR.RAGREASON_ID \r\n"
					+ "  from REASONLINKTORAGREASON RLINK, REASONCODE RC, RAGREASON RR\r\n"
					+ " where RLINK.REASONCODE_ID = RC.REASONCODE_ID\r\n"
					+ "   and RLINK.RAGREASON_ID = RR.RAGREASON_ID\r\n"
					+ "   and RLINK.REASONCODE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, reasonCodeId);		
			rs = stmt.executeQuery();
			
			if(rs.next()) 
				return(new RagReason(rs.getLong(1)));
		}
		catch (Exception e) {ExceptionHandlerServer.handle(e); }
		
		finally { DbUtils.close(rs, stmt); }
		return(null);
	}
	
	/**
	 * Matches on REASONCODE.CODE rather than its id, and fills in both id and code of the linked
	 * rag reason.
	 */
	public RagReason getRagReasonForReasonCodeByCode(String reasonCodeCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select RR.RAGREASON_ID, RR.CODE \r\n"
					+ "  from REASONLINKTORAGREASON RLINK, REASONCODE RC, RAGREASON RR\r\n"
					+ " where RLINK.REASONCODE_ID = RC.REASONCODE_ID\r\n"
					+ "   and RLINK.RAGREASON_ID = RR.RAGREASON_ID\r\n"
					+ "   and RC.CODE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, reasonCodeCode);			
			rs = stmt.executeQuery();
			
			if(rs.next()) { 
				RagReason ragReason = new RagReason(rs.getLong(1));
				ragReason.setCode(rs.getString(2));
				return ragReason;
			}
		}
		catch (Exception e) { ExceptionHandlerServer.handle(e);}
		
		finally {DbUtils.close(rs, stmt); }
		return(null);
	}
	
	/**
	 * Maps rag reason id to subtype for reasons in both lists that have an out-of-circulation
	 * history row and an invoice line subtype. The ids go straight into the IN conditions built by
	 * prepareConditionsForSqlInSplitted instead of being bound. A reason matched by several
	 * history rows appears once, with the last row's value.
	 */
	public HashMap<Long,Long> getRagReasonIlSubtype(List<Long> ochIds, List<Long> ragReasonsIds) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		HashMap<Long,Long> ragReasonIlSubTypes = new HashMap<Long,Long>();
		
		try {
			String sqlStatement = "select RAGILSUBTYPE.RAGREASON_ID, ILS.SUBTYPE \r\n"
					+ "  from OUTOFCIRCULATIONHISTORY OOCH, RAGREASONILSUBTYPE RAGILSUBTYPE, INVOICELINESUBTYPE ILS\r\n"
					+ " where OOCH.RAGREASON_ID = RAGILSUBTYPE.RAGREASON_ID \r\n"
					+ " and RAGILSUBTYPE.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID \r\n"
					+ " and " + prepareConditionsForSqlInSplitted("OOCH.OUTOFCIRCULATIONHISTORY_ID", ochIds, ochIds.size()) + " and "
							 + prepareConditionsForSqlInSplitted("RAGILSUBTYPE.RAGREASON_ID", ragReasonsIds, ragReasonsIds.size());
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				ragReasonIlSubTypes.put(rs.getLong(1), rs.getLong(2));
			}
		}
		catch (Exception e) {ExceptionHandlerServer.handle(e);}
		finally {DbUtils.close(rs, stmt); }
		return ragReasonIlSubTypes;
	}
	
	/**
	 * Sets FILTERBYBU to 'Y' when at least one BUSINESSUNITPERRAGREASON row exists for the reason,
	 * else to 'N', so the flag follows the stored links.
	 */
	private void updateFilterByBUFlag(long ragReasonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = 
					"update RAGREASON RR set RR.FILTERBYBU = \r\n"
					+ 	"case \r\n"
					+ 	"  when (select count(1) from BUSINESSUNITPERRAGREASON A where A.RAGREASON_ID = RR.RAGREASON_ID) >= 1\r\n"
					+ 	"    then 'Y'\r\n"
					+ 	"  else\r\n"
					+ 	"    'N'\r\n"
					+ 	"    end \r\n"
					+ 	"   where RR.RAGREASON_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, ragReasonID);
			stmt.executeUpdate();
		} catch (Exception e) { ExceptionHandlerServer.handle(e); }
		finally { DbUtils.close(stmt); }
	}
	
	/**
	 * True when any AUTORAG='Y' row exists other than the given id; an id of 0 or less checks
	 * every row. Example: id 12 is the only flagged reason → false; another reason is flagged →
	 * true.
	 */
	public boolean existsOtherAutoRagReason(long ragReasonCodeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			String sqlString = "select 1 from RAGREASON RR where RR.AUTORAG = 'Y'" + 
					(ragReasonCodeID > 0 ? "and RR.RAGREASON_ID <> ?" : "");
			stmt = Transaction.getConnection().prepareStatement(sqlString);
			
			if (ragReasonCodeID > 0)
				stmt.setLong(1, ragReasonCodeID);
			
			rs = stmt.executeQuery();
			return(rs.next());
		}
		catch (Exception e) { ExceptionHandlerServer.handle(e); }
		finally { DbUtils.close(rs,stmt); }
		
		return(false);
	}
}
