/*
 * Handles the anniversary price update for customer sales prices as a prototype Spring bean. It
 * sets a fresh CustomerSalesPrice after base setup and takes the sales statement from
 * AnniversaryPriceUpdatePDHelper. Each row sets the product, size definition and customer ID from
 * the passed IDs and the size billing group from column 8. A stored price is found by customer,
 * product, size definition and start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.price.CustomerSalesPrice;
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
	public class SalesAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<CustomerSalesPrice> {
	 
		@PostConstruct
		 public void postConstruct() {
			 // Base setup runs first, then this instance receives its own empty sales price.
			 super.postConstruct();
			 setPrice(new CustomerSalesPrice());
		 }
		 
		 @Override
		 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn)  throws SQLException {
			 return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateSales(pConn);
		 }
		 
		 public String getMessage() {
		 	return resPrice.getString("msgUpdPriceAnniversaryDate_7");
		 }
		 
		 public long getIdByCode(CustomerSalesPrice pPrice) throws ServerArchipelException {
			 String[] sFields = {"customer_id", "product_id", "sizedefinition_id", "startdate"};
			 // The customer is read as a plain ID; product and size definition are dereferenced
			 // directly and must be set before the call.
			 Object[] sValues = {pPrice.getCustomerID(), pPrice.getProduct().getID(), pPrice.getSizeDefinition().getID(), pPrice.getStartDate()};
			 return HelperService.getIDByCode("CustomerSalesPrice", "CustomerSalesPrice_id", sFields.length, sFields, sValues);
		 }
		
	
		@Override
		public void setFieldsFromResultSet(ResultSet rs, CustomerSalesPrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
			
			pPrice.setProduct(new Product(secondID));
			pPrice.setSizeDefinition(new SizeDefinition(thirdID));
			// firstID becomes the customer ID, secondID the product and thirdID the size
			// definition.
			pPrice.setCustomerID(firstID);
			// A SQL NULL reads as 0 through getLong, so a missing group, like any ID of 0 or
			// below, is stored as null.
			long lngSizeBillingGroupID = rs.getLong(8);					
			if (lngSizeBillingGroupID > 0) {
				pPrice.setSizeBillingGroup(new SizeBillingGroup(lngSizeBillingGroupID));
			} else {
				pPrice.setSizeBillingGroup(null);
			}
		}
}
