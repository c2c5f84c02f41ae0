package obvatia.bl.delivery;

import obvatia.bl.contract.ContractService;
import obvatia.bl.scan.ScanService;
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
import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.time.LocalDate;
import java.util.stream.Collectors;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import java.sql.Timestamp;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.DualListDTO;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.Map;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import java.sql.Time;
import java.time.LocalDateTime;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import java.sql.SQLException;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.CleanCountDeliveryProcessing;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DateRouteAndRouteStopDTO;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.ScanProcedures;
import java.util.Hashtable;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dto.DTONumber;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.BagTagScanInfo;
import java.util.Collections;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.util.SendReportsFromServer;
import java.io.Serializable;
import java.util.Comparator;
import obvatia.bl.plant.Employee;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.customer.Department;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dto.DTODouble;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.delivery.WeighingTicketPDHelper;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import java.time.LocalTime;
import obvatia.bl.garment.WorkOrder;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.delivery.DTODeliveryScansForGarmentDeliveryNotes;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.util.ExceptionHandler;
import java.util.SortedSet;
import java.util.TreeSet;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.RouteControlBPPackDept;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.ProductSizeFMDTO;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.unf.StartMyDayDTO;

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
	private DeliveryService deliveryService;
	private ScanService scanService;
	private HelperService helperService;
	private ContractService contractService;
	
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
	
	@AbsTransactional(doCommit = true)
	public long updatePackingNote(PersistentObject obj, boolean updateRouteControl)
			throws ServerArchipelException {
		PackingNote pn = (PackingNote) obj;
		Date prevDeliveryDate = pdPackingNote.getDeliveryDate(pn.getID());
		long prevRouteID = pdPackingNote.getRouteID(pn.getID());
		long prevDeliveryPointID = pdPackingNote.getDeliveryPointID(pn.getID());
		long routeID = pn.getRoute() == null ? 0 : pn.getRoute().getID();

		// Only a change of delivery date, route or delivery point moves the note to another stop,
		// so unchanged notes skip the route control work. A note without a route counts as route
		// 0.
		if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0 || prevRouteID != routeID
				|| prevDeliveryPointID != pn.getDeliveryPoint().getID()) {

			deliveryService.updateStopAndRouteControl(pn);

			// The route control the note used to belong to is recalculated so it no longer counts
			// this note; new notes (ID 0) and notes that had no route have no previous route
			// control.
			if (prevRouteID > 0 && pn.getID() > 0) {
				RouteControl rcPrev = pdRouteControl.getRouteControlForRouteAndDate(prevRouteID, prevDeliveryDate);
				if (rcPrev != null) {
					ArrayList<Long> rcForUpd = new ArrayList<Long>();
					rcForUpd.add(Long.valueOf(rcPrev.getID()));
					pdRouteControl.updatePackingStatusAfterPNProcessing(rcForUpd, pn.getID());
				}
			}
		}

		if (pn.getNoteNumber() <= 0) {
	        // With the internal calculation module, a note that gets its first number also gets
	        // stop and route control set, even when date, route and point did not change.
	        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) { 
	        	deliveryService.updateStopAndRouteControl(pn);
			}
			 long noteNumber = pdPackingNote.getNoteNumber(pn.getProcessBU().getCode());
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
				// The bag tag key is the note number followed by "00", so the tag stored under the
				// old number is loaded and saved again under the new one; e.g. note 0 gives key
				// "000", new number 5123 gives "512300".
				BagTag bagTag = (BagTag) getBagTag(pn.getNoteNumber() + "00");
				pdBagTag.loadInfo(bagTag);
				bagTag.setPrimaryID(noteNumber + "00");
				pdBagTag.store(bagTag);
			}
			// This must run before setNoteNumber, since it still needs the old number to find the
			// bundles to move.
			pdUniqueBundle.updateDeliveryNoteNumberOnUniqueBundles(pn.getNoteNumber(), noteNumber);
			pn.setNoteNumber(noteNumber);
		} else {
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
				if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
					pdBagTag.updateBagTagsDeliveryDate(pn);
				}
			}
		}

		// A note with no process business unit takes the session's current unit before it is
		// stored.
		if (pn.getProcessBU() == null) {
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}
		if (pn.getOrigin() == 16) {
			pdPackingNote.updateLinkedNotes(pn);
		}
		deliveryService.loadNoChargeGDDeliveryForPool(pn.getAllPackingNoteLines());
		pdPackingNote.store(pn);

		/* multi customer packingnote */
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)) {
			// The lines are copied onto the bulk note only when it has no line yet for the same
			// product and size, so saving a customer note again does not duplicate bulk lines.
			// Notes of origin 16 are left out here because their linked notes were updated before
			// store.
			if (pn.getBulkPackingNoteID() > 0 && pn.getOrigin() != 16) {
				List<PackingNoteLine> lines = pn.getAllPackingNoteLines();
				for (PackingNoteLine pnl : lines) {
					PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
					pnlCopy.setPackingNote(new PackingNote(pn.getBulkPackingNoteID()));
					long pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getBulkPackingNoteID(), pnl.getProduct().getID(),
							pnl.getSizeDefinition().getID());
					if (pnlID < 1) {
						pdPackingNoteLine.create(pnlCopy);
					}
				}
				pdPackingNote.updateCustomerPN(pn);
			}
		}

		// Packing status is recalculated only for notes in status 20 or 40, and only when the
		// caller asks for it.
		if (updateRouteControl && pn.getRouteControl() != null && pn.getStatus() != null
				&& ("40".equals(pn.getStatus().getCode())
						|| "20".equals(pn.getStatus().getCode()))) {
			pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
		}
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
			// Container rent and delivery charges follow the note's delivery date, so they are
			// moved only when that date changed; the previous date identifies the records to move.
			if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
				if(pn.getAllPNContainers() != null && !pn.getAllPNContainers().isEmpty()) {
					// Containers without a container object are skipped, and nothing is updated
					// when none is left.
					List<PackingNoteContainer> packingNoteContainer = pn.getAllPNContainers().stream().filter(p -> p.getContainer() != null).collect(Collectors.toList());
					List<Long> packingNoteContainerIDList = packingNoteContainer.stream().map(PackingNoteContainer::getContainer).map(PersistentObject::getID)
							.collect(Collectors.toList());
					if(!packingNoteContainerIDList.isEmpty()) {
						pdContainerRent.updateContainerRentDeliveryDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate, pn.getDistributionPoint().getID());
						pdContainerCharge.updateContainerDeliveryChargeCreatedDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate,pn.getDistributionPoint().getID());
				    }
				  }
			}
		}

		// Returns the note number, which may have just been assigned above.
		return pn.getNoteNumber();
	}

	/**
	 * Cancels every packing note that matches the selection, one note at a time, and reports
	 * progress and errors through the callback. A note that fails is reported and skipped, and the
	 * others are still cancelled. selectionOn 1 to 4 picks which extra range applies; -1 for a
	 * route, customer or distribution point limit and 0 for a note number limit mean no limit.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate,
			String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo,
			long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode,
			boolean bStandardPN, boolean bCleanReturnNotes, boolean bDeliveryNotesInPrg, boolean restoreDV,
			long businessunitID) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		java.sql.Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		List<PackingNote> packingNotes = null;
		int nrRecords = 0;
		try {
			proxyPL.startProcess();
			// Start message
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Canceling"));
			proxyPL.setMessage(" ");
			// main part
			List<RouteControl> routeControls = new ArrayList<>();
			// This block only writes the chosen selection to the progress log. The real filter is
			// built further down.
			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				if (minRouteNo != -1L) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1L) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}

			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}

				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);

				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1L) {
					proxyPL.setMessage(
							getResourceBundle().getString(" proxyPL_Message16") + " " + String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1L) {
					proxyPL.setMessage(
							getResourceBundle().getString(" proxyPL_Message17") + " " + String.valueOf(maxDistributionPointNo));
				}
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}

			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			if (bStandardPN) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message23"));
			}
			if (bCleanReturnNotes) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message24"));
			}
			if (bDeliveryNotesInPrg) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message25_1"));
			}
			if (!restoreDV) {

				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message26"));
			} else {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message27"));
			}

			proxyPL.setMessage(" ");

			// selection criteria for the packing notes to cancel
			SelectionCriteria sc = new SelectionCriteria();

			// Without a maximum date only notes for the exact delivery date are cancelled;
			// otherwise the range includes both dates.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate,
						9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate,
						9);
			}

			if (minNoteNo != 0) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo),
						9);
			}

			if (maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo),
						9);
			}

			// Status filter: in progress only gives status 20, standard or clean return only gives
			// status 10, and both together give the range 10 to 20. If all three flags are off,
			// the status is not filtered.
			if (bDeliveryNotesInPrg && !bStandardPN && !bCleanReturnNotes) {
				sc.addCondition("statuscode", 1, "20",
						9);
			}

			if ((bStandardPN || bCleanReturnNotes) && !bDeliveryNotesInPrg) {
				sc.addCondition("statuscode", 1, "10",
						9);
			}

			if (bDeliveryNotesInPrg && (bStandardPN || bCleanReturnNotes)) {
				sc.addCondition("statuscode", 4, "10",
						9);
				sc.addCondition("statuscode", 5,
						"20", 9);
			}

			// If both standard and clean return notes are chosen, the clean return flag is not
			// filtered.
			if (!bCleanReturnNotes && bStandardPN) {
				sc.addCondition("cleanreturn", 1, "N",
						9);
			}

			if (bCleanReturnNotes && !bStandardPN) {
				sc.addCondition("cleanreturn", 1, "Y",
						9);
			}

			sc.addCondition("statustype", 1, "PN", 9);

			if (selectionOn == 2) {
				if (minRouteNo != -1L) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo),
							9);
				}

				if (maxRouteNo != -1L) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo),
							9);
				}
			}

			if (selectionOn == 3) {
				if (minCustomerNo != -1L) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}

				if (maxCustomerNo != -1L) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				}

				if (minDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 4,
							Long.valueOf(minDistributionPointNo), 9);
				}

				if (maxDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 5,
							Long.valueOf(maxDistributionPointNo), 9);
				}
			}

			// Any failure to load the notes or to find status 40 stops the run before anything is
			// cancelled.
			long statusId = 0;
			try {
				packingNotes = pdPackingNote.getCollectionForCancel(sc, true);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}
			try {
				statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE",
						"PN", "CODE", "40");
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message101"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}

			if (packingNotes == null || packingNotes.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
				proxyPL.endProcess(getSession());
				return;
			}

			StringBuilder result = new StringBuilder("-");

			// Builds a 90 character separator line for the progress log.
			while (result.length() < 90) {
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "-" });
			}
			String line = result.toString();

			proxyPL.setMessage(line);
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message103"));
			proxyPL.setMessage(line);

			Iterator<PackingNote> it = packingNotes.iterator();
			while (it.hasNext()) {
				PackingNote pn = it.next();
				List pnlArray = pdPackingNoteLine.loadAll(pn.getID());
				try {
					boolean isPNAlreadyInvoiced = false;
					// Notes with any invoiced line are reported and skipped. Notes that fail
					// checkPackingNote are skipped without a message.
					if (pnlArray != null && !pnlArray.isEmpty()) {
						isPNAlreadyInvoiced = Main.getBean(DeliveryNoteCancelLinesProcessing.class)
								.existsAnyPackingNoteLineInvoiced(pnlArray);
					}
					if (isPNAlreadyInvoiced) {
						proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber()
								+ " " + getResourceBundle().getString("msgPackingnote_already_invoiced"));
					}
					if (isPNAlreadyInvoiced || !deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,
							minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID)) {
						continue;
					}
					// A note that is open on another workstation is not touched. This check
					// applies only when both the note's workstation and the session workstation
					// are known.
					if (pn.getInProcessAtWorkStation() != null && getSession().getWorkstation() != null
							&& pn.getInProcessAtWorkStation().getID() != getSession().getWorkstationID()) {
						proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber()
								+ " " + getResourceBundle().getString("msgPNProcessByAnotherWS"));
						continue;
					}

				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					continue;
				}
				try {


					Main.getBean(DeliveryNoteCanceller.class).cancel(proxyPL, pn, statusId, restoreDV);
					if (pnlArray != null) {
						Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pnlArray);
					}
					// Route controls are collected without duplicates and recalculated once after
					// the loop instead of once per note.
					if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
						routeControls.add(pn.getRouteControl());
					}
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancell") + " " + pn.getNoteNumber());
					ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancell"));
				}
				// The count includes notes whose cancellation failed. Skipped notes are not
				// counted.
				nrRecords++;
			}
			for (RouteControl rc : routeControls) {
				pdRouteControl.updateRouteControlPackingStatus(rc);
			}

			proxyPL.setMessage(line);
			proxyPL.setMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_Message111"));

		} catch (ProcessCancelledException pce) {
			proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * reprint packing notes
	 *
	 * @param selectionOn             : 1 = on date, 2 = on date and route, 3 on
	 *                                date and customer, 4 on date and delivery
	 *                                notes
	 * @param lmaxDeliveryDate        soms null after conversion
	 * @param minDepotCode            <= depotCode
	 * @param maxDepotCode            >= depotCode
	 * @param minRouteNo              soms -1
	 * @param maxRouteNo              soms -1
	 * @param minCustomerNo           soms -1
	 * @param maxCustomerNo           soms -1
	 * @param minDepartmentCode       <= departmentCode
	 * @param maxDepartmentCode       >= departmentCode
	 * @param minDistributionPointNo  soms -1
	 * @param maxDistributionPointNo  soms -1
	 * @param minNoteNo               soms 0
	 * @param maxNoteNo               soms 0
	 * @param minPackDepCode          <= packDepCode
	 * @param maxPackDepCode          >= packDepCode
	 * @return the checked packing notes, or null when nothing was found or the
	 *         process was cancelled
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> reprintPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate,
																							 long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo,
																							 long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
																							 long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
																							 long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode,
																							 boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID)
			throws ServerArchipelException {
		// lmaxDeliveryDate may convert to null. That null is the signal used throughout this
		// method for a single-day selection instead of a date interval.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);
		List<PackingNote> returnPackingNotes = new ArrayList<>(); // empty when no note passes the check
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> packingNotes = null;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Reprint"));
			proxyPL.setMessage(" ");
			// The messages below only echo the chosen selection to the progress listener. The
			// SelectionCriteria built after them is what filters the notes, so a change to the
			// filtering must be made in both places to keep the log accurate.
			if (selectionOn == 1) { // on date
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (selectionOn == 2) { // on date and route
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				if (minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if (selectionOn == 3) { // on date and customer
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " "
							+ String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " "
							+ String.valueOf(maxDistributionPointNo));
				}
			}
			if (selectionOn == 4) { // on date and delivery-notes
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// The note number range is reported and applied for every selection mode, not only for
			// selection 4.
			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}
			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			// With no maximum date, the query matches the single delivery date. With a maximum
			// date, the two conditions with codes 4 and 5 bound the interval from deliveryDate up
			// to maxDeliveryDate.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else { // interval
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			// A note number of 0 means no bound on that side, so either end of the note range can
			// be left open. For example, minNoteNo 100 with maxNoteNo 0 sets only the lower bound.
			if (minNoteNo != 0) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			// Only packing notes with status type "PN" and status code "10" are fetched at first.
			// Status "20" is added further on, and only when alsoReprintInProgress is set.
			sc.addCondition("statustype", 1, "PN", 9);
			sc.addCondition("statuscode", 1, "10", 9);
			// Route bounds are used only for selection 2, and customer and distribution point
			// bounds only for selection 3. Values given for other modes are ignored, and -1 leaves
			// that side of the range open.
			if (selectionOn == 2) { // by route
				if (minRouteNo != -1) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				}
				if (maxRouteNo != -1) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			if (selectionOn == 3) { // by customer
				if (minCustomerNo != -1) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				}
				if (minDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(minDistributionPointNo),
							9);
				}
				if (maxDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// Cancellation is checked before and after each fetch and once per note. Each check
			// throws ProcessCancelledException, so every cancel ends in the same catch, which ends
			// the progress and returns null.
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			try {
				// If this fetch throws, the listener is ended with the session and null is
				// returned at once. Callers cannot tell that outcome apart from an empty
				// selection.
				packingNotes = pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			if (alsoReprintInProgress) {
				List<PackingNote> additPackingNotes = null;
				// The query is reused for the second fetch, so only the status code changes here;
				// every other condition set above stays the same, and notes with status "10" and
				// "20" end up in one list.
				sc.removeCondition("statuscode", 1, "10", 9);
				sc.addCondition("statuscode", 1, "20", 9);
				try {
					additPackingNotes = pdPackingNote.getCollectionForCancel(sc, false);
					if (additPackingNotes != null && !additPackingNotes.isEmpty()) {
						// The extra notes are added after the first batch, so notes with status
						// "10" are checked and returned before notes with status "20".
						packingNotes.addAll(additPackingNotes);
					}
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// An empty fetch returns null, not the empty returnPackingNotes list. An empty list
			// comes back only when notes were found but none passed checkPackingNote.
			if ((packingNotes == null) || (packingNotes.isEmpty())) {
				return null;
			}
			PackingNote pn;
			for (Iterator<PackingNote> it = packingNotes.iterator(); it.hasNext();) {
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				pn = it.next();
				try {
					// The depot, department and pack department ranges are never put into the
					// query. They are applied per note by checkPackingNote, which also receives
					// selectionOn, so it decides which of those ranges count for each mode.
					if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,minDepartmentCode, maxDepartmentCode, minPackDepCode,maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					// A note whose check throws is handled and skipped, and the loop goes on. One
					// bad note does not stop the rest from being returned.
					ExceptionHandlerServer.handle(e);
				}
			}

		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}

		return returnPackingNotes;
	}

	/**
	 * reprint deliveryNotes
	 *
	 * @param selectionOn             : 1 = on date, 2 = on date and route, 3 on
	 *                                date and customer, 4 on date and delivery
	 *                                notes, 5 = on date and route without depot
	 *                                codes
	 * @param lmaxDeliveryDate        soms null after conversion
	 * @param minDepotCode            <= depotCode
	 * @param maxDepotCode            >= depotCode
	 * @param minRouteNo              soms -1
	 * @param maxRouteNo              soms -1
	 * @param minCustomerNo           soms -1
	 * @param maxCustomerNo           soms -1
	 * @param minDepartmentCode       <= departmentCode
	 * @param maxDepartmentCode       >= departmentCode
	 * @param minDistributionPointNo  soms -1
	 * @param maxDistributionPointNo  soms -1
	 * @param minNoteNo               soms 0
	 * @param maxNoteNo               soms 0
	 * @param minPackDepCode          <= packDepCode
	 * @param maxPackDepCode          >= packDepCode
	 * @return the checked packing notes, or null when nothing was found or the
	 *         process was cancelled
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> reprintDeliveryNotes(CallbackObject progress, int selectionOn, long ldeliveryDate,
																								long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo,
																								long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
																								long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
																								long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode,
																								boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);

		List<PackingNote> returnPackingNotes = new ArrayList<>(); // empty when no note passes the check
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> packingNotes = null;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");
			if (selectionOn == 1) { // on date
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// Selection 5 filters on route just like selection 2, but depot codes are not reported
			// for it. They are still passed on to checkPackingNote together with selectionOn.
			if ((selectionOn == 2) || (selectionOn == 5)) { // on date and route
				proxyPL.setMessage(selectionOn == 2 ? getResourceBundle().getString("proxyPL_Message6")
						: getResourceBundle().getString("proxyPL_ReprintDeliveryNoteSelectionRoute"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				if (selectionOn == 2) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				}
				if (minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if (selectionOn == 3) { // on date and customer
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " "
							+ String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " "
							+ String.valueOf(maxDistributionPointNo));
				}
			}

			if (selectionOn == 4) { // on date and delivery-notes
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}
			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else { // interval
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if (minNoteNo != 0) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			sc.addCondition("statustype", 1, "PN", 9);
			// Delivery notes are fetched with status code "30" only. There is no option to also
			// include notes in progress, unlike the packing note reprint.
			sc.addCondition("statuscode", 1, "30", 9);
			if ((selectionOn == 2) || (selectionOn == 5)) { // by route
				if (minRouteNo != -1) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				}
				if (maxRouteNo != -1) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			if (selectionOn == 3) { // by customer
				if (minCustomerNo != -1) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				}
				if (minDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(minDistributionPointNo),
							9);
				}
				if (maxDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// Unlike the packing note reprint, this query is limited to the given business unit
			// and also filters on origin against 3.
			sc.addCondition("processBU", 1, Long.valueOf(businessunitID), 9);
			sc.addCondition("origin", 2, Long.valueOf(3L), 9);

			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			try {
				packingNotes = pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// As in reprintPackingNotes, an empty fetch gives null, and a non-empty fetch where
			// every note fails the check gives an empty list.
			if ((packingNotes == null) || (packingNotes.isEmpty())) {
				return null;
			}
			PackingNote pn;
			for (Iterator<PackingNote> it = packingNotes.iterator(); it.hasNext();) {
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				pn = it.next();
				try {
					if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,minDepartmentCode, maxDepartmentCode, minPackDepCode,maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}

		return returnPackingNotes;
	}

	/**
	 * Only converts the long date and passes it on. The origin and the three status flags go to
	 * the data layer unchanged.
	 */
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled,
																								 long ldeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdPackingNote.isAnyBulkOrBinForCleanUp(origin, processed, inProgress, cancelled, deliveryDate);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress,
			boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin)
			throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		List<PackingNote> packingNotes = null;
		SelectionCriteria sc = new SelectionCriteria();
		// number = bulk id whose processing was cancelled (-999 = none), number2 = deleted count
		// starting at 0. Both are threaded through every cleanUpDeliveryNote call.
		TwoNumbersDTO information = new TwoNumbersDTO(-1, -999L, 0, "");

		try {

			proxyPL.startProcess();

			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " "
					+ this.getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " "
					+ this.getResourceBundle().getString("started_Clean_Up"));

			proxyPL.setMessage(" ");

			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message31") + " "
					+ (processed ? this.getResourceBundle().getString(" proxyPL_Message32") : "") + " "
					+ (inProgress ? this.getResourceBundle().getString(" proxyPL_Message33") : "") + " "
					+ (cancelled ? this.getResourceBundle().getString(" proxyPL_Message34") : ""));

			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);

			proxyPL.setMessage(" ");

			try {
				packingNotes = pdPackingNote.getCollectionForCleanUp(processed, inProgress, cancelled, deliveryDate,
						deleteBulk, deleteBin);
			} catch (Exception e) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message100"));
				proxyPL.endProcess(this.getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}

			if (packingNotes == null || packingNotes.isEmpty()) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message102"));
				proxyPL.endProcess(this.getSession());
				return;
			}

			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message115"));
			proxyPL.setMessage("--------------------------------------------------");

			Iterator<PackingNote> it = packingNotes.iterator();

			// -999 is the "no bulk note" sentinel used throughout this class.
			long prevBulkID = -999L;

			boolean commit = false;
			while (it.hasNext()) {

				PackingNote pn = it.next();

				// Commit if the note has no bulk note (-999), or if its bulk id differs from the
				// previous note's non-sentinel bulk id. Other notes run in the caller's
				// transaction. The first note of a bulk group directly after a standalone note
				// does not commit, because prevBulkID is -999 then.
				commit = pn.getBulkPackingNoteID() == -999L
						|| (pn.getBulkPackingNoteID() != -999L
								&& prevBulkID != -999L
								&& prevBulkID != pn.getBulkPackingNoteID());

				prevBulkID = pn.getBulkPackingNoteID();

				if (commit) {
					// Called through the proxy so the doCommit annotation on
					// cleanUpDeliveryNoteWithCommit takes effect; a plain this-call would not pass
					// through it.
					information = runThroughProxy(this).cleanUpDeliveryNoteWithCommit(pn, information, proxyPL, sc);
				} else {
					information = cleanUpDeliveryNote(pn, information, proxyPL, sc);
				}
			}

			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(information.getNumber2() + " " + this.getResourceBundle().getString(" proxyPL_Message36"));

		} catch (ProcessCancelledException pce) {
			proxyPL.setCancelledMessage(
					information.getNumber2() + " " + getResourceBundle().getString("proxyPL_CancelledMessage1"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			proxyPL.endProcess(this.getSession());
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public TwoNumbersDTO cleanUpDeliveryNoteWithCommit(PackingNote pn, TwoNumbersDTO information,
			ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException {

		return cleanUpDeliveryNote(pn, information, proxyPL, sc);
	}

	// information carries the bulk note id whose processing was cancelled (number) and the deleted count (number2)
	public TwoNumbersDTO cleanUpDeliveryNote(PackingNote pn, TwoNumbersDTO information,
			ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException {

		List<DeliveryVariations> deliveryVariations;
		// The values are copied out and a new DTO is returned, so the caller must always use the
		// returned object.
		long processCancelledForBulkID = information.getNumber();
		int deleted = (int) information.getNumber2();

		// A cancellation seen inside a bulk group lets the remaining notes of that same bulk id
		// finish. The first note of any other group then aborts the whole run.
		if (processCancelledForBulkID != -999L
				&& pn.getBulkPackingNoteID() != processCancelledForBulkID) {
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message153"));
			throw new ProcessCancelledException();
		}

		// Notes with outstanding straight-even-return records are skipped, are not counted as
		// deleted, and keep the cancellation state.
		if (pdStraightEvenReturn.checkForOutstandingRecords(pn.getID())) {
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber()
					+ " " + this.getResourceBundle().getString("proxyPL_Message144"));
			return new TwoNumbersDTO(-1, processCancelledForBulkID, deleted, "");
		}

		// Notes currently being loaded into a truck are skipped in the same way.
		if (pdPackingNote.isPackingNoteBeingLoadedInTruck(pn.getID())) {
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber()
					+ " " + this.getResourceBundle().getString("proxyPL_Message160"));
			return new TwoNumbersDTO(-1, processCancelledForBulkID, deleted, "");
		}

		sc.resetConditions();
		// The first pass handles variations caused by this note. The second pass, further on,
		// handles those belonging to it.
		sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);

		deliveryVariations = null;
		try {
			deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
		} catch (Exception e) {
			try {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			// A failed lookup leaves deliveryVariations null, so that pass does nothing and
			// cleanup continues.
			ExceptionHandlerServer.handle(e);
		}

		if (deliveryVariations != null) {
			Iterator<DeliveryVariations> it = deliveryVariations.iterator();
			while (it.hasNext()) {
				DeliveryVariations dv = it.next();
				// The cause-note link is cleared before the update, so the variation no longer
				// refers to the note about to be removed.
				dv.setCauseNote(null);
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv, true);
			}
		}

		sc.resetConditions();
		sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);

		deliveryVariations = null;
		try {
			deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
		} catch (Exception e) {
			try {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			ExceptionHandlerServer.handle(e);
		}

		if (deliveryVariations != null) {
			Iterator<DeliveryVariations> it = deliveryVariations.iterator();
			while (it.hasNext()) {
				DeliveryVariations dv = it.next();
				// RQA is updated while the variation still exists, then the variation is removed.
				deliveryService.updateRQA(dv.getID());
				pdDeliveryVariations.remove(dv.getID());
			}
		}

		// Straight-even-return records are updated before the note row is deleted.
		pdStraightEvenReturn.updateRecordsForDeletedPackingNote(pn.getID());

		if (pn.getBulkPackingNoteID() != -999L) {
			try {
				// The link to the bulk note is cleared before the note is removed.
				pdPackingNote.setToNullBulkPackingNote(pn);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		try {
			// Scans are removed before the note itself. A failure here is reported but does not
			// stop the delete attempt.
			pdDeliveryScan.removeAllForPackingNote(pn.getID());
		} catch (Exception e) {
			try {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			ExceptionHandlerServer.handle(e);
		}

		try {
			pdPackingNote.remove(pn.getID(), false);
			// Counted only after a successful remove. A NoDataFoundException (note already gone)
			// is ignored and not counted.
			deleted++;
			try {
				proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + pn.getDeliveryDate());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
		} catch (NoDataFoundException ne) {
			// do nothing
		} catch (Exception e) {

			try {
				proxyPL.setErrorMessage(this.getResourceBundle().getString("proxyPL_Message142") + " "
						+ pn.getNoteNumber() + " " + e.getMessage());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			ExceptionHandlerServer.handle(e);
		}
		return new TwoNumbersDTO(-1, processCancelledForBulkID, deleted, "");
	}

	@Override
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {

		return pdPackingNote.getNextNoteNumber(noteNumber, plantDepartmentID);
	}

	@Override
	public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID)
			throws ServerArchipelException {

		Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public long calculateDeliveryDateForOutscanSortBatch(long batchID, long customerID, long departmentID)
			throws ServerArchipelException {

		Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);

		if (date == null) {
			// With no planned date on the batch, this falls back to the customer's next route-stop
			// delivery date from today.
			date = contractService.getNextDeliveryDateWithRouteStop(Date.valueOf(LocalDate.now()), customerID, -1L, 0,
					true, -1L);
		}

		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {

		Date date = pdUniqueItem.getPlannedDeliveryDate(uniqueItemID);
		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public List getDynamicCollectionForSearchField(SelectionCriteria sc, List<String> possibleStatuses,
			List<Integer> possibleOrigins) throws ServerArchipelException {
		return pdPackingNote.getDynamicCollectionForSearchField(sc, possibleStatuses, possibleOrigins);
	}

	@Override
	public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException {
		return pdPackingNote.hasLines(idPackingNote);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException {

		long id = 0;
		try {
			// Optimistic check on the parent note. A changed record is rethrown with the "locked"
			// message, keeping the original as the cause.
			pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"), ex);
		}

		PackingNoteLine pnl = (PackingNoteLine) obj;
		// Lines added here always get put-up type 1.
		pnl.setPutUpType(1);

		// Product info is loaded before the delivery-scheme lines are built from it.
		pdProduct.loadInfo(pnl.getProduct());

		deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
		deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pnl.getPackingNote());
		id = pdPackingNoteLine.create(pnl);

		// create PackingNoteLine for bulkPackingNoteID also

		if (pdPackingNote.isLinkedToCustomerPackingNote(pnl.getPackingNote().getID())) {

			// If the note is linked to a customer packing note, the line is mirrored on its bulk
			// note. When the bulk note already has a line for the same product and size, its
			// delivered quantity is updated instead of adding a duplicate.
			PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
			pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));

			long pnlID = pdPackingNoteLine.getPackingNoteLine(pnl.getPackingNote().getBulkPackingNoteID(),
					pnl.getProduct().getID(), pnl.getSizeDefinition().getID());

			if (pnlID > 0L) {
				pdPackingNoteLine.updateDeliveredQty(pnl.getDeliveredCogQty() <= 0, pnl.getDeliveredAmount(), pnlID,
						true);
			} else
				pdPackingNoteLine.create(pnlCopy);
		}

		return id;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException {

		try {
			pdPackingNote.checkTimestamp(obj.getPackingNote());
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"), ex);
		}

		pdPackingNoteLine.store(obj);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException {

		try {
			pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"), ex);
		}

		PackingNoteLine pnl = (PackingNoteLine) obj;
		PackingNote pn = pnl.getPackingNote();
		// Applies only with the customer-packing-note module, for a note that belongs to a
		// different bulk note. The line is reloaded before removal so updateCustomerPNline
		// receives full data. The original note is then set back on the line.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)
				&& pn.getBulkPackingNoteID() > 0L
				&& pn.getBulkPackingNoteID() != pn.getID()) {

			pdPackingNoteLine.loadInfo(pnl);
			pnl.setPackingNote(pn);
		}

		pdPackingNoteLine.remove(obj.getID());

		// The same condition as above, so the customer-note line is adjusted only when it was
		// loaded.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)
				&& pn.getBulkPackingNoteID() > 0L
				&& pn.getBulkPackingNoteID() != pn.getID()) {

			pdPackingNoteLine.updateCustomerPNline(pnl);
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID,
			long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract,
			Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,
			boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException {

		boolean hasInternalCalcAndOverAllUniqueID = false;
		// Passed down as a single flag; true only when the internal-calc module is present and the
		// database uses overall unique garment ids.
		hasInternalCalcAndOverAllUniqueID = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
				&& databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

		return deliveryService.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID,
				sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSDateUtils.fromLongToDate(deliveryDate),
				origin, processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA,
				correctionReasonCodeID, hasInternalCalcAndOverAllUniqueID);
	}

	@Override
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {

		return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(packingNoteLineID);
	}

	@Override
	public boolean existOtherPNNotCompleted(long packingNoteID, String pnReferenceNumber)
			throws ServerArchipelException {
		return pdPackingNote.existOtherPNNotCompleted(packingNoteID, null, pnReferenceNumber);
	}

	@Override
	public int getAllDeliveryVariationsProductSum(long date, long customerId, long departmentId, long routeId,
			long productId) throws ServerArchipelException {
		return pdDeliveryVariations.getAllDeliveryVariationsProductSum(ABSDateUtils.fromLongToDate(date), customerId,
				departmentId, routeId, productId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customerId, boolean checkLoan)
			throws ServerArchipelException {

		if (checkLoan) {

			DeliveryVariations dv = obj;

			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dv.getDeliveryDate(),
					customerId, dv.getProduct().getID(), dv.getSizeDefinition().getID(),
					dv.getFinishingMethod().getID());

			// No product-list entry for this customer, product, size and finishing on the delivery
			// date means the delivered quantity is booked as an unrelated loan. All return and
			// billed-for-loss quantities start at 0.
			if (plpc == null) {
				UnrelatedLoan ul = new UnrelatedLoan();
				ul.setCustomer(new Customer(customerId));
				ul.setProduct(dv.getProduct());
				ul.setSizeDefinition(dv.getSizeDefinition());
				ul.setStartDate(dv.getDeliveryDate());
				ul.setReferenceNumber(dv.getReference());
				ul.setDeliveredQty(dv.getAmount());
				ul.setExpectedReturnDate(dv.getEndDate());
				ul.setReturnedQty(0);
				ul.setCorrectedReturnedQty(0);
				ul.setBilledForLossQty(0);
				ul.setPackingNoteLineID(null);
				pdUnrelatedLoan.create(ul);
			}
		}
		// The variation is created whether or not a loan was recorded.
		return pdDeliveryVariations.create(obj);
	}

	@Override
	public List<DeliveryVariations> addZeroLines(CallbackObject progressBar, DTOStandardDelivery dtoStandardDelivery,
			boolean isCalledFromDashboard) throws ServerArchipelException {
		return manualDeliveryVariationsService.addZeroLines(progressBar, dtoStandardDelivery, isCalledFromDashboard);
	}

	@Override
	public List<DeliveryVariations> copyDeliveryStandard(CallbackObject progress,
			DTOStandardDelivery dtoStandardDelivery, boolean isCalledFromDashboard) throws ServerArchipelException {
		return manualDeliveryVariationsService.copyDeliveryStandards(progress, dtoStandardDelivery,
				isCalledFromDashboard);
	}

	@Override
	public List<DeliveryVariations> addAverageOrders(CallbackObject progress, ManualDeliveryVariation dtoManualDV)
			throws ServerArchipelException {
		return manualDeliveryVariationsService.addAverageOrders(progress, dtoManualDV);
	}

  @AbsTransactional(doCommit = true)
  public void cleanUpDeliveryVariations(final CallbackObject progress, final long lfromDeliveryDate, final long ltoDeliveryDate,
          final long lfromCreationDate, final long ltoCreationDate, final long minCustomerNo, final long maxCustomerNo,
          final long minDepartmentCode, final long maxDepartmentCode, final long minDistributionPointNo,
          final long maxDistributionPointNo, final int status, final int quantity, final int type,
          final boolean origin1, final boolean origin2, final boolean origin3, final boolean origin4,
          final boolean origin5, final boolean origin6, final boolean origin7, final boolean origin8,
          final boolean origin9, final boolean origin10, final boolean origin14, final int action,
          final boolean onlyCurrentBUForDataHistory, final boolean onlyCurrentBUForCustomer, final boolean excludeRental)
          throws ServerArchipelException {
    // nrRecords stays 0 if the process is cancelled, because the service result is assigned only
    // when the call returns normally. The cancel message therefore reports 0.
    int nrRecords = 0;
    final Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
    final Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
    final Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
    final Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);
    final ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress,
            "CleanUpDeliveryVariations", "CleanUpDeliveryVariations", getSession(), true);
    try {
      proxyPL.startProcess();
      proxyPL.setMessage(
              Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                      + getSession().getSysUserProfile().getName() + " "
                      + getResourceBundle().getString("started_Clean_Up1"));
      proxyPL.setMessage(" ");
      if (onlyCurrentBUForDataHistory) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
      }
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " " + fromDeliveryDate.toString()
              + " " + getResourceBundle().getString("proxyPL_Message5") + " " + toDeliveryDate.toString());
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " " + fromCreationDate.toString()
              + " " + getResourceBundle().getString("proxyPL_Message5") + " " + toCreationDate.toString());
      // A bound of -1 means unbounded. For the log only, it is shown as 0 or 999999999. The
      // service receives the original -1.
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120") + " "
              + String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo) + " "
              + getResourceBundle().getString("proxyPL_Message5") + " "
              + String.valueOf(maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
              + (onlyCurrentBUForCustomer ? " " + getResourceBundle().getString("proxyPL_Message155") : ""));
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121") + " " + String.valueOf(minDepartmentCode)
              + " " + getResourceBundle().getString("proxyPL_Message5") + " " + String.valueOf(maxDepartmentCode));
      // As with customers, -1 is shown as 0 or 999999 here and is passed on unchanged.
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122") + " "
              + String.valueOf(minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " "
              + getResourceBundle().getString("proxyPL_Message5") + " "
              + String.valueOf(maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));
      // Only values 1 and 2 have their own message. Any other status, quantity or type is logged
      // with the catch-all text.
      if (status == 1) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
      } else if (status == 2) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
      } else {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
      }
      if (quantity == 1) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
      } else if (quantity == 2) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
      } else {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
      }
      if (type == 1) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
      } else if (type == 2) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
      } else {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));
      }
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132") + " "
              + (origin1 ? getResourceBundle().getString("proxyPL_Message133") : "") + " "
              + (origin2 ? getResourceBundle().getString("proxyPL_Message134") : "")
              + " "
              + (origin3 ? getResourceBundle().getString("proxyPL_Message135") : "")
              + (origin4 ? getResourceBundle().getString("packingnote") : "") + " "
              + (origin5 ? getResourceBundle().getString("deliverynote") : "")
              + " "
              + (origin6 ? getResourceBundle().getString("electronic_order") : "") + " "
              + (origin7 ? getResourceBundle().getString("replacement") : "") + " "
              + (origin8 ? getResourceBundle().getString("settlement") : "") + " "
              + (origin9 ? getResourceBundle().getString("lblShortage") : "") + " "
              + (origin10 ? getResourceBundle().getString("lblRejected") : "")
              + (origin14 ? getResourceBundle().getString("lblInscan") : ""));
      // This builds a separator line of 110 dashes, starting from one dash and appending until the
      // length reaches 110.
      final StringBuilder result = new StringBuilder("-");
      while (result.length() < 110) {
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "-" });
      }
      final String line = result.toString();
      proxyPL.setMessage(line);
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
      proxyPL.setMessage(line);
      nrRecords = deliveryService
              .cleanUpDeliveryVariationsProcess(proxyPL, lfromDeliveryDate, ltoDeliveryDate, lfromCreationDate,
                      ltoCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode,
                      minDistributionPointNo, maxDistributionPointNo, status, quantity, type, origin1, origin2,
                      origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10, origin14, action,
                      onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer, excludeRental);
    } catch (final ProcessCancelledException pce) {
      proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage100"));
    }
    finally {
      // endProcess always runs, whether the process completes, is cancelled or fails, so the
      // progress listener is closed. Exceptions other than ProcessCancelledException still
      // propagate after it.
      proxyPL.endProcess(getSession());
    }
  }

  @AbsTransactional(doCommit = true)
  public void processDeliveryNote(final PersistentObject pn, final Plant plant, final boolean correctionTicket, final boolean onSiteInventory)
      throws ServerArchipelException {
    // A null progress listener is passed, so this path reports no progress.
    deliveryService.processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
  }

  /**
   * Generate deliverynotes from scans; the batch flag is derived from the dialog code
   */
  @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
  public List generateDeliveryNotesFromDeliveryScans(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls,
                                                     final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints,
                                                     final long ldeliveryDate, final long plantDepartmentID, final List deliveryScans, final BatchJobContent bjc,
                                                     final String dialogCode, final long processingBusinessUnitId,
                                                     final long internalBusinessUnitId, final long internalPlantDepartmentId,
                                                     final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode,
                                                     final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL, final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final int noOfColli, final long cleanroomBatchID)
      throws ServerArchipelException {
    // A null dialogCode means false. Any other value is matched case-insensitively, so
    // "garmentdeliverynote" also selects batch mode.
    boolean fromBatchDeliveryNote = false;
    if (dialogCode != null) {
      fromBatchDeliveryNote = "GarmentDeliveryNote".equalsIgnoreCase(dialogCode);
    }
    // The call goes through the proxy instead of this, so the doCommit transaction on the full
    // overload applies. A direct self-call would bypass the Spring proxy and its annotation.
    return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
        fromBatchDeliveryNote, false, processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes,
        plantDepartmentSelection, deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);
  }
  /**
   * Generate deliveryNotes from scans with default values for the remaining options
   */
  @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
  public List generateDeliveryNotesFromDeliveryScans(final CallbackObject progress, final long employeeID,
                                                     final List routeControls, final List<CustomerLink> customers, final List<DepartmentLink> departments, final List distributionPoints,
                                                     final long ldeliveryDate, final long plantDepartmentID, final List deliveryScans, final BatchJobContent bjc, final boolean fromBatchDeliveryNote,
                                                     final boolean showAllInOutscanSort, final String dialogCode, final long processBU, final boolean finalizePackingNotes, final long cleanroomBatchID,
                                                     final long internalBusinessUnitId, final long internalPlantDepartmentId) throws ServerArchipelException {
    // Default values are filled in here: no delivery points to process, selection mode 1, plant
    // department selection 0, a reference date converted from null, no per-customer delivery
    // points, and 1 collo. showAllInOutscanSort is passed through, whereas the dialog-code
    // overload always passes false.
    return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
        fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, null, 1, finalizePackingNotes, 0, ABSDateUtils.fromDateToLong(null), null, 1, cleanroomBatchID);
  }

  @AbsTransactional(doCommit = true)
  public List generateDeliveryNotesFromDeliveryScans(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls,
                                                     final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints, final long ldeliveryDate,
                                                     final long plantDepartmentID, final List deliveryScans, final BatchJobContent bjc,
                                                     final boolean fromBatchDeliveryNote, final boolean showAllInOutscanSort, final long processBU,
                                                     final String dialogCode, final long internalBusinessUnitId, final long internalPlantDepartmentId,
                                                     final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode,
                                                     final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL, final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final int noOfColli, final long cleanroomBatchID)
      throws ServerArchipelException {
    final Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    final Date deliveryScansReferenceDate = ABSDateUtils.fromLongToDate(deliveryScansReferenceDateL);
    // Caching is started before the generation, so lookups during batch delivery-note creation use
    // the cache for GENERATE_BATCH_DELIVERYNOTES.
    Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);
    // ldeliveryDate and the reference date reach the service only as converted Dates. The long
    // forms are not passed on.
    return deliveryService.generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU,
        dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
        deliveryPointsPerCustomerId, noOfColli, deliveryDate, deliveryScansReferenceDate);
  }

  @AbsTransactional(doCommit = true)
  public DualListDTO generateDeliveryNotesFromDeliveryScansForGarmentBatch(final CallbackObject progress, final long employeeID,
                                                                           final List routeControls, final List<GarmentBatchCustDep> customerDepartments,
                                                                           final long plantDepartmentID, final BatchJobContent bjc,
                                                                           final boolean showAllInOutscanSort, final long processBU, final long internalBusinessUnitID,
                                                                           final long internalPlantDepartmentID) throws ServerArchipelException {
    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    List errors = null;
    List errorsPerBatch = null;
    List<CustomerLink> customers = null;
    List<DistributionPointLink> distributionPoints = null;
    List<DepartmentLink> departments = null;
    // distributionPointID is mandatory, so always has to be on one distributionpoint for all customers!
    // so we put a fictive distributionpoint number of -1 in this list
    distributionPoints = new ArrayList<DistributionPointLink>();
    // The -1 entry is always present, so the generator never receives an empty distribution point
    // list for any batch.
    distributionPoints.add(new DistributionPointLink(-1));
    customers = new ArrayList<CustomerLink>();
    departments = new ArrayList<DepartmentLink>();
    if (progress != null) {
      proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch",
          getSession());
    }
    try {
      if (progress != null) {
        proxyPL.startProcess();
      }
      // The generator is fetched from the bean context and initialized with empty properties once,
      // then shared by all batches in the loop.
      final DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
      dnp.initialize(new PropertiesChecked(null));
      for (int i = 0; i < customerDepartments.size(); i++) {
        final GarmentBatchCustDep batch = customerDepartments.get(i);
        // The customer and department lists are reused for every batch. They are cleared first so
        // one batch's customer or department never carries into the next.
        customers.clear();
        departments.clear();
        errorsPerBatch = new ArrayList();
        customers.add(new CustomerLink(batch.getCustomerID()));
        // a department that is not delivered on the batch date is left out
        if (batch.getDepartmentID() <= 0 || pdDepartment.isDepartmentDeliveredOnDate(batch.getDepartmentID(), batch.getDeliveryDate())) {
          departments.add(new DepartmentLink(batch.getDepartmentID()));
        }
        if (errors == null) {
          errors = new ArrayList();
        }
        final DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
        buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitID);
        final PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
        pnlpo.setProcessingPlantDepartmentID(plantDepartmentID)
            .setInternalPlantDepartmentId(internalPlantDepartmentID).setBjc(bjc)
            .setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);
        final DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
        po.setEmployeeID(employeeID).setDeliveryDate(batch.getDeliveryDate()).setBuDto(buDto);
        // The mode is read from the current session's workstation on every pass. A change to the
        // workstation setting during the loop would therefore apply to later batches.
        final int delNotePrintAndProcessing = ServerSessionMgr.getCurrentSession().getWorkstation()
            .getDelNotePrintAndProcessing();
        // packing notes are not finalized for print-and-processing modes 3, 4 and 7
        final boolean finalizePackingNotes = delNotePrintAndProcessing != 3 && delNotePrintAndProcessing != 4
            && delNotePrintAndProcessing != 7;
        errorsPerBatch = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments,
            distributionPoints, null, 1, finalizePackingNotes, 0, null, null, batch.getID(), null, null, po,
            pnlpo);
        // the first result holds the packing note of this batch
        if (!errorsPerBatch.isEmpty() && errorsPerBatch.get(0) instanceof PackingNote) {
          batch.setPackingNoteNumber(new DTONumberBoolean(-1, ((PackingNote) errorsPerBatch.get(0)).getNoteNumber(), false));
        }
        errors.addAll(errorsPerBatch);
      }
      // The delivery-note count counts only PackingNote entries. Error strings and other objects
      // in the same list are skipped, so nrDN can be lower than errors.size().
      final Iterator it = errors.iterator();
      int nrDN = 0;
      while (it.hasNext()) {
        final Object obj = it.next();
        if (obj instanceof PackingNote) {
          nrDN++;
        }
      }
      if (proxyPL != null) {
        proxyPL.setMessage("   ");
        proxyPL.setMessage(getResourceBundle().getString("msgTotalOf") + " " + nrDN + " "
            + getResourceBundle().getString("msgDeliverynotesCreated"));
      }
    } catch (final Exception e) {
      if (proxyPL != null) {
        proxyPL.setMessage("Error: " + e.getMessage());
      }
      // errors is only created inside the loop. It can still be null here if the failure came
      // before the first batch or the batch list was empty.
      if (errors == null) {
        errors = new ArrayList();
      }
      errors.add("Error: " + e.getMessage());
      ExceptionHandlerServer.handle(e);
    } finally {
      // proxyPL exists only when progress was given, so this check mirrors the one at creation.
      // Without it, a null progress would cause a NullPointerException in finally.
      if (progress != null) {
        proxyPL.endProcess(getSession());
      }
    }
    // If customerDepartments is empty and nothing fails, errors stays null and is passed on as
    // null.
    return new DualListDTO(-1, errors, customerDepartments);
  }

  @AbsTransactional(doCommit = true)
  public List<RouteStop> getStopListOfCustomerAndDeliveryPoint(final long processingBusinessUnitId, long routeId, final long customerId, final long dateL, final long deliverypointId)
      throws ServerArchipelException {
    Date date = ABSDateUtils.fromLongToDate(dateL);
    // The stop list is keyed by plant, so the business unit is resolved to its plant first.
    long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);
    return pdStop.getStopListOfCustomerAndDeliveryPoint(processingPlantID, routeId, customerId, date, deliverypointId);
  }
	
	
	public List<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, List routeControls, List<CustomerLink> customers, List<DepartmentLink> departments,  List distributionPoints, long processingBusinessUnitId, long internalBusinessUnitId, PlantDepartment processingPlantDepartment, Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException{

		List<PackingNote> data = null;
		
		// Falls back to the current session when no processing business unit is given (id <= 0).
		Session dummySession = getSession();
		if (processingBusinessUnitId > 0){
			dummySession =  deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);  
		} 
		
		
		DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
		
		PropertiesChecked dnpProp = new PropertiesChecked(null);
		// The dialog code selects the generator's behaviour for completeness-check scans; it must
		// match the code the generator expects.
		dnpProp.setProperty("dialogCode", "ComplenenessCheckScansAndCounts");
		
		dnp.initialize(dnpProp);
		
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		
		CustomerLink cust = null;
		RouteControl rcOrig  = null;
		List<DistributionPoint> distributionPointsList = null;
		
		PackingNote pn = null;
		

	    long distributionPointID = -1;
	    long delPointID = -1;
	    DistributionPoint distribPoint = null;
	    long packingNoteId = -1;
	    
		Iterator itCust = null;
		Iterator<DistributionPoint> itDip2 = null ;
		Customer customer = null;
		Iterator itRC = routeControls.iterator();
		
		while (itRC.hasNext()) {
			rcOrig = (RouteControl) itRC.next();
			long routeControlID = rcOrig.getID();
			itCust =  customers.iterator(); 
			while(itCust.hasNext()) {
				cust = (CustomerLink) itCust.next();
				
				// Every route control is combined with every customer, so a distribution point on
				// several routes can appear more than once in the result.
				distributionPointsList = dnp.getDistinctDistributionPoints(cust.getID(), deliveryDate, routeControlID, customerDeliverypointsToBeProcessed, departments, distributionPoints, processingBusinessUnitId);
				
				// Customers with no distribution points for this route and date add nothing.
				if (distributionPointsList == null ||  distributionPointsList.isEmpty() == true) {
					continue;
				}
				
			    // transfer CustomerLink to Customer 
			    customer = new Customer(cust.getID());
			    customer .setNumber(cust.getCustomerNumber());
			    customer .setName(cust.getName());
				
				itDip2 = distributionPointsList.iterator();
				while (itDip2.hasNext()) {
					distribPoint = itDip2.next();
					distributionPointID = distribPoint.getID();
					
					distributionPointID = distribPoint.getID();
					
					// -1 stands for "no delivery point" when the distribution point has none.
					delPointID = distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1; 
					// An id > 0 means a packing note is already in progress for this point;
					// otherwise a placeholder is returned.
					packingNoteId = pdPackingNote.getPackingNoteInProgress(distributionPointID, delPointID, processingBusinessUnitId,  deliveryDate, processingPlantDepartment.getID(), internalBusinessUnitId, true);
					if ( packingNoteId > 0 ) {
					    pn = pdPackingNote.loadInfoForErrorMessage(packingNoteId);
					} else {
						// A placeholder with id -1 marks a point that has no note in progress yet.
						// The customer is attached to it so the point can still be shown.
						pn = new PackingNote(-1);
						
						distribPoint.getDepartment().setCustomer(customer);
					    pn.setDistributionPoint(distribPoint);
					    
					}
					
					if (data == null) {
						data = new ArrayList<>(); 
					}
					
					data.add(pn);
				}
		
				
				
			}
		}
		
		
		
		// Returns null, not an empty list, when no distribution point was found.
		return data;
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNoteLine> addScansToDeliveryNote(long packingNoteID, long businessUnitID,  long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBUID) throws ServerArchipelException {
		
		DeliveryScansToPNProcessor distributeScans = Main.getBean(DeliveryScansToPNProcessor.class);
		// Distributing scans is delegated; this method only adds the committing transaction.
		return distributeScans.addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, internalBUID, invoiceBUID);
	}

	@AbsTransactional(doCommit = true)
	public void generatePackingNotesForCustomerOrders(CallbackObject pl, List<DistributionPoint> distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes, boolean isSplitByReference)  throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
		Time packDeadlineDate = ABSDateUtils.fromLongToTime(lpackDeadlineDate);
		
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
		
		// Fixed values are passed for the options this entry point does not expose; only the
		// listed arguments come from the caller.
		packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, productionDate, packDeadlineDate, null, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null, minPackingDepartmentCode, maxPackingDepartmentCode, isSplitByReference);
	}

	@AbsTransactional(doCommit = true)
	public void generatePackingNotesFromGeneratePNForm(CallbackObject pl,
			int selectionType /*cbxSeletionType*/,
			int sortingType/*cbxSortingType*/, 
			long plantID, 
			long businessUnitID, 	long ldeliveryDate,
			boolean skipDepartments, boolean stdDelOnly, 
			String minDepotCode, String maxDepotCode, // tfDepotCodeMin
			int minRouteNumber, int maxRouteNumber, // tfRouteNumberFrom
			long minCustomerNumber, long maxCustomerNumber, // tfCustomerNumberFrom
			long minDepartmentCode, long maxDepartmentCode, // tfDepartmentCodeFrom
			long minDistributionPointNo, long maxDistributionPointNo, // tfDeliveryPointNoFrom
			String minPackingDepartmentCode, String maxPackingDepartmentCode, // tfPackingDepartmentCodeFromMin, tfPackingDepartmentCodeFromMax
			long lproductionDate, long lpackDeadlineDate, // pckDateTime - deadline packing
			boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference)  throws ServerArchipelException {
		
			Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
			Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
			// Zero or a negative value means no packing deadline and passes null, unlike
			// generatePackingNotesForCustomerOrders, which always converts.
			Time packDeadlineDate = lpackDeadlineDate > 0 ? ABSDateUtils.fromLongToTime(lpackDeadlineDate) : null;

			PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
			packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);

		try  {
			packingNoteGenerator.generatePackingNotesFromGeneratePNForm(
					pl,
					selectionType,
					sortingType,
					plantID,
					businessUnitID,
					deliveryDate,
					skipDepartments,
					stdDelOnly,
					minDepotCode,
					maxDepotCode,
					minRouteNumber,
					maxRouteNumber,
					minCustomerNumber,
					maxCustomerNumber,
					minDepartmentCode,
					maxDepartmentCode,
					minDistributionPointNo,
					maxDistributionPointNo,
					minPackingDepartmentCode,
					maxPackingDepartmentCode,
					productionDate,
					packDeadlineDate,
					includeHolidayUsageFactor,
					dialogCode,
					ssRestrictGeneratePN, false, isSplitByReference);
		} catch (ProcessCancelledException pce ) {
			// The cancel is only logged and then rethrown, so the transaction does not commit
			// partial work.
			ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
			throw pce;
		}
	}

	
	
	@AbsTransactional(doCommit=true)
	public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
		deliveryService.generatePackingNotes(pl, dtoGeneratePackingNote);
	}


	@AbsTransactional(doCommit=true)
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(
			CallbackObject pl, long ldeliveryDate, long customerID,
			long minDepartmentNr, long maxDepartmentNr, 
			String minDelPoint, String maxDelPoint, String externalOrderNumber,
			boolean onDeliveryDateOnly, String pnReference) 	throws ServerArchipelException {
		
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		
		List<ConsignmentNote> consNotes = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);

			Customer customer = new Customer(customerID);
			
			pdCustomer.loadInfo(customer);
			
			// The communication method is loaded only when the customer has one, so generation
			// sees a fully loaded method or none.
			if (customer.getCommunicationMethod() != null) {
				pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());
			}

			// Only the department range, delivery point range, order number and reference narrow
			// the selection; no route stop is passed, so all of the customer's stops are
			// considered.
			consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL, deliveryDate, customer, null, null, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint,  externalOrderNumber, onDeliveryDateOnly, pnReference, null);
			proxyPL.incrementBar();
		} catch (ServerArchipelException e) {
			// The error is copied to the listener before the handler runs, so the client sees the
			// message even if the handler rethrows.
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e,  "", "", false, true);
		} finally {
			proxyPL.endProcess(getSession());
		}
		
		// Stays null when generation failed and the handler did not rethrow.
		return consNotes;
	}

	public List<ConsignmentNote> generateConsignmentNoteForRoute(
			CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
		// The progress listener is optional here: every use below is null-guarded, unlike in
		// generateConsignmentNoteForRoutes.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null ;

		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
		
			List<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(routeID, deliveryDate)); 
		
			// Message "no route control for date"
			if (routeStopList == null || routeStopList.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate") );	
				}
			    // No stops gives an empty list, whereas generateConsignmentNoteForRoutes returns
			    // null in the same case.
			    return notes;
			}
			
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(routeStopList.size());
			}
			
			for (RouteStop routeStop : routeStopList) {
				// The stop is given the requested route before generation, so the notes refer to
				// routeID.
				routeStop.setRoute(new Route(routeID));
				// Going through the proxy is what starts a new transaction per stop; calling
				// innerGenerateConsignmentNoteForCustomer directly would ignore its REQUIRES_NEW.
				runThroughProxy(this).innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop, externalOrderNumber);
				
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		}	catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e, "", "", false, true);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}	
		}
		
		return notes;
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerGenerateConsignmentNoteForCustomer( List<ConsignmentNote> notes, ProxyCallbackProgressListener proxyPL, long ldeliveryDate, Customer customer, RouteStop routeStop, String externalOrderNumber) throws ServerArchipelException { 
		// The routeStop's customer is used, not the customer parameter; the two are the same only
		// because both callers pass routeStop.getCustomer().
		List <ConsignmentNote> notesGenCons = deliveryService.generateConsignmentNoteForCustomer(proxyPL, ABSDateUtils.fromLongToDate(ldeliveryDate), routeStop.getCustomer(), null, routeStop, -1, -1, null, null, externalOrderNumber, false, null, null);
		if (notesGenCons != null) {
			notes.addAll(notesGenCons); 
		}
	}
	

	public List<ConsignmentNote> generateConsignmentNoteForRoutes(
			CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException {
			
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
		
			List<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(fromRoute, toRoute, deliveryDate)); 
		
			// Message "no route control for date"
			if (routeStopList == null || routeStopList.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate") );
			    // No stops for the route range gives null, not an empty list.
			    return null;
			}
			
			proxyPL.setNoOfUnitsBar(routeStopList.size());
			
			for (RouteStop routeStop : routeStopList) {

				runThroughProxy(this).innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop, externalOrderNumber);
				
				proxyPL.incrementBar();
			}
		}	catch (Exception e) {
			// On failure the caller gets null, even though notes for earlier stops were committed
			// in their own transactions.
			notes = null;
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
		
		return notes;
	}


	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, routeID, minBU, maxBU);
	}

	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, fromRoute, toRoute, minBU, maxBU);
	}

	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference)throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(deliveryDate, customerID, minBU, maxBU, cnReference);
	}


	@AbsTransactional(doCommit=true)
	public long addWeighingTicket(WeighingTicket obj)throws ServerArchipelException {
		
		
		DeliverySchemeProcedures  deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		WeighingTicket  wt= obj;
		// With this setting on, a soil ticket with no delivery date is charged on the customer's
		// next delivery date after the weighing day. For example, a ticket weighed on a Monday
		// gets the first delivery date found from Tuesday onward.
		boolean chargeSoilWeightOnDeliveryDate = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");		 
		if (chargeSoilWeightOnDeliveryDate == true && wt.isSoilTicket() == true && wt.getDeliveryDate() == null) {
			// The search starts the day after weighing, so the weighing day itself is never
			// chosen.
			wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(wt.getWeighingDate(), 1), wt.getCustomer().getID(), -1, 1, true, false));
		}
		
		// The possibly updated ticket is stored; wt and obj are the same object.
		return pdWeighingTicket.create(obj);
	}

	public boolean isTransferTicket(long weighingTicketID)throws ServerArchipelException{
		return pdWeighingTicket.isTransferTicket(weighingTicketID);
	}

	public List<WeighingTicket> getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, List<String> possibleStatuses) throws ServerArchipelException {
		return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
	}

	public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean,
			boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException {
		
		Date date = ABSDateUtils.fromLongToDate(ldate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		
		List<WeighingTicket> weighingTickets = null;
		
		int deleted = 0;
		try {
			proxyPL.startProcess();

			proxyPL.setMessage(LocalDateTime.now() + " "
					+ getResourceBundle().getString(" proxyPL_Message1") + " "
					+ getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Clean_Up2"));
			proxyPL.setMessage(" ");

			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38")
					+ " "
					+ (soil ? getResourceBundle().getString(" proxyPL_Message39") : "") + " "
 					+ (clean ? getResourceBundle().getString(" proxyPL_Message40") : "") + 
 					(processed ? getResourceBundle().getString( " proxyPL_Message32") : "") + " "
					+ (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " "
					+ (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));

			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date);
			proxyPL.setMessage(" ");

			try {
				weighingTickets = pdWeighingTicket.getWeighingTicketsForCleanUp(soil, clean, processed, inProgress, cancelled, date);
				
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
			}

			// Null or empty both mean nothing to clean up: the run ends with a message and no
			// deletes.
			if(weighingTickets == null || weighingTickets.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
				proxyPL.endProcess(getSession());
				return;
			}
			
			proxyPL.setMessage(
					"--------------------------------------------------");
			
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
			
			proxyPL.setMessage(
					"--------------------------------------------------");

			
			
			for(WeighingTicket wt : weighingTickets) {
				// Called through the proxy so the REQUIRES_NEW transaction on removeWeighingTicket
				// takes effect; a plain this-call would bypass the annotation and share the
				// caller's transaction.
				runThroughProxy(this).removeWeighingTicket(wt);

				deleted++;
				
				proxyPL.setMessage(
						"  " + 
						ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()),10) + 
						 "     " + String.valueOf(wt.getWeighingDate())) ;

			}
			
			proxyPL.setMessage(
					"--------------------------------------------------");
			
			proxyPL.setMessage(deleted + " "
					+ getResourceBundle().getString(" proxyPL_Message42"));	
			
		} catch (ProcessCancelledException pce) {
			// deleted counts only tickets removed before the cancel, and those removals are
			// already committed, so the message reports work that stays done.
			proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage2"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
		
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
		
		// Runs in its own transaction (REQUIRES_NEW, committed), so each ticket deleted by the
		// clean-up loop stays deleted even if a later ticket fails or the run is cancelled.
		pdWeighingTicket.remove(wt.getID());
		
	}
	


	/**
	 * Cancels every weighing ticket that matches the soil flag and the date, customer and
	 * ticket-number bounds. With onlyZeroWeights set, the lookup narrows to zero-weight tickets.
	 * All updates commit together when the method returns.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, 
			long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException {
		
		// Dates arrive as longs and are converted here; the converted values are used both in the
		// log lines and in the criteria.
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		int cancelled = 0;

		try {
			proxyPL.startProcess();
			proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + 
					" "  + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Cancel"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5") + maxDate);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")) + 
					(onlyZeroWeights ? getResourceBundle().getString(" proxyPL_Message47") : ""));
			proxyPL.setMessage(" ");
			
			SelectionCriteria sc = new SelectionCriteria();
			// The soil flag is stored as "Y" or "N", so the boolean is mapped to those letters.
			sc.addCondition("soilTicket", 1, (soil ? "Y" : "N"), 9);
			// Each range is given as a pair of conditions on the same field, one per bound, using
			// the same operator codes as the reprint query.
			sc.addCondition("weighingDate", 4, minDate, 9);
			sc.addCondition("weighingDate", 5, maxDate, 9);
			sc.addCondition("ticketNumber", 4, minTicketNr, 9);
			sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
			sc.addCondition("customernumber", 4, minCustomerNr, 9);
			sc.addCondition("customernumber", 5, maxCustomerNr, 9);
			
			long statusId = 0;
			try {
				statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40");
			}
			catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
			}
			// Stays null if the lookup fails; that path returns before the loop.
			List<WeighingTicket> weighingTickets = null;
			try {
				weighingTickets = pdWeighingTicket.getCollectionForCancel(sc, onlyZeroWeights);
			}
			catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			// A null and an empty result are treated alike: the run reports that nothing matched
			// and ends without storing anything.
			if (weighingTickets == null || weighingTickets.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
				proxyPL.endProcess(getSession());
				return;
			}
			
			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
			proxyPL.setMessage("--------------------------------------------------");
			// Each matching ticket gets the same status (type WN, code 40), the current user and
			// its own timestamp, and is stored one by one. The counter therefore tracks how many
			// were stored when a cancel request interrupts the loop.
			for (WeighingTicket wt : weighingTickets) {
				wt.setStatus(new Status(statusId));
				wt.setCancelSystemUserID(getSession().getSysUserProfile().getID());
				// The timestamp is taken per ticket, so tickets in one run can carry slightly
				// different cancel times.
				wt.setCancelTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				pdWeighingTicket.store(wt);
				cancelled ++;
			    proxyPL.setMessage("  " + ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + String.valueOf(wt.getWeighingDate()));
			}
		    proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(cancelled + " " + getResourceBundle().getString(" proxyPL_Message48"));
				
		} catch (ProcessCancelledException pce) {
			// A user cancel stops the loop without rethrowing, so the tickets stored before it
			// stay in the transaction. The message reports how many were stored.
			proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("proxyPL_Message141"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on every exit, including the early returns above, which have already called
			// endProcess once.
			proxyPL.endProcess(getSession());
		}
	}

	
	/**
	 * Uses the same criteria as the cancel run but only reads. Returns null when the lookup fails
	 * or a cancel request arrives before it finishes, so callers must handle null as well as an
	 * empty list.
	 */
	public List<WeighingTicket> reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, 
			long minTicketNr, long maxTicketNr) throws ServerArchipelException {
		
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		List<WeighingTicket> weighingTickets = null;
		
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + 
					" "  + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_reprint"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5") + maxDate);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
			proxyPL.setMessage(" ");
			
			SelectionCriteria sc = new SelectionCriteria();
			if (soil ) {
				sc.addCondition("soilTicket", 1, "Y", 9);
			}
			else {
				sc.addCondition("soilTicket", 1, "N", 9);
			}
			sc.addCondition("weighingDate", 4, minDate, 9);
			sc.addCondition("weighingDate", 5, maxDate, 9);
			sc.addCondition("ticketNumber", 4, minTicketNr, 9);
			sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
			sc.addCondition("customernumber", 4, minCustomerNr, 9);
			sc.addCondition("customernumber", 5, maxCustomerNr, 9);
			
			try {
				weighingTickets = pdWeighingTicket.getCollectionForReprint(sc);
			}
			catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
				ExceptionHandlerServer.handle(e);
				// The failure is passed to the handler first. The null return is reached only if
				// the handler does not throw.
				return null;
			}
			
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return weighingTickets;
	}
	 
	@AbsTransactional(doCommit = true)
	public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
		deliveryService.processWeighingTicketWithinTrans(wt);
	}
	
	/**
	 * All tickets are processed inside this one committing transaction, in array order. A null or
	 * empty array does nothing.
	 */
	@AbsTransactional(doCommit = true)
	public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException {
		if (weighingTicketIds == null || weighingTicketIds.length == 0) {
			return;
		}
		
		WeighingTicket wt = null;
		for (int i = 0; i < weighingTicketIds.length; i++) {
			// Only the ID is set on each ticket. Loading the rest is left to the processing call.
			wt = new WeighingTicket(weighingTicketIds[i]);
			deliveryService.processWeighingTicketWithinTrans(wt);
		}
	}
	
	/**
	 * Creates the line and reloads it; both calls go through the proxy so their own transaction settings apply.
	 * 
	 * @param wtl
	 * @throws ServerArchipelException - Detailed exception message
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException {
		// Both calls go through the Spring proxy, because a direct call on this would skip their
		// transaction annotations. The create commits on its own, and the load then reads the
		// stored line into the same object.
		runThroughProxy(this).createWeighingTicketLine(wtl);
		runThroughProxy(this).loadWeighingTicketLine(wtl, exportPath);
		return wtl;
	}
	
	/**
	 * @param wtl
	 * @throws ServerArchipelException - Detailed exception message
	 */
	@AbsTransactional(doCommit = true)
	public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
		deliveryService.createWeighingTicketLine(wtl);
	}
	
	/**
	 * Fills the given object in place. When an export path is given, it also records the line in
	 * the CSV export under the "+" marker.
	 */
	public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
		pdWeighingTicketLine.loadInfo(obj);
		
		// A null or empty path means no export line is written.
		if (exportPath != null && !"".equals(exportPath))
			Main.getBean(ExportWeighingLinesToCSV.class).addLine(exportPath, "+", obj.getID());
	}

	@AbsTransactional(doCommit = true)
	public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
		// Before storing, the line's distribution point is replaced with the first active one of
		// its department, whatever the caller set. The department must be present.
		long firstActiveDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(obj.getDepartment().getID(), true); 
		obj.setDistributionPoint(new DistributionPoint(firstActiveDistrPointID));
		pdWeighingTicketLine.store(obj);
		// Reloaded after storing so the returned timestamp is the stored one.
		pdWeighingTicketLine.loadInfo(obj);
		
		if (exportPath != null && !"".equals(exportPath))
			Main.getBean(ExportWeighingLinesToCSV.class).addLine(exportPath, "*", obj.getID());
		
		return obj.getTimestamp();
	}

	/**
	 * @param id
	 * @throws ServerArchipelException - Detailed exception message
	 */
	@AbsTransactional(doCommit = true)
	public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException {
		// The export line is written before the row is removed, while only the ID is needed.
		if (exportPath != null && !"".equals(exportPath))
			Main.getBean(ExportWeighingLinesToCSV.class).addLine(exportPath, "-", id);
		
		pdWeighingTicketLine.remove(id);
	}

	public List<DeliveryVariations> getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException {
		return pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, populateShowOption);
	}
	
	public List<UnrelatedLoan> getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		return pdUnrelatedLoan.getCollection(customerID, outstandingOnly, fromDate, reference);
	}
	
	
	@AbsTransactional(doCommit = true)
	public void saveAllUnrelatedLoans(List unrelatedLoans) throws ServerArchipelException {
		if (unrelatedLoans == null) return;
		
		Iterator it = unrelatedLoans.iterator();
		while (it.hasNext()) {
			UnrelatedLoan ul = (UnrelatedLoan) it.next();
			pdUnrelatedLoan.storeInfo(ul);
		}
	}
	
	public List<Route> getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		return pdRoute.getAllRoutesFromRouteControls(sc);
	}
	
	/**
	 * The delivery date is taken from the "drivingDate" condition of the criteria, if present.
	 * 
	 * @param sc
	 * @throws ServerArchipelException
	 */
	public List<Route> getAllRoutesFromRouteControlsAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId) throws ServerArchipelException {
		// delDate stays null when the criteria are null or have no "drivingDate" condition. The
		// service then gets no date.
		Date delDate = null;
		SelectionCriteria.ConditionObject cond = sc != null ? sc.getConditionForField("drivingDate") : null;
		// The condition value must be a java.sql.Date for this cast to succeed.
		if (cond != null) delDate = (Date) cond.getValue();
		return deliveryService.getAllRoutesFromRCAndCheckIsCustomerVisited(sc, customerId, delDate);
	}
	
	public List<Route> getAllRoutesForSchemes(SelectionCriteria sc, List<DeliveryScheme> dSchemes) throws ServerArchipelException {
		return pdRoute.getAllRoutesForSchemes(sc, dSchemes);
	}
	
	public List<Route> getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException {
		return pdRoute.getAllRoutesForCustomerForDay(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, ABSDateUtils.fromLongToDate(pnDrivingDate));
	}
	
	public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException {
		return pdRoute.getRoutesForCustomerAndDayAndNotClosedTruckLoad(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, ABSDateUtils.fromLongToDate(pnDrivingDate));
	}
	
	public List<Route> getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme, boolean isCallFromDashBoard, long customerID, long invoicingBuID) throws ServerArchipelException {
		// A null scheme gives a new empty list instead of a query.
		if (dScheme == null) {
			return new ArrayList<Route>();
		}
		return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(dayID, dScheme, isCallFromDashBoard, customerID, invoicingBuID);
	}

	public List<Route> getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDay(dayID, activeRoute);
	}
	
	public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDateL) throws ServerArchipelException {
		Date onlyDrivenRoutesAtDate = ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDateL);
		return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate);
	}
	
	public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay, long invoicingBuID) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, isPackingDay, invoicingBuID);
	}
	
	public List<Route> getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDayAndSystemUser(dayID, sysUserID, activeRoute);
	}
	
	public List<Route> getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
		return deliveryService.getAllActiveRoutesForTSPWB(dayID, customerID, date);
	}

	public List<Route> getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
		return deliveryService.getAllActiveRoutesForTS(plantID, dayID, customerID, date);
	}
	
	public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDate, 
			String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDate), minDistrictCode, maxDistrictCode, minRouteMgrNo, maxRouteMgrNo);
	}

	public List<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException {
		Date drivingDay = ABSDateUtils.fromLongToDate(ldrivingDay);
		return pdRoute.getAllRoutesValidForDay(dayID, plantID, activeRoute, drivingDay);
	}

	public List<Route> getAllRoutesForCombo(long plantID, String activeRoute, boolean distinctRouteNumbers) throws ServerArchipelException {
		// distinctRouteNumbers chooses between every route of the plant and one entry per route
		// number.
		if (!distinctRouteNumbers) {
			return pdRoute.getAllRoutesForCombo(plantID, activeRoute);
		}
		else {
			return pdRoute.getAllUniqueRoutesForCombo(plantID, activeRoute);
		}
	}
	
	public List<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
		return pdRoute.getAllActiveRoutesForPlant(plantID);
	}
	
	/**
	 * plantIDs must not be null. Only routes flagged "Y" are read, and the per-plant results are
	 * joined in the order of the IDs without removing duplicates across plants.
	 */
	public List<Route> getAllDistinctRouteNumbersForCombo(List<Long> plantIDs) throws ServerArchipelException {
		List<Route> result = new ArrayList<Route>();
		for (Long p : plantIDs) {
			result.addAll(pdRoute.getAllUniqueRoutesForCombo(p, "Y"));
		}
		return result;
	}

	public RouteStop getRouteStopForCustomerForDateBU(long customerID, long ldate, long deliveryPointID, long processBuID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, processBuID);
	}

	
	public RouteStop getRouteStopForCustomerForDate(long customerID, long ldate, long deliveryPointID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// -1L is passed as processBuID, the value this overload uses when no business unit is
		// given; the BU variant above takes it from the caller.
		return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, -1L);
	}
	
	/**
	 * if activeStop = -999L no active-on date is passed on.
	 * 
	 * @param customerID
	 * @param routeID
	 * @param activeStop
	 * @return
	 */
	public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long activeStop) throws ServerArchipelException {
		// -999L is the marker for "no active-on date". Any other value is converted and passed on
		// as the date the stop must be active on.
		Date activeStopDate = (activeStop != -999L ? ABSDateUtils.fromLongToDate(activeStop) : null);
		return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
	}


	@AbsTransactional(doCommit = true)
	public void deleteRouteStop(long id) throws ServerArchipelException {
		
		// Refuses the delete while the stop is still active for a future date, before any data is
		// loaded or changed.
		if (pdStop.existsActiveStop(id)) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in") +
			 		getResourceBundle().getString("msgfor_a_future_date"));
		}
		boolean routeObligated=systemSettingsAndModulesMgr.getBooleanSettingValue("ROUTEOBLIGATED");
		RouteStop rs = new RouteStop(id);
		pdRouteStop.loadInfo(rs);
		pdRoute.loadInfo(rs.getRoute());
		// Counts the customer's other route stops on the same driving day, excluding the one being
		// deleted; any match means the customer keeps a stop that day.
		boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID(),id) >= 1;
		// Starts with "-1" so the comma-joined list of scheme IDs passed to the step 2 delete is
		// never empty, e.g. "-1,12,15".
		StringBuilder result = new StringBuilder("-1");
		if(routeObligated)//step 1 do only when ROUTEOBLIGATED  is true 
		{
			//when no other route stop exists there should be no outstanding delivery days 
			if (!otherStops && !pdCustomer.getAllDeliveryDays(rs.getCustomer().getID(), 2).isEmpty()
					&& !pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(rs.getCustomer().getID(), id)) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other"));
			}
			// list delivery schemes with the routestop and day combination before they are automatically be removed due to missing route stop     
			List<DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(rs.getID());
			for (DeliverySchemesPerStop dsps : deliverySchemesPerStop) {
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {",",""+dsps.getDeliveryscheme().getID()});
				if (!otherStops) {
					//remove first delivery scheme related to the route stop that is being deleted
					//If other stops are present, the delivery shedule part (PDCustomerDeliveryScheme) can be kept.
					deliveryService.deleteDeliveryScheme(rs.getCustomer().getID(),dsps.getDeliveryscheme().getID(), 
														 dsps.getDay().getID(),
														 rs.getDeliveryPoint()==null ? -1 : rs.getDeliveryPoint().getID()); 
				}
			}
			// With ROUTEOBLIGATED set and no other stop, the route stop row itself is never
			// removed here; only its delivery schemes are deleted in the loop above.
			if(otherStops)
			{
				removeRouteStop(id);
			}
		}
		else
		{
			removeRouteStop(id);		
		}
		if(routeObligated)//step 2 do only when OBLIGATED is true
		{
			String delSchemes = result.toString();   
			// Removes the customer delivery schemes for this driving day that no longer have a
			// route stop, limited to the IDs collected in the loop.
			pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID(),delSchemes);
		}
		//step 3 ALWAYS do based on the current customer information
		pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(rs.getCustomer().getID());
	}

	/**
	 * A route stop that is already gone is logged and ignored, so repeating the delete does not
	 * fail.
	 */
	public void  removeRouteStop(long id) throws ServerArchipelException {
		try {
			pdRouteStop.remove(id);
		} catch (NoDataFoundException ndfe) {
			ExceptionHandlerServer.handleWithLogOnly(ndfe, 
					getResourceBundle().getString("proxyPL_Message19"));
		}
	}

	public List<RouteStop> getAllRouteStops(long routeID, boolean onlyActive) throws ServerArchipelException {
		return pdRouteStop.loadAll(routeID,onlyActive);
	} 
	public List<RouteStop> getFutureRouteStops(RouteStop routeStop) throws ServerArchipelException {
		return pdRouteStop.getFutureStops(routeStop);
	} 
	
	@AbsTransactional(doCommit = true)
	public void updateAllRouteStops(long routeID, List routeStops) throws ServerArchipelException {
		pdRouteStop.storeAll(routeID, routeStops);
	} 

	
	
	public boolean isAllowedStopNumber(RouteStop routeStop, long ldateActive, long ldateInactive,
			boolean checkCustomer) throws ServerArchipelException {
		Date dateActive = ABSDateUtils.fromLongToDate(ldateActive);
		Date dateInactive = ABSDateUtils.fromLongToDate(ldateInactive);
		return pdRouteStop.isAllowedStopNumber(routeStop, dateActive, dateInactive, checkCustomer) ;
	}
	
	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		return pdRouteStop.hasRouteStopsForCustomerAndRoute(customerID, routeID);
	}
	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) 
														throws ServerArchipelException {
		return pdRouteStop.getAllSortBatchDefinitionsContents(batchID);
	}
	public List<RouteStop> getContentsPerSortBatch(long batchID) throws ServerArchipelException {
		return pdRouteStop.getContentsPerSortBatch(batchID);
	}
	public List<Route> getAllSoilCountRoutesFromRouteControls(long ldate, long plantID, String routeActive) 
																throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantID,routeActive);
	}
	
	@AbsTransactional(doCommit = true)
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException {
		PackingNote pn = obj;
		pn.setStatus(deliveryService.getStatus("PN","20"));
		if (pn.getProcessBU() == null){
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}
		if (pn.getProcessBU().getPlant() == null) {
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT", 
										   "BUSINESSUNIT_ID", 
										   "PLANT_ID", 
										   pn.getProcessBU().getID());
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}
		if(hasInternalCalcAndOverallUniqueID) {
			if (pn.getInternalProcessingBU() == null){
				pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
			}
		}
		pn.setPlantDepartment(getPlantDepartment(pn));
		//find the invoicebusinessunit based on the first packingnote line product
		if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU() == null) {
			if (pn.getAllPackingNoteLines()!= null 
					&& !pn.getAllPackingNoteLines().isEmpty()) {
				// The invoice unit is taken from the first line's product alone; the other lines
				// do not influence it.
				Product product = pn.getAllPackingNoteLines().get(0).getProduct();
				pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), product.getID(),
																 hasInternalCalcAndOverallUniqueID));
				//calculate aggregate content 
				for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
					// A failure loading the pack contents of one line is handled without being
					// rethrown, so the remaining lines and the note creation still go ahead.
					try {
						List<PackContents> contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
						// A product whose aggregate content is null keeps its current pack
						// contents and pack flag.
						if (contents != null) {
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex, "", "", false, true);
					}
				}
			}else { //set currentbusinessunit if no lines are present
				pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
			}
		}
		
		//set the default transport article
		pn.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",getSession().getLocale())));
		//copy delivery point from distribution point  
		pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy((short)100);
		pn.setCleanReturn(false);
		pn.setOrigin(3);
		pn.setOriginalDate(pn.getDeliveryDate());
		pn.setEndDateForUse(pn.getDeliveryDate());		
		pn.setProductionDate(pn.getDeliveryDate());		
		// The route is calculated before the note is stored, and the route control's packing
		// status is updated only after the create succeeds, both within the same committed
		// transaction.
		RouteControl rc = deliveryService.calculateRouteOnPackingNote(pn);
		// Stores the original argument object, which is the same instance as pn, so all the values
		// set above are persisted.
		long id = pdPackingNote.create(obj);
		pdRouteControl.updateRouteControlPackingStatus(rc);
		return id;		
	}
	
	public PlantDepartment getPlantDepartment(PackingNote pn) throws ServerArchipelException {
		PlantDepartment workstationPlantDept = getSession().getWorkstation().getPlantDepartment();
		// Assumes the process unit already has a plant; addCorrectionPackingNote sets it before
		// calling this method.
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		// The workstation's plant department wins only when it belongs to the process unit's
		// plant.
		if (workstationPlantDept != null 
				&& processBUPlantDept != null 
				  && !processBUPlantDept.isEmpty()
					&& processBUPlantDept.indexOf(workstationPlantDept) >= 0) {
			return workstationPlantDept;
		}
		// Falls back to loading the plant's departments when none are cached on the object.
		if (processBUPlantDept == null || processBUPlantDept.isEmpty() ) {
			long plantID = pn.getProcessBU().getPlant().getID();
			processBUPlantDept = pdPlantDepartment.loadAll(plantID);
		}
		// Returns the first department; throws if the plant has none.
		return processBUPlantDept.get(0);
	}
	
	@AbsTransactional(doCommit = true)
	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException {
		Status status = deliveryService.getStatus("PN","40");
		// The note is cancelled with status PN 40 first, then the quantities of its lines are
		// updated; the line step is skipped when the note has no line list.
		Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, status.getID(), false);
		if (pn.getAllPackingNoteLines() != null) {
			Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pn.getAllPackingNoteLines());
		}
	}
	
	
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException {
		return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(customerID, dayID, routeStopID);
	}	
	public List<PackingNote> getPackingNotesForRouteControls(List<RouteControl> routes, String minPlantDep, 
			 String maxPlantDep,boolean showOnlyFromInternalBU) throws ServerArchipelException { 
		 return pdPackingNote.getPackingNotesForRouteControls(routes, minPlantDep, maxPlantDep,showOnlyFromInternalBU);
	}
	
	public List<PackingNote> getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, 
			 String maxPlantDep,boolean showOnlyFromInternalBU) throws ServerArchipelException { 
		 return deliveryService.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep,showOnlyFromInternalBU);
	}
	
	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException {
		return pdStraightEvenReturn.getStopMinInfo(stopID);	
	}

	public List<DeliveryOrPickUp> getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, 
														     long stopId, long distributionPointId) throws ServerArchipelException {
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId);
	}
	public List<DeliveryOrPickUp> getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, 
		     													 long stopId, long distributionPointId,boolean checkOnPLPCEndDate) throws ServerArchipelException {
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId,checkOnPLPCEndDate);

}
	@AbsTransactional(doCommit = true)
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) 
												throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls, allDeliveriesAndPickUps);
	}
	
	@AbsTransactional(doCommit = true)
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) 
			throws ServerArchipelException {
		try {
			deliveryService.processDeliveriesAndPickUps(routeControls, allDeliveriesAndPickUps);
		}
		catch (RecordChangedException ex) {
			// Rethrown with a locked packing note message while the original update info and cause
			// are kept.
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"),ex);	
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls) 
																	throws ServerArchipelException {   
		Main.getBean(StraightEvenReturnProcessing.class).updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}
	
	public int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID, long sizeID, 
												long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		// The outstanding and already packed quantities are summed over the whole week containing
		// the delivery date, not just that day.
		Date startDate = ABSDateUtils.getDateFirstDayOfWeek(deliveryDate);
		Date endDate = ABSDateUtils.getDateLastDayOfWeek(deliveryDate); 
		StandardDeliveryLine sdl;
		int splitinvoices = pdCustomer.getCustomerSplitInvoices(customerID);
		int qtyFreeOfCharge = 0;
		int freeFrequency = 0;
		// A customer split-invoices value of 2 takes the free quantity from the standard delivery
		// line of the distribution point; any other value takes it from the customer's product
		// list.
		if (splitinvoices == 2) {
			sdl = pdStandardDeliveryLine.getStandardDeliveryLine(distributionPointID, productID, 
																 sizeID, finishingID, deliveryDate);
			if (sdl != null) {
				qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
				freeFrequency = sdl.getFreeQtyFrequency();
			}
		} else {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryDate, 
					customerID, productID, sizeID, finishingID);
			if (plpc != null) {
				qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
				freeFrequency = plpc.getFreeQtyFrequency();
			} 			
		}
		// The weekly check applies only when a free quantity is set without a free frequency; any
		// other combination returns 0 without querying.
		if (qtyFreeOfCharge != 0 && freeFrequency == 0) {
			int amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(customerID,
						     productID, sizeID, finishingID, startDate, endDate, id);
			int amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(customerID,
						     productID, sizeID, finishingID, startDate, endDate);
			// Only quantity over the weekly free allowance is returned. Example: 3 outstanding
			// variations, 4 on packing notes and 5 ordered against 10 free gives 12 - 10 = 2; at
			// or under the allowance the result is 0.
			if ((amDV + amPNL + orderedQty) > qtyFreeOfCharge) {
				return (amDV + amPNL + orderedQty) - qtyFreeOfCharge;
			}
			return 0;
		}
		return 0;
	}
	
	@AbsTransactional(doCommit = true)
	public void cleanUpPickUpQuantities(CallbackObject progress, 
										long lfromPickUpDate, 
										long ltoPickUpDate, 
										long minCustomerNo, 
										long maxCustomerNo, 
										long minDepartmentNo, 
										long maxDepartmentNo, 
										long minDistributionPointNo, 
										long maxDistributionPointNo, 
										String statusCode, 
										int action ) throws ServerArchipelException {
		
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress,
															 lfromPickUpDate, 
															 ltoPickUpDate, 
															 minCustomerNo, 
															 maxCustomerNo, 
															 minDepartmentNo, 
															 maxDepartmentNo, 
															 minDistributionPointNo, 
															 maxDistributionPointNo,
															 statusCode, 
															 action);		
	}
	
	public List<DeliverySchemesPerStop> geAllDeliverySchemesPerStop(long customerID,boolean activeTodayAndFuture,
												boolean isCallFromDashBoard) throws ServerArchipelException {
		return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(customerID, activeTodayAndFuture ,isCallFromDashBoard);
	}
	/**
	 * Return codes: 0 not defined, 1 defined for another customer, 2 same delivery point and
	 * active on the first visit date, 3 another delivery point, 4 same delivery point but not
	 * active then, 5 inactive for this customer.
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long firstVisitDateL) throws ServerArchipelException {
		Date firstVisitDate = ABSDateUtils.fromLongToDate(firstVisitDateL);

		long id = pdRouteStop.isRouteStopDefinedForCustomer(customerID, routeID, stopNumber);
		if (id != -1) {			
			RouteStop rs = new RouteStop(id);
			pdRouteStop.loadInfo(rs);
			// 5: stop defined for this customer but inactive
			if (!rs.isActive()){
				return 5;
			}
			// The active date is inclusive and the inactive date is exclusive, so a first visit
			// exactly on the inactive date counts as not active.
			boolean isActiveAtEndDate = ABSDateUtils.compareSQLDates(rs.getActiveDate(), firstVisitDate) <= 0 
					&& ABSDateUtils.compareSQLDates(firstVisitDate, rs.getInactiveDate()) < 0;			
			// 2: same delivery point and active on the first visit date, 4: same delivery point but not active then
			if (deliveryPointID == -1 && rs.getDeliveryPoint() == null){
				return isActiveAtEndDate ? 2 : 4;
			}
			if (deliveryPointID != -1 && rs.getDeliveryPoint() != null  && rs.getDeliveryPoint().getID() == deliveryPointID){
				return isActiveAtEndDate ? 2 : 4;
			}
			// 3: stop defined for this customer with another delivery point
			return 3;
		}
		// 1: stop defined for another customer, 0: not defined
		if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(customerID, routeID, stopNumber)) { 
			return 1;
		}
		return 0;
	} 

	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		return pdRouteStop.isRouteStopDefinedForRoute(routeID);
	} 

	// DELIVERY SCHEME CAN BE DELETED IF THERE IS ANOTHER ONE SAME TYPE  
	
	public int canDeleteDeliveryScheme(long customerID, 
									   long deliverySchemeID) throws ServerArchipelException {
		
		boolean deliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US");
		
		List<ProductListPerCustomer> activePLPC =  
			pdProductListPerCustomer.getActivePLPCForCustomer(customerID);

		// The three "only scheme" checks throw only when the customer has at least one active
		// product list per customer. A customer with a null or empty list may delete its last
		// scheme of each type. Type 2 is checked only when the DELIVERYDAYS_US setting is on.
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 1)
				&& activePLPC != null && !activePLPC.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only"));
		}
		
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 5)
				&& activePLPC != null && !activePLPC.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
		}
		
		if (deliveryDaysUS){
			if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 2)
					&& activePLPC != null && !activePLPC.isEmpty() ) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
			}
			
			ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(customerID, deliverySchemeID);
			if (al != null && !al.isEmpty()){
				// Only the first product list without other billing days is named in the message,
				// even if there are several.
				ProductListPerCustomer plpc = (ProductListPerCustomer)al.get(0);
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other1") + " " +
						plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
			}
			
		}
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		// A result of 1 (not an exception) signals that standard delivery lines still exist for
		// this scheme. This applies only when the customer's standard quantity definition is 1.
		// The -1L argument is passed through unchanged.
		if(customer.getStandardQtyDefinition() == 1) {
			// check if there are no default deliveries for one of the days of the delivery scheme
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(customerID, 
																				deliverySchemeID,
																				-1L)){
				return 1;  
			}
		}
		
	
	    return 0;
	}	
	
	public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException {
		int result = 0;
		RouteStop rs = new RouteStop(routeStopID);
		pdRouteStop.loadInfo(rs);
		List<DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(routeStopID);
		for(DeliverySchemesPerStop dsps : deliverySchemesPerStop){
		    // This count does not depend on the loop variable, so it gives the same answer on
		    // every iteration. Days are checked only when no other route stop exists for the
		    // customer and day. Any positive sum from canDeleteDeliveryDay (1, 100 or 101)
		    // collapses to 1, so the specific code is lost here.
		    if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(customerID, dayID, routeStopID) == 0) {
		    	result += canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(), dayID);
		   }
		}
		if (result > 0) {
			return 1;
		}
		return 0;
	}
	
	
	public int canDeleteDeliveryDay(
			long customerID, 
			long deliverySchemeID, 
			long dayID) throws ServerArchipelException {
	
		if (!pdCustomer.getAllDeliveryDays(customerID, 2).isEmpty() &&
				!contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 1), deliverySchemeID)){
			// Return codes 100 and 101 are distinct from the 0/1 results below, so callers can
			// tell which delivery-day type (2 or 5) blocked the deletion. The deletion is blocked
			// only when the customer has days of that type and the scheme is not among the schemes
			// for this day.
			return 100;
		}
		
		if (!pdCustomer.getAllDeliveryDays(customerID, 5).isEmpty() &&
				!contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 5), deliverySchemeID)){
			return 101;
		}
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		
		if(systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US")){
			// check if there will be no billing day defined which is part of any PLPC - active PLPC 
			List<Long> deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 2);
			// This check applies only to active customers. Inactive customers may lose their last
			// type-2 scheme for the day without an error.
			if (!contains(deliverySchemes, deliverySchemeID) && customer.isActive()) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only3"));
			}
			// The ID is boxed so List.remove(Object) is called; passing the raw long would pick
			// remove(int index). If the scheme is the only remaining one for the day, the check
			// below looks for a product list left without another billing day.
			deliverySchemes.remove(new Long(deliverySchemeID));
			if (deliverySchemes.isEmpty()) {
				ProductListPerCustomer plpc =  pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(customerID, dayID);
				if (plpc != null) {
					throw new ServerArchipelException(getResourceBundle().getString("msgThere_is_no_other")+ " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage())) ;
				}
			}
		}
		
		if(customer.getStandardQtyDefinition() == 1) {
			// check if there will be no default deliveries for the given day
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(customerID, 
																					 deliverySchemeID, 
																					 dayID, 
																					 -1L)){
				return 1;
			}
		}
	    return 0;
	}
	

	/**
	 * Membership test for delivery scheme IDs with an inverted empty case: an empty list counts as
	 * containing every ID and returns true. The callers rely on this, so a customer without any
	 * scheme for a day never triggers the "only scheme" checks.
	 */
	public boolean contains(List<Long> deliverySchemes, long deliverySchemeID){
		if(!deliverySchemes.isEmpty()){
			return deliverySchemes.contains(deliverySchemeID);
		}else{
			return true;
		}
	}
	
	/**
	 * This method will delete delivery scheme of customer. For every
	 * deliveryscheme, only one routestop can exist.
	 * @param customerID
	 * @param deliverySchemeID
	 * @param deliveryPointID
	 * @throws ServerArchipelException
	 */

	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
		try {
			// Related data is deleted first; only then are outstanding variations, pick-ups and
			// loans checked. The WarningException thrown below is itself a
			// ServerArchipelException. It is caught by the handler below, logged and rethrown with
			// "for this Customer" appended a second time.
			getBean(DeliverySchemeProcessing.class).deleteDeliverySchemeRelatedData(customerID, deliverySchemeID, deliveryPointID);		
			boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(customerID);	
			boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(customerID);
			boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(customerID);
			if (bdv || bStraight || bUnrelated) {
				String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
				boolean first = true;
				if (bdv) {
					msg += getResourceBundle().getString("msgdelivery_variations1");
					first = false;
				}
				if (bStraight) {
					// Each category is joined with a comma and two spaces, but only after the
					// first one present. For example, all three flags give "variations,  pick up,
					// loans".
					String strDelim = "";
					if(!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgpick_up_quantities");
					first = false;
				}
				if (bUnrelated) {
					String strDelim = "";
					if(!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgunrelated_loans");
					first = false;
				}
				msg += " " + getResourceBundle().getString("msgfor_this_Customer"); 
				throw new WarningException(msg, msg);
			}
			
		} catch(ServerArchipelException ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			throw new WarningException(ex.getMessage(), ex.getMessage() + " " + getResourceBundle().getString("msgfor_this_Customer"), ex);
		}
	}

	/**
	 * This method will delete delivery scheme of customer. For every
	 * delivery scheme, more then one routestop, for different days, can exist.
	 * @param customerID
	 * @param deliverySchemeID
	 * @param dayID
	 * @param deliveryPointID
 	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)	
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		// The transaction commits when this call returns, unlike the one without dayID, which runs
		// in the class-level transaction.
		deliveryService.deleteDeliveryScheme(customerID, deliverySchemeID, dayID, deliveryPointID);
	}

	public void moveRouteStopProcedure(CallbackObject pl, 
									long startDateL, 
									long oldStartDateL, 
									long customerNumber, 
									String deliveryPointCode, 
									int drivingDay, 
									long routeNumber, 
									String depotCode, 
									int stopNumber, 
									String delScheme, 
									int newDrivingDay, 
									long newRouteNumber, 
									int newStopNumber, 
									String newDelScheme, 
									int sortSequence) throws ServerArchipelException {
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
		
		java.sql.Date oldStartDate = ABSDateUtils.fromLongToDate(oldStartDateL);
		java.sql.Date startDate = ABSDateUtils.fromLongToDate(startDateL);

		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		try {
			// The progress bar has one unit and is incremented once, after the online route
			// change, whatever the result.
			if (proxyPL != null) {
	   			proxyPL.startProcess();
	 		}
			if (proxyPL != null) {
	 			proxyPL.setNoOfUnitsBar(1);
	 		}
						
			int deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");			

			//Verify stops which where Moved In or Out
			//If they are found then display Route and Driving Day descs			
			if (deliveryDetermination == 1) {

				// Both directions are logged as "from<--->to". For stops of type 3 at the new
				// start date, the original moved-out stop comes first. For type 2 at the old start
				// date, the stop itself comes first, then its final moved-in stop.
				ArrayList logMessagesForMIStopsFound = new ArrayList();
				ArrayList stopsForLogging1 = pdStop.getStopsForMoveStopLogging(startDate, customerNumber, deliveryPointCode, 3, false);
				for (int i=0; i < stopsForLogging1.size(); i++) {
					long mostopid = pdStop.getOriginalMovedOutStop( (Long) stopsForLogging1.get(i));
					String logMessage =  pdStop.getRouteDescAndRCDrivingDateForStop(mostopid) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop((Long)stopsForLogging1.get(i));
					logMessagesForMIStopsFound.add(logMessage);					
				}
				ArrayList stopsForLogging2 = pdStop.getStopsForMoveStopLogging(oldStartDate, customerNumber, deliveryPointCode, 2, true);
				for (int i=0; i < stopsForLogging2.size(); i++) {					
					long mostopid = pdStop.getFinalMovedInStop((Long) stopsForLogging2.get(i));
					String logMessage =  pdStop.getRouteDescAndRCDrivingDateForStop((Long)stopsForLogging2.get(i)) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(mostopid);
					logMessagesForMIStopsFound.add(logMessage);				
				}
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgOldDelivDate") + " " + oldStartDate + " / " + res.getString("lblRoute_Text") + " " + routeNumber + " / "  + res.getString("lblStop_Text") + " " + stopNumber + " / " + res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " " + customerNumber+ " & " + deliveryPointCode);
					Iterator it = logMessagesForMIStopsFound.iterator();
					if (it.hasNext()){
						proxyPL.setMessage(res.getString("msgMovedOutIn"));
					}
					for (int i=0; i < logMessagesForMIStopsFound.size();i++) {
						proxyPL.setMessage((String)logMessagesForMIStopsFound.get(i));
					}
				}
			}
			Map map = pdRouteStop.callOnlineRouteChange(startDate, oldStartDate, customerNumber, deliveryPointCode, drivingDay, routeNumber,
					depotCode, stopNumber, delScheme, newDrivingDay, newRouteNumber, newStopNumber, newDelScheme, sortSequence);
			// The online route change reports its outcome in map key 17 (1 means success) and its
			// message in key 16. A missing key 17 throws NullPointerException.
			int result = ((Integer)map.get(17)).intValue();
			if (result == 1 ) {					
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
					// An empty RouteStop is registered as the processed object, only so the
					// listener records one success.
					RouteStop rs   = new RouteStop();
					proxyPL.addProcessedObject(rs);
				}
			}	else {
				if (proxyPL != null) {
					proxyPL.setMessage((String)map.get(16));
				}
			}					
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try{
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}	
	}

	/**
	 * This method will return a list of unsettled invoices for a customer within the same routestop.
	 * Returned list will contain the unprinted, printed and proFormas invoices.
	 * @param routeStopID
	 * @param firstVisitedDate
	 * @precondition: Delivery determination is route stop
	 * @return a list with all the unpaid invoices numbers
	 */
	public List<String> getUnsettledInvoices(long routeStopID, long firstVisitedDate) throws ServerArchipelException {
		return pdInvoiceHeader.getUnsettledInvoices(routeStopID, ABSDateUtils.fromLongToDate(firstVisitedDate));
	}

	/**
	 * This method will update the employee when the packing notes are required.
	 * @param packingNotes
	 * @param employeeID
	 */	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException {
		// Runs in a new transaction that commits on its own, independent of any surrounding
		// transaction.
		deliveryService.updateEmpWhenRequiredAtProcessDn(packingNotes, employeeID);
	}

	/**
	 * The packing notes are processed. All consignment notes are returned (see PackingNoteGenerator.processDeliveryNotes for explanation).
	 * 
	 * @param pl a CallbackObject
	 * @param packingNotes a list with all packing notes that should be processed
	 * @param plant the current plant
	 * @param correctOnSiteInventory when <code>true</code> an {@link OnSiteInventoryAdjustment} record is added for each packing note line
	 * @param dialogCode code of the current dialog, used here for item info
	 * @param employeeID the ID of the logged in driver of this plant
	 * @return a list with all the consignment notes created during this process
	 * @throws ServerArchipelException
	 */
	public List<ConsignmentNote> processDeliveryNotes(CallbackObject pl, 
													  List<?> packingNotes, 
													  Plant plant, 
													  boolean correctOnSiteInventory, 
													  String dialogCode, 
													  long employeeID) throws ServerArchipelException {	
		return Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(pl, 
																		packingNotes, 
																		plant, 
																		correctOnSiteInventory, 
																		dialogCode, 
																		employeeID,
																		-1L);
	}
	
	/**
	 * This method will check if the products in the packing note contain at least a product 
	 * for soil count(where the ProductListPerCustomerDeliveryPoint has for OnSiteInvQty "YES" and 
	 * Product for Invoice "NO") So return the result true.
	 * 
	 * @param packingNoteID
	 * @param customerID
	 * @param ldeliveryDate
	 * @throws ServerArchipelException 
	 */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return deliveryService.hasPackingnoteSoilCountProducts(packingNoteID, customerID, deliveryDate );
	}
	
	/**
	 * This method will check if the products in all packing notes contain at least one 
	 * product for soil count(where the ProductListPerCustomerDeliveryPoint has for OnSiteInvQty "YES" and 
	 * Product for Invoice "NO") So return the result true.
	 * 
	 * @param packingnotes
	 * @throws ServerArchipelException 
	 */	
	public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException {
		boolean ret = false;
		Iterator it = packingnotes.iterator();
		while(it.hasNext()){
			Object pn = it.next();
			long id, custID;
			java.sql.Date pnDate;
			// The list may hold DTOPackingNote objects despite its declared type, so each element
			// is read through whichever class it actually is. The loop stops at the first note
			// with soil count products. An empty list returns false.
			if( pn instanceof DTOPackingNote){
				id = ((DTOPackingNote)pn).getID();
				custID = ((DTOPackingNote)pn).getCustomerID();
				pnDate = ((DTOPackingNote)pn).getDeliveryDate();
			} else{
				id = ((PackingNote)pn).getID();
				custID = ((PackingNote)pn).getCustomer().getID();
				pnDate = ((PackingNote)pn).getDeliveryDate();				
			}
			ret = deliveryService.hasPackingnoteSoilCountProducts(id, custID, pnDate);
			if(ret)
				return ret;
		}
		return ret;
	}

	
	public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);		
		try{
			return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date);
		}catch (ArithmeticException ex){
			// An ArithmeticException in the quantity calculation is turned into the fixed value
			// 99999 instead of an error. The same applies to the per-PLPC variant below.
			return 99999;
		}
	}
	
	public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);		
		try{
			return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpcID, date);
		}catch (ArithmeticException ex){
			return 99999;
		}
	}

	/**
	 * Check whether the delivery day can be deleted for the given customer and product.
	 * 
	 * A delivery day can only be deleted, if the onsiteinventoryadjustments for the given customer and product are already zero.
	 * In case the PLPDP is used in standarddelivery lines (for other distribution points than the given one)
	 * the onsite inventory is no check is needed! 
	 * @param plpdpID
	 * @return true when there are no onsiteinventoryadjustments found with a quantity <> zero
	 */
	public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {
		
		// When more than one standard delivery line uses the PLPDP, deletion is allowed without
		// looking at on-site inventory. Otherwise it is allowed only when no on-site inventory
		// adjustment lines exist.
		if(pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID)>1){
			return true;
		}
		return (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) <= 0);
	}

	/**
	 * Cancel the packingnotes with the given id's.
	 * 
	 * @param pl
	 * @param selectedPackingNotes
	 * @param restoreDV true: also set back related delivery variations
	 * @precondition: all packing notes are not close-linked to other modules (delivery variations is the only thing allowed) 
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject pl, List<DTOPackingNote> selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException {
		deliveryService.cancelPackingNotes(pl, selectedPackingNotes, restoreDV, dialogCode);
	}
	
	public List<OnSiteInventoryAdjustment> getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);		
		return pdOnSiteInventoryAdjustment.getAllOnSiteInventoryAdjustmentsPerDP(date, distribPointID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateOnSiteInventories(List<OnSiteInventoryAdjustment> lines) throws ServerArchipelException {
		try{
			pdOnSiteInventoryAdjustment.updateOnSiteInventories(lines);
		}catch(RecordChangedException ex){
			// The exception is rewrapped with the same update info so the caller receives a fresh
			// RecordChangedException that carries the original as its cause.
			throw new RecordChangedException(ex.getPOUpdateInfo(),ex);
		}
	}
	
	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
		return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(routeStopID, customerID);
	}

	public boolean existsOutstandingStraightEvenReturns(long businessUnitID,
			long dipID, long productID, long sizeID, long finMethID, long deliverySchemeID) throws ServerArchipelException {
		return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(businessUnitID, dipID, productID, sizeID, finMethID, deliverySchemeID);
	}
	
	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException{
		return pdStraightEvenReturn.existsStraightEvenReturnsForRouteControl(routeControlID);
	}
	
	public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException{
		return pdStop.existsMovedStopsForRouteControl(routeControlID);
	}

	public List<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
		return pdPackingNote.getNotAssignedDelNotes(routeControl, tabNumber);
	}
	
	@AbsTransactional(doCommit = true)
	public void assignPackingNotesToRC(RouteControl routeControl, List packingNotes) throws ServerArchipelException {
		// No third argument is passed to the service (null).
		deliveryService.assignPackingNotesToRC(routeControl, packingNotes, null);
	}
	
	/**
	 * Method to get all customers weights			
	 * @param minCust min customer
	 * @param maxCust max customer
	 * @param minDep min department
	 * @param maxDep max department
	 * @param minWCat from weigh category
	 * @param maxWCat to weigh category
	 * @param lminDate min date
	 * @param lmaxDate max date
	 * @param showDepartments yes or no, display department in report
	 * @return list with all the weights 
	 */
	
	public List<ReportParam> getWeightsForReport(long minCust, long maxCust, long minDep,  
												 long    maxDep, String minWCat, String  maxWCat,
												 long lminDate,  long lmaxDate, boolean showDepartments )throws ServerArchipelException { 
	
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		return pdWeighingHistory.getWeightsForReport(minCust,maxCust,minDep,maxDep,minWCat,maxWCat,minDate,maxDate, showDepartments);
	}
	
	/**
	 * Method to get the Route List Instructions for the customer
	 * from a Route Stop
	 * @param routeStopID 
	 * @return route list instructions
	 */
	public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
		return pdRouteStop.getRouteListInstructions(routeStopID);
	}

    /**
     * The method is used to check whether customer uses bulk packing
     *
     * @param customerID
     * @param departmentID
     * @return true if customer uses bulk packing, otherwise false
     */
    @Override
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
        return this.pdPackingNote.existsBulkPackingNotes(customerID, departmentID);
    }

    @Override
    public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        // The long date becomes a java.sql.Date before the limit check is delegated.
        Date date = ABSDateUtils.fromLongToDate(ldate);
        this.deliveryService.checkOnSiteInvLimit(customerID, productID, sizeID, finishingMethodID, qty, date);

    }

    @Override
    public List<PackingNote> getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdPackingNote.getCollection(sc, false);
    }

    /**
     * Add the Bin Delivery Note for the specified Bulk Delivery Note.
     *
     * @param bulkNoteID
     * @return Reference to created Bin Delivery Note
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        // Loads the bulk note and its status. The status code is checked below to decide whether
        // the bulk note is synced.
        PackingNote bulkNote = new PackingNote(bulkNoteID);
        this.pdPackingNote.loadInfo(bulkNote);
        this.pdStatus.loadInfo(bulkNote.getStatus());

        // The bin note starts as a copy of the bulk note. Then its link, origin 7, status
        // "PN"/"20", number, creation time and e-mail flag are replaced. Note number 0 is passed
        // on to create as is.
        PackingNote binNote = (PackingNote) bulkNote.makeCopy();
        binNote.setBulkPackingNoteID(bulkNote.getID());
        binNote.setOrigin(7);
        binNote.setStatus(this.deliveryService.getStatus("PN", "20"));
        binNote.setNoteNumber(0);
        binNote.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        binNote.setEmailMayBeSent(false);

        // The bulk note's lines are reused as the bin note's lines. All quantities are zeroed and
        // each line is flagged 'I', so create inserts them as new rows. If loadAll returns null,
        // null is passed on as the line list.
        List<PackingNoteLine> packingNoteLines = this.pdPackingNoteLine.loadAll(bulkNoteID);
        if (packingNoteLines != null) {
            for (PackingNoteLine pnl : packingNoteLines) {
                pnl.setToBeDeliveredAmount(0);
                pnl.setDeliveredAmount(0);
                pnl.setStandardAmount(0);
                pnl.setVariationAmount(0);
                pnl.setDbFlag('I');
            }
        }
        binNote.setAllPackingNoteLines(packingNoteLines);
        binNote.setID(this.pdPackingNote.create(binNote));
        // Reads back the stored row's timestamp so the returned note carries current update info.
        POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo("PACKINGNOTE", binNote.getID());
        binNote.setTimestamp(po.getTimestamp());

        // Sync the status of the 'open' bins with the bulk note
        if (bulkNote.getStatus().getCode().equals("10")) {
            bulkNote.setStatus(binNote.getStatus());
            this.pdPackingNote.store(bulkNote);
        }
        return binNote;
    }

    @AbsTransactional(doCommit = true)
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        // Cancels the bin note with status "PN"/"40". The bulk note ID is read before
        // cancellation, because the bulk lines are synchronised after it.
        Status status = this.deliveryService.getStatus("PN", "40");
        PackingNote pn = new PackingNote(packingnoteID);
        this.pdPackingNote.loadInfo(pn);
        long bulkNoteID = pn.getBulkPackingNoteID();

        Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, status.getID(), false);

        // Lines are reloaded after cancellation. They first update quantities, then are removed
        // from the matching bulk note lines. Nothing happens when loadAll returns null.
        List lines = this.pdPackingNoteLine.loadAll(packingnoteID);
        if (lines != null) {
            DeliveryNoteCancelLinesProcessing cancelledNoteLineProcessing = Main.getBean(DeliveryNoteCancelLinesProcessing.class);
            cancelledNoteLineProcessing.tryUpdateQuantityForPNLinesForORS(lines);
            cancelledNoteLineProcessing.synchronizeBulkPackingNoteLineRemove(bulkNoteID, lines);
        }
    }

    /**
     * Adds a list of container.
     *
     * @param lstContainerIds List<String>
     * @param containerType
     * @param stay
     * @return reference to the list of created containers
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public List<Container> addContainersInBatch(List<String> lstContainerIds, ContainerType containerType, Stay stay) throws ServerArchipelException {
        // Containers are created first, so their scan records can refer to the created containers.
        List<Container> lstContainers = this.pdContainer.addContainersInBatch(lstContainerIds, containerType, stay);
        this.pdContainerScan.addContainersScanInBatch(lstContainers, containerType, stay);
        return lstContainers;
    }

    @AbsTransactional(doCommit = true)
    public long addContainer(Container obj) throws ServerArchipelException {
        Container container = obj;

        // The generated ID is set on the container before makeScan, so the scan (type 550) refers
        // to the stored row.
        container.setID(this.pdContainer.create(obj));
        //create the scan record
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 550);
        this.pdContainerScan.create(containerScan);

        return container.getID();
    }

    @AbsTransactional(doCommit = true)
    public void updateContainer(Container container) throws ServerArchipelException {
        this.pdContainer.store(container);
        // Each container change writes a scan record. Here 580 is used for update, 560 for
        // inactivation and 550 for creation.
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 580);
        this.pdContainerScan.create(containerScan);
    }

    @AbsTransactional(doCommit = true)
    public void inactivateContainer(PersistentObject obj) throws ServerArchipelException {
        Container container = (Container) obj;

        this.pdContainer.store(container);
        //create the scan record
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 560);
        this.pdContainerScan.create(containerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException {
        return Main.getBean(PackingNoteProcessor.class).processBulk(packingnoteID, consignmentNote);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException {
        // Processes every ID within one committed call. An exception from any note ends the loop,
        // and no list is returned. An empty ID list returns an empty list.
        List<ConsignmentNote> consignmentNotes = new ArrayList<ConsignmentNote>(packingNoteIDs.size());

        for (Long id : packingNoteIDs) {
            consignmentNotes.add(Main.getBean(PackingNoteProcessor.class).processBulk(id, consignmentNote));
        }

        return consignmentNotes;
    }

    @Override
    public PersistentObject getContainer(String idCode) throws ServerArchipelException {
        return this.pdContainer.getContainer(idCode);
    }

    @Override
    public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdContainer.getContainerID(sc);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return pdPackingNoteContainer.create(packingNoteContainer);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return this.deliveryService.addPackingNoteContainerAfterGenerateDeliveryNote(packingNoteContainer);
    }

    @AbsTransactional(doCommit = true)
    public void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer, long deliveryDate, long distributionPointID) throws ServerArchipelException {
        this.pdPackingNoteContainer.store(packingNoteContainer);
    }

    @Override
    public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException {
        PackingNoteContainer pnc = new PackingNoteContainer(id);
        this.pdPackingNoteContainer.load(pnc);
        return pnc;
    }

    @AbsTransactional(doCommit = true)
    public void deletePackingNoteContainer(long id) throws ServerArchipelException {
        this.pdPackingNoteContainer.remove(id);
    }

    @AbsTransactional(doCommit = true)
    public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException {


        // Locks the container row before the ID code is changed. Concurrent edits of the same
        // container are serialised this way.
        this.pdContainer.lockAndGetUpdateInfo(container);
        this.pdContainer.changeIDCode(container.getID(), newIDCode, isPrimary);

        // The 590 scan is made before the primary or secondary ID is changed on the in-memory
        // container. It therefore records the container with its old code. The 591 scan below
        // records it with the new one. Swapping these steps would record the new code twice.
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 590);
        this.pdContainerScan.create(containerScan);
        if (isPrimary) {
            container.setPrimaryID(newIDCode);
        } else {
            container.setSecondaryID(newIDCode);
        }
        ContainerScan newContainerScan = container.makeScan(this.getSession().toUserSession(), 591);
        // Sets the scan one second (1000 ms) after the current time. This keeps the 591 scan,
        // which records the new code, strictly later than the 590 scan just created. Sorting by
        // scan time then puts the old-code record before the new-code record.
        newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
        this.pdContainerScan.create(newContainerScan);
    }

    @AbsTransactional(doCommit = true)
    public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException {

        // Locks the container before adding the secondary ID. Then a 580 scan is written that
        // includes the new secondary ID.
        this.pdContainer.lockAndGetUpdateInfo(container);
        this.pdContainer.addSecondaryID(container.getID(), newIDCode);

        container.setSecondaryID(newIDCode);
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 580);
        this.pdContainerScan.create(containerScan);
    }

    @Override
    public String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
        if (primary) {
            return this.pdContainer.getPrimaryID(id);
        } else {
            return this.pdContainer.getSecondaryID(id);
        }
    }

    @Override
    public List<AllocationTransaction> getDeliveriesToAllocatePerDepartment(long custID, WebLanguagesDTO languages, long date, long fromDipID, long toDipID, long replenishmentScheduleID) throws ServerArchipelException {
        // The long date is converted to a LocalDate before querying, so time of day plays no part
        // in selection.
        return pdDeliveryHistory.getDeliveriesToAllocateNew(custID, languages, Date.valueOf(ABSDateUtils.fromLongToLocalDate(date)), fromDipID, toDipID, replenishmentScheduleID);
    }

    @Override
    public List<DTOPackingNote> getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        return this.pdPackingNote.getDetailsCollection(sc, bulk);
    }

    @Override
    public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException {
        return this.pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingnoteID);
    }

    @Override
    public List<Route> getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        return this.pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
    }

    @Override
    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException {
        return this.pdPackingNote.getTheoreticalWeightOfPackingNote(packingnoteID, size);
    }

    /**
     * @param packingNoteID
     * @param lines -- List of all lines for the specified packingnoteID
     *
     */
    @AbsTransactional(doCommit = true)
    public void storeAllPackingNotesLines(long packingNoteID, List lines) throws ServerArchipelException {
        this.pdPackingNoteLine.storeAll(packingNoteID, lines);
    }

    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
        return this.pdPackingNote.hasShortagesForReport(bulkPackingnoteID);
    }

    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
        return pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, ABSDateUtils.fromLongToDate(ldate), typeOfMerchandise, deliveryPointID);
    }

    public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        this.deliveryService.checkOnSiteInvLimitCircInventory(customerID, productID, sizeID, finishingMethodID, qty, date);
    }

    @AbsTransactional(doCommit = true)
    public void exportSortBatches(List batches, SortBatch sortbatch, boolean alternatesorting) throws ServerArchipelException {
        // Only setting value 0 (standard interface) is handled. Any other value exports nothing
        // and raises no error.
        int settingSortBatchInterface = systemSettingsAndModulesMgr.getIntSettingValue("SORTBATCHINTERFACE");
        switch (settingSortBatchInterface) {
            // standard sort batch interface
            case 0:
                this.deliveryService.exportSortBatches_StandardInterface(batches, sortbatch, alternatesorting);
                break;
        }
    }

    @Override
    public List<SortBatchContents> getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException {
        List<SortBatchContents> result = null;
        // All product-list lookups in this export use today's date, not the sort batch date.
        Date cDate = Date.valueOf(LocalDate.now());
        result = pdSortBatchContents.getSortBatcheContentsForExportToLuumaki(sortBatchID, cDate);
        //insert sort address from the engine
        if (result != null && !result.isEmpty()) {
            SortBatchContents sbc = null;
            List<UniqueItemFlag> flags = null;
            String sortAddress = null;
            Iterator it2 = null;
            Flag f = null;
            String hlp = "";
            for (Iterator it = result.iterator(); it.hasNext();) {
                sbc = (SortBatchContents) it.next();
                flags = sbc.getUniqueItemNonPool().getAllUniqueItemFlags();
                sortAddress = null;
                if (flags != null && !flags.isEmpty()) {
                    it2 = flags.iterator();
                    // Takes the sort address from the first flag that has a non-blank one. A blank
                    // or whitespace-only address counts as missing, so the search goes on to the
                    // next flag.
                    while (sortAddress == null && it2.hasNext()) {
                        f = (Flag) it2.next();
                        sortAddress = f.getSortAddress();
                        if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                            sortAddress = null;
                        }
                    }
                }
                // Treats a blank sort address as missing, so it also falls through to the
                // product-list lookup below.
                if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                    sortAddress = null;
                }
                // With no usable flag address, the address comes from the customer's product list
                // for today's date. The lookup first uses the item's finishing method, or -1 when
                // the item has none.
                if (sortAddress == null) {
                    //if there is either no flag for this uniqueItem, or no sortString on the flag, do the whole engine
                    long finMethID = -1;
                    if (sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                        finMethID = sbc.getUniqueItemNonPool().getFinishingMethod().getID();
                    }
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), finMethID, -1, false);
                    if (plpc != null) {
                        sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                    } else {
                        // Retried without the finishing method only when one was set (ID > 0). A
                        // lookup with -1 that finds nothing is not repeated. If both lookups fail,
                        // the sort string is set to null.
                        if (finMethID > 0) {
                            //search without the order finishing method
                            plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), -1, -1, false);
                            if (plpc != null) {
                                sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                            }
                        }
                    }
                }
                sbc.setSortString(sortAddress);
                //				card no is the transport article - so we keep it the way it is in so many other interfaces for plants
                if (sbc.getUniqueItemNonPool().getWearerEmployment() != null && sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                    hlp = pdStandardDelivery.getTransportArticleForLuumakiExport(sbc.getUniqueItemNonPool().getWearerEmployment().getDistributionPoint().getID(),
                        sbc.getUniqueItemNonPool().getProduct().getID(),
                        sbc.getUniqueItemNonPool().getSizeDefinition().getID(),
                        sbc.getUniqueItemNonPool().getFinishingMethod().getID());
                    sbc.getUniqueItemNonPool().getWearerEmployment().setCardNumber(hlp);
                }
            }
        }
        return result;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void resetSortBatchExportData(List batches) throws ServerArchipelException {
        // A null or empty list is skipped, so no reset call is made.
        if (batches != null && !batches.isEmpty()) {
            pdSortBatch.resetSortBatchExportFlag(batches);
        }
    }

    @Override
    public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
        return this.pdSortBatch.isSortBatchSorted(routeStopID, sortBatchDefinitionID);
    }

    public void exportDeliveryInfoToPassePartout(CallbackObject pl, long minDate, long maxDate) throws ServerArchipelException {
        Main.getBean(ExportDeliveryInfoToPassePartout.class).exportDeliveryInfoToPassePartout(pl, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
    }

    @Override
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
        return this.pdWeighingCategory.getNoOfCustGDefTaxChangedForWeighingCategory(weighingCategoryID, newTaxID);
    }

    @Override
    public long getInvoiceBUForSalesNote(long customerID, long productID) throws ServerArchipelException {
        return this.pdCustomerActivities.getInvoiceBUForProduct(customerID, productID);
    }

    /**
     * noOfCopies and pl are not passed on. Only ids and passNumbers reach the printer.
     */
    public void printASCIIDeliveryNote(CallbackObject pl, List ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException {
        PrintDeliveryNoteLavantex pdnl = Main.getBean(PrintDeliveryNoteLavantex.class);
        pdnl.printDeliveryNotes(ids, passNumbers);
    }

    @Override
    public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, long deliveryDate, long invoiceBUID) throws ServerArchipelException {
        DeliveryScansToPNProcessor dnp = Main.getBean(DeliveryScansToPNProcessor.class);
        return dnp.areDeliveryScansAvailable(packingNoteID, businessUnitID, customerID, distributionPointID, deliveryPointID, routeControlID, stopID, plantDepartmentID, ABSDateUtils.fromLongToDate(deliveryDate), invoiceBUID);
    }

    @Override
    public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllDeliveryVariationsAndCleanCounts(distributionPointID, deliveryDateL, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllRecordsForCleanCountTable(fromCompletenessCheck, distributionPointID, deliveryDateLong, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException {
        Main.getBean(CleanCountDeliveryProcessing.class).createBatchJobContentAndCPLFromMultiReadOutScanPool(poolOutScanInfo);
    }

	/**
	 * add a new CleanCountDelivery
	 *
	 * @param obj
	 * @return long
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException {
		// This delegates to CleanCountDeliveryProcessing and commits when the call returns without
		// an exception.
		return Main.getBean(CleanCountDeliveryProcessing.class).addCleanCountDelivery(obj);
	}

	/**
	 * Updates the given list of Clean Count Deliveries.
	 * @param deliveryDate
	 * @param cleanCountDeliveriesList
	 * @param manualDeliveryDate
	 */
	@AbsTransactional(doCommit = true)
	public SortingColor updateCleanCountDeliveries(long deliveryDate, List<CleanCountDelivery> cleanCountDeliveriesList, boolean manualDeliveryDate)
		throws ServerArchipelException {
		// The whole list is handed over in one call, so all updates share this committing
		// transaction.
		return Main.getBean(CleanCountDeliveryProcessing.class).updateCleanCountDeliveries(deliveryDate, cleanCountDeliveriesList, manualDeliveryDate);
	}

	public List<OptimaHistory> getAllOptimaHistoryPerDate(long plantID, long ldateSelected) throws ServerArchipelException {
		// The long date is converted to a Date before the query. The same conversion is used by
		// every date parameter in this class.
		return pdOptimaHistory.getAllOptimaHistoryPerDate(plantID, ABSDateUtils.fromLongToDate(ldateSelected));
	}

	public List<Long> getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException {
		return pdOptimaNorm.getAllOptimaNormOnDay(plantID, dayID);

	}


	public List<RouteStop> getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, long drivingDate) throws ServerArchipelException {
		// drivingDate arrives as a long and is converted before being passed on.
		return pdRouteStop.getAllRouteStopsForCustomerForDay(customerID,dayID, plantID, deliveryPointID, ABSDateUtils.fromLongToDate(drivingDate));
	}


	public List<Integer> getContainersDifferenceForDeliveryNote(long customerID, List excludeContainers) throws ServerArchipelException {
		return pdContainer.getContainersDifferenceForDeliveryNote(customerID, excludeContainers);
	}

	@AbsTransactional(doCommit = true)
	public List<Long> updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID,
		boolean newShowOnInvoiceAppendix)
		throws ServerArchipelException {
		return pdPackingNote.updatePackingNoteForShowOnInvoiceAppendix(packingNoteID,
			newShowOnInvoiceAppendix);
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNote> generateDeliveryNotesFromWorkOrder(CallbackObject progress, WorkOrderForDeliveryNoteGeneration wopo)
		throws ServerArchipelException {
		// The listener wraps the client callback, so progress reaches the caller during
		// generation.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			proxyPL.startProcess();
			// The trailing flag is always false on this path.
			return deliveryService.generateDeliveryNotesFromWorkOrder(proxyPL, wopo, false);
		} finally {
			// This runs in finally, so the progress process is ended even when generation throws.
			// The client is therefore not left waiting on an open process.
			proxyPL.endProcess(this.getSession());
		}
	}

	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
		//if no delivery scans at all for work order exist
		//return false
		return !pdDeliveryScan.getDeliveryScansForWorkOrder(this.getSession().getCurrentBusinessUnit().getID(), workOrderID,
			true).isEmpty();
	}

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID) throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanforProduct(productID, sizeDefID, finMethID, pnID);
	}

	public boolean existsScanRecordProduct(long deliveryNoteNumber, long productLinkId, long sizeDefinitionLinkId) throws ServerArchipelException {
		return pdDeliveryScan.existsScanRecordProduct(deliveryNoteNumber, productLinkId, sizeDefinitionLinkId);
	}

	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
		// A missing short name becomes "" so the comparison below cannot throw. It then simply
		// counts as not BDE.
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		// The match is case-insensitive, so "bde" and "BDE" choose the same query variant.
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		return pdPackingNote.containsWiperBox(packingNoteID, isBDE);
	}

	public List<PackingNote> getPackingNotesForWiperSticker(List<Long> packingNoteIDs) throws ServerArchipelException {
		// The null handling matches packingNoteContainsWiperBox, so both methods pick the same BDE
		// or BNL path for the same setting.
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		// Only a BDE company uses the BDE sticker query. Every other value, including a missing
		// short name, uses the BNL query.
		if (isBDE) {
			return pdPackingNote.getPackingNotesForWiperStickerBDE(packingNoteIDs);
		}
		return pdPackingNote.getPackingNotesForWiperStickerBNL(packingNoteIDs);
	}

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return pdRoute.getBusinessUnitForRoute(routeID);
	}

	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID,
			long drivingDate) throws ServerArchipelException {
		// The business unit is looked up for the combination of route, customer and driving date.
		return pdRouteControl.getBusinessUnitIDForRouteControl(routeID, customerID,
				ABSDateUtils.fromLongToDate(drivingDate));
	}

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return pdRoute.getInvoiceBusinessUnitForRoute(routeID);
	}

	@AbsTransactional(doCommit = true)
	public void relinkOutStandingDelScansForAllRoutes(List<RouteControl> routeControls) throws
		ServerArchipelException {
		// A null list throws before any scan is relinked. An empty list only initializes the scan
		// procedures.
		Iterator it = routeControls.iterator();
		ScanProcedures scan = Main.getBean(ScanProcedures.class);
		// The scan procedures are initialized once, before the loop, and the same instance is
		// reused for every route control.
		scan.initialize(null);
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			//relink the outstanding delivery scans of the current route control
			scan.relinkOutStandingDelScans(rc);
		}
	}

	/**
	 * Exports the routes for the specified driving date to an external application for route optimization
	 * @param pl
	 * @param lDrivingDate
	 * @param minRouteNumber
	 * @param maxRouteNumber
	 * @param allRoutes true, if data for all routes should be exported
	 * @param testRun
	 */
	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException
	{
		// A real run goes through the proxy because a direct self-call would skip the proxy, so
		// the REQUIRES_NEW commit on the WithCommit method would not apply. A test run calls the
		// plain export in the caller's transaction and leaves the RouteControl records unmarked.
		if (!testRun)
		{
			//Execute method via proxy so that it can run in a new transaction
			runThroughProxy(this).exportToExternalRouteOptimizationWithCommit(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes, testRun);
		}
		else
		{
			// This is the test-run path. Its list of exported IDs is discarded, so no RouteControl
			// is updated.
			exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);
		}
	}
	/**
	 * ...see exportToExternalRouteOptimization
	 * @param pl
	 * @param lDrivingDate
	 * @param minRouteNumber
	 * @param maxRouteNumber
	 * @param allRoutes true, if data for all routes should be exported
	 * @param testRun
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void exportToExternalRouteOptimizationWithCommit(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException
	{
		// The returned IDs are exactly the route controls that doExport reports as exported. Only
		// those are flagged afterwards, and both steps commit or fail together in the new
		// transaction.
		ArrayList<Long> exportedRC = exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);

		//Update the exported RouteControl records
		pdRouteControl.updateAllRouteControlsForExternalRouteOptimization(exportedRC);
	}

	/**
	 * Exports the routes for the specified driving date to an external application for route optimization
	 * @param pl
	 * @param lDrivingDate
	 * @param minRouteNumber
	 * @param maxRouteNumber
	 * @param allRoutes true, if data for all routes should be exported
	 * @throws ServerArchipelException
	 * @return List of all RouteControl IDs that were exported
	 */
	public ArrayList<Long> exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException
	{
		Date drivingDate = ABSDateUtils.fromLongToDate(lDrivingDate);
		// The result holds the RouteControl IDs that were exported. Callers that commit use it to
		// mark those records.
		return Main.getBean(ExternalRouteOptimizingProcedures.class).doExport(pl, drivingDate, minRouteNumber, maxRouteNumber, allRoutes);
	}

	/**
	 * Imports route stop changes from the external route optimization
	 * @param pl
	 * @param testRun
	 * @throws ServerArchipelException
	 */
	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException
	{
		// This uses the same proxy rule as the export. A real run commits the import in its own
		// transaction, independent of the caller. A test run stays in the caller's transaction.
		if (!testRun)
		{
			//Execute method via proxy so that it can run in a new transaction
			runThroughProxy(this).importRouteStopChangesFromExternalRouteOptimizationWithCommit(pl, testRun);
		}
		else
		{
			//Execute the actual import without creating a new transaction
			importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
		}
	}

	/**
	 * This must be invoked through the proxy, for example via runThroughProxy, for REQUIRES_NEW
	 * and the commit to take effect. A plain this-call runs in the current transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void importRouteStopChangesFromExternalRouteOptimizationWithCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException
	{
		//Execute the actual import
		importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
	}

	/**
	 * Imports route stop changes from the external route optimization
	 * @param pl
	 * @param testRun
	 * @throws ServerArchipelException
	 */
	public void importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException
	{
		//Execute the actual import
		Main.getBean(ExternalRouteOptimizingProcedures.class).doImportRouteStopChanges(pl, testRun);
	}


	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID, int year) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// Every matching standard delivery line adds to the same week table.
		List listSDL = pdStandardDeliveryLine.getStandardDeliveriesLines(customerID, deptID, prodCode, sizeCode, distribPointID);

		// The result is never null. With no lines found, an empty table is returned.
		Hashtable weekAmounts = new Hashtable();
		if (listSDL != null && !listSDL.isEmpty()) {
			Iterator itList = listSDL.iterator();
			while (itList.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)itList.next();
				//add to weekAmounts the delivered amounts from the current sdl
				weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(year, sdl, true, customerID, true, weekAmounts);
			}
		}

		return weekAmounts;
	}

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException {
		return pdPackingNote.hasLinesWithPutup(packingNotesID);
	}

	@AbsTransactional(doCommit = true)
	public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {
		// The whole list is processed in one committing call, so a failure rolls back all route
		// controls together.
		pdPackingNote.automaticReplacementUnitex(rcList);
	}

	public List<DeliveryScheme> getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
	}

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		return pdPackingNote.packingNoteHasDeliverableLine(packingNoteID);
	}

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException
	{
		return deliveryService.hasAnyLinesNotBulk(packingNotesID);
	}

	public boolean hasMoreBU() throws ServerArchipelException {
		return pdContainer.hasMoreBU();
	}

	@AbsTransactional(doCommit = true)
	public void deleteNotVisitedStops(CallbackObject pl, List notVisitedStops) throws ServerArchipelException
	{
		deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
	}

	@AbsTransactional(doCommit = true)
	public void deleteNotVisitedStopsRO(CallbackObject pl, List notVisitedStops) throws ServerArchipelException
	{
		// This makes the same service call as deleteNotVisitedStops, with the same arguments and
		// commit behaviour.
		deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
	}

	@AbsTransactional(doCommit = true)
	public void linkOrdersToRouteStatusControl(CallbackObject pl, List<Long> routeStatusControlIDs, String dialogCode) throws
		ServerArchipelException {
		Main.getBean(LinkOrdersToRouteStatusControlProcess.class).startProcess(pl, routeStatusControlIDs, dialogCode);
	}

	public List<ContainersPerStop> getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		return pdContainersPerStop.getAllContainersPerStopForGrid(distributionPointID);
	}

	public List<DeliveryVariations> getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty)
		throws ServerArchipelException {
		// The two trailing flags are always passed as true. Only the average-quantity flag comes
		// from the caller.
		return pdDeliveryVariations.getCollection(sc, bIntcalculateAvgQty, true, true);
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNoteLine> addToDeliveryNote(PackingNote pn, List delVarID)
		throws ServerArchipelException {
		// Both trailing flags are passed as false on every call from here.
		return Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, delVarID, false, false);
	}

	public List<Route> getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek)
		throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(drivingDate);
		// checkOnlyWeek is passed through unchanged to the route query.
		return pdRoute.getAllRoutesForCustomerAndDrivingDate(customerID, date, checkOnlyWeek);
	}

	@AbsTransactional(doCommit = true)
	public void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException {
		deliveryService.printAllContainersPerStop(ar);
	}

	public List<Route> getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		return pdRoute.getAllScansByRoute(sc);
	}

	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException {
		// The active flag restricts which route stop is returned.
		return pdRouteStop.getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, active);
	}

	public List getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active)
		throws ServerArchipelException
	{
		// Only the stops whose active state matches the flag are considered.
		return pdStop.getStopNumberAndRouteForDelDateCustDelPoint(ABSDateUtils.fromLongToDate(deliveryDate), customerID, delpID, active);
	}

	@AbsTransactional(doCommit = true)
	public void exportPDS(CallbackObject pl, List routeControlList)
		throws ServerArchipelException
	{
		ExportPDSProcedure exportPDSProcedure = Main.getBean(ExportPDSProcedure.class);
		// initialize runs before export on the bean that was just fetched, so the export starts
		// from freshly prepared procedure state.
		exportPDSProcedure.initialize();
		exportPDSProcedure.export(pl, routeControlList);
	}

	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException
	{
		return pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(distributionPointID);
	}

	public List<PackingNote> getPackingNotesForPrintingPackers(List packingNotes) throws ServerArchipelException
	{
		return deliveryService.getPackingNotesForPrintingPackers(packingNotes);
	}

	public List<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custId, long routeId) throws ServerArchipelException {
		return pdRouteControl.getAllRouteControlsForSpecialOrders(sc, custId, routeId);
	}

	public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long plantId, long customerId, long date, boolean spareRoute)
		throws ServerArchipelException {
		return pdRouteControl.getAllRouteControlsForCreditInvoiceAutomatic(plantId,customerId,
			ABSDateUtils.fromLongToDate(date), spareRoute);
	}

	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate)
		throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(deliveryDate);
		return pdRouteControl.getRouteFromVStockRoomPerRoute(routeID,date);
	}

	public List<Long> getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc)
		throws ServerArchipelException {
		return pdPackingNote.getDeliveryNotesPerRouteControl(routeControlID, sortAsc);
	}

	@AbsTransactional(doCommit = true)
	public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted)
		throws ServerArchipelException {
		// The flag is stored as "Y" or "N" in the DELIVERYNOTESPRINTED column of ROUTECONTROL. For
		// example, true writes "Y".
		pdRouteControl.updateColumn("ROUTECONTROL", "DELIVERYNOTESPRINTED", routeControlID, (delNotesPrinted?"Y":"N"), 1);
	}

	public int getStandardDeliveryProductAmountSum(long customerId, long departmentId, long routeId, long productId,
		long date) throws ServerArchipelException {
		return pdStandardDelivery.getStandardDelProductAmountSum(customerId,departmentId,routeId,productId,
			ABSDateUtils.fromLongToDate(date));
	}

	public int getAllCleanCountSumForMakeDeliveryNote(long date, long departmentId) throws ServerArchipelException {
		return pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(ABSDateUtils.fromLongToDate(date), departmentId);
	}

	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distributionId) throws ServerArchipelException {
		return pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(ABSDateUtils.fromLongToDate(date), distributionId);
	}

	public List getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdPackingNote.dynamicGetCollection(sc, false);
	}

	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdRouteControl.getImportedRouteControls(sc);
	}

	public RouteControl getImportedRouteControlInfo(long routecontrolId)
		throws ServerArchipelException
	{
		return pdRouteControl.getImportedRouteControlInfo(routecontrolId);
	}

	@AbsTransactional(doCommit = true)
	public void cancelRouteAssistantTransactions(List ratIDs)
			throws ServerArchipelException{
		// All given IDs are cancelled within a single commit.
		pdRouteAssistantTransaction.cancelRouteAssistantTransactions(ratIDs);
	}

	@AbsTransactional(doCommit = true)
	public void changeStatusOfRouteAssistantTransaction (long routeAssistantTransId, int newRatStatus)
			throws ServerArchipelException
	{
		// The new status is passed on unchanged, without checking it here.
		pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(routeAssistantTransId, newRatStatus);
	}

	public int getQuantity(long packingNoteLineID) throws ServerArchipelException
	{
		return pdPackingNoteLineDetails.getQuantity(packingNoteLineID);
	}

	public List<DeliveryScheme> getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
		return pdDeliveryScheme.getDeliverySchemesThroughPLPDP(distribPointID, prodID, sizeID, fmID);
	}
	/**
	 * This reports only whether any sort batch definition exists, not how many.
	 */
	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
        return pdSortBatchDefinition.existsSortBatchDefinitions();
    }

	@Override
	public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, productID, sizeDefinitionID,
				finishingMethodID);
	}

	@Override
	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		return pdCustomerWashPrice.isWashPriceType(plpcID, priceType, productID, sizeID, finishingMethodID);
	}

	@Override
	public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException {
		ExportDeliveryNoteToCSV exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
		exporter.initialize(notes, co);
		exporter.startExport();
	}

	@AbsTransactional(doCommit = true)
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		ExportLCTTransactions exporter = Main.getBean(ExportLCTTransactions.class);
		exporter.setPackingNoteIDToExport(packingNoteID);
		exporter.export();
	}

	@Override
	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID)
			throws ServerArchipelException {
		return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(departmentID, distributionPointID);
	}

	/**
	 * Closes each given sort batch with status 2, splitting its contents into numbered sub-batches
	 * of at most MAXMANUALSORTBATCHSIZE wearers and one customer each. The progress output is
	 * optional when progress is null.
	 */
	@AbsTransactional(doCommit = true)
	public void closeSortBatch(CallbackObject progress, List sortbatches) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		long noOfWearers = 0, noOfGarments = 0;
		long prevCustomerID = -1;
		int batchseq = 1;
		long nextAvailableBatchNumber = -1;
		int maxWearers = systemSettingsAndModulesMgr.getIntSettingValue("MAXMANUALSORTBATCHSIZE");

		try {
			if (progress != null) {
				proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch",
						getSession(), true);
				proxyPL.startProcess();
			}

			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(sortbatches.size());

				proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));
			}

			Iterator it = sortbatches.iterator();
			while (it.hasNext()) {
				SortBatch sortbatch = (SortBatch) it.next();
				noOfWearers = 0;
				noOfGarments = 0;
				// Counters are reset per batch so splitting decisions never carry over from the
				// previous sort batch in the list.
				prevCustomerID = -1;
				batchseq = 1;

				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
					proxyPL.setMessage(getResourceBundle().getString("BatchDate") + sortbatch.getBatchDate());
					proxyPL.setMessage(getResourceBundle().getString("ClosedBy") + getSession().getSysUserProfile().getName());
					proxyPL.setMessage("");
					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t" + getResourceBundle().getString("Position")
							+ "\t" + getResourceBundle().getString("Customer") + "\t" + getResourceBundle().getString("Bank")
							+ "\t" + getResourceBundle().getString("Locker") + "\t" + getResourceBundle().getString("Wearer"));

					proxyPL.setMessage(
							"-------------------------------------------------------------------------------");
				}

				long originalBatchNo = sortbatch.getBatchNumber();
				// Each closed batch is renumbered as original number times 100 plus a sequence
				// starting at 1, so batch 57 becomes 5701, then 5702, 5703 for each split. A
				// sequence above 99 would run into the next original number's range.
				nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
				sortbatch.setBatchNumber(nextAvailableBatchNumber);
				sortbatch.setStatus(2);
				sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));
				pdSortBatch.store(sortbatch);

				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("sortBatch", 1, sortbatch.getID(), 9);
				sc.addCondition("changeOrderByCustomerWearer", 1, sortbatch.getID(), 9);
				List<SortBatchContents> contents = pdSortBatchContents.getCollection(sc);

				Iterator ite = contents.iterator();
				boolean firstIteration = true;
				List wearersList = new ArrayList<>();
				while (ite.hasNext()) {
					SortBatchContents sbc = (SortBatchContents) ite.next();

					// Position counts distinct wearers, not garments: every garment of an already
					// seen wearer reuses the current position and only adds to the garment count.
					if (!wearersList.contains(sbc.getWearer().getID())) {
						wearersList.add(sbc.getWearer().getID());
						noOfWearers++;

						// Start a new sort batch when the wearer limit is exceeded or the customer changes
						if (!firstIteration && (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID)) {
							// The finished part keeps the current row and gets its garment total
							// before the same object is reused for the next part.
							sortbatch.setNumberOfGarmentsInscan(noOfGarments);
							pdSortBatch.storeInfo(sortbatch);

							batchseq++;
							nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
							sortbatch.setBatchNumber(nextAvailableBatchNumber);
							sortbatch.setStatus(2);
							sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));
							// The same sortbatch object is turned into a new row by replacing its
							// ID with the one returned from create. Contents assigned from here on
							// point to the new row, while earlier contents stay on the stored one.
							sortbatch.setID(pdSortBatch.create(sortbatch));
							// The wearer that triggered the split becomes position 1 of the new
							// batch, and the garment count restarts for it.
							noOfWearers = 1;
							noOfGarments = 0;
						}
					}

					// Cleared after the first row so that the first wearer never splits off an
					// empty batch.
					firstIteration = false;
					sbc.setSortBatch(sortbatch);
					sbc.setPosition(noOfWearers);
					pdSortBatchContents.storeInfo(sbc);
					noOfGarments++;

					if (proxyPL != null) {
						proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t" + sbc.getPosition() + "\t"
								+ sbc.getCustomer().getNumber() + "\t"
								+ (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "")
								+ "\t"
								+ (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "")
								+ "\t" + sbc.getWearer().getWearerNumber());
					}

					prevCustomerID = sbc.getCustomer().getID();
				}
				// Stores the garment total of the last part, which is not written inside the loop.
				sortbatch.setNumberOfGarmentsInscan(noOfGarments);
				pdSortBatch.storeInfo(sortbatch);

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation only comes through the progress listener, so proxyPL is set whenever
			// this branch runs.
			proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));

			return;
		} catch (Exception e) {
			// Errors are logged rather than rethrown, so the caller gets no failure signal;
			// batches processed before the error have already been stored.
			ExceptionHandlerServer.handle(e);

			return;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

	@Override
	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
		return pdConsignmentNote.getConsignmentStateFroNoteNumber(noteNumber);
	}

	/**
	 * Returns -1 when the enhanced cleanroom module is active and the packing note already has
	 * both a cleanroom batch and an invoice; otherwise cancels the note and returns 0.
	 */
	@AbsTransactional(doCommit = true)
	public int cancelConsignmentNote(long id) throws ServerArchipelException {
		// Add extra checks if there was a reference to an enhanced cleanroom
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ENHANCEDCLEANROOM)) {
			// Get the cleanroom batch id and invoice id for the packing note for that
			// consignment note
			long[] cleanroomBatchIdAndInvoice = pdConsignmentNote.hasCleanrommBatchPNAndInvoice(id);

			// If delivery was done and already invoiced, cancel of the consignment note
			// should be prevented
			if (cleanroomBatchIdAndInvoice[0] > -1 && cleanroomBatchIdAndInvoice[1] > -1) {
				return -1;
			}

			// If delivery was done, but not already invoiced, update the cleanroom batch status.
			// Also, set route control id and route id to null
			if (cleanroomBatchIdAndInvoice[0] > 0 && cleanroomBatchIdAndInvoice[1] == -1) {
				enhancedCleanroomService.shippingUpdateCleanroomBatchStatus(cleanroomBatchIdAndInvoice[0],
						6);
				HashMap<String, Object> updateColumns = new HashMap<>();
				updateColumns.put("ROUTE_ID", null);
				updateColumns.put("ROUTECONTROL_ID", null);
				updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
				updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
				// Detaches all packing notes of this consignment note from their route so they can
				// be shipped again.
				helperService.updateColumns("PACKINGNOTE", "CONSIGNMENTNOTE_ID", id,
						updateColumns);

			}
		}
		// The consignment note status is set to the cache entry "CN"/"40" after the cancel call.
		pdConsignmentNote.cancelConsignmentNote(id);
		pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "STATUS_ID", id,
				appServerCache.getStatusID("CN", "40",
						getSession().getLocale()),
				2);

		return 0;
	}

	@Override
	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {
		return pdPackingNoteLine.loadAdditionalInfoPackingNoteLine(pnlID);
	}

	@Override
	public List<DTONumber> getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
		return pdSortBatch.getWearerCountPerSortBatch(sortBatchID);
	}

	@Override
	public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate)
			throws ServerArchipelException {
		return pdPackingNote.existsNewPackingNoteforDistribPoint(distributionID,
				ABSDateUtils.fromLongToDate(deliveryDate));

	}

	@Override
	public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID,
			int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID,
			long stockRoomID, int addNrDays) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(lfutureDate, customerID,
				departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, addNrDays));
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void sendDeliveryNotesByMail(CallbackObject pl, List deliveryNotes) throws ServerArchipelException {

		try {
			SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);

			sendReportsByEmail.sendReportsByEmail(null, getSession().getCurrentBusinessUnit().getPlant(), null,
					deliveryNotes, null, true, true);

		} catch (obvatia.util.ProcessCancelledException ex) {
			ExceptionHandlerServer.addToLog("Process SendDeliveryNotesByMail cancelled by user!");
			// Cancellation is rethrown to the caller, while other errors only go to the progress
			// object and the log.
			throw ex;
		} catch (Exception e) {
			pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress object is ended on every path, so pl must not be null.
			pl.endProcess();
		}
	}

	@AbsTransactional(doCommit = true)
	public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException {
		PackingNote pn = null;

		// Writes the column first and then reloads the note, so the caller gets the stored state.
		pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, invBuID);
		pn = new PackingNote(id);
		pdPackingNote.load(pn);
		return pn;
	}

	/**
	 * Returns the one-off delivery price for the customer product list entry valid today, or 0
	 * when there is none.
	 */
	@Override
	public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID,
			boolean shouldUseBM6OrderPrice) throws ServerArchipelException {
		double price = 0;

		Date today = Date.valueOf(LocalDate.now());

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),
				customerID, productID, sizeID, finishingMethodID);
		if (plpc != null) {

			// Billing method 6 prices use price type 2, scaled by the one-off multiplier only when
			// the order price is requested.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)
					&& plpc.getBillingMethod() == 6) {

				if (shouldUseBM6OrderPrice) {

					FactorsBM6 factorsBM6 = null;
					if (plpc.getPlpcBM6() != null) {
						factorsBM6 = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());

					} else {
						// Without customer-specific BM6 data, the factors fall back to the
						// product's group level.
						factorsBM6 = pdProductGroupBM6.getFactorsBM6Levels(FactorsBM6.BM6Levels.PLPCBM6, -1L,
								plpc.getProduct().getID(), -1L);
					}

					// A missing multiplier counts as 1, so the plain type 2 price is used.
					double oneOffMultiplier = factorsBM6.getLevelBM6().getOneOffPriceMultiplier() != null
							? factorsBM6.getLevelBM6().getOneOffPriceMultiplier()
							: 1;

					price = oneOffMultiplier * (plpc.getCurrentPrice(2) != null
							? plpc.getCurrentPrice(2).getPrice()
							: 0);

				} else {

					price = plpc.getCurrentPrice(2) != null
							? plpc.getCurrentPrice(2).getPrice()
							: 0;

				}

			} else {
				List<Double> prices = pdProductListPerCustomer.getPrices(plpc.getID(), productID, sizeID,
						finishingMethodID, today);

				int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpc.getID());

				// prices holds two values where -1 means not set; if both are missing, the price
				// is 0.
				if (prices.get(0) == -1
						&& prices.get(1) == -1) {
					price = 0;
				} else {
					// Any other mode value leaves the price at 0.
					if (chargeWashes == 1) {
						if (prices.get(0) != -1
								&& prices.get(1) != -1) {
							// With mode 1 and both prices set, -1 is returned so the caller can
							// tell the choice is ambiguous.
							price = -1;
						} else if (prices.get(0) != -1) {
							price = prices.get(0);
						} else {
							price = prices.get(1);
						}
					} else if (chargeWashes == 3) {
						price = prices.get(0);
					} else if (chargeWashes == 2) {
						price = prices.get(1);
					} else if (chargeWashes == 0) {
						price = prices.get(1);
					} else if (chargeWashes == 4) {
						price = prices.get(1);
					}
				}
			}
		}

		return price;
	}

	@Override
	public List<Double> getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {

		return pdProductListPerCustomer.getPrices(plpcID, productID, sizeID, finishingMethodID,
				ABSDateUtils.fromLongToDate(date));
	}

	@Override
	public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
		return pdRouteStop.getRouteStopForReturnRoute(routeStop);
	}

	/**
	 * The copy is created before the old stop is made inactive, so the route always has an active
	 * stop.
	 */
	@AbsTransactional(doCommit = true)
	public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {
		pdRouteStop.create(rs);
		pdRouteStop.inactivateRouteStop(routeStopID);
	}

	@Override
	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
		return pdPackingNote.loadPackingNoteForContainerShipping(packingNoteNumber);
	}

	@Override
	public List<String> existsWeighingCategoryForPackingNoteLines(List<Long> packingNotes)
			throws ServerArchipelException {
		return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(packingNotes);
	}

	@AbsTransactional(doCommit = true)
	public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl)
			throws ServerArchipelException {
		Container container = wtl.getContainer();
		// Reloads the container to refresh its data before the weighing ticket line is looked up
		// or created.
		pdContainer.load(container);
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, List stockRoomLocations,
			PackingNoteLine pnl) throws ServerArchipelException {
		IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = Main.getBean(IssueNonUniqueSalesItemsJob.class);
		issueNonUniqueSalesItemsJob.initialize(co, srpg, stockRoomLocations, pnl);
		issueNonUniqueSalesItemsJob.issueItems();
	}

	@Override
	public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(dateL);
		return deliveryService.existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID,
				sizeDefinitionID, finishingMethodID, true);
	}

	@Override
	public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdPackingNote.getOldestCutoffDate(packingNoteID));
	}
	
	@Override
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdDeliveryHistory.findLastDelivery(customerID, departmentID, dipID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
		pdPackingNote.setPackingNotesForRouteToSigned(routeControlID, signed);
	}

	@Override
	public List<RouteControl> getRouteControlForSelectedDeliveryDate(long deliveryDate, List<Long> customers) throws ServerArchipelException {
		return pdPackingNote.getRouteControlForSelectedDeliveryDate( ABSDateUtils.fromLongToDate(deliveryDate), customers);
	}

	@Override
	public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException {
		return pdStop.getStopForCustomerForRoute(  customerID,  routeID, ABSDateUtils.fromLongToDate(drivingDate));

	}	
	
	@Override
	public List<PackingNote> getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getCollectionForSalesOrders( sc);
	}

    /**
     * Method for fetching the DeliverySchemesPerStop object for a customer, route, day and stop number.
     * 
     * @return DeliverySchemesPerStop - DeliverySchemesPerStop object
     * @throws ServerArchipelException
     */
    public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException {
        return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(customerID, routeID, dayId, stopNr);
    }

    /**
     * Converts the route stop's last visited date to a long through ABSDateUtils.
     */
    public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {
        Date date = pdRouteControl.getLastVisitedOnDate(routeStopID);
        return ABSDateUtils.fromDateToLong(date);
    }

    public PersistentObject getBagTag(String primaryId) throws ServerArchipelException {
        return pdBagTag.getBagTag(primaryId);
    }

    /**
     * Commits the bag tag move and returns the count reported by the store.
     */
    @AbsTransactional(doCommit = true)
    public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
        return pdBagTag.moveBagTags(fromCustomerId, toDistributionPointId);
    }

    public List<DTOBagTag> getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getAllForBagTagStatusControl(sc);
    }

    public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException {
        return pdBagTag.getBagTagDetail(bagTagId);

    }

    public List<DTOBagTag> getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getCollectionForPrint(sc);
    }

    public int getBundleSize(long customerID, long productID, long sizeID,
            long finMethID) throws ServerArchipelException {
        return pdProductListPerCustomer.getBundleSize(customerID, productID, sizeID, finMethID);
    }

    public List<BagTag> getBagTagsForRouteControls(List<RouteControl> routes, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForRouteControls(routes, minPlantDep, maxPlantDep);
    }

    public List<BagTag> getBagTagsForPackingNotes(List packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForPackingNotes(packingNoteIDs, fromGeneration);
    }

    public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getLastBagTagForPrint(sc);
    }
    
    /**
     * Returns -1 if the corrected note or ticket is already invoiced, -2 if it already has a
     * correction, and 0 otherwise. The invoiced check runs first, so an invoiced and already
     * corrected item gives -1.
     */
    public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId, boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
        // The flag picks which invoiced check applies: packing note or weighing ticket. The
        // already-corrected check below always goes through the weighing ticket store and gets the
        // same flag.
        boolean isInvoiced = isCorrectionForDeliveryNote
                ? pdPackingNote.isNoteInvoiced(correctedTicketId)
                : pdWeighingTicket.isTicketInvoiced(correctedTicketId);
        if (isInvoiced) {
            return -1;
        }
        boolean isAlreadyCorrected = pdWeighingTicket.isTicketAlreadyCorrected(correctedTicketId, correctionTicketId, isCorrectionForDeliveryNote);
        if (isAlreadyCorrected) {
            return -2;
        }
        return 0;

    }

    /**
     * Same codes as verifyCorrectedTicket, but both checks go through the packing note store.
     */
    public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException {
        boolean isInvoiced = pdPackingNote.isNoteInvoiced(correctedNoteId);
        if (isInvoiced) {
            return -1;
        }
        boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
        if (isAlreadyCorrected) {
            return -2;
        }
        return 0;

    }

    public List<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException {
        return pdStatus.getAllStatusesNotIncluded(sc);
    }

    public List<DeliveryVariations> getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
    }

    /**
     * The delivery date is passed in as a long, and the deadline timestamp from the store is
     * returned as a long.
     */
    public long getOrderDeadLine(long plantID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        return ABSDateUtils.fromTimestampToLong(pdOrderDeadLine.getOrderDeadLine(plantID, deliveryDate));
    }

    public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
        return deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
    }

    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));

    }

    @AbsTransactional(doCommit = true)
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));
    }

    public List<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException {
        // -1 for both day offsets is passed straight to the store; the two-argument overload
        // always sends those values.
        return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
    }

    public List<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForBagTransferStatusControl(conditions, daysBefore, daysAfter);
    }

    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException {
        List<ConsignmentNote> consNote = null;
        PackingNote pn = null;
        // The packing note is processed here only when a packing note ID is set and the
        // workstation's delivery-note print-and-processing setting is 1 or 2. In every other case
        // only the bag tag scan below is recorded.
        if (bagTagInfo.getPackingNoteID() > 0 && ((getSession().getWorkstation().getDelNotePrintAndProcessing() == 1)
                || (getSession().getWorkstation().getDelNotePrintAndProcessing() == 2))) {
            pn = new PackingNote(bagTagInfo.getPackingNoteID());
            pdPackingNote.loadPackingNoteStatus(pn);
            // Only notes with status code 10 or 20 are processed; notes in any other status are
            // left as they are.
            if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")) {
                pn = deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                //Generate consignment note only when there aren't other, not completed packing notes on day
                if (pn.getCustomer().getConsignmentNoteLevel() > 0 && !pdPackingNote.existOtherPNNotCompleted(pn.getID(), null, null)) {
                    // Returns null whenever no consignment note is generated, so callers must
                    // handle null.
                    consNote = deliveryService.generateConsignmentNoteForCustomer(
                            null, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1L, -1L, null, null, null, true, null, null);
                }
            }
        }
        
        // The bag tag scan is recorded in every case, after any note processing, within the same
        // committing transaction.
        pdBagTag.processScanConfirmBagTag(bagTagInfo);
        return consNote;

    }

    @AbsTransactional(doCommit = true)
    public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
        pdDeliveryVariations.approveScrutiny(dp, ABSDateUtils.fromLongToDate(deliveryDate), onlyWithReference, reference);
    }

    /**
     * Returns -999 when no running total ever goes negative on a date; otherwise returns that date
     * as a long. The new or edited entry is merged with the stored RQA and delivery-variation
     * entries for the same point, product, size and finishing method, sorted by date, and summed
     * in order.
     */
    public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID,
            long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, DTONumber typeOfActionDTO, int typeOfFieldChecked, Boolean sampleItem)
            throws ServerArchipelException {
        Date adjustmentDate = ABSDateUtils.fromLongToDate(lAdjustmentDate);
        Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
        boolean qtyNegativeForPreviousDate = false;
        long wrongDateToReturn = -999;
        List<DeliveryVariations> deliveryVars = pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID,
                finishingMethodID, typeOfFieldChecked);
        List rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, productID,
                sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);
        List circInv = new ArrayList();
        //a list of both RQA items and DV items that are existing in the DB
        circInv.addAll(rqaList);
        circInv.addAll(deliveryVars);
        //replace values for the previous existing rqa
        if (typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2 && !rqaList.isEmpty()) {
            Iterator it = circInv.iterator();
            Object rqaCRT;
            for (;it.hasNext();) {
                rqaCRT = it.next();
                if (rqaCRT instanceof RentalQuantityAdjustment) {
                    if (((RentalQuantityAdjustment)rqaCRT).getID() == typeOfActionDTO.getID()) {
                        ((RentalQuantityAdjustment)rqaCRT).setQuantity(qty);
                        ((RentalQuantityAdjustment)rqaCRT).setAdjustmentDate(adjustmentDate);
                    }                    
                }
            }
        } else if (isRQA) {
            //circInv is just initialised for the respective rqa when creating a new one
            RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
            rqa.setAdjustmentDate(adjustmentDate);
            rqa.setQuantity(qty);
            rqa.setSampleItem(sampleItem);
            circInv.add(rqa);
            
        } else {
            //circInv is just initialised for the dv when either a new dv or adding extra to existing are being created
            DeliveryVariations dv = new DeliveryVariations();
            dv.setChargeStartDate(adjustmentDate);
            dv.setDeliveryDate(deliveryDate);
            dv.setReasonCode(new ReasonCode());
            // A null sampleItem counts as not a sample issue, so a new variation never goes to the
            // free total without an explicit true.
            dv.getReasonCode().setSampleIssue(sampleItem != null && sampleItem);
            dv.setAmount(qty);
            circInv.add(dv);
        }
        // Sort in ascending order based on the date.
        Collections.sort(circInv, new MyCircInvDateComparator());

        // when new RQA -> adjustmentDate
        // when new DV -> deliveryDate
        long sumAmount = 0;
        long sumAmountFree = 0;
        Date date = null;
        Date previousDate = null;
        Iterator it = circInv.iterator();
        int circQty = 0;
        int circQtyFree = 0;

        // The loop stops at the first flagged date, so only the earliest negative date at or after
        // the checked date is returned.
        while (it.hasNext() && qtyNegativeForPreviousDate == false) {
            Object obj = it.next();
            circQty = 0;
            circQtyFree = 0;
            if (obj instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
                date = rqa.getAdjustmentDate();
                if (!rqa.isSampleItem()) {
                    circQty = rqa.getQuantity();
                } else {
                    circQtyFree = rqa.getQuantity();
                }
            } else {
                DeliveryVariations dv = (DeliveryVariations) obj;
                date = dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate();
                // A sample-issue variation counts as free only when the caller passes a sampleItem
                // value. With a null sampleItem, sample variations add to the charged total.
                if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue() && sampleItem != null) {
                    if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue()) {
                        circQtyFree = dv.getAmount();
                    }
                } else {
                    circQty = dv.getAmount();
                }
            }
            //set flag if previous date qty < 0
            qtyNegativeForPreviousDate = (sumAmount < 0) && (previousDate != null) && (ABSDateUtils.compareSQLDates(previousDate, date) != 0);
            // The combined free plus charged total is checked the same way. The free total alone
            // is never checked.
            qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (sumAmountFree + sumAmount < 0) && (previousDate != null) && (ABSDateUtils.compareSQLDates(previousDate, date) != 0);
            if (!qtyNegativeForPreviousDate) {
                //to check for same day a qty increase and a qty decrease, but previous qty do not go below 0
                previousDate = (ABSDateUtils.compareSQLDates(isRQA?adjustmentDate:deliveryDate, date) <= 0) ? date : null;
                sumAmount += circQty;
                sumAmountFree += circQtyFree;
                //to check negative qty for the previous date
                qtyNegativeForPreviousDate = (previousDate != null) && (sumAmount < 0);
                qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (previousDate != null) && (sumAmountFree + sumAmount < 0);
            }
        }
        //set date -> qty has been checked for the previous date and it went below 0
        if (qtyNegativeForPreviousDate && previousDate != null) {
            wrongDateToReturn = ABSDateUtils.fromDateToLong(previousDate);
        }
        
        return wrongDateToReturn;
    }

    public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException{       
        return pdPlantProcess.processScrutiny(stopIds, plantProcessId, dialogId, fromProcess);
    }

    @AbsTransactional(doCommit = true)
    public void addDeliveryVariationsToExistingPackingNote(CallbackObject pl, List dvList, long customerNumber, long workstationID) throws ServerArchipelException {
        // endProcess in the finally block closes the progress listener even if a delivery
        // variation fails partway through the list.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());
            long absLogProcessJobID = -1;
            int settingLogDestination = -1;
            ScheduledProcessLogFile logProcessing = null;
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("AddDeliveryVariationsToExistingPackingNote");
            contextAbsLogprocess.setWorkstationID(workstationID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
            // If the log file cannot be created, the error is only logged and processing goes on
            // with a null log file, which is then passed to showMessage.
            try {
                logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            // dvList holds delivery-variation IDs as Long, not objects; each one is loaded below.
            proxyPL.setNoOfUnitsBar(dvList.size());
            Iterator it = dvList.iterator();
            while (it.hasNext()) {
                DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
                pdDeliveryVariations.load(dv);
                long noteNumber = 0;
                String message = "";

                long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(customerID, dv.getProduct().getID());
                // With the internal calculation module on, the internal processing business unit
                // also narrows the search for a packing note; without it, 0 is passed.
                boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
                long internalBUID = 0;
                if (hasInternalCalc) {
                    BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(processingBU.getID(), customerID, dv.getProduct().getID());
                    internalBUID = internalProcessingBU.getID();
                }                
                // A variation without an active standard delivery line is marked not to be added
                // to an existing note and stored, so it is not picked up for adding again.
                if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(customerID,
                        dv.getProduct().getID(), dv.getSizeDefinition().getID(),
                        dv.getFinishingMethod().getID(), dv.getDistributionPoint().getID(), dv.getDeliveryDate())) {
                    dv.setAddToExistingPN(false);
                    pdDeliveryVariations.store(dv);
                    message = getResourceBundle().getString("msgNotAdded");
                } else {
                    long pnID = pdDeliveryVariations.getPNForAddToExisting(dv.getDistributionPoint().getID(), processingBU.getID(), internalBUID, dv.getDeliveryDate());
                    // A packing note ID of 0 means no matching note was found. The variation is
                    // unmarked and stored the same way.
                    if (pnID == 0) {
                        dv.setAddToExistingPN(false);
                        pdDeliveryVariations.store(dv);
                        message = resDV.getString("msgNoPackingNoteFound");
                    } else {
                        PackingNote pn = new PackingNote(pnID);
                        pdPackingNote.load(pn);
                        // All lines are loaded onto the note before the generator adds the
                        // variation, so the generator works from the note's full set of lines.
                        List pnlLines = pdPackingNoteLine.loadAll(pn.getID());
                        pn.setAllPackingNoteLines(pnlLines);
                        List dvToAdd = new ArrayList();
                        dvToAdd.add(dv.getID());
                        Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, dvToAdd, true, false);
                        noteNumber = pn.getNoteNumber();
                        message = resDV.getString("msgNoteNumber") + " - " + noteNumber;
                    }
                }
                // One message line per variation, fields separated by "/". The reference part is
                // empty when the variation has no reference, so two slashes appear next to each
                // other.
                deliveryService.showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber") + " - " + customerNumber + "/"
                        + resDV.getString("msgProductCode") + " - " + dv.getProduct().getCode() + "/" + resDV.getString("msgSizeDefinition") + " - "
                        + dv.getSizeDefinition().getCode() + "/" + resDV.getString("msgDeliveryDate1") + " - " + dv.getDeliveryDate()
                        + "/" + (dv.getReference() != null ? (resDV.getString("msgReference") + " - " + dv.getReference()) : "") + "/" + message + "\r\n");

                proxyPL.incrementBar();
            }
        } finally {
            proxyPL.endProcess(getSession());
        }
    }
    
    public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdDepartment.findNotDeliveredDepartmentsOnDay(dayNo, customerID, deliveryPointID);
    }

    /**
     * Orders rental quantity adjustments and delivery variations together on one timeline. Any
     * object that is not a RentalQuantityAdjustment is cast to DeliveryVariations, so other types
     * throw ClassCastException, and a null date throws NullPointerException.
     */
    private static class MyCircInvDateComparator implements Comparator, Serializable
    {
        //Vergelijkingsmethode voor comparator
        @Override
        public int compare(Object o1, Object o2)
        {
            Date date1;
            int qty1;
            if (o1 instanceof RentalQuantityAdjustment)
            {
                RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment) o1;
                date1 = rqa1.getAdjustmentDate();
                qty1 = rqa1.getQuantity();
            } else
            {
                DeliveryVariations dv1 = (DeliveryVariations) o1;
                // A delivery variation is dated by its charge start date when set, and falls back
                // to its delivery date otherwise.
                date1 = (dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate());
                qty1 = dv1.getAmount();
            }
            Date date2;
            int qty2;
            if (o2 instanceof RentalQuantityAdjustment)
            {
                RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment) o2;
                date2 = rqa2.getAdjustmentDate();
                qty2 = rqa2.getQuantity();
            } else
            {
                DeliveryVariations dv2 = (DeliveryVariations) o2;
                date2 = (dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate());
                qty2 = dv2.getAmount();
            }
            // Dates are compared before quantities; equal dates fall through to the quantity
            // tie-break.
            if (date1.before(date2))
            {
                return -1;
            }
            if (date2.before(date1))
            {
                return 1;
            }
            // Same date: the larger quantity sorts first, so a date tie orders descending by
            // quantity. For example, quantities 5 and 2 give signum(2 - 5) = -1, so the 5 comes
            // first.
            return (int) Math.signum((float) qty2 - (float) qty1);
        }
    }

    public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException
    {
        Date deliveryDate = obvatia.util.ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(customerID, deliveryDate, other);
    }

    @AbsTransactional(doCommit=true)
    public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException
    {
        Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
        // The bulk update runs before the row is loaded, so the load sees its result and the
        // amount is added on top of it.
        pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(deliveryDate, deliverySchemeID, deliveryVariationsID);
        DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
        pdDeliveryVariations.load(dv);
        // The amount is adjusted relative to the stored value, so a negative amountToAdd lowers
        // it.
        dv.setAmount(dv.getAmount() + amountToAdd);
        pdDeliveryVariations.store(dv);
    }

    public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException
    {
        return pdBusinessUnit.checkBUForUserGroup(processBU, internalBU);
    }

    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException
    {
        return pdRoute.getRouteByRouteStop(routeStopID);
    }

    public List<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException
    {
        return deliveryService.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions);
    }

    public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException
    {
        return deliveryService.getNextBoxLabelNumber(packingNoteID);
    }

    @AbsTransactional (doCommit=true)
    public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer) throws ServerArchipelException
    {
        // Creates one container per colli; zero or a negative count creates nothing.
        for (int i = 0; i < coli; i++)
        {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(packingNoteID);

            // The next sequence number is fetched on each pass, so the container created on the
            // previous pass is counted before the following number is chosen.
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNoteID));

            pnc.setContainerType(new ContainerType(idPackingNoteContainer));
            pnc.setContainer(null);
            pnc.setWeighingCategory(null);
            pnc.setTareWeight(0);
            pnc.setGrossWeight(0);
            pnc.setSoilPortion(0);
            pnc.setWeightDecimals(0);

            String newBagLabelIDCode = scanService.generateIdCodeDatabase(3);
            pnc.setBagLabelIDCode(newBagLabelIDCode);
            // The timestamp set here is overwritten on the next line, so new containers are stored
            // with no delivery scan timestamp.
            pnc.setDeliveryScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            pnc.setDeliveryScanTimestamp(null);

            pdPackingNoteContainer.create(pnc);
        }
    }

    public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException
    {
        return pdPackingNoteContainer.getNrOfBaglabelsColiForPackingNote(packingNoteID);
    }

    public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException
    {
        return pdPackingNote.getPackingNoteByNumber(noteNumber, true);
    }

    public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        // The rent amount is taken as of today's date.
        return deliveryService.getRentAmountPerPLPDip(dipID, productID, sizeDefinitionID, finishingMethodID, Date.valueOf(java.time.LocalDate.now()));
    }

    public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate) throws ServerArchipelException
    {
        return pdRentalQuantityAdjustment.getRentAmountForProduct(dipID, productID, sizeDefinitionID, finishingMethodID, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    public boolean checkRentAmount(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, int typeOfMerchandise, long lDeliveryDate) throws ServerArchipelException
    {
        Date deliveryDate = obvatia.util.ABSDateUtils.fromLongToDate(lDeliveryDate);
        // The service result is inverted before it is returned.
        return !deliveryService.checkRentAmount(deliveryDate, typeOfMerchandise, -1, dipID, productID, sizeDefinitionID, finishingMethodID);
    }

    public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, boolean corrections,
                                              String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode) throws ServerArchipelException
    {
        SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
        // The exporter is fetched from the application context and initialized with the export
        // path before each export.
        srfr.initialize(pdfExportPath, 0);
        srfr.exportConsignmentNote(reportRunID, noteNumber, customerNumber, corrections,
                                   minBU, maxBU, minDep, maxDep, minDp, maxDp, externalOrderNr, languageCode, pdfExportPath);
    }

    public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode) throws ServerArchipelException
    {
        SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
        srfr.initialize(pdfExportPath, 0);
        srfr.exportOrderForm(this.getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, minBU, maxBU, minDep, maxDep, languageCode, pdfExportPath);
    }

    public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException
    {
        return pdPackingNote.getLatestPNForPackingTS(workstationCode, buID);
    }

    public List<PackingNoteLine> getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException
    {
        return pdPackingNoteLine.getPNLforPackingTS(pnID, languageID);
    }

    /**
     * Finds the oldest delivery scan on this workstation that is not yet on a packing note, and
     * puts it on a packing note. Returns null when no scan is found, when the department is not
     * delivered on the date, or when no note could be generated. Otherwise it returns the reloaded
     * note with its lines.
     */
    @AbsTransactional (doCommit=true)
    public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException
    {
        boolean dnCreated = false;
        long currentPNid = -1;
        ArrayList routeControls = new ArrayList();
        ArrayList customers = new ArrayList();
        List<DepartmentLink> departments = new ArrayList<>();
        ArrayList distributionPoints = new ArrayList();

        // When a current note exists, only scans for its delivery date are looked for.
        DeliveryScan ds = pdDeliveryScan.getOldestDSnotOnDN(this.getSession().getWorkstationCode(), this.getSession().getWorkstation().getBusinessUnit().getID()
                , (currentPN != null ? currentPN.getDeliveryDate() : null));
        if (ds == null)
        {
            return null;
        }
        else
        {
            pdDeliveryScan.loadInfo(ds);

            if (ds.getRouteControl() == null)
            {
                // A scan without route control is represented by a placeholder with ID -1, so the
                // generator always gets one entry.
                routeControls.add(new RouteControl(-1));
            }
            else
            {
                routeControls.add(ds.getRouteControl());
            }

            customers.add(ds.getCustomerLink());
            departments.add(ds.getDepartmentLink());

            distributionPoints.add(ds.getDistributionPointLink());

            // The distribution point is given the scan's department before the lists are handed to
            // the note generator.
            if (ds.getDistributionPointLink() != null)
            ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());

            DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
            delScansToPnProcessor.setDialogCode("TSPacking");

            Date deliveryDate = ds.getPlannedDeliveryDate();

            // Same distribution point as the current packing note: add the scans to it
            if (currentPN != null && currentPN.getDistributionPoint().getID() == ds.getDistributionPointLink().getID())
            {
                currentPNid = currentPN.getID();
                // A plant department of -1 is passed when the workstation packs for all plant
                // departments.
                delScansToPnProcessor.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), this.getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : this.getSession().getWorkstation().getPlantDepartment().getID(), -1, -1, true);

            }
            else
            {
                // With setting 2 this lookup is skipped and a new note is always generated.
                if (sysSetting_TsPackingUsage != 2)
                {
                    //Check if there is a UIR available and available for departments.
                    long paramPlantId = this.getSession().getCurrentBusinessUnit().getPlant().getID();
                    long paramCustomerId = ds.getCustomerLink().getID();
                    long paramDelpointId = ds.getDeliveryPointLink().getID();
                    long paramDepartmentId = ds.getDepartmentLink().getID();
                    int paramTypeofmerch = pdProduct.getTypeOfMerchandise(ds.getProductLink().getID());
                    // The route lookup is done for tomorrow, not for the scan's planned date.
                    Date paramDate = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1);

                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(paramDate
                            , paramCustomerId, ds.getProductLink().getID(), ds.getSizeDefinitionLink().getID()
                            , ds.getFinishingMethod().getID(), -1, false, true);
                    long paramPlpcId = plpc != null ? plpc.getID() : -1;
                    long paramDistributionpointId = ds.getDistributionPointLink().getID();
                    String paramLog = "N";

                    UniqueItemRoute uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteClean(
                            paramPlantId, paramCustomerId, paramDelpointId, paramDepartmentId, paramTypeofmerch
                            , paramDate, paramPlpcId, paramDistributionpointId, paramLog, false);

                    // The planned out date of the route, when found, replaces the scan's planned
                    // delivery date.
                    if (uniqueItemRoute != null && uniqueItemRoute.getPlannedOutDate() != null)
                        deliveryDate = uniqueItemRoute.getPlannedOutDate();

                    // Check if there's a delivery to this department
                    if (paramDepartmentId <= 0 || !pdDepartment.isDepartmentDeliveredOnDate(paramDepartmentId, deliveryDate))
                    {
                        // Clearing the scan station releases the scan from this workstation before
                        // giving up.
                        ds.setScanStation(null);
                        pdDeliveryScan.store(ds);
                        return null;
                    }
                    currentPNid = pdPackingNote.getExistingPackingNoteforPackingTS(this.getSession().getWorkstation().getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), deliveryDate);
                    if (currentPNid > 0)
                    {
                        delScansToPnProcessor.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), this.getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : this.getSession().getWorkstation().getPlantDepartment().getID(), -1, -1, true);
                    }
                }
                // Covers both a failed lookup of an existing note and the setting-2 path, where
                // currentPNid is still -1.
                if (currentPNid < 0) // No existing packing note: generate one and look up its ID via the scan
                {
                    dnCreated = deliveryService.generateDeliveryNotesForPackingTS(false, ds, routeControls, customers, departments, distributionPoints, deliveryDate);
                    if (!dnCreated)
                    {
                        return null;
                    }
                    // The generator does not return the note ID, so it is read back from the scan
                    // row, keyed by business unit, unique item and scan timestamp.
                    currentPNid = HelperService.getIDByCode("deliveryscan", "packingnote_id"
                            , 3, new String[]
                            {"businessunit_id", "uniqueitem_link_id", "scantimestamp"}, new Object[]
                    {ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp()});
                }
            }

            if (currentPNid > 0)
            {
                currentPN = new PackingNote(currentPNid);
                pdPackingNote.load(currentPN);

                // Setting 1 loads the lines in the language-specific packing layout; any other
                // value loads all lines as stored.
                if (sysSetting_TsPackingUsage == 1)
                {
                    currentPN.setAllPackingNoteLines(pdPackingNoteLine.getPNLforPackingTS(currentPNid, this.getSession().getCurrentLanguage().getID()));
                }
                else
                {
                    currentPN.setAllPackingNoteLines(pdPackingNoteLine.loadAll(currentPNid));
                }

            }
        }
        return currentPN;
    }

    @AbsTransactional (doCommit=true)
    public void disconnectSERfromStop(final long straightEvenReturnID) throws ServerArchipelException
    {
        // Clears the stop link of this straight even return.
        pdStraightEvenReturn.updateColumn("STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null, 2);
    }

    public PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long pnlID) throws ServerArchipelException
    {
        PackingNoteLine pnl = new PackingNoteLine(pnlID);
        pdPackingNoteLine.loadInfoFromDeliveryNoteDialog(pnl);
        pdPackingNoteLine.loadDetails(pnl);
        return pnl;
    }

    @AbsTransactional (doCommit=true)
    public void disconnectORPack(DTONumber packingNoteLine, Long uniqueItemID, int undoMode, final String chargeNumber) throws ServerArchipelException
    {
        PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
        // The DTO's number field is used here as the packing note ID.
        packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));

        deliveryService.disconnectORPack(packingNoteLineObject, uniqueItemID, undoMode, chargeNumber);
    }

    @AbsTransactional (doCommit=true)
    public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException
    {
        deliveryService.undoOutscan(packingNoteLine, uniqueItemID, packingNoteID, pnHasCustomerPNOrigin);
    }

    public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException
    {
        return pdReasonCode.getReasonCodeForCancelORPacksForDN(loadInfo);
    }

    public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID) throws ServerArchipelException
    {
        return pdRoute.getRouteIDByDateAndPlant(routeNumber, obvatia.util.ABSDateUtils.fromLongToDate(drivingDate), plantID);
    }

    @AbsTransactional (doCommit=true)
    public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException
    {
        return pdPackingNote.updateInProcessAtWorkstation(pnID, workstationID, inProcess);
    }

    @AbsTransactional(doCommit=true)
    public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException {
        // Both values are taken once, so every scan, the week and day fields and the moved date in
        // one call share the same moment.
        Timestamp today = Timestamp.valueOf(LocalDateTime.now());
        Date curretDate = Date.valueOf(LocalDate.now());
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, cdn.getID(), 9);
        List<ClientDeliveryNoteLineScan> scans = this.pdClientDeliveryNoteLineScan.getCollection(sc);
        Client fromClient = null;
        // A null scan list skips the whole method, so the note itself is neither moved nor
        // stamped.
        if (scans != null) {
            for (ClientDeliveryNoteLineScan cdnls : scans) {
                // update the residential item on the client
                UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
                this.pdUniqueResidentialItem.loadInfo(uri);
                // The source client is taken from each scanned item in turn. After the loop it
                // holds the client of the last scan that had one, or null if the last item had
                // none.
                fromClient = uri.getClient();
                uri.setClient(new Client(toClientID));
                this.pdUniqueResidentialItem.store(uri);
                // create a residential item scan
                ResidentialItemScan ris = new ResidentialItemScan();
                ris.setScanTimestamp(today);
                ris.setUniqueResidentialItem(uri);
                ris.setBusinessUnit(uri.getBusinessunit());
                ris.setPrimaryID(uri.getPrimaryid());
                ris.setCustomer(cdn.getCustomer());
                ris.setClient(new Client(toClientID));
                ris.setDepartmentRoom(ris.getDepartmentRoom());
                UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
                // An item without a product record is still moved. Product, size and finishing
                // method on the new scan then stay as set by the bare constructor.
                try {
                    this.pdUniqueResidentialItemProduct.loadInfo(urip);
                } catch (NoDataFoundException nd) {
                }
                ris.setProduct(urip.getProduct());
                ris.setSizeDefinition(urip.getSizeDefinition());
                ris.setFinishingMethod(urip.getFinishingMethod());
                ris.setStatus(uri.getStatus());
                ris.setStay(uri.getStay());
                ris.setScanStation(workstationCode);
                ris.setRoute(cdn.getRoute());
                ris.setYear(ABSDateUtils.getYearNumber(today));
                ris.setWeek(ABSDateUtils.getWeekNumber(today));
                ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                // Moves done here carry no employee, hence employee number 0.
                ris.setEmployeeNumber(0L);
                ris.setTransactionType(new TransactionType(83L));
                ris.setBatch(cdn.getBatch());
                // The batch number is filled only when the note has a batch. Otherwise it is left
                // null.
                ris.setBatchNumber((cdn.getBatch() != null) ? Long.valueOf(cdn.getBatch().getBatchNumber()) : null);
                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
                // link the scan to the outscan line of this note, otherwise to the inscan line
                ClientDeliveryNoteLine cdl = null;
                // A scan that was outscanned on this very note is linked to that outscan line.
                // Otherwise it is linked to its inscan line, which is then assumed to be present.
                // A copy is stored, so the new scan does not share the line object with the
                // original scan.
                if (cdnls.getOutscanClientDeliveryNoteLine() != null
                        && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID() == cdn.getID()) {
                    cdl = (ClientDeliveryNoteLine) cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
                } else {
                    cdl = (ClientDeliveryNoteLine) cdnls.getInscanClientDeliveryNoteLine().makeCopy();
                }
                ris.setClientDeliveryNoteLine(cdl);
                // Persist the scan line
                this.pdResidentialItemScan.create(ris);
                // put the flag on the moved residential item.
                if (flagID > -1) {
                    UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
                    urif.setStartDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
                    // enter empty flag text
                    urif.setFreeText(null);
                    // The 'I' marker is what storeAll uses to insert this flag as a new row for
                    // the item.
                    urif.setDbFlag('I');
                    List list = new ArrayList();
                    list.add(urif);
                    try {
                        this.pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
                    }
                }
            }
            // For invoiced notes : create deliveryhistory and weighinghistory !
            if (fromClient == null) {
                fromClient = cdn.getClient();
            }
            boolean exists = false;
            // Only client type 1 notes that carry no invoice line themselves are checked line by
            // line. One invoiced line is enough to mark the note as already invoiced, so the rest
            // of the loop is skipped.
            if (fromClient.getClientType() == 1 && cdn.getInvoiceLine() == null) {
                List<ClientDeliveryNoteLine> cdlList = this.pdClientDeliveryNoteLine.loadAll(cdn.getID(), false);
                for (ClientDeliveryNoteLine cdl : cdlList) {
                    if (cdl.getInvoiceLine() == null) {
                        continue;
                    } else {
                        exists = true;
                        break;
                    }
                }
            }
            // Get client name
            String clientName = "";
            // If the name lookup fails, clientName stays empty and the move still goes on. The
            // error is handled rather than rethrown.
            try {
                Object obj = HelperService.getObjectByCode("CLIENT", "NAME", 1, new String[]{"CLIENT_ID"}, new Long[]{toClientID});
                clientName = obj.toString();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            // A note whose source client is not type 1 is moved only while it has no closing date.
            // Closed ones reach the last branch and only get a moved date.
            if (fromClient.getClientType() != 1 && cdn.getClosingDate() == null) {
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                if (cdn.getName() != null) {
                    cdn.setName(clientName);
                }
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);
                this.pdClientDeliveryNote.store(cdn);
            } else if (fromClient.getClientType() == 1 && cdn.getInvoiceLine() == null && !exists) {
                // move notes that are not invoiced ! Closed AND invoiced ones have
                // a dH and wH already.
                // if closed but not invoiced -> create a dh and wh
                if (cdn.getClosingDate() != null) {
                    // closed but not invoiced
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    // Data needed : customer ID - department ID - dP ID
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = this.pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();
                    List lines = this.pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if (lines != null && !lines.isEmpty()) {
                        this.pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator it = lines.iterator();
                        while (it.hasNext()) {
                            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                            // Delivery history for each note line on the note's own batch. The
                            // timestamp of this call is used as the date.
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSDateUtils.fromTimestampToDate(today), true);
                        }
                    }
                    // Create weighing history
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                if (cdn.getName() != null) {
                    cdn.setName(clientName);
                }
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);
                this.pdClientDeliveryNote.store(cdn);
                // Second history pass for a closed note, now against the stored target client. Its
                // distribution point and lines are loaded again after the store.
                if (cdn.getClosingDate() != null) {
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    // Data needed : customer ID - department ID - dP ID
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = this.pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();
                    List lines = this.pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if (lines != null && !lines.isEmpty()) {
                        this.pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator it = lines.iterator();
                        while (it.hasNext()) {
                            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSDateUtils.fromTimestampToDate(today), false);
                        }
                    }
                    // Create weighing history
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }
            } else {
                // No client change here, only the moved date is recorded.
                cdn.setMovedDate(curretDate);
                this.pdClientDeliveryNote.store(cdn);
            }
        }
    }

    /**
     * Does this packing note have at least one negative delivery variation linked to it.
     * 
     * @param pnID
     * @return
     * @throws ServerArchipelException
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {
        return this.pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(pnID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
        this.pdRouteControl.updateRouteControlWorkstationLock(routeControlID, unlock);
    }

    public List<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
        return this.pdClientDeliveryNote.getNotAssignedCDNs(rc);
    }

    @AbsTransactional(doCommit = true)
    public void assignClientDeliveryNotesToRC(RouteControl rc, List<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
        for (ClientDeliveryNote cdn : allCDNs) {
            // find the stop for the cdn, then link it with RouteControl and Stop
            Stop stop = this.pdStop.getStopForCDN(rc, cdn);
            this.pdClientDeliveryNote.linkCNDToRC(rc, cdn, stop);
        }
    }

    public boolean existsGarmentSalesHistory(long woId) throws ServerArchipelException {
        return this.pdGarmentSalesHistory.existsGarmentSalesHistory(woId);
    }

    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
        return this.pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(customerID, deliverySchemeID);
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
        this.pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(invoiceBusinessUnitId, workorderId);
        return this.pdWorkOrder.getPOUpdateInfo(workorderId);
    }

    public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
        return this.pdDeliveryHistory.existsDHForFinMethod(finMethodID);
    }

    public List<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
        return this.pdPackingNote.getAllLinkedNotes(packingNoteId);
    }

    @AbsTransactional(doCommit = true)
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        this.deliveryService.processCustomerDeliveryNote(pn, plant, correctionTicket, onSiteInventory);
    }

    /**
     * deliverydate is a long that is turned into a date before the lookup. The packing note found
     * through the delivery variation with these six values is loaded into a new object.
     */
    public PackingNote getPackingNoteFromDeliveryVariations(long distributionpointId, long productId, long sizedefinitionId, long finishingmethodId, long deliverydate, String processed) throws ServerArchipelException {
        String[] fields = {"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DELIVERYDATE", "PROCESSED"};
        Object[] values = {distributionpointId, productId, sizedefinitionId, finishingmethodId, ABSDateUtils.fromLongToDate(deliverydate), processed};
        PackingNote packingNote = new PackingNote();
        long id = -1;
        // The ID of the first matching delivery variation row becomes the packing note to load.
        id = HelperService.getIDByCode("DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
        packingNote.setID(id);
        this.pdPackingNote.load(packingNote);
        return packingNote;
    }

    /**
     * Get packing notes for Linen Smoothener module. This is performed using a filtering method (SelectionCriteria) to
     * return all packing notes matching the criteria.
     *
     * @param sc	The selection criteria to use for filtering.
     * @return	List of packing notes.
     * @throws ServerArchipelException
     */
    @Override
    public List<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdPackingNote.getPrePackingNotesForLinenSmoothener(sc);
    }

    /**
     * Returns for input PackingNotes their Reduce Quantities
     *
     * @param packingNotesIDs	The packing notes IDs to reduce their quantities.
     * @param parentSc		The parent selection criteria.
     * @return
     * @throws ServerArchipelException
     */
    public List<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(List<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException {
        return this.pdPackingNote.getReduceQuantitiesForLinenSmoothener(packingNotesIDs, parentSc);
    }

    /**
     * Processes the sending of incidental inventory.
     */
    @Override
    public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver,
            int sortOrder, boolean exportToFolder) throws ServerArchipelException {
        // -1 is returned when no log job could be created. The inventory is still sent, with -1 as
        // the job ID.
        long absLogProcessJobID = -1;
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess
                = new ContextAbsLogProcessJobCreation("SendIncidentalInventory");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        try {
            // emailReceiver must not be null. SQL errors are handled rather than thrown, so the
            // caller still gets the job ID.
            this.pdPackingNoteLine.sendIncidentalInventory(fromCustomerNo, toCustomerNo, emailReceiver.getID(),
                    sortOrder, absLogProcessJobID, exportToFolder);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return absLogProcessJobID;
    }

    /**
     * Handles the reduction of quantities of input packing notes according to their entered quantities.
     *
     * @param pl
     * @param packingNotesIDs
     * @param enteredQuantities
     * @param dialogCode	The module code.
     * @return	The result of the linen smoothener reduction.
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject pl, List<Long> packingNotesIDs,
            List<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException {
        // The reduction itself is done by the linen smoothener bean. This class only supplies the
        // committed transaction around it.
        LinenSmoothenerProcessing linenSmoothener = Main.getBean(LinenSmoothenerProcessing.class);
        return linenSmoothener.reduceQuantitiesForLinenSmoothener(pl, packingNotesIDs, enteredQuantities, dialogCode);
    }

    /**
     * Processes the input packing notes. The bulk packing notes found for them are processed as well, after which the
     * packing status of the route controls is updated.
     *
     * @param packingNotesIDs	The packing notes IDs to process.
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException {
        // A copy of the input list, so that adding bulk IDs does not change the caller's list.
        ArrayList<Long> pnIDs = new ArrayList<Long>();
        pnIDs.addAll(packingNotesIDs);
        // Top level notes first, then their bulk notes. The route control packing status is
        // refreshed last, over both sets.
        this.pdPackingNote.updatePrePackingNotes(packingNotesIDs); // process top level package notes
        // process bulk packing notes (single notes fall through)
        List<DTONumber> bulkNotes = this.pdPackingNote.getBulkPackingNotes(packingNotesIDs);
        // When no bulk notes are found, only the given notes go on to the route control update.
        if (!bulkNotes.isEmpty()) {
            List<Long> bulkNotesIDs = new ArrayList<Long>(bulkNotes.size());
            for (DTONumber bulkPN : bulkNotes) {
                bulkNotesIDs.add(bulkPN.getID());
            }
            this.pdPackingNote.updatePrePackingNotes(bulkNotesIDs);
            pnIDs.addAll(bulkNotesIDs);
        }
        this.pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
    }

    /**
     * Receives and processes the incidental inventory from the given file contents.
     *
     * @param fileContents		The contents of the file.
     * @param customerID		The ID of the customer to process.
     * @param lInventoryDate	The inventory date of the notes to process (Date = time in ms from epoch).
     * @param factor			The factor passed on to the processing.
     *
     * @throws ServerArchipelException
     * @return					The ID of the log process job, or -1 if none was created.
     */
    @Override
    public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate,
            int factor, int testRun) throws ServerArchipelException {
        long absLogProcessJobID = -1;
        // The inventory date comes in as milliseconds from epoch. It is converted before
        // processing, and the current business unit is passed along.
        Date inventoryDate = ABSDateUtils.fromLongToDate(lInventoryDate);
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess
                = new ContextAbsLogProcessJobCreation("ReceiveIncidentalInventory");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        // A missing log job leaves the returned ID at -1, and the processing still runs.
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        this.pdTemporaryDeliveryStop.processReceiveIncidentalInventory(fileContents, customerID, inventoryDate,
                factor, testRun, absLogProcessJobID, this.getSession().getCurrentBusinessUnit().getID());
        return absLogProcessJobID;
    }

    /**
     * Returns child notes for a number of bulk packing notes.
     *
     * @param bulkNotesForSelectedRows
     * @return
     */
    @Override
    public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException {
        return this.pdPackingNote.getChildNotesForBulkPackingNotes(bulkNotesForSelectedRows);
    }

    /**
     * Creates a new bulk outscan packing note from the packing notes linked to a multi read outscan shipment.
     *
     * @param packingNotes The packing notes from which to create a bulk packing note.
     * @return The new bulk packing note.
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
        return this.deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(packingNotes);
    }

    /**
     * Delivers all of the packing notes that are attached to a bulk delivery note.
     *
     * @param bulkPackingNote The bulk delivery note.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
        this.deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, copyContainer);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        this.deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, packingNotes);
    }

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

    @Override
    public TransportArticle getTransportArticleForConsNote(long distribPoint) throws ServerArchipelException {
        return pdStandardDelivery.getTransportArticleForConsNote(distribPoint);
    }

    @Override
    public List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consNoteId) throws ServerArchipelException {
        return pdConsignmentNote.getAllProductsOnConsignmentNote(consNoteId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container,
        final DistributionPoint distributionPoint, long deliveryPointID,
        List<DTOProductForConsNote> products) throws ServerArchipelException {
        // Fetches the bean from the container so that it runs through its proxy and keeps its own
        // annotations.
        ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
        cnp.addPackingNoteForConsignmentNote(consignmentNote, container, distributionPoint, deliveryPointID, products);
    }

    @Override
    public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, long deliveryDate) throws ServerArchipelException {
        return pdRouteControl.getRoutesForAssignToRoute(customerId, deliveryPointId, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    @Override
    public void printAndProcessConsignmentNote(CallbackObject callbackObject,
                                                long consignmentNoteId, long employeeId) throws ServerArchipelException{

        ConsignmentNoteProcessing consignmentNoteProcessing = Main.getBean(ConsignmentNoteProcessing.class);
        List<PackingNote> linkedPackingNotes = consignmentNoteProcessing.getPackingNotesLinkedToConsignmentNote(consignmentNoteId);
        processDeliveryNotes(callbackObject, linkedPackingNotes, getSession().getCurrentBusinessUnit().getPlant(),
            false, "ConsignmentNotes", employeeId);
        // The status update runs through the proxy so that its REQUIRES_NEW transaction and commit
        // apply. A direct call on this object would skip the annotation.
        runThroughProxy(this).updateConsignmentNoteStatus(consignmentNoteId);

    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateConsignmentNoteStatus (long consignmentNoteId) throws ServerArchipelException{
        // Sets the consignment note to the status with code "30" in the "CN" group.
        pdConsignmentNote.updateStatus("CONSIGNMENTNOTE", consignmentNoteId,
            appServerCache.getStatusID("CN", "30", getSession().getLocale()));
    }

    public Stop getStopForCustomerDeliveryPointDate(long deliveryDate, long customerID, long deliveryPointID,
                                                    long processBuID) throws ServerArchipelException {
        return pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(deliveryDate), false, deliveryPointID,
            processBuID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeNumberOfColli(PackingNote pn) throws ServerArchipelException {
        pdPackingNote.updateNumberOfColli(pn);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeNumberOfColli(List<Long> pnIdList, long numberOfColli) throws ServerArchipelException {
        pdPackingNote.updateNumberOfColli(pnIdList, numberOfColli);
    }

    @Override
    public RouteControl getRouteControlByDeliveryDateAndWorkOrder(long ldeliveryDate, WorkOrder workOrder) throws ServerArchipelException{
        // Converts the long date to a SQL date. The lookup uses the work order's customer and the
        // delivery point of its distribution point, so neither may be null.
        final java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        return deliveryService.findRouteControl(deliveryDate, workOrder.getCustomer().getID(),
                workOrder.getDistributionPoint().getDeliveryPoint().getID());
    }

    public Truck getTruckByBarcode(String idCode) throws ServerArchipelException{
        return pdTruck.getTruckByIdCode(idCode, true);
    }
    public long getCurtainIdByPrimaryID(String idCode) throws ServerArchipelException{
        return pdUniqueCurtain.getCurtainIDByPrimaryID(idCode);
    }

    @AbsTransactional(doCommit = true)
    public UniqueCurtain curtainScanned(long packingNoteID, long uniqueCurtainId) throws ServerArchipelException{
        pdUniqueCurtain.registerUniqueCurtainScan(uniqueCurtainId);
        // The curtain's link to the packing note is removed before the check below, so the note
        // moves to status "40" once its last curtain has been scanned.
        pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtainId);
        if(!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)){
            pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID,
                    appServerCache.getStatusID("PN", "40",
                    getSession().getLocale()));
        }
        // Reloads the curtain after the scan has been registered, so the returned object reflects
        // the new state.
        UniqueCurtain uniqueCurtain = new UniqueCurtain(uniqueCurtainId);
        pdUniqueCurtain.load(uniqueCurtain);
        return uniqueCurtain;
    }

    public List<WeighingCategory> getWeighingCategoriesForCurtains(long customerID,long businessUnitID) throws ServerArchipelException{
        return pdWeighingCategory.getWeighingCategoriesForCurtains(customerID, businessUnitID);
    }

    public List<CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException{
        return pdPackingNoteContainer.getCurtainOutscans(uniqueCurtainID);
    }

    @AbsTransactional(doCommit = true)
    public void processRewashRepair(UniqueCurtain uniqueCurtain,long packingNoteID,boolean rewash)
            throws ServerArchipelException{
        // The link is removed first, so the emptiness check below sees that this curtain is gone.
        pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtain.getID());
        pdUniqueCurtain.processRewashRepair(uniqueCurtain.getID(),rewash);
        if(!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)){
            pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID,
                    appServerCache.getStatusID("PN", "40",
                            getSession().getLocale()));
        }
        // Rewash uses stay code 40 and repair uses 30, both in stay group 7.
        pdUniqueCurtain.processOutscan(uniqueCurtain.getID(),
                appServerCache.getStayID(7,(rewash)?40:
                        30, getSession().getLocale()));
    }

    public UniqueCurtain getCurtain(String idCode) throws ServerArchipelException {
        return pdUniqueCurtain.getCurtain(idCode);
    }

    public int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException{
        return pdUniqueCurtain.getNumberOfScannedCurtainsPerCustomer(customerID);
    }

    public UniqueCurtainDTO getUniqueCurtainAndPNInfo(String idCode) throws ServerArchipelException{
        UniqueCurtain curtain = pdUniqueCurtain.getCurtain(idCode);
        // Returns null for an unknown ID code rather than a DTO without a curtain.
        if(curtain == null){
            return null;
        }
        UniqueCurtainDTO uniqueCurtainDTO = new UniqueCurtainDTO();
        uniqueCurtainDTO.setUniqueCurtain(curtain);
        uniqueCurtainDTO.setPackingNoteInfo(pdPackingNote.getPackingNoteForRegisterUniqueCurtainScan(curtain));
        return uniqueCurtainDTO;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
        deliveryService.undoOutscanPerCust(dto);
    }

    @Override
    public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, long routeDate)
            throws ServerArchipelException {
        return pdStop.getNewRoutesForMovingInvoiceInRouteCheckIn(stopID, ABSDateUtils.fromLongToDate(routeDate));
    }

    @Override
    public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException {
        return pdContainer.getNumberOfContainersForRouteControl(routeControlID);
    }

    @Override
    public boolean isDeliverySchemeActive(DeliveryScheme ds, long date) {
        return getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, ABSDateUtils.fromLongToDate(date));
    }

    @Override
    public List<PackingNote> checkConsignmentNotesForPrinting(List<PackingNote> pnList) throws ServerArchipelException
        {
        return deliveryService.checkConsignmentNotesForPrinting(pnList);
        }

    @Override
    public Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException {
        return manualDeliveryVariationsService.getBusinessUnitsForDV(customerID, productID);
    }

    @Override
    public boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException {
        return pdMatSortPositionContents.existsContentForMatSortPosition(matSortPositionID);
    }

    @Override
    public boolean isPalletLoaded(long containerID) throws ServerArchipelException {
        return pdMatCarryUnit.isPalletLoaded(containerID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void deleteContainerRelatedRecordsForPallet(long containerID) throws ServerArchipelException {
        // Scans and carry units that refer to the container are removed before the container
        // itself.
        pdContainerScan.removeContainerScansForContainerID(containerID);
        pdMatCarryUnit.removeMatCarryUnitForContainerID(containerID);
        pdContainer.remove(containerID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public List generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoDeliveryScansForGarmentDeliveryNotes) throws ServerArchipelException {

        // Caching starts before any notes are generated, so the whole batch runs under the batch
        // delivery note caching mode.
        Transaction.startCaching(new ArrayList<>(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        proxyPL = new ProxyCallbackProgressListenerWithLogger(
                dtoDeliveryScansForGarmentDeliveryNotes.getProgress(),
                "GarmentDeliveryNote",
                "GenerateDeliveryNotes",
                getSession());

        proxyPL.startProcess();
        List allErrors = new ArrayList<>();
        // Prepare list of RouteControls and list of DeliveryScansForGarmentDeliveryNotes
        //create deliveryScan and routeControl list
        SortedSet<Long> dsKeys = new TreeSet<>(dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().keySet());
        for(Long dsDate: dsKeys){
            Date deliveryDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(dsDate));
            List<DTODeliveryScan> deliverScansPerDate = dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().get(dsDate);
            Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<>();

            List<DeliveryScan> deliveryScans = new ArrayList<>();
            List<RouteControl> routeControls = new ArrayList<>();

            List customers = deliverScansPerDate.stream().map(DTODeliveryScan::getCustomer).distinct().collect(Collectors.toCollection(ArrayList::new));
            // When no scan for this date has a customer, a placeholder with ID -1 is added, so the
            // downstream call always gets a non-empty customer list.
            if(customers.isEmpty()){
                customers.add(new Customer(-1));
            }
            List departments = deliverScansPerDate.stream().map(DTODeliveryScan::getDepartment).distinct().collect(Collectors.toCollection(ArrayList::new));
            // Same rule as for customers: a placeholder department with ID -1 keeps the list
            // non-empty.
            if(departments.isEmpty()){
                departments.add(new Department(-1));
            }
            List distributionPoints = deliverScansPerDate.stream().map(DTODeliveryScan::getDistributionPoint).distinct().collect(Collectors.toCollection(ArrayList::new));
            // Same rule again: a placeholder distribution point with ID -1 keeps the list
            // non-empty.
            if(distributionPoints.isEmpty()){
                distributionPoints.add(new DistributionPoint(-1));
            }

            for(DTODeliveryScan ds: deliverScansPerDate){
                RouteControl rcKey = ds.getRouteControl();
                // Scans without a route control add nothing to the route control list or the
                // delivery point map, though their customer, department and distribution point
                // were already collected above.
                if (rcKey == null){
                    continue;
                }

                // A scan whose route control is still unsaved (negative ID) but has a stored route
                // gets the negated route ID as its key, e.g. route 42 gives -42, so unsaved
                // controls for the same route group under one key and stay apart from saved ones.
                if(rcKey.getID()<0 && rcKey.getRoute()!=null  && rcKey.getRoute().getID()>0){
                    rcKey.setID(-1*rcKey.getRoute().getID());
                }

                // Keeps each route control once in the list, by its equals method. The ID may have
                // been rewritten just above, so this check comes after that change.
                if(!routeControls.contains(rcKey)){
                    routeControls.add(rcKey);
                }

                // The map is keyed by route control ID, then customer ID, and holds the delivery
                // point IDs. Entries are created on first use and written back, so repeated scans
                // only add to them. A delivery point ID can appear twice in a customer's list.
                Map<Long, List<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey.getID());

                if(deliveryPointsPerCustomerId == null){
                    deliveryPointsPerCustomerId = new HashMap<>();
                }
                List<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());
                if(delPointsOfCustomer==null){
                    delPointsOfCustomer = new ArrayList<>();
                }
                delPointsOfCustomer.add(ds.getDeliveryPoint().getID());
                deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
                deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);

                // A delivery scan is built only for scans with dispatch cards. It has ID -1 and
                // holds only the customer and the number of cards.
                if(ds.getNumberDispatchCards()>0) {
                    DeliveryScan delS = new DeliveryScan(-1);
                    delS.setCustomerLink(ds.getCustomer());
                    delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
                    deliveryScans.add(delS);
                }
            }

            // Errors from each date are gathered and returned together. A failing date does not
            // stop the later dates unless the call throws.
            allErrors.addAll(deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL,
                    dtoDeliveryScansForGarmentDeliveryNotes.getEmployeeID(),
                    routeControls,
                    customers,
                    departments,
                    distributionPoints,
                    deliveryDate,
                    dtoDeliveryScansForGarmentDeliveryNotes.getProcessingPlantDepartmentId(),
                    deliveryScans,
                    null,
                    true,
                    false,
                    dtoDeliveryScansForGarmentDeliveryNotes.getProcessingBusinessUnitId(),
                    "GarmentDeliveryNote",
                    dtoDeliveryScansForGarmentDeliveryNotes.getInternalBusinessUnitId(),
                    dtoDeliveryScansForGarmentDeliveryNotes.getInternalPlantDepartmentId(),
                    null,
                    dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryDateSelectionMode(),
                    dtoDeliveryScansForGarmentDeliveryNotes.isFinalizePackingNotes(),
                    dtoDeliveryScansForGarmentDeliveryNotes.getPlantDepartmentSelection(),
                    null,
                    deliveryPointsPerCustomerAndRouteControlId,
                    dtoDeliveryScansForGarmentDeliveryNotes.getNoOfColli()));
        }

        proxyPL.endProcess(getSession());

        // After generation, the progress object's processed packing notes are replaced by their
        // printing DTOs, so the caller gets objects ready for printing. When the list is null or
        // empty it is left unchanged.
        List<PackingNote> retList = dtoDeliveryScansForGarmentDeliveryNotes.getProgress().getProcessedObjects();
        if(retList !=null && !retList.isEmpty()) {
            dtoDeliveryScansForGarmentDeliveryNotes.getProgress().resetProcessedObjects();
            retList.stream().map(DTOPackingNoteAssembler::createDTOPackingNoteInfoForPrinting).forEach(pn -> dtoDeliveryScansForGarmentDeliveryNotes.getProgress().addProcessedObject(pn));
        }

        return allErrors;

    }
    @Override
    public int getNumberOfContainersPerDeliveryNoteWithDefault1(long packingnoteID) throws ServerArchipelException {
        return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNoteWithDefault_1(packingnoteID);
    }

    @Override
    public List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID)
        throws ServerArchipelException {
        return pdRouteControlContainer.getMatCarryUnitsForRouteControl(routeControlID);
    }

    @Override
    public int getRentAmountPerPLPDip(long plpdId) throws ServerArchipelException {
        // Uses today's server date as the reference date for the rent amount.
        return deliveryService.getRentAmountPerPLPDip(plpdId, Date.valueOf(LocalDate.now()));
    }

    @Override
    public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getNoOfDeliverySchemes(plpcID);
    }

    @Override
    public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        return pdStandardDeliveryLine.isPLPCDeliverySchemeSameAsCPL(plpcID, deliverySchemeID);
    }

    @Override
    public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverSchemeID) throws ServerArchipelException {
        return pdStandardDeliveryLine.isCPLDeliverySchemeSameAsPLPC(cplID, deliverSchemeID);
    }

    @Override
    public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID)
        throws ServerArchipelException {
        return pdRoute.getRoutesForLinkToPlant(plantID, drivingDayID, currentRouteID);
    }

    /**
     * Any failure is logged and reported as false, so callers cannot tell an error apart from "not
     * a main route".
     */
    @Override
    public boolean isMainRoute(long routeControlID)  {
        try {
            return pdRouteControlExtraInfo.isMainRoute(routeControlID);
        } catch (Exception e){
            ExceptionHandler.handleWithLogOnly(e, "Could not determine if route control" + routeControlID + " is main route!");
        }
        return false;
    }

    @Override
    public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException {
        return pdRouteControlExtraInfo.getNotFinishedVirtualRoutes(selectedRouteControlIDs);
    }

    @Override
    public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsForCombinedRoute(mainRouteControlID);
    }

    @Override
    public RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException {
        return pdRouteControl.getMainRouteControlForRouteList(mainRouteControlID);
    }

    public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsRoute(routeControlIDs);
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getLocationFromSDLForPLPC(plpcID);
    }

    public List validatePNL(long noteID, PackingNoteLine pnl) throws ServerArchipelException {
        return deliveryService.validatePNL(noteID, pnl);
    }

    /**
     * Returns, in order, whether delivery scans exist for this product/size/finishing method on
     * the note, whether a scan record links the product and size to the note number, and the count
     * of unique items on the packing note line. The two scan checks run only when product, size
     * definition, finishing method and note ID are all zero or more; otherwise both stay false, so
     * a caller cannot tell "not checked" from "none found".
     */
    public List validatePNL(long noteNumber, long noteID, long pnlID, long prodID, long sizeDefID, long fmID) throws ServerArchipelException {
        boolean existsDS = false;
        boolean existsScanRecordLinked = false;
        if (prodID > -1 && sizeDefID > -1 && fmID > -1 && noteID > -1) {
            existsDS = existsDeliveryScansForProdSizeFmPN(prodID, sizeDefID, fmID, noteID);
            existsScanRecordLinked = existsScanRecordProduct(noteNumber, prodID, sizeDefID);
        }
        // This count is taken for every call, even when the scan checks were skipped.
        int n = hasPackingNoteLineUniqueItemsForDeliveryNote(pnlID);
        return List.of(existsDS, existsScanRecordLinked, n);
    }

    @AbsTransactional(doCommit = true)
    public void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws ServerArchipelException {
        pdSortBatchDefinition.autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(sortBatchDefinitionID);
    }

    @AbsTransactional(doCommit = true)
    public void generatePackingNotesFromSalesOrders(CallbackObject callbackObject, List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) throws ServerArchipelException {
        deliveryService.generatePackingNotesFromSalesOrder(callbackObject, selectedSalesOrdersDtoList);
    }

    public PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException {
        return pdPackingNote.getTruckReplenishmentPackingNote(routeControlID);
    }

    /**
     * A product list per distribution point may be deleted only when no standard delivery line,
     * on-site inventory adjustment or rental quantity adjustment refers to it; all three counts
     * must be zero.
     */
    public boolean canDeletePLPDPcheckOnSiteInvOrRentalQuantity(long plpdpID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getNoOfDependentSDL(plpdpID) == 0 && pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) == 0 && pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) == 0;
    }

    @AbsTransactional(doCommit = true)
    public List<Long> processStandardDeliveryLinesWithoutDeliveryDays(final long sdID, final List<StandardDeliveryLine> sdlList) throws ServerArchipelException {
        List<Long> removedIDs = new ArrayList<>();
        for (StandardDeliveryLine sdl : sdlList) {
            //for each PLPC that has no delivery days the standard delivery line has to be deleted
            pdStandardDeliveryLine.remove(sdl.getID());
            removedIDs.add(sdl.getID());
            //If no SDL and no stock adjustments are linked to the PLPD just delete the PLPD.
            long pldpID = sdl.getProductListPerDistrPoint().getID();
            // Several lines may share one product list per distribution point; it is deleted only
            // when the last dependent line is gone, so later lines sharing it find nothing left to
            // count.
            if (canDeletePLPDPcheckOnSiteInvOrRentalQuantity(pldpID)) {
                pdProductListPerDistributionPoint.remove(pldpID);
            }
        }
        return removedIDs;
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteStatusAndRetrieveUpdateInfo(long packingNoteID, String statusCode) throws ServerArchipelException {
        // The status code is resolved to an ID within the "PN" status group for the session locale
        // before the packing note is updated.
        long statusID = appServerCache.getStatusID("PN", statusCode, getSession().getLocale());
        return pdPackingNote.updatePackingNoteStatus(packingNoteID, statusID);
    }

    /**
     * The packing note status is written first; the route control packing status is then
     * recalculated, so it sees the note's new status. When no route control is passed, it is
     * looked up from the packing note.
     */
    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteAndRouteControlStatusAndRetrieveUpdateInfo(long packingNoteID, String packingNoteStatusCode, RouteControl rc) throws ServerArchipelException {
        POUpdateInfo poUpdateInfo = updatePackingNoteStatusAndRetrieveUpdateInfo(packingNoteID, packingNoteStatusCode);
        if (rc == null) {
            rc = pdPackingNote.getRouteControlWithInvoicesGeneratedStatus(packingNoteID);
        }
        pdRouteControl.updateRouteControlPackingStatus(rc);
        return poUpdateInfo;
    }

    public Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException {
        return pdWorkOrder.getWorkstationWhereWOIsInProcess(woID);
    }

    public boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException {
        return pdWorkOrder.existWOProcessedByOtherWorkstation(woIDList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, long drivingDate) throws ServerArchipelException {
        // The driving date arrives as a long and is converted to a LocalDate before the lookup.
        return pdRouteControlAD.getRouteControlForStartMyDay(plantCode, routeNumber, ABSDateUtils.fromLongToLocalDate(drivingDate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void writeStartMyDayData(long routeControlId, String username, long timestamp) throws ServerArchipelException {
        pdRouteControlAD.writeStartMyDayData(routeControlId, username, ABSDateUtils.fromLongToTimestamp(timestamp));
    }

    public RouteControlAD getStartMyDayInfo(long routeControlId) throws ServerArchipelException {
        return pdRouteControlAD.getStartMyDayInfo(routeControlId);
    }

    /**
     * When resetReview is true the review state is passed on to be reset along with the new notes.
     */
    @AbsTransactional(doCommit = true)
    public void saveStartMyDayNotes(long routeControlId, String notes, boolean resetReview) throws ServerArchipelException {
        pdRouteControlAD.saveStartMyDayNotes(routeControlId, notes, resetReview);
    }

    @AbsTransactional(doCommit = true)
    public void markStartMyDayReviewed(long routeControlId, boolean reviewed) throws ServerArchipelException {
        pdRouteControlAD.markStartMyDayReviewed(routeControlId, reviewed);
    }

    public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointsForCustomer(customerID);
    }

    public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdRouteControl.existsCustomerAndDeliveryPointForRouteControl(routeControlID, customerID, deliveryPointID);
    }

    public List<RouteControlBPPackDept> getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.getAllBulkPackingStatusForRouteControl(routeControlID);
    }

    public boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.bulkPackingStarted(routeControlID);
    }

    @AbsTransactional(doCommit = true)
    public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
        return deliveryService.outscanUniqueCurtain(idCode);
    }

    public boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException {
        return pdWeighingTicket.existsCleanReturnWeighingTicket(exchangeCart);
    }

    public List<RouteControl> getRouteControlForDeliveryDateAndCustomers(long deliveryDate, List<Long> customers) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForDeliveryDateAndCustomers(ABSDateUtils.fromLongToDate(deliveryDate), customers);
    }

    public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(long deliveryDate, long customerID) throws ServerArchipelException {
        return pdRouteControl.getBulkPackingStatusDTOForRouteControl(ABSDateUtils.fromLongToDate(deliveryDate), customerID);
    }

    @AbsTransactional(doCommit = true)
    public DTONumber checkOrLockPnOnWorkstation(long exchangeCartId) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.lockOrGetPNInProcessAtOtherWS(exchangeCartId);
    }

    /**
     * Clears the in-process flag for this one packing note so other workstations can take it.
     */
    @AbsTransactional(doCommit = true)
    public void unlockPNInProcessAtCurrentWS(long packingNoteId) throws ServerArchipelException {
        pdPackingNote.updateInProcessAtCurrentWorkstation(packingNoteId, false);
    }

    @AbsTransactional(doCommit = true)
    public void unlockPNsInProcessAtCurrentWS(List<Long> packingNoteIds) throws ServerArchipelException {
        pdPackingNote.unlockPNsInProcessAtWorkstation(packingNoteIds);
    }

    public List<DTOTSRouteExtraInfo> getRoutesForSelection(long date, long customerId) throws ServerArchipelException {
        return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), customerId);
    }

    /**
     * A positive customer ID takes precedence: consignment notes are generated for that customer
     * only and the route ID is ignored. Otherwise a positive route ID generates them for the
     * route. With neither positive, nothing is generated and an empty list is returned.
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> generateAllConsignmentNotesForCustomer(long customerID, long routeID, long ldeliveryDate) throws ServerArchipelException {
        if (customerID > 0) {
            // Only the minimum customer data needed for consignment note generation is loaded into
            // the new customer object.
            Customer c = new Customer(customerID);
            pdCustomer.loadCustomerMinInfoForConsNoteGeneration(c);

            return deliveryService.generateConsignmentNoteForCustomer(null, ABSDateUtils.fromLongToDate(ldeliveryDate),
                    c, null, null, -1L, -1L, null, null, null, false, null, null);

        } else if (routeID > 0) {
            return generateConsignmentNoteForRoute(null, ldeliveryDate, routeID, null);
        }
        return Collections.emptyList();
    }

    public PackingNote loadPackingNoteDeliveryDate(PackingNote pn) throws ServerArchipelException {
        pn.setDeliveryDate(pdPackingNote.getDeliveryDate(pn.getID()));
        return pn;
    }

    public List<Long> getStopsForCustomerRoute(long customerID, long routeID, long lMinDate, long lMaxDate, int status) throws ServerArchipelException {
        return pdRouteStop.getStopsForCustomerRoute(customerID, routeID,
                ABSDateUtils.fromLongToDate(lMinDate), ABSDateUtils.fromLongToDate(lMaxDate), status);
    }

    /**
     * Maps each packing note line ID to whether delivery scans exist for its product, size,
     * finishing method and packing note. A failure on one line, including a null product, size,
     * finishing method or packing note, is only logged and that line is recorded as false, so one
     * bad line never aborts the rest. Lines sharing an ID keep the result of the last one.
     */
    public Map<Long, Boolean> getPackingNoteLinesWithDeliveryScans(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Map<Long, Boolean> pnlWithDeliveryScans = new HashMap<>();
        boolean existsDS;
        for (PackingNoteLine pnl : packingNoteLines) {
            existsDS = false;
            try {
                existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            pnlWithDeliveryScans.put(pnl.getID(), existsDS);
        }
        return pnlWithDeliveryScans;
    }

    public boolean isCorrectionForCleanWeighingTicket(long ticketNumber, long customerId) throws ServerArchipelException {
        return pdWeighingTicket.isCorrectionForCleanWeighingTicket(ticketNumber, customerId);
    }

    public List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) throws ServerArchipelException {
        return deliveryService.getWOLForAddZeroLines(wo);
    }

    public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointWithDeliveryAddressDetails(deliveryPointID);
    }

    public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
        return pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControlID);
    }

    public boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long routeControlID, long customerID) throws ServerArchipelException {
        return pdPackingNoteLine.isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(routeControlID, customerID);
    }

    /**
     * Blocks marking the stop undeliverable once the driving date has reached the latest date the
     * invoice may be moved to: equal to or after the max date gives true. For example, a max date
     * of the 10th blocks on the 10th and the 11th but not on the 9th.
     */
    public boolean shouldBlockUndeliverable(Stop stop, long drivingDateLong, long plantId) throws ServerArchipelException {
        LocalDate drivingDate = ABSDateUtils.fromLongToDate(drivingDateLong).toLocalDate();
        String routeCode = stop.getRouteControl().getRoute().getRouteCode();
        LocalDate maxDate = pdStop.getMaxDateToMoveInvoice(stop, routeCode, plantId);
        return drivingDate.isEqual(maxDate) || drivingDate.isAfter(maxDate);
    }

    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatus(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    /**
     * Writes the same bulk packing status as updateBulkPackingStatus, under a separate method
     * name.
     */
    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatusRO(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {
        return pdProduct.isProductPutUpTypeBulk(workOrderLines);
    }

    public boolean isPNLQtyALreadyScanned(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLQtyALreadyScanned(id);
    }

    public boolean isPNLLinkedToVirtualBundle(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLLinkedToVirtualBundle(id);
    }

    public int outscanForVirtualBundles(CallbackObject progress, long pnID, long buID, long systemUserID, long wsID, boolean hasInternalCalc) throws ServerArchipelException {
        return pdPackingNoteLine.outscanForVirtualBundles(progress, pnID, buID, systemUserID, wsID, hasInternalCalc);
    }

    /**
     * Runs in a committing transaction although it only reads.
     */
    @AbsTransactional(doCommit = true)
    public boolean existLinenPerClientRoom(long customerID) throws ServerArchipelException {
        return pdCustomerResidentialSettings.existLinenPerClientRoom(customerID);
    }

    /**
     * Runs in a committing transaction although it only reads.
     */
    @AbsTransactional(doCommit = true)
    public boolean existUniqueItemClientPool(long id) throws ServerArchipelException {
        return pdUniqueItem.existUniqueItemClientPool(id);
    }

    /**
     * Unlinks each given packing note from its route and stop; the notes themselves are kept.
     */
    @AbsTransactional(doCommit = true)
    public void unassignDeliveryNotes(List<Long> delNotesIds) throws ServerArchipelException {
        pdPackingNote.unlinkPackingNoteFromRouteAndStop(delNotesIds);
    }

    /**
     * Passes null as the second argument, so the lookup is by product list per customer ID alone.
     */
    public List<Byte> getStandardDeliveryDayList(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getStandardDeliveryDayList(plpcID, null);
    }

    /**
     * False is passed to the delivery day loader as its second argument.
     */
    public List<DeliveryDay> getProductListPerCustomerDeliveryDays(long plpcID) throws ServerArchipelException {
        return pdProductListPerCustomer.loadDeliveryDays(plpcID, false);
    }

    public List<ProductSizeFMDTO> getInvoicedLinesWithBM2ForPN(long packingNoteNumber) throws ServerArchipelException {
        return pdPackingNote.getInvoicedLinesWithBM2ForPN(packingNoteNumber);
    }

    public boolean isWeighingTicketProcessedOrCancelled(long weighingTicketId) throws ServerArchipelException {
        return pdWeighingTicket.isWeighingTicketProcessedOrCancelled(weighingTicketId);
    }

    /**
     * Sets the email status to ready only for a packing note whose email has not been initiated;
     * others are left as they are.
     */
    @AbsTransactional(doCommit = true)
    public void updateEmailStatusToReadyIfNotInitiated(long pnId) throws ServerArchipelException {
        pdPackingNote.updateEmailStatusToReadyIfNotInitiated(pnId);
    }

	
}
