/*
 * Handles the anniversary price update for customer repair prices as a prototype Spring bean.
 * After base setup it sets a fresh CustomerRepairPrice and takes the repair statement from
 * AnniversaryPriceUpdatePDHelper. Each row becomes a customer and repair type reference built from
 * the passed IDs. A stored price is found by customer, repair type and start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.price.CustomerRepairPrice;
import obvatia.bl.scan.RepairType;
import obvatia.exceptions.ServerArchipelException;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
	public class RepairAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<CustomerRepairPrice> {
	 
		@PostConstruct
		 public void postConstruct() {
			 // Base setup comes first, then this instance receives its own empty repair price.
			 super.postConstruct();
			 setPrice(new CustomerRepairPrice());
		 }
		 
		 @Override
		 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn)  throws SQLException {
			 return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateRepair(pConn);
		 }
		 
		 public String getMessage() {
		 	return resPrice.getString("msgUpdPriceAnniversaryDate_54");
		 }
		 
		 public long getIdByCode(CustomerRepairPrice pPrice) throws ServerArchipelException {
			 // Customer and repair type must both be set, since their IDs are read directly; the
			 // three values line up with the three field names.
			 String[] sFields = {"CUSTOMER_ID", "REPAIRTYPE_ID", "STARTDATE"};
			 Object[] sValues = {pPrice.getCustomer().getID(), pPrice.getRepairType().getID(), pPrice.getStartDate()};
			 return HelperService.getIDByCode("CUSTOMERREPAIRPRICE", "CUSTOMERREPAIRPRICE_ID", sFields.length, sFields, sValues);
		 }
		 
		 
		 @Override
		 public void setFieldsFromResultSet(ResultSet rs, CustomerRepairPrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
			
			// secondID is skipped here: firstID gives the customer and thirdID the repair type.
			pPrice.setCustomer(new Customer(firstID));
			pPrice.setRepairType(new RepairType(thirdID));
			
		}
	 
	 
 }
