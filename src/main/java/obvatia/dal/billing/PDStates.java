/*
 * Maps the STATES table to States objects for loading, filtered listing, lookup by tax authority
 * code, creation and update. The constructor's CREATE, STORE, LOAD and REMOVE statements are
 * paired with createOrStore and loadInfo(stmt, po), which bind and read columns in the same fixed
 * order. After a row is created or stored, actionsAfterCreatePO saves the state's tax definitions,
 * cities, counties and tax rates under the state's ID. loadDetails reads the same child data back
 * through pdCityCounty, pdTaxDefinition and the generic loaders, plus turnover group info.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.States;
import obvatia.bl.billing.StatesTaxRate;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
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

/**
 * Persistence delegate class for all states in USA and provincey in Canada
 */
@Repository
public class PDStates extends PersistenceDelegate<States>{
	
	/**
	 * Saves the state's tax groups after create or store and reloads them in loadDetails.
	 */
	private PDTaxDefinition pdTaxDefinition;
	
	/**
	 * Supplies the state's cities and counties in loadDetails.
	 */
	private PDCityCounty pdCityCounty;
	
	/**
	 * Constructor for PDStates class
	 */
	public PDStates() {
		
		// Placeholder order must match createOrStore with createOperation true: ID first, then
		// name through timestamp, ten values in all.
		CREATE = "insert into STATES (states_id, name, code, taxauthoritycode, country_id, splittaxoninvoice "
				+ "\t, turnovergroup_id, active, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// states_id is the last placeholder, so createOrStore binds it after the timestamp, at
		// position 10.
		STORE = "update STATES set name = ?, code = ?, taxauthoritycode = ?, country_id = ?, " + 
				" \tsplittaxoninvoice = ?, turnovergroup_id = ?, active = ?, systemuser_id = ?, timestamp = ? " + 
				"  where states_id = ?";
		
		// states_id is column 1, which loadInfo(stmt, po) relies on to start reading at column 2.
		LOAD = "select states_id, name, code, taxauthoritycode, country_id, splittaxoninvoice "
				+ "\t, turnovergroup_id, active, systemuser_id, timestamp from STATES where states_id = ? ";
		
		REMOVE = "delete from STATES where states_id = ?";
	}
	
	@Override
	protected void actionsAfterCreatePO(States obj) throws ServerArchipelException {
		// Runs after the row is written, so the ID that createOrStore set on a new object is
		// available as the parent key for the child rows.
		States states = obj;
		pdTaxDefinition.storeAllTaxDefinitions(states.getAllTaxGroups());
		genericStoreAll(obj.getID(), states.getAllCities());
		genericStoreAll(obj.getID(), states.getAllCounties());
		genericStoreAll(states.getID(), states.getAllTaxRates());
	}
	
	@Override
	protected void actionsAfterStorePO(States obj) throws ServerArchipelException {
		// An update saves the full child collections exactly as a create does.
		actionsAfterCreatePO(obj);
	}

	@Override
	public List<States> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<States> al = null;
		try {
			// read "special" selection criterias 
			boolean loadTurnoverInfo = true;
			boolean loadTaxRatesInfo = true;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadTurnoverInfo");
				if (co != null && co.getValue() instanceof Boolean && (Boolean)co.getValue()) {
					loadTurnoverInfo = false;
				}
				// The condition is removed even when the flag is false, before the WHERE clause is
				// built from the remaining conditions.
				sc.removeCondition(co);
				co = sc.getConditionForField("doNotLoadTaxRatesInfo");
				if (co != null && co.getValue() instanceof Boolean && (Boolean)co.getValue()) {
					loadTaxRatesInfo = false;
				}
				sc.removeCondition(co);
			}

			getSession().getCurrentLanguage().getID();		
			String sqlStatement = "SELECT STATES_ID,NAME,CODE,TAXAUTHORITYCODE, COUNTRY_ID,SPLITTAXONINVOICE,"
					+ "TURNOVERGROUP_ID, ACTIVE, SYSTEMUSER_ID,TIMESTAMP FROM STATES ";
			String sqlWhere = getSQLWhere(sc);
			// With no criteria or no WHERE text, the query returns every state and binds no
			// variables.
			if(sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null){
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only serves as the list's starting capacity.
			al = new ArrayList<States>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				States states = new States(id);

				states.setName(rs.getString(index++));
				states.setCode(rs.getString(index++));
				states.setTaxAuthorityCode(rs.getString(index++));
				long countryId = rs.getLong(index++);
				if (rs.wasNull())
					states.setCountry(null);
				else
					states.setCountry(new Country(countryId));
				// Any value other than "Y", including null, reads as false. The active flag
				// follows the same rule.
				states.setSplitTaxOnInvoice("Y".equals(rs.getString(index++)));
				long turnoverGroupId = rs.getLong(index++);
				if (rs.wasNull())
					states.setTurnoverGroup(null);
				else {
					states.setTurnoverGroup(new TurnoverGroup(turnoverGroupId));
					// Each row with a turnover group costs one more load when this flag is set.
					// The tax-rate flag below adds one more query per row.
					if (loadTurnoverInfo) {
						genericLoadInfo(states.getTurnoverGroup());
					}
				}
				states.setActive("Y".equals(rs.getString(index++)));
				states.setSystemUserID(rs.getLong(index++));
				states.setTimestamp(rs.getTimestamp(index));
				if (loadTaxRatesInfo) {
					states.setAllTaxRates(genericLoadAll(states.getID(), StatesTaxRate.class));
				}
				al.add(states);
			} // while you get rows..
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		//finally after TRY and CATCH blocks
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	/**
	 * Load info for States.
	 * @param stmt 	the java.sql.PreparedStatement to use
	 * @param po		the States to load from the db
	 */
	@Override 
	public void loadInfo(PreparedStatement stmt, States po) throws Exception {
		ResultSet rs = null;
		int index = 1;
		try {
			States states = po;

			// The single parameter uses index 1, which leaves index at 2, so reading begins with
			// column 2 (name) and skips states_id, which is already on po. The timestamp ends up
			// read from column 10.
			stmt.setLong(index++, states.getID());
			rs = stmt.executeQuery();

			if ( !rs.next() ) {
				// An unknown ID fails instead of leaving po unfilled.
				throw new SQLException("", "", 1403);
			}
			states.setName(rs.getString(index++));
			states.setCode(rs.getString(index++));
			states.setTaxAuthorityCode(rs.getString(index++));
			long countryId = rs.getLong(index++);
			if (rs.wasNull())
				states.setCountry(null);
			else
				states.setCountry(new Country(countryId));
			states.setSplitTaxOnInvoice("Y".equals(rs.getString(index++)));
			long turnoverGroupId = rs.getLong(index++);
			if (rs.wasNull())
				states.setTurnoverGroup(null);
			else
				states.setTurnoverGroup(new TurnoverGroup(turnoverGroupId));
			states.setActive("Y".equals(rs.getString(index++)));
			states.setSystemUserID(rs.getLong(index++));
			states.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadInfo(States obj) throws ServerArchipelException {
		States states = obj;
		// Fills the row fields first, then always attaches tax rates, unlike getCollection, where
		// they can be turned off.
		super.loadInfo(obj);
		states.setAllTaxRates(genericLoadAll(states.getID(), StatesTaxRate.class));
	}
	
	/**
	 * Load details for States.
	 * @param po	the States to load details to
	 */
	@Override 
	public void loadDetails(States po) throws ServerArchipelException {
		States states = po;
		states.setAllCities(pdCityCounty.loadAllCities(states.getID()));
		states.setAllCounties(pdCityCounty.loadAllCounties(states.getID()));
		//set all tax groups of states
		states.setAllTaxGroups(pdTaxDefinition.loadAllTaxDefinitions(states.getID()));
		//set state tax rates per tax
		states.setAllTaxRates(genericLoadAll(states.getID(), StatesTaxRate.class));
		// Loads turnover details only when the row referenced a group.
		if (states.getTurnoverGroup() != null)
			genericLoadInfo(states.getTurnoverGroup());
	}
	
	/**
	 * Create or store a States object in the db.
	 * @param stmt	the java.sql.PreparedStatement to use
	 * @param po	the States to store in the db
	 * @param sysUserID	the session user id
	 * @param createOperation	true to insert a new row, false to update the existing one
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {
		// Stays 0 on update, so store gets 0 back and not the row's ID.
		long id = 0;
		States states = (States)po;
		int index = 1;
		
		if (createOperation) {
			// The new ID is also written to po so actionsAfterCreatePO can use it as the parent
			// key.
			id = getTableNextID(Transaction.getConnection(), "STATES"); 
			stmt.setLong(index++, id);
			po.setID(id);
		}
			
		stmt.setString(index++, states.getName());
		stmt.setString(index++, states.getCode());
		stmt.setString(index++, states.getTaxAuthorityCode());
		// A missing country or turnover group is bound as NUMERIC null so the placeholder
		// positions stay aligned.
		if (states.getCountry() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, states.getCountry().getID());
		stmt.setString(index++, states.isSplitTaxOnInvoice() ? "Y" : "N");
		if (states.getTurnoverGroup() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, states.getTurnoverGroup().getID());
		stmt.setString(index++, states.isActive() ? "Y" : "N");  
		stmt.setLong(index++, sysUserID);
		// The timestamp is always set to the current time, never taken from the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// For an update, index has reached 10 after the timestamp, which matches the WHERE
		// placeholder in STORE.
		if (!createOperation)
			stmt.setLong(index, po.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row fails. An insert does not check its row count.
		if (!createOperation
				&& rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, States po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, States po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only "country" and "active" map to columns. Any other name throws
		// IllegalArgumentException, and null fails on the equals call.
		if (property.equals("country"))
			return "COUNTRY_ID";
		if (property.equals("active"))
			return "ACTIVE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * Get the Sate by the tax authority code
	 * @param  taxAuthorityCode	the tax authority code
	 * @return the U.S State for that code
	 * @throws ServerArchipelException 
	 */
	public States getStateByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// If no row matches, the caller receives this object built with the no-argument
		// constructor, not null.
		States states = new States();
		try{
			String sqlStatement = "select STATES_ID,"
					+ "        NAME,"
					+ "        CODE,"
					+ "        TAXAUTHORITYCODE,"
					+ "        COUNTRY_ID,"
					+ "        SPLITTAXONINVOICE,"
					+ "        TURNOVERGROUP_ID, " + 
					"\t\t\t\tACTIVE,"
					+ "        SYSTEMUSER_ID,"
					+ "        TIMESTAMP"
					
			+ "   from STATES " 
					+ " where TAXAUTHORITYCODE = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, taxAuthorityCode);
				rs = stmt.executeQuery();
				// When several rows share the code, only the first one returned is used.
				if (rs.next()) {
					int index = 1;
					states = new States(rs.getLong(index++));
					states.setName(rs.getString(index++));
					states.setCode(rs.getString(index++));
					states.setTaxAuthorityCode(rs.getString(index++));
					// id is reused for the turnover group ID, and wasNull is checked after each
					// read.
					long id = rs.getLong(index++);
					if (rs.wasNull())
						states.setCountry(null);
					else
						states.setCountry(new Country(id));
					states.setSplitTaxOnInvoice("Y".equals(rs.getString(index++)));
					id = rs.getLong(index++);
					if (rs.wasNull())
						states.setTurnoverGroup(null);
					else
						states.setTurnoverGroup(new TurnoverGroup(id));
					states.setActive("Y".equals(rs.getString(index++)));
					states.setSystemUserID(rs.getLong(index++));
					states.setTimestamp(rs.getTimestamp(index));
				}
			}catch (Exception e){
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		return states;
	}
}
