/*
 * makeUnique first rejects an ID code already in use. It then builds a non-pool unique item from
 * the non-unique item's wearer inventory and the session, stores it, and deletes the non-unique
 * row by its ID.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

/**
 * Makes a wearer's non-unique item unique: a unique item with the ID code, the wearer inventory's
 * product, size and finishing method, in circulation (status UI/20) in the session's business unit,
 * customer owned and related to the customer as asked; the non-unique item row goes.
 */
@Service
public class MakeUniqueProcedure {

	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private AppServerCache appServerCache;

	public PersistentObject makeUnique(CallbackObject pl, Customer customer, String idCode, boolean customerOwned, boolean customerRelated,
			NonUniqueItem nonUniqueItem) throws ServerArchipelException {
		// Checked across primary and secondary IDs; on a clash the UniqueConstrainedException is
		// thrown before anything is written.
		if (pdUniqueItem.existsOverallPrimaryOrSecondary(idCode)) {
			throw new UniqueConstrainedException(idCode);
		}
		Session session = ServerSessionMgr.getCurrentSession();
		WearerInventory wi = nonUniqueItem.getWearerInventory();
		UniqueItemNonPool ui = new UniqueItemNonPool();
		ui.setPrimaryID(idCode);
		ui.setBusinessUnit(session.getCurrentBusinessUnit());
		ui.setProduct(wi.getProduct());
		ui.setSizeDefinition(wi.getSizeDefinition());
		ui.setFinishingMethod(wi.getFinishingMethod());
		ui.setWearerInventory(wi);
		ui.setWearerEmployment(wi.getWearerEmployment());
		ui.setCustomerOwned(customerOwned);
		// With customerRelated false, the related customer stays null even when a customer is
		// passed.
		ui.setRelatedCustomer(customerRelated ? customer : null);
		// Status type UI, code 20, resolved in the session's locale; the status change date is set
		// to now.
		ui.setStatus(new Status(appServerCache.getStatusID("UI", "20", session.getLocale())));
		ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		pdUniqueItem.create(ui); // with its wearer row
		// Runs after the create, so when the create throws, the non-unique row is kept.
		DbUtils.update("delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?", nonUniqueItem.getID());
		return ui;
	}
}
