/*
 * Builds and persists work orders and their lines for wearer employments.
 * generateWorkOrderFromWEBOnTransProcess loads the wearer employment, calls createWorkOrder once,
 * then calls addLine once per wearer inventory, and returns the single order in a
 * WorkOrderGenerationResult. createWorkOrder reads the current server session and the application
 * cache, so it needs a current session. Each order and each line goes to its data-access object's
 * create as soon as it is built.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Makes work orders for wearers: from the web (route transactions) for the wearer inventories
 * asked, one line per inventory, numbered after the last work order.
 */
@Service
public class WorkOrderGenerator {

	/**
	 * The collaborators do the following: the cache resolves status IDs, pdWearerEmployment fills
	 * a wearer employment, and pdWorkOrder and pdWorkOrderLine persist orders and lines. Nothing
	 * in this class assigns them.
	 */
	private AppServerCache appServerCache;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWearerEmployment pdWearerEmployment;

	/**
	 * A work order of the wearer employment for the wearer inventories (one line each, for what
	 * they lack of their maximum inventory, at least one), with the reason, requested date,
	 * reference and remark of the transaction. No work order when there are no inventories.
	 */
	public WorkOrderGenerationResult generateWorkOrderFromWEBOnTransProcess(boolean fromWeb, long wearerEmploymentID, long reasonCodeID, Date requestedDate,
			String reference, String remark, boolean swingSuitDelivery, boolean garmentsUseFunctions, List<ReplacementRenewal> selections, boolean phased,
			boolean directInvoice, int origin, boolean salesOrder, long deliveryPointID, String userName, long priorityID, boolean commit,
			List<WearerInventory> wearerInventories, long stopID, long webOrderNumber, long routeTransactionID, ProxyCallbackProgressListenerWithLogger proxyPL)
			throws ServerArchipelException {
		WorkOrderGenerationResult result = new WorkOrderGenerationResult();
		List<WorkOrder> workOrders = new ArrayList<>();
		// A null list and an empty list both give a result whose order list is empty but not null,
		// and nothing is created.
		if (wearerInventories != null && !wearerInventories.isEmpty()) {
			WearerEmployment we = new WearerEmployment(wearerEmploymentID);
			// createWorkOrder reads we.getWearer() to find the customer, so the employment is
			// loaded first.
			pdWearerEmployment.loadInfo(we);
			// IDs of 0 or below become a null reason and a null priority, and deliverFrom is
			// always 0 here.
			WorkOrder wo = createWorkOrder(we, reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null, requestedDate, reference, remark, origin,
					priorityID > 0 ? new OrderPriority(priorityID) : null, 0);
			for (WearerInventory wi : wearerInventories) {
				// nvl turns a null circulating count into 0.
				long circulating = DbUtils.queryLong(0, "select nvl(CIRCINVENTORY, 0) from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wi.getID());
				// Orders what is missing from the maximum, but at least one. A maximum of 5 with 3
				// circulating gives 2, and a maximum of 4 with 6 circulating gives 1 instead of
				// -2. Every line takes the order's reason and no requested grade.
				addLine(wo, wi, Math.max(1, (int) (wi.getMaxInventory() - circulating)), wo.getReasonCode(), null);
			}
			workOrders.add(wo);
		}
		result.setWorkOrderList(workOrders);
		return result;
	}

	/** Creates a new (status 10) work order of the wearer employment (and its wearer's customer) with its deliver-from in the session's business unit, numbered after the last one. */
	public WorkOrder createWorkOrder(WearerEmployment we, ReasonCode reasonCode, Date requestedDate, String reference, String remark, int origin,
			OrderPriority priority, long deliverFrom) throws ServerArchipelException {
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999); // the create numbers it after the last one
		wo.setBusinessUnit(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit());
		// Both getCurrentSession calls need a current session to exist.
		wo.setStatus(new Status(appServerCache.getStatusID("WO", "10", ServerSessionMgr.getCurrentSession().getLocale())));
		// The customer is null when there is no wearer and the wearer's own customer when one is
		// set. Otherwise it is a new Customer for the CUSTOMER_ID read from the WEARER row.
		Customer customer = we.getWearer() == null ? null : we.getWearer().getCustomer() != null ? we.getWearer().getCustomer()
				: new Customer(DbUtils.queryLong(-1L, "select CUSTOMER_ID from WEARER where WEARER_ID = ?", we.getWearer().getID()));
		wo.setCustomer(customer);
		wo.setWearerEmployment(we);
		wo.setReasonCode(reasonCode);
		wo.setEntryDate(new Date());
		wo.setRequestDate(requestedDate);
		// The request date and the needed date get the same Date object here.
		wo.setNeededDate(requestedDate);
		wo.setReferenceNumber(reference);
		wo.setRemark(remark);
		wo.setOrigin(origin);
		wo.setOrderPriority(priority);
		wo.setDeliverFrom(deliverFrom);
		// Every field is set before create, so the stored order carries all of them.
		pdWorkOrder.create(wo);
		return wo;
	}

	/** Adds a line for the wearer inventory's product, size and finishing method (in another grade, when given). */
	public WorkOrderLine addLine(WorkOrder wo, WearerInventory wi, int quantity, ReasonCode reasonCode, QualityGrade grade) throws ServerArchipelException {
		WorkOrderLine wol = new WorkOrderLine();
		// Only the line points at the order; the order's line list is left as it was.
		wol.setWorkOrder(wo);
		wol.setProduct(wi.getProduct());
		wol.setSizeDefinition(wi.getSizeDefinition());
		wol.setFinishingMethod(wi.getFinishingMethod());
		wol.setOldWearerInventory(wi);
		wol.setQuantityOrdered(quantity);
		wol.setReasonCode(reasonCode);
		wol.setRequestedGrade(grade);
		pdWorkOrderLine.create(wol);
		return wol;
	}
}
