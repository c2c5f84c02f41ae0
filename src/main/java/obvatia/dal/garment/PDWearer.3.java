package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Gender;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDGender;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer>{
	private PDCustomer pdCustomer;
	private PDWearerEmployment pdWearerEmployment;
	private PDFlag pdFlag;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDDialogFlexFieldHelper<Wearer> dialogFlexFieldPDHelper;
	private PDGender pdGender;
	
	@Override
	public void loadInfo(PreparedStatement stmt, Wearer wearer)
			throws Exception { // NOTE: Fill in all Colunms not only non fk columns!!
		// --- set statement params ---
		int index = 1;
		// The language ID is bound before the wearer ID, so the query's first placeholder is the
		// language and the second is the wearer.
		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		stmt.setLong(index, wearer.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Result columns are read from 2 onward, with column 1 skipped. The order below
				// must match the select list exactly.
				index = 2;
				wearer.setCustomer(new Customer(rs.getLong(index++)));
				wearer.setWearerNumber(rs.getLong(index++));
				wearer.setFullName(rs.getString(index++));
				wearer.setSearchName(rs.getString(index++));
				wearer.setEmblemName(rs.getString(index++));
				wearer.setCustomerEmployeeNumber(rs.getString(index++));
				wearer.setGender(new Gender(rs.getLong(index++)));
				wearer.getGender().setCode(rs.getString(index++));
				wearer.getGender().setDescription(rs.getString(index++));
				wearer.getGender().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), wearer.getGender().getDescription()));
				// The same column is read twice without advancing the index, so the previous
				// dummy-for-pool value starts equal to the loaded value and later changes can be
				// compared against it.
				wearer.setDummyForPool("Y".equals(rs.getString(index)));
				wearer.setPrevDummyForPool("Y".equals(rs.getString(index++)));
				wearer.setDateActive(rs.getDate(index++));
				wearer.setDateInactive(rs.getDate(index++));
				wearer.setRemark(rs.getString(index++));

				// The flag and its start date stay unset when the column is SQL NULL. getLong
				// would otherwise return 0 and create a Flag with ID 0.
				long flagID = rs.getLong(index++);
				if (!rs.wasNull())
					wearer.setFlag(new Flag(flagID));

				java.sql.Date date = rs.getDate(index++);
				if (!rs.wasNull())
					wearer.setFlagStartDate(date);

				wearer.setSystemUserID(rs.getLong(index++));
				wearer.setTimestamp(rs.getTimestamp(index++));
				wearer.setFirstName(rs.getString(index++));	
				wearer.setWebWearer("Y".equals(rs.getString(index++)));
				wearer.setEmailAddress(rs.getString(index++));
				wearer.setPassword(rs.getString(index++));
				wearer.setConvertedPassword(rs.getString(index++));
				wearer.setLanguageID(rs.getLong(index++));
				wearer.setEmailStatus(rs.getInt(index++));
				wearer.setEmblemNameOption(rs.getInt(index++));
				wearer.setEmblemNameLine2(rs.getString(index++));
				wearer.setInstallDate(rs.getDate(index++));
				wearer.setCreationDate(rs.getDate(index++));
				wearer.setCreationSystemUserID(rs.getLong(index++));
				wearer.setCreationTimestamp(rs.getTimestamp(index++));
				wearer.setExternalTimestamp(rs.getTimestamp(index));
		
			} else
				// row wasn't retrieved
				throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Wearer po) throws ServerArchipelException {
		Wearer wearer = (Wearer) po;
		genericLoadInfo(wearer.getCustomer());
		pdCustomer.loadDetailForWeb(wearer.getCustomer());
		wearer.setWearerEmployments(pdWearerEmployment.getInfoCollection(wearer, 
				(wearer.getCustomer().getSortCustomer() != null), 
				wearer.getCustomer()));
		pdGender.loadInfo(wearer.getGender());
		dialogFlexFieldPDHelper.loadFlexFields(wearer, "Wearer");
	}

	public void loadAllWearerInfo(Wearer po) throws ServerArchipelException {
		loadInfo(po);
		Wearer wearer = (Wearer) po;
		genericLoadInfo(wearer.getCustomer());
		if (wearer.getFlag() != null)
			genericLoadInfo(wearer.getFlag());
		wearer.setWearerEmployments(pdWearerEmployment.loadEveryting(wearer.getID()));
	}

	@Override
	protected void actionsBeforeStorePO(Wearer obj)
			throws ServerArchipelException {
		Wearer wearer = (Wearer) obj;
		if (wearer.isChangeDateInactive()
				&& isModuleWearerGarmentBudget()
				&& wearer.getCustomer().isWearerGarmentsBudget()) 
		{
			WearerEmployment we; 
			for (Iterator it = wearer.getWearerEmployments().iterator(); it.hasNext();) {
				we = (WearerEmployment) it.next();
				// Any inactive date other than the maximum date means the wearer is being
				// disabled, so a quit transaction is written with user ID -1. The maximum date
				// means the wearer stays active, so an ordinary budget transaction is written
				// instead.
				if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0)
				{ // the wearer will be disabled
					pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, -1L );
				} 
				else {
					pdWearerEmployment.storeGarmentBudgetTransaction(we);
				}
			}
		}
		
	}

	/**
	 * This follows the same conditions as actionsBeforeStorePO, but always writes quit
	 * transactions, under the given web user ID.
	 */
	public void checkGarmentBudgetTransaction(PersistentObject obj, long webUserID) throws ServerArchipelException
	{
		Wearer wearer = (Wearer) obj;
		if (wearer.isChangeDateInactive()
				&& isModuleWearerGarmentBudget()
				&& wearer.getCustomer().isWearerGarmentsBudget()) 
		{
			WearerEmployment we; 
			for (Iterator it = wearer.getWearerEmployments().iterator(); it.hasNext();) 
			{
				we = (WearerEmployment) it.next();
				pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, webUserID);
			}
		}
	}
	
	/**
	 * Parameter order must match the insert or update statement. On create the new ID is the first
	 * parameter, and on store the wearer ID is the last one, for the WHERE clause. The method
	 * returns 0 for a store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception { // NOTE: Fill in all Colunms not only fk columns!!
		long id = 0;
		int i = 1;
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		Wearer	wearer = (Wearer) po;

		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "WEARER");
			stmt.setLong(i++, id);
			// The ID is put on the object before the insert runs, so actionsAfterCreatePO can use
			// it for employments and the profile.
			po.setID(id);
		}
		stmt.setLong(i++, wearer.getCustomer().getID());
		stmt.setLong(i++, wearer.getWearerNumber());
		stmt.setString(i++, wearer.getFullName());
		// The search name is always stored in upper case. A null search name fails here before any
		// update is made.
		stmt.setString(i++, wearer.getSearchName().toUpperCase());
		stmt.setString(i++, wearer.getEmblemName());
		stmt.setString(i++, wearer.getCustomerEmployeeNumber());
		stmt.setString(i++, wearer.getGender().getCode());
		stmt.setString(i++, wearer.isDummyForPool() ? "Y" : "N");

		stmt.setDate(i++, wearer.getDateActive());
		stmt.setDate(i++, wearer.getDateInactive());
		stmt.setString(i++, wearer.getRemark());

		if (wearer.getFlag() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, wearer.getFlag().getID());

		if (wearer.getFlagStartDate() == null)
			stmt.setNull(i++, Types.DATE);
		else
			stmt.setDate(i++, wearer.getFlagStartDate());

		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, currentTimestamp);
		stmt.setString(i++, wearer.getFirstName()); 
		stmt.setDate(i++, wearer.getGarmentsBudgetChangeDate());                  //WEARER.GARMENTSBUDGETCHANGEDATE
		stmt.setString(i++, wearer.isWebWearer() ? "Y" : "N"); //WEARER.WEBWEARER
		stmt.setString(i++, wearer.getEmailAddress()); //WEARER.EMAILADDRESS
		stmt.setString(i++, wearer.getPassword()); //WEARER.CODE
		stmt.setString(i++, wearer.getConvertedPassword()); //WEARER.CONVERTEDPASSWORD

		// Language IDs of zero or below are stored as NULL rather than as a number.
		if (wearer.getLanguageID() <= 0) { // WEARER.LANGUAGE_ID
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, wearer.getLanguageID());
		}
		stmt.setLong(i++, wearer.getEmailStatus()); //WEARER.EMAILSTATUS
		stmt.setLong(i++, wearer.getEmblemNameOption()); //WEARER.EMBLEMNAMEOPTION
		stmt.setString(i++, wearer.getEmblemNameLine2()); //WEARER.EMBLEMNAMELINE2
		stmt.setDate(i++, wearer.getInstallDate()); //WEARER.INSTALLDATE
		// A wearer without a creation date gets today's date.
		if (wearer.getCreationDate() == null) {
			stmt.setDate(i++, Date.valueOf(LocalDate.now())); 
		} else {
			stmt.setDate(i++, wearer.getCreationDate()); 
		}
		// Only a create stamps the creator and the creation time. A store writes back the values
		// that were loaded, so they are never overwritten.
		if ( createOperation ) {
			stmt.setLong(i++, sysUserID); // WEARER.CREATIONSYSTEMUSER_ID
			stmt.setTimestamp(i++, currentTimestamp); // WEARER.CREATIONTIMESTAMP
		} else {
			if (wearer.getCreationSystemUserID() <= 0)
				stmt.setNull(i++, Types.NUMERIC);
			else
				stmt.setLong(i++, wearer.getCreationSystemUserID()); // WEARER.CREATIONSYSTEMUSER_ID
			stmt.setTimestamp(i++, wearer.getCreationTimestamp()); // WEARER.CREATIONTIMESTAMP
		}
		stmt.setTimestamp(i++, wearer.getExternalTimestamp()); // WEARER.EXTERNALTIMESTAMP
		if (!createOperation)
			stmt.setLong(i, po.getID());

		int rows = stmt.executeUpdate();
		// An update that matches no row is treated as a missing wearer. A create does not check
		// the row count.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", 1403);
		return id;
	}


	/**
	 * Create wearer record in database.
	 * 
	 * @param stmt
	 * @param wearer
	 * @param sysUserID
	 * @return ID
	 * @throws Exception 
	 */
	@Override
	public long create(PreparedStatement stmt, Wearer wearer, long sysUserID) throws Exception {
		return createOrStore(stmt, wearer, sysUserID, true);
	}

	@Override
	protected void actionsAfterCreatePO(Wearer obj)
			throws ServerArchipelException {
		Wearer wearer = (Wearer) obj;
		pdWearerEmployment.setWearer(wearer);
		genericStoreAll(obj.getID(), wearer.getWearerEmployments());
		// A profile whose ID is -1 takes the ID of the wearer that was just created, so this must
		// run after the insert.
		if  (wearer.getMuaWearerProfile() != null && wearer.getMuaWearerProfile().getID() == -1)
			wearer.getMuaWearerProfile().setID(wearer.getID());
		if ( wearer.getMuaWearerProfile() != null )
			genericCreate(wearer.getMuaWearerProfile());
		dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
	}	
	
	/**
	 * Store updated wearer in database.
	 * 
	 * @param stmt
	 * @param wearer
	 * @param sysUserID
	 * @throws Exception
	 */
	@Override
	public void store(PreparedStatement stmt, Wearer wearer, long sysUserID) throws Exception {
			 createOrStore(stmt, wearer, sysUserID, false);
	}

	@Override
	protected void actionsAfterStorePO(Wearer obj)
			throws ServerArchipelException {
		Wearer wearer = (Wearer) obj;
		pdWearerEmployment.setWearer(wearer);
		genericStoreAll(obj.getID(), wearer.getWearerEmployments());
		
		// Only the first employment that has a garment dispenser gets the change transactions. Any
		// later ones are skipped by the break.
		if ( wearer.isChangedWearerGD() ) {
			// only the first employment with a garment dispenser gets the transactions
			for (Iterator it = wearer.getWearerEmployments().iterator();it.hasNext(); ) {
				WearerEmployment we = (WearerEmployment) it.next();
				if ( we.getGarmentDispenser() != null ) {
					pdWearerEmployment.createGDTransactionsForChangeWearer(we);
					break;
				}
			}
		}
		if ( wearer.isAttachUniqueItemFlags() ) {
			ArrayList changedEmployments = new ArrayList();
			for (Iterator it = wearer.getWearerEmployments().iterator();it.hasNext(); ) {
				WearerEmployment we = (WearerEmployment) it.next();
				if ( we.isAttachUniqueItemFlags() )	
					changedEmployments.add(we.getID());
			}
			
			// If the flag lookup fails, the error is handled and -1 is passed as the flag ID
			// instead of aborting the store.
			Flag flag = null;
			try {
				flag = pdFlag.getFlagForAutomaticFlagID(21L);
			} catch (Exception ex ) {
				ExceptionHandlerServer.handle(ex);
			}
			// The employment list is passed as null when no employment asked for flags, never as
			// an empty list.
			pdUniqueItemFlag.createOrUpdateUniqueItemFlag(wearer.getCustomer().getID(),
					wearer.getID(), flag != null ? flag.getID() : -1L,
				wearer.getAttachFlagStartDate(),
				wearer.getAttachFlagRemark(), 
				!changedEmployments.isEmpty() ? changedEmployments : null);
		}
		if ( wearer.getMuaWearerProfile() != null ) {
				// The profile is inserted first. If that hits a unique constraint because it
				// already exists, it is updated instead.
				try {
					genericCreate(wearer.getMuaWearerProfile());
				} catch ( UniqueConstrainedException ex ) {
					genericStore(wearer.getMuaWearerProfile());
				}
		}
			dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
		}
		


	public long getMaxWearerNumber(long customerID) throws ServerArchipelException {
		return getMinMaxWearerNumber(customerID, true);
	}

	/**
	 * This returns max+1 or min+1 of the customer's wearer numbers. A customer with no wearers
	 * yields 1, because getLong returns 0 for a NULL aggregate.
	 */
	public long getMinMaxWearerNumber(long customerID,boolean bMax) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sMinMax="";
		if (bMax) sMinMax="max"; else sMinMax="min";

		long number = 0;
		try {
			String sqlStatement = "select "+sMinMax+"(WEARER.WEARERNUMBER)";
			sqlStatement += "   from WEARER";
			sqlStatement += "   where WEARER.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				number = rs.getLong(1);
			}
			++number;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}

	public long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException {
		return getFirstFreeWearerNumber(customerID,"");
	}

	/**
	 * We have most certainly a number, but it doesn't have to be the max +1
	 * So we need to select all existing numbers and then get the first empty
	 * one.
	 * @param customerID
	 * @param wearerNrStr numbers to skip, each enclosed in commas
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getFirstFreeWearerNumber(long customerID,String wearerNrStr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long number = 0;
		try {
			String sqlStatement = "select distinct WEARER.WEARERNUMBER";
			sqlStatement += "   from WEARER";
			sqlStatement += "   where WEARER.CUSTOMER_ID = ? ";
			sqlStatement += " order by wearer.wearernumber";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			long numberPrev = -1;
			while (rs.next()) {
				number = rs.getLong(1);
				// Only a gap of more than one between neighbouring numbers can hold a free number.
				// The loop relies on the ascending order of the query.
				if ( numberPrev != -1 && ( number - numberPrev ) > 1) {
					numberPrev = numberPrev + 1;
					while ( !isValidNumber(numberPrev, wearerNrStr) 
							&& numberPrev < number ) {
						numberPrev++;
					}
					// A free number was found inside the gap. numberPrev is set one below it so
					// that number = numberPrev + 1 below gives that number back.
					if ( numberPrev < number ) {
						numberPrev = numberPrev - 1;
						break;
					}
				} else if ( numberPrev == -1 && number > 1 ) {
					numberPrev = 0;
					numberPrev = numberPrev + 1;
					while ( !isValidNumber(numberPrev, wearerNrStr) 
							&& numberPrev < number ) {
						numberPrev++;
					}
					if ( numberPrev < number ) {
						numberPrev = numberPrev - 1;
						break;
					}
				}
				numberPrev = number;
			} // -> order is ascending
			if ( numberPrev == -1 ) {
				numberPrev = 0;
			}
			// When no gap held a free number, the search continues above the highest stored number
			// and steps past any skipped values.
			number = numberPrev + 1;
			while ( !isValidNumber(number, wearerNrStr) &&  number < Long.MAX_VALUE) {
				number++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A negative result restarts the search at 1.
		if ( number < 0 ) {
			number = 1;
			while ( !isValidNumber(number, wearerNrStr) &&  number < Long.MAX_VALUE) {
				number++;
			}
		}
		return number;
	}

	private boolean isValidNumber(long freeNumber, String wearerNrStr) {
		// An empty skip list accepts every number. Otherwise a number is accepted only when ",n,"
		// does not occur in the list.
		return ("".equals(wearerNrStr)) || ( !("".equals(wearerNrStr)) &&
				wearerNrStr.indexOf(","+freeNumber+",")<0);
	}
	
	/**
	 * This runs two updates for the customer's wearers. Wearers active on or before the date and
	 * still active after it get that date as their inactive date. Wearers that only start after
	 * the date get an inactive date equal to their active date, so they never become active. The
	 * two conditions do not overlap, so the order of the updates does not matter.
	 */
	public void setWearerInactive(Customer customer, Date inactiveDate) throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		try {
			sqlStatement = "UPDATE WEARER "
				+ " SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " WHERE CUSTOMER_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE > ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timeStamp);
			stmt.setLong(4, customer.getID());
			stmt.setDate(5, inactiveDate);
			stmt.setDate(6, inactiveDate);
			stmt.execute();

			sqlStatement = "UPDATE WEARER "
				+ " SET DATEINACTIVE = DATEACTIVE , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " WHERE CUSTOMER_ID = ? AND DATEACTIVE > ? ";
			// The first statement is closed before the second is prepared. The finally block only
			// closes the last one.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, timeStamp);
			stmt.setLong(3, customer.getID());
			stmt.setDate(4, inactiveDate);
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	@Override
	public String getDBColumnByProperty( String property ) {
		if(property.equals("customer")){
			return "W.CUSTOMER_ID";
		}
		if(property.equals("searchName")){
			return "W.SEARCHNAME";
		}
		if(property.equals("fullName")){
			return "W.FULLNAME";
		}
		if(property.equals("wearerNumber")){
			return "W.WEARERNUMBER";
		}
		if(property.equals("customerEmployeeNumber")){
			return "W.CUSTOMEREMPLOYEENUMBER";
		}
		if(property.equals("locker")){
			return "L.LOCKER";
		}
		if(property.equals("dummyForPool")){
			return "W.DUMMYFORPOOL";
		}
		if(property.equals("dateActive")){
			return "W.DATEACTIVE";
		}
		if(property.equals("dateInactive")){
			return "W.DATEINACTIVE";
		}
		if(property.equals("WGarmentsBudgetChangeDate")){
			return "W.GARMENTSBUDGETCHANGEDATE";
		}
		if(property.equals("deliveryPoint")){
			return "WEMP.DELIVERYPOINT_ID";
		}
		if(property.equals("flag")){
			return "W.FLAG_ID";
		}
		if(property.equals("bank")){
			return "L.BANK";
		}
		if(property.equals("code")){
			return "WF.CODE";
		}
		if(property.equals("description")){
			return "WF.DESCRIPTION";
		}
		if(property.equals("sex")){
			return "W.SEX";
		}
		if(property.equals("distributionpointnumber")){
			return "DIP.DISTRIBUTIONPOINTNUMBER";
		}
		if(property.equals("description")){
			return " DIP.DESCRIPTION";
		}
		if(property.equals("code")){
			return "CC.CODE";
		}
		if(property.equals("description")){
			return "CC.DESCRIPTION";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
