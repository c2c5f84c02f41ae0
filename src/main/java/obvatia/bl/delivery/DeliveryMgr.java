package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.enhancedcleanroom.EnhancedCleanroomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDOptimaNorm;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlAD;
import obvatia.dal.billing.PDRouteControlBPPackDept;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDContainersPerStop;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDExchangeCartDeliveryStop;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDExchangeCartSchedule;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatSortPositionContents;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDOrderDeadLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteExchangeCart;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLineDetails;
import obvatia.dal.delivery.PDPickedUpContainers;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDUniqueCurtain;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.price.PDCustomerWashPrice;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager
                             implements IDeliveryMgr {

	
	// Data Access
	
	private PDStatus                             pdStatus;
	private PDConsignmentNote                    pdConsignmentNote;
	private PDPackingNote                        pdPackingNote;
	private PDPackingNoteLine                    pdPackingNoteLine;
	private PDDeliveryVariations                 pdDeliveryVariations;
	private PDDeliveryHistory                    pdDeliveryHistory;
	private PDStandardDelivery                   pdStandardDelivery;
	private PDStandardDeliveryLine               pdStandardDeliveryLine;
	private PDDeliveryScheme               		 pdDeliveryScheme;
	private PDCustomerDeliveryScheme             pdCustomerDeliveryScheme;
	private PDWeighingTicket                     pdWeighingTicket;
	private PDWeighingTicketLine                 pdWeighingTicketLine;
	private PDWeighingHistory                    pdWeighingHistory;
	private PDProduct                            pdProduct;
	private PDBusinessUnit                       pdBusinessUnit;
	private PDWeighingCategory                   pdWeighingCategory;
	private PDCustomer                           pdCustomer;
	private PDDepartment                         pdDepartment;
	private PDDistributionPoint                  pdDistributionPoint;
	private PDDeliverySchemesPerStop             pdDeliverySchemesPerStop;
	private PDUnrelatedLoan                      pdUnrelatedLoan;
	private PDOnSiteInventoryAdjustment     	 pdOnSiteInventoryAdjustment;
	private PDRoute                              pdRoute;
	private PDRouteStop                          pdRouteStop;
	private PDStop                               pdStop;
	private PDRentalQuantityAdjustment           pdRentalQuantityAdjustment;
	private PDStraightEvenReturn                 pdStraightEvenReturn;
	private PDRouteControl                       pdRouteControl;
	private PDProductListPerCustomer             pdProductListPerCustomer;
	private PDReasonCode                         pdReasonCode;
	private PDContainer                          pdContainer;
	private PDPackingNoteContainer               pdPackingNoteContainer;
	private PDContainerScan                      pdContainerScan;
	private PDDeliveryScan                       pdDeliveryScan;
	private PDSortBatchDefinition                pdSortBatchDefinition;
	private PDSortBatch                          pdSortBatch;
	private PDSortBatchContents                  pdSortBatchContents;
	private PDCustomerActivities                 pdCustomerActivities;
	private PDCleanCountDelivery                 pdCleanCountDelivery;
	private PDBatchJobContent                    pdBatchJobContent;
	private PDOptimaHistory                      pdOptimaHistory;
	private PDOptimaNorm                         pdOptimaNorm;
	private PDWorkOrder                          pdWorkOrder;
	private PDContainersPerStop                  pdContainersPerStop;
	private PDPackContents                       pdPackContent;
	private PDPlantDepartment					 pdPlantDepartment;
	private PDPackingNoteLineDetails			 pdPackingNoteLineDetails;
	private  PDRouteAssistantTransaction 		 pdRouteAssistantTransaction;
	private  PDUniqueItem 						 pdUniqueItem;
	private  PDUniqueItemRoute					 pdUniqueItemRoute;
	private  PDCustomerWashPrice 				 pdCustomerWashPrice;
	private  PDBagTag							 pdBagTag;
	private  PDUniqueBundle						 pdUniqueBundle;
	private  PDCommunicationMethod 				 pdCommunicationMethod;
	private  PDClientDeliveryNoteLineScan 		 pdClientDeliveryNoteLineScan;
	private  PDUniqueResidentialItem 			 pdUniqueResidentialItem;
	private  PDResidentialItemScan 				 pdResidentialItemScan; 
	private  PDUniqueResidentialItemProduct 	 pdUniqueResidentialItemProduct;
	private  PDUniqueResidentialItemFlag 	 	 pdUniqueResidentialItemFlag;
	private  PDClientDeliveryNote 				 pdClientDeliveryNote;
	private  PDClientDeliveryNoteLine 			 pdClientDeliveryNoteLine;
	private  PDOrderDeadLine 					 pdOrderDeadLine;
	private  PDGarmentSalesHistory 				 pdGarmentSalesHistory;
	private  PDPlantProcess 					 pdPlantProcess;	
	private  PDTemporaryDeliveryStop 			 pdTemporaryDeliveryStop;
	private  PDPickedUpContainers				 pdPickedUpContainers;
	private  PDDeliveryNoteRemark				 pdDeliveryNoteRemark;
	private  PDExchangeCart						 pdExchangeCart;
	private  PDExchangeCartDeliveryStop			 pdExchangeCartDeliveryStop;
	private  PDExchangeCartSchedule				 pdExchangeCartSchedule;
	private  PDExchangeCartCycle				 pdExchangeCartCycle;	
	private  PDUniqueIdConfiguration 			 pdUniqueIdConfiguration;
	private  PDExchangeCartReplacement 			 pdExchangeCartReplacement;	
	private  PDWeighingCategoryPerCustomer 		 pdWeighingCategoryPerCustomer;
	private  PDPackingNoteExchangeCart	 		 pdPackingNoteExchangeCart;
	private  PDPackingNoteBox					 pdPackingNoteBox;
	private  PDFreeOfChargeAdjustment			 pdFreeOfChargeAdjustment;
	private  PDCleanroomBatch					 pdCleanroomBatch;
	private  PDProductListPerDistributionPoint	 pdProductListPerDistributionPoint;	
	private  PDDeliveryPoint					 pdDeliveryPoint;	
	private	 PDTruck 							 pdTruck;	
	private  PDUniqueCurtain 					 pdUniqueCurtain;	
	private  PDProductGroupBM6 					 pdProductGroupBM6;
	private  ManualDeliveryVariationsService     manualDeliveryVariationsService;
	private  PDMatSortPositionContents 			 pdMatSortPositionContents;
	private  PDMatCarryUnit 					 pdMatCarryUnit;
	private  PDRouteControlContainer			 pdRouteControlContainer;
	private  PDContainerRent					 pdContainerRent;
	private  PDRouteControlExtraInfo             pdRouteControlExtraInfo;
	private	 PDInvoiceHeader					 pdInvoiceHeader;
	private	 PDContainerCharge 					 pdContainerCharge;
	private	 PDRouteControlBPPackDept			 pdRouteControlBPPackDept;
	private	 AppServerCache						 appServerCache;
	private DatabaseSettingsCache				 databaseSettingsCache;
	private	 SystemSettingsAndModulesMgr		 systemSettingsAndModulesMgr;
	private	 PDRouteControlAD					 pdRouteControlAD;
	private EnhancedCleanroomService			enhancedCleanroomService;
	
	private	 PDCustomerResidentialSettings		pdCustomerResidentialSettings;
	
	// Business Operations

	public PersistentObject getStatus(String fromCode, String typeCode) throws ServerArchipelException {

		return deliveryService.getStatusWithinTrans(fromCode, typeCode);
	}





	public PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long ID, long pnToBeRemovedFromCache, boolean loadAllLines, boolean enableCaching) throws ServerArchipelException {
		
		// Only a positive ID is removed from the scan cache, so 0 or a negative value means no
		// note is dropped. The new note is always fetched with loadAllLines=true.
		if (pnToBeRemovedFromCache > 0)
		{
			scanService.getScanProcedures().removePN(pnToBeRemovedFromCache);
		}
		// The argument order here is loadAllLines, enableCaching, true. These land in
		// getPackingNote's slots loadAllLines, calculateWithMaxCutOffDate and enableCaching, so
		// enableCaching sets the cut-off calculation and caching is always on.
		return getPackingNote(ID, loadAllLines, enableCaching, true);
	}





	public List<PackingNote> getAllPackingDeliveryNotesForProcess(List<Long> packingNoteIDs, boolean loadAllLines, boolean calculateWithMaxCutOffDate, boolean enableCaching)   throws  ServerArchipelException {
		List<PackingNote> list = new ArrayList<PackingNote>();
		// startCaching is called before any load, so every note and line read in this call goes
		// through the object cache. Loading one note per ID in a loop would cost much more without
		// it.
		Transaction.startCaching(CacheManager.OBJECTS);
		// A null ID list returns an empty list, not null. Duplicate IDs are each loaded and added
		// again, one entry per ID given.
		if (packingNoteIDs != null) {			
			for (Iterator<Long> it = packingNoteIDs.iterator(); it.hasNext();) {
				// Each note starts as new PackingNote(-1) and only gets its real ID below.
				// load(pn) uses that ID to fill the object, so setID must stay ahead of any load
				// call.
				PackingNote pn = new PackingNote(-1);
				pn.setID(it.next().longValue());
				if (!loadAllLines)
				{
					pdPackingNote.load(pn); 
					if (enableCaching)
					{
						scanService.getScanProcedures().addPN(pn);
					}
				}
				// When loadAllLines is false the note is loaded here and again on the next line,
				// so it is read twice, and with enableCaching it is also passed to addPN twice.
				// Unlike getPackingNote, the loop does not stop after the header; it always goes
				// on to load the lines.
				pdPackingNote.load(pn); 
				if (calculateWithMaxCutOffDate)
				{
					// The customer is reached through distribution point, department and customer.
					// The max cut-off date is looked up by pn.getCustomer(), not by that path, so
					// both must be set after load.
					pn.getDistributionPoint().getDepartment().getCustomer().setAddFlagStartDate(pdCustomerActivities.getMaxCutOffDate(pn.getCustomer().getID()));
				}
				List pnlLines =  pdPackingNoteLine.loadAll(pn.getID());
				pn.setAllPackingNoteLines(pnlLines);
				
				// Only notes with invoice status 2 that have at least one line get the invoice
				// header shortcut. The header comes from the first line alone, so that line is
				// taken to stand for the whole note.
				if(pn.getInvoiceStatus()==2 && pnlLines!=null && !pnlLines.isEmpty())
				{
					PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
					if(pnLine.getInvoiceHeader()!=null){
						InvoiceHeader invoiceHeader = pnLine.getInvoiceHeader();
						pn.setInvoiceHeaderShortCut(invoiceHeader);
					}
				}
				// A note reaches the scan procedures cache only after its lines and invoice
				// shortcut are set. Moving this earlier would cache a note that is not complete
				// yet.
				if (enableCaching)
				{
					scanService.getScanProcedures().addPN(pn);
				}
				list.add(pn);
			}
		}
		return list;		
	}
	
	/**
	 * This method retrieves only the actual status for each PN, without PN content which is resource expensive
	 */
	@Override
	public HashMap<Long, Status> getActualStatus(List<Long> pnIds) throws  ServerArchipelException {
		return pdPackingNote.getActualStatusForPN(pnIds);
	}

	/**
	 * This loads one packing note by ID. If loadAllLines is false, only the header is loaded and
	 * returned, with no lines, no cut-off date and no invoice shortcut.
	 */
	public PackingNote getPackingNote(long ID, boolean loadAllLines, boolean calculateWithMaxCutOffDate, boolean enableCaching) throws ServerArchipelException {

		PackingNote pn = new PackingNote();
		// This is turned on before the first load so that related objects read below come from the
		// cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		pn.setID(ID);
		if (!loadAllLines)
		{
			pdPackingNote.load(pn); 
			
			if (enableCaching)
			{
				scanService.getScanProcedures().addPN(pn);
			}	
			return pn;
		}
		pdPackingNote.load(pn); 
		if (calculateWithMaxCutOffDate)
		{
			// This needs pn loaded with its distribution point, department and customer. A missing
			// link throws NullPointerException.
			pn.getDistributionPoint().getDepartment().getCustomer().setAddFlagStartDate(pdCustomerActivities.getMaxCutOffDate(pn.getCustomer().getID()));
		}
		List pnlLines =  pdPackingNoteLine.loadAll(pn.getID());
		pn.setAllPackingNoteLines(pnlLines);
		
		// The same invoice shortcut rule as in the list loader: status 2 with at least one line,
		// and the header is taken from the first line.
		if(pn.getInvoiceStatus()==2 && pnlLines!=null && !pnlLines.isEmpty())
		{
			PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
			if(pnLine.getInvoiceHeader()!=null){
				InvoiceHeader invoiceHeader = pnLine.getInvoiceHeader();
				pn.setInvoiceHeaderShortCut(invoiceHeader);
			}
		}
		// The note is cached only once it is fully built.
		if (enableCaching)
		{
			scanService.getScanProcedures().addPN(pn);
		}	
		return pn;
	}
	
	public PackingNote getLastPackingNote(long distributionPointId) throws ServerArchipelException {
		
		return pdPackingNote.getLastNote(distributionPointId);
		
	}

	@AbsTransactional(doCommit = true)
	public PersistentObject addPackingNote(PersistentObject po, boolean doCommit) throws ServerArchipelException {
		// This returns the same object on success. A generated key of 0 or less gives null.
		if (addPackingNote(po) > 0) return po;
		return null;
	}
	
	/**
	 * This creates the note in the current transaction and returns the key from create. If the
	 * note has a route and a route control exists for that route and the delivery date, the stop
	 * is filled first. Otherwise the note is stored without a stop.
	 */
	@AbsTransactional(doCommit = true)
	public long addPackingNote(PersistentObject po) throws ServerArchipelException {
		
		PackingNote pn = (PackingNote)po;
		
		if(pn.getRoute() != null){
			
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
	
			if(rc != null){
				// This must run before create so that the stop is saved along with the note.
				this.deliveryService.determineAndFillStop(null, pn, rc, true);
			}
		}
		
		return pdPackingNote.create(pn);
		
	}
	
	/**
	 * This builds a client delivery note that exists only in memory, from IDs, just to work out
	 * its stop. Nothing is persisted. It returns null when no route control exists for the route
	 * on that date.
	 */
	public Stop calculateStopForCDN(long route, long deliveryDate, long customerId, long processBUId, long deliveryPointId) throws ServerArchipelException {
		
		Stop stop = new Stop();
		ClientDeliveryNote cdn = new ClientDeliveryNote();
		Customer cust = new Customer(customerId);
		cdn.setCustomer(cust);
		BusinessUnit processBU = new BusinessUnit();
		// The process business unit ID is used as the plant ID here. The BusinessUnit itself has
		// no ID of its own.
		Plant plant = new Plant(processBUId);
		processBU.setPlant(plant);
		cdn.setProcessBU(processBU);
		DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointId);
		cdn.setDeliveryPoint(deliveryPoint);
		cdn.setDeliveryDate(ABSDateUtils.fromLongToDate(deliveryDate));
		
		// This instance is replaced right away by the lookup on the next line.
		RouteControl rc = new RouteControl();
		rc = pdRouteControl.getRouteControlForRouteAndDate(route, ABSDateUtils.fromLongToDate(deliveryDate) );

		if(rc == null){
			return null;
		}
		
		// The stop from determineStop is then loaded, so its full row is filled in before it is
		// returned.
		stop = this.deliveryService.determineStop(cdn, rc, false);
		pdStop.load(stop);
		return stop;
		
	}

	/**
	 * The stop and route control are updated before the note is stored, so the stored note points
	 * at the updated stop. The lines are then reloaded for the new delivery date and the given
	 * customer.
	 */
	@AbsTransactional(doCommit = true)
	public PackingNote updateStopAndRouteControl(PackingNote pn, long currentCustomerID, long newDeliveryDate) throws ServerArchipelException {

		deliveryService.updateStopAndRouteControl(pn);
		pdPackingNote.store(pn);
		Date deliveryDate = ABSDateUtils.fromLongToDate(newDeliveryDate);
		
		// The packingnote_id is bound as a parameter and is not concatenated into the query.
		String LOAD_ALL = "select packingnoteline_id    from packingnoteline  "
				+ "where packingnote_id = " + "?";
		pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID(), LOAD_ALL, true, currentCustomerID, deliveryDate));

		return pn; 		
	}

	
}
