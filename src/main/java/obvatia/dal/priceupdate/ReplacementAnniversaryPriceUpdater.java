/*
 * Handles the anniversary price update for customer replacement prices as a prototype Spring bean.
 * It sets a fresh CustomerReplacementPrice after base setup and uses the replacement statement
 * from AnniversaryPriceUpdatePDHelper. It fills the product, size definition and customer from the
 * passed IDs and takes a size billing group from column 8. An existing price is found by customer,
 * product, size definition and start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.price.CustomerReplacementPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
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
public class ReplacementAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<CustomerReplacementPrice> {
	
	@PostConstruct
	 public void postConstruct() {
		 // Each prototype instance gets its own price, set only after base setup has run.
		 super.postConstruct();
		 setPrice(new CustomerReplacementPrice());
	 }

	 @Override
	 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
		return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateRepl(pConn);
	 }	
	 
	 public String getMessage() {
		 return resPrice.getString("msgUpdPriceAnniversaryDate_6");
	 }
	 
	 public long getIdByCode(CustomerReplacementPrice pPrice) throws ServerArchipelException {
		 String[] sFields = {"customer_id", "product_id", "sizedefinition_id", "startdate"};
		 // The customer is stored as a bare ID on this price, so getCustomerID is used; product
		 // and size definition must be non-null.
		 Object[] sValues = {pPrice.getCustomerID(), pPrice.getProduct().getID(), pPrice.getSizeDefinition().getID(), pPrice.getStartDate()};
		 return HelperService.getIDByCode("CustomerReplacementPrice", "CustomerReplacementPrice_id", sFields.length, sFields, sValues);
	 }
	 
	 
	 @Override
	 public void setFieldsFromResultSet(ResultSet rs, CustomerReplacementPrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
		
		pPrice.setProduct(new Product(secondID));
		pPrice.setSizeDefinition(new SizeDefinition(thirdID));
		// Customer is kept as a plain ID, not a Customer object, matching what getIdByCode reads
		// back.
		pPrice.setCustomerID(firstID);
		// JDBC getLong returns 0 for SQL NULL, so an empty column 8 (or any value of 0 or below)
		// leaves the group null.
		long lngSizeBillingGroupID = rs.getLong(8);					
		if (lngSizeBillingGroupID > 0) {
			pPrice.setSizeBillingGroup(new SizeBillingGroup(lngSizeBillingGroupID));
		} else {
			pPrice.setSizeBillingGroup(null);
		}
		
	}

}
