package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr{

	private PDUniqueItem pdUniqueItem;
	private PDCustomer pdCustomer;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private PDOutOfCirculationHistory pdOutOfCirculationHistory;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDUniqueItemMBYO pdUniqueItemMBYO;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/* Unique Garment*/
	@AbsTransactional(doCommit=true)
	public void ragUniqueItemForOutscanSortBatch(long uniqueitemID, RagReason ragReason, ReasonCode reasonCode) throws ServerArchipelException{
		int normLifeTime = 0;
		double calculatedPercentage = 0.0;
		boolean createGarmentBugetTrans = false;
		
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueitemID);
		ProductListPerCustomer plpc = null;
		SizeDefinition size = uniqueItem.getSizeDefinition();
		QualityGrade prevQuality = uniqueItem.getUniqueItemFixedInfo().getQualityGrade();
		// Only non-pool items get residual values. Pool items keep 0, 0.0 and a null PLPC.
		if (uniqueItem instanceof UniqueItemNonPool){			
			List<Object> normValueAndResValue = getScanProcedures().determineResidualValue(uniqueItem, reasonCode,new Date(System.currentTimeMillis()));
			// The result is read by position: 0 is an Integer lifetime, 1 is a Double percentage
			// and 2 is the ProductListPerCustomer. Changing the order in determineResidualValue
			// breaks these casts.
			normLifeTime = (Integer)normValueAndResValue.get(0);
			calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
			plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
		}	

		// The garment budget flag comes from a freshly loaded customer record. Without a customer
		// it stays false.
		if (uniqueItem.getCustomer() != null){
			Customer customer = new Customer();
			customer.setID(uniqueItem.getCustomer().getID());
			pdCustomer.loadInfo(customer);
			createGarmentBugetTrans = customer.isWearerGarmentsBudget();
		}
		ReturnToStockUIPO dto = scanService.fillReturnToStockUiPo(reasonCode, normLifeTime, calculatedPercentage, createGarmentBugetTrans, uniqueItem, size, prevQuality);		
		dto.setPLPC(plpc);
		scanService.ragUniqueItemOnTrans(dto, ragReason, 2);
	}	

	/**
	 * REQUIRES_NEW commits this rag independently of the caller's transaction, so a later failure
	 * in the caller does not undo it.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void ragUniqueItem(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException{
		scanService.ragUniqueItemOnTrans(dto, ragReason, 4);
	}

	/**
	 * The rag, the flag removal and the sequence recalculation share one new transaction, so they
	 * commit or fail together.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void ragUniqueItemInBatchRemoveDuplicateFlag(ReturnToStockUIPO dto, RagReason ragReason, long flagIDForDuplicate ) throws ServerArchipelException{
		scanService.ragUniqueItemOnTrans(dto, ragReason, 2);
		pdUniqueItemFlag.removeFlagDuplicate(dto.getUniqueItem().getPrimaryID(),getSession().getCurrentBusinessUnit().getID(),flagIDForDuplicate);
		// Sequence numbers are recalculated only after the duplicate flag has been removed, within
		// the current business unit.
		pdUniqueItem.recalculateSequenceNbForDuplicateId(dto.getUniqueItem().getPrimaryID(),getSession().getCurrentBusinessUnit().getID());		
	}

	@AbsTransactional(doCommit=true)
	public void ragUniqueItemMBYOCheck(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException{
		scanService.ragUniqueItemOnTrans(dto, ragReason, 1);
		// The reason code is copied to the MBYO record only when the merchandise buy-out module is
		// licensed.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) ){			
			long raggedItemId = dto.getUniqueItem().getID();
			long reasonCodeId = dto.getUniqueItem().getUniqueItemFixedInfo().getReasonCode().getID();
			pdUniqueItemMBYO.updateReasonCode(raggedItemId, reasonCodeId);
		}
		// Unlike the batch variant, the duplicate flag ID is looked up here from the automatic
		// flag setup instead of being passed in.
		long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);
		pdUniqueItemFlag.removeFlagDuplicate(dto.getUniqueItem().getPrimaryID(),getSession().getCurrentBusinessUnit().getID(),flagIDForDuplicate);
		pdUniqueItem.recalculateSequenceNbForDuplicateId(dto.getUniqueItem().getPrimaryID(),getSession().getCurrentBusinessUnit().getID());
	}	

	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void actionRagForRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException{
		scanService.ragRaggedItem(raggedItem, ragReason);
	}

	@AbsTransactional(doCommit=true)
	public void updateTransactionTypeForLastScan(PersistentObject obj, long oldTransactionTypeID, long newTransactionTypeID) throws ServerArchipelException{
		// A null object is ignored. Objects that are not UniqueItem are also left untouched.
		if (obj == null){
			return;
		}
		if(obj instanceof UniqueItem){
			// -1 is passed when the item has no stay.
			pdScan.updateTransactionForLastScan(obj.getID(), ((UniqueItem)obj).getStay()!=null?((UniqueItem)obj).getStay().getID():-1, oldTransactionTypeID, newTransactionTypeID);
		}
	}

	@AbsTransactional(doCommit=true)
	public List<Object> issuePoolItem(boolean isUniqueItem, boolean isDirectIssue,
			boolean isGenerate, int quantity, long workOrderID,
			long workOrderLineID, long customerID, long productID,
			long sizeDefID, long finMethodID, long reasonCodeID,
			long requestedQualityGradeID, long issuedQualityGradeID,
			String primaryID, long codeLabelLayoutID,
			List<UniqueItemEmblem> emblemTemplateLines, long lendDateFullRent,
			boolean isCustomerOwnedStock, boolean isCustomerRelatedStock,
			long uniqueItemID, boolean calledFromReceiveItemsFromPO,
			boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, long lmissingFlagDate,
			String missingFlagRemark, boolean itemWillBeSold,
			List<StockReservationPerGrade> reservations, int quantDirect,
			boolean fromUniqueStock,
			long pickListId, long pickListLineOriginId,
			boolean isWorkOrderLineLinkedToPickList, PickListLine pll, int reference,
			long purchaseOrderLineId, String secondaryID,
			String referenceImmediateIssue,
			int chipItems, long[] fabricCharges)
	throws ServerArchipelException {

		// The leading true and the two nulls are fixed for this entry point. The callers cannot
		// set them.
		return scanService.issuePoolItem(true, isUniqueItem, isDirectIssue,
				isGenerate, quantity, workOrderID,
				workOrderLineID, customerID, productID,
				sizeDefID, finMethodID, reasonCodeID,
				requestedQualityGradeID, issuedQualityGradeID,
				primaryID, codeLabelLayoutID,
				emblemTemplateLines, lendDateFullRent,
				isCustomerOwnedStock, isCustomerRelatedStock,
				uniqueItemID, calledFromReceiveItemsFromPO,
				issueAsLeaseItem, replacementPrice, putMissingFlag,
				lmissingFlagDate,
				missingFlagRemark, itemWillBeSold,
				reservations, quantDirect, fromUniqueStock,
				null, null,
				pickListId, pickListLineOriginId,
				isWorkOrderLineLinkedToPickList, pll, reference, purchaseOrderLineId,
				secondaryID, referenceImmediateIssue,
				fabricCharges);

	}	

	public UniqueItem getUniqueItemForIssue(String IDCode) throws ServerArchipelException{

		// By default the search respects the current business unit unless the database setting
		// says otherwise.
		return getUniqueItemForIssue(IDCode, false);

	}

	public UniqueItem getUniqueItemForIssue(String IDCode,boolean fromReceiveItemsPO) throws ServerArchipelException{
		
		// The search spans all business units when the database setting allows it or when called
		// from receiving purchase order items.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() || fromReceiveItemsPO ) {			
			//Look for the item over all business units
			long itemID = pdUniqueItem.getUniqueItemID(IDCode, false);
			// -1 from getUniqueItemID means no item has this ID code.
			if (itemID == -1) return null;
			UniqueItem ui = null;
			// The concrete subclass is chosen by whether a non-pool record exists. Anything else
			// is treated as a pool item.
			if (pdUniqueItem.uniqueItemNonPoolExists(itemID))
				ui = new UniqueItemNonPool(itemID);
			else
				ui = new UniqueItemPool(itemID);
			pdUniqueItem.load(ui);
			// The loaded item is registered with the scan procedures so later calls can find it.
			getScanProcedures().addUI(ui);
			return ui;
		} else {
			// The search is limited to the current business unit.
			UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode,true);
			if (ui != null) {
				pdUniqueItem.loadInfoForIssue(ui);
				return ui;
			}			
		}
		return null;
	}

	public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException{
		return pdWorkOrderLineReservation.existsWorkOrderlineReservation(workOrderLineID);
	}

	public boolean isUniqueItemReservationOK(long uiID, long workOrderLineID)throws ServerArchipelException{
		UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(uiID);
		StockRoomLocation srl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		// An item without a stock room location cannot match any reservation.
		if (srl == null) return false;
		pdStockRoomLocation.loadInfo(srl);
		// first get current stockreservationpergrade from current uniqueitem
		StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade
			.getStockReservationPerGrade(	srl.getStockRoom().getID(),
											uniqueItem.getProduct().getID(), 
											uniqueItem.getSizeDefinition().getID(),
											uniqueItem.isCustomerOwned(),
											(uniqueItem.getRelatedCustomer() == null)?-1 : uniqueItem.getRelatedCustomer().getID(),
											uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
		// With no stock reservation for the item's room, product, size, ownership, related
		// customer and grade, the check fails.
		if (srg == null) return false;
		
		// now check if there is still a workOrderLineReservation, referring to this same stockreservationpergrade
		// for this particular work order line
		List<WorkOrderLineReservation> woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(workOrderLineID,false);
		// Both an empty list and a null list lead to false.
		if ((woReservations != null) && woReservations.isEmpty()) return false;
		if (woReservations != null) {
			for (Iterator it = woReservations.iterator(); it.hasNext();) {
				WorkOrderLineReservation wolr = (WorkOrderLineReservation)it.next();
				// Reservations are matched by ID, not by object identity.
				if (wolr.getStockReservationPerGrade().getID() == srg.getID()) {
					return true;
				} 
			}
		}		
		return false;
	}

	public int getNextSequenceWI(long wearerInventoryID)throws ServerArchipelException{
		return scanService.getNextSequenceWearerInventory(wearerInventoryID);
	}

	@AbsTransactional(doCommit=true)
	public void returnToStockNonUniqueItem(ReturnToStockNonUIPO dto) throws ServerArchipelException{
		getScanProcedures().returnToStockNonUniqueItem(dto);
	}


	/* Method which uses the no wait logic. It gives back the items to stock which are not locked
	 * by another process; the non unique items which are locked can not be processed now.
	 */
	@AbsTransactional(doCommit=true)
	public void returnToStockNonUniqueItemNoWait(ReturnToStockNonUIPO dto) throws ServerArchipelException{		
		// The call goes through the proxy so that the REQUIRES_NEW transaction on the inner method
		// is applied, which a plain this-call would bypass. The items that could be locked are
		// therefore committed before the warning below is thrown.
		String notProcessedNUI = runThroughProxy(this).returnToStockNonUniqueItemNoWaitWithCommit(dto);
		if (!"".equals(notProcessedNUI)) {
			//combine all locked items to one warning
			throw new ServerArchipelException("","Non unique item(s) id = " + notProcessedNUI.substring(2) + " are locked by another process and can not be returned to stock.");
		}
	}	

	/*runs in its own transaction; items locked by another process are skipped*/
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public String returnToStockNonUniqueItemNoWaitWithCommit(ReturnToStockNonUIPO dto) throws ServerArchipelException {
		List<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();		
		String notProcessedNUI = "";
		for (Iterator<NonUniqueItem> itNui = dto.getNonUniqueItems().iterator();itNui.hasNext();) {
			NonUniqueItem nui = itNui.next();
			try {
				// With NOWAIT the lock fails at once with ResourceBusyException instead of
				// blocking on a row held by another process. Only items locked here are passed on
				// for processing.
				pdNonUniqueItem.lockAndGetUpdateInfo(nui,"NOWAIT");
				nonUniqueItems.add(nui);
			}
			catch (ResourceBusyException ex){
				// The sequence number is collected for the user message, while the log line
				// records the item ID.
				notProcessedNUI = notProcessedNUI.concat(", " + nui.getSequenceNumber());
				ExceptionHandlerServer.addToLogOnly("ResourceBusyException - non unique item id = " + nui.getID() + " can not be returned to stock now. It is locked by another process.");
			}
		}
		// The DTO is overwritten with only the locked items, and its quantity is set to match. If
		// every item was busy, the list is empty and the quantity is 0, and the return to stock is
		// still called.
		dto.setNonUniqueItems(nonUniqueItems);
		dto.setQuantity(nonUniqueItems.size());			
		// This goes through the proxy so that the transactional settings of
		// returnToStockNonUniqueItem apply.
		runThroughProxy(this).returnToStockNonUniqueItem(dto);
		return notProcessedNUI;
	}

	@AbsTransactional(doCommit=true)
	public void returnNonUniqueFromCustomerToStock(ReturnToStockNonUIPO dto,long customerId, String remark, long plpdId) throws ServerArchipelException{
		getScanProcedures().updateStockQuantityForReturnToStockNonUnique(dto,18L, customerId, remark,plpdId);
	}

	@AbsTransactional(doCommit=true)
	public void ragNonUniqueItemNoWait(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException{
		
		// The call goes through the proxy so the inner REQUIRES_NEW transaction commits the items
		// that could be ragged. The warning thrown below then does not roll those items back.
		String notProcessedNUI = runThroughProxy(this).ragNonUniqueItemNoWaitWithCommit(dto, ragreason);
		if (!"".equals(notProcessedNUI)) {
			//combine all locked items to one warning
			throw new ServerArchipelException("","Non unique item(s) id = " + notProcessedNUI.substring(2) + " are locked by another process and can not be ragged.");
		}
	}


	/*runs in its own transaction; items locked by another process are skipped*/
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public String ragNonUniqueItemNoWaitWithCommit(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException{
		
		List<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();		
		String notProcessedNUI = "";
		for (Iterator<NonUniqueItem> itNui = dto.getNonUniqueItems().iterator();itNui.hasNext();) {
			NonUniqueItem nui = itNui.next();
			try {
				pdNonUniqueItem.lockAndGetUpdateInfo(nui,"NOWAIT");
				nonUniqueItems.add(nui);
			}
			catch (ResourceBusyException ex){
				notProcessedNUI = notProcessedNUI.concat(", " + nui.getSequenceNumber());
				ExceptionHandlerServer.addToLogOnly("ResourceBusyException - non unique item id = " + nui.getID() + " can not be ragged now. It is locked by another process.");
			}
		}
		// The rag step is skipped entirely when no item could be locked.
		if (!nonUniqueItems.isEmpty()) {
			dto.setNonUniqueItems(nonUniqueItems);
			dto.setQuantity(nonUniqueItems.size());
			runThroughProxy(this).ragNonUniqueItem(dto, ragreason);
		}
		return notProcessedNUI;
	}

	@AbsTransactional(doCommit=true)
	public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragreason)throws ServerArchipelException{
		getScanProcedures().ragNonUniqueItem(dto, ragreason, false, 1);
	}

	public List<Object> getDetailsRestocking (SelectionCriteria sc) throws ServerArchipelException{
		return pdOutOfCirculationHistory.getRestockingCollectionPerf(sc);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateOutOfCirculationHistory(OutOfCirculationHistory obj) throws ServerArchipelException{
		pdOutOfCirculationHistory.store(obj);
	}

	@AbsTransactional(doCommit=true)
	public void updateOutOfCirculationHistoryPerCustomer(List<OutOfCirculationHistoryPerCustomer> list) throws ServerArchipelException{
		scanService.updateOutOfCirculationHistoryPerCustomer(list);
	}

	public List<OutOfCirculationHistoryPerCustomer> dynamicGetCollectionForCustomer(SelectionCriteria sc) throws ServerArchipelException{
		return pdOutOfCirculationHistory.dynamicGetCollectionForCustomer(sc);
	}

	public long countOutOfCirculationHistoryPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
		return pdOutOfCirculationHistory.countOutOfCirculationHistoryPerCustomer(sc);
	}

	public PersistentObject getOutOfCirculationHistory(long id)throws ServerArchipelException{
		OutOfCirculationHistory ih = new OutOfCirculationHistory(id);
		pdOutOfCirculationHistory.load(ih);
		return ih;
	}
	
	@AbsTransactional(doCommit=true)
	public List<IPrintQueue> issueNonPoolItemDirect(long ldeliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID,
			boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID,int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
			boolean itemFreeOfCharge,boolean itemWillBeSold, boolean customerRelated,boolean outscanDelivery, String IDCode, int quantity,
			List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem,double replacementPrice,
			boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
			List<StockReservationPerGrade> reservations, boolean issueSubstitutionFromStock, List<UniqueItemFlag> uiFlagMissingModifications,
			long wearerEmploymentID, long customerID, long plpcID, String secondaryIDCode, long stopID, TwoNumbersDTO dtoPhaseInQty)
	throws ServerArchipelException{		
		// The dates arrive as long values and are converted before being handed on.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
		return scanService.issueNonPoolItemDirect(0, deliveryDate, routeID, wearerInventoryID, processBusinessUnitID,
				issueUnique, reasonCodeID, reqQualityGradeID, qualityGradeID,startRentFrom, startDateFullRent, endDateFullRent, flagStartDate,
				itemFreeOfCharge,itemWillBeSold, customerRelated, outscanDelivery, IDCode, quantity,
				modifications,emblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem,replacementPrice,
				putMissingFlag, missingFlagDate, missingFlagRemark,substProduct, substSize,
				reservations, uiFlagMissingModifications, wearerEmploymentID, customerID, plpcID, secondaryIDCode,stopID, dtoPhaseInQty);
	}
}
