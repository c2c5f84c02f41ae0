package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDClientInvoiceHeader;
import obvatia.dal.billing.PDEmployeeTurnoverGroup;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDPlantTurnoverGroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.serviceevent.PDServiceEventCharge;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDWearerInventoryMovement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
	
	private PDInvoiceLineType pdInvoiceLineType;
	private PDRouteControl pdRouteControl;
	private PDTurnoverGroup pdTurnoverGroup;
	private PDPlantTurnoverGroup pdPlantTurnoverGroup;
	private PDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
	private PDPlantInvoiceLineType pdPlantInvoiceLineType;
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private PDInvoiceHeader pdInvoiceHeader; 
	private PDClientInvoiceHeader pdClientInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDPackingNote pdPackingNote;
	private PDWearerInventoryMovement pdWearerInventoryMovement;
	private PDServiceEventCharge pdServiceEventCharge;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public List<InvoiceLineType> getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID) throws ServerArchipelException {
		// Any ServerArchipelException from the lookup is logged and swallowed. Callers receive
		// null, never the exception, so they must handle a null list.
		try {
			return pdInvoiceLineType.getAllInvoiceLineTypeChildPerPlant(sc, plantId, ABSDateUtils.fromLongToDate(customerBudgetDefStartDate), ABSDateUtils.fromLongToDate(customerBudgetDefEndDate), customerID);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}
	
	@Override
	public List<InvoiceLineType> getAllInvoiceLineTypeChild(SelectionCriteria sc,long contractPurchaseOrderID) throws ServerArchipelException {
		return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc, contractPurchaseOrderID);
	}

	public List<RouteControl> getRouteControls(List<RouteControl> rcList)throws ServerArchipelException{
		return getRouteControls(rcList,false);
	}
	
	public List<RouteControl> getRouteControls(List<RouteControl> rcList,boolean loadDnNotAssignedInfo)throws ServerArchipelException{
		// A null or empty input yields an empty list, and pdRouteControl is never queried. Only
		// the IDs of the given route controls are sent to the lookup.
		if(rcList != null && !rcList.isEmpty()){
			List<RouteControl> routeControls = pdRouteControl.getRouteControls(rcList.parallelStream().map(rc -> rc.getID()).collect(Collectors.toList()));
			// The not-linked delivery note information is calculated on the caller's rcList
			// objects, not on the freshly loaded list that is returned.
			if(loadDnNotAssignedInfo) pdRouteControl.calculateDnNotLinked(rcList);
			return routeControls; 
		}
		return new ArrayList<>();
	}
	
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public List<RouteControl> addRouteControl(List<RouteControl> objList) throws ServerArchipelException {
		// Each route control is processed through the proxy so that updatePackingStatusFromRC runs
		// under its own REQUIRES_NEW transaction. A direct call on this would skip the proxy and
		// with it the per-item commit. The outer method only SUPPORTS a transaction, so items
		// already handled stay committed even when a later one throws.
		Iterator<RouteControl> itList = objList.iterator();
		while (itList.hasNext()) {
			RouteControl rc = itList.next();
			runThroughProxy(this).updatePackingStatusFromRC(rc);
		}
		return objList;
	}

	/**
	 * Runs in a new transaction that commits on its own. It must be reached through
	 * runThroughProxy for the annotation to take effect.
	 */
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public void updatePackingStatusFromRC(RouteControl rc) throws ServerArchipelException {
		billingService.updatePackingStatusFromRCoperations(rc);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateRouteControl(RouteControl obj) throws ServerArchipelException {
		pdRouteControl.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateRouteControlDriverNb(RouteControl obj) throws ServerArchipelException {
		billingService.updateRouteControlDriverNb(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException {
		billingService.updateRouteListPrintedToYes(routeControlId);
	}

	@AbsTransactional(doCommit=true)
	public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException {
		billingService.updateRouteSettlementPrintedToYes(routeControlId);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteRouteControl(long id) throws ServerArchipelException {
		pdRouteControl.remove(id);
	}

	@Override
	public long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(Main.getBean(RouteControlProcessor.class).getDefaultStartDateForInvoiceLineAdjust(invoiceLineID));
	}
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDate(routeID, ABSDateUtils.fromLongToDate(ldeliveryDate));
	}

	public RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls) throws ServerArchipelException{
		
		// Returns null, not an empty wrapper, when the input or its list is null or empty.
		// Otherwise the result holds one entry per input, in the same order, each looked up by
		// route ID and driving date.
		if(routeControls != null && routeControls.getRouteControls() != null && !routeControls.getRouteControls().isEmpty()){
			RouteControlsArray newData = new RouteControlsArray();
			newData.setRouteControls(new ArrayList<RouteControl>(routeControls.getRouteControls().size()));
			RouteControl rc = null;
			for(Iterator<RouteControl> it = routeControls.getRouteControls().iterator();it.hasNext();){
				rc = it.next();
				newData.getRouteControls().add(billingService.getRouteControlForRouteAndDate(rc.getRoute().getID(), rc.getDrivingDate()));
			}
			return newData;
		}
		return null;
	}
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		// Totals from invoice headers are filled in only when a route control is found; null is
		// returned as is.
		RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate, excludeCompletedRouteControl);
		if(routecontrol != null)
			routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routecontrol);
		return routecontrol;
	}

	@Override
    public PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDateC(routeID, ldeliveryDate);
	}

	public List<TurnoverGroup> getAllTurnoverGroupsCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdTurnoverGroup.getCollection(sc, false, false);
	}
	
	@Override
	public List<TurnoverGroup> getTurnoverGroupsNotAllocatable() throws ServerArchipelException {
		return pdTurnoverGroup.getTurnoverGroupsNotTaxableByStates();
	}
	
	@Override
	public List<TurnoverGroup> getTurnoverGroupsForPlant(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The selection restricts the query to the given plant ID. The result holds the turnover
		// group of each matching plant-turnover-group link, in query order.
		sc.addCondition("plant", 1, plantID, 9);

		List<TurnoverGroup> res = new ArrayList<TurnoverGroup>();
		// Turns on object caching for the current transaction before the collection is loaded.
		Transaction.startCaching(CacheManager.OBJECTS);
		List<PlantTurnoverGroup> aux = pdPlantTurnoverGroup.getCollection(sc);
		Iterator<PlantTurnoverGroup> it =  aux.iterator();
		while (it.hasNext()) {
			PlantTurnoverGroup tg = it.next();
			res.add(tg.getTurnoverGroup());
		}
		
		return res;
	}
	
	public List<PlantTurnoverGroup> getAllPlantTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlantTurnoverGroup.getCollection(sc);
	}
	
	@Override
	public PersistentObject getPlantTurnoverGroup(long plantID, long turnoverGroupID) throws ServerArchipelException {
		// The object is built with only the plant and turnover group keys set, and load fills the
		// remaining fields. The same key-then-load pattern is used for plant invoice line types
		// and frequencies.
		PlantTurnoverGroup obj=new PlantTurnoverGroup();
		obj.setPlant(new Plant(plantID));
		obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
		pdPlantTurnoverGroup.load(obj);
		return obj;
	}
	
	@AbsTransactional(doCommit=true)
	public long addPlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
		return pdPlantTurnoverGroup.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
		pdPlantTurnoverGroup.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void deletePlantTurnoverGroup(long plantID, long turnoverGroupID,boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException {
		pdPlantTurnoverGroup.removePlantTurnoverGroup(plantID, turnoverGroupID,bDeleteEmpTurnOverGroup);
	}

	public List<EmployeeTurnoverGroup> getAllEmployeeTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdEmployeeTurnoverGroup.getCollection(sc);
	}
	
	@AbsTransactional(doCommit=true)
	public long addEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
		return pdEmployeeTurnoverGroup.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
		pdEmployeeTurnoverGroup.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
		pdEmployeeTurnoverGroup.removeEmployeeTurnoverGroup(empID, turnoverGroupID);
	}

	public List<PlantInvoiceLineType> getAllPlantInvoiceLineTypes(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlantInvoiceLineType.getCollection(sc);
	}
	
	@Override
	public List<Integer> getLineTypesNotAllowedOnManualInvoice() throws ServerArchipelException {
		return pdPlantInvoiceLineType.getLineTypesNotAllowedOnManualInvoice();
	}
	
	public PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
		PlantInvoiceLineType obj = null;
		obj=new PlantInvoiceLineType();
		obj.setPlant(new Plant(plantID));
		obj.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
		// Loads the plant invoice line type with the true flag, whereas the turnover group and
		// frequency getters call plain load.
		pdPlantInvoiceLineType.loadInfo(obj, true);
		return obj;
	}
	
	@AbsTransactional(doCommit=true)
	public long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		return pdPlantInvoiceLineType.create(obj, true);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		pdPlantInvoiceLineType.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantInvoiceLineTypes( long plantID, List invoiceLineTypes) throws ServerArchipelException {
		// All invoice line types for the plant are stored in one call, within a single committing
		// transaction.
		pdPlantInvoiceLineType.storeAll(plantID, invoiceLineTypes);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, plantID, 9);
	}

	public List<PlantInvoiceFrequency> getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlantInvoiceFrequency.getCollection(sc);
	}
	
	public PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID) throws ServerArchipelException {
		PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
		obj.setPlant(new Plant(plantID));
		obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
		pdPlantInvoiceFrequency.load(obj);
		return obj;
	}
	
	@AbsTransactional(doCommit=true)
	public long addPlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		pdPlantInvoiceFrequency.store(obj);
	}
	@AbsTransactional(doCommit=true)
	public void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID,
			int documenttype) throws ServerArchipelException {
		pdPlantInvoiceFrequency.removePlantInvoiceFrequency(plantID, invoiceFrequencyID, documenttype);
	}
	
	public List<Long> getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		return billingService.getInvoiceNumbersForRouteControls(routeControls);
	}
	
	public List<InvoiceHeader> getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, orderByStopNrAsc);
	}
	
	public List<InvoiceHeader> getInvoicesToPrintForDeliveryNotes(List<PackingNote> deliveryNotes) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesToPrintForDeliveryNotes(deliveryNotes);
	}
	
	@Override
    public List<Long> getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		return billingService.getSoilTicketIDsForRouteControls(routeControls);
	}

	public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
		return billingService.getInvoiceHeader(id);
	}
	
	@Override
	public List getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceInfoAfterUpdateOfSpecialOrder(invoiceID);
	}

	/**
	 * Storing the header is followed by recalculating the linked route control's prebill and pay
	 * amounts, when one is set. The subset extra info is then refreshed.
	 */
	@AbsTransactional(doCommit=true)
	public void updateInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		pdInvoiceHeader.store(invoiceHeader);
		if (invoiceHeader.getRouteControl() != null)
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(invoiceHeader.getRouteControl().getID());
		pdInvoiceHeader.updateSubsetExtraInfo(invoiceHeader.getID(), null);
		
		// Only when the SIMPLEINVOICEPO setting equals 1 and the header carries a purchase order
		// are its lines updated with -1L as the first argument.
		if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 1) { 
			if (invoiceHeader.getPurchaseOrder() != null) {
				pdInvoiceLine.updateInvoiceLinesNoContractPO(-1L, invoiceHeader.getID());
			}
		}
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		// The invoice may already have been removed, for example as part of another invoice's
		// split-up or consolidated group. In that case the method returns without touching route
		// controls or packing notes.
		long id = invoiceHeader.getID();
        //first check if invoice still exists.
        if (!pdInvoiceHeader.existsInvoice(invoiceHeader.getID()))
			return;
        // addInvoices collects every header that must be deleted together with this one. When both
        // the split-up and the credited-invoice conditions hold, the consolidated brothers replace
        // the split-up list rather than being merged with it.
        List<InvoiceHeader> addInvoices = null;
        // loadInfo must run before the split-up, customer and credited-header checks below,
        // because those fields are read from the loaded state.
        pdInvoiceHeader.loadInfo(invoiceHeader);
        // collect the invoice headers bound with the split up code
        if (invoiceHeader.getSplitUpCode() != null && invoiceHeader.getCustomer() != null) {
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(id, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), invoiceHeader.getInvoiceFrequency().getID(), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, "1");
		}
		// get brother invoice headers of the consolidated invoice
        if (invoiceHeader.getCreditedInvoiceHeader() != null)
			addInvoices = pdInvoiceHeader.getBrothersPartofConsolidatedInvoice(id, "1");
		
		// With neither a split-up code nor a credited header, only the invoice itself is deleted.
		if (addInvoices == null)
			addInvoices = new ArrayList<>();
		addInvoices.add(invoiceHeader);

		// cleaning the additional info
		pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		
		// Order matters here. Additional info and service event charges are reset before the
		// headers are removed. Route control amounts, route control status and packing notes are
		// recomputed only after removal, so they reflect the remaining invoices.
		pdServiceEventCharge.resetServiceEventCharges(addInvoices);
		
		// remove from db
		pdInvoiceHeader.removeInvoiceHeaders(addInvoices);
		
		// update routecontrols
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);

		// update routecontrol invoice status
		pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);
		
		//update packing notes invoice status
		List <Long> packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(addInvoices);
		pdPackingNote.updateInvoiceStatus(packingNotesIDs);
		
		// This step runs only when the RENTBM1CPWMAX module is present. It uses the end date and
		// customer of the requested invoice only, not those of the other grouped headers.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX))
			pdWearerInventoryMovement.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID());

	}
	
	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc) throws ServerArchipelException {
		return pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(rc);
	}
	
	@AbsTransactional(doCommit=true)
	public String updateInvoiceHeaderRouteControl(List<InvoiceHeader> invoiceHeaders, RouteControl rc, boolean checkInvoiceDate) throws ServerArchipelException{
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaders, rc, checkInvoiceDate, false, false,false);
	}
   
	@AbsTransactional(doCommit=true)
	public String updateInvoiceHeaderRouteControlWhenMoveStop(List<InvoiceHeader> invoiceHeaderList,long routeID,long lfromDate)throws ServerArchipelException{
		// The target route control is looked up with completed route controls excluded and its
		// total amounts filled in. The invoices are then moved to it with invoice-date checking
		// always on.
		RouteControl routeControlFilledWithTotalAmounts = (RouteControl)getRouteControlForRouteAndDate(routeID,lfromDate,true);
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaderList, routeControlFilledWithTotalAmounts, true, false, true,false);
	}

	@AbsTransactional(doCommit=true)
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate)
			throws ServerArchipelException {
		return billingService.updateRouteControlForSelection(list, rc, checkInvoiceDate, false, false);
	}
	
	@AbsTransactional(doCommit=true)
	public <T extends PersistentObject> String updateRouteControlForSelectionRO(List<T> list, RouteControl rc, boolean checkInvoiceDate)
			throws ServerArchipelException {
		return billingService.updateRouteControlForSelection(list, rc, checkInvoiceDate, false, false);
	}
	
	@Override
	public List<InvoiceHeader> getAllInvoiceHeadersByMissingPrice(SelectionCriteria sc, String orderByColumn, boolean missingPrice) throws ServerArchipelException {
		// The integer 3 is the route-control filter mode.
		// getAllInvoiceHeadersByRouteControlNotNull passes 1 or 2 in the same position.
		return pdInvoiceHeader.dynamicGetCollection(sc, true, null, true, 3, false, null, missingPrice);
	}
	
	@Override
	public List<InvoiceHeader> getAllClientInvoiceHeadersByMissingPrice(SelectionCriteria sc, String orderByColumn, boolean missingPrice) throws ServerArchipelException {
		return pdClientInvoiceHeader.dynamicGetCollection(sc, true, null, true, 3, false, null, missingPrice);
	}
	
	@Override
	public List<InvoiceHeader> getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn) throws ServerArchipelException {
		return pdClientInvoiceHeader.getCollectionByMissingPrice(sc, orderByColumn, true);
	} 
	
	@Override
	public List getAllInvoiceHeadersByRouteControlNotNull(SelectionCriteria sc, boolean filterForRouteControlNotNull) throws ServerArchipelException {
		// Filter mode 1 is used when filterForRouteControlNotNull is true and 2 otherwise.
		// Missing-price is always passed as true.
		return pdInvoiceHeader.dynamicGetCollection(sc, true, null, true, filterForRouteControlNotNull?1:2, false, null, true);
	}
}
