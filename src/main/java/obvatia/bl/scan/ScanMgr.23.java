package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.bag.LaundryBag;
import obvatia.bl.bag.LaundryBagType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO;
import obvatia.bl.scan.tubsorting.SortTubContentsMover;
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubResponseDTO;
import obvatia.bl.scan.tubsorting.SortingRule;
import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.bl.scan.tubsorting.SortingTubCalculator;
import obvatia.bl.scan.tubsorting.UniqueItemTubSortingInfo;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.price.PDCustomerContainerRepPrice;
import obvatia.dal.price.PDGeneralContainerRepPrice;
import obvatia.dal.scan.PDContainerRepairHistory;
import obvatia.dal.scan.PDContainerRepairType;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypeGroup;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDScreenTemplate;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.dal.scan.tubsorting.PDSortTubReleased;
import obvatia.dal.scan.tubsorting.PDSortingRuleComponent;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Scan manager. Forwards scan, sort tub, repair type, container repair and
 * cleanroom batch requests to the data and process classes.
 */
@Service
@Scope (proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr
{
	/** Data layer classes */
	// PD
	private PDUniqueItem pdUniqueItem;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDDeliveryScan pdDeliveryScan;
	private PDRepairType pdRepairType;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDRouteStop pdRouteStop;
	private PDSortTub pdSortTub;
	private PDSortTubContents pdSortTubContents;
	private PDSortingRuleComponent pdSortingRuleComponent;
	private PDSortTubReleased pdSortTubReleased;
	private PDCleanroomBatchCustomer pdCleanroomBatchCust;
	private PDPeripheralAgent pdPeripheralAgent;
	private PDRepairTypeGroup pdRepairTypeGroup;
	private PDGeneralContainerRepPrice pdGeneralContainerRepPrice;
	private PDCustomerContainerRepPrice pdCustomerContainerRepPrice;
	private PDContainerRepairHistory pdContainerRepairHistory;
	private PDContainerRepairType pdContainerRepairType;
	private PDScreenTemplate pdScreenTemplate;

	@Override
	public List<RepairType> getRepairTypesForComboByRepairUsage(int repairsUsage) throws ServerArchipelException
	{
		return pdRepairType.getRepairTypesForComboByRepairUsage(repairsUsage);
	}

	@Override
	public int countItemsForRagInBatch(SelectionCriteria sc, List<Stay> stays) throws ServerArchipelException
	{
		
		// The totals below depend on the selection flags. Unique and non-unique non-pool counts
		// are each added only when non-pool items are selected as well, while stock and pool
		// counts each need only their own flag.
		RagInBatchSelectionDTO sel = new RagInBatchSelectionDTO(sc, stays);
		// If no flag is set, the result stays 0. Each enabled category adds its own count, so the
		// same item could be counted twice only if the counting queries overlap.
		int total = 0;
		if(sel.isRagNonPoolItems() && sel.isRagUnique())
		{
			total += pdUniqueItem.getCountOfUniqueItemsToRagInCirculation(sel);
		}
		if(sel.isRagNonPoolItems() && sel.isRagNonUnique())
		{
			total += pdNonUniqueItem.getCountOfNonUniqueItemsToRag(sel);
		}
		if(sel.isRagStockItems())
		{
			total += pdUniqueItem.getCountOfUniqueItemsToRagStock(sel);
		}
		if(sel.isRagPoolItems())
		{
			total += pdUniqueItem.getCountOfUniqueItemsToRagPool(sel);
		}
		return total;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID) throws ServerArchipelException
	{
		scanService.processStockroomActionForUniqueItem(uniqueItemScanInfoID, stayID, statusID);
	}

	@Override
	public UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException
	{
		return pdUniqueItem.getSystemUserAndTimestampUniqueItem(uniqueItemId);
	}

	@Override
	public RouteStop getRouteStopForCustomerForRouteAndSetOutgoingRoute(long uiID, long customerID, long routeID, long activeStopDateLong)
			throws ServerArchipelException
	{
		// The outgoing route is set before the route check below, so it is set even when no route
		// stop is returned.
		getScanProcedures().setOutgoingRouteAsPlannedOutRoute(uiID);
		// -999 means there is no active stop date, and null is then passed on as the date.
		Date activeStopDate = (activeStopDateLong != -999) ? ABSDateUtils.fromLongToDate(activeStopDateLong) : null;
		// A route ID of zero or less returns null without a lookup.
		if (routeID <= 0)
		{
			return null;
		}
		return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void toStockFromRouteReturns(UniqueItemNonPool ui, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException
	{
		scanService.toStockFromRouteReturns(ui, raggedItem, routeTransactionID);
	}

	@Override
	public Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemId, String batchNumber) throws ServerArchipelException
	{
		return pdScan.getlastScanForUniqueItemInCleanroomBatch(uniqueItemId, batchNumber);
	}

	@Override
	public boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId) throws ServerArchipelException
	{
		return pdUniqueIdConfiguration.existConfigurationForPrimaryIdChipCode(businessUnitID, packageType, type, primaryId);
	}

	@Override
	public boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean isUniqueItem) throws ServerArchipelException
	{
		return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(idCode, isUniqueItem);
	}

	@Override
	public UniqueItemDTO getUniqueIdConfigurationReceiveItemsPO(String idCode) throws ServerArchipelException
	{
		UniqueItemDTO uniqueItemDTO = new UniqueItemDTO();
		// The ID code is checked against non-generating range configurations twice, once as a
		// primary ID and once as a secondary ID, and each result is stored separately.
		uniqueItemDTO.setHasMatchInPrimaryId(pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true));
		uniqueItemDTO.setHasMatchInSecondaryId(pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false));
		// An item counts as existing when the issue lookup returns a non-null item.
		uniqueItemDTO.setExistsUniqueItem(getUniqueItemForIssue(idCode, true) != null);
		return uniqueItemDTO;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem, long customerID) throws ServerArchipelException
	{
		scanService.createEnhancedCleanroomPackingDeliveryScan(packingNote, batchNo, uniqueItem, customerID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException
	{
		pdDeliveryScan.deleteEnhancedCleanroomBatchDeliveryScan(uniqueItemId, batchNo);
	}

	@Override
	public List<SortTub> getAvailableTubsForContentsMove(long workstationID, boolean forMerge) throws ServerArchipelException
	{
		return pdSortTub.getAvailableTubsForContentsMove(workstationID, forMerge);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException
	{
		scanService.copySortingRulesFromPlant(sourcePlantID);
	}

	@Override
	public List<SortTub> getExistingSortTubsForCurrentWorkstation(long currentWorkStationID) throws ServerArchipelException
	{
		return pdSortTub.getExistingSortTubsForCurrentWorkstation(currentWorkStationID);
	}

	@Override
	public SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException
	{
		return pdSortTub.loadSortTubDetails(sortTubID);
	}

	@Override
	public SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException
	{
		return pdSortTubReleased.loadSortTubReleasedDetails(sortTubReleasedID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void swapSortingRulePriority(SortingRule sourceSortingRule, SortingRule destinationSortingRule) throws ServerArchipelException
	{
		scanService.swapSortingRulePriority(sourceSortingRule, destinationSortingRule);
	}

	@Override
	public boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException
	{
		return pdSortTub.existsOpenSortTubForWorkstationAndTubNumber(workstationID, tubNumber);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException
	{
		// The mover is fetched from the container on each call rather than held in a field, and
		// the work runs inside this method's committing transaction.
		this.getBean(SortTubContentsMover.class).moveSortTubContentsToNewTub(originalSortTub, newSortTubNumber);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException
	{
		this.getBean(SortTubContentsMover.class).moveSortTubContentsToExistingTub(originalSortTub, newSortTub);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException
	{
		this.getBean(SortTubContentsMover.class).mergeSortTubContents(originalSortTubID, newSortTubID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void clearSortTubContents(long sortTubID) throws ServerArchipelException
	{
		this.getBean(SortTubContentsMover.class).clearSortTubContents(sortTubID);
	}

	@Override
	public SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException
	{
		return pdSortTubContents.loadSortTubContentDetails(sortTubID);
	}

	@Override
	public SortTubResponseDTO determineSortingTubInUseForUniqueItem(UniqueItemTubSortingInfo uiTubSortingInfo, long plantID) throws ServerArchipelException
	{
		// The tub calculator is fetched through Main rather than this manager's getBean.
		return Main.getBean(SortingTubCalculator.class).determineTubInUseForUniqueItem(uiTubSortingInfo, plantID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException
	{
		pdSortTub.updateStatusAndRuleForSortTub(sortTubID, status, sortingRuleID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException
	{
		SortingRuleComponent oldSortingRuleComponent = null;

		// Sort fields 4 and 5 carry a reference ID. When the field is unchanged and is 4 or 5, the
		// stored row is loaded first so its reference ID can be compared with the new one.
		if ((oldSortField == sortingRuleComponent.getSortField()) && ((sortingRuleComponent.getSortField() == 4)
				|| (sortingRuleComponent.getSortField() == 5)))
		{
			oldSortingRuleComponent = new SortingRuleComponent(sortingRuleComponent.getID());
			oldSortingRuleComponent.setSortField(oldSortField);
			pdSortingRuleComponent.load(oldSortingRuleComponent);
		}
		// The row is updated in place only if the sort field is unchanged and either it is not 4
		// or 5 or its reference ID is the same. Any other change drops the old field and its
		// dependents and creates a new row, so dependent fields never outlive the field they hang
		// on.
		if (oldSortField == sortingRuleComponent.getSortField() && (oldSortingRuleComponent == null
				|| !((sortingRuleComponent.getSortField() == 4) || (sortingRuleComponent.getSortField() == 5))
				|| (sortingRuleComponent.getReferenceID() == oldSortingRuleComponent.getReferenceID())))
		{
			pdSortingRuleComponent.store(sortingRuleComponent);
		}
		else
		{
			// This removal goes through removeSortingRuleComponent, so changing field 4 also
			// deletes fields 5 and 6, and changing field 5 also deletes field 6, before the new
			// component is created.
			removeSortingRuleComponent(oldSortField, sortingRuleComponent);
			pdSortingRuleComponent.create(sortingRuleComponent);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void removeSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException
	{
		// The list always holds oldSortField and is never empty. For example, oldSortField 4 gives
		// [4, 5, 6], 5 gives [5, 6], and any other value gives just that value.
		List<Integer> sortFieldsList = new ArrayList<>();

		sortFieldsList.add(oldSortField);
		// Removing a sort field also removes the fields that depend on it
		if (oldSortField == 4)
		{
			sortFieldsList.add(5);
			sortFieldsList.add(6);
		}
		else if (oldSortField == 5)
		{
			sortFieldsList.add(6);
		}
		// Rows are deleted by the component's own ID together with the collected sort fields, so
		// all dependent fields go in one call.
		pdSortingRuleComponent.deleteForSortRuleIDAndSortFieldsList(sortingRuleComponent.getID(), sortFieldsList);
	}

	@Override
	public List<SortTub> getAllActiveSortTubsForWorkstation(long currentWorkStationID) throws ServerArchipelException
	{
		return pdSortTub.getAllActiveSortTubsForWorkstation(currentWorkStationID);
	}

	@Override
	public boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException
	{
		return pdSortTub.existsSortTubLinkedToSortingRule(sortingRuleID);
	}

	@Override
	public SortTub getSortTubForIDCode(String primaryIDCode) throws ServerArchipelException
	{
		// The sort tub lookup is limited to the session's current business unit, so the same ID
		// code in another unit is not found here.
		long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();

		return pdSortTub.getSortTubForIDCodeAndBusinessUnit(primaryIDCode, currentBusinessUnitID);
	}

	@Override
	public List<SortTub> getLatestInfoOnTubsReleasedWithNumbersNotIn(List<Integer> tubsToBeExcluded, long workstationID) throws ServerArchipelException
	{
		return pdSortTubReleased.getLatestInfoForTubsNotIn(tubsToBeExcluded, workstationID);
	}

	@Override
	public List<SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID) throws ServerArchipelException
	{
		return scanService.getSortTubContentUniqueItemInfoDTOListForSortTubID(sortTubID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processReleaseSortTubWithSterilizationDate(List<SortTubContentUniqueItemInfoDTO> sortTubContentUniqueItemInfoDTOs, long sortTubID, String remark,
			long machineCompartmentID, long washingProcessID) throws ServerArchipelException
	{
		scanService.processReleaseSortTubWithSterilizationDate(sortTubContentUniqueItemInfoDTOs, sortTubID, remark, machineCompartmentID, washingProcessID);
	}

	@Override
	public Map<DTOItemWithFlag.ItemFlagType, Integer> getNoOfItemsWithFlags(long wearerInventoryID) throws ServerArchipelException
	{
		return scanService.countItemsWithFlags(wearerInventoryID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public String changeIDCodeForDuplicate(UniqueItem currentUniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException
	{
		return Main.getBean(ChangeIDCodeProcess.class).changeIDCodeForDuplicate(currentUniqueItem, newIDCode, isGenerate);
	}

	@Override
	public boolean existsInProgressPackingNoteContainer(long containerID) throws ServerArchipelException
	{
		return pdPackingNoteContainer.existsInProgressPackingNoteContainer(containerID);
	}

	/**
	 * Primarily used to get duplicate ID list for return-to-stock.
	 * @param idCodeStr ID to check
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStock(String idCodeStr) throws ServerArchipelException, ScanException
	{
		// ScanException is passed through to the caller rather than being wrapped.
		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemAndDuplicatesList(idCodeStr);
	}

	/**
	 * Primarily used to get duplicate ID list for return-to-stock.
	 * @param idCodeStr ID to check
	 * @param returnToStock <code>true</code> if return to stock or <code>false</code> if rag.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock)
			throws ServerArchipelException, ScanException
	{
		// returnToStock picks between the return-to-stock and rag handling for the same
		// duplicate-ID lookup within the given stockroom.
		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemAndDuplicatesListInBatch(stockroomID, idCodeStr, returnToStock);
	}

	@Override
	public List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException
	{
		return pdPeripheralAgent.getWorkstationsInUseByPeripheralAgent(peripheralAgentID);
	}

	@Override
	public CleanroomBatchCustomer getCleanroomBatchCustomer(long distribPointId, long cleanRoomBatchId, long deliveryRouteId, long deliveryDate)
			throws ServerArchipelException
	{
		return pdCleanroomBatchCust.getCleanroomBatchCustomer(distribPointId, cleanRoomBatchId, deliveryRouteId, deliveryDate);
	}

	@Override
	public CleanroomBatchCustomer getCleanroomBatchCustomerByUiId(long uniqueItemId, long cleanRoomBatchId) throws ServerArchipelException
	{
		return pdCleanroomBatchCust.getCleanroomBatchCustomerByUiId(uniqueItemId, cleanRoomBatchId);
	}

	@Override
	public boolean hasOverflowLocation(long stockroomID) throws ServerArchipelException
	{
		return pdStockRoomLocation.hasOverflowLocation(stockroomID);
	}

	@Override
	public boolean existsGeneratePrimaryIdConfigurationBU(int packageType, long buID) throws ServerArchipelException
	{
		return pdUniqueIdConfiguration.existsGeneratePrimaryIdConfigurationBU(packageType, buID);
	}

	@Override
	public List<DTOCodeDesc> getRepairTypesForGroup(long repairTypeGroupID, int usage) throws ServerArchipelException
	{
		return pdRepairTypeGroup.getRepairTypesForGroup(repairTypeGroupID, usage);
	}

	@Override
	public LaundryBag generateRejectBag(double maxWeight, BusinessUnit bu, String primaryIdCode, long bagTypeId) throws ServerArchipelException
	{
		LaundryBag laundryBag = new LaundryBag();
		// A null primary ID code gets a generated reject bag code. A non-null code, including an
		// empty one, is used as given.
		if (primaryIdCode == null)
		{
			primaryIdCode = scanService.generateIdCodeForRejectBag();
		}
		laundryBag.setIdCode(primaryIdCode);
		laundryBag.setBusinessUnit(bu);
		laundryBag.setMaxWeight(maxWeight);
		laundryBag.setLaundryBagType(new LaundryBagType(bagTypeId));
		// The bag is stamped with the session user and the current local time. It is only built
		// here and not stored.
		laundryBag.setSystemUserID(this.getSession().getSysUserProfile().getID());
		laundryBag.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		return laundryBag;
	}

	@Override
	public boolean areGeneralPricesLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException
	{
		return pdGeneralContainerRepPrice.areGeneralPricesLinkedToContainerRepairType(containerRepairTypeId);
	}

	@Override
	public boolean areCustomerPricesLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException
	{
		return pdCustomerContainerRepPrice.areCustomerPricesLinkedToContainerRepairType(containerRepairTypeId);
	}

	@Override
	public boolean areScansLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException
	{
		return pdContainerRepairHistory.areScansLinkedToContainerRepairType(containerRepairTypeId);
	}

	@Override
	public boolean containerRepairTypeAlreadyExists(String containerRepairTypeCode) throws ServerArchipelException
	{
		return pdContainerRepairType.containerRepairTypeAlreadyExists(containerRepairTypeCode);
	}

	@Override
	public List<ScreenComponentDialog> getScreenComponentDialog(long dialogID) throws ServerArchipelException
	{
		return pdScreenTemplate.getScreenComponentDialog(dialogID);
	}

	@Override
	public boolean isUIWithoutNonPoolRecordWithoutWOReplacement(long itemID) throws ServerArchipelException
	{
		// True only when the item has neither a non-pool record nor a work order replacement. The
		// replacement check runs only when no non-pool record exists.
		if(pdUniqueItem.uniqueItemNonPoolExists(itemID))
		{
			return false;
		}
		if(pdUniqueItem.existsWorkOrderReplacementForUniqueItem(itemID))
		{
			return false;
		}
		return true;
	}

}
