/*
 * Reads and writes the rows that attach special charges to a customer, keyed by customer ID and
 * special-charge ID, and builds CustomerSpecialCharge objects by joining each row with its
 * SPECIALCHARGE master data. The loadAll path assembles SQL from flags, binds parameters in the
 * matching order and reads columns by a running index. It then optionally adds descriptions, tax
 * and turnover groups, contract data and prices from active customer price lists. Inserts, updates
 * and deletes use the statements given to the parent class, and further helpers delete dependent
 * rows, move business units and answer existence checks. Methods that open statements take the
 * connection from Transaction and close them in finally.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.GenericSpecialChargePrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerSpecialChargeTogDef;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.DTOActiveDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerSpecialCharge extends PDPOChild<CustomerSpecialCharge>{
	/**
	 * Collaborating data-access objects: pdSpecialCharge supplies the charge tax group,
	 * pdCustomerSpecialChargeTogDef the per-customer turnover groups, pdInvoiceLineType the
	 * invoice line types loaded for each row, and pdCustomer loads the customer once in
	 * getCustomerSpecialCharges.
	 */
	private PDSpecialCharge pdSpecialCharge;
	private PDCustomerSpecialChargeTogDef pdCustomerSpecialChargeTogDef ;
	private PDInvoiceLineType pdInvoiceLineType;
	private PDCustomer pdCustomer;
	
	/**
	 * The three statements given to the parent share one parameter layout: customer, charge, user,
	 * timestamp, tax group, business unit. The update adds the customer and charge key again for
	 * its where clause, and createOrStore and storeCustomerSpecialCharge bind exactly this order.
	 */
	public PDCustomerSpecialCharge() {
		super(	"insert into CUSTOMERSPECIALCHARGE (customer_id, specialcharge_id, systemuser_id, timestamp, taxgroup_id, businessunit_id ) " +
				"values (?, ?, ?, ?, ?, ?)",
			 	"update CUSTOMERSPECIALCHARGE set customer_id = ?, specialcharge_id = ?, systemuser_id = ?, timestamp = ?," +
			 	" taxgroup_id = ?, businessunit_id = ? where customer_id = ? and specialcharge_id = ?",
			 	"delete from CUSTOMERSPECIALCHARGE where customer_id = ? and specialcharge_id = ?");
		// LOAD reads one assignment by customer and charge ID. Business-unit code and description
		// come from scalar subselects, and contract code and description come through left joins,
		// so a charge with no contract still yields a row with null contract columns.
		// loadCustomerSpecialCharge reads these ten columns by position and uses only the first
		// row returned.
		LOAD =	"select CSC.customer_id, CSC.specialcharge_id, CSC.systemuser_id, CSC.timestamp, CSC.taxgroup_id, CSC.businessunit_id, " +
				"  (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID)" +
				", (SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID) " +
				" ,C.CODE, C.DESCRIPTION from CUSTOMERSPECIALCHARGE CSC " +
				" left outer join CONTRACTSPECIALCHARGECUST CSCC \n" +
				"            on CSCC.CUSTOMER_ID = CSC.CUSTOMER_ID \n" +
				"            and CSCC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID \n" +
				" left outer join CONTRACT C \n" +
				"            on C.CONTRACT_ID = CSCC.CONTRACT_ID \n" +
				" where CSC.customer_id = ?  and \tCSC.specialcharge_id = ? ";
	}
	/**
	 * The overloads below fill the remaining flags with false and the date with null, so a plain
	 * call loads charges with their session-language descriptions only.
	 */
	@Override
	public List<CustomerSpecialCharge> loadAll(long parentID) throws ServerArchipelException{
		return loadAll(parentID, false);
	}
	
	
	public List<CustomerSpecialCharge> loadAll(long parentID, boolean loadTaxes) throws ServerArchipelException{
		return loadAll(parentID, loadTaxes, false);
	}
	
	public List<CustomerSpecialCharge> loadAll(long parentID, boolean loadTaxes, boolean onlyPerWeight) throws ServerArchipelException{
		return loadAll(parentID, loadTaxes, onlyPerWeight, false);
	}
	
	public List<CustomerSpecialCharge> loadAll(long parentID, boolean loadTaxes, boolean onlyPerWeight, boolean loadDescriptionForInvoice) throws ServerArchipelException{
		return loadAll(parentID, loadTaxes, onlyPerWeight, loadDescriptionForInvoice, false, false, null);
	}
	
	/**
	 * Builds the statement for the given flags, binds parameters in the order their placeholders
	 * appear in that SQL, and maps the rows with readFromRS. The result is null if an error is
	 * caught before readFromRS returns. A null currentDate is replaced with today inside
	 * readFromRS.
	 */
	public List<CustomerSpecialCharge> loadAll(long parentID, boolean loadTaxes, boolean onlyPerWeight, boolean loadDescriptionForInvoice,
											                        boolean loadPrices, boolean loadContract, java.sql.Date currentDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null ;
		List<CustomerSpecialCharge> al = null ;
		try{
			String sqlStatement = getSQLForLoadAll(onlyPerWeight, loadDescriptionForInvoice, loadContract);
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The plant comes from the session's current business unit when it has one, otherwise
			// from the customer's default business unit; the -1 start value is replaced on either
			// branch.
			long plantID = -1;	
			if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null){
				plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
			}else{
				plantID = getPlantForCustomer(parentID);
			}
			
			// Placeholder order must follow getSQLForLoadAll. The invoice-description subselects
			// take customer, customer, plant, plant, while the other branch binds the single
			// session language ID for the description subselect. Then the PLANTSPECIALCHARGE join
			// takes the plant, the where clause the customer, and the frequency filter comes last.
			// Example: invoice mode plus onlyPerWeight binds seven values, default mode binds
			// three.
			if(loadDescriptionForInvoice) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, plantID);
				stmt.setLong(idx++, plantID);
			}else	
				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, parentID);
			// onlyPerWeight restricts rows to SPECIALCHARGE.FREQUENCY equal to 10, bound as the
			// last parameter.
			if (onlyPerWeight) 
				stmt.setInt(idx++, 10);

			rs = stmt.executeQuery();
			// Every flag that shaped the SQL is passed on, because the reader must consume exactly
			// the columns the statement selected.
			al = readFromRS(parentID, loadTaxes, loadDescriptionForInvoice, loadPrices,
					loadContract, rs, currentDate);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Column order here fixes the read order in readFromRS and loadDescriptionForInvoice. It runs:
	 * eight assignment and business-unit columns, the generic SPECIALCHARGE fields, then either
	 * four invoice-description columns or the single description subselect, then contract code and
	 * description when loadContract is set. Rows are ordered by charge code.
	 */
	private String getSQLForLoadAll(boolean onlyPerWeight, boolean loadDescriptionForInvoice, boolean loadContract) {
		String sqlStatement = "select CSC.SPECIALCHARGE_ID, "+ 
                              "       CSC.CUSTOMER_ID, "+ 
                              "       CSC.SYSTEMUSER_ID, "+ 
                              "       CSC.TIMESTAMP, "+ 
                              "       CSC.TAXGROUP_ID, "+ 
                              "       CSC.BUSINESSUNIT_ID, "+ 
                              "       (select BU.CODE "+ 
                              "          from BUSINESSUNIT BU "+ 
                              "         where BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID), "+ 
                              "       (select BU.DESCRIPTION "+ 
                              "          from BUSINESSUNIT BU "+ 
                              "         where BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID), "+ 
							 		getGenericTableFields("SPECIALCHARGE", SpecialCharge.class) +", ";
		// In invoice mode the description is sought first in the customer's language and then in
		// the plant's language; each description is followed by the language ID it was fetched in,
		// so the reader can tag it.
		if (loadDescriptionForInvoice) {
			sqlStatement += "(select DESCRIPTION "+ 
                            "          from SPECIALCHARGE_DESC "+ 
                            "         where SPECIALCHARGE_DESC.SPECIALCHARGE_ID = "+ 
                            "               SPECIALCHARGE.SPECIALCHARGE_ID "+ 
                            "           and SPECIALCHARGE_DESC.LANGUAGE_ID = "+ 
                            "               (select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?)), "+ 
                            "       (select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?), "+ 
                            "       (select DESCRIPTION "+ 
                            "          from SPECIALCHARGE_DESC "+ 
                            "         where SPECIALCHARGE_DESC.SPECIALCHARGE_ID = "+ 
                            "               SPECIALCHARGE.SPECIALCHARGE_ID "+ 
                            "           and SPECIALCHARGE_DESC.LANGUAGE_ID = "+ 
                            "               (select LANGUAGE_ID from PLANT where PLANT_ID = ?)), "+ 
                            "       (select LANGUAGE_ID from PLANT where PLANT_ID = ?) ";
		} else {
			sqlStatement += getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID","SPECIALCHARGE","?");
		}
		// Contract columns are appended after the description so they stay last; the contract
		// joins below add no placeholders, so the binding in loadAll does not depend on
		// loadContract.
		if (loadContract)
			sqlStatement += ", C.CODE, C.DESCRIPTION ";
		// The plant join is an outer join, so charges without a matching PLANTSPECIALCHARGE row
		// still appear; its plant placeholder is bound before the customer ID in loadAll.
		sqlStatement +=	" "+
		                " from CUSTOMERSPECIALCHARGE CSC "+
		                "  join SPECIALCHARGE "+
		                "    on CSC.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "+
		                "  left outer join PLANTSPECIALCHARGE "+
		                "    on SPECIALCHARGE.SPECIALCHARGE_ID = PLANTSPECIALCHARGE.SPECIALCHARGE_ID "+
		                "   and PLANTSPECIALCHARGE.PLANT_ID = ? ";
		if (loadContract)
			sqlStatement += " "+
		                "  left outer join CONTRACTSPECIALCHARGECUST CSCC "+
		                "    on CSCC.CUSTOMER_ID = CSC.CUSTOMER_ID "+
		                "   and CSCC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID "+
		                "  left outer join CONTRACT C "+
		                "    on C.CONTRACT_ID = CSCC.CONTRACT_ID ";
		sqlStatement += " where CSC.CUSTOMER_ID = ? " +
		                ((onlyPerWeight)? "and SPECIALCHARGE.FREQUENCY = ? ":"") + 
		                " order by SPECIALCHARGE.CODE ";
		return sqlStatement;
	}
	
	/**
	 * Maps each row to a CustomerSpecialCharge by advancing a single column index. The charge's
	 * own fields come from genericReadDataIntoObject and the descriptions from
	 * loadDescriptionForInvoice, and extras are loaded per row when their flag is set. User ID and
	 * timestamp are read early but applied after those loads.
	 */
	private List<CustomerSpecialCharge> readFromRS(long parentID, boolean loadTaxes,
			boolean loadDescriptionForInvoice, boolean loadPrices,
			boolean loadContract, ResultSet rs, Date currentDate)
			throws SQLException, ServerArchipelException {
		List<CustomerSpecialCharge> al = new ArrayList<>();
		List<PriceListPerCustomer> priceLists = null;
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		// Price lists are fetched only for the first row and reused, which works because the query
		// filters on one CUSTOMER_ID, so every row has the same customer.
		boolean firstRec = true;
		// A null date means today, taken from ABSCalendar; the same date drives both price-list
		// activity and the price lookup.
		if (currentDate == null) {
			currentDate = new java.sql.Date(ABSCalendar.getInstance().getTime().getTime());
		}
		
		while (rs.next()){
			int idx = 1;
			// Column 1 is the special-charge ID and becomes the object ID; the customer is created
			// from column 2 with its ID only.
			CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(idx++));
			customerspecialcharge.setCustomer(new Customer(rs.getLong(idx++)));
			// Each row triggers a separate query for its invoice line types, keyed by the
			// special-charge ID.
			String sql = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
			customerspecialcharge.setInvoiceLineTypes(pdInvoiceLineType.loadRelatedChildren(sql,customerspecialcharge.getID(),"obvatia.bl.billing.InvoiceLineType"));
			long systemUserID = rs.getLong(idx++);
			Timestamp timestamp = rs.getTimestamp(idx++);
			// getLong returns 0 for SQL NULL, so wasNull is what leaves the tax group unset
			// instead of creating one with ID 0.
			long id = rs.getLong(idx++);
			if (!rs.wasNull())
				customerspecialcharge.setTaxGroup(new TaxGroup(id));
			id = rs.getLong(idx++);
			// Both branches leave idx at the same place. With a null business unit, idx skips from
			// 7 to 9 over code and description; otherwise the two reads move it from 7 to 9. The
			// skip below then lands on 10 either way.
			if (rs.wasNull()){
				customerspecialcharge.setBusinessUnit(null);
				idx += 2;
			}else{
				customerspecialcharge.setBusinessUnit(new BusinessUnit(id));
				customerspecialcharge.getBusinessUnit().setCode(rs.getString(idx++));
				customerspecialcharge.getBusinessUnit().setDescription(rs.getString(idx++));
			}
			
			idx++; // first SPECIALCHARGE column is not read
			
			// genericReadDataIntoObject returns the index just after the SPECIALCHARGE fields,
			// which the description reader continues from.
			idx = genericReadDataIntoObject(rs, customerspecialcharge, idx, SpecialCharge.class);
			idx = loadDescriptionForInvoice(rs, idx, customerspecialcharge, loadDescriptionForInvoice);
			
			// The contract description is read from the column after the code without advancing
			// idx, as it is the last column; a null code leaves the contract DTO unset.
			if (loadContract) {
				String contractCode = rs.getString(idx++);
				if (!rs.wasNull()) {
					customerspecialcharge.setContractDTO(new ContractDTO());
					customerspecialcharge.getContractDTO().setCode(contractCode);
					customerspecialcharge.getContractDTO().setDescription(rs.getString(idx));
				}
			}
			// Tax-group details are loaded only for rows that have one, while turnover groups are
			// loaded for every row under the customer ID passed in.
			if (loadTaxes){
				if (customerspecialcharge.getTaxGroup() != null)
					genericLoadInfo(customerspecialcharge.getTaxGroup());
				customerspecialcharge.setAllTurnoverGroups(pdCustomerSpecialChargeTogDef.loadAll(parentID,customerspecialcharge.getID()));
			}
			if (loadPrices) {
				if (firstRec) {
					// Active price lists are fetched with the argument 10 and the given date for
					// this row's customer.
					priceLists = pdPrices.getAllActivePriceLists(customerspecialcharge.getCustomer(), 10, currentDate, PriceListPerCustomer.class);
					firstRec = false;
				}
				loadPrices(priceLists, pdPrices, currentDate, customerspecialcharge);
			
			}
			
			customerspecialcharge.setSystemUserID(systemUserID);
			customerspecialcharge.setTimestamp(timestamp);
			al.add(customerspecialcharge);
			
		}
		return al;
	}
	
	/**
	 * In invoice mode exactly four columns are consumed: the customer-language description and
	 * language, then the plant-language pair. When the customer-language text is present the plant
	 * pair is skipped. Otherwise the plant pair is read and added only if not null, so a charge
	 * may end with no description. In the other mode, one column is read and tagged with the
	 * session language. Example: idx 20 returns 24 in invoice mode and 21 otherwise.
	 */
	private int loadDescriptionForInvoice(ResultSet rs, int idx, CustomerSpecialCharge customerspecialcharge,
			boolean loadDescriptionForInvoice) throws SQLException {
		if (loadDescriptionForInvoice) {
			String description = rs.getString(idx++);
			// A null language ID reads as 0, but it is only used when the description beside it is
			// present.
			long languageID = rs.getLong(idx++);
			if (description != null) {
				customerspecialcharge.addDescription(new DescriptionObject('U', new Language(languageID), description));
				idx++;	//plant description
				idx++;	//plant language id
			}else {
				description = rs.getString(idx++);
				languageID = rs.getLong(idx++);
				if (description!=null)
					customerspecialcharge.addDescription(new DescriptionObject('U', new Language(languageID), description));
			}
		}else	
			customerspecialcharge.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
		return idx;
	}

	/**
	 * Replaces the loaded amounts with the price found in the price lists for the row's customer
	 * and date; with no price the master values stay. Fixed-amount charges take the price, while
	 * others take percentage, limits and limit flags, where a limit of -999.0 clears its flag.
	 * Example: minimum 15.0 and maximum -999.0 give hasMinim true and hasMaxim false.
	 */
	private void loadPrices(List<PriceListPerCustomer> priceLists, 
			PricesPDHelper pdPrices, java.sql.Date currentDate,
			CustomerSpecialCharge customerspecialcharge) throws ServerArchipelException {

		GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists, customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
				
		if (gp == null)
			gp = pdPrices.findSpecialChargePrice(priceLists,customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
		
		if (gp != null){
			if (customerspecialcharge.isFixedAmount()) 
				customerspecialcharge.setNewAmount(gp.getPrice());
			else {
				customerspecialcharge.setNewPercentage(gp.getPercentage());
				customerspecialcharge.setMinimumAmount(gp.getMinimumAmount());
				customerspecialcharge.setMaximumAmount(gp.getMaximumAmount());
				customerspecialcharge.setHasMinim(gp.getMinimumAmount() != -999.0);
				customerspecialcharge.setHasMaxim(gp.getMaximumAmount() != -999.0);
			}
		}
				
	}

	/**
	 * Loads without tax or turnover groups.
	 */
	@Override
	public void load(CustomerSpecialCharge po) throws ServerArchipelException{
		loadCustomerSpecialCharge(po, false);
	}
	
	/**
	 * Fills po in place from LOAD. The master data is copied from SPECIALCHARGE, and a price from
	 * the customer's price lists active now may replace the amount, or the percentage and limits.
	 * Audit fields, tax group, business unit and contract then come from the row. po must already
	 * carry its customer, whose ID and the charge ID form the key. Only SQLException is caught
	 * here.
	 */
	public void loadCustomerSpecialCharge(CustomerSpecialCharge po, boolean loadTaxes) throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		try{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			CustomerSpecialCharge customerspecialcharge = po;
			stmt.setLong(1, customerspecialcharge.getCustomer().getID());
			stmt.setLong(2, customerspecialcharge.getID());
			rs = stmt.executeQuery();
			// When no row matches, an SQLException with vendor code 1403 is raised and passed to
			// ExceptionHandlerServer like any other SQL error.
			if(rs.next()){
				SpecialCharge sc = new SpecialCharge(customerspecialcharge.getID());
				genericLoadInfo(sc);
				customerspecialcharge.setCode(sc.getCode());
				customerspecialcharge.setFixedAmount(sc.isFixedAmount());
				customerspecialcharge.setFrequency(sc.getFrequency());
				customerspecialcharge.setAllDescriptions(sc.getAllDescriptions());
				customerspecialcharge.setStartDate(sc.getStartDate());
				customerspecialcharge.setNewPercentage(sc.getNewPercentage());
				customerspecialcharge.setNewAmount(sc.getNewAmount());
				customerspecialcharge.setOldAmount(sc.getOldAmount());
				customerspecialcharge.setHasMinim(sc.isHasMinim());
				customerspecialcharge.setMinimumAmount(sc.getMinimumAmount());
				customerspecialcharge.setHasMaxim(sc.isHasMaxim());
				customerspecialcharge.setMaximumAmount(sc.getMaximumAmount());
				customerspecialcharge.setEnableBillAssure(sc.isEnableBillAssure());
				
				java.sql.Date currentDate = new java.sql.Date(ABSCalendar.getInstance().getTime().getTime());
				List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(customerspecialcharge.getCustomer(), 10, currentDate, PriceListPerCustomer.class);
				GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists,customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
				
				if (gp != null){
						if (customerspecialcharge.isFixedAmount()) 
							customerspecialcharge.setNewAmount(gp.getPrice());
						else {
							customerspecialcharge.setNewPercentage(gp.getPercentage());
							customerspecialcharge.setMinimumAmount(gp.getMinimumAmount());
							// Unlike loadPrices, a -999.0 limit here does not clear the flag: it
							// keeps the value copied from the master charge, and only a real limit
							// sets it true.
							if (gp.getMinimumAmount() != -999.0)
								customerspecialcharge.setHasMinim(true);
							customerspecialcharge.setMaximumAmount(gp.getMaximumAmount());
							if (gp.getMaximumAmount() != -999.0)
								customerspecialcharge.setHasMaxim(true);
						}
				}
				// Column positions follow LOAD: 3 user, 4 timestamp, 5 tax group, 6 business unit,
				// 7 and 8 its code and description, 9 and 10 contract code and description.
				customerspecialcharge.setSystemUserID(rs.getLong(3));
				customerspecialcharge.setTimestamp(rs.getTimestamp(4));

				long id = rs.getLong(5);
				if (rs.wasNull())
					customerspecialcharge.setTaxGroup(null);
				else
					customerspecialcharge.setTaxGroup(new TaxGroup(id));
				
				id = rs.getLong(6);
				if (rs.wasNull())
					customerspecialcharge.setBusinessUnit(null);
				else{
					customerspecialcharge.setBusinessUnit(new BusinessUnit(id));
					customerspecialcharge.getBusinessUnit().setCode(rs.getString(7));
					customerspecialcharge.getBusinessUnit().setDescription(rs.getString(8));
				}
				
				// A ContractDTO is always set, with null code and description when the left join
				// found no contract.
				customerspecialcharge.setContractDTO(new ContractDTO());
				customerspecialcharge.getContractDTO().setCode(rs.getString(9));
				customerspecialcharge.getContractDTO().setDescription(rs.getString(10));				

				// With loadTaxes, both the turnover groups and this customer's tax group for the
				// special charge are loaded, the latter from pdSpecialCharge.
				if (loadTaxes){
					if (customerspecialcharge.getTaxGroup() != null)
						genericLoadInfo(customerspecialcharge.getTaxGroup());
					customerspecialcharge.setAllTurnoverGroups(pdCustomerSpecialChargeTogDef.loadAll(customerspecialcharge.getCustomer().getID(), customerspecialcharge.getID()));
					customerspecialcharge.setSpecialChargeTaxGroup(pdSpecialCharge.getSpecialChargeTaxGroup(customerspecialcharge.getCustomer().getID(),customerspecialcharge.getID()));
				}
			}else{
				throw new SQLException("", "", 1403);
			}
		}catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(rs, stmt);
			}catch(Exception ex1){
				ExceptionHandlerServer.handle(ex1);
			}
		}
	}
	
	/**
	 * Shared body of create and store. It binds the six columns in the parent statements' order,
	 * timestamped with the current local time, with SQL NULL for a missing tax group or business
	 * unit. For an update, the customer and charge keys are bound again as parameters 7 and 8, and
	 * the key columns are rewritten with the same values, so a key change cannot be saved this
	 * way. An update that touches no row raises SQLException with vendor code 1403; an insert's
	 * row count is not checked. Returns the special-charge ID, not a generated key.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException{
		CustomerSpecialCharge customerspecialcharge = (CustomerSpecialCharge)po;
		
		stmt.setLong(1, parentID);
		stmt.setLong(2, customerspecialcharge.getID());
		int index = 3;
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (customerspecialcharge.getTaxGroup() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customerspecialcharge.getTaxGroup().getID());
		if (customerspecialcharge.getBusinessUnit() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customerspecialcharge.getBusinessUnit().getID());

		if (!createOperation){
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, customerspecialcharge.getID());
		}
				
		int rows = stmt.executeUpdate();
		if (!createOperation)
			if (rows == 0)
				throw new SQLException("", "", 1403);
		return customerspecialcharge.getID();
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, CustomerSpecialCharge po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, CustomerSpecialCharge po, long sysUserID) throws SQLException{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	/**
	 * Deletes one assignment by its key; no matching row raises SQLException with vendor code
	 * 1403, which goes to ExceptionHandlerServer. Dependent rows are left to
	 * removeRecordsAndConnectedCharges.
	 */
	public void remove(long customer_id , long specialcharge_id) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		try{
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1,customer_id);
			stmt.setLong(2,specialcharge_id);
			int rows = stmt.executeUpdate();
			if (rows == 0)
				throw new SQLException("", "", 1403);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Deletes the assignment, then its turnover-group and price rows matched on both CUSTOMER_ID
	 * and SPECIALCHARGE_ID, then the weighing-category charges through removeConnectedCharges. The
	 * columns and values lists are parallel: each value is compared to the column at the same
	 * position.
	 */
	public void removeRecordsAndConnectedCharges(long customer_id , long specialcharge_id) throws ServerArchipelException{
		remove(customer_id, specialcharge_id);
		ArrayList columns = new ArrayList();
		columns.add("CUSTOMER_ID");
		columns.add("SPECIALCHARGE_ID");
		ArrayList values = new ArrayList();
		values.add(Long.valueOf(customer_id));
		values.add(Long.valueOf(specialcharge_id));
		removeRecords("CUSTOMERSPECIALCHARGETOGDEF", columns, values);
		removeRecords("CUSTOMERSPECIALCHARGEPRICE", columns, values);
		removeConnectedCharges(customer_id, specialcharge_id);
	}
	/**
	 * Parent-driven delete on the DELETE statement; unlike remove(long, long), the row count is
	 * not checked, so a missing row passes without an error.
	 */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, CustomerSpecialCharge po) throws SQLException{
		CustomerSpecialCharge csc = po;
		stmt.setLong(1,parentID);
		stmt.setLong(2,csc.getID());
		stmt.execute();
	}
	
	/**
	 * After a store, the turnover groups held by the object are saved under the special-charge ID.
	 */
	@Override
	protected void actionsAfterStore(CustomerSpecialCharge po) throws ServerArchipelException{
		CustomerSpecialCharge customerspecialcharge = po;
		genericStoreAll(customerspecialcharge.getID(), customerspecialcharge.getAllTurnoverGroups());
	}
	/**
	 * The parent key of an assignment is its customer ID, so getCustomer() must be set before this
	 * is called.
	 */
	@Override
	public long getParentID(PersistentObject po){
		CustomerSpecialCharge customerspecialcharge  = (CustomerSpecialCharge)po;
		return customerspecialcharge.getCustomer().getID();
	}
	
	/**
	 * Looks up the customer's assignment by charge code and returns a bare CustomerSpecialCharge
	 * with only the ID, limits and fixed-amount flag, or null when the customer has no charge with
	 * that code. The customer is not set on the result.
	 */
	public CustomerSpecialCharge getCustomerSpecialCharge(long customerID , String code) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		try{
			String sqlStatement = "select A.SPECIALCHARGE_ID, B.MINIMUMAMOUNT, B.MAXIMUMAMOUNT, B.FIXEDAMOUNT FROM "
					+ "CUSTOMERSPECIALCHARGE A,SPECIALCHARGE B "
					+ "WHERE A.CUSTOMER_ID = ? "
					+ "AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID "
					+ "AND B.CODE = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			stmt.setString(2,code);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			
			CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(1));
			
			// getDouble returns 0 for SQL NULL, so wasNull decides the flag: a null minimum gives
			// hasMinim false and 0.0, while a stored 0 gives hasMinim true and 0.0.
			double min = rs.getDouble(2);
			if (rs.wasNull()) {
				customerspecialcharge.setHasMinim(false);
				customerspecialcharge.setMinimumAmount(0.0);
			}else {
				customerspecialcharge.setHasMinim(true);
				customerspecialcharge.setMinimumAmount(min);
			}
			double max = rs.getDouble(3);
			if (rs.wasNull()) {
				customerspecialcharge.setHasMaxim(false);
				customerspecialcharge.setMaximumAmount(0.0);
			}else {
				customerspecialcharge.setHasMaxim(true);
				customerspecialcharge.setMaximumAmount(max);
			}
			// Only the exact string "Y" counts as a fixed amount; null, "N" or lowercase "y" give
			// false.
			customerspecialcharge.setFixedAmount("Y".equals(rs.getString(4)) ? true : false);
			return customerspecialcharge;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return null;
    }
	
	/**
	 * True when the customer has at least one assignment whose charge has this code; false when
	 * none, or after an error handled here.
	 */
	public boolean isCustomerSpecialCharge(long customerID , String code) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		try{
			String sqlStatement = "select A.SPECIALCHARGE_ID FROM "
					+ "CUSTOMERSPECIALCHARGE A,SPECIALCHARGE B "
					+ "WHERE A.CUSTOMER_ID = ? "
					+ "AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID "
					+ "AND B.CODE = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			stmt.setString(2,code);
			rs = stmt.executeQuery();
			if (rs.next())
				return true;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return false;
    }
	
	/**
	 * Deletes this charge's weighing-category rows, but only those whose weighing category belongs
	 * to the customer; the charge ID is bound first and the customer second, matching the SQL.
	 */
	public void removeConnectedCharges(long customerID, long specialChargeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		try{
				String sqlStatement = " " + 
				" delete " +
				"    from wcpcspecialcharge wcsp " +
				"   where wcsp.specialcharge_id = ? " +
				"     and wcsp.weighingcategpercustomer_id in " +
				"         (select wcpc.weighingcategpercustomer_id " +
				"            from weighingcategpercustomer wcpc " +
				"           where wcpc.customer_id = ?) " ;
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1,specialChargeID);
		stmt.setLong(2,customerID);
		stmt.execute();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	
	
	/**
	 * Applies a change list to the customer's assignments: 'D' entries are deleted with their
	 * dependent rows, 'I' entries are inserted through the CREATE statement, and any other flag is
	 * skipped. Afterwards the full list is reloaded with prices and contract data, so the caller
	 * gets database state rather than the passed objects. A null list returns an empty list before
	 * any statement is prepared.
	 */
	public List<SpecialCharge> storeCustomerSpecialCharge(long customerID , List<? extends SpecialCharge> specialCharges) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<SpecialCharge> custSpecialCharges = new ArrayList<SpecialCharge>();
		try{
			if (specialCharges == null)
				 return Collections.emptyList();
			
			stmt = con.prepareStatement(CREATE);

			for(Iterator it = specialCharges.iterator();it.hasNext();){
				SpecialCharge specialcharge = (SpecialCharge)it.next();
				if (specialcharge.getDbFlag() == 'D') {
					removeRecordsAndConnectedCharges(customerID, specialcharge.getID());
				} else if (specialcharge.getDbFlag() == 'I') {
					// The one prepared insert is reused: each entry overwrites all six parameters
					// and runs at once, stamped with the current local time.
					stmt.setLong(1, customerID);
					stmt.setLong(2, specialcharge.getID());
					int index = 3;
					stmt.setLong(index++, getSysUserID());
					stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					if (specialcharge.getTaxGroup() == null) {
						stmt.setNull(index++, java.sql.Types.NUMERIC);
					} else
						stmt.setLong(index++, specialcharge.getTaxGroup().getID());
					// Only CustomerSpecialCharge entries can carry a business unit; plain
					// SpecialCharge entries are inserted with SQL NULL for it.
					if (specialcharge instanceof CustomerSpecialCharge && ((CustomerSpecialCharge) specialcharge).getBusinessUnit() != null) {
						stmt.setLong(index++, ((CustomerSpecialCharge) specialcharge).getBusinessUnit().getID());
					} else {
						stmt.setNull(index++, java.sql.Types.NUMERIC);
					}
					stmt.execute();
				}
			}
			List<CustomerSpecialCharge> custCharges = loadAll(customerID, false, false, false, true, true, null);
			custSpecialCharges = new ArrayList<>(custCharges); 

		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(stmt);
		}
		return custSpecialCharges;
	}
	
	
	/**
	 * Returns the customer's assignment for the code with limits from the master charge. These are
	 * replaced by price-list limits when a price is found for today and the charge is not a fixed
	 * amount, and a -999.0 limit then clears its flag. Returns null when the customer has no
	 * charge with this code.
	 */
	public CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(long customerID , String code) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		try{
			String sqlStatement = "select A.SPECIALCHARGE_ID FROM "
					+ "CUSTOMERSPECIALCHARGE A, SPECIALCHARGE B "
					+ "WHERE A.CUSTOMER_ID = ? "
					+ "AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID "
					+ "AND B.CODE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			stmt.setString(2,code);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			
			CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(1));
			customerspecialcharge.setCustomer(new Customer(customerID));
			SpecialCharge sc = new SpecialCharge(customerspecialcharge.getID());
			genericLoadInfo(sc);
			customerspecialcharge.setFixedAmount(sc.isFixedAmount());
			customerspecialcharge.setHasMinim(sc.isHasMinim());
			customerspecialcharge.setMinimumAmount(sc.getMinimumAmount());
			customerspecialcharge.setHasMaxim(sc.isHasMaxim());
			customerspecialcharge.setMaximumAmount(sc.getMaximumAmount());
			
			java.sql.Date currentDate = new java.sql.Date(ABSCalendar.getInstance().getTime().getTime());
			List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(customerspecialcharge.getCustomer(), 10, currentDate, PriceListPerCustomer.class);
			GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists,customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
			
			if (gp != null && !customerspecialcharge.isFixedAmount()) {
				customerspecialcharge.setHasMinim(gp.getMinimumAmount() != -999.0);
				customerspecialcharge.setHasMaxim(gp.getMaximumAmount() != -999.0);
				customerspecialcharge.setMinimumAmount(gp.getMinimumAmount());
				customerspecialcharge.setMaximumAmount(gp.getMaximumAmount());
			}
			
			return customerspecialcharge;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Counts invoice line types of type 16 linked to the charge; a customerID of -1 or below drops
	 * the customer condition and checks the charge alone. Example: customerID 42 binds 42, the
	 * charge ID and 16, while customerID -1 binds only the charge ID and 16.
	 */
	public boolean hasSpecialInvoiceLineType(long customerID , long SpecialChargeID) throws ServerArchipelException{
		boolean hasSpecialInvoiceLineType = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		try{
			String sqlStatement = "";
			if(customerID > -1L){
				sqlStatement =   "select count(1)" +
											" "+
											"  from customerspecialcharge cs," +
											"             invoicelinetypecharge ic," +
											"             invoicelinetype       ilt" +
											"       where cs.customer_id = ?" +
											"         and ic.specialcharge_id = ?" +
											"         and ic.specialcharge_id = cs.specialcharge_id" +
											"         and ilt.invoicelinetype_id = ic.invoicelinetype_id" +
											"         and ilt.type = ?  " ;
			}else{
				sqlStatement = "select count(1)" +
												" "+
												"  from invoicelinetypecharge ic," +
												"       invoicelinetype       ilt" +
												"  where ic.specialcharge_id = ?" +
												"       and ilt.invoicelinetype_id = ic.invoicelinetype_id" +
												"       and ilt.type = ?  " ;
			}

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			if(customerID > -1L){
				stmt.setLong(index++,customerID);
			}
			stmt.setLong(index++,SpecialChargeID);
			stmt.setInt(index++, 16);
			rs = stmt.executeQuery();

			// A count query returns one row even when nothing matches, so the count decides; the
			// empty-result branch raises ExhaustedResultSetException with the localized message.
			if(!rs.next()){
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}else{
				long rows = rs.getLong(1);
				hasSpecialInvoiceLineType = rows > 0 ? true : false;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return hasSpecialInvoiceLineType;
	}
	
	/**
	 * Deletes the customer's assignments for each special charge that has a price in the given
	 * general price list; only CUSTOMERSPECIALCHARGE rows are deleted here.
	 */
	public void removeCustomerSpecialChargeForProcessing(long customerID, long generalPriceListID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		String sqlStatement = null;
		try{
			sqlStatement = "delete "+
					"from customerspecialcharge csc "+
					" where csc.customer_id = ? "+
					"   and csc.specialcharge_id in "+
					"       (select gscp.specialcharge_id "+
					"          from generalspecialchargeprice gscp "+
					"        where gscp.generalpricelist_id = ?)" ;

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, generalPriceListID);
			stmt.executeUpdate();
		}catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Resolves the plant through the customer's default business unit; the selected value goes
	 * through ABSNumberUtils.toInt with -1 passed as the default.
	 */
	public long getPlantForCustomer(long customerID) throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();
		String sql = "select bu.plant_id " +
					" from customer c " + 
					"  join businessunit bu on c.defaultbusinessunit_id=bu.businessunit_id " + 
					"  where 1 = 1 ";
		sc.addCondition("C.CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
		
		return ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(),sql,sc),-1);
	}
	
	/**
	 * Builds a fully loaded assignment per row. The customer is loaded once, on the first row, and
	 * that one Customer instance is shared by all results. Each charge then goes through load,
	 * which runs LOAD and a price-list lookup per row, and it gets its turnover group from
	 * SPECIALCHARGE, with details when not null. With no rows the customer is never loaded and the
	 * list is empty.
	 */
	public List<CustomerSpecialCharge> getCustomerSpecialCharges(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		List<CustomerSpecialCharge> al = new ArrayList<>();
		try{
			String sqlStatement = "select SC.SPECIALCHARGE_ID, SC.TURNOVERGROUP_ID \r\n" + 
					"  from SPECIALCHARGE SC, CUSTOMERSPECIALCHARGE CSC\r\n" + 
					" where CSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\r\n" + 
					"  and CSC.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++,customerID);
			rs = stmt.executeQuery();
			boolean customerLoaded = false;
			Customer customer = new Customer(customerID);
			while(rs.next()){
				CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(1));
				if (!customerLoaded) {
					pdCustomer.load(customer);
					customerLoaded = true;
				}
				customerspecialcharge.setCustomer(customer);
				load(customerspecialcharge);
				long idTurnoverGroup = rs.getLong(2);
				if (rs.wasNull())
					customerspecialcharge.setTurnoverGroup(null);
				else {
					customerspecialcharge.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
					genericLoadInfo(customerspecialcharge.getTurnoverGroup());
				}
				al.add(customerspecialcharge);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return al;  
    }	
	
	/**
	 * For each requested customer, reports whether any of its charges under the contract has a
	 * customer price that applies now, and lists those charge codes. Only customer-specific price
	 * lists with PRICETYPE 10 active today count. An empty ID list returns an empty map without a
	 * query.
	 */
	public Map<Long, DTOActiveDesc> hasCustomerSpecialChargePrice(List<Long> customerIds, long contractID) throws ServerArchipelException{
		if (ABSCollectionsUtils.isEmpty(customerIds)) 
			return new HashMap<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, DTOActiveDesc> result = new HashMap<>();
		Map<Long, StringBuilder> descriptionByCustIdMap = new HashMap<>();
		
		try {
			// The not-exists clause drops a row when the customer also has an active price list
			// belonging to the general price list whose code equals the contract's code, with a
			// lower PRIORITY value. Rows come in ascending priority, so codes are appended in that
			// order.
			String sqlStatement = "select CSC.CUSTOMER_ID, SC.CODE  from CUSTOMERSPECIALCHARGE CSC"
					+ "  join CUSTOMERSPECIALCHARGEPRICE CSCP on CSCP.CUSTOMER_ID = CSC.CUSTOMER_ID and CSCP.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID"
					+ "  join CONTRACTSPECIALCHARGECUST CSCC on CSCC.CUSTOMER_ID = CSC.CUSTOMER_ID and CSCC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID and CSCC.CONTRACT_ID = ?"
					+ "  join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID"
					+ "  join PRICELISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = CSC.CUSTOMER_ID"
					+ " where " + prepareConditionsForSqlInSplitted("CSC.CUSTOMER_ID", customerIds.size()) + "   and PLPC.PRICETYPE = 10"
					+ "   and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?"
					+ "   and CSCP.STARTDATE <= ?"
					+ "   and PLPC.GENERALPRICELIST_ID is null"
					+ "   and not exists (select 1"
					+ "                   from PRICELISTPERCUSTOMER P, GENERALPRICELIST GPL"
					+ "                  where P.CUSTOMER_ID = CSC.CUSTOMER_ID"
					+ "                    and GPL.GENERALPRICELIST_ID = P.GENERALPRICELIST_ID"
					+ "                    and GPL.CODE = (select C.CODE from CONTRACT C where C.CONTRACT_ID = ?)"
					+ "                    and P.GENERALPRICELIST_ID is not null"
					+ "                    and P.PRICETYPE = 10"
					+ "                    and P.DATEACTIVE <= ?"
					+ "                    and P.DATEINACTIVE >= ?"
					+ "                    and P.PRIORITY < PLPC.PRIORITY)"
					+ "  order by PLPC.PRIORITY asc";
            
			stmt = con.prepareStatement(sqlStatement);
			Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
			// Placeholders are bound in textual order: the contract in the CSCC join, one per
			// customer ID in the IN condition, the three date checks, the contract again in the
			// subselect, then the two subselect dates. Example: three customers use 1+3+3+1+2 = 10
			// parameters.
			int index = 1;
			stmt.setLong(index++, contractID);
			for (Long id : customerIds) 
				stmt.setLong(index++, id);
			stmt.setTimestamp(index++, currentDate);
			stmt.setTimestamp(index++, currentDate);
			stmt.setTimestamp(index++, currentDate);
			stmt.setLong(index++, contractID);
			stmt.setTimestamp(index++, currentDate);
			stmt.setTimestamp(index++, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()){
				long custId = rs.getLong(1);
				StringBuilder description = descriptionByCustIdMap.get(custId);
				if (description == null) {
					description = new StringBuilder();
					descriptionByCustIdMap.put(custId, description);
				}
				// Each code is followed by a space, so a customer with codes A and B gets "A B ";
				// a code is repeated for each matching row.
				description.append(rs.getString(2)).append(" ");
			}
			// Customers with rows get an active entry with their codes. Every other requested
			// customer is mapped to an inactive entry.
			if (!descriptionByCustIdMap.entrySet().isEmpty()) {
				for (Map.Entry<Long, StringBuilder> entry : descriptionByCustIdMap.entrySet()) {
					DTOActiveDesc specialChargesCodes = new DTOActiveDesc();
					specialChargesCodes.setActive(true);
					specialChargesCodes.setDescription(entry.getValue().toString());
					result.put(entry.getKey(), specialChargesCodes);
				}
			}
			// putIfAbsent keeps the active entries; customers without rows get inactive entries
			// with no description, so every requested ID ends up as a key.
			for (Long id : customerIds) {
				DTOActiveDesc specialChargesCodes = new DTOActiveDesc();
				specialChargesCodes.setActive(false);
				result.putIfAbsent(id, specialChargesCodes);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Loads all of the customer's charges with prices, contract data and today's date, the same
	 * reload storeCustomerSpecialCharge performs.
	 */
	public List<CustomerSpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException{
		return loadAll(customerID, false, false, false, true, true, null);
	}
	
	/**
	 * ROWNUM = 1 stops after the first match; true when any customer has this charge.
	 */
	public boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
					"select 1\n"+
							"  from CUSTOMERSPECIALCHARGE CSC\n"+ 
							" where CSC.SPECIALCHARGE_ID = ?\n" + 
							"   and ROWNUM = 1\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, specialChargeID);
			rs = stmt.executeQuery();
			result = rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * True when any of the customer's charges has DELIVERYDAYS greater than 1; on a handled error
	 * it returns false.
	 */
	public boolean existsCustomerSpecialChargeForBM6(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					  "select 1\n"+
					    "  from CUSTOMERSPECIALCHARGE CSC\n"+
					    "  join SPECIALCHARGE SC\n"+
					    "    on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID\n"+
					    " where CSC.CUSTOMER_ID = ?\n"+
					    "   and SC.DELIVERYDAYS > 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Lists customers assigned this charge under the contract whose contract-customer period
	 * covers today: start on or before today and end strictly after it. A customer is listed once
	 * per matching join row, with no deduplication.
	 */
	public List<Long> allActiveCustomersWithSpecialCharge(long contractID, long specialChargeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> customersID = new ArrayList<Long>();
		try {
			String sqlStatement =
							"select CU.CUSTOMER_ID\n" + 
					    "\t\tfrom CONTRACTSPECIALCHARGECUST CSCC\n" + 
					    "\t\tjoin CUSTOMER CU\n" + 
					    "\t\t\ton CSCC.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
					    "\t\tjoin CUSTOMER_LINK CL\n" + 
					    "\t\t\ton CL.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
					    "\t\tjoin CONTRACTCUSTOMER CC\n" + 
					    "\t\t\ton CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\n" + 
					    "\t\twhere CC.STARTDATE <= ?\n" + 
					    "\t\tand CC.ENDDATE > ?\n" + 
					    "\t\tand CSCC.CONTRACT_ID = ?\n" + 
					    "\t\tand CSCC.SPECIALCHARGE_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now()); 
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractID);
			stmt.setLong(index, specialChargeID);
			rs = stmt.executeQuery();
			while(rs.next())
				customersID.add(rs.getLong(1));
				
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}finally{
				DbUtils.close(rs, stmt);
			}
		return customersID;
	}
	
	/**
	 * Returns the customer's fixed-amount charges in the given business unit that started on or
	 * before today, ordered by code. They come back as SpecialCharge objects carrying ID, code,
	 * frequency and new amount, or as null after a handled error.
	 */
	public ArrayList getCustomerSpecialChargesWithCurrentBU(long customerID, long buID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try{
			String sqlStatement = "select SC.SPECIALCHARGE_ID, SC.CODE, SC.FREQUENCY, SC.NEWAMOUNT " +
					" from CUSTOMERSPECIALCHARGE CSC, SPECIALCHARGE SC" +
					" where CSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID " +
					"  and CSC.CUSTOMER_ID = ? " +
					"  and CSC.BUSINESSUNIT_ID = ? " +
					"  and SC.STARTDATE <= ? " +
					"  and SC.FIXEDAMOUNT = 'Y'" +
					" order by SC.CODE ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, buID);
			stmt.setDate(idx++, currentDate);
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList();
			while(rs.next()){
				SpecialCharge sc = new SpecialCharge(rs.getLong(1));
				sc.setCode(rs.getString(2));
				sc.setFrequency(rs.getInt(3));
				sc.setNewAmount(rs.getDouble(4));
				sc.setFixedAmount(true);
				al.add(sc);
			}
			return al;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return null;
    }
	
	/**
	 * Moves every assignment of the customer from fromBU to toBU; rows with a null business unit
	 * never match the equality and stay unchanged, and a fromBU with no rows changes nothing
	 * without an error.
	 */
	public void updateCustomerSpecialChargesBU(long customerID, long fromBU, long toBU) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "update CUSTOMERSPECIALCHARGE CSC " + 
								"  set CSC.BUSINESSUNIT_ID = ? " + 
								"where CSC.CUSTOMER_ID = ? " + 
								"  and CSC.BUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, toBU);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, fromBU);
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
}
