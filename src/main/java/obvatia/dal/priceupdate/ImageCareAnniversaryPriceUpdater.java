/*
 * Handles the anniversary price update for customer image care prices as a prototype Spring bean.
 * It sets a fresh CustomerImageCarePrice after base setup and uses the image-care statement from
 * AnniversaryPriceUpdatePDHelper. It maps the three passed IDs onto customer, product and size
 * definition. An existing price row is found by those three plus the start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.price.CustomerImageCarePrice;
import obvatia.bl.product.Product;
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
	public class ImageCareAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<CustomerImageCarePrice> {
	 
		@PostConstruct
		 public void postConstruct() {
			 super.postConstruct();
			 setPrice(new CustomerImageCarePrice());
		 }
		 
		 @Override
		 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
			 return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateImageCare(pConn);
		 }
		 
		 public String getMessage() {
		 	 return resPrice.getString("msgUpdPriceAnniversaryDate_15");
		 }
		 
		 public long getIdByCode(CustomerImageCarePrice pPrice) throws ServerArchipelException{
			 // Four keys identify an image care price; customer, product and size definition must
			 // all be non-null, since their IDs are read without checks.
			 String[] sFields = {"customer_id", "product_id", "sizedefinition_id", "startdate"};
			 Object[] sValues = {pPrice.getCustomer().getID(), pPrice.getProduct().getID(), 
					  pPrice.getSizeDefinition().getID(), pPrice.getStartDate()};
			 return HelperService.getIDByCode("CustomerImageCarePrice", "CustomerImageCarePrice_id", sFields.length, sFields, sValues);
		 }

		@Override
		public void setFieldsFromResultSet(ResultSet rs, CustomerImageCarePrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
			
			// Here secondID is the product, thirdID the size definition and firstID the customer;
			// no column of the row is read.
			pPrice.setProduct(new Product(secondID));
			pPrice.setSizeDefinition(new SizeDefinition(thirdID));
			pPrice.setCustomer(new Customer(firstID));
		}
	 
	 
 }
