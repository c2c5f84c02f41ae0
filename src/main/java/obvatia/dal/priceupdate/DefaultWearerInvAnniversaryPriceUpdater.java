/*
 * Handles the anniversary price update for default wearer inventory prices as a prototype Spring
 * bean built on WearerFunctionAnniversaryPriceUpdaterBasic. After construction it installs a fresh
 * DefaultWearerInvPrice. It returns the update statement prepared by
 * AnniversaryPriceUpdatePDHelper, fills the price's inventory from each result row, and finds a
 * stored price's ID by inventory and start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.bl.garment.StandardInventory;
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
public class DefaultWearerInvAnniversaryPriceUpdater extends WearerFunctionAnniversaryPriceUpdaterBasic<DefaultWearerInvPrice> {

	/**
	 * Base setup runs first, then a new empty price is set, so each prototype instance starts with
	 * its own price object.
	 */
	@PostConstruct
	 public void postConstruct() {
		 super.postConstruct();
		 setPrice(new DefaultWearerInvPrice());
	 }

	 @Override
	 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
		return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateWearerFunctionInv(pConn);
	 }
	 public String getMessage() {
		 return resPrice.getString("msgUpdPriceAnniversaryDate_17");
	 }
	 
	 /**
	  * The field names and values are parallel arrays, and the count passed is sFields.length, so
	  * any added field needs its value at the same index.
	  */
	 public long getIdByCode(DefaultWearerInvPrice pPrice) throws ServerArchipelException {
		 String sFields[] = {"STANDARDINVENTORY_ID", "startdate"};
		 Object[] sValues = {pPrice.getStandardInventory().getID(), pPrice.getStartDate()};
		 return HelperService.getIDByCode("DEFAULTWEARERINVPRICE", "DEFAULTWEARERINV_ID", sFields.length, sFields, sValues);
	 }

	@Override
	public void setFieldsFromResultSet(ResultSet rs, DefaultWearerInvPrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
		// The inventory ID comes straight from column 1 of the current row; none of the three
		// passed IDs is used.
		pPrice.setStandardInventory(new StandardInventory(rs.getLong(1)));
	}


}
