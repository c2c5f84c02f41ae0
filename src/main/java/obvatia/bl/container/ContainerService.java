package obvatia.bl.container;

import obvatia.bl.scan.ScanService;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteContainerQty;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineSpecial;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainerQty;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLineSpecial;
import obvatia.dal.delivery.PDWorkstationContainer;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerBundleDTO;
import obvatia.rest.client.dtos.ContainerCheckScanDTO;
import obvatia.rest.client.dtos.SoilWeighingContainerValidationInfoDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ContainerService extends GenericService {

	private PDContainer pdContainer;
	private PDContainerScan pdContainerScan;
	private PDUniqueBundle pdUniqueBundle;
	private PDContainerContentBundle pdContainerContentBundle;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainerQty pdPackingNoteContainerQty;

	private AppServerCache appServerCache;
	private PDCustomer pdCustomer;
	private PDTransportArticle pdTransportArticle;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDWorkstationContainer pdWorkstationContainer;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNoteLineSpecial pdPackingNoteLineSpecial;
	private ScanService scanService;

	/**
	 * Moves a container and its linked bundles to the buffer stay.
	 * @param containerID the id of the container sent to the buffer.
	 * @throws ServerArchipelException in case of an error during the update.
	 */
	public void sendToBuffer(long containerID) throws ServerArchipelException {
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);

		pdContainer.updateContainerStay(containerID, 55, Timestamp.valueOf(LocalDateTime.now()));
		createContainerScan(container, 555L);
		// Scanning of a shipping container on the buffer stay triggers the Stay update of
		// the related finished items to the sent to Buffer stay (30) as well.
		pdUniqueBundle.updateStayForUniqueBundlesLinkedToContainer(containerID, 30);

	}

	/**
	 * @param container the container that will be assigned to the packing note until
	 *                  its shipped to the customer.
	 * @return the created packing note.
	 * @throws ServerArchipelException in case of an error during the creation.
	 */
	public PackingNote sendToCustomer(Container container) throws ServerArchipelException {
		// Sends the container to the customer in a fixed order. The packing note lines are built
		// from the container's content bundles, the bundles are connected to the note number, the
		// stay moves and a scan is written. The content bundles are deleted only at the end,
		// because every earlier step still reads them.
		pdContainer.load(container);
		PackingNote packingNote = createPackingNoteForSendingContainerToCustomer(container);
		// Must follow note creation so the lines and the container carry their stored IDs.
		createPackingNoteContainerQtyForAllPackingNoteLines(packingNote);
		pdUniqueBundle.connectBundlesToPN(container.getID(), packingNote.getNoteNumber());

		pdContainer.updateContainerStay(container.getID(), 70, null);
		createContainerScan(container, 556L);

		// After this delete the container holds no content bundles, so running the flow again
		// would produce a note without lines.
		pdContainerContentBundle.deleteContainerContentBundleForContainer(container.getID());

		return packingNote;
	}

	/**
	 * @param container the container for which the packing note will be created.
	 * @return the newly created packing note.
	 * @throws ServerArchipelException in case of an error during the creation.
	 */
	private PackingNote createPackingNoteForSendingContainerToCustomer(Container container) throws ServerArchipelException {
		// The container must be fully loaded with distribution point, delivery point, department
		// and customer. Those links are read without null checks.
		PackingNote packingNote = buildManualDeliveryNoteForContainerCheckScan(container);

		linkPNContainerToPN(container, packingNote);
		createPackingNoteLinesForDistinctBundles(container.getID(), packingNote);
		pdPackingNote.create(packingNote);
		return packingNote;

	}

	/**
	 * @param container the container for which the packing note will be created.
	 * @return the newly created packing note.
	 * @throws ServerArchipelException in case of an error during the creation.
	 */
	private PackingNote buildManualDeliveryNoteForContainerCheckScan(Container container) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote();

		packingNote.setOrigin(1);

		long statusID = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
		packingNote.setStatus(new Status(statusID));

		packingNote.setDistributionPoint(new DistributionPoint(container.getDistributionPoint().getID()));
		packingNote.setDeliveryPoint(new DeliveryPoint(container.getDistributionPoint().getDeliveryPoint().getID()));

		packingNote.setPlantDepartment(new PlantDepartment(getSession().getCurrentPlantDepartmentID()));

		// The invoice business unit is the customer's default. The process business unit is
		// whichever one the session is currently on.
		BusinessUnit invoiceBU = pdCustomer.getCustomerDefaultBU(container.getDistributionPoint().getDepartment().getCustomer().getID());
		packingNote.setInvoiceBU(invoiceBU);
		packingNote.setProcessBU(getSession().getCurrentBusinessUnit());
		packingNote.setProductionDate(Date.valueOf(LocalDate.now()));

		TransportArticle defaultTransportArticle = pdTransportArticle.getDefaultTransportArticle();
		packingNote.setTransportArticle(defaultTransportArticle);

		packingNote.setSequenceNumber((byte) 1);
		packingNote.setOccupancy((short) 100);
		packingNote.setEmployee(getSession().getSysUserProfile().getEmployee());

		UniqueItemRoute uiRoute = getUniqueItemRoute(container);
		if (uiRoute != null) {
			packingNote.setRoute(uiRoute.getPlannedOutRoute());
			// When the route has no planned out stop, the stop number is -1 and the stop itself is
			// null.
			packingNote.setStopNumber(uiRoute.getPlannedOutStop() != null ? uiRoute.getPlannedOutStop().getStopNumber() : -1);
			packingNote.setStop(uiRoute.getPlannedOutStop());
			packingNote.setRouteControl(uiRoute.getPlannedOutRouteControl());
		}
		// Called even when no route was found; the dates then fall back to today.
		setPNDeliveryDate(packingNote, uiRoute);

		return packingNote;
	}

	/**
	 * Uses the same fallback as setPNDeliveryDate: the route's planned out date, or today when
	 * either the route or its date is null.
	 */
	private static Date getExpectedDeliveryDate(UniqueItemRoute uiRoute) {
		return uiRoute != null && uiRoute.getPlannedOutDate() != null ? uiRoute.getPlannedOutDate() : Date.valueOf(LocalDate.now());
	}

	/**
	 * @param packingNote the packing note for which the delivery and endDateForUse and original dates will be set.
	 * @param uiRoute     the route providing the planned out date, may be null (today is used then).
	 */
	private static void setPNDeliveryDate(PackingNote packingNote, UniqueItemRoute uiRoute) {
		// The delivery, end-for-use and original dates all get the same value.
		Date deliveryDate = uiRoute != null && uiRoute.getPlannedOutDate() != null ? uiRoute.getPlannedOutDate() : Date.valueOf(LocalDate.now()); 
		packingNote.setDeliveryDate(deliveryDate);
		packingNote.setEndDateForUse(deliveryDate);
		packingNote.setOriginalDate(deliveryDate);
	}

	/**
	 * @param container for which the unique item routes will be retrieved
	 * @return the retrieved unique item route.
	 * @throws ServerArchipelException in case of an error during the loading.
	 */
	private UniqueItemRoute getUniqueItemRoute(Container container) throws ServerArchipelException {
		long plantID = getSession().getCurrentPlantID();
		long customerID = container.getDistributionPoint().getDepartment().getCustomer().getID();
		long deliveryPointID = container.getDistributionPoint().getDeliveryPoint().getID();
		long plantDepartmentID = container.getDistributionPoint().getDepartment().getID();
		// Route determination is driven by the date of the last bundle added to the container, not
		// by today.
		Date dateOfLastBundleScanned = pdUniqueBundle.getDateOfLastBundleAddedOnContainer(container.getID());
		long distributionPointID = container.getDistributionPoint().getID();
		return pdUniqueItemRoute.determineDeliveryDateRouteSoil(plantID, customerID, deliveryPointID, plantDepartmentID, 1, dateOfLastBundleScanned, -1L,
				distributionPointID, "N");

	}

	/**
	 * @param container  the container that holds the information for building the
	 *                   PackingNoteContainer object
	 * @param packingNote the packing note for which the packing note container will be created.
	 */
	private static void linkPNContainerToPN(Container container, PackingNote packingNote) {

		// Replaces any existing container list, so the note ends up with exactly one packing note
		// container.
		packingNote.setAllPNContainers(new ArrayList<>());

		PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
		packingNoteContainer.setContainer(container);
		packingNoteContainer.setContainerType(container.getContainerType());

		// A tare weight of zero or less falls back to the container type's default. Gross weight
		// starts equal to tare because nothing has been weighed yet.
		double tareWeight = container.getTareWeight() > 0 ? container.getTareWeight() : container.getContainerType().getDefaultTareWeight();
		packingNoteContainer.setTareWeight(tareWeight);
		packingNoteContainer.setGrossWeight(tareWeight);
		packingNoteContainer.setCreateContainerScanAfterStore(false);

		packingNoteContainer.setDbFlag('I');
		packingNote.getAllPNContainers().add(packingNoteContainer);
	}

	/**
	 * @param containerID the container id
	 * @param packingNote the packing note for which the allPackingNoteLines will be filled with the new packing note lines.
	 * @throws ServerArchipelException in case of an error during the loading.
	 */
	private void createPackingNoteLinesForDistinctBundles(long containerID, PackingNote packingNote) throws ServerArchipelException {

		// Each distinct bundle combination becomes one new line with its own special. An empty
		// result gives a note without lines.
		List<ContainerBundleDTO> distinctCombinationOfContainerBundleDTO = pdContainerContentBundle.getDistinctBundleCombinations(containerID);

		packingNote.setAllPackingNoteLines(new ArrayList<>());

		for (ContainerBundleDTO containerBundle : distinctCombinationOfContainerBundleDTO) {
			PackingNoteLine pnl = createPackingNoteLine(packingNote, containerBundle);
			createPackingNoteLineSpecial(containerBundle, pnl);
		}

	}

	private void createOrUpdatePackingNoteLinesForDistinctBundles(PackingNote packingNote,
			List<ContainerBundleDTO> distinctCombinationOfContainerBundleDTOList) throws ServerArchipelException {

		// Only a note that has not been stored yet (negative ID) gets a fresh line list. A stored
		// note keeps the lines loaded by the caller, so bundles can be matched against them and
		// added onto them.
		if (packingNote.getID() < 0) {
			packingNote.setAllPackingNoteLines(new ArrayList<>());
		}

		for (ContainerBundleDTO containerBundle : distinctCombinationOfContainerBundleDTOList) {
			PackingNoteLine pnl = getPackingNoteLineForContainerBundle(packingNote, containerBundle);

			if (pnl != null) {
				updatePackingNoteLine(pnl, containerBundle);

				long packingNoteLineSpecialID = -1L;
				try {
					// A missing special row shows up as ExhaustedResultSetException and becomes a
					// new special attached to the line. Any other failure is only logged, the ID
					// stays -1, and the special is neither created nor updated.
					packingNoteLineSpecialID = HelperService.getIDByCode("PACKINGNOTELINESPECIAL", "PACKINGNOTELINE_ID", "PACKINGNOTELINE_ID", pnl.getID());
				} catch (ExhaustedResultSetException erse) {
					createPackingNoteLineSpecial(containerBundle, pnl);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Packing note line special not found for packing note line ID: " + pnl.getID());
				}

				// Runs only when an existing special was found. The loaded quantities are
				// increased and stored right away, not with the packing note.
				if (packingNoteLineSpecialID > -1L) {
					PackingNoteLineSpecial pnlSpecial = new PackingNoteLineSpecial(packingNoteLineSpecialID);
					pdPackingNoteLineSpecial.load(pnlSpecial);
					updatePackingNoteLineSpecial(pnlSpecial, containerBundle, pnl);
				}

			} else {
				// No matching line exists, so a new line is added to the note's list and stored
				// with the note.
				pnl = createPackingNoteLine(packingNote, containerBundle);
				createPackingNoteLineSpecial(containerBundle, pnl);
			}
		}
	}

	private static PackingNoteLine getPackingNoteLineForContainerBundle(PackingNote packingNote, ContainerBundleDTO containerBundle) {
		// A line matches a bundle combination on product, size definition and finishing method
		// together. The first match wins, so two lines with the same triple would leave the second
		// untouched.
		Optional<PackingNoteLine> packingNoteLine = packingNote.getAllPackingNoteLines().stream()
				.filter(pnl -> pnl.getProduct().getID() == containerBundle.getProductLinkID()
						&& pnl.getSizeDefinition().getID() == containerBundle.getSizeDefinitionLinkID()
						&& pnl.getFinishingMethod().getID() == containerBundle.getFinishingMethodID())
				.findFirst();

		return packingNoteLine.orElse(null);
	}

	private static PackingNoteLine createPackingNoteLine(PackingNote packingNote, ContainerBundleDTO containerBundle) {
		PackingNoteLine pnl = new PackingNoteLine();
		pnl.setPackingNote(packingNote);
		pnl.setProduct(new Product(containerBundle.getProductLinkID()));
		pnl.setSizeDefinition(new SizeDefinition(containerBundle.getSizeDefinitionLinkID()));
		pnl.setFinishingMethod(new FinishingMethod(containerBundle.getFinishingMethodID()));
		pnl.setDeliveredAmount(containerBundle.getQuantity());
		pnl.setScannedBundles(containerBundle.getScannedBundles());
		pnl.setToBeDeliveredAmount(containerBundle.getQuantity());
		pnl.setActualDelivery(containerBundle.getQuantity());
		pnl.setDeliveredCogQty(containerBundle.getQtyCOG());
		pnl.setDbFlag('I');
		pnl.setOrigin(1);
		packingNote.getAllPackingNoteLines().add(pnl);
		return pnl;
	}

	private static void updatePackingNoteLine(PackingNoteLine packingNoteLine, ContainerBundleDTO containerBundle) {
		// Existing line quantities are incremented, not replaced. For example, 10 delivered plus a
		// bundle of 4 gives 14, and delivered, to-be-delivered and actual delivery all grow by the
		// same bundle quantity.
		packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + containerBundle.getQuantity());
		packingNoteLine.setScannedBundles(packingNoteLine.getScannedBundles() + containerBundle.getScannedBundles());
		packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() + containerBundle.getQuantity());
		packingNoteLine.setActualDelivery(packingNoteLine.getActualDelivery() + containerBundle.getQuantity());
		packingNoteLine.setDeliveredCogQty(packingNoteLine.getDeliveredCogQty() + containerBundle.getQtyCOG());
		packingNoteLine.setDbFlag('U');
	}

	private static void createPackingNoteLineSpecial(ContainerBundleDTO distinctBundle, PackingNoteLine pnl) {
		PackingNoteLineSpecial pnlSpecial = new PackingNoteLineSpecial();
		pnlSpecial.setQtyNewItem(distinctBundle.getQtyNewItem());
		pnlSpecial.setQtyRepairNeededCOG(distinctBundle.getQtyRepair());
		pnlSpecial.setQtyRewashNeededCOG(distinctBundle.getQtyRewash());
		pnlSpecial.setQtyRaggingNeededCOG(distinctBundle.getQtyRagged());
		pnlSpecial.setDbFlag('I');
		pnl.setPackingNoteLineSpecial(pnlSpecial);
	}

	/**
	 * Stores the special at once and reattaches it to the line, which replaces whatever special
	 * the line held before.
	 */
	private void updatePackingNoteLineSpecial(PackingNoteLineSpecial pnlSpecial, ContainerBundleDTO distinctBundle, PackingNoteLine pnl)
			throws ServerArchipelException {
		pnlSpecial.setQtyNewItem(pnlSpecial.getQtyNewItem() + distinctBundle.getQtyNewItem());
		pnlSpecial.setQtyRepairNeededCOG(pnlSpecial.getQtyRepairNeededCOG() + distinctBundle.getQtyRepair());
		pnlSpecial.setQtyRewashNeededCOG(pnlSpecial.getQtyRewashNeededCOG() + distinctBundle.getQtyRewash());
		pnlSpecial.setQtyRaggingNeededCOG(pnlSpecial.getQtyRaggingNeededCOG() + distinctBundle.getQtyRagged());

		pnlSpecial.setDbFlag('U');
		pdPackingNoteLineSpecial.store(pnlSpecial);

		pnl.setPackingNoteLineSpecial(pnlSpecial);
	}

	/**
	 * Creates a new packing note container qty for each packing note line.
	 * @param packingNote the packing note with an associated container
	 * @throws ServerArchipelException in case of error
	 */
	private void createPackingNoteContainerQtyForAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		for (PackingNoteLine pnl : packingNote.getAllPackingNoteLines()) {
			PackingNoteContainerQty packingNoteContainerQty = new PackingNoteContainerQty();
			// Always uses the first packing note container. On the send-to-customer path
			// linkPNContainerToPN adds exactly one container. This needs the IDs of the stored
			// line and container, so it runs after the packing note is created.
			packingNoteContainerQty.setPackingNoteContainerID(packingNote.getAllPNContainers().get(0).getID());
			packingNoteContainerQty.setPackingNoteLineID(pnl.getID());
			// The delivered quantity here is taken from the line's delivered amount, as on the
			// create-or-update path.
			packingNoteContainerQty.setDeliveredQty(pnl.getDeliveredAmount());
			packingNoteContainerQty.setDbFlag('I');

			pdPackingNoteContainerQty.create(packingNoteContainerQty);
		}
	}

	/**
	 * Creates a new packing note container qty for the packing note line, or updates the deliveredQty value of the existing packing note container qty.
	 * @throws ServerArchipelException in case of error
	 */
	private void createOrUpdatePackingNoteContainerQtysForPnl(PackingNoteLine pnl, long packingNoteContainerID) throws ServerArchipelException {

		long existingPncQtyID = -1L;

		try {
			// Looks the row up on the pair of line ID and container ID. No row means a new
			// quantity is created; any other failure is only logged and nothing is written.
			existingPncQtyID = HelperService.getIDByCode("PACKINGNOTECONTAINERQTY", "PACKINGNOTECONTAINERQTY_ID", 2, new String[] { "PACKINGNOTELINE_ID", "PACKINGNOTECONTAINER_ID" },
					new Object[] { pnl.getID(), packingNoteContainerID });
		} catch (ExhaustedResultSetException erse) {
			createPackingNoteContainerQty(pnl, packingNoteContainerID);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Exception in getting packing note container qty for packing note line ID: " + pnl.getID());
		}

		// Only an existing row is updated. The create case has already been handled in the catch
		// block.
		if (existingPncQtyID > -1L) {
			PackingNoteContainerQty pncQty = new PackingNoteContainerQty(existingPncQtyID);
			pdPackingNoteContainerQty.load(pncQty);
			updatePackingNoteContainerQty(pncQty, pnl);
		}
	}

	private void createPackingNoteContainerQty(PackingNoteLine pnl, long packingNoteContainerID) throws ServerArchipelException {
		PackingNoteContainerQty packingNoteContainerQty = new PackingNoteContainerQty();
		packingNoteContainerQty.setPackingNoteContainerID(packingNoteContainerID);
		packingNoteContainerQty.setPackingNoteLineID(pnl.getID());
		packingNoteContainerQty.setDeliveredQty(pnl.getDeliveredAmount());
		packingNoteContainerQty.setDbFlag('I');

		pdPackingNoteContainerQty.create(packingNoteContainerQty);
	}

	private void updatePackingNoteContainerQty(PackingNoteContainerQty packingNoteContainerQty, PackingNoteLine pnl) throws ServerArchipelException {
		// Sets the stored quantity to the line's whole delivered amount, which already holds the
		// earlier quantities.
		packingNoteContainerQty.setDeliveredQty(pnl.getDeliveredAmount());
		packingNoteContainerQty.setDbFlag('U');

		pdPackingNoteContainerQty.store(packingNoteContainerQty);
	}

	/**
	 * @param container container scanned for the ContainerCheckScan
	 * @return a DTO with the expected delivery date and the department and distribution point descriptions.
	 * @throws ServerArchipelException in case of error.
	 */
	public ContainerCheckScanDTO buildContainerCheckScan(Container container) throws ServerArchipelException {
		ContainerCheckScanDTO containerCheckScan = new ContainerCheckScanDTO();
		// Without a distribution point the DTO is returned empty, with no date and no
		// descriptions.
		if (container.getDistributionPoint() != null) {
			pdDistributionPoint.loadRelatedInfo(container.getDistributionPoint());
			// Loading related info first makes the department and delivery point available to the
			// route lookup and to the descriptions below.
			containerCheckScan.setExpectedDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(getExpectedDeliveryDate(getUniqueItemRoute(container))));
			containerCheckScan.setDepartmentDescription(container.getDistributionPoint().getDepartment().getDescription());
			containerCheckScan.setDistributionPointDescription(container.getDistributionPoint().getDescription());
		}

		return containerCheckScan;
	}

	/**
	 * Creates a new container scan for a container.
	 * @param container       the container for which the ContainerScan object will be created.
	 * @param transactionType the transaction type of the scan.
	 * @throws ServerArchipelException in case of error
	 */
	public void createContainerScan(Container container, long transactionType) throws ServerArchipelException {
		// Create a container scan
		ContainerScan containerScan = container.makeScan(getSession().toUserSession(), transactionType);
		pdContainerScan.create(containerScan);
	}

	/**
	 * Updates a container in the DB for the default scene flow.
	 * @param container          Existing Container object to be updated
	 * @param distributionPointID the distribution point to store on the container, none if not positive
	 * @param stayNumber         the new stay for the container
	 * @throws ServerArchipelException in case of error
	 */
	public void updateContainer(Container container, long distributionPointID, int stayNumber) throws ServerArchipelException {
		pdContainer.loadInfo(container);
		// The previous stay, business unit and distribution point must be read before they are
		// overwritten, or the "last" values would equal the new ones.
		container.setPrevStay(container.getStay());
		container.setStay(new Stay(appServerCache.getStayID(2, stayNumber, Locale.getDefault())));
		container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		container.setLastBusinessUnit(container.getBusinessUnit());
		container.setBusinessUnit(getSession().getCurrentBusinessUnit());
		container.setLastDistributionPoint(container.getDistributionPoint() != null ? container.getDistributionPoint().makeDistributionPointLink() : null);
		// A distribution point ID of zero or less clears the container's distribution point.
		container.setDistributionPoint(distributionPointID > 0 ? new DistributionPoint(distributionPointID) : null);
		pdContainer.store(container);
	}

	/**
	 * Fills the container validation info for soil weighing.
	 * @param containerValidationInfo DTO with information of the container to be validated.
	 * @throws ServerArchipelException in case of error
	 */
	public void fillContainerValidationInfoForSoilWeighing(SoilWeighingContainerValidationInfoDTO containerValidationInfo) throws ServerArchipelException {
		// All stay IDs are resolved through the cache with the default locale so they compare
		// against the container's stay ID.
		long containerStayID = containerValidationInfo.getContainer().getStay().getId();
		long expeditionZoneStayID = appServerCache.getStayID(2, 70, Locale.getDefault());
		long outscanStayID = appServerCache.getStayID(2, 20, Locale.getDefault());
		long packingProductionZoneStayID = appServerCache.getStayID(2, 51, Locale.getDefault());
		long packedProductionZoneStayID = appServerCache.getStayID(2, 53, Locale.getDefault());
		long bufferZoneStayID = appServerCache.getStayID(2, 55, Locale.getDefault());

		long containerID = containerValidationInfo.getContainer().getId();

		// The second argument tells the check whether the container is in the expedition zone
		// rather than at outscan.
		if (containerStayID == expeditionZoneStayID || containerStayID == outscanStayID) {
			// If the container has been linked to a packing note or not.
			containerValidationInfo.setLinkedPackingNote(pdContainer.isContainerLinkedToDeliveryNote(containerID, containerStayID == expeditionZoneStayID));
		}

		// If the customer linked to the container is valid for soil weighing.
		CustomerResource linkedCustomer = containerValidationInfo.getContainer().getCustomer();
		if (linkedCustomer != null) {
			// A customer counts as valid only when it has both soil weighing departments and
			// active soil weighing categories. With no linked customer the flag is left untouched.
			containerValidationInfo.setLinkedCustomerValidForSoilWeighing(
					pdDepartment.hasCustomerSoilWeighingDepartments(linkedCustomer.getId()) && pdWeighingCategoryPerCustomer.hasCustomerActiveSoilWeighingCategories(linkedCustomer.getId()));
		}

		if (containerStayID == packingProductionZoneStayID || containerStayID == packedProductionZoneStayID || containerStayID == bufferZoneStayID) {
			// If the container has linked bundles.
			containerValidationInfo.setConnectedBundles(pdContainerContentBundle.existsBundleContentForContainer(containerID));
		}

		if (containerStayID == packingProductionZoneStayID) {
			// If the container is linked to a workstation.
			containerValidationInfo.setConnectedToWorkstation(pdWorkstationContainer.isContainerLinkedToWorkstationContainer(containerID));
		}

	}

	/**
	 * Loads the department description in a container's distribution point.
	 * @param container to be loaded.
	 * @throws ServerArchipelException in case of an error during the loading.
	 */
	public void loadDepartmentDescriptionOnContainer(Container container) throws ServerArchipelException {
		if ((container.getDistributionPoint() != null) && (container.getDistributionPoint().getDepartment() != null)) {
			pdDepartment.loadInfoForSoilWeighing(container.getDistributionPoint().getDepartment());
		}
	}

	/**
	 * @param container to be added to the DB and stay, moved to department, etc... to be updated
	 * @throws ServerArchipelException in case of an error during the update/creation.
	 */
	public void addContainer(Container container) throws ServerArchipelException {

		// A blank primary ID is replaced by a generated code before the container is created.
		if (container.getPrimaryID().isBlank()) {
			container.setPrimaryID(scanService.generateContainerIdCode(3));
		}

		long containerStayInscan = appServerCache.getStayID(2, 10, Locale.getDefault());
		container.setStay(new Stay(containerStayInscan));
		Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		container.setLastInScanDate(currentTimestamp);
		container.setStayChangeDate(currentTimestamp);

		// The ID returned by create is needed before the secondary ID can be linked and the scan
		// written.
		container.setID(pdContainer.create(container));
		// The secondary ID is only linked when it is not blank.
		if (!container.getSecondaryID().isBlank()) {
			pdContainer.addSecondaryID(container.getID(), container.getSecondaryID());
		}

		createContainerScan(container, 550L);
	}

	/**
	 * @param containerID  the container id
	 * @param packingNoteID the packing note id for which the packing note lines will be created or updated
	 * @return the list of packing note lines IDs that were updated/created
	 * @throws ServerArchipelException in case of an error during the connection.
	 */
	public List<Long> connectBundlesToContainer(long containerID, long packingNoteID) throws ServerArchipelException {
		List<Long> updatedPackingNoteLinesIDs = new ArrayList<>();

		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.load(packingNote);

		// The note's current lines are loaded so new bundles can be added onto matching lines
		// instead of duplicating them.
		packingNote.setAllPackingNoteLines(pdPackingNoteLine.loadAll(packingNoteID));
		List<ContainerBundleDTO> distinctCombinationOfContainerBundleDTOList = pdContainerContentBundle.getDistinctBundleCombinations(containerID);

		// With no bundle combinations nothing is stored, connected or deleted, and an empty list
		// is returned.
		if (!ABSCollectionsUtils.isEmpty(distinctCombinationOfContainerBundleDTOList)) {
			createOrUpdatePackingNoteLinesForDistinctBundles(packingNote, distinctCombinationOfContainerBundleDTOList);
			pdPackingNote.store(packingNote);

			// Lines are reloaded after the store so that newly inserted lines carry their IDs for
			// the result list.
			packingNote.setAllPackingNoteLines(pdPackingNoteLine.loadAll(packingNoteID));

			pdUniqueBundle.connectBundlesToPN(containerID, packingNote.getNoteNumber());
			// Content bundles are deleted only after the bundles are connected to the note number.
			pdContainerContentBundle.deleteContainerContentBundleForContainer(containerID);

			for (ContainerBundleDTO ccb : distinctCombinationOfContainerBundleDTOList) {
				// Returns each matched line's ID once per bundle combination. Combinations that
				// map to the same line add that ID again.
				PackingNoteLine foundPnl = getPackingNoteLineForContainerBundle(packingNote, ccb);

				if (foundPnl != null) {
					updatedPackingNoteLinesIDs.add(foundPnl.getID());
				}

			}
		}

		return updatedPackingNoteLinesIDs;
	}

	/**
	 * Creates or updates packing note container qtys according to the provided packing note line ids and packing note container id.
	 * @param packingNoteLinesIDs    the packing note lines ids for which the packing note container qtys will be created/updated
	 * @param packingNoteContainerID the packing note container id
	 * @throws ServerArchipelException in case of an error during the creation or update.
	 */
	public void addPackingNoteContainerQuantity(List<Long> packingNoteLinesIDs, long packingNoteContainerID) throws ServerArchipelException {
		// A non-positive container ID or an empty ID list does nothing.
		if (packingNoteContainerID <= 0 || packingNoteLinesIDs.isEmpty()) {
			return;
		}

		for (long packingNoteLineID : packingNoteLinesIDs) {
			PackingNoteLine packingNoteLine = new PackingNoteLine(packingNoteLineID);
			pdPackingNoteLine.load(packingNoteLine);
			// Each line is reloaded so its stored delivered amount is the one added to the
			// container quantity.
			createOrUpdatePackingNoteContainerQtysForPnl(packingNoteLine, packingNoteContainerID);
		}
	}

}
