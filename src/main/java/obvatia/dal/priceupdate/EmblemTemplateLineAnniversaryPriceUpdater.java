/*
 * Handles the anniversary price update for emblem template line prices as a prototype Spring bean.
 * It sets a fresh EmblemTemplateLinePrice after base setup and takes its statement from
 * AnniversaryPriceUpdatePDHelper. From each row it takes only the line ID. Stored prices are found
 * by line ID plus start date.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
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
public class EmblemTemplateLineAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<EmblemTemplateLinePrice> {

	/**
	 * Base setup must run before the price is set, and each prototype instance then holds its own
	 * EmblemTemplateLinePrice.
	 */
	@PostConstruct
	 public void postConstruct() {
		 super.postConstruct();
		 setPrice(new EmblemTemplateLinePrice());
	 }

	 @Override
	 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
		return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateEmblemTemplateLine(pConn);
	 }
	 
	 public String getMessage() {
		 return resPrice.getString("msgUpdPriceAnniversaryDate_58");
	 }
	 
	 public long getIdByCode(EmblemTemplateLinePrice pPrice) throws ServerArchipelException {
		 // Both the line and the start date must be set on the price, since each is read without a
		 // null check.
		 String[] sFields = {"EMBLEMTEMPLATELINE_ID", "STARTDATE"};
		 Object[] sValues = {pPrice.getEmblemTemplateLine().getID(), pPrice.getStartDate()};
		 return HelperService.getIDByCode("EMBLEMTEMPLATELINEPRICE", "EMBLEMTEMPLATELINEPRICE_ID", sFields.length, sFields, sValues);
	 }

	@Override
	public void setFieldsFromResultSet(ResultSet rs, EmblemTemplateLinePrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
		// thirdID alone identifies the line; the other IDs and the row's columns are not read
		// here.
		pPrice.setEmblemTemplateLine(new EmblemTemplateLine(thirdID));
	}


}
