/*
 * Approves a list of work orders and reports progress through the callback listener. The outer
 * method settles the shared inputs once: the target status, the optional stock reservation helper,
 * the AUTOMPROCINTPO setting, the extended customer service module flag and a price helper. It
 * then hands each work order to processApprovalWO through the proxy returned by runThroughProxy.
 * processApprovalWO is annotated to run in a new transaction with commit and delegates to
 * GarmentService.approveOneWorkOrder. The approved count is passed into each call and returned
 * from it, and is shown once the loop ends.
 */
package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ApproveWorkOrders implements MethodObject {

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void approveWorkOrders(ProxyCallbackProgressListener proxyPL, ArrayList<WorkOrder> workOrders, long deliverFrom, int startRent,
			long lstartRentDate, ReasonCode reasonCode, boolean salesPriceDefined, double discount, boolean generatePO, boolean skipReasonCode)
			throws ServerArchipelException {

		/*
		 * Approve workorders in a list, each one in its own transaction.
		 * 
		 * @param skipReasonCode Give the possibility to skip the reason code for
		 * rental
		 */

		Date startRentDate=ABSDateUtils.fromLongToDate(lstartRentDate);
		
		// The status and reserve are built once here and shared by every work order in the list.
		Status status = null;
		ReserveProductSizeGradeOnStock reserve = null;
		
		try {

			// A deliverFrom of 8 selects status code "30" and leaves reserve null; any other value
			// selects code "10" and a reservation helper initialised for the current business
			// unit's plant.
			if (deliverFrom == 8) {
				status = new Status(appServerCache.getStatusID("WO", "30",Main.getBean(GarmentService.class).getSession().getLocale()));
				status.setCode("30");

			} else {
				status = new Status(appServerCache.getStatusID("WO", "10",Main.getBean(GarmentService.class).getSession().getLocale()));
				status.setCode("10");
				reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
				reserve.initialize(Main.getBean(GarmentService.class).getSession().getCurrentBusinessUnit().getPlant());
			}
			// If the setting cannot be read, the failure is only logged and the value stays 0.
			int useAutomProcIntPO = 0;
			try {
				useAutomProcIntPO = systemSettingsAndModulesMgr.getIntSettingValue("AUTOMPROCINTPO");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "AUTOMPROCINTPO");
			}
			boolean hasExtendedCustomerService=systemSettingsAndModulesMgr.hasModule(ABSModules.EXTENDEDCUSTOMERSERVICE);

			int numberOfWOsApproved = 0;
			
			PricesPDHelper pdPrices=Main.getBean(PricesPDHelper.class);

			// Each call receives the count so far and returns it, increased by one only when that
			// work order was approved.
			for (WorkOrder wo : workOrders) {
				numberOfWOsApproved = runThroughProxy(this).processApprovalWO(proxyPL, deliverFrom, startRent, reasonCode, salesPriceDefined,
						discount, generatePO, skipReasonCode, startRentDate, status, reserve, Main.getBean(GarmentService.class), useAutomProcIntPO, hasExtendedCustomerService,
						numberOfWOsApproved,pdPrices, wo);
			}
			// Example: three approved work orders give a message that starts with "<3> ".
			proxyPL.setMessage("<" + numberOfWOsApproved + "> " + Main.getBean(GarmentService.class).getResourceBundle().getString("msgNoOfWOsApproved"));

		} catch (ProcessCancelledException pe) {
			// cancelled by the user, nothing to report
		} catch (Exception e) {
			// Any failure other than a cancellation stops the remaining work orders and is
			// reported to the listener before being handled.
			proxyPL.setErrorMessage(Main.getBean(GarmentService.class).getResourceBundle().getString("msgApproveWorkOrder") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		
	}
	
	
	/**
	 * Returns numberOfWOsApproved plus one when approveOneWorkOrder returns true, otherwise
	 * unchanged; for example 2 in and approved gives 3.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public int processApprovalWO(ProxyCallbackProgressListener proxyPL, long deliverFrom, int startRent, ReasonCode reasonCode,
			boolean salesPriceDefined, double discount, boolean generatePO, boolean skipReasonCode, Date startRentDate, Status status, ReserveProductSizeGradeOnStock reserve,
			GarmentService garmentService, int useAutomProcIntPO, boolean hasExtendedCustomerService, int numberOfWOsApproved, PricesPDHelper pdPrices, WorkOrder wo)
			throws ServerArchipelException {

		boolean woApproved = false;

		woApproved = garmentService.approveOneWorkOrder(proxyPL, wo, deliverFrom, startRent, reasonCode, salesPriceDefined, discount, generatePO,
				skipReasonCode, startRentDate, status, reserve, useAutomProcIntPO, pdPrices, hasExtendedCustomerService);
		
		

		if (woApproved) {
			proxyPL.setMessage(garmentService.getResourceBundle().getString("msgWOApproved") + " " + wo.getWorkOrderNumber());
			numberOfWOsApproved++;
		}
		return numberOfWOsApproved;
	}
}
