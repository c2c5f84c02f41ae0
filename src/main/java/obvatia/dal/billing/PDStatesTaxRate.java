package obvatia.dal.billing;

import obvatia.bl.billing.CityCountyTaxRate;
import obvatia.bl.billing.StatesTaxRate;
import obvatia.bl.billing.TaxRate;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
* PersistenceDelegate class to access StatesTaxRateInfo objects in the database.
*/
@Repository
public class PDStatesTaxRate extends PDTaxRate<StatesTaxRate>{

	/**
	 * Rows are keyed by STATES_ID plus TAXTYPE; STORE and REMOVE bind them in that order, after
	 * the data values in STORE.
	 */
	public PDStatesTaxRate() {
		
		STORE = "update STATESTAXRATE set STARTDATETAXRATE = ?, OLDTAXRATE = ?, NEWTAXRATE = ?, SYSTEMUSER_ID = ?, " + 
				"TIMESTAMP = ? where STATES_ID = ? and " +
						"TAXTYPE = ? ";

		REMOVE = "delete from STATESTAXRATE where STATES_ID = ? and TAXTYPE = ? ";

		CREATE = "insert into STATESTAXRATE (STATES_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE, " + 
				"SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";

		LOAD = "select STATES_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE, SYSTEMUSER_ID, TIMESTAMP " + 
				"from STATESTAXRATE where STATES_ID = ? ";
	}

	/**
	 * Load all StateTaxRate for a given States.
	 * @return	the java.util.ArrayList containing all StateTaxInfoObjects
	 * for the given States
	 *
	 */
	@Override
	public ArrayList<StatesTaxRate> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<StatesTaxRate> al = null;

		try {
			stmtLoadAll = con.prepareStatement(LOAD);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();

			al = new ArrayList<StatesTaxRate>();

			while (rs.next()) {

				// The first column is STATES_ID, so each rate is built with the parent state's ID,
				// not with an ID of its own.
				long id = rs.getLong(1);
				StatesTaxRate taxrate = new StatesTaxRate(id);
				taxrate.setTaxType(rs.getInt(2));
				taxrate.setStartDateTaxRate(rs.getDate(3));
				// getDouble returns 0 for a NULL rate.
				taxrate.setOldTaxRate(rs.getDouble(4));
				taxrate.setNewTaxRate(rs.getDouble(5));
				taxrate.setSystemUserID(rs.getLong(6));
				taxrate.setTimestamp(rs.getTimestamp(7));
				al.add(taxrate); 
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}


	/**
	 * Load the tax-rates for all PST types in Canada
	 * The jurisdiction where the customer is located will determine which province and Canada tax rates will be set
	 * In case the province does not change, but the Canada tax rate change, then only Canada tax rates will change,
	 * and the same for province tax rates. 
	 * @param customerID - the customer ID
	 * @return the the tax-rates set for the given customer jurisdiction + province
	 * Map structure is (during provincial transition) : (taxType,(PST,TaxRate)) / (taxType,(GSTHST,TaxRate))
	 **/
	public Map<Integer, Map<String, TaxRate>> getCanadaProvinceTaxRatesPerJurisdiction(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<String, TaxRate> provinceTypeRates = null;
		// The outer key is the tax type. The inner map always holds "GSTHST" for the Canada-level
		// rate, and holds "PST" only when the province has a rate for that type.
		Map<Integer, Map<String, TaxRate>> provinceRates = new HashMap<Integer, Map<String,TaxRate>>();

		String sqlStatement = "select CTX.TAXTYPE, " +
				"                        CTX.OLDTAXRATE, CTX.STARTDATETAXRATE, CTX.NEWTAXRATE, " + 
				"                        STX.OLDTAXRATE, STX.STARTDATETAXRATE, STX.NEWTAXRATE " + 
				" from CUSTOMER C " + 
				" join ADDRESSTAXAREAID ADT on ADT.ADDRESS_ID = C.VISITADDRESS_ID " +
				" join STATES ST on ST.TAXAUTHORITYCODE = SUBSTR(ADT.TAXAREAID, 1, 5) " +
				" join CITYCOUNTY CC on (CC.STATES_ID = ST.STATES_ID and CC.NAME = 'Canada' and CC.ACTIVE = 'Y') " +
				" join CITYCOUNTYTAXRATE CTX on (CTX.CITYCOUNTY_ID = CC.CITYCOUNTY_ID) " + 
				" left join STATESTAXRATE STX on (STX.STATES_ID = ST.STATES_ID and STX.TAXTYPE = CTX.TAXTYPE) " + 
				"where C.CUSTOMER_ID = ?";
		try{
			stmt = con.prepareStatement(sqlStatement);
			int iParam = 1;
			stmt.setLong(iParam,customerID);
			rs = stmt.executeQuery();
			while(rs.next()){
				provinceTypeRates = new HashMap<String, TaxRate>();
				//add Canada tax rate into list
				CityCountyTaxRate countryTaxRate = new CityCountyTaxRate();
				int idx = 1;
				int taxType = rs.getInt(idx++);
				countryTaxRate.setTaxType(taxType);
				countryTaxRate.setOldTaxRate(rs.getDouble(idx++));
				countryTaxRate.setStartDateTaxRate(rs.getDate(idx++));
				countryTaxRate.setNewTaxRate(rs.getDouble(idx++));
				provinceTypeRates.put("GSTHST", countryTaxRate);
				//add also province tax rate into list (only if a province tax rate exists)
				double oldStateTaxRate = rs.getDouble(idx++);
				if (!rs.wasNull()) {
					StatesTaxRate provinceTaxRate = new StatesTaxRate();
					provinceTaxRate.setTaxType(taxType);
					provinceTaxRate.setOldTaxRate(oldStateTaxRate);
					provinceTaxRate.setStartDateTaxRate(rs.getDate(idx++)); //startdate
					provinceTaxRate.setNewTaxRate(rs.getDouble(idx));
					provinceTypeRates.put("PST", provinceTaxRate);
				}
				// If a tax type comes back in several rows, the last row read replaces the earlier
				// ones.
				provinceRates.put(taxType, provinceTypeRates);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return provinceRates;
	}
}
