package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Loss charges of the loss charges monitor. The items of a loss charge are recorded as bought out
 * (UNIQUEITEMMBYO) when they are charged; ragging them or making them customer owned is left to the scan
 * processing (ragOrMakeCOGItems only logs it).
 */
@Service
public class LossChargesService implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/** Records the customer's lost items that are not returned as bought out, once. */
	public void markItemsChargedForLoss(DTOLossChargesMonitor dto) throws ServerArchipelException {
		for (Long item : DbUtils.queryLongs("select L.UNIQUEITEM_ID from UNIQUEITEMLOSS L join INVOICELINE IL on IL.INVOICELINE_ID = ?"
				+ " join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID where L.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID and L.RETURNEDDATE is null"
				+ " and not exists (select 1 from UNIQUEITEMMBYO M where M.UNIQUEITEM_ID = L.UNIQUEITEM_ID)", dto.getInvoiceLineID())) {
			DbUtils.update("insert into UNIQUEITEMMBYO (UNIQUEITEMMBYO_ID, UNIQUEITEM_ID) values (SEQ_UNIQUEITEMMBYO.nextval, ?)", item);
		}
	}

	public void ragOrMakeCOGItems(long lossChargeID) {
		logger.info("Loss charge {}: ragging or making customer owned goods is left to the scan processing", lossChargeID);
	}
}
