/*
 * Handles the anniversary price update for product-list-per-customer insurance prices as a
 * prototype Spring bean. After base setup it sets a fresh PLPCInsurancePrice and takes the
 * insurance statement from AnniversaryPriceUpdatePDHelper. From each row only the list ID is
 * taken. A stored price is found by that list ID plus its start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.PLPCInsurancePrice;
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
public class PLPCInsuranceAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<PLPCInsurancePrice> {

	/**
	 * Base setup runs first, then the instance gets its own empty insurance price.
	 */
	@PostConstruct
	 public void postConstruct() {
		 super.postConstruct();
		 setPrice(new PLPCInsurancePrice());
	 }

	 @Override
	 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
		return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDatePLPCInsurance(pConn);
	 }
	 			
	 public String getMessage() {
		 return resPrice.getString("msgUpdPriceAnniversaryDate_57");
	 }
	 
	 public long getIdByCode(PLPCInsurancePrice pPrice) throws ServerArchipelException {
		 // Field and value arrays must stay aligned index by index; the list must be set on the
		 // price before the call.
		 String[] sFields = {"PRODUCTLISTPERCUSTOMER_ID", "STARTDATE"};
		 Object[] sValues = {pPrice.getProductListPerCustomer().getID(), pPrice.getStartDate()};
		 return HelperService.getIDByCode("PLPCINSURANCEPRICE", "PLPCINSURANCEPRICE_ID", sFields.length, sFields, sValues);
	 }

	@Override
	public void setFieldsFromResultSet(ResultSet rs, PLPCInsurancePrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
		// Only thirdID is used, becoming a ProductListPerCustomer that holds just that ID.
		pPrice.setProductListPerCustomer(new ProductListPerCustomer(thirdID));
	}


}
