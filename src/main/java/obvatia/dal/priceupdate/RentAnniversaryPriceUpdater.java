/*
 * Handles the anniversary price update for customer rent prices as a prototype Spring bean. It
 * sets a fresh CustomerRentPrice after base setup and uses the rent statement from
 * AnniversaryPriceUpdatePDHelper. Unlike most updaters it reads several extra columns from each
 * row, and it lets size definition and size billing group be absent. Looking up a stored rent
 * price uses six keys, among them a size definition that may be null.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.CustomerRentPrice;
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
	public class RentAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<CustomerRentPrice> {
	 
		/**
		 * Each prototype instance holds its own rent price, which is set only after base setup has
		 * run.
		 */
		@PostConstruct
		 public void postConstruct() {
			 super.postConstruct();
			 setPrice(new CustomerRentPrice());
		 }
		 
		 @Override
		 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
			 return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateRent(pConn);
		 }
		 
		 public String getMessage() {
		 	 return resPrice.getString("msgUpdPriceAnniversaryDate_4");
		 }
		 
		 /**
		  * Rent prices are told apart by list, size, start date, changes per week, type of rent and
		  * invoice frequency; all six must match one row.
		  */
		 public long getIdByCode(CustomerRentPrice pPrice) throws ServerArchipelException {
			 String[] sFields = {"Productlistpercustomer_Id", "Sizedefinition_Id", "Startdate", "Changesperweek", "Typeofrent", "Invoicefrequencynumber"};
			 // A missing size definition gives a null value here instead of failing, which matches
			 // the null set when thirdID is not positive.
			 Object[] sValues = {pPrice.getProductListPerCustomer().getID(), pPrice.getSizeDefinition() == null ? null : pPrice.getSizeDefinition().getID(),
			  pPrice.getStartDate(), pPrice.getChangesPerWeek(), pPrice.getTypeOfRent(),  pPrice.getInvoiceFrequencyNumber()};
			 return HelperService.getIDByCode("CustomerRentPrice", "CustomerRentPrice_id", sFields.length, sFields, sValues);
		 }

		@Override
		public void setFieldsFromResultSet(ResultSet rs, CustomerRentPrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
			
			// The extra columns are read in a fixed order starting at 8: changes per week 8, type
			// of rent 9, invoice frequency 10, size billing group 11, max inventory 12,
			// coefficient 13.
			int idx = 8;
			pPrice.setProductListPerCustomer(new ProductListPerCustomer(secondID));
			// A thirdID of 0 or below leaves the size definition null rather than building one
			// with that ID.
			pPrice.setSizeDefinition(thirdID > 0 ? new SizeDefinition(thirdID) : null);
			pPrice.setChangesPerWeek(rs.getInt(idx++));
			pPrice.setTypeOfRent(rs.getInt(idx++));
			pPrice.setInvoiceFrequencyNumber(rs.getInt(idx++));
			// JDBC getLong returns 0 for SQL NULL, so an empty column 11 ends up as a null size
			// billing group.
			long lngSizeBillingId = rs.getLong(idx++);
			pPrice.setSizeBillingGroup(lngSizeBillingId > 0 ? new SizeBillingGroup(lngSizeBillingId) : null);
			pPrice.setMaxInventory(rs.getInt(idx++));
			// idx is not advanced after this last read, which stays at column 13.
			pPrice.setCoefficient(rs.getDouble(idx));
		}
	 
	 
 }
