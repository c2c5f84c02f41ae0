/*
 * Handles the anniversary price update for customer special charge prices as a prototype Spring
 * bean. It sets a fresh CustomerSpecialChargePrice after base setup and uses the special-charge
 * statement from AnniversaryPriceUpdatePDHelper. It takes the customer from firstID and the
 * charge, percentage and amount limits from columns 8 to 11. A stored price is found by six keys,
 * including those numeric values.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.price.CustomerSpecialChargePrice;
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
	public class SpecialChargeAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<CustomerSpecialChargePrice> {
	 
		@PostConstruct
		 public void postConstruct() {
			 // Each prototype instance holds its own special charge price, set only after base
			 // setup has run.
			 super.postConstruct();
			 setPrice(new CustomerSpecialChargePrice());
		 }
		 
		 @Override
		 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
			 return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateSpecCharge(pConn);
		 }
		 
		 public String getMessage() {
		 	 return resPrice.getString("msgUpdPriceAnniversaryDate_SpecCharge");
		 }
		 
		 public long getIdByCode(CustomerSpecialChargePrice pPrice) throws ServerArchipelException{
			 // Percentage and both amount limits are part of the key, so prices differing only in
			 // those values are separate rows; all six values line up with their names.
			 String[] sFields = {"customer_id", "specialcharge_id", "percentage", "minimumAmount", "maximumAmount", "startdate"};
			 Object[] sValues = {pPrice.getCustomer().getID(), pPrice.getSpecialCharge().getID(), 
					  pPrice.getPercentage(), pPrice.getMinimumAmount(), pPrice.getMaximumAmount(), pPrice.getStartDate()};
			 return HelperService.getIDByCode("CustomerSpecialChargePrice", "CustomerSpecialChargePrice_id", sFields.length, sFields, sValues);
		 		
		 }

		 /**
		  * Returns true only for a positive percentage, so 0.0 or any negative value gives false.
		  */
		 public boolean shouldDisplayMsg(double pPerc) {
			 return pPerc > 0;
		 }
		 
		@Override
		public void setFieldsFromResultSet(ResultSet rs, CustomerSpecialChargePrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
			pPrice.setCustomer(new Customer(firstID));
			// The special charge ID comes from column 8, not from the passed IDs; columns 9 to 11
			// give percentage, minimum and maximum amount in that order.
			pPrice.setSpecialCharge(new SpecialCharge(rs.getLong(8)));
			pPrice.setPercentage(rs.getDouble(9));
			pPrice.setMinimumAmount(rs.getDouble(10));
			pPrice.setMaximumAmount(rs.getDouble(11));
		}
	 
	 
 }
