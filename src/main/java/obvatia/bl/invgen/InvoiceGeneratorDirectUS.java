/*
 * Invoices route controls. For each one, doGenerate reads its stops, skips those that were not
 * visited or lack a customer or route stop, and has a route control customer generator make the
 * invoice of each remaining stop. The invoice date in the shared run parameters is set before the
 * stops are processed. After them, the route control's generated flag is written unless
 * isSampleInvoice says sample. doGenerateDpCostSpecification works over all invoices gathered in
 * invoiceEntities.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDStop;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Direct invoices of route controls: every visited stop (normal or moved in) of a route control
 * gets the invoice of its customer on the driving date, in one transaction per route control.
 */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorDirectUS extends AbstractInvoiceGenerator<RouteControl> {

	protected PDStop pdStop;
	protected PDInvoiceLine pdInvoiceLine;

	/** ROUTECONTROL.INVOICESGENERATED of a route control whose invoices are generated (1: not yet, as it is made and as the route finalization resets it). */
	private static final int INVOICES_GENERATED = 3;

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(RouteControl routeControl) throws ServerArchipelException {
		List<InvoiceHeader> created = new ArrayList<>();
		// The log, when present, gets this route control's ID before the first line about it is
		// written.
		if (invoiceLog != null) {
			invoiceLog.setRouteControlID(routeControl.getID());
		}
		writeMessageLOG("Route control " + routeControl.getCode() + ", driving date " + routeControl.getDrivingDate());
		// The run parameters are changed in place. A job run with no date takes the first route
		// control's driving date and keeps it for the following ones, since the date is set by
		// then. Any other run takes each route control's own driving date.
		if (invoiceParametersForGlobalUseDTO.getInvoiceDate() == null || !isFixedInvoiceDate()) {
			invoiceParametersForGlobalUseDTO.setInvoiceDate(routeControl.getDrivingDate());
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("routeControl", routeControl.getID());
		for (Stop stop : pdStop.getCollection(sc)) {
			// 0 normal, 3 moved in: the visited stops
			if ((stop.getStatus() != 0 && stop.getStatus() != 3) || stop.getCustomer() == null || stop.getRouteStop() == null) {
				// Stops without a customer or route stop are skipped as well, since both are used
				// below.
				continue;
			}
			pdCustomer.loadInfo(stop.getCustomer());
			InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
			custParams.setCustomer(stop.getCustomer());
			custParams.setRouteControl(routeControl);
			custParams.setStop(stop);
			custParams.setInvoiceBU(invoiceParametersForGlobalUseDTO.getInvoiceBU() != null ? invoiceParametersForGlobalUseDTO.getInvoiceBU()
					: session.getCurrentBusinessUnit());
			custParams.setSampleInvoice(isSampleInvoice());
			custParams.setCreateSpecialChargeLines(true);
			custParams.setCreateMinInvAmountLines(true);
			// One customer generator per stop, and a null header means that stop produced no
			// invoice.
			CustomerInvoiceGeneratorRouteControlUS cig = Main.getBean(CustomerInvoiceGeneratorRouteControlUS.class);
			cig.setParentAbstractInvoiceGenerator(this);
			cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
			InvoiceHeader ih = cig.doGenerate(stop.getRouteStop(), invoiceEntities, custParams);
			if (ih != null) {
				created.add(ih);
			}
		}
		// its invoices are generated (3), with them; sample invoices leave the route control as it is
		if (!isSampleInvoice()) {
			// Runs after the loop, so an exception from any stop leaves the flag unwritten.
			DbUtils.update("update ROUTECONTROL set INVOICESGENERATED = ? where ROUTECONTROL_ID = ?", INVOICES_GENERATED, routeControl.getID());
		}
		return created;
	}

	/** Sample invoices (type 9) are made by the sample generator. */
	protected boolean isSampleInvoice() {
		// This value decides both the sample flag in each stop's parameters and whether the route
		// control's flag is written, in SQL and in doUpdateStatusOfPersistentObject.
		return false;
	}

	/** A run from the invoice job keeps the job's invoice date; others invoice on the driving date. */
	private boolean isFixedInvoiceDate() {
		return invoiceParametersForGlobalUseDTO.isRunFromInvoiceJob();
	}

	/**
	 * Puts each line of the route controls' invoices that has no cost center record wholly on the
	 * invoice's cost center, and saves those records.
	 */
	public void doGenerateDpCostSpecification(List<RouteControl> routeControls) throws ServerArchipelException {
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		// Goes over every invoice in invoiceEntities, and those without a cost center or lines are
		// passed over.
		for (InvoiceHeader ih : invoiceEntities.getInvoiceCreated()) {
			if (ih.getCostCenter() == null || ih.getInvoiceLines() == null) {
				continue;
			}
			for (InvoiceLine line : ih.getInvoiceLines()) {
				// Lines that already have cost center records keep them untouched.
				if (line.getAllCostCenterInvoiceLines() == null || line.getAllCostCenterInvoiceLines().isEmpty()) {
					ccrp.createDefaultCostCenterRecords(line, ih.getCostCenter(), 0, 0);
					// The save reads the records from the line by the line's ID, so it must follow
					// their creation on the line.
					pdInvoiceLine.createCostCenterInvoiceLines(line.getID(), line.getAllCostCenterInvoiceLines());
				}
			}
		}
	}

	@Override
	protected List<?> collect(RouteControl po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(RouteControl obj) throws ServerArchipelException {
		if (!isSampleInvoice()) {
			// Mirrors on the object the value doGenerate wrote in SQL.
			obj.setInvoicesGenStatus(INVOICES_GENERATED);
		}
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(RouteControl obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<RouteControl> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		logSystemSettingsAndModules(true);
	}

	@Override
	protected void endOperations(List<RouteControl> inputParams) throws ServerArchipelException {
	}
}
