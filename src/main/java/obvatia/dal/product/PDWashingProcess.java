/*
 * Reads and writes washing processes, their per-language descriptions, sort addresses and
 * alternative processes through JDBC on the current transaction's connection. The base persistence
 * delegate runs the REMOVE, CREATE, LOAD and STORE templates set in the constructor, calling
 * store, create and loadInfo to bind and read them, then actionsAfterCreatePO or
 * actionsAfterStorePO to rewrite the dependent rows. Descriptions go through a helper bound to the
 * description table after construction. The other public queries build their own SQL for lookups
 * by product, customer, machine, plant or type, and hand SQL errors to the server exception
 * handler.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WashingProcessAlternative;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDSortAddressWashProcess;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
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
public class PDWashingProcess extends PersistenceDelegate<WashingProcess> {

	/**
	 * Description helper, bound to the WASHINGPROCESS_DESC table in postConstruct; used to load
	 * and store every description of a process.
	 */
	private final DescriptionObjectPDHelper pdDescr;
	/**
	 * Reads and writes the sort address kept in a separate table, used by loadInfo and
	 * actionsAfterCreatePO.
	 */
	private PDSortAddressWashProcess pdSortAddressWashProcess;
	/**
	 * Supplies the size id used as the fallback size in getWashingProcesForOutscan.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Deletes all alternatives of a process before they are created again on create or store.
	 */
	private PDWashingProcessAlternative pdWashingProcessAlternative;
	
	@Autowired
	public PDWashingProcess(DescriptionObjectPDHelper pdDescriptionObject){
		this.pdDescr = pdDescriptionObject;
		// These templates are run by the base class; the placeholder order in each must match the
		// bind order in store, create and loadInfo.
		REMOVE 	= "delete from WASHINGPROCESS where washingprocess_id = ?";
		CREATE	= "insert into WASHINGPROCESS (washingprocess_id, code, color, sortcode, systemuser_id, timestamp, washingprocesstype, batchcardpieces, duration) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		LOAD	= "select washingprocess_id, code, color, sortcode, systemuser_id, timestamp, washingprocesstype, batchcardpieces, duration from WASHINGPROCESS where washingprocess_id = ? ";
		STORE	= "update WASHINGPROCESS set code = ?, color = ?, sortcode = ?, systemuser_id = ?,  timestamp = ?, washingprocesstype = ?, batchcardpieces = ?, duration = ?  where washingprocess_id = ?";
	}
	
	@PostConstruct
	public void postConstruct() {
		// Must run before any description is loaded or stored, because the helper needs to know
		// which table it works on.
		pdDescr.initialize("WASHINGPROCESS_DESC");
	}
	
	@Override
	public void store(PreparedStatement stmt, WashingProcess wp, long sysUserID) throws Exception {
		// Binds in STORE order: the eight data columns first, the id last for the where clause.
		// The timestamp is always the current time, not the value held by the object.
		int index = 1;
		stmt.setString(index++, wp.getCode());
		stmt.setString(index++, wp.getColor());
		stmt.setString(index++, wp.getSortCode());
		stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setByte(index++, wp.getType());
		stmt.setInt(index++, wp.getBatchCardPieces());
		stmt.setInt(index++, wp.getDuration());
		stmt.setLong(index++, wp.getID());
		
		int rows = stmt.executeUpdate();
		// No updated row means the id does not exist; the SQLException with vendor code 1403
		// reports this, and descriptions are not written.
		if (rows == 0) throw new SQLException("", "", 1403);
		
		pdDescr.storeDescriptions(wp.getID(), sysUserID, wp.getAllDescriptions());
	}

	@Override
	public List<WashingProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		List<WashingProcess> al = null;
		int index = 1;
		
		try {
			// Wraps WASHINGPROCESS in a derived table with the same name that adds SORTADDRESS,
			// the smallest sort address of the process for one plant. This lets the where clause
			// from SelectionCriteria filter or sort on WASHINGPROCESS.SORTADDRESS like a real
			// column.
			String sqlStatement = 
				"SELECT WASHINGPROCESS_ID, CODE, "+getCFsDescriptionSubSelect("WASHINGPROCESS.WASHINGPROCESS_ID", "WASHINGPROCESS")+", "+
				"COLOR, SORTCODE, SYSTEMUSER_ID, TIMESTAMP, WASHINGPROCESSTYPE, batchcardpieces, DURATION , SORTADDRESS FROM (select W.*, (select min(sawp.sortaddress) from sortaddressperwashprocess sawp where sawp.plant_id = ? and sawp.washingprocess_id = W.WASHINGPROCESS_ID) SORTADDRESS from WASHINGPROCESS W) WASHINGPROCESS ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat("WHERE "+sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			// The current language is bound first and the plant second, so the description
			// subselect must come before the plant placeholder and must hold exactly one
			// placeholder. Criteria variables continue from index 3.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
		
			rs = stmt.executeQuery();

			// The fetch size only sets the list's starting capacity; the list still grows with
			// every row.
			al = new ArrayList<WashingProcess>(rs.getFetchSize());

			while (rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				WashingProcess wp = new WashingProcess(id);
				wp.setCode(rs.getString(index++));
				// This adds only the description for the current language; the next line replaces
				// the set with all languages loaded through the helper, one extra query per row.
				wp.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
				wp.setColor(rs.getString(index++));
				wp.setSortCode(rs.getString(index++));				
				wp.setSystemUserID(rs.getLong(index++));
				wp.setTimestamp(rs.getTimestamp(index++));
				wp.setType(rs.getByte(index++));
                wp.setBatchCardPieces(rs.getInt(index++));
                wp.setDuration(rs.getInt(index++));
				wp.setSortAddress(rs.getString(index++));
				wp.setAllDescriptions(pdDescr.loadDescriptions(wp.getID()));
				al.add(wp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If the handler returns, the caller gets the rows read so far, or null if the failure
			// came before the list was created.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Finds the washing process for a customer's product and size in three steps, stopping at the
	 * first that gives a row: the customer's product list entry for this exact size, then the same
	 * entry for the fallback size from pdSizeDefinition, then the process set on the product
	 * itself. For example, with no entry for size 12 but one for the fallback size, the second
	 * query gives the result. Returns null when all three are empty. Each step needs a description
	 * in the current language, because the where clause filters on wd.language_id.
	 */
	public WashingProcess getWashingProcesForOutscan(long customerID, long productID, long sizeID) throws ServerArchipelException{
		WashingProcess wp = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = getSession().getCurrentLanguage().getID();

		try{
			// The fallback size id is read up front, so it is known before the first query runs.
			long specialSizeID = pdSizeDefinition.getSizeStarID();
				String sqlStatement = "select w.washingprocess_id,w.code,w.color,wd.description\n" + 
						  "from productlistpercustomer plpc\n" + 
						  "left outer join washingprocess w on w.washingprocess_id = plpc.washingprocess_id\n" + 
						  "left outer join washingprocess_desc wd on wd.washingprocess_id = w.washingprocess_id\n" + 
						  "where plpc.product_id = ? \n" + 
						  "and plpc.sizedefinition_id = ? \n" + 
						  "and wd.language_id =  ? \n" + 
						  "and plpc.customer_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, customerID);
				
				rs = stmt.executeQuery();	
				if(!rs.next()){
					// Reruns the same prepared statement with only the size changed to the
					// fallback size; the other three binds stay in the same order.
					index = 1;
					stmt.setLong(index++, productID);
					stmt.setLong(index++, specialSizeID);//dummy size id 
					stmt.setLong(index++, languageID);
					stmt.setLong(index++, customerID);
					
					rs = stmt.executeQuery();
					if(rs.next()){
						index = 1;
						wp = new WashingProcess(rs.getLong(index++));
						wp.setCode(rs.getString(index++));
						wp.setColor(rs.getString(index++));
						wp.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(),rs.getString(index++)));
					}else{
						// The third query has a different shape, so the statement is closed and a
						// new one is prepared on the same variable, which the finally block then
						// closes.
						DbUtils.close(stmt);
						sqlStatement = "select w.washingprocess_id, w.code, w.color, wd.description \n" + 
						 	  		   "from product p\n" + 
							   		   "left outer join washingprocess w on w.washingprocess_id = p.washingprocess_id\n" + 
							   		   "left outer join washingprocess_desc wd on wd.washingprocess_id = w.washingprocess_id\n" + 
							   		   "where p.product_id = ? \n" + 
							   		   "and wd.language_id = ? ";
											     
						stmt = con.prepareStatement(sqlStatement);
						index = 1;
						stmt.setLong(index++, productID);
						stmt.setLong(index++, languageID);
						
						rs = stmt.executeQuery();
						if(rs.next()){
							index = 1;
							wp = new WashingProcess(rs.getLong(index++));
							wp.setCode(rs.getString(index++));
							wp.setColor(rs.getString(index++));
							wp.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(),rs.getString(index++)));
						}else{
							// Neither the customer list nor the product has a process with a
							// description in this language.
							return null;
						}
					}
				}else{
					//fill with the info
					index = 1;
					wp = new WashingProcess(rs.getLong(index++));
					wp.setCode(rs.getString(index++));
					wp.setColor(rs.getString(index++));
					wp.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(),rs.getString(index++)));
				}
				
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			// Any SQL failure gives null, as for no match, once the handler returns.
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}	
		return wp;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WashingProcess obj) throws Exception {
		WashingProcess wp = obj;
		ResultSet rs = null;

		try {
			// Columns are read by position from LOAD: 1 is the id already known, 2 to 9 follow the
			// select list.
			stmt.setLong(1, wp.getID());
			rs = stmt.executeQuery();
			// An unknown id throws with vendor code 1403 instead of leaving the object half
			// filled.
			if (!rs.next()) throw new SQLException("", "", 1403);

			wp.setCode(rs.getString(2));
			wp.setColor(rs.getString(3));
			wp.setSortCode(rs.getString(4));
			wp.setSystemUserID(rs.getLong(5));
			wp.setTimestamp(rs.getTimestamp(6));
			wp.setType(rs.getByte(7));
            wp.setBatchCardPieces(rs.getInt(8));
            wp.setDuration(rs.getInt(9));
			wp.setAllDescriptions(pdDescr.loadDescriptions(wp.getID()));
			// The sort address is not in WASHINGPROCESS, so it comes from the sort address
			// delegate.
			wp.setSortAddress(pdSortAddressWashProcess.getSortAddress(wp.getID()));
			
		} finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(WashingProcess obj) throws ServerArchipelException {
		WashingProcess washingProcess = obj;
		// Alternatives are loaded through the generic loader with this process's id, separate from
		// loadInfo, so they appear only when details are requested.
		washingProcess.setAllAlternativeWashingProcess(genericLoadAll(washingProcess.getID(), WashingProcessAlternative.class));
	}
	
	@Override
	public long create(PreparedStatement stmt, WashingProcess obj, long sysUserID) throws Exception {
		WashingProcess wp = obj;
		long id = 0;

		// The id is taken before the insert and set on the object, so the descriptions stored
		// afterwards and the later hooks use the same id.
		id = getTableNextID(Transaction.getConnection(),"WASHINGPROCESS");

		stmt.setLong(1, id);
		wp.setID(id);
		stmt.setString(2, wp.getCode());
		stmt.setString(3, wp.getColor());
		stmt.setString(4, wp.getSortCode());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setByte(7, wp.getType());
		stmt.setInt(8, wp.getBatchCardPieces());
        stmt.setInt(9, wp.getDuration());
		stmt.execute();

		pdDescr.storeDescriptions(id, sysUserID, wp.getAllDescriptions());

		return id;
	}

	@Override 
	protected void actionsAfterCreatePO(WashingProcess obj) throws ServerArchipelException{
		WashingProcess wp = obj;
		// Called after both create and store. The sort address is written first, then all
		// alternatives are deleted and created again from the object's list, so the database
		// matches the list and no duplicates remain.
		pdSortAddressWashProcess.storeSortAddress(wp.getID(), wp.getSortAddress());
		removeAllAltWashingProcess(wp.getID());
		addAllAlternatives(wp);
	}
	
	@Override 
	protected void actionsAfterStorePO(WashingProcess obj) throws ServerArchipelException{
		// Storing needs the same steps as creating, since the dependent rows are always fully
		// rewritten.
		actionsAfterCreatePO(obj);
	}

	@Override
	public String getDBColumnByProperty(String property){
		return getDBColumnByPropertyName(property);
	}
	
	/**
	 * Maps the three sortable or filterable property names to qualified columns; for example
	 * "type" gives WASHINGPROCESS.WASHINGPROCESSTYPE. WASHINGPROCESS.SORTADDRESS exists only in
	 * getCollection's derived table. Any other name throws IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property){
		if(property.equals("code"))
			return "WASHINGPROCESS.CODE";
		else if(property.equals("sortAddress"))
			return "WASHINGPROCESS.SORTADDRESS";
		else if(property.equals("type"))
			return "WASHINGPROCESS.WASHINGPROCESSTYPE";
		else	
			throw new IllegalArgumentException("Wrong column property "+property);
	}
	
	/**
	 * Lists the processes linked to a product with a description in the given language. A
	 * languageID of -1 or lower means the session's current language, so -1 never reaches the row
	 * reader from here.
	 */
	public List<WashingProcess> getAllWashingProcesses(long languageID, long productID) throws ServerArchipelException {		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		List<WashingProcess> list = new ArrayList<WashingProcess>();
		
		if(languageID <= -1)
			languageID = this.getSession().getCurrentLanguage().getID();
		
		try{
			String sqlStatement = 
				"select \n" +
				"       pwp.washingprocess_id,\n" +
				"       wp.code,\n"+
				getCFsDescriptionSubSelect("wp.washingprocess_id", "washingprocess")+" as descr,\n" +
				"       wp.color, wp.sortcode, wp.washingprocesstype\n" +
				"  from productwashingprocess pwp, washingprocess wp\n" +
				" where pwp.washingprocess_id = wp.washingprocess_id\n" +
				" and pwp.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;			
			// The language is bound first for the description subselect, then the product id.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, productID);
			rs = stmt.executeQuery();
			
			list = setWashingProcessDataFromRS(rs, languageID);
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return list;
		}finally{
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	/**
	 * Same list as getAllWashingProcesses, but the web description subselect takes two language
	 * ids, the web user's and the plant's, bound in that order ahead of the product id.
	 */
	public List<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO webLanguages, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		List<WashingProcess> list = new ArrayList<WashingProcess>();
		
		try{
			String sqlStatement = 
				"select \n" +
				"       pwp.washingprocess_id,\n" +
				"       wp.code,\n"+
				getCFsDescriptionSubSelectForWeb("wp.washingprocess_id", "washingprocess")+" as descr,\n" +
				"       wp.color, wp.sortcode, wp.washingprocesstype\n" +
				"  from productwashingprocess pwp, washingprocess wp\n" +
				" where pwp.washingprocess_id = wp.washingprocess_id\n" +
				" and pwp.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;	
			stmt.setLong(index++, webLanguages.getWebUserLanguageID());
			stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID());
			stmt.setLong(index++, productID);
			rs = stmt.executeQuery();
			
			// -1 tells the row reader to create descriptions without a language, because the text
			// may come from either of the two languages.
			list = setWashingProcessDataFromRS(rs, -1);
			
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return list;
		}finally{
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	/**
	 * Expects the columns id, code, description, color, sort code and type in that order. The
	 * languageID -1 gives a null language on the description; any other value gives a new Language
	 * with that id.
	 */
	private ArrayList<WashingProcess> setWashingProcessDataFromRS(ResultSet rs, long languageID) throws SQLException{
		ArrayList<WashingProcess> list = new ArrayList<WashingProcess>();
		WashingProcess wp = null;
		while(rs.next()){
			int index = 1;
			wp = new WashingProcess(rs.getLong(index++));
			wp.setCode(rs.getString(index++));
			if(languageID == -1)
				wp.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
			else
				wp.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
			wp.setColor(rs.getString(index++));
			wp.setSortCode(rs.getString(index++));
			wp.setType(rs.getByte(index));
			list.add(wp);
		}
		return list;
	}
	
	private void addAllAlternatives(WashingProcess wp) throws ServerArchipelException{
		List<WashingProcessAlternative> wpalist = wp.getAllAlternativeWashingProcess();
		
		// A null or empty list creates nothing; the old alternatives were already removed by the
		// caller.
		if(wpalist == null || wpalist.isEmpty())
			return;
		
		for(WashingProcessAlternative wpa : wpalist){
			
			// Alternatives flagged 'D' are skipped, so after the delete-all step they are gone
			// from the database. Every other one is linked to this process and inserted.
			if(wpa.getDbFlag() != 'D'){
				wpa.setWashingProcess(wp);
				this.genericCreate(wpa);
			}
		}	
	}
	
	private void removeAllAltWashingProcess(long washProcessID) throws ServerArchipelException
	{
		try
		{
			// A failure here goes to the handler; if it returns, the alternatives are still
			// created, which may fail on rows that remain.
			pdWashingProcessAlternative.removeAllAlternativePerWashingProcess(washProcessID);
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Lists the processes assigned to one machine, with the description in the session's current
	 * language, plus user and timestamp.
	 */
	public List<WashingProcess> getCollectionForMachine(long machineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WashingProcess> al = null;
		
		try {
			String sqlStatement = 
				"SELECT WP.WASHINGPROCESS_ID, WP.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("WP.WASHINGPROCESS_ID", "WASHINGPROCESS")+ ", " +
				" \t\t\tWP.SYSTEMUSER_ID, WP.TIMESTAMP " +
				"  FROM WASHINGPROCESS WP, MACHINEWASHINGPROCESS MWP " +
				"WHERE MWP.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID  " +
				"  AND MWP.MACHINE_ID = ? ";
			
           
			stmt = con.prepareStatement(sqlStatement);			
			// The language placeholder inside the description subselect comes first, the machine
			// id second.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, machineID);
		
			rs = stmt.executeQuery();

			al = new ArrayList<WashingProcess>();

			while (rs.next()) {
				int index = 1;
				WashingProcess wp = new WashingProcess(rs.getLong(index++));
				wp.setCode(rs.getString(index++));
				wp.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));				
				wp.setSystemUserID(rs.getLong(index++));
				wp.setTimestamp(rs.getTimestamp(index++));				
				al.add(wp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Lists the distinct processes used by active machines of a plant whose machine type allows
	 * clean room batches. The group by folds a process used by several machines into one row.
	 */
	public List<WashingProcess> getCollectionForActiveMachinesOfPlant(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WashingProcess> al = null;
		
		try {
			String sqlStatement = 
				"select WP.WASHINGPROCESS_ID, " +
			    "\t\t\t\tWP.CODE, " +
			    PersistenceDelegate.getCFsDescriptionSubSelectForWeb("WP.WASHINGPROCESS_ID", "WASHINGPROCESS") + ", " +
			    " \t\t\tWP.SYSTEMUSER_ID, " +
			    "\t\t\t\tWP.TIMESTAMP " +
			     " from WASHINGPROCESS        WP, \n" +
			          "       MACHINEWASHINGPROCESS MWP,\n" +
			          "       MACHINE               M, \n" +
			          "       MACHINETYPE           MT " +
			     "where MWP.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID\r\n" + 
			     "   and MWP.MACHINE_ID = M.MACHINE_ID\r\n" + 
			     "   and M.MACHINETYPE_ID = MT.MACHINETYPE_ID \n" +
			     "   and M.PLANT_ID = ? \n" +
			     "   and M.ACTIVE = ? \n" +				
			     "   and  MT.ALLOWONCLEANROOMBATCHES  = ? \n" +
			     "group by WP.WASHINGPROCESS_ID, " +
			     "WP.CODE, " +			      
			     "WP.SYSTEMUSER_ID, " +
			     "WP.TIMESTAMP "
			     ;
			
						
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// Two language ids for the web description subselect, then the plant id, then "Y" for
			// both the active flag and the clean room flag.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
			stmt.setLong(index++, plantID);
			stmt.setString(index++, "Y");		
			stmt.setString(index, "Y");
		
			rs = stmt.executeQuery();

			al = new ArrayList<WashingProcess>();

			while (rs.next()) {
				index = 1;
				WashingProcess wp = new WashingProcess(rs.getLong(index++));
				wp.setCode(rs.getString(index++));
				wp.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));				
				wp.setSystemUserID(rs.getLong(index++));
				// The last column uses index without increment because no column follows.
				wp.setTimestamp(rs.getTimestamp(index));				
				al.add(wp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns only id, code and sort code of every process, with no filter and no descriptions.
	 */
	public List<WashingProcess> getWashingProcessInfoForLabels() throws ServerArchipelException {
		List<WashingProcess> washProcessList = new ArrayList<WashingProcess>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
				
		try {
			String sqlStatement = "select WSP.WASHINGPROCESS_ID, WSP.CODE, WSP.SORTCODE from WASHINGPROCESS WSP";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				WashingProcess wp = new WashingProcess(rs.getLong(index++));
				wp.setCode(rs.getString(index++));
				wp.setSortCode(rs.getString(index));
				washProcessList.add(wp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return washProcessList;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return washProcessList;
	}
	
	/* Get all rewash washing processes */
	public List<WashingProcess> getAllRewashProcesses() throws ServerArchipelException
	{
		List<WashingProcess> washingProcessList = new ArrayList<>();
		Connection connection = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// Type 1 is written into the SQL text as a literal through formatted. The inner join
			// with the description table leaves out rewash processes that have no description in
			// the current language.
			String sqlStatement = """
		select WP.WASHINGPROCESS_ID, WP.CODE, WP.COLOR, WPD.DESCRIPTION
		  from WASHINGPROCESS WP
		  join WASHINGPROCESS_DESC WPD
		    on WP.WASHINGPROCESS_ID = WPD.WASHINGPROCESS_ID
		 where WP.WASHINGPROCESSTYPE = %d
		   and WPD.LANGUAGE_ID = ?
""".formatted((byte) 1);

			stmt = connection.prepareStatement(sqlStatement);
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				WashingProcess wp = new WashingProcess(rs.getLong(index++));
				wp.setCode(rs.getString(index++));
				wp.setColor(rs.getString(index++));
				wp.setDescription(rs.getString(index));
				washingProcessList.add(wp);
			}

		} catch (Exception ex)
		{
			// Errors go to the handler and are not rethrown here, so the caller gets the rows read
			// before the failure.
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			DbUtils.close(rs, stmt);
		}

		return washingProcessList;
	}

	public boolean existsRewashWashingProcess() throws ServerArchipelException
	{
		Connection connection = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = """
		select 1 from WASHINGPROCESS WP where WP.WASHINGPROCESSTYPE = %d
""".formatted((byte) 1);

			stmt = connection.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			// Any single row of type 1 is enough; the description table is not checked, so this
			// can be true while getAllRewashProcesses returns an empty list.
			return rs.next();

		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			DbUtils.close(rs, stmt);
		}

		// Reached only after an error the handler did not rethrow, which is then reported as no
		// rewash process.
		return false;
	}
	
	
}
