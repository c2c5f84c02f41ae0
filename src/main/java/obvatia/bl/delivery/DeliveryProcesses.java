/*
 * Drives the server-side packing note workflow: creating manual and bin notes, adding lines and
 * containers, scanning unique bundles onto a note, parking, packing, closing and processing it.
 * Public methods hand persistence to the PD* data objects, and many finish with
 * updatePackingNoteInProgress so the returned note carries the stored timestamp and system user.
 * Container packing follows its own path: createPackingNoteContainer(note, brand) moves the
 * container to the note and records a container scan and a weighing transaction.
 * processPackingNoteForContainerPacking later assigns a note number, re-links the container with
 * weight info and acts on the workstation's processing setting. Plant, business unit, workstation
 * and user come from inherited helpers and ServerSessionMgr.
 */
package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ContainerScanProcessing;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleHistory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleHistory;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.CreateManualDeliveryNoteDTO;
import obvatia.rest.client.dtos.PackingNoteDeliveryInfoDTO;
import obvatia.rest.client.entities.ProcessPackingNoteResponse;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Holds no per-request state. Each method works only on its arguments, the data-access fields and
 * the current server session.
 */
@Service
public class DeliveryProcesses implements MethodObject, IABSInjectable {


	private PDPackingNoteLine pdPackingNoteLine;
	
	private PDPackingNote pdPackingNote;

	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Performs full delivery-note processing and consignment-note generation for
	 * processDeliveryNote, processPackingNoteForContainerPacking and
	 * generateConsignmentForPackingNote.
	 */
	private DeliveryService deliveryService;

	private PDCustomer pdCustomer;

	private PDTransportArticle pdTransportArticle;
	
	private PDDeliveryPoint pdDeliveryPoint;
	
	private PDUniqueItemRoute pdUniqueItemRoute;
	
	private PDProduct pdProduct;
	
	/**
	 * Resolves status IDs from group PN plus a status code (10, 25, 30 or 40 here), stay IDs and
	 * business units by ID.
	 */
	private AppServerCache appServerCache;
	
	private PDUniqueBundle pdUniqueBundle;
	
	private PDUniqueBundleHistory pdUniqueBundleHistory;
	
	/**
	 * Used only by processPackingNoteForContainerPacking to create or store the container links of
	 * the note together with weight info.
	 */
	private ContainerScanProcessing containerScanProcessing;

	private PDContainer pdContainer;

	private PDContainerScan pdContainerScan;

	private PDWeighingTransaction pdWeighingTransaction;



	/**
	 * Delivered quantities from the client's lines are saved before processing starts; the two
	 * trailing flags false and true match the call in processPackingNoteForContainerPacking.
	 */
	public PackingNote processDeliveryNote(PackingNote packingNote) throws ServerArchipelException {
		pdPackingNoteLine.updateDeliveredQuantities(packingNote.getAllPackingNoteLines());
		return deliveryService.processDeliveryNote(null,packingNote,getCurrentPlant(),false,true);
	}

	/**
	 * Marks the note parked, then saves the delivered quantities of the given lines; the lines are
	 * not checked against packingNoteID. Also reused by parkPackingNoteFromContainerPacking.
	 */
	public void parkPackingNote(long packingNoteID, List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		pdPackingNote.parkPackingNote(packingNoteID);
		pdPackingNoteLine.updateDeliveredQuantities(packingNoteLines);
	}


	/**
	 * creates a packingNote based on provided customer and distribution point
	 */
	public PackingNote createManualDeliveryNote(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		// The note is built in memory first; the insert returns the new ID that the zero-amount
		// lines need, so line creation must follow it. The returned note is the built object, not
		// a reloaded copy.
		PackingNote manualPackingNote = buildManualDeliveryNote(manualDeliveryNoteDTO);
		long packingNoteID = pdPackingNote.create(manualPackingNote);
		createZeroAmountPackingNoteLines(manualDeliveryNoteDTO,packingNoteID);
		return manualPackingNote;
	}

	/**
	 * Adds one line per product list entry returned for the new note and customer, each with
	 * origin 1; no amount is set on the line. An empty list leaves the note without lines.
	 */
	private void createZeroAmountPackingNoteLines(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO, long packingNoteID) throws ServerArchipelException {
		List<ProductListPerDistributionPoint> productListPerDistributionPointList = pdProductListPerDistributionPoint.getPLPDListForManualDeliveryNote(packingNoteID, manualDeliveryNoteDTO.getCustomerID());
		for(ProductListPerDistributionPoint plpdp :productListPerDistributionPointList){
			PackingNoteLine pnl = new PackingNoteLine();
			// The note stub carries only the ID and the requested distribution point, which is all
			// the line insert receives about its note.
			pnl.setPackingNote(new PackingNote(packingNoteID));
			pnl.getPackingNote().setDistributionPoint(new DistributionPoint(manualDeliveryNoteDTO.getDistributionPointID()));
			pnl.setProduct(plpdp.getProduct());
			pnl.setSizeDefinition(plpdp.getSizeDefinition());
			pnl.setFinishingMethod(plpdp.getFinishingMethod());
			pnl.setOrigin(1);
			// The put-up type is looked up per line from the customer's product list for the
			// delivery date, keyed by product, size definition and finishing method IDs, so every
			// entry needs all three set.
			pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(ABSDateUtilsJavaScript.fromLongToDate(manualDeliveryNoteDTO.getDeliveryDate()),manualDeliveryNoteDTO.getCustomerID(),plpdp.getProduct().getID(),plpdp.getSizeDefinition().getID(),plpdp.getFinishingMethod().getID()));
			pdPackingNoteLine.create(pnl);
		}
	}

	/**
	 * Links a container to an existing note. loadInfo fills the note so the returned object
	 * carries its stored details; the in-progress update then overwrites its timestamp and user.
	 */
	public PackingNote createPackingNoteContainer(PackingNoteContainer packingNoteContainer, long packingNoteID) throws ServerArchipelException {
		packingNoteContainer.setPackingNoteID(packingNoteID);
		PackingNote packingNote = new PackingNote (packingNoteID);
		pdPackingNote.loadInfo(packingNote);
		pdPackingNoteContainer.create(packingNoteContainer);
		// Runs after the insert so the new container is included in the colli count.
		pdPackingNote.autoAdjustNumberOfColli(packingNote.getID());
		updatePackingNoteInProgress(packingNote);

		packingNote.addPackingNoteContainer(packingNoteContainer);
		return packingNote;
	}

	public PackingNote updatePackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
		// The owning note is read from the stored container, so any packingNoteID already on the
		// incoming container is replaced before store.
		PackingNote packingNote = pdPackingNoteContainer.getPackingNoteForContainer(packingNoteContainer.getID());
		packingNoteContainer.setPackingNoteID(packingNote.getID());
		pdPackingNoteContainer.store(packingNoteContainer);
		updatePackingNoteInProgress(packingNote);
		return packingNote;
	}

	public PackingNote removePackingNoteContainer(long packingNoteContainerID) throws ServerArchipelException {
		// The sequence number is read before removal, while the row still exists, and is then
		// passed with the note ID to update the sequences of the remaining containers.
		PackingNoteContainer packingNoteContainer = pdPackingNoteContainer.getPackingNoteContainerMinimalInfo(packingNoteContainerID);
		long packingNoteContainerSequence = packingNoteContainer.getSequenceNumber();
		pdPackingNoteContainer.remove(packingNoteContainerID);
		pdPackingNoteContainer.updatePackingNoteContainersSequences(packingNoteContainer.getPackingNoteID(),packingNoteContainerSequence);
		PackingNote packingNote = new PackingNote(packingNoteContainer.getPackingNoteID());
		pdPackingNote.autoAdjustNumberOfColli(packingNote.getID());
		updatePackingNoteInProgress(packingNote);
		// The returned note holds only its ID, the refreshed update info and the reloaded
		// container list; no lines are loaded.
		packingNote.setAllPNContainers(pdPackingNoteContainer.loadAll(packingNote.getID()));

		return packingNote;
	}

	/**
	 * Returns the generated consignment note number, or -1 when the note is not eligible for
	 * printing, when generation yields no notes or when it fails; failures go to
	 * ExceptionHandlerServer instead of being rethrown.
	 */
	public long generateConsignmentForPackingNote(PackingNote packingNote) throws ServerArchipelException {
		if(deliveryService.checkConsignmentNotesForPrinting(Collections.singletonList(packingNote)).isEmpty()){
			return -1;
		}
		try {
			Customer customer = new Customer(packingNote.getCustomer().getID());
			pdCustomer.loadInfo(customer);
			// At consignment note level 2 the department number is passed twice, e.g. department 7
			// passes 7 and 7; at any other level -1 is passed for both. The level is read from the
			// note's customer, not from the freshly loaded one.
			long depNumber = packingNote.getCustomer().getConsignmentNoteLevel() == 2 ? packingNote.getDepartment().getNumber() : -1;
			List<ConsignmentNote> consNotes = deliveryService.generateConsignmentNoteForCustomer(null,packingNote.getDeliveryDate(),customer,null,null,depNumber,depNumber,null,null,null,true,packingNote.getReferenceNumber(),null);
			// Only the first generated note number is returned, even when several notes are
			// generated.
			return consNotes.isEmpty() ? -1: consNotes.get(0).getNoteNumber();
		}catch (ServerArchipelException se){
			ExceptionHandlerServer.handle(se,"","",false,true);
		}
		return -1;
	}


	/**
	 * Adds fixed defaults to the DTO fields: default transport article, sequence 1, occupancy 100,
	 * today's production date, origin 1 and status code 10. The employee is set only when the
	 * current user has one with a positive ID.
	 */
	private PackingNote buildManualDeliveryNote(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		PackingNote packingNote = fillManualDeliveryNoteDetailsBasedOnDTO(manualDeliveryNoteDTO);
		TransportArticle defaultTransportArticle = pdTransportArticle.getDefaultTransportArticle();
		packingNote.setTransportArticle(defaultTransportArticle);
		packingNote.setSequenceNumber((byte)1);
		packingNote.setOccupancy((short)100);
		packingNote.setProductionDate(Date.valueOf(LocalDate.now()));
		PlantDepartment plantDepartment = new PlantDepartment(ServerSessionMgr.getCurrentSession().getCurrentPlantDepartmentID());
		packingNote.setPlantDepartment(plantDepartment);
		packingNote.setOrigin(1);
		packingNote.setStatus(new Status(appServerCache.getStatusID("PN","10", Locale.getDefault())));
		Employee employee = getCurrentSystemUser().getEmployee();
		if(employee != null && employee.getID() > 0){
			packingNote.setEmployee(employee);
		}
		return packingNote;
	}

	/**
	 * The client's long delivery date is converted once and reused as delivery, end-for-use and
	 * original date.
	 */
	private PackingNote fillManualDeliveryNoteDetailsBasedOnDTO(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote();
		Date deliveryDate = ABSDateUtilsJavaScript.fromLongToDate(manualDeliveryNoteDTO.getDeliveryDate());
		packingNote.setDeliveryDate(deliveryDate);
		packingNote.setDistributionPoint(new DistributionPoint(manualDeliveryNoteDTO.getDistributionPointID()));
		// The delivery point is derived from the distribution point, and the requested customer is
		// set on it.
		DeliveryPoint deliveryPoint = pdDeliveryPoint.getDeliveryPointForDistribPoint(manualDeliveryNoteDTO.getDistributionPointID());
		deliveryPoint.setCustomer(new Customer(manualDeliveryNoteDTO.getCustomerID()));
		packingNote.setDeliveryPoint(deliveryPoint);
		// The invoice business unit is the customer's default; the process business unit is the
		// session's current one.
		BusinessUnit invoiceBU = pdCustomer.getCustomerDefaultBU(manualDeliveryNoteDTO.getCustomerID());
		packingNote.setInvoiceBU(invoiceBU);
		packingNote.setProcessBU(getCurrentBusinessUnit());
		packingNote.setEndDateForUse(deliveryDate);
		packingNote.setOriginalDate(deliveryDate);
		// Route data is copied only when delivery info exists and its planned out date equals the
		// requested delivery date as a long value; with any other planned date the note keeps no
		// route, stop or route control.
		Optional<PackingNoteDeliveryInfoDTO> deliveryInfoOptional= determineDeliveryInfo(manualDeliveryNoteDTO);
		deliveryInfoOptional.ifPresent(deliveryInfo -> {
			if(deliveryInfo.getPlannedOutDate() == manualDeliveryNoteDTO.getDeliveryDate()) {
				fillDeliveryInfoOnPackingNote(deliveryInfo, packingNote);
			}
		});
		return packingNote;
	}

	/**
	 * determines the delivery info on a regular delivery day:
	 * the provided info is used when it has a planned route, otherwise it is looked up;
	 * on other days there is no delivery info
	 */
	private Optional<PackingNoteDeliveryInfoDTO> determineDeliveryInfo(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		PackingNoteDeliveryInfoDTO noteDeliveryInfo = manualDeliveryNoteDTO.getNoteDeliveryInfo();
		boolean isDeliveryDay = noteDeliveryInfo != null && noteDeliveryInfo.isRegularDeliveryDay();
		if (isDeliveryDay && noteDeliveryInfo.getPlannedOutRouteID() > 0) {
			return Optional.of(noteDeliveryInfo);
		} else if(isDeliveryDay ) {
			// The lookup passes a fixed 1 as its fourth argument, and its result must not be null
			// because Optional.of rejects null.
			return Optional.of(pdUniqueItemRoute.getPackingNoteDeliveryInfo(manualDeliveryNoteDTO.getCustomerID(), manualDeliveryNoteDTO.getDistributionPointID(), manualDeliveryNoteDTO.getDepartmentID(), 1, ABSDateUtilsJavaScript.fromLongToDate(manualDeliveryNoteDTO.getDeliveryDate()), manualDeliveryNoteDTO.getDeliveryPointID()));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Each planned-out field is copied only when set: IDs must be positive, while stop number 0 is
	 * accepted, hence the -1 threshold. E.g. stop number 0 with route ID 0 sets the stop number
	 * but no route.
	 */
	private static void fillDeliveryInfoOnPackingNote(PackingNoteDeliveryInfoDTO deliveryInfoDTO, PackingNote packingNote) {
		if(deliveryInfoDTO.getPlannedOutRouteID() > 0)
			packingNote.setRoute(new Route(deliveryInfoDTO.getPlannedOutRouteID()));
		if(deliveryInfoDTO.getPlannedOutRouteStopNumber() > -1)
			packingNote.setStopNumber(deliveryInfoDTO.getPlannedOutRouteStopNumber());
		if(deliveryInfoDTO.getPlannedOutStopID() > 0)
			packingNote.setStop(new Stop(deliveryInfoDTO.getPlannedOutStopID()));
		if(deliveryInfoDTO.getPlannedOutRouteControlID() > 0)
			packingNote.setRouteControl(new RouteControl(deliveryInfoDTO.getPlannedOutRouteControlID()));
	}

	/**
	 * updates the status to In Progress and refreshes the update info of the packing note
	 */
	public void updatePackingNoteInProgress(PackingNote packingNote) throws ServerArchipelException {
		// Copies the stored timestamp and user back onto the passed note, which is how most
		// callers refresh the object they return.
		POUpdateInfo info=pdPackingNote.updatePackingNoteStatusInProgress(packingNote.getID());
		packingNote.setTimestamp(info.getTimestamp());
		packingNote.setSystemUserID(info.getSystemUserID());
	}

	public PackingNote createPackingNoteLines(List<PackingNoteLine> packingNoteLines, long packingNoteID) throws ServerArchipelException {
		// Packing sequences for all lines are fetched in one call, keyed by product ID, so every
		// line's product must appear in the map.
		Map<Long, Integer> productPackingSequences = pdProduct.getPackingSequencesFromPNLs(packingNoteLines);
		PackingNote packingNote = new PackingNote(packingNoteID);
		Date deliveryDate = pdPackingNote.getDeliveryDate(packingNoteID);
		packingNote.setDeliveryDate(deliveryDate);
		for (PackingNoteLine pnl : packingNoteLines) {
			// The sequence is written on both product and line, and the ID returned by create is
			// kept so the returned note identifies each saved line.
			int packingSequences = productPackingSequences.get(pnl.getProduct().getID());
			pnl.getProduct().setPackingSequence(packingSequences);
			pnl.setPackingSequence(packingSequences);
			pnl.setPackingNote(packingNote);
			pnl.setID(pdPackingNoteLine.create(pnl));
		}
		// The note is set in progress only if at least one new line has a delivered amount above
		// zero; lines added with zero amounts leave its status as it was.
		if(packingNoteLines.stream().anyMatch(packingNoteLine -> packingNoteLine.getDeliveredAmount() > 0)) {
			updatePackingNoteInProgress(packingNote);
		}
		// The returned note carries only its ID, delivery date and the given lines, not lines
		// stored earlier.
		packingNote.setAllPackingNoteLines(packingNoteLines);
		return packingNote;
	}

	public PackingNote scanUniqueBundleOnPackingNote(long uniqueBundleID, long packingNoteID, PackingNoteLine packingNoteLine) throws ServerArchipelException, ScanException {
		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.load(packingNote);
		packingNoteLine.setPackingNote(packingNote);
		UniqueBundle uniqueBundle = new UniqueBundle(uniqueBundleID);
		pdUniqueBundle.loadInfo(uniqueBundle);
	    // The ScanProcesses bean is fetched and initialised with null on each call rather than
	    // held as a field.
	    ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		scanProcesses.initialize(null);
		packingNoteLine = scanProcesses.processScanUniqueBundleOnDeliveryNote(uniqueBundle,packingNoteLine,packingNote);
		// Uses the note attached to the line returned by the scan, so the refreshed timestamp
		// lands on the object the response is built from.
		updatePackingNoteInProgress(packingNoteLine.getPackingNote());
		// Records the scan in the bundle history with transaction type 115.
		createUniqueBundleHistory (uniqueBundle,115L);
		return buildPackingNoteResponseForProcessScan(packingNoteLine);
	}

	/**
	 * Writes one history row from the bundle's current state. Status and stay are stored as both
	 * current and previous, so the row records no change of either; the bundle must have both
	 * loaded.
	 */
	private void createUniqueBundleHistory(UniqueBundle uniqueBundle,long transactionType) throws ServerArchipelException {
		UniqueBundleHistory ubHistory = new UniqueBundleHistory();
		ubHistory.setBusinessUnit(uniqueBundle.getBusinessUnit());
		// Only the bundle ID is linked, not the loaded bundle object.
		ubHistory.setUniqueBundle(new UniqueBundle(uniqueBundle.getID()));
		ubHistory.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		ubHistory.setTransactionType(new TransactionType(transactionType));
		ubHistory.setDistributionPoint(uniqueBundle.getDistributionPoint() != null ? new DistributionPoint(uniqueBundle.getDistributionPoint().getID()) : null);
		ubHistory.setDeliveryNoteNumber(uniqueBundle.getDeliveryNoteNumber());
		// transaction type 0 records an unlink: no distribution point and no note number
		if(transactionType == 0){
			ubHistory.setDistributionPoint(null);
			ubHistory.setDeliveryNoteNumber(0);
		}
		ubHistory.setStatusId(uniqueBundle.getStatus().getID());
		ubHistory.setStayId(uniqueBundle.getStay().getID());
		ubHistory.setPrevStatusId(uniqueBundle.getStatus().getID());
		ubHistory.setPrevStayId(uniqueBundle.getStay().getID());
		ubHistory.setScanStation(ServerSessionMgr.getCurrentSession().getWorkstationCode());
		ubHistory.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		ubHistory.setSystemUserID(uniqueBundle.getSystemUserID());
		pdUniqueBundleHistory.create(ubHistory);
	}

	/**
	 * Returns a stub with only the ID, timestamp, user, status and the single scanned line,
	 * keeping the response small.
	 */
	private static PackingNote buildPackingNoteResponseForProcessScan(PackingNoteLine packingNoteLine) {
		PackingNote packingNoteResponse = new PackingNote(packingNoteLine.getPackingNote().getID());
		packingNoteResponse.setTimestamp(packingNoteLine.getPackingNote().getTimestamp());
		packingNoteResponse.setSystemUserID(packingNoteLine.getPackingNote().getSystemUserID());
		packingNoteResponse.setStatus(packingNoteLine.getPackingNote().getStatus());
		packingNoteResponse.addPackingNoteLine(packingNoteLine);
		return packingNoteResponse;
	}

	public PackingNote unlinkUniqueBundleFromPackingNoteLine(long uniqueBundleID, long packingNoteLineID) throws ServerArchipelException {
		UniqueBundle ub = new UniqueBundle(uniqueBundleID);
		pdUniqueBundle.loadInfo(ub);
		// History is written before unlinking, while the loaded bundle still holds its link data;
		// type 0 then blanks the distribution point and note number in that row.
		createUniqueBundleHistory(ub,0);
		pdUniqueBundle.unlinkUniqueBundleFromPackingNote(uniqueBundleID);
		// The note ID is resolved from the line before the line is unlinked and zero-amount manual
		// lines are deleted.
		PackingNote packingNote = new PackingNote(HelperService.getIDByCode("PACKINGNOTELINE", "PACKINGNOTELINE_ID", "PACKINGNOTE_ID", packingNoteLineID));
		pdPackingNoteLine.unlinkUniqueBundleFromPackingNoteLine(packingNoteLineID,uniqueBundleID);
		pdPackingNoteLine.deleteManuallyAddedPackingNoteLinesWithZeroAmount(packingNoteLineID);
		updatePackingNoteInProgress(packingNote);
		// Returns only the note ID with refreshed update info.
		return packingNote;
	}

	/**
	 * Saves delivered quantities, sets status code 25, calls updateInProcessAtWorkstation with
	 * false for the current workstation and returns the stored delivery details. The packingNoteID
	 * argument, not packingNote.getID(), drives the updates.
	 */
	public ProcessPackingNoteResponse packPackingNote(long packingNoteID,PackingNote packingNote) throws ServerArchipelException {
		pdPackingNoteLine.updateDeliveredQuantities(packingNote.getAllPackingNoteLines());
		long statusID = appServerCache.getStatusID("PN","25",Locale.getDefault());
		pdPackingNote.updatePackingNoteStatus(packingNoteID,statusID);
		pdPackingNote.updateInProcessAtWorkstation(packingNoteID, getCurrentWorkstation().getID(), false);
		return pdPackingNote.getPackingNoteDeliveryDetails(packingNoteID);
	}


	/**
	 * Needs at least one container on the note and uses only the first. A negative note number
	 * means none is assigned yet: a number is drawn for the process business unit's code, stored
	 * on the note and recorded as the container's last note number.
	 */
	public void processPackingNoteForContainerPacking(PackingNote packingNote) throws ServerArchipelException {
		PackingNoteContainer pnc = packingNote.getAllPNContainers().get(0);
		if(packingNote.getNoteNumber() < 0 ){
			String businessUnitCode = appServerCache.getBusinessUnit(packingNote.getProcessBU().getID()).getCode();
			long noteNumber = pdPackingNote.getNoteNumber(businessUnitCode);
			pdPackingNote.updateColumn("PACKINGNOTE","noteNumber",packingNote.getID(),noteNumber);
			packingNote.setNoteNumber(noteNumber);
			updateContainerLastNoteNumber(pnc.getContainer().getID(),noteNumber);
		}
		// The employee column is written only when an employee is set.
		if(packingNote.getEmployee() != null){
			pdPackingNote.updateColumn("PACKINGNOTE","EMPLOYEE_ID",packingNote.getID(),packingNote.getEmployee().getID());
		}
		pdPackingNoteLine.updateDeliveredQuantities(packingNote.getAllPackingNoteLines());
		// The current container link is removed with both flags false, then created or stored
		// again with weight info.
		pdPackingNoteContainer.remove(pnc.getID(),false,false);
		DTOContainerWeightInfo containerWeightInfo = new DTOContainerWeightInfo();
		// The calculated weight sums theoretical weight times delivered amount, and the real
		// weight is gross minus tare, e.g. gross 120.5 and tare 20.5 give 100.0.
		containerWeightInfo.setCalculatedWeight(getTheoreticalWeightFromPNLs(packingNote.getAllPackingNoteLines()));
		containerWeightInfo.setRealWeight(pnc.getGrossWeight() - pnc.getTareWeight());
		containerWeightInfo.setCheckProductAndProductSizeWeights(true);
		containerWeightInfo.setWeightOverrideSystemUserID(getCurrentSystemUser().getID());
		containerWeightInfo.setWeightDecimals(pnc.getWeightDecimals());
		containerScanProcessing.createOrStorePackingNoteContainersForAllPNs(List.of(packingNote), pnc.getContainer(), containerWeightInfo);
		// Update info is reread after the container step so the note object carries the latest
		// timestamp and user.
		POUpdateInfo pnUpdateInfo = pdPackingNote.getPOUpdateInfo(packingNote.getID());
		packingNote.setSystemUserID(pnUpdateInfo.getSystemUserID());
		packingNote.setTimestamp(pnUpdateInfo.getTimestamp());
		// Workstation setting 1 or 2 processes the note and builds a local status with code 30;
		// setting 5 or 6 stores status code 25 and calls updateInProcessAtWorkstation with false;
		// any other value leaves the status unchanged.
		if (getCurrentWorkstation().getDelNotePrintAndProcessing() == 1 || getCurrentWorkstation().getDelNotePrintAndProcessing() == 2) {
			deliveryService.processDeliveryNote(null, packingNote, getCurrentPlant(), false, true);
			long statusID = appServerCache.getStatusID("PN", "30", Locale.getDefault());
			Status status = new Status(statusID);
			status.setCode("30");
			packingNote.setStatus(status);
		} else if(getCurrentWorkstation().getDelNotePrintAndProcessing() == 6 || getCurrentWorkstation().getDelNotePrintAndProcessing() == 5) {
			long statusID = appServerCache.getStatusID("PN","25",Locale.getDefault());
			pdPackingNote.updatePackingNoteStatus(packingNote.getID(),statusID);
			pdPackingNote.updateInProcessAtWorkstation(packingNote.getID(), getCurrentWorkstation().getID(), false);
			Status status = new Status(statusID);
			status.setCode("25");
			packingNote.setStatus(status);
		}
	}

	/**
	 * E.g. lines with weights 0.2 and 0.5 and amounts 10 and 4 give 0.2 × 10 + 0.5 × 4 = 4.0; an
	 * empty list gives 0.
	 */
	private static double getTheoreticalWeightFromPNLs(List<PackingNoteLine> allPackingNoteLines) {
		return allPackingNoteLines.stream().mapToDouble(line -> line.getProduct().getTheoreticalWeight() * line.getDeliveredAmount()).sum();
	}

	/**
	 * cancel selects status code 40, otherwise code 30; nothing else on the note changes.
	 */
	public void closeNote(long packingNoteID, boolean cancel) throws ServerArchipelException {
		long statusID = appServerCache.getStatusID("PN", cancel ? "40" : "30",Locale.getDefault());
		pdPackingNote.updatePackingNoteStatus(packingNoteID,statusID);
	}

	/**
	 * Inserts the first container link of an already stored note, moves the container to the note,
	 * then records a container scan of type 545 and a weighing transaction. The container is
	 * updated before the scan is made from it.
	 */
	public void createPackingNoteContainer(PackingNote packingNote, String weighingScaleBrandType) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = packingNote.getAllPNContainers().get(0);
		packingNoteContainer.setPackingNoteID(packingNote.getID());
		pdPackingNoteContainer.createInfo(packingNoteContainer);
		Container currentContainer = packingNoteContainer.getContainer();
		updateContainer(packingNote, currentContainer);
		ContainerScan scan = currentContainer.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(),545L);
		pdContainerScan.create(scan);
		createWeighingTransaction(currentContainer, packingNote, weighingScaleBrandType);
	}

	/**
	 * Reloads the container and keeps its previous business unit, distribution point and stay in
	 * the last/prev fields before making the current business unit, the expedition-zone stay and
	 * the note's distribution point current.
	 */
	private void updateContainer(PackingNote packingNote, Container currentContainer) throws ServerArchipelException {
		pdContainer.loadInfo(currentContainer);
		Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
		Stay expeditionZoneStay = new Stay(appServerCache.getStayID(2,70,getCurrentLocale()));
		currentContainer.setLastBusinessUnit(currentContainer.getBusinessUnit());
		currentContainer.setBusinessUnit(getCurrentBusinessUnit());
		if (currentContainer.getDistributionPoint() != null) {
			currentContainer.setLastDistributionPoint(new DistributionPointLink(currentContainer.getDistributionPoint().getID()));
		}
		// The previous stay must be saved before the new one is set, because the days check below
		// reads it.
		currentContainer.setPrevStay(currentContainer.getStay());
		currentContainer.setStay(expeditionZoneStay);
		// When the previous stay is the one resolved from (2, 20) and an out-scan date exists, the
		// days between now and that out-scan are added to the running total, e.g. 5 stored days
		// plus 3 days between gives 8.
		if (currentContainer.getPrevStay() != null && currentContainer.getPrevStay().getID() == appServerCache.getStayID(2, 20,getCurrentLocale()) && currentContainer.getLastOutScanDate() != null) {
			currentContainer.setNumberOfDaysAtCustPrev(currentContainer.getNumberOfDaysAtCustPrev() + ABSDateUtils.getDaysBetween(new Date(currentDate.getTime()), new Date(currentContainer.getLastOutScanDate().getTime())));
		}
		currentContainer.setDistributionPoint(packingNote.getDistributionPoint());
		pdContainer.storeInfo(currentContainer);
	}

	/**
	 * Builds a weighing transaction of type 5 from the note's first container and distribution
	 * point, whose department and customer must be loaded. Origin is 2 without a scale brand type
	 * and 1 with one; employee, last-in date and route stay null and transfer status starts at 0.
	 */
	public void createWeighingTransaction(Container currentContainer,PackingNote packingNote,  String weighingScaleBrandType) throws ServerArchipelException {
		WeighingTransaction weighingTransaction = new WeighingTransaction();
		weighingTransaction.setWeighingDate(Date.valueOf(LocalDate.now()));
		weighingTransaction.setBusinessUnit(getCurrentBusinessUnit());
		weighingTransaction.setContainer(currentContainer);
		weighingTransaction.setContainerType(currentContainer.getContainerType());
		weighingTransaction.setCustomer(packingNote.getDistributionPoint().getDepartment().getCustomer());
		weighingTransaction.setDepartment(packingNote.getDistributionPoint().getDepartment());
		weighingTransaction.setDistributionPoint(packingNote.getDistributionPoint());
		PackingNoteContainer packingNoteContainer = packingNote.getAllPNContainers().get(0);
		weighingTransaction.setWeighingCategory(packingNoteContainer.getWeighingCategory());
		weighingTransaction.setGrossWeight(packingNoteContainer.getGrossWeight());
		weighingTransaction.setTareWeight(packingNoteContainer.getTareWeight());
		weighingTransaction.setWeightDecimals(packingNoteContainer.getWeightDecimals());
		weighingTransaction.setWeighingSequenceNr(packingNoteContainer.getWeighingSequencenr());
		weighingTransaction.setEmployee(null);
		weighingTransaction.setWeighingTransactionType(5);
		weighingTransaction.setOrigin(weighingScaleBrandType == null ? 2 : 1);
		weighingTransaction.setCreationWorkstation(getCurrentWorkstation().getCode());
		weighingTransaction.setBrandType(weighingScaleBrandType);
		weighingTransaction.setLastInDate(null);
		weighingTransaction.setLastInRoute(null);
		weighingTransaction.setDeliveryDate(packingNote.getDeliveryDate());
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		weighingTransaction.setCreationTimestamp(timestamp);
		weighingTransaction.setCreationUser(getCurrentSystemUser());
		weighingTransaction.setTransferStatus(0);
		weighingTransaction.setExchangeCartUndeliverable(WeighingTransaction.ExchangeCartUndeliverable.DELIVERABLE_OR_NOT_APPLICABLE);
		weighingTransaction.setPackingNoteID(packingNote.getID());
		pdWeighingTransaction.create(weighingTransaction);
	}


	/**
	 * Cancels the weighing for this note and container, then records a container scan of type 0
	 * from the reloaded container; the container itself is not stored.
	 */
	public void cancelWeighingTransactionAndContainerScan(long packingNoteID, long containerID) throws ServerArchipelException {
		pdWeighingTransaction.cancelWeighingTransactionForPNAndContainer(packingNoteID, containerID);
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		ContainerScan scan = container.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(),0);
		pdContainerScan.create(scan);
	}

	/**
	 * Sets original date to delivery date, links each line to the note with flag 'I', and marks
	 * the note in process at the session workstation from now before pdPackingNote.create receives
	 * it with its lines.
	 */
	public void createBinNote(PackingNote packingNoteToBeCreated) throws ServerArchipelException {
		packingNoteToBeCreated.setOriginalDate(packingNoteToBeCreated.getDeliveryDate());
		packingNoteToBeCreated.getAllPackingNoteLines().forEach(item -> {
			item.setPackingNote(packingNoteToBeCreated);
			item.setDbFlag('I');
		});
		packingNoteToBeCreated.setInProcessAtWorkStation(ServerSessionMgr.getCurrentSession().getWorkstation());
		packingNoteToBeCreated.setInProcessStartTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pdPackingNote.create(packingNoteToBeCreated);
	}

	/**
	 * Creates the note, then its container link, scan and weighing, and reloads the note by note
	 * number with its lines, so the note number must be set once createBinNote returns.
	 */
	public PackingNote addPackingNoteAndPackingNoteContainer(PackingNote packingNoteToBeCreated, String weighingScaleBrandType) throws ServerArchipelException {
		createBinNote(packingNoteToBeCreated);
		createPackingNoteContainer(packingNoteToBeCreated, weighingScaleBrandType);
		PackingNote packingNote = pdPackingNote.getPackingNoteForResource(packingNoteToBeCreated.getNoteNumber(),true);
		packingNote.setAllPackingNoteLines(pdPackingNoteLine.getPackingNoteLines(packingNote.getID()));
		return packingNote;
	}

	/**
	 * Sets the note in progress, drops all its container links and cancels the weighing for the
	 * first container, then re-creates link and weighing and reloads the note with its lines.
	 * Unlike createPackingNoteContainer, the container is not moved and no scan is written.
	 */
	public PackingNote reopenPackingNote(PackingNote packingNote, String weighingScaleBrandType) throws ServerArchipelException {
		updatePackingNoteInProgress(packingNote);
		pdPackingNoteContainer.deletePackingNoteContainers(packingNote.getID());
		pdWeighingTransaction.cancelWeighingTransactionForPNAndContainer(packingNote.getID(), packingNote.getAllPNContainers().get(0).getContainer().getID());
		createNewPackingNoteContainerWhenReopenPN(packingNote, weighingScaleBrandType);
		packingNote = pdPackingNote.getPackingNoteForResource(packingNote.getNoteNumber(),true);
		packingNote.setAllPackingNoteLines(pdPackingNoteLine.getPackingNoteLines(packingNote.getID()));
		return packingNote;
	}

	/**
	 * Reuses the passed first container; its packing note ID is overwritten with this note's ID
	 * before the insert.
	 */
	public void createNewPackingNoteContainerWhenReopenPN(PackingNote packingNote, String weighingScaleBrandType) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = packingNote.getAllPNContainers().get(0);
		packingNoteContainer.setPackingNoteID(packingNote.getID());
		pdPackingNoteContainer.createInfo(packingNoteContainer);
		createWeighingTransaction(packingNoteContainer.getContainer(), packingNote, weighingScaleBrandType);
	}

	public void updateContainerLastNoteNumber(long containerID, long packingNoteNumber) throws ServerArchipelException {
		pdContainer.updateColumn("CONTAINER", "lastNoteNumber",containerID, packingNoteNumber);
    }

	/**
	 * Parks the note and saves its lines first, then assigns a note number if it has none, with
	 * the same steps as processPackingNoteForContainerPacking.
	 */
	public void parkPackingNoteFromContainerPacking(PackingNote packingNote) throws ServerArchipelException {
		parkPackingNote(packingNote.getID(), packingNote.getAllPackingNoteLines());
		if(packingNote.getNoteNumber() < 0 ){
			String businessUnitCode = appServerCache.getBusinessUnit(packingNote.getProcessBU().getID()).getCode();
			long noteNumber = pdPackingNote.getNoteNumber(businessUnitCode);
			pdPackingNote.updateColumn("PACKINGNOTE","noteNumber", packingNote.getID(),noteNumber);
			packingNote.setNoteNumber(noteNumber);
			updateContainerLastNoteNumber(packingNote.getAllPNContainers().get(0).getContainer().getID(),noteNumber);
		}
		SysUserProfile systemUser = ServerSessionMgr.getCurrentSession().getSysUserProfile();
		// Parked-by is the session user's employee, or an Employee with ID -1 when there is none,
		// and is set only on the object; a note employee, when set, is stored as both employee and
		// parked-by and replaces it.
		packingNote.setParkedByEmployee(systemUser.getEmployee() != null ?  systemUser.getEmployee() : new Employee(-1));
		if(packingNote.getEmployee() != null){
			pdPackingNote.updateColumn("PACKINGNOTE","EMPLOYEE_ID", packingNote.getID(),packingNote.getEmployee().getID());
			pdPackingNote.updateColumn("PACKINGNOTE","PARKEDBYEMPLOYEE_ID", packingNote.getID(),packingNote.getEmployee().getID());
			packingNote.setParkedByEmployee(packingNote.getEmployee());
		}
		// Reread last so the object carries the update info from after all column writes.
		POUpdateInfo pnUpdateInfo = pdPackingNote.getPOUpdateInfo(packingNote.getID());
		packingNote.setSystemUserID(pnUpdateInfo.getSystemUserID());
		packingNote.setTimestamp(pnUpdateInfo.getTimestamp());
	}
}
