package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDExchangeCartSchedule;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPickedUpContainers;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDWeighingTicketLine pdWeighingTicketLine;
	private PDDistributionPoint pdDistributionPoint;
	private PDStop pdStop;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDPickedUpContainers pdPickedUpContainers;
	private PDDeliveryNoteRemark pdDeliveryNoteRemark;
	private PDExchangeCart pdExchangeCart;
	private PDExchangeCartSchedule pdExchangeCartSchedule;
	private PDExchangeCartCycle pdExchangeCartCycle;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDExchangeCartReplacement pdExchangeCartReplacement;
	private DatabaseSettingsCache databaseSettingsCache;

	@AbsTransactional (doCommit = true)
	public void processSinglePackingNoteFromMultiReadOutscan (PackingNote packingNote) throws ServerArchipelException {
		// The note is filled in from the database before the company check, so the later calls
		// work on the stored state rather than on the caller's copy.
		pdPackingNote.loadInfo(packingNote);

		// The delivered quantity is set to the ordered quantity on every line of the note. This
		// only happens when the company short name matches the ELI code, ignoring case. It happens
		// after loadInfo and before the note is processed, so processing sees the adjusted
		// quantities.
		if (CustomerCode.ELI.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
			pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(packingNote);
		}

		// The plant comes from the session's current business unit, so a session without a current
		// business unit cannot process the note.
		deliveryService.processDeliveryNote(null, packingNote, this.getSession().getCurrentBusinessUnit().getPlant(), false, false);
	}

	public int getPackingSequenceForDeliveryVariations (long productID) throws ServerArchipelException {
		return deliveryService.getPackingSequenceForDeliveryVariations(productID);
	}

	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes (List<PackingNote> packingNotes) throws ServerArchipelException {
		return deliveryService.findPackingNoteLinesFromMultiplePackingNotes(packingNotes);
	}

	@AbsTransactional (doCommit = true)
	public void storeAllPackingNoteLines (List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		// Each line is stored one at a time within a single committed transaction. An empty list
		// does nothing.
		for (PackingNoteLine pnl : packingNoteLines)
			pdPackingNoteLine.store(pnl);
	}

	@AbsTransactional (doCommit = true)
	public void updateContainersForMultiReadPackingNotes (long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.updateContainersForMultiReadPackingNotes(container, bulkPackingNote, packingNotes);
	}

	public boolean hasScanProductsOnPackingNoteLines (PackingNote packingNote) throws ServerArchipelException {
		return deliveryService.hasScanProductsOnPackingNoteLines(packingNote);
	}

	@AbsTransactional (doCommit = true)
	public void updateAllPakingNotesWithBulkPackingNoteNull (List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(packingNotes);
	}

	@AbsTransactional (doCommit = true)
	public void storeAllPackingNoteLinesAndProcessPackingNote (PackingNote packingNote, List<PackingNoteLine> packingNoteLines, boolean packingNoteLinesUpdated) throws ServerArchipelException {
		for (PackingNoteLine pnl : packingNoteLines){
			if (packingNoteLinesUpdated){
				// The line's system user and timestamp are refreshed from the stored
				// PACKINGNOTELINE row before the line is stored. This only happens when the caller
				// reports that the lines were updated.
				pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE",pnl.getID()));
			}
			pdPackingNoteLine.store(pnl);
		}

		// Origin 14 sends the note to the bulk delivery note path. Every other origin is processed
		// as a single multi-read outscan note. The lines are stored first in both cases, so the
		// processing sees the quantities just saved.
		if (packingNote.getOrigin() == 14) {
			deliveryService.processPackingNotesLinkedToBulkDeliveryNote(packingNote);

		}else {
			// Called on this, not through the Spring proxy, so its own transactional annotation
			// has no separate effect. It runs inside this method's transaction.
			processSinglePackingNoteFromMultiReadOutscan(packingNote);
		}
	}

	@AbsTransactional (doCommit = true)
	public void updateStatusInProgressForPackingNotesMultiReadShipment (List<PackingNote> packingNotes) throws ServerArchipelException {
		// The in-progress status is looked up once with type PN and code 20, then applied to every
		// note. An empty list does nothing beyond the lookup.
		Status statusInProgress = deliveryService.getStatus("PN", "20");
		for (PackingNote pn : packingNotes) {
			pdPackingNote.updatePackingNoteStatus(pn.getID(), statusInProgress.getID());
		}
	}

	@AbsTransactional (doCommit = true)
	public void updateOrderedQuantitiesOnPNL (int quantity, long pnlID) throws ServerArchipelException {
		pdPackingNoteLine.updateOrderedQuantitiesOnPNL(quantity, pnlID);
	}

	public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment (long plpdpID) throws ServerArchipelException {
		// A delivery line can be deleted whenever another line with the same id remains. If it is
		// the only one, deletion is allowed only when there are no rental quantity adjustments for
		// that id.
		if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
			return true;
		}else {
			return pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) <= 0;
		}
	}

	public List<Customer> findAllCustomersForRouteControl (RouteControl routeControl) throws ServerArchipelException {
		return deliveryService.findAllCustomersForRouteControl(routeControl);
	}

	public List<PickedUpContainers> findPickedUpContainersForCustomer (RouteControl routeControl, Customer customer) throws ServerArchipelException {
		return deliveryService.findPickedUpContainersForCustomer(routeControl, customer);
	}

	public List<PickedUpContainers> findPickedUpContainersForRouteControl (RouteControl routeControl) throws ServerArchipelException {
		return deliveryService.findPickedUpContainersForRouteControl(routeControl);
	}

	@AbsTransactional (doCommit = true)
	public void addContainerPickedUpsIfNeededAtInitialization (RouteControl routeControl) throws ServerArchipelException {
		deliveryService.addContainerPickedUpsIfNeededAtInitialization(routeControl);
	}

	public Stop getFirstStopForCustomerInRouteControl (RouteControl routeControl, Customer customer) throws ServerArchipelException {
		// Only stops for this customer in this route control are asked for. The true flag is
		// passed as is. The first stop in the returned order is taken and fully loaded. Returns
		// null when there are none.
		List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(customer.getID(), routeControl.getID(), true);
		if(stops.isEmpty()){
			return null;
		}else{
			Stop stop = stops.get(0);
			pdStop.load(stop);
			return stop;
		}
	}

	@AbsTransactional (doCommit = true)
	public void updatePickedUpContainersQuantity (PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
		pdPickedUpContainers.updatePickedUpContainersQuantity(pickedUpContainers, quantity);
	}

	public boolean canPrintPackingNote (long packingNoteID, boolean noConditionForBulkPutupItems) throws ServerArchipelException {
		return pdPackingNote.canPrintPackingNote(packingNoteID, noConditionForBulkPutupItems);
	}

	public boolean existsPackingNoteLinkedToDeliveryNoteRemark (long deliveryNoteRemarkID) throws ServerArchipelException {
		return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(deliveryNoteRemarkID);
	}

	@AbsTransactional (doCommit = true)
	public void inactivateAllOtherDeliveryNoteRemarks (long plantID, long newDateInactive, long dnrID) throws ServerArchipelException {
		// The date comes as a long and is turned into a date before the query. Remarks other than
		// dnrID for this plant are inactivated as of that date.
		pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(plantID, ABSDateUtils.fromLongToDate(newDateInactive), dnrID);
	}

	public boolean existsOverlappingDeliveryNoteRemark (long plantID, long dateActive, long dateInactive, long dnrID) throws ServerArchipelException {
		// A dateInactive of -1 means open-ended and is passed as null. dateActive has no such
		// sentinel.
		return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(plantID, ABSDateUtils.fromLongToDate(dateActive), dateInactive != -1 ? ABSDateUtils.fromLongToDate(dateInactive) : null, dnrID);
	}

	public boolean arePrePackingNotes (List<Long> packingNoteIDs) throws ServerArchipelException {
		return deliveryService.arePrePackingNotes(packingNoteIDs);
	}

	public List<DistributionPoint> getCollectionForDistributionPointSearchField (SelectionCriteria sc) throws ServerArchipelException {
		return pdDistributionPoint.getCollectionForSearchField(sc);
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject progress, DTOCleanroomInfo dto) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;				
		// The listener logs under the given process names and the session. An exception from the
		// generation skips endProcess, because there is no finally here.
		proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GeneratePackingNote", "GenerateDeliveryNotesForCleanRoomBatch", getSession());
		proxyPL.startProcess();	
		List<PackingNote> packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(proxyPL, dto);
		proxyPL.endProcess(getSession());
		return packingNotes;
	}

	public int getPLPCChargeWashOnlyForCog(long date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(ABSDateUtils.fromLongToDate(date), customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart (long containerId) throws ServerArchipelException {
		return pdExchangeCartCycle.getProductsLinkedToExchangeCart(containerId);
	}

	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn (long containerId, long customerId) throws ServerArchipelException {
		ExchangeCartCleanCountProcedures exchangeCartsProcedures = Main.getBean(ExchangeCartCleanCountProcedures.class);
		return exchangeCartsProcedures.getProductsForExchangeCartCleanReturn(containerId, customerId);
	}

	public List<ExchangeCart> getExchangeCartsForCustomer (long customerId) throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomer(customerId);
	}

	public boolean existsConfigurationForContainers () throws ServerArchipelException {
		return pdUniqueIdConfiguration.existsConfigurationForContainers();
	}

	public List<ExchangeCart> getCollectionForExchangeCart (SelectionCriteria sc) throws ServerArchipelException {
		return pdExchangeCart.getCollectionForExchangeCart(sc);
	}

	public boolean alreadyExistsExchangeCartForContainer (long containerID) throws ServerArchipelException {
		return pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID);
	}

	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay (long dayID, long customerID) throws ServerArchipelException {
		return pdExchangeCartSchedule.getDeliverySchemesForExchangeCartDay(dayID, customerID);
	}

	@AbsTransactional(doCommit = true)
	public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException {
		// An existing variation with the same key and origin has the new amount added to its own
		// rather than getting a duplicate row. For example, an existing amount of 5 plus an
		// incoming 3 is stored as 8. The argument must be a DeliveryVariations, or the cast
		// throws.
		long existingDVID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, ((DeliveryVariations) deliveryVariation).getOrigin()) ;
		// An ID of 0 or less means no matching variation exists, so a new one is created from the
		// given object.
		if(existingDVID > 0){
			DeliveryVariations dv = new DeliveryVariations(existingDVID);
			pdDeliveryVariations.loadInfo(dv);
			dv.setAmount(dv.getAmount() + ((DeliveryVariations) deliveryVariation).getAmount());
			pdDeliveryVariations.store(dv);
		}else{
			pdDeliveryVariations.create((DeliveryVariations) deliveryVariation);
		}
	}

	@AbsTransactional(doCommit = true)
	public void generateAverageDeliveryVariations(CallbackObject pl, long ldeliveryDate,  long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo,	long minDistributionPointNo, long maxDistributionPointNo, String minActivityCode, String maxActivityCode, String minProductGroupCode,
			String maxProductGroupCode, String minProductCode, String maxProductCode, boolean garments, boolean nonGarments, boolean sales, ReasonCode reasonCode, int multiply, String reference, boolean fixedQuantity) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		// The progress listener is optional. With a null callback the generation runs with a null
		// listener and no start or end is reported.
		ProxyCallbackProgressListener proxyPL = null;
		try {
			if (pl != null)
					proxyPL = new ProxyCallbackProgressListener(pl);

			if (proxyPL != null)
				proxyPL.startProcess();

			Main.getBean(GenerateAverageDeliveryVariations.class).generateAverageDeliveryVariations(proxyPL, deliveryDate, minCustomerNo, maxCustomerNo, minDepartmentNo,
					maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo, minActivityCode, maxActivityCode, minProductGroupCode, maxProductGroupCode, minProductCode,
					maxProductCode, garments, nonGarments, sales, reasonCode, multiply, reference, fixedQuantity);
		} catch (ProcessCancelledException e) {
			// ignore
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		} finally {
			if (proxyPL != null)
				proxyPL.endProcess(getSession());
		}
	}

	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
		return deliveryService.getPLCConfigForWorkorder(workstationID, workorderID);
	}

	public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException {
		return pdWeighingTicketLine.getCleanReturnWeight(containerID);
	}

	public long isContainerUsedAsReplacement (long containerID) throws ServerArchipelException {
		// Both container lookups use the same query. They differ only in the mode argument: 0 here
		// and 2 in getContainerReplacement.
		return pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 0);
	}

	public void validateExchangeCart (long containerID, long dateLong, String dialogName) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(dateLong);
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class); 
		validateExchangeCart.validateExchangeCart(containerID, date, dialogName);
	}

	public List<ExchangeCart> getExchangeCartsForCustomerAndDay (SelectionCriteria sc, long exchangeCartAction) throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomerAndDay(sc, exchangeCartAction);
	}

	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction, String dialogName) throws ServerArchipelException {
		return deliveryService.getCustomersForDateExchangeCartDetails(sc, exchangeCartAction, dialogName);
	}

	public long getContainerReplacement (long containerID) throws ServerArchipelException {
		return pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 2);
	}

	public DTODouble getCalculatedWeightForExchangeCart (long containerID) throws ServerArchipelException {
		return deliveryService.getCalculatedWeight(containerID);
	}

	@AbsTransactional (doCommit = true)
	public PackingNote processExchangeCartAndGeneratePackingNote (long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class); 
		return exchangeCartsProcessing.processExchangeCart(containerId, exchangeCart);
	}

	@AbsTransactional (doCommit = true)
	public WeighingTicket processExchangeCartFromCleanReturn (List<MultiReadExchangeCartCleanReturn> products, long containerId, ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class); 
		return exchangeCartsProcessing.processExchangeCartFromCleanReturn(products, containerId, exchangeCart, cleanReturnWeight, weightDecimals, weighingSequenceNo);
	}

	@AbsTransactional (doCommit = true)
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing (Customer customer, Department department, long weighingCategoryId,  double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class); 
		return exchangeCartsProcessing.createWeighingTicketAndWTLForSoilWeighing(customer, department, weighingCategoryId, cleanReturnWeight, weightDecimals, weighingSequenceNo);
	}

	@AbsTransactional (doCommit = true)
	public void processExchangeCartFromCleanReturnSubstitute (long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class); 
		exchangeCartsProcessing.processExchangeCartFromCleanReturnSubstitute(containerId, exchangeCart);
	}

	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distrPointId, long pickupDate, int exchangeCartStay) throws ServerArchipelException {
		return pdExchangeCart.getCountedInAndScannedInExchangeCartsForDistrPoint(distrPointId, ABSDateUtils.fromLongToDate(pickupDate), exchangeCartStay);
	}

	public DeliveryPoint getDeliveryPointGeneralWithAddress (long deliveryPointID) throws ServerArchipelException {
		return deliveryService.getDeliveryPointGeneralWithAddress(deliveryPointID);
	}

	public List<PackingNoteLine> getLinesForExchangeCartPacking (long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteLine.getLinesForExchangeCartPacking(packingNoteID);
	}

	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection (long exchangeCartID, long customerID) throws ServerArchipelException {
		return pdExchangeCartSchedule.getExchangeCartSchedulesCollection(exchangeCartID, customerID);
	}

	@AbsTransactional (doCommit = true)
	public void fillWearerAccountabilityHist(CallbackObject pl, List<RouteControl> routeControls, String dialogCode, long webServiceLogID) throws ServerArchipelException {
		deliveryService.fillWearerAccountabilityHist(pl, routeControls, dialogCode, webServiceLogID);	
	}

}
