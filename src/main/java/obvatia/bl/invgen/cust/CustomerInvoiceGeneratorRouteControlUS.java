/*
 * Builds US direct invoices for one customer at a route-control stop. It decides whether the
 * customer is invoiced at all, creates and prepares the invoice header, and runs a fixed sequence
 * of line generators against the inherited invoiceHeader field. It then saves the header and marks
 * every consumed source record as invoiced with the saved header's ID. The parent class drives
 * this flow and calls the overrides here. collect answers each CustomerCollection name with a
 * query, and saveCustomerInitialCollectionIntoProcessedInvoiceEntities copies several of those
 * sets into the processed collections that updateInvoiceSourceDocuments later stamps. Sales notes
 * can be split off into separate invoices, one per group of delivery notes, and wearer-inventory
 * credits go into a separate credit invoice.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.invgen.line.InvoiceLineCashDelay;
import obvatia.bl.invgen.line.InvoiceLineCreditLoss;
import obvatia.bl.invgen.line.InvoiceLineCustomGarmentCharge;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineExchange;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineGarmentInsurance;
import obvatia.bl.invgen.line.InvoiceLineImageCare;
import obvatia.bl.invgen.line.InvoiceLineLease;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_UnrelatedLoan;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_oldPLPCforUS;
import obvatia.bl.invgen.line.InvoiceLineLossCreditForPool;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_NonGarments;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRemainValue;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineReplace;
import obvatia.bl.invgen.line.InvoiceLineReplaceLoss;
import obvatia.bl.invgen.line.InvoiceLineRestocking;
import obvatia.bl.invgen.line.InvoiceLineService;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineStatementFee;
import obvatia.bl.invgen.line.InvoiceLineStockCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.OLDPLPCbased_InvoiceLineLOSS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentBM6;
import obvatia.bl.invgen.line.rent.InvoiceLineRentDirectUS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentWearer;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.dal.billing.PDNotChargedInvoiceLine;
import obvatia.dal.billing.PDStates;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.garment.PDDeliveredQtyPerInventory;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemLoss;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Prototype scope makes Spring build a new instance for each lookup. Each instance holds
 * per-customer state through inherited fields such as invoiceHeader, parameters and
 * invoiceEntities.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlUS  extends CustomerInvoiceGeneratorRouteControlParent {
	

	/**
	 * Data-access objects used only by this subclass, for tax, budget-protection, loss,
	 * not-charged-line and rebill work. The other pd* references used below come from the parent
	 * class.
	 */
	private PDStates pdStates;
	private PDCityCounty pdCityCounty;
	private PDCustomerBudgetProtection pdCustomerBudgetProtection;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDDeliveredQtyPerInventory pdDeliveredQtyPerInventory;
	private PDUniqueItemLoss pdUniqueItemLoss;
	private PDNotChargedInvoiceLine pdNotChargedInvoiceLine;
	private PDInvoiceLine pdInvoiceLine;
	
	
	/**
	 * Runs every direct line generator in the order of the numbered comments, each on the same
	 * invoiceHeader, so every generator sees what earlier ones added. The routeStop argument is
	 * not read here. After all lines exist, it logs wearer-inventory warnings and hands the
	 * initial collections over to the processed collections, which are later marked invoiced.
	 */
	@Override
	public void doGenerateInvoiceLines(RouteStop routeStop) throws ServerArchipelException {
		//1.Rent
			AbstractInvoiceLineRentGenerator l1 = Main.getBean(InvoiceLineRentDirectUS.class);
			// Each generator is a fresh bean from Main.getBean, so no state carries over from a
			// previous customer through the generator objects themselves.
			l1.doMainGenerateDirectLines(invoiceHeader);
			
		//2.Rent Bill Method 6
			AbstractInvoiceLineRentGenerator l36 = Main.getBean(InvoiceLineRentBM6.class);
			l36.doMainGenerateDirectLines(invoiceHeader);
		
		//3.Wash
			InvoiceLineWashGenerator l2 = Main.getBean(InvoiceLineWashGenerator.class);
			l2.doMainGenerateDirectLines(invoiceHeader);
		
		//4.Sales
			InvoiceLineSales l3 = Main.getBean(InvoiceLineSales.class);
			l3.doMainGenerateDirectLines(invoiceHeader);
			
		//5.Replace
			InvoiceLineReplace l4 = Main.getBean(InvoiceLineReplace.class);
			l4.doMainGenerateDirectLines(invoiceHeader);
			
		//6.Replace Lost Items
			InvoiceLineReplaceLoss l5 = Main.getBean(InvoiceLineReplaceLoss.class);
			l5.doMainGenerateDirectLines(invoiceHeader);
		
		//7.Auto Replace
			InvoiceLineAutoReplace l6 = Main.getBean(InvoiceLineAutoReplace.class);
			l6.doMainGenerateDirectLines(invoiceHeader);
			
		//8.Loss charge
			InvoiceLineLossCharge_Garments l7 = Main.getBean(InvoiceLineLossCharge_Garments.class);
			l7.doMainGenerateDirectLines(invoiceHeader);
			
		//9.Image Care
			InvoiceLineImageCare l8 = Main.getBean(InvoiceLineImageCare.class);
			l8.doMainGenerateDirectLines(invoiceHeader);
		
		//10.Budget protection
			InvoiceLineBudgetProtection l10 = Main.getBean(InvoiceLineBudgetProtection.class);
			l10.doMainGenerateDirectLines(invoiceHeader);
		
		//11.Loss charge% 
			InvoiceLineLossCharge_oldPLPCforUS l11 = Main.getBean(InvoiceLineLossCharge_oldPLPCforUS.class);
			l11.doMainGenerateDirectLines(invoiceHeader);
			
		//12.Rent Wearer
			InvoiceLineRentWearer l12 = Main.getBean(InvoiceLineRentWearer.class);
			l12.doMainGenerateDirectLines(invoiceHeader);
		
		//13.Loss Money (based on % loss percentage)
			OLDPLPCbased_InvoiceLineLOSS l13 = Main.getBean(OLDPLPCbased_InvoiceLineLOSS.class);
			l13.doMainGenerateDirectLines(invoiceHeader);	
					
		//14.Loss charge for Loans 
			InvoiceLineLossCharge_UnrelatedLoan l14 = Main.getBean(InvoiceLineLossCharge_UnrelatedLoan.class);
			l14.doMainGenerateDirectLines(invoiceHeader);
		
		//15.Loss Credit for Pool
			InvoiceLineLossCreditForPool llossCreditPool = Main.getBean(InvoiceLineLossCreditForPool.class);
			llossCreditPool.doMainGenerateDirectLines(invoiceHeader);
		
		//17.Merchandise Buyout charge Garments and Non Garments
			if(getSettingOrModule().isModuleMERCHANDISEBUYOUTCHARGE()) {
					InvoiceLineMerchandiseBuyoutCharge_Garments lMBYOGarment = Main.getBean(InvoiceLineMerchandiseBuyoutCharge_Garments.class);
					lMBYOGarment.doMainGenerateDirectLines(invoiceHeader);
					
					InvoiceLineMerchandiseBuyoutCharge_NonGarments lMBYONonGarment = Main.getBean(InvoiceLineMerchandiseBuyoutCharge_NonGarments.class);
					lMBYONonGarment.doMainGenerateDirectLines(invoiceHeader);
			}
		
		//18.Soil/Clean
			InvoiceLineSoilClean_Weighing l15 = Main.getBean(InvoiceLineSoilClean_Weighing.class);
			l15.doMainGenerateDirectLines(invoiceHeader);
		
		//19.Sales from WO
			InvoiceLineSalesFromWO l16 = Main.getBean(InvoiceLineSalesFromWO.class);
			l16.doMainGenerateDirectLines(invoiceHeader);
		
		//20.Insurance
			InvoiceLineGarmentInsurance l17 = Main.getBean(InvoiceLineGarmentInsurance.class);
			l17.doMainGenerateDirectLines(invoiceHeader);


		//23.Exchange
			InvoiceLineExchange lExchange= Main.getBean(InvoiceLineExchange.class);
			lExchange.doMainGenerateDirectLines(invoiceHeader);
			//26.Garment Charge
			InvoiceLineCustomGarmentCharge lGarmentCharge= Main.getBean(InvoiceLineCustomGarmentCharge.class);
			lGarmentCharge.doMainGenerateDirectLines(invoiceHeader);
		//24.Emblem
			InvoiceLineEmblem l18 = Main.getBean(InvoiceLineEmblem.class);
			l18.doMainGenerateDirectLines(invoiceHeader);
			
		//25.Restocking
			InvoiceLineRestocking l19 = Main.getBean(InvoiceLineRestocking.class);
			l19.doMainGenerateDirectLines(invoiceHeader);
			
			
			//27.Remaining Value
			InvoiceLineRemainValue l20 = Main.getBean(InvoiceLineRemainValue.class);
			l20.doMainGenerateDirectLines(invoiceHeader);
			
		//28.Lease 
			InvoiceLineLease il21 = Main.getBean(InvoiceLineLease.class);
			il21.doMainGenerateDirectLines(invoiceHeader);
			
			//29.Swing Stock
			InvoiceLineStockCharge l21 = Main.getBean(InvoiceLineStockCharge.class);
			l21.doMainGenerateDirectLines(invoiceHeader);
			
		//30.Misc Lines
			InvoiceLineMiscellaneous l22 = Main.getBean(InvoiceLineMiscellaneous.class);
			l22.doMainGenerateDirectLines(invoiceHeader);
			
		//31.Repair
			InvoiceLineRepair l23 = Main.getBean(InvoiceLineRepair.class);
			l23.doMainGenerateDirectLines(invoiceHeader);
			
		//32.Service
			InvoiceLineService l35 = Main.getBean(InvoiceLineService.class);
			l35.doMainGenerateDirectLines(invoiceHeader);
		
		//33.Special Charges
			InvoiceLineSpecialCharge l24 = Main.getBean(InvoiceLineSpecialCharge.class);
			l24.doMainGenerateDirectLines(invoiceHeader);
			
		//34.Minimum charge
			InvoiceLineMinimum l25 = Main.getBean(InvoiceLineMinimum.class);
			l25.doMainGenerateDirectLines(invoiceHeader);
			
		//35.Finance Charge
			InvoiceLineFinanceCharge l26 = Main.getBean(InvoiceLineFinanceCharge.class);
			l26.doMainGenerateDirectLines(invoiceHeader);
		
		//36.Statement charge
			InvoiceLineStatementFee l27 = Main.getBean(InvoiceLineStatementFee.class);
			l27.doMainGenerateDirectLines(invoiceHeader);
		
		//37.AR Transaction
			InvoiceLineCashDelay l28 = Main.getBean(InvoiceLineCashDelay.class);
			l28.doMainGenerateDirectLines(invoiceHeader);
			
		// 38.Taxes
			InvoiceLineTaxes ltaxes= Main.getBean(InvoiceLineTaxes.class);
			// Taxes come last, after every other generator has added its lines to invoiceHeader.
			ltaxes.doMainGenerateDirectLines(invoiceHeader);
		
		// The warnings only log. They run after generation, so they report on what the generators
		// left in the initial collections.
		showWINVWarnings(invoiceHeader.getInvoiceDate());
		// This must follow generation: updateInvoiceSourceDocuments later marks everything in
		// these processed lists as invoiced with the saved header.
		saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
}

	/**
	 * Sales-only variant used by createSalesInvoice for each delivery-note group. It runs only the
	 * sales and tax generators, through their doGenerateLines and doGenerateDirectLines entry
	 * points rather than doMainGenerateDirectLines.
	 */
	public void doGenerateSalesInvoiceLines() throws ServerArchipelException {

		//4. Sales
		InvoiceLineSales l3 = Main.getBean(InvoiceLineSales.class);
		l3.doGenerateLines(invoiceHeader);

		// 38.Taxes
		InvoiceLineTaxes ltaxes= Main.getBean(InvoiceLineTaxes.class);
		ltaxes.doGenerateDirectLines(invoiceHeader);

	}

	/**
	 * Appends each initial collection to the matching processed list by addAll. Calling it twice
	 * for the same customer would add the same records twice.
	 */
	private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException{		
		ProcessedCustomerCollections processedInvoiceEntities =getInvoiceEntities().getProcessedInvoiceEntities();
		// getInitialCollection yields an untyped list, so these casts are unchecked. An element of
		// the wrong type would fail only where it is later read as that type.
		processedInvoiceEntities.getProcessedDeliveryNotes().addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
		processedInvoiceEntities.getProcessedSoilTickets().addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.SOILTICKET));
		processedInvoiceEntities.getProcessedCleanTickets().addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.CLEANTICKET));
		processedInvoiceEntities.getSalesHistoryLines().addAll((Collection<? extends GarmentSalesHistory>) getInitialCollection(CustomerCollection.SALESHISTORYLINES));
		processedInvoiceEntities.getMiscLines().addAll((Collection<? extends MiscellaneousCharge>) getInitialCollection(CustomerCollection.MISCLINES));
		processedInvoiceEntities.getIssueHistories().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY));
		processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE));
		processedInvoiceEntities.getIssueHistoriesForExchangeCharge().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_EXCHANGECHARGE));
		processedInvoiceEntities.getEmblemHistories().addAll((Collection<? extends EmblemHistory>) getInitialCollection(CustomerCollection.EMBLEMHISTORY));
		processedInvoiceEntities.getRestockingLines().addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.RESTOCKINGLINES));
		processedInvoiceEntities.getRemainingValueLines().addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.REMAINING_VALUE));
		processedInvoiceEntities.getSqLeaseItemsLines().addAll((Collection<? extends SQLease>) getInitialCollection(CustomerCollection.SQLEASEITEMSLINES));
		processedInvoiceEntities.getRepairLines().addAll((Collection<? extends RepairHistory>) getInitialCollection(CustomerCollection.REPAIRLINES));
	
	}

	/**
	 * The creator builds the header with the direct invoice frequency. This override then makes
	 * the invoice date the end date, sets the garment rent stop, loads billing info and the
	 * statement check, and picks the invoice type. It also sets skip variables and, for UNFCUSTOM
	 * customers billed that day, loads rebill entities.
	 */
	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {

		// Create the header invoice object
		InvoiceHeader invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this,
				customer, invoiceParametersForCustomerDTO, getInvoiceEntities().getDirectInvoiceFrequency());
		
		// The period end is pinned to the invoice date. invoiceEntities gets the same end date
		// further down, so both agree.
		invoiceHeader.setEndDate(invoiceHeader.getInvoiceDate());

		// then set the stop for garment rent
		if (utilityBean == null) {
			// The utility bean is fetched lazily once and then reused by this instance for later
			// customers.
			utilityBean = Main.getBean(CustomerInvoiceUtillityBean.class);
		}
		utilityBean.setGarmentRentStop(invoiceHeader, getInvoiceEntities(), parentInvoiceGenerator);

		// Load customer billing info
		loadCustomerBillingInfo(invoiceHeader);
		
		// Read only after loadCustomerBillingInfo, which guarantees the debtor carries a
		// billing-info object.
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
		
		// checkStatementSettings dereferences billingInfo without a null check, so it relies on
		// the load just above.
		checkStatementSettings(customer, invoiceHeader, billingInfo);

		// A sample invoice gets type 9 and any other gets type 1.
		// createAnOtherInvoiceHeader_for_CREDIT_LOSS and createSalesInvoice later switch to type
		// 4.
		invoiceHeader.setInvoiceType(invoiceParametersForCustomerDTO.isSampleInvoice()? 9
										: 1);
		// Decides from the parameters, module settings and invoice date which line groups are
		// skipped. The resulting flags on invoiceEntities gate the updates in
		// updateInvoiceSourceDocuments.
		utilityBean.defineSkipVariables(invoiceParametersForCustomerDTO, 
				getInvoiceEntities(), getSettingOrModule(), invoiceHeader.getInvoiceDate());

		// Retrieve reBillEntities objects
		if (hasModule(ABSModules.UNFCUSTOM) && (customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))) {			
			// Rebill entities are loaded only with the UNFCUSTOM module and only when the customer
			// is billed for linen or garments on the invoice date. Otherwise the DTO keeps
			// whatever it held before.
			invoiceParametersForCustomerDTO.setReBillEntities(pdInvoiceLine
					.getReBillEntities(invoiceParametersForCustomerDTO.getCustomer().getID()));
		}
		
		// This end date is shared with the generators through invoiceEntities.
		invoiceEntities.setEndDate(invoiceHeader.getInvoiceDate());
		
		return invoiceHeader;
	}


	/**
	 * Returns false to skip the customer. A customer not visited on the date is skipped unless the
	 * route control holds a sales note for it; in that case a flag is set and processing
	 * continues. A customer that already has another generated invoice this week is also skipped.
	 */
	@Override
	protected boolean  validateCustomerAndLogInfo(RouteStop routeStop, Customer customer,
			Date invoiceDate) throws ServerArchipelException { 
		// Per-customer lists are reset before anything is loaded for the new customer.
		actionsAfterSwitchingCustomer();
		
        logCustomerInformation(customer);

		// check that customer is visited on the stop date and process the customer only if
		// true.
		boolean isCustomerVisitedOrHasMovedStops = isCustomerVisitedOrHasMovedStops(routeStop,	customer, invoiceDate);
		// When the customer was not visited but has a sales note, the flag lets the run go on, so
		// only that sales note gets invoiced.
		if (!isCustomerVisitedOrHasMovedStops) {
			if (parameters.getRouteControl().hasSalesNote(customer.getID())) {
				parameters.setCustomerWithSalesNotesNotVisited(true);
			} else {
				return false;
			}
		}
	
	
		// Delivery days, tax authorities and budget protection are loaded only for customers that
		// pass the visit check.
		initializeCustomerDetails(customer);
		
		// This sets isOtherGenerateInvoiceForThisWeek on invoiceEntities, which is read right
		// after. getInsuranceLines also reads it.
		checkIfExistsAnOtherGenerateInvoiceForThisWeek(customer, invoiceDate);
		if(invoiceEntities.isOtherGenerateInvoiceForThisWeek())
			return false;
		return true;
	}


	/**
	 * Builds a separate credit invoice from a copy of the main header when the customer has wearer
	 * inventories with credits.
	 */
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
		InvoiceHeader creditLossInvoiceHeader = null;
		
		// The reset happens before the early return, so the per-customer entities are cleared even
		// when no credit invoice is made.
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
		
		ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);
		// A null or empty credit collection means there is nothing to credit, and no invoice is
		// created.
		if(wearerInvCredits == null || wearerInvCredits.isEmpty()){
			return;
		}

		// Working on a copy keeps the main invoiceHeader unchanged. The copy gets type 4 and the
		// status keyed "1" from the invoice status map.
		creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
		creditLossInvoiceHeader.setInvoiceType(4);
		creditLossInvoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		InvoiceLineCreditLoss l29 = Main.getBean(InvoiceLineCreditLoss.class);
		// The credit-loss generator adds its lines to the copy before the creator persists it.
		l29.doGenerateDirectLines(creditLossInvoiceHeader);
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
		creditLossInvoiceHeader = invoiceHeaderCreator.createCreditInvoiceRouteControlUS(getInvoiceEntities(),
				creditLossInvoiceHeader, parameters, getInvoiceEntities().getProcessedInvoiceEntities());
		
		// The creator may return null, in which case nothing is logged.
		if (creditLossInvoiceHeader != null) {
			writeMessageLOG("\t\tCreate loss credit invoice " + creditLossInvoiceHeader.getInvoiceNumber());
		}

	}

	/**
	 * Saves the main header through createInvoiceUS and replaces the invoiceHeader field with the
	 * result. The loss-charged updates then run only outside the AUSCUSTOM and UNFCUSTOM modules,
	 * and only when the invoiced customer does not charge losses.
	 */
	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		InvoiceHeaderCreator invoiceHeaderCreator =Main.getBean(InvoiceHeaderCreator.class);
		// The status is set before the creator runs, so the saved invoice carries the status keyed
		// "1".
		this.invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		this.invoiceHeader = invoiceHeaderCreator.createInvoiceUS(invoiceHeader, getInvoiceEntities());
		// The null check covers a creator result of null, because invoiceHeader has just been
		// reassigned.
		if(!hasModule(ABSModules.AUSCUSTOM)&&!hasModule(ABSModules.UNFCUSTOM)){
			if(invoiceHeader!=null&&!invoiceHeader.getCustomer().isChargeLossCharge()){
				pdUniqueItemNonPool.updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(invoiceHeader);
				pdNonUniqueItem.updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(invoiceHeader);
			}
		}
		
		return invoiceHeader;
	}
	


	/**
	 * Logs three warning groups. It does not change any charge, but it does remove entries from
	 * the OLD_WEARERINV list it is given.
	 */
	private void showWINVWarnings(java.util.Date invoiceDate) throws ServerArchipelException {

		ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES);
		ArrayList<WearerInventory> oldWInvLines = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.OLD_WEARERINV);

		// Wearer inventories still in the WEARERINVENTORIES collection after generation are listed
		// as not charged for lease.
		if (wearerInventories != null && !wearerInventories.isEmpty()) {
			writeWarningLOG("\t\t WARNING No lease charged for wearer inventories, please check if OK");
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				loadWearerInvntoryFromLists(wInv);
				writeWarningLOG("\t\t\tWearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: "
						+ wInv.getProduct().getCode() + ", Size Definition: "
						+ wInv.getSizeDefinition().getCode() + ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode());
			}
		}
		// First pass over old inventories: each entry that is not skipped is logged once under a
		// single heading and then removed.
		if (oldWInvLines != null && !oldWInvLines.isEmpty()) {

			boolean inactiveWIMessageGiven = false;
			for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				
				/*lines whose wearer inventory and wearer both become inactive only after 
				the invoice date get no warning here and are kept in the list
				 */
				if(ABSDateUtils.compareSQLDates(wInv
						.getDateInActive(), invoiceDate) > 0 &&
						ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) > 0){
					continue;
				}
					
				// Loads the product, size and finishing-method details that the log line reads.
				loadWearerInvntoryFromLists(wInv);
				if (!inactiveWIMessageGiven) {
					writeWarningLOG("\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
					inactiveWIMessageGiven = true;
				}
			
				writeWarningLOG("\t\t\tWearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: "
						+ wInv.getProduct().getCode() + ", Size Definition: "
						+ wInv.getSizeDefinition().getCode() + ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode());
				
				// Removing the entry here means the second pass below sees only the entries kept
				// by the continue above.
				it.remove();
			}

		}
		// Second pass: whatever survived the first pass is logged as active, together with its
		// count of replaced items.
		if (oldWInvLines != null && !oldWInvLines.isEmpty()) {

			boolean activeWIForReplacedItemsMessageGiven = false;
			for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				loadWearerInvntoryFromLists(wInv);
				if (!activeWIForReplacedItemsMessageGiven) {
					writeWarningLOG("\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
					activeWIForReplacedItemsMessageGiven = true;
				}
				writeWarningLOG("\t\t\tWearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: "
						+ wInv.getProduct().getCode() + ", Size Definition: "
						+ wInv.getSizeDefinition().getCode() + ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode() 
						+ ", no of replaced items: "
						+ wInv.getCircInventory());
			}

		}

	}
	
	/**
	 * Runs only when invoice line type 33 is defined, the billing info has send-statement 1, and
	 * statements are not sent by e-mail. With a last statement date on file, it asks whether any
	 * invoice was generated between that date and the invoice date. The fee flag is the negation
	 * of that answer.
	 */
	private void checkStatementSettings(Customer customer, InvoiceHeader invoiceHeader,
			CustomerBillingInfo billingInfo) throws ServerArchipelException {
		// Check if Customer needs a Statement for this Direct Invoice Run
		boolean checkStatementSettings = (isInvoiceLineTypeDefined(33));
		boolean addPrintStatementFee = false;	
		if (checkStatementSettings) {
			checkStatementSettings = (billingInfo.getSendStatement() == 
					1) && 
					!billingInfo.isSendStatementByEMail();
		}
		// With no previous statement date, the flag stays false.
		if (checkStatementSettings) {
			Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
			if (lastStatementDate != null) {
					// A statement per customer narrows the period check to this customer's ID.
					// Otherwise -1 is passed for the whole debtor.
					long delToCustomerID = billingInfo.isStatementPerCustomer() ?  
							invoiceHeader.getCustomer().getID() : -1;
					addPrintStatementFee = 
						!pdInvoiceHeader.existsGeneratedInvoiceInPeriod(
							billingInfo.getID(),
							lastStatementDate, 
							invoiceHeader.getInvoiceDate(), delToCustomerID);
			}
		}
	}

	/**
	 * Loads billing info for the debtor only when none is attached yet. The object is set back
	 * onto the debtor in both cases, so later reads of getCustomerBillingInfo find it.
	 */
	private void loadCustomerBillingInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo(); 
		if (billingInfo == null) {
				billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
				pdCustomerBillingInfo.loadInfo(billingInfo);
		}
		invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
	}
	
	/**
	 * Fills the customer with delivery days (kind 2 for garments, 1 for linen), the size-surcharge
	 * pricing flag, and state and tax-authority details. Budget protection is loaded only when
	 * line type 11 is defined and that module is on.
	 */
	private void initializeCustomerDetails(Customer customer) throws ServerArchipelException {
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
		customer.setUseProdSizeSurchargePricing(pdCustomer.getUseProdSizeSurchargePricing(customer.getID()));
		parentInvoiceGenerator.writeDebugMessage(6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
		parentInvoiceGenerator.writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays()); 
		

		// Each related object is loaded in place, and only when the customer references it.
		if (customer.getStates() != null) {
			pdStates.loadInfo(customer.getStates());
		}
		if (customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if (customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}
		if (isInvoiceLineTypeDefined(11)&&getSettingOrModule().isModuleBudgetProtection()
				&& customer.getCustomerBudgetProtection() != null) {
			pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
		}

	}
	
	
	/**
	 * Logs the stop and customer, then asks the delivery-scheme procedures whether the customer is
	 * visited or has moved in a stop on the invoice date.
	 */
	private boolean isCustomerVisitedOrHasMovedStops(RouteStop routeStop, Customer customer, Date invoiceDate) {
		
		parentInvoiceGenerator.writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() 
		+ ", Customer " + customer.getNumber());
		parentInvoiceGenerator.writeDebugMessage(2,
											"Garment Rent Specification: " + customer.getGarmentRentSpecification());
		try {
			//check if customer is in a stop on the invoice date
			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// The last two arguments are fixed at true and false for this check.
			if (deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(),
					true, false)) {		
				return true;
			}
			parentInvoiceGenerator.writeWarningLOG("\t\tCustomer " + customer.getNumber()
					+ ": Customer is not visited on this date");
			return false;
		} catch (Exception ex) {
			parentInvoiceGenerator.writeErrorLOG("\t\t" + ex.getMessage());
			return false;
		}
	
		
	}

	/**
	 * Maps each CustomerCollection name to the query that loads it for the current customer and
	 * invoice date. Any name without a case throws IllegalArgumentException, so each new
	 * collection name needs a case here.
	 */
	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
		
		InvoiceParametersForCustomerDTO param = getParam();
		Customer customer = param.getCustomer();
		Date invoiceDate = getGlobalParam().getInvoiceDate();
		// The weighing-ticket status keyed "30" is looked up once and shared by the soil and clean
		// ticket queries. The map lookup happens for every name, even when no ticket query
		// follows.
		Status statusWTicket = getInvoiceEntities().getStatusWeighingTicket().get("30");
		
		
		// Read for every call, but passed on only to the pool loss and credit queries.
		int lossForPoolMethod = getSettingOrModule().getLossForPoolMethod();
		
		
		

		
		switch (name) {
			case PLPC :
				return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, 
								getInvoiceEntities().getPlantLanguage().getID(), getInvoiceEntities().isGenerateFromProcess());
				
			case OLD_PLPC :
					return pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, invoiceDate, 
						getInvoiceEntities().getPlantLanguage().getID(), null, getInvoiceEntities().isGenerateFromProcess());

			// The last argument turns true when the CHARGELOSSUSINGSTAY system setting equals 1.
			case OLD_WEARERINV :
				return pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), invoiceDate,
						getSettingOrModule().getWeeksWarnLossCharge(), false, null, 
						getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY")== 1);
				
			case DELIVERYNOTE :
				return getDeliveryNotes(param, customer, invoiceDate, getInvoiceEntities().isGenerateFromProcess());
			
			case WEARERINVENTORIES :
				// Both wearer-inventory sets use the same query. The rent set passes neededForRent
				// true, and the loss set passes false, which can turn on the stay-based loss
				// filter.
				return getWearerInventories(param, customer, invoiceDate, true);
				
				//used for loss charges
			case WEARERINVENTORIES_FOR_LOSS :
				return getWearerInventories(param, customer, invoiceDate, false);
				
			case REPL_WI_ID :
				return getRepl_WI_IDs(invoiceDate);

			case INACTIVE_REPLACED_NO_LONGER_CHARGED_WI :
				return getInactiveReplacedNoLongerToBeChargedWI(customer.getID(), invoiceDate);

			case WEARERINVENTORIES_FOR_WASH :
				return pdWearerInventory.getWearerInvForLeaseWashToInvoice(customer.getID(), invoiceDate,
						getSettingOrModule().isModuleDeliveredQtyPerInventory());
				
			case DELIVERYSCAN_FOR_WASH :
				return getDeliveryScanForWash(customer);
				
			case WEIGHINGCATEGORYPERCUSTOMER :
				return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
				
			case SOILTICKET :
				return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), 
										statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(),
										invoiceDate, false, getInvoiceEntities().isGenerateFromProcess());
				
			case SOILTICKETLINES :
				return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), true, 
										session.getCurrentBusinessUnit().getID(), invoiceDate, getInvoiceEntities().isGenerateFromProcess());

			case CLEANTICKET :
				return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), 
										statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(),
										invoiceDate, false, getInvoiceEntities().isGenerateFromProcess());
				
			case CLEANTICKETLINES :
				return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), false, 
										session.getCurrentBusinessUnit().getID(), invoiceDate, getInvoiceEntities().isGenerateFromProcess());
				
			case SALESHISTORYLINES :
				return pdGarmentSalesHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), 
									customer, invoiceDate, getInvoiceEntities().isGenerateFromProcess());
				
			case SALES_CREDIT_NOTELINES :
				return getSalesAndCreditNoteLines(param, customer, getInvoiceEntities().isGenerateFromProcess());	
				
			case ARTRANSACTION:

				return pdARTransaction.getOutstandCashDelayTransactions(customer.getDebtor().getID(), customer.getID(), getInvoiceEntities().isGenerateFromProcess());
				
			case EMBLEMHISTORY :
					return pdEmblemHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, 
							null, invoiceDate, null, getInvoiceEntities().isGenerateFromProcess());
					
			case ISSUEHISTORY : {
								return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, 
										invoiceDate, getInvoiceEntities().isGenerateFromProcess(), false);
			}
			
			case ISSUEHISTORY_FOR_SPECIALSIZECHARGE : {
					return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, 
							invoiceDate, getInvoiceEntities().isGenerateFromProcess(), true);
			}
			
			case ISSUEHISTORY_FOR_EXCHANGECHARGE : {
				return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, 
						invoiceDate, getInvoiceEntities().isGenerateFromProcess(), true);
			}
			
			case RESTOCKINGLINES :
							return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(),
									customer, invoiceDate, 2, false, getInvoiceEntities().isGenerateFromProcess());
					
							
			case MISCLINES :
				return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), PDMiscellaneousCharge.STATUS_OPEN, 
								session.getCurrentBusinessUnit().getID(), invoiceDate, getInvoiceEntities().isGenerateFromProcess());
				
			case REMAINING_VALUE :
				return getRemainValueLines(customer, invoiceDate, getInvoiceEntities().isGenerateFromProcess());
				
			case SQLEASEITEMSLINES :
				// When line type 22 is defined, the scheduled status-quo lease process runs for
				// this customer before the lease lines are read in the same call.
				if(isInvoiceLineTypeDefined(22)) {
					StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
					sqProcess.runSQLeaseFromInvoicing(customer.getID());
				}
				return pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), 
								session.getCurrentBusinessUnit().getID());
				
			case REPAIRLINES :
				return pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, 
										invoiceDate, getInvoiceEntities().isGenerateFromProcess());
				
			case INSURANCELINES_PER_PSFM :
				return getInsuranceLines(customer, invoiceDate, getInvoiceEntities().isGenerateFromProcess());

			case WERERINVENTORY_CREDITS :
				return pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());

			case MBYO_UNIQUE_GARMENTS:
				// The unique-item result is wrapped as the single element of a new list, so a
				// caller sees a one-element list whose element is the query result. The non-unique
				// case below does the same.
				ArrayList listMBYOUniqueGarments = new ArrayList();
				listMBYOUniqueGarments.add(pdUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
				return listMBYOUniqueGarments;

			case MBYO_NONUNIQUE_GARMENTS:
				ArrayList listMBYONonUniqueGarments = new ArrayList();
				listMBYONonUniqueGarments.add(pdNonUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
				return listMBYONonUniqueGarments;

			case MBYO_NONGARMENTS:
				return pdNonGarmentMBYO.getLinesToInvoice(customer.getID(), invoiceDate);
				
			case WORKORDERSFORSALES:
				return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(param.getInvoiceBU(),
							param.getCustomer(), param.getDeliveryNotesIDs(),
						getSettingOrModule().getSettingEmblemsOnSalesNote() == 
									1?
												true : false,
												
									param.getStartDate(), 
									getInvoiceEntities(). isGenerateFromProcess());
				
			case UILOSSFORPOOL :
				// The loss and credit queries differ only in the boolean: true loads pool losses
				// and false loads pool credits.
				return pdUniqueItemLoss.getUniqueItemLossToDirectInvoice(customer.getID(), invoiceDate, true,lossForPoolMethod);
			case UICREDITFORPOOL :
				return pdUniqueItemLoss.getUniqueItemLossToDirectInvoice(customer.getID(), invoiceDate, false,lossForPoolMethod);
				
			case PLPCFORLOSSPOOL :
				return pdProductListPerCustomer.getPLPCToInvoiceLOSSPOOL(customer, invoiceDate, 
						getInvoiceEntities().getPlantLanguage().getID(), getInvoiceEntities().isGenerateFromProcess());
			case LASTPRODUCTPRICEUSED:
				return pdLastProductPriceUsed.getLinesToInvoice(customer.getID());
				
			case LASTCUSTOMERPRICEUSED:
				return pdLastCustomerPriceUsed.getLinesToInvoice(customer.getID());
				
			case LASTEMBLEMPRICEUSED:
				return pdLastEmblemPriceUsed.getLinesToInvoice(customer.getID());
				
			case LASTREPAIRPRICEUSED:
				return pdLastRepairPriceUsed.getLinesToInvoice(customer.getID());
				
			case LASTSPECIALCHARGEPRICEUSED:
				return pdLastSpecialChargePriceUsed.getLinesToInvoice(customer.getID());
				
			case LASTSPECIALCHARGEPERCUSED:
				return pdLastSpecialChargePercUsed.getLinesToInvoice(customer.getID());
			
			case LASTPREPCHARGEPRICEUSED:
				return pdLastPrepChargePriceUsed.getLinesToInvoice(customer.getID());
			
			// Reached by any name without a case above.
			default :
				throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + 
											getClass().getName() + ".collect method");
		}
	}
	
	/**
	 * Returns null when no insurance lines apply. With US delivery days, lines exist only on a
	 * billing day. Without them, lines exist only when no other invoice was generated this week.
	 * Insurance method 1 picks current in-circulation quantities, and any other method picks
	 * maximum quantities.
	 */
	private ArrayList<CustomerProdSizeFM> getInsuranceLines(Customer customer, Date invoiceDate, boolean isGenerateFromProcess) throws ServerArchipelException {
		ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
		if (getSettingOrModule().isDeliveryDaysUS()) {
			if (isBilledOnDay(customer, invoiceDate)) {
				if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
					insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(customer.getID(), invoiceDate);
				} else {
					insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(customer.getID(), invoiceDate);
				}
			}
		} else {
			if (!invoiceEntities.isOtherGenerateInvoiceForThisWeek()) {
				if(getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(customer.getID(),
							invoiceDate, isGenerateFromProcess);
				} else {
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(customer.getID(),
							invoiceDate, isGenerateFromProcess);
				}
			}		
		}
		return insuranceLinesPerPSFM;
	}
	
	/**
	 * Remaining-value lines are restricted to charge types 1, 4 and 3 and use the flag true, while
	 * restocking in collect uses the single type 2 and false.
	 */
	private List<?> getRemainValueLines(Customer customer, Date invoiceDate, boolean isGenerateFromProcess) throws ServerArchipelException {
		ArrayList<Integer> allowedChargeTypes = new ArrayList<Integer>();
		allowedChargeTypes.add(Integer.valueOf(1));
		allowedChargeTypes.add(Integer.valueOf(4));
		allowedChargeTypes.add(Integer.valueOf(3));
		
		return  pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), 
				customer, invoiceDate, allowedChargeTypes, true, isGenerateFromProcess);
	}
	
	
	private List<?> getSalesAndCreditNoteLines(InvoiceParametersForCustomerDTO param,
			Customer customer, boolean isGenerateFormProcess) throws ServerArchipelException{
		
		// The route is checked unless US delivery days are on and the handling-charges setting is
		// 1 or 2. For example, US days with setting 2 gives false, and US days with setting 0
		// gives true.
		boolean shouldCheckRoute = !getSettingOrModule().isDeliveryDaysUS() 
				|| (getSettingOrModule().getDirectInvoiceHandlingCharges() != 1
						&& getSettingOrModule().getDirectInvoiceHandlingCharges() != 2);
		
		RouteControl routeControl = param.getRouteControl();
		return pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit(), 
				 customer, routeControl.getRoute().getID(), false, 
				getSettingOrModule().getSettingEmblemsOnSalesNote()== 
						1?true: false, shouldCheckRoute, isGenerateFormProcess);
	}
	
	/**
	 * Copies the delivery notes into a new typed list before querying delivery scans per wearer
	 * for them.
	 */
	private List<?> getDeliveryScanForWash(Customer customer) throws ServerArchipelException{
		
		ArrayList<PackingNote> deliveryNotes = new ArrayList<PackingNote>();
		deliveryNotes.addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
		
		return pdDeliveryScan.getDeliveryScansPerWearerToInvoice(deliveryNotes, 
				getInvoiceEntities().getPlantLanguage().getID(), customer);		
	}
	
	/**
	 * Shared by the rent and loss wearer-inventory collections. The WMU flag needs both the
	 * company WMU setting and an all-garment rent specification. The stay-based loss flag is true
	 * only for the loss call with CHARGELOSSUSINGSTAY set to 1.
	 */
	private List<?> getWearerInventories(InvoiceParametersForCustomerDTO param,
			Customer customer, Date invoiceDate, boolean neededForRent) throws ServerArchipelException {
		
		RouteControl routeControl = param.getRouteControl();
		boolean allGarmentRentSecification = isAllGarmentRentSpecification(customer);
		boolean sampleInvoice = param.isSampleInvoice();

		// For a rent call this value is ignored, because the argument passed below is also gated
		// by !neededForRent.
		boolean chargeLossBasedOnStay =  getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY")== 1;
		return pdWearerInventory.getWearerInvToInvoice(
					customer.getID(), invoiceDate, false, 
						routeControl.getDrivingDate(),
						getSettingOrModule().isForCompanyWMU() && allGarmentRentSecification,
						null, sampleInvoice, !neededForRent && chargeLossBasedOnStay, null, neededForRent);
	}
	
	/**
	 * True only for garment rent specifications 1, 2, 3, 4 and 6. Any other value, 5 included,
	 * gives false.
	 */
	public static boolean isAllGarmentRentSpecification(Customer customer) {
		return customer.getGarmentRentSpecification() == 1 ||
			   customer.getGarmentRentSpecification() == 2 ||
			   customer.getGarmentRentSpecification() == 3 ||
			   customer.getGarmentRentSpecification() == 4 ||
			   customer.getGarmentRentSpecification() == 6;
	}
	
	/**
	 * Returns the IDs of replacement wearer inventories whose replaced inventory is still to be
	 * charged ("Y") but which have no invoicable items in circulation. The list is empty when
	 * charging replaced products is off or there are no inventories.
	 */
	private List<?> getRepl_WI_IDs(Date invoiceDate) throws ServerArchipelException{
		
		ArrayList<WearerInventory> wearerInventories = new ArrayList<>();
		wearerInventories.addAll((Collection<? extends WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES));
		ArrayList<Long> notInvoicedReplacingWI = new ArrayList<Long>();
		if (getSettingOrModule().isChargeReplacedProduct() && !wearerInventories.isEmpty()) {
			// Sorting works on the local copy, so the initial collection keeps its order. Sorting
			// puts "Y" entries first, which sets the order in which IDs are added.
			Collections.sort(wearerInventories, new MyWearerInventoryComparator());
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInventory = (WearerInventory) it.next();
				if ("Y".equals(wInventory.getReplStillToBeCharged() )) {
					//find which wi replaces this one
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(
							wInventory.getID(), false);
					// An inventory without a replacement found (ID 0 or less) adds nothing.
					if (replWiID <= 0) {	
						continue;
					}
					//check if the replacing wi has charged or invoicable items in circulation
					//and add it to the list of items to calculate in case it has not
					boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate);
					if (!considerRepl) {
						// Several replaced inventories may share one replacement, so contains
						// keeps each ID once.
						if (!notInvoicedReplacingWI.contains(replWiID)) {
							notInvoicedReplacingWI.add(replWiID);
						}
					}
				}
			}
		}
		
		return notInvoicedReplacingWI;
	}

	/*
	 * Obtain the replaced WearerInventories still to be charged that are not in the list to invoice
	 * and whose replacement has invoicable items in circulation
	 */
	private List<WearerInventory> getInactiveReplacedNoLongerToBeChargedWI(long customerId, Date invoiceDate)
			throws ServerArchipelException {

		// Initialize the output list
		ArrayList<WearerInventory> outputList = new ArrayList<>();

		// IDs already in the invoice set are gathered into a Set, so each membership test below is
		// a hash lookup.
		Set<Long> wiIdsToInvoice = getInitialCollection(CustomerCollection.WEARERINVENTORIES)
				.stream()
				.map(PersistentObject::getID)
				.collect(Collectors.toSet());

		for(WearerInventory wi : pdWearerInventory.getReplacedWearerInvStillToBeCharged(customerId)) {

			// Skip those already included in the list of inventory to be charged
			if(wiIdsToInvoice.contains(wi.getID())) {
				continue;
			}

			// Unlike getRepl_WI_IDs, the replacement lookup here passes true.
			long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wi.getID(), true);

			// A replaced inventory is returned only when its replacement exists and does have
			// invoicable items in circulation, the opposite test from getRepl_WI_IDs.
			if(replWiID > 0 && pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate)) {
				outputList.add(wi);
			}
		}

		return outputList;
	}
	
	/**
	 * Orders wearer inventories by their replacement-still-to-be-charged flag: "Y" before "N"
	 * before null. Pairs not covered by the four checks, such as two equal flags or an unknown
	 * value against "Y", compare as 0 and keep their relative order in the stable sort.
	 */
	protected static class MyWearerInventoryComparator implements Comparator, Serializable {
		
		@Override
		public int compare(Object o1, Object o2) {
			WearerInventory wi1 = (WearerInventory) o1;
			WearerInventory wi2 = (WearerInventory) o2;
			if ("Y".equals(wi1.getReplStillToBeCharged()) &&
					!"Y".equals(wi2.getReplStillToBeCharged())) {
				return -1;
			}
			if ("N".equals(wi1.getReplStillToBeCharged()) &&
					wi2.getReplStillToBeCharged() == null) {
				return -1;
			}
			if (wi1.getReplStillToBeCharged() == null && 
					wi2.getReplStillToBeCharged() != null) {
				return 1;
			}
			if ("N".equals(wi1.getReplStillToBeCharged()) &&
					"Y".equals(wi2.getReplStillToBeCharged())) {
				return 1;
			} 
			return 0;
		}
	
	}

	
	
	/**
	 * Called first in validateCustomerAndLogInfo, before any per-customer loading.
	 */
	protected void actionsAfterSwitchingCustomer() {
		emptyBasicInfoListsPerCustomer();
	}

	private void emptyBasicInfoListsPerCustomer() {
	}

    /**
     * Writes a multi-line dump of the customer's billing-related settings at the configured debug
     * level, and does nothing at level 0.
     */
    private void logCustomerInformation(Customer customer) {
		try {
			// Returning early also avoids building the long message and calling getters that could
			// fail.
			if (getSettingOrModule().getDEBUG_LEVEL() == 0) {
				return;
			}
			parentInvoiceGenerator.writeDebugMessage(getSettingOrModule().getDEBUG_LEVEL(), "Customer information: " +
					"DateActive =" + customer.getDateActive() + ";" + 
					"DateInactive = " + customer.getDateInactive() + ";\n" +   
					"                    SPLITINVOICES = " + customer.getSplitInvoices() + ";\n" +   
					"                    INVOICEADDRESS = " + customer.getInvoiceAddress() + ";\n" +   
					"                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID() + ";\n" +   
					"                    Extraname1 = " + customer.getExtraname1() + ";" +
					"Extraname2 = " + customer.getExtraname2() + ";\n" +   
					"                    GarmentRentSpecification = " + customer.getGarmentRentSpecification() + ";\n" + 
					"                    Currency:CODE = " +  customer.getCurrency().getCode() + ";" +
					"Decimals = " + customer.getCurrency().getDecimals() + ";" + 
					"InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals() + ";\n" +    
					"                    LanguageID = " + customer.getLanguage().getID() + ";\n" +       
					"                    RentPeriod = " + customer.getRentPeriod() + ";\n" + 
					"                    EmblemSpecification = " + customer.getEmblemSpecification() + ";\n" + 
					"                    InsurancePriceType = " + customer.getInsurancePriceType() + ";\n" + 
					"                    GarmentInsurance = " + customer.getGarmentInsurance() + ";\n" +  
					"                    States=" + customer.getStates() + ";" +
					"CityTaxAuthority = " + customer.getCityTaxAuthority() + ";" +
					"CountyTaxAuthority = " + customer.getCountyTaxAuthority() + ";\n" + 
					"                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount() 
					+ ";\n" +
					"                    DirectInvDeliveries = " + customer.isDirectInvDeliveries() +
					((customer.getCustomerLockerManagement() != null) ?
							("\n" +
					"                    CustomerLockerManagement: " +	
					"ChargeRent =" + customer.getCustomerLockerManagement().getChargeRent() + ";" +
					"FixedNumberBank =" + customer.getCustomerLockerManagement().getFixedNumberBank() + ";" +
					"ChargeService =" + customer.getCustomerLockerManagement().getChargeService()) : "\n" +
					"                    CustomerLockerManagement = NULL ")
					
					);
		} catch (ProcessCancelledException pce) {
			//the process was cancelled, just throw it forward
			throw pce;
		} catch (Exception ex) {
			// Any other failure while building the message, such as a null currency or language,
			// is only logged, so logging never stops invoicing. ProcessCancelledException is
			// rethrown by the earlier catch, which Java requires to come before the broader one.
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));			
		}
	}

	/**
	 * Clears the per-customer invoice entities so the next customer starts empty.
	 */
	@Override
	protected void resetInvoiceEntities() {
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}
	
	
	/**
	 * A sample invoice gets a sample number and uses its own ID as its invoice number. No source
	 * document is marked invoiced, so the same records stay available for a real run.
	 */
	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader,	ProcessedCustomerCollections processedInvoiceEntities)
			throws ServerArchipelException {
		if (parameters.isSampleInvoice()) {
			pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader); 
			invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
		} else {
			updateInvoiceSourceDocuments(processedInvoiceEntities,invoiceHeader, getInvoiceEntities(),	parameters.getRouteControl());
		}
		
	}

	/**
	 * Splits the sales billing-day map by value: true keys for the billing day and false keys for
	 * the delivery day. For example, {10=true, 11=false} gives [10] for true and [11] for false.
	 * An empty or null map gives an empty list.
	 */
	private List <Long> getPlpcIdsForSalesDOrBDay (boolean forBDay) {
		if (CollectionUtils.isEmpty(invoiceEntities.getBm4PlpcBillingDayForSales())) {
			return Collections.emptyList();
		}
		return forBDay? invoiceEntities.getBm4PlpcBillingDayForSales().entrySet()
				.stream().filter(entry -> entry.getValue().booleanValue()).map(entry -> entry.getKey())
				.collect(Collectors.toList()) :
			invoiceEntities.getBm4PlpcBillingDayForSales().entrySet()
				.stream().filter(entry -> !(entry.getValue().booleanValue())).map(entry -> entry.getKey())
				.collect(Collectors.toList());
	}
	
	/**
	 * Stamps every processed source record with the saved header, then updates loss, lease,
	 * delivered-quantity, work-order, buyout and pool records, the invoice number, audit changes
	 * and not-charged lines. It needs the header's database ID, so it runs only after
	 * saveInvoiceHeaderAndLines.
	 */
	private void updateInvoiceSourceDocuments(ProcessedCustomerCollections processedInvoiceEntities, 
			InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, RouteControl routeControl) throws ServerArchipelException {

		// The whole delivery-note block, including the billing-day handling, is skipped when the
		// processed delivery-note list is null.
		if (processedInvoiceEntities.getProcessedDeliveryNotes() != null) {
				pdPackingNote.setDeliveryNotesToInvoiced(processedInvoiceEntities.getProcessedDeliveryNotes(),
					invoiceHeader);
			// With bill-on-B-day-only set to 1, the BM4 billing-day map is applied to the lines of
			// the notes just marked invoiced.
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1) {
				updateDeliveryNotesForBM4(processedInvoiceEntities,invoiceHeader, 
												invoiceEntities.getBm4PlpcBillingDay());
			}
			if (!invoiceEntities.getBm4PlpcBillingDayForSales().isEmpty()) {
				updateDeliveryNotesForSales(processedInvoiceEntities,invoiceHeader, 
												 invoiceEntities.getBm4PlpcBillingDayForSales());

			}	
			// Both lists are read from the sales billing-day map and decide which delivered-line
			// updates run below.
			List<Long> plpcIdsForSalesDDay = getPlpcIdsForSalesDOrBDay(false);
			List<Long> plpcIdsForSalesBDay = getPlpcIdsForSalesDOrBDay(true);
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1  
					|| !CollectionUtils.isEmpty(plpcIdsForSalesDDay)) {
							// The delivered-lines insert with true runs under BM4
							// bill-on-B-day-only or when any sales product bills on the delivery
							// day.
							pdPackingNote.insertPNLDELINVForInvoiceHeader(
							processedInvoiceEntities.getProcessedDeliveryNotes(),
							invoiceHeader, true);
			}	
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1  
					|| !CollectionUtils.isEmpty(plpcIdsForSalesBDay)) {
						// Collects the invoice line types whose delivered lines are re-linked: 2
						// for BM4 and 5 for sales billed on the B day. For example, with both
						// conditions true the list is [2, 5].
						ArrayList <Integer> invoiceLineTypes = new ArrayList<Integer>();
						if (getSettingOrModule().getBm4BillOnBDayOnly() == 1) {
							invoiceLineTypes.add(Integer.valueOf(2));
						}
						if (!CollectionUtils.isEmpty(plpcIdsForSalesBDay)) {
							invoiceLineTypes.add(Integer.valueOf(5));
						}
						// Existing header links for these types are removed before they are set
						// again, so a rerun for the same header does not leave stale links.
						pdPackingNoteLine.removeInvoiceHeaderForDeliveredLines(invoiceHeader.getID(),
								invoiceLineTypes);
						pdPackingNoteLine.updateInvoiceHeaderForDeliveredLines(invoiceHeader.getID(),
								invoiceLineTypes);
					}
			// One-time-order products with a billing-day map get their own line update and insert.
			if (!invoiceEntities.getOneTimeOrderPLPCBillingDay().isEmpty()) {
				updateDeliveryNotesForOneTimeOrdering(processedInvoiceEntities, invoiceHeader, invoiceEntities.getOneTimeOrderPLPCBillingDay());
			}
		}
		// Soil and clean tickets are marked invoiced with no skip flag.
		pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedSoilTickets(),invoiceHeader);
		pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedCleanTickets(),	invoiceHeader);
		// Each skip flag from defineSkipVariables leaves its lines uninvoiced, so a later run can
		// still pick them up.
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdGarmentSalesHistory.setLinesToInvoiced(processedInvoiceEntities.getSalesHistoryLines(),invoiceHeader);
		}
		// Processed wearer inventories have their swing-suit-set charged value moved using the
		// short codes 1 and 2, and their replacement-still-to-be-charged flag updated.
		pdWearerInventory.updateSwingSuitSetCharged(processedInvoiceEntities.getProcessedWearerInventories(), 
				(short) 1, (short) 2);
		pdWearerInventory.updateReplStillToBeCharged(processedInvoiceEntities.getProcessedWearerInventories());
		pdMiscellaneousCharge.setLinesToInvoiced(processedInvoiceEntities.getMiscLines(), invoiceHeader);

		pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			pdIssueHistory.setLinesToInvoiced(processedInvoiceEntities.getIssueHistories(), invoiceHeader);
			pdIssueHistory.setLinesToInvoicedForSpecialSizeCharge(processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge(), invoiceHeader);
			pdIssueHistory.setLinesToInvoicedForExchangeCharge(processedInvoiceEntities.getIssueHistoriesForExchangeCharge(), invoiceHeader);
			pdEmblemHistory.setLinesToInvoiced(processedInvoiceEntities.getEmblemHistories(), invoiceHeader);
			pdOutOfCirculationHistory.setLinesToInvoiced(processedInvoiceEntities.getRestockingLines(), invoiceHeader);
		}
		if (!invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			pdOutOfCirculationHistory.setLinesToInvoiced(processedInvoiceEntities.getRemainingValueLines(), invoiceHeader);
		}
		pdSQLease.setLinesToInvoiced(processedInvoiceEntities.getSqLeaseItemsLines(), invoiceHeader);
		pdSQStockCharge.setLinesToInvoiced(invoiceHeader.getCustomer().getID(),session.getCurrentBusinessUnit().getID(), 
											invoiceHeader.getID());
		if (!invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {	
			pdRepairHistory.setLinesToInvoiced(processedInvoiceEntities.getRepairLines(), invoiceHeader);
		}
		// Loss lines are recorded for the regular loss set and the max-based set. The decrease set
		// is recorded only when it is not null and garment handling charges are not skipped.
		pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventories());
		pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventoriesBasedOnMax());
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm() &&
				processedInvoiceEntities.getProcessedLossDecreaseWearerInventories() != null) {
			
			pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories());
		}
		// The CHARGELOSSUSINGSTAY setting equal to 1 switches the unique-item loss updates below
		// to their stay-based form.
		boolean updateBasedOnStay=  getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY")== 1;
		pdUniqueItemFixedInfo.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventories(), updateBasedOnStay);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),				
					invoiceHeader.getInvoiceDate(), updateBasedOnStay, false);
		}
		pdUniqueItem.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventoriesR(),
				invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItem.updateLossDecreaseInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		}
		pdUniqueItemNonPool.updateChargedForLoss(processedInvoiceEntities.getProcessedLossWearerInventories(), 
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		}
		pdNonUniqueItem.updateChargedForLoss(processedInvoiceEntities.getProcessedLossWearerInventories(), 
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate());
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdNonUniqueItem.updateChargedForLossDecreaseInv(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate());
		}
		// Delivered quantities are marked with the route control's driving date, not the invoice
		// date.
		pdDeliveredQtyPerInventory.setLinesToInvoiced(invoiceHeader.getID(), 
				processedInvoiceEntities.getProcessedWearerInventoriesForDeliveredQty(), 
											routeControl.getDrivingDate());
		// Work orders on invoiced sales and credit notes are linked to the header in both module
		// branches.
		pdWorkOrder.setLinesToInvoiced(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(),invoiceHeader);
		// With the TRADE module, sales-order lines and their emblems are marked through
		// packing-note lines, sales history and emblem history. Without it, sales history is
		// marked through work orders.
		if (hasModule(ABSModules.TRADE)) {
			if (processedInvoiceEntities.getGshForSalesOrderLinesInvoiced() != null && 
							!processedInvoiceEntities.getGshForSalesOrderLinesInvoiced().isEmpty()) {
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(),
						invoiceHeader);
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(),
						invoiceHeader);
				List<Long> deliveryNotesForSales = pdPackingNoteLine.getPackingNoteFromSalesOrder(
						processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				// The stop is passed only when parameters exist. updateSpecialStopServices then
				// may turn a special stop into a regular one.
				pdPackingNote.updateInvoiceStatus(deliveryNotesForSales, 
						parameters != null ? parameters.getStop() : null);
				updateSpecialStopServices(deliveryNotesForSales);
			}
			if (processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced() != null && 
					!processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced().isEmpty()) {
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(
						processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(
						processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				pdEmblemHistory.setLinesToInvoicedForSalesOrder(
						processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				
			}
		} else {
			pdGarmentSalesHistory.setLinesToInvoicedForWO(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(),invoiceHeader);
		}
		// Buyout records collected during generation get their invoice line only when that module
		// is present.
		if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
			pdUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedUniqueItemMBYO());
			pdNonUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO());
			pdNonGarmentMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO());
		}
		//update invoice number
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");
		
		// With customer audit reports and US delivery days, changes are recorded for each linen
		// delivery day of type 'B' that falls on the invoice date's weekday.
		if(getSettingOrModule().isModuleCUSTOMERAUDITREPORTS() && getSettingOrModule().isDeliveryDaysUS()) {
			List<DeliveryDay> deliveryDays = pdCustomer.loadDeliveryDays(invoiceHeader.getCustomer().getID(), 1);
		        int day = ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
			if(deliveryDays!=null&&!deliveryDays.isEmpty()) {
				for(DeliveryDay dd: deliveryDays) {
					if(dd.getDeliveryType() == 'B' &&
						dd.getDayNumber() == day) {
							pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(), invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
					}
				}
			}
		}
	
		
		// Pool credits are marked with false and pool losses with true. An empty or null list is
		// skipped.
		if(hasModule(ABSModules.LOSSFORPOOL)){
			if(invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit() != null &&
					!invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit().isEmpty())
				pdUniqueItemLoss.setLinesInvoiced(invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit(),invoiceHeader.getID(),  false);
			if(invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool() != null &&
					!invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool().isEmpty())
				pdUniqueItemLoss.setLinesInvoiced(invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool(),invoiceHeader.getID(), true);

		}
		

		// Each not-charged line gets the header ID before it is created, so the stored row points
		// at this invoice.
		if(!ABSCollectionsUtils.isEmpty(invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection())){

			for (NotChargedInvoiceLine notChargedInvoiceLine : invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()) {
				notChargedInvoiceLine.setInvoiceHeaderID(invoiceHeader.getID());
				pdNotChargedInvoiceLine.create(notChargedInvoiceLine);
			}
		
		
		}
	}
	
	/**
	 * When sales delivery notes were invoiced and the invoice stop has services value 1, that
	 * column is set to 0 and the change is logged. An empty list or missing parameters changes
	 * nothing.
	 */
	private void updateSpecialStopServices (List<Long> deliveryNotesForSales) throws ServerArchipelException {
		if (!deliveryNotesForSales.isEmpty() && parameters != null) {
			Stop invoiceStop = parameters.getStop();
			if (invoiceStop != null 
						&& invoiceStop.getServices() == 1) {
				pdStop.updateColumn("STOP", "SERVICES", invoiceStop.getID(), Integer.valueOf(0));
				writeMessageLOG("\t" + String.format("The invoiced stop number [ %d ] assigned for sales delivery note is a special delivery stop" +
						" and has been changed to regular delivery.", invoiceStop.getStopNumber()));
			}
		}
	}
	
	/**
	 * All three billing-day helpers make the same call with different maps: BM4, sales, or
	 * one-time ordering.
	 */
	private void updateDeliveryNotesForBM4(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader, 
											Map<Long, Boolean> bm4PlpcBillingDay) throws ServerArchipelException {
		
		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(),
				invoiceHeader, bm4PlpcBillingDay);
	}
	
	
	private void updateDeliveryNotesForSales(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader, 
											 Map<Long, Boolean> bm4PlpcBillingDaySales) throws ServerArchipelException {
		
		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(),
				invoiceHeader, bm4PlpcBillingDaySales);
	}
	
	/**
	 * One-time ordering also inserts delivered lines with false, where the B-day and sales path in
	 * updateInvoiceSourceDocuments uses true.
	 */
	private void updateDeliveryNotesForOneTimeOrdering(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader, 
			Map<Long, Boolean> oneTimeOrderingBillingDay) throws ServerArchipelException {

		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(),
				invoiceHeader, oneTimeOrderingBillingDay);

		pdPackingNote.insertPNLDELINVForInvoiceHeader(processedInvoiceEntities.getProcessedDeliveryNotes(),
				invoiceHeader, false);
	}
	
	/**
	 * Produces one type-4 sales invoice per sales note that has delivery notes, and returns an
	 * untouched copy of the standard header. Returns null when there is no header yet.
	 */
	@Override
	protected InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		if(invoiceHeader == null) {
			return null;
		}

		// The copy is taken before the type changes to 4, so the returned header keeps the
		// original type.
		InvoiceHeader standardInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
		invoiceHeader.setInvoiceType(4);
		// The flag is set before collecting, so the queries and generators see that sales are
		// invoiced separately.
		parameters.setDifferentInvoiceFromSalesFromRSC(true);
		List<WorkOrderLine> salesAndCreditNotesLines = (List<WorkOrderLine>) collect(CustomerCollection.WORKORDERSFORSALES);
		// Several lines of one sales note collapse to a single ID in the Set.
		Set<Long> salesNoteIDs = salesAndCreditNotesLines
				.stream()
				.map(line -> line.getWorkOrder().getID())
				.collect(Collectors.toSet());

		// A null or empty map means no sales invoice is made, and the delivery-note IDs are still
		// cleared afterwards.
		Map<Long, List<Long>> deliveryNotesIDsPerSalesNote = pdWorkOrder.getDeliveryNotesIDsPerSalesNote(salesNoteIDs);

		if(deliveryNotesIDsPerSalesNote != null && !deliveryNotesIDsPerSalesNote.isEmpty()){
			for(Map.Entry<Long, List<Long>> deliveryNotesIDs : deliveryNotesIDsPerSalesNote.entrySet()){
				// Each group starts with an empty line list on the current header, which is the
				// one saved by the previous group from the second group on. This keeps one group's
				// lines out of the next.
				this.invoiceHeader.setInvoiceLines(new ArrayList<>());
				this.parameters.setDeliveryNotesIDs((ArrayList<Long>) deliveryNotesIDs.getValue());
				parameters.setDeliveryNotesIDs((ArrayList<Long>) deliveryNotesIDs.getValue());
				doGenerateSalesInvoiceLines();
				doGenerateSalesInvoices(invoiceEntities, parameters);
				// Clearing the work-order data and the processed sales collections stops the next
				// group from marking this group's lines invoiced again.
				resetDataToProcess(CustomerCollection.WORKORDERSFORSALES);
				invoiceEntities.getProcessedInvoiceEntities().setGshForSalesOrderLineEmblemsInvoiced(null);
				invoiceEntities.getProcessedInvoiceEntities().setGshForSalesOrderLinesInvoiced(null);
				invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().clear();
			}
		}
		// Cleared after the loop so later queries are not limited to the last group's delivery
		// notes.
		this.parameters.setDeliveryNotesIDs(null);
		parameters.setDeliveryNotesIDs(null);

		return standardInvoiceHeader;
	}
	
	/**
	 * Saves and finalizes a sales invoice only when the generators produced lines. Otherwise it
	 * just logs a warning and saves nothing.
	 */
	private void doGenerateSalesInvoices(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {

		if( invoiceHeader != null && invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty() ) {
			
			// A non-blank reference number from the grouped work orders becomes the purchase
			// order. Null or blank leaves the existing value.
			String refNumber = pdWorkOrder.getReferenceNumberForInvoice(this.parameters.getDeliveryNotesIDs());
			if(refNumber != null && !refNumber.isBlank()){
				invoiceHeader.setPurchaseOrder(refNumber);
			}

			// Saving reassigns invoiceHeader, and the source-document update then uses the saved
			// header's ID.
			invoiceHeader = saveInvoiceHeaderAndLines(invoiceEntities, parameters);
			updateProcessedCustomerCollection(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());
		
			// Only a positive invoice number is logged, but the header is handed to the proxy and
			// the parent generator either way.
			if(invoiceHeader.getInvoiceNumber() > 0)
				writeMessageLOG("\t\tCreate sales invoice with invoice number :" + invoiceHeader.getInvoiceNumber());

			addObjectToProxyPL(invoiceHeader.getInvoiceNumber());
			parentInvoiceGenerator.addInvoiceGenerated(invoiceHeader);
			
		} else {
			writeWarningLOG("\tNothing found to invoice for sales");
		}
	}
}
