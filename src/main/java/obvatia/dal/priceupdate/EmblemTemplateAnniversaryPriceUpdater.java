/*
 * Handles the anniversary price update for emblem template prices as a prototype Spring bean.
 * After construction it sets a fresh EmblemTemplatePrice. It returns the emblem-template statement
 * prepared by AnniversaryPriceUpdatePDHelper and turns each row into a template reference. It can
 * also look up an existing price row's ID through HelperService.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplatePrice;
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
public class EmblemTemplateAnniversaryPriceUpdater extends AnniversaryPriceUpdaterBasic<EmblemTemplatePrice> {

	/**
	 * Because the scope is prototype, each bean lookup gets its own instance, and this hook gives
	 * that instance its own price after base setup has run.
	 */
	@PostConstruct
	 public void postConstruct() {
		 super.postConstruct();
		 setPrice(new EmblemTemplatePrice());
	 }

	 @Override
	 public PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException {
		return Main.getBean(AnniversaryPriceUpdatePDHelper.class).preparePriceUpdateAtAnniversaryDateEmblemTemplate(pConn);
	 }
	 
	 public String getMessage() {
		 // Reads the progress text from resPrice under this updater's own key, so each price kind
		 // reports a distinct message.
		 return resPrice.getString("msgUpdPriceAnniversaryDate_53");
	 }
	 
	 /**
	  * The lookup matches on the price's emblem template ID plus its start date, so both must be set before
	  * the call.
	  */
	 public long getIdByCode(EmblemTemplatePrice pPrice) throws ServerArchipelException {
		 // Names and values sit at matching indexes; sFields.length tells the lookup how many
		 // pairs to use.
		 String[] sFields = {"EMBLEMTEMPLATE_ID", "STARTDATE"};
		 Object[] sValues = {pPrice.getEmblemTemplate().getID(), pPrice.getStartDate()};
		 return HelperService.getIDByCode("EMBLEMTEMPLATEPRICE", "EMBLEMTEMPLATEPRICE_ID", sFields.length, sFields, sValues);
	 }

	@Override
	public void setFieldsFromResultSet(ResultSet rs, EmblemTemplatePrice pPrice, long firstID, long secondID, long thirdID) throws SQLException {
		// Only thirdID is used, becoming a template that carries just that ID; firstID, secondID
		// and the row's columns are ignored.
		pPrice.setEmblemTemplate(new EmblemTemplate(thirdID));
	}


}
