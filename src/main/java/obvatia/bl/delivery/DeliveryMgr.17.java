package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartDeliveryStop;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDExchangeCartSchedule;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteExchangeCart;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.WeighingTicketPDHelper;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service facade for delivery, packing note, weighing ticket, route and exchange cart operations.
 * Most methods pass straight through to a persistence object or a helper bean. Methods marked
 * doCommit = true commit their own work; the rest take part in the class-level transaction.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDWeighingTicket pdWeighingTicket;
	private PDCustomer pdCustomer;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDRouteControl pdRouteControl;
	private PDContainerScan pdContainerScan;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDExchangeCart pdExchangeCart;
	private PDExchangeCartDeliveryStop pdExchangeCartDeliveryStop;
	private PDExchangeCartSchedule pdExchangeCartSchedule;
	private PDExchangeCartReplacement pdExchangeCartReplacement;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDPackingNoteExchangeCart pdPackingNoteExchangeCart;
	private PDPackingNoteBox pdPackingNoteBox;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDCleanroomBatch pdCleanroomBatch;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDDeliveryPoint pdDeliveryPoint;


	/**
	 * Exchange cart processing is delegated to a bean fetched from Main on each call rather than
	 * held in a field. The commit happens here, after the delegate returns.
	 */
	@AbsTransactional(doCommit = true)
	public void updateContainerForReplacement(long oldContainerId, long newContainerId, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Fetched per call, so the delegate is never kept between requests.
		ExchangeCartsProcessing ecps = Main.getBean(ExchangeCartsProcessing.class); 
		ecps.updateContainerForReplacement(oldContainerId, newContainerId, exchangeCart);
	}

	@AbsTransactional(doCommit = true)
	public void processSubstituteContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing ecps = Main.getBean(ExchangeCartsProcessing.class);
		ecps.processSubstituteContainer(substituteId, exchangeCart);
	}
	
	@AbsTransactional(doCommit = true)
	public void processSubstituteBackContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing ecps = Main.getBean(ExchangeCartsProcessing.class);
		ecps.processSubstituteBackContainer(substituteId, exchangeCart);
	}
	
	/**
	 * Validation only: it throws when the container is not valid for a clean return and changes no
	 * data here.
	 */
	public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException {
		ValidateExchangeCart vec = Main.getBean(ValidateExchangeCart.class); 

		vec.validateExchangeCartForCleanReturn(containerID);
	}

	public void validateExchangeCartReplacement(long containerID, long exchangeCartID) throws ServerArchipelException {
		ValidateExchangeCart vec = Main.getBean(ValidateExchangeCart.class); 

		vec.validateExchangeCartForReplacement(containerID, exchangeCartID);
	}

	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerForWeightClean(customerId);
	}

	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException {
		ValidateExchangeCart vec = Main.getBean(ValidateExchangeCart.class); 
		vec.validateExchangeCartForSwapBack(containerID, exchangeCartID);
	}

	@AbsTransactional(doCommit = true)
	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
		ExchangeCartsProcessing ecps = Main.getBean(ExchangeCartsProcessing.class); 
		ecps.updateContainerPackingStatus(exchangeCart, status);
	}
	
	@AbsTransactional(doCommit = true)
	public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing ecps = Main.getBean(ExchangeCartsProcessing.class); 
		return ecps.processExchangeCartForPacking(containerID, exchangeCart);
	}


	public List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getWeighingCategorySoilForExchangeCart(customerId);
	}

	public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException {
		return pdWeighingTicket.getWeightsForExchangeCart(customerId);
	}

	public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
		return deliveryService.getExchangeCartOrReplacement(containerID);
	}

	public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException {
		return pdExchangeCartReplacement.getContainerReplacingExchangeCart(exchangeCartID);
	}

	@AbsTransactional(doCommit = true)
	public void disconnectExchangeCart(long exchangeCartID) throws ServerArchipelException {
		// Removes the exchange cart record itself by its id, so any link from a packing note to
		// this cart is not handled here.
		pdExchangeCart.remove(exchangeCartID);
	}

	public Container getContainer(long containerID) throws ServerArchipelException {
		return deliveryService.getContainer(containerID);
	}

	@AbsTransactional(doCommit = true)
	public void withdrawExchangeCart(ExchangeCartDeliveryStop exchangeCartDeliveryStop) throws ServerArchipelException {
		pdExchangeCartDeliveryStop.create(exchangeCartDeliveryStop);
	}
	
	@AbsTransactional(doCommit = true)
	public long addExchangeCart(ExchangeCart obj) throws ServerArchipelException {
		ExchangeCartsProcessing ecps = Main.getBean(ExchangeCartsProcessing.class); 
		return ecps.addExchangeCart(obj);
	}

	/**
	 * Returns the validator's integer result unchanged, so callers must interpret the code
	 * themselves.
	 */
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException {
		ValidateExchangeCart vec = Main.getBean(ValidateExchangeCart.class); 
		return vec.validateExchangeCartFromDeliveryNote(packingNote, container);
	}
	
	/**
	 * packingNote must not be null; only its ID is used for the lookup.
	 */
	public long getExchangeCartFromPackingNoteExchangeCart(PackingNote packingNote) throws ServerArchipelException {
		return pdPackingNoteExchangeCart.getExchangeCartIdFromPackingNoteExchangeCart(packingNote.getID());
	}

	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId, long customerID) throws ServerArchipelException {
		return pdExchangeCartSchedule.isDeliverySchemeInUseForExchangeCart(deliverySchemeId, customerID);
	}

	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria sc) throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomerAndDayCleanReturn(sc);
	}

	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
		return pdRouteControl.getRouteControlExportedToPDAStatus(stopID);
	}

	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteBox.existsPackingNoteBox(packingNoteID);
	}

	/**
	 * The delivery date arrives as a long and is converted with ABSDateUtils before the query,
	 * like every other long date parameter in this class.
	 */
	public PackingNote existsPackingnoteForPLPC(long customerID, long deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException  {
		Date delDate = ABSDateUtils.fromLongToDate(deliveryDate);
		return pdPackingNote.existsPackingnoteForPLPC(customerID, delDate, productID, sizeID, fmID);
	}

	@AbsTransactional(doCommit = true)
	public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException {
		pdWeighingTicket.cancelWeighingTickets(weighingTickets);
	}

	public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
		return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(pnIDs);
	}

	public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
		return deliveryService.getWeighingTicketExtraInfo(wtID);
	}

	/**
	 * lastInDateLong is converted to a SQL date before the lookup.
	 */
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, long lastInDateLong, long distributionPointID) throws ServerArchipelException {
		Date lastInDate = ABSDateUtils.fromLongToDate(lastInDateLong);
		return pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(plantID, lastInDate, distributionPointID);
	}

	/**
	 * Both the weighing ticket check and the delivery note check below convert endDateLong the
	 * same way, so the two answer for the same end date.
	 */
	public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException  {
		Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
		return pdWeighingTicket.existsNotInvoicedWeighingTicket(customerId, wcId, endDate, invoiceMethod);
	}

	public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
		Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
		return pdPackingNote.existsNotInvoicedDeliveryNote(customerId, wcId, endDate, invoiceMethod);
	}

	public void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA, PackingNote pn)throws ServerArchipelException {
		// A null or empty line list skips the check completely. Otherwise every line is checked
		// against the note's delivery date and distribution point, so the distribution point must
		// not be null. The first line that throws stops the loop and the exception propagates.
		if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) 
				deliveryService.checkForNegativeCircInventory(pn.getDeliveryDate(), isAllowDNLinesWithoutRQA, pnl, pnl.getProductListPerCustomer(), pn.getDistributionPoint().getID());
		}
	}
	  
	public List<DeliveryScheme> getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return pdDeliveryScheme.getActiveDeliverySchemesForRouteStop(routeStopID);
	}

	public int getTotalDelivered(long plpdID, long dipID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {
		// The counting window runs from the most recent free-of-charge adjustment up to today. For
		// example, if the last adjustment for plpdID fell ten days ago, only deliveries from those
		// ten days are summed.
		Date currentDate = Date.valueOf(LocalDate.now());
		FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(currentDate, plpdID);
		// Without any adjustment the start date is passed as null rather than a fixed early date.
		Date startDate = foca == null ? null : foca.getAdjustmentDate();
		//TODO remove hard coded status codes
		long statusID = deliveryService.getStatus("PN", "30").getID();
		return pdPackingNoteLine.getTotalDelivered(dipID,  productID,  sizeDefintionID,  finishingMethodID, startDate, currentDate, statusID);
	}

	public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
		return pdCleanroomBatch.getOpenCRBforPN(pnID);
	}
	public List getAllWeighingTicketsSearchFieldTable(SelectionCriteria sc, List<String> possibleStatusCodes) throws ServerArchipelException {
		// The helper bean is requested for the session's current language, so search results
		// depend on the caller's session.
		return Main.getBean(WeighingTicketPDHelper.class,getSession().getCurrentLanguage()).dynamicGetCollectionForSearchField(sc,possibleStatusCodes);
	}

	@AbsTransactional(doCommit = true)
	public void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException {
		Main.getBean(DeliveryNoteCanceller.class).restoreDeliveryVariations(null, packingNote);
	}

	public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
		return pdRouteStop.getFirstUniqueSequence(routeID, ssDeliverySortSequenceUsage);
	}

	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
		return pdRoute.getRouteCodeMasterList();
	}

	public List<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
		return pdRouteStop.getRouteStopsForRouteControlCreation(routeID);
	}

	public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteLine.existOutstandingLines(packingNoteID);
	}

	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		return deliveryService.getPnReferencesForCN(customerID, deliveryDate, printCNAction);
	}

	public String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException {
		// Reads a single column, EXTERNALORDERNUMBER, from the row whose CONSIGNMENTNOTENUMBER
		// matches, and returns it as a String.
		return HelperService.getObjectByCode("CONSIGNMENTNOTE", "EXTERNALORDERNUMBER", 1, new String[]{"CONSIGNMENTNOTENUMBER"}, new Object[]{consignmentNoteNumber}, String.class);
	}

	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria sc, String searchName, long customerId, long productID, long selectedSizeId) throws ServerArchipelException {
		return pdPackingNote.getPackingNotesForStackCheck(sc, searchName, customerId, productID, selectedSizeId);
	}

	public List<DTOTSRouteInfo> getRoutesForSelection(long date, boolean pendingNotes) throws ServerArchipelException {
		// The long date is converted before the query. pendingNotes is passed through unchanged as
		// a filter flag.
		return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), pendingNotes);
	}

	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getPackingNoteListForOverview(sc);
	}

	@AbsTransactional(doCommit = true)
	public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers, long lproductionDate) throws ServerArchipelException {
		// The production date arrives as a long and is converted before generation.
		Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		packingNoteGenerator.generatePackingNotesFromInscan(pl, customerID, noOfContainers, productionDate);
	}

	public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
		return pdCustomer.getCustomerListForGeneratePNAtInscan();
	}

	public long getNrOfScannedContainersByCustomer(long customerId) throws ServerArchipelException {
		return pdContainerScan.getNrOfInscannedContainersByCustomer(customerId);
	}

	@AbsTransactional(doCommit = true)
	public void processDeliveryNotePackingNoteOverview(long packingNoteID, long deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
		Main.getBean(PackingNoteProcessor.class).processOverview(packingNoteID, ABSDateUtils.fromLongToDate(deliveryDate), noOfContainers, employeeID);
	}

	@AbsTransactional(doCommit = true)
	public void generatePackingNotesFromDeliveryVariationsForm(
			CallbackObject pl, List<DistributionPoint> distributionPoints,
			long ldeliveryDate, int deliveriesType, String reference,
			String pnRemark, String dnRemark, boolean generatePrePackingNotes, boolean isSplitByReference, 
			long nrOfContainers, boolean isCalledFromDashBoard) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class); 
		packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
		packingNoteGenerator.setCalledFromDashBoard(isCalledFromDashBoard);
		// The two setters above configure the generator instance that was just obtained, so they
		// must run before this call for its settings to apply. The fixed arguments pass the
		// current date and time as the creation moment and "DeliveryVariations" as the source
		// label.
		ArrayList<PackingNote> packingNoteList = packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, 
												Date.valueOf(LocalDate.now()),  Time.valueOf(LocalTime.now()), "DeliveryVariations", deliveriesType, 
												reference, -1, 0, pnRemark, dnRemark, "", "ZZZZZZZZZZ", isSplitByReference);
		// the requested number of containers is stored on the first generated packing note
		if (!packingNoteList.isEmpty() && nrOfContainers > 0) {
			PackingNote pn = packingNoteList.get(0);
			pn.setNumberOfColli(nrOfContainers);
			// The note already holds the new value, but only this update persists it.
			pdPackingNote.updateNumberOfColli(pn);
		}
	}

	public List<Route> getRoutesForReportMatBulkPutUpList(long plantId, long drivingDate) throws ServerArchipelException {
		return pdRoute.getRoutesForReportMatBulkPutUpList(plantId, ABSDateUtils.fromLongToDate(drivingDate));
	}

	@AbsTransactional(doCommit = true)
	public void updateAmountPerDay(StandardDeliveryLine po) throws ServerArchipelException {
		pdStandardDeliveryLine.updateAmountPerDay(po);
	}

	public List<DTOProductForConsNote> getProductsForConsignmentNote(long distrPoint) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getProductsForConsignmentNote(distrPoint);
	}

	public List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException {
		return pdDeliveryPoint.getActiveDeliveryPointForDepartment(departmentID);
	}

	@AbsTransactional(doCommit = true)
	public ConsignmentNote createAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
		ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
		return cnp.createAndGetConsignmentNote(consNote);
	}

	@AbsTransactional(doCommit = true)
	public ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
		ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
		return cnp.storeAndGetConsignmentNote(consNote);
	}
}
