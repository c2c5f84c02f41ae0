package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.uhf.UhfService;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDGeneralUserInstruction;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDUserRoleTemplate;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.bag.PDLaundryBag;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDShipmentListLine;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDStockTransferUniqueItem;
import obvatia.dal.garment.PDStockroomShippingScan;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLinePreparation;
import obvatia.dal.garment.PDWorkOrderLineReplacement;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.price.PDCustomerContainerRepPrice;
import obvatia.dal.price.PDGeneralContainerRepPrice;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationAdjacnt;
import obvatia.dal.scan.PDActiveStockLocationContent;
import obvatia.dal.scan.PDActiveStockLocationDay;
import obvatia.dal.scan.PDActiveStockLocationDelScheme;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDContainerRepairHistory;
import obvatia.dal.scan.PDContainerRepairType;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDMultiReadExceptionReason;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContKnt;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypeGroup;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDScreenTemplate;
import obvatia.dal.scan.PDTransactionType;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.dal.scan.tubsorting.PDSortTubReleased;
import obvatia.dal.scan.tubsorting.PDSortingRuleComponent;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSResourceBundle;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.Sound;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubUpdaterForProcessScan;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.Stay;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.FinishingMethod;
import obvatia.util.ABSNumberUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.DeliveryScansToPNProcessor;
import obvatia.bl.product.SortingColor;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import lombok.Setter;
import obvatia.bl.delivery.Status;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.multiread.MultiReadDTO;
import java.util.stream.Collectors;
import obvatia.cache.UniqueItemScanInfoMultiReadCache;
import obvatia.util.SessionCache;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.dto.DTONumber;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DTOBusinessUnitForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteGenerator;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLineForDeliveryNoteGeneration;
import obvatia.bl.garment.ShipmentProcedures;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.bl.delivery.Container;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.Session;
import obvatia.dto.customer.DTOCustomerForRagReason;
import java.io.PrintWriter;
import java.text.Format;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.math.BigDecimal;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.WorkOrderForDeliveryNoteGeneration;
import obvatia.bl.garment.ReceiveItemsInStockProcessing;
import obvatia.bl.ors.UniqueORPack;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.scan.DTOMissingUniqueItem;
import java.util.Collections;
import java.util.HashMap;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dal.ors.CleanroomBatchCountContentPDHelper;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dto.scan.DTODeliveryLotMonitor;
import obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import java.util.Collection;
import obvatia.bl.bag.LaundryBag;
import obvatia.bl.bag.LaundryBagType;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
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
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import java.time.LocalDateTime;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	private static final Logger loggerScanMgr = LogManager.getLogger();

	private PDUniqueItem pdUniqueItem;

	@Setter
	private PDUniqueItemNonPool pdUniqueItemNonPool;

	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	private PDRaggedItem pdRaggedItem;

	private PDDistributionPoint pdDistributionPoint;

	private PDWearerEmployment pdWearerEmployment;

	private PDWearerInventory pdWearerInventory;

	@Setter
	private PDCustomer pdCustomer;

	private PDScan pdScan;

	private PDNonUniqueItem pdNonUniqueItem;

	private PDUniqueItemFlag pdUniqueItemFlag;

	private PDUniqueIdConfiguration pdUniqueIdConfiguration;

	private PDDeliveryScan pdDeliveryScan;

	private PDDeliveryVariations pdDeliveryVariations;

	private PDAutomaticFlag pdAutomaticFlag;

	private PDTransactionType pdTransactionType;

	private PDWashingProcess pdWashingProcess;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDResidualValueHistory pdResidualValueHistory;

	private PDRepairHistory pdRepairHistory;

	private PDRepairType pdRepairType;

	private PDRepairTypesPerBU pdRepairTypesPerBU;

	private PDIssueHistory pdIssueHistory;

	private PDProduct pdProduct;

	private PDWorkOrder pdWorkOrder;

	private PDWorkOrderLine pdWorkOrderLine;

	private PDWorkOrderLineReservation pdWorkOrderLineReservation;

	private PDOutOfCirculationHistory pdOutOfCirculationHistory;

	private PDLabelLayout pdLabelLayout;

	private PDStockReservationPerGrade pdStockReservationPerGrade;

	private PDStockDefinitionPerItem pdStockDefinitionPerItem;

	private PDStockRoomLocation pdStockRoomLocation;

	private PDStockRoom pdStockRoom;

	private PDStockRoomServicingBU pdStockRoomServicingBU;

	private PDReasonCode pdReasonCode;

	private PDDepartment pdDepartment;

	private PDCurrency pdCurrency;

	private PDColor pdColor;

	private PDFabric pdFabric;

	private PDQualityGrade pdQualityGrade;

	private PDPurchaseOrderLine pdPurchaseOrderLine;

	private PDPurchaseOrderHeader pdPurchaseOrderHeader;

	private PDReceiveInStockHistory pdReceiveInStockHistory;

	private PDActiveStockLocation pdActiveStockLocation;

	private PDActiveStockLocationDay pdActiveStockLocationDay;

	private PDActiveStockLocationDelScheme pdActiveStockLocationDelScheme;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDPackingNote pdPackingNote;

	private PDActiveStockDelivery pdActiveStockDelivery;

	private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;

	private PDRouteControl pdRouteControl;

	private PDUniqueBundle pdUniqueBundle;

	private PDUniqueBundleItemLink pdUniqueBundleItemLink;

	private PDResidualValueScheme pdResidualValueScheme;

	private PDUniqueItemEmblem pdUniqueItemEmblem;

	private PDEmblemTemplateLine pdEmblemTemplateLine;

	private PDStandardLocationPerProduct pdStandardLocationPerProduct;

	private PDTransportArticle pdTransportArticle;

	private PDInternalValueHistory pdInternalValueHistory;

	@Setter
	private PDBatchJob pdBatchJob;

	@Setter
	private PDBatchJobContent pdBatchJobContent;

	@Setter
	private PDCustomerProcessList pdCustomerProcessList;

	@Setter
	private PDCustomerProcessListDetail pdCustomerProcessListDetail;

	@Setter
	private PDOptimaHistory pdOptimaHistory;

	private PDUniqueItemRoute pdUniqueItemRoute;

	private PDWearerBudgetTransaction pdWearerBudgetTransaction;

	private PDTreatmentScan pdTreatmentScan;

	private PDWorkOrderLineReplacement pdWorkOrderLineReplacement;

	private PDStop pdStop;

	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDWorkstationSpecialScans pdWorkstationSpecialScans;

	private PDCart pdCart;

	private PDRoute pdRoute;

	private PDDay pdDay;

	private PDPickListLineOrigin pdPickListLineOrigin;

	private PDMultiReadExceptionReason pdMultiReadExceptionReason;

	private PDStockTransferHeader pdStockTransferHeader;

	private PDStockTransferUniqueItem pdStockTransferUniqueItem;

	private PDModification pdModification;

	private PDStockQuantity pdStockQuantity;

	private PDCustomerActivities pdCustomerActivities;

	private PDBusinessUnit pdBusinessUnit;

	private PDBagTag pdBagTag;

	private PDGeneralUserInstruction pdGeneralUserInstruction;

	private PDLanguage pdLanguage;

	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;

	private PDUHFTagFilter pdUHFTagFilter;

	private PDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;

	private PDMultiReadScanBatch pdMultiReadScanBatch;

	private PDGarmentBatch pdGarmentBatch;

	private PDGarmentBatchSort pdGarmentBatchSort;

	private PDPackingNoteBox pdPackingNoteBox;

	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;

	private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;

	private PDDeliveryPoint pdDeliveryPoint;

	private PDShipmentListLine pdShipmentListLine;

	private PDCustomerRagReason pdCustomerRagReason;

	private PDCustomerReasonCode pdCustomerReasonCode;

	private PDContainer pdContainer;

	private PDOrderedUsedORPack pdOrderedUsedORPack;

	private PDWebOrder pdWebOrder;

	private PDWebOrderLine pdWebOrderLine;

	private PDEmailSetting pdEmailSetting;

	private PDStatus pdStatus;

	private PDWEBUser pdWEBUser;

	private PDBundleSortBox pdBundleSortBox;

	private PDTreatmentType pdTreatmentType;
	
	private PDCleanroomBatch pdCleanroomBatch;
	
	private PDCleanroomBatchContent pdCleanroombatchContent;

	private PDUHFConcentrator pdUHFConcentrator;

	private PDUHFReaderStatus pdUHFReaderStatus;

	private PDProductionProcessBuffer pdProductionProcessBuffer;

	private PDPlant pdPlant;

	private PDStockroomShippingScan pdStockroomShippingScan;

	private PDWorkOrderLinePreparation pdWorkOrderLinePreparation;

	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private PDDeliveryLoad pdDeliveryLoad;

	private PDWearerTempAssignment pdWearerTempAssignment;

	private PDDeliveryLoadDetail pdDeliveryLoadDetail;

	private PDActiveStockLocationContent pdActiveStockLocationContent;

	private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;

	private PDActiveStockLocationAdjacnt pdActiveStockLocationAdjacent;

	private PDWorkstation pdWorkstation;

	private PDRouteReturns pdRouteReturns;

	private UniqueItemLoadService uniqueItemLoadService;

	private PDUniqueItemMBYO pdUniqueItemMBYO;

	@Setter
	private ServerSessionMgr serverSessionMgr;

	private AppServerCache appServerCache;

	@Setter
	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDRouteStop pdRouteStop;

	private PDSortTub pdSortTub;

	private PDSortTubContents pdSortTubContents;

	private PDSortingRuleComponent pdSortingRuleComponent;

	private PDSortTubReleased pdSortTubReleased;

	private PDCleanroomBatchCustomer pdCleanroomBatchCust;

	private PDPeripheralAgent pdPeripheralAgent;

	@Setter
	private PDUniqueItemProcessor pdUniqueItemProcessor;

	private MultiReadScanBatchProcessing multiReadScanBatchProcessing;

	private PDLaundryBag pdLaundryBag;

	private PDRepairTypeGroup pdRepairTypeGroup;

	private PDGeneralContainerRepPrice pdGeneralContainerRepPrice;

	private PDCustomerContainerRepPrice pdCustomerContainerRepPrice;

	private PDContainerRepairHistory pdContainerRepairHistory;

	private PDContainerRepairType pdContainerRepairType;

	private PDScreenTemplate pdScreenTemplate;

	private PDUserRoleTemplate pdUserRoleTemplate;

	private ScanService scanService;

	private ReturnToStockService returnToStockService;

	private ContractService contractService;

	private CustomerService customerService;

	private DeliveryService deliveryService;

	private StockCountingService stockCountingService;

	private StockRoomService stockRoomService;

	private UhfService uhfService;

	public final static int RAG_AND_ASSSIGN = 2;

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public ScanProcedures getScanProcedures() {
		return scanService.getScanProcedures();
	}

	/**
	 * The rag check is answered entirely by the unique item persistence class for the given ID
	 * code.
	 */
	public boolean isRag(String IDCode) throws ServerArchipelException {
		return pdUniqueItem.isRag(IDCode);
	}

	/**
	 * Delegates all lookup rules to ScanProcedures unchanged. This overload passes no work order
	 * origin, so it uses whatever that overload of ScanProcedures does without one.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID,
			long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales)
			throws ServerArchipelException, ScanException {
		// getScanProcedures() is called on this instance, not through the proxy, so its SUPPORTS
		// setting does not apply here. The call runs inside the transaction already opened for
		// this method.
		return getScanProcedures().getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID,
				commonCustomerID, otherCustomerID, checkRag, isSales);
	}

	/**
	 * Same lookup as the shorter overload, with the work order origin passed through to
	 * ScanProcedures.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID,
			long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales,
			int workOrderOrigin) throws ServerArchipelException, ScanException {
		// Arguments are forwarded in the same order they are received. Keep the order in step with
		// ScanProcedures if either signature changes.
		return getScanProcedures().getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID,
				commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin);
	}

	/**
	 * Looks up by numeric item ID through the service's transaction-bound lookup, not the
	 * String-based path below. So none of the extra scan logging applies here.
	 */
	public PersistentObject getUniqueItem(long itemID) throws ServerArchipelException {
		return scanService.getUniqueItemOnTrans(itemID);
	}

	/**
	 * doCommit is set here, unlike the class-level annotation, because this method writes the item
	 * through its persistence class.
	 */
	@AbsTransactional(doCommit = true)
	public void updateUniqueItem(UniqueItem obj) throws ServerArchipelException {
		pdUniqueItem.store(obj);
	}

	/**
	 * Short form with defaults: internalBU false, loadAll true, forBatchJobAndInternalCalc false.
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm) throws ServerArchipelException {
		return getUniqueItem(idCodeStr, isAmm, false, true, false);
	}

	/**
	 * Same as the two-argument form, but lets the caller choose internalBU. It still loads
	 * everything (loadAll true).
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU)
			throws ServerArchipelException {
		// Internal call on this instance, so the five-argument method's transaction settings are
		// those of this caller.
		return getUniqueItem(idCodeStr, isAmm, internalBU, true, false);
	}

	/**
	 * Passes straight to the service for the unique item form. It does not go through the logged
	 * getUniqueItem path.
	 */
	public DTOUniqueItemDuplicateIDs getUniqueItemForUniqueItemForm(String idCodeStr, boolean isAmm)
			throws ServerArchipelException {
		return scanService.getUniqueItemForUniqueItemForm(idCodeStr, isAmm);
	}

	/**
	 * The "small info" variant differs from getUniqueItem(idCodeStr, isAmm) only in passing
	 * loadAll false.
	 */
	public PersistentObject getUniqueItemSmallInfo(String idCodeStr, boolean isAmm) throws ServerArchipelException {
		return getUniqueItem(idCodeStr, isAmm, false, false, false);
	}

	/**
	 * Main lookup that every String-based getUniqueItem overload funnels into. With scan extra
	 * logging enabled, it writes a separator line and a timestamp before and after the service
	 * call. This lets the lookup time be read from the log.
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU, boolean loadAll,
			boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		// A new SimpleDateFormat is built on each call. SimpleDateFormat is not thread-safe, so a
		// shared instance could garble timestamps when scans run concurrently. The pattern has no
		// milliseconds, so before and after times only differ when the lookup crosses a whole
		// second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		// The setting is read separately here and after the lookup. If it changes in between, the
		// log can hold only the BEFORE block or only the AFTER block.
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			ExceptionHandlerServer.addToLog(
					"=====================================================================");
			ExceptionHandlerServer.addToLog(
					" BEFORE getUniqueItem: " + idCodeStr + " TIME: "
							+ dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
		}
		// The fifth argument is always true from this entry point. Only the other flags vary
		// between the overloads.
		PersistentObject po = scanService.getUniqueItem(idCodeStr, isAmm, internalBU, loadAll, true,
				forBatchJobAndInternalCalc);
		// Same setting check as before the lookup; the AFTER lines close the block opened above.
		// If the lookup throws, this is skipped and the log shows a BEFORE block with no matching
		// AFTER, which marks a failed lookup.
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			ExceptionHandlerServer.addToLog(" AFTER getUniqueItem: " + idCodeStr + " TIME: "
					+ dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
			ExceptionHandlerServer.addToLog(
					"=====================================================================");
		}
		// The result is returned as the service produced it; no extra checks are made here on what
		// it returns.
		return po;
	}

	@Override
	public List<StockRoomLocation> getStandardStockroomLocations(long itemId, long managingBU, long targetStockroom)
			throws ServerArchipelException {
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemId);
		return pdStockRoomLocation.getStandardStockroomLocations(ui, managingBU, targetStockroom);

	}

	@Override
	public UniqueItem getUniqueItemForReceivePushOrder(String IDCode, long managingBU, long targetStockroom,
			long workOrderID, boolean overflow) throws ServerArchipelException {
		long itemID = -1;
		// The global setting searches the code across all data. Otherwise the search is limited to
		// the current business unit, with a second lookup under the managing unit.
		if (this.databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			// check on all data
			itemID = this.pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true,
					this.getSession().getCurrentBusinessUnit().getID(), false, true);
			if (itemID > 0) {
				WorkOrder wo = this.scanService.checkPushOrder(itemID, workOrderID);
				UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(itemID);
				if (ui != null) {
					// The push order check runs before the item is loaded. Its work order is
					// attached only when the item loads; a null item is still returned to the
					// caller.
					this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
							overflow, false);
					ui.setStockDeliveryWorkOrder(wo);
				}
				return ui;
			}
		} else {
			// check on local Data
			itemID = this.pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true,
					this.getSession().getCurrentBusinessUnit().getID(), false, false);
			// check if same code exists in another BU
			long anotherItemID = -1;
			// The second lookup runs only when a positive managing business unit differs from the
			// session's business unit. A value of 0 or below, or the session's own unit, leaves
			// anotherItemID at -1.
			if (managingBU > 0 && managingBU != this.getSession().getCurrentBusinessUnit().getID()) {
				anotherItemID = this.pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, managingBU, false,
						false);
			}
			if (itemID > 0) {
				// When the code exists both locally and under the other managing business unit,
				// the receive is refused as a duplicate. The message names that unit's
				// description. If the unit cannot be loaded, no exception is raised here.
				if (managingBU > 0 && managingBU != this.getSession().getCurrentBusinessUnit().getID()
						&& anotherItemID > 0) {
					BusinessUnit bu = this.pdBusinessUnit.getBusinessUnitCodeAndDesc(managingBU);
					if (bu != null) {
						String msg = this.getResourceBundle().getString("msgDuplicateIDPushOrder1") + " "
								+ bu.getDescription() + ". "
								+ this.getResourceBundle().getString("msgDuplicateIDPushOrder2");
						throw new ServerArchipelException(msg, msg);
					}
				}
				// A negative managing business unit falls back to looking up the item by code and
				// target stockroom. SQL and other exceptions in this branch go to the server
				// handler instead of propagating.
				if (managingBU < 0) {
					long uniqueItemID = -1;
					try {
						uniqueItemID = this.pdUniqueItem.getUniqueItemForReceivePushOrder(IDCode, targetStockroom);
					} catch (SQLException e) {
						ExceptionHandlerServer.handle(e);
					}

					try {
						if (uniqueItemID > -1) {
							WorkOrder wo = this.scanService.checkPushOrder(uniqueItemID, workOrderID);
							UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(uniqueItemID);
							if (ui != null) {
								this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID,
										targetStockroom, overflow, null);
								ui.setStockDeliveryWorkOrder(wo);
							}
							return ui;
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
			} else {
				// The code is not known locally but is known under the other managing unit. That
				// item is used, and the push order is checked only when a work order id was given.
				if (anotherItemID > 0) {
					if (workOrderID > 0) {
						this.scanService.checkPushOrder(anotherItemID, workOrderID);
					}
					UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(anotherItemID);
					if (ui != null)
						this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
								overflow, null);
					return ui;
				}
				long uniqueItemID = -1;
				try {
					// Last attempt: an item already accepted for this code and target stockroom.
					// If it is not found, execution falls through to msgIDCodeNotFound.
					uniqueItemID = this.pdUniqueItem.getUniqueItemForReceivePushOrderAccepted(IDCode, targetStockroom);
				} catch (SQLException e) {
					ExceptionHandlerServer.handle(e);
				}
				if (uniqueItemID > -1) {
					UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(uniqueItemID);
					if (ui != null)
						this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
								overflow, null);
					return ui;
				}
			}
		}

		// Reached whenever no branch above returned an item, in either the global or the local
		// lookup mode.
		throw new ServerArchipelException(this.getResourceBundle().getString("msgIDCodeNotFound"),
				this.getResourceBundle().getString("msgIDCodeNotFound"));
	}

	public PersistentObject getRagItem(String idCodeStr) throws ServerArchipelException {
		long itemID = -1;
		RaggedItem raggedItem = null;

		itemID = this.pdRaggedItem.getUniqueItemID(idCodeStr);
		// -1 means no ragged item for this code, and then null is returned.
		if (itemID != -1) {
			raggedItem = new RaggedItem(itemID);
			this.pdRaggedItem.load(raggedItem);
		}
		return raggedItem;
	}

	@AbsTransactional(throwToCaller = { ScanException.class })
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode,
			String fromStockRoomLocationLocationCode, long toStockRoomID, long toStockRoomLocationID,
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType,
			boolean stockCustomerRelated, boolean stockCustomerOwned, long stockRelatedCustomerID,
			boolean overflowLocation, boolean changeGrade, QualityGrade qualityGrade)
			throws ServerArchipelException, ScanException {
		long itemID = -1;
		UniqueItem uniqueItem = null;

		// Messages come from this form's bundle, in the session language and the server's default
		// country.
		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res",
				new Locale(this.getSession().getCurrentLanguage().getCode().toLowerCase(),
						Locale.getDefault().getCountry()));

		// Only when the code resolves to an id (not -1) is the move information loaded for the
		// source stockroom. Both a missing id and a missing info result give the same not-found
		// message.
		itemID = this.pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = this.pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));

		// The destination stockroom must be serviced by the item's business unit.
		if (!this.pdStockRoom.isBUServicingStockroom(toStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));

		// Only items whose status has type "UI" and code "10" pass. Every other status is rejected
		// by the final else with msgWrongStock, after the item lookup and the business unit check
		// have already run.
		if (uniqueItem.getStatus().getStatusType().equals("UI") && uniqueItem.getStatus().getCode().equals("10")) {
			// Product and size ranges apply only when both bounds are given. They compare codes as
			// strings, so "10" sorts before "9".
			if (minProductCode != null && maxProductCode != null
					&& (uniqueItem.getProduct().getCode().compareTo(minProductCode) < 0
							|| uniqueItem.getProduct().getCode().compareTo(maxProductCode) > 0))
				throw new ScanException(res5.getString("msgWrongProduct") + " " + res5.getString("msgNotAccepted"));

			if (minSizeCode != null && maxSizeCode != null
					&& (uniqueItem.getSizeDefinition().getCode().compareTo(minSizeCode) < 0
							|| uniqueItem.getSizeDefinition().getCode().compareTo(maxSizeCode) > 0))
				throw new ScanException(res5.getString("msgWrongSize") + " " + res5.getString("msgNotAccepted"));

			// The stock grade type selects the quality rule: 1 needs a new garment; 2 rejects a
			// new garment; 2 and 3 reject a defect item that is not new; 4 needs a defect item.
			if (stockGradeType == 1 && !uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
				throw new ScanException(res5.getString("msgNotNewUniqueItem") + " " + res5.getString("msgNotAccepted"));

			if ((stockGradeType == 2 && uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				throw new ScanException(res5.getString("msgNewUniqueItem") + " " + res5.getString("msgNotAccepted"));

			if (stockGradeType == 2 || stockGradeType == 3) {
				if (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()
						&& uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem())
					throw new ScanException(
							res5.getString("msgDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));
			}
			if (stockGradeType == 4)
				if (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem())
					throw new ScanException(
							res5.getString("msgNotDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));

			// Customer checks: unrelated stock refuses owned or related items, and related stock
			// needs a related customer. A positive customer id must match the related customer
			// exactly. Owned and non-owned stock must match the item's owned flag both ways.
			if (!stockCustomerRelated && (uniqueItem.isCustomerOwned() || uniqueItem.getRelatedCustomer() != null))
				throw new ScanException(
						res5.getString("msgRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));

			if (stockCustomerRelated && uniqueItem.getRelatedCustomer() == null)
				throw new ScanException(
						res5.getString("msgNotRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));

			if (stockCustomerRelated && stockRelatedCustomerID > 0 && uniqueItem.getRelatedCustomer() != null
					&& uniqueItem.getRelatedCustomer().getID() != stockRelatedCustomerID)
				throw new ScanException(
						res5.getString("msgRelatedToAnotherCustomer") + " " + res5.getString("msgNotAccepted"));

			if (stockCustomerOwned && !uniqueItem.isCustomerOwned()) {
				throw new ScanException(
						res5.getString("msgNotOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			}
			if (stockCustomerOwned == false && uniqueItem.isCustomerOwned()) {
				throw new ScanException(res5.getString("msgOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			}

			if (!overflowLocation) {

				// The standard location check is skipped for overflow locations. The new quality
				// grade is passed only when changeGrade is set and a grade is supplied, otherwise
				// null.
				boolean b = this.pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(toStockRoomLocationID,
						stockCustomerRelated, stockRelatedCustomerID, stockCustomerOwned, false, uniqueItem,
						changeGrade && qualityGrade != null ? qualityGrade : null);
				if (!b)
					throw new ScanException(res5.getString("msgWrongLocation") + " " + res5.getString("msgNotAccepted"));
			}

			// An item without a stock room location skips both the stockroom and the location
			// comparison.
			if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID)
					throw new ScanException(
							res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID)
					throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
							+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
							+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));
			}

			return uniqueItem;
		} else {
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		}
	}

	@AbsTransactional(throwToCaller = { ScanException.class })
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode,
			String fromStockRoomLocationLocationCode, boolean calledFromCheckInMonitor, StockReservationPerGrade srg)
			throws ServerArchipelException, ScanException {
		long itemID = -1;
		UniqueItem uniqueItem = null;

		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res",
				new Locale(this.getSession().getCurrentLanguage().getCode().toLowerCase(),
						Locale.getDefault().getCountry()));

		itemID = this.pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = this.pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));

		// Unlike the wider overload, this one checks the source stockroom against the item's
		// business unit.
		if (!this.pdStockRoom.isBUServicingStockroom(fromStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));

		// Same status gate as the wider overload: only status type "UI" with code "10" goes on to
		// the location checks. Anything else ends in msgWrongStock.
		if (uniqueItem.getStatus().getStatusType().equals("UI") && uniqueItem.getStatus().getCode().equals("10")) {
			if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID)
					throw new ScanException(
							res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
			}

			// When called from the check-in monitor, the item must be in a check-in location and match the
			// reservation's product, size and quality grade
			if (calledFromCheckInMonitor) {
				// In the check-in monitor, an item with a location must be in a location whose
				// type id is 13. Product, size and quality grade must match those of the given
				// reservation, so srg must not be null here.
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null
						&& uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().getID() != 13) {
					throw new ScanException(
							res5.getString("msgNotCheckInLocation") + " " + res5.getString("msgNotAccepted"));
				}
				if (uniqueItem.getProduct().getID() != srg.getStockDefinitionPerItem().getProduct().getID()) {
					throw new ScanException(res5.getString("msgCheckInProduct") + " " + res5.getString("msgNotAccepted"));
				}
				if (uniqueItem.getSizeDefinition().getID() != srg.getStockDefinitionPerItem().getSizeDefinition().getID()) {
					throw new ScanException(res5.getString("msgCheckInProductSize") + " " + res5.getString("msgNotAccepted"));
				}
				if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != srg.getQualityGrade().getID()) {
					throw new ScanException(res5.getString("msgCheckInQualityGrade") + " " + res5.getString("msgNotAccepted"));
				}
			}

			// An item whose last delivery note number is 0 or below is refused with
			// msgNotHaveDefaultLocation before the location comparison.
			if (uniqueItem.getLastDeliveryNoteNumber() <= 0)
				throw new ScanException(
						res5.getString("ID_Code") + " " + idCodeStr + " " + res5.getString("msgNotHaveDefaultLocation"));
			else {
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null
						&& uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID)
					throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
							+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
							+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));
			}

			return uniqueItem;
		} else {
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateFinishingMethodForWearerInv(long wearerEmplID, long wearerInvID, long productID, long sizeID,
			long newsizeID, long finishingMethodID, long newFinishingMethodID, long flagID, long reasonCodeId,
			boolean bUpdateUI) throws ServerArchipelException {
		// update finishing method on the unique items as well
		if (bUpdateUI)
			this.pdUniqueItem.updateFinishingMethodForWearerInv(wearerEmplID, wearerInvID, productID, sizeID,
					newsizeID, newFinishingMethodID, flagID, reasonCodeId);
		// update the related work order lines as well
		if (newFinishingMethodID != finishingMethodID) {
			// The lines are found by the old finishing method, so this lookup must use
			// finishingMethodID and not the new one.
			List<Long> workorderlines = this.pdWearerInventory.getAllNotCompletedWorkOrderLinesForWearerInventory(
					wearerEmplID, productID, sizeID, finishingMethodID);
			for (long id : workorderlines) {
				this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "FINISHINGMETHOD_ID", id,
						Long.valueOf(newFinishingMethodID), 2);
			}
		}
	}

	public long getUniqueItemID(String idCodeStr) throws ServerArchipelException {
		return this.pdUniqueItem.getUniqueItemID(idCodeStr);
	}

	public long getUniqueItemID(String idCodeStr, boolean checkOnBU) throws ServerArchipelException {
		return this.pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);
	}

	@AbsTransactional(doCommit = true)
	public PersistentObject makeUnique(CallbackObject pl, Customer customer, String idCode, boolean customerOwned,
			boolean customerRelated, NonUniqueItem nonuniqueitem, String sequence) throws ServerArchipelException {
		// The sequence argument is not passed on to the procedure.
		return Main.getBean(MakeUniqueProcedure.class).makeUnique(pl, customer, idCode, customerOwned, customerRelated,
				nonuniqueitem);
	}

	@Override
	public List<UniqueItemFlag> getAllUniqueItemFlags(long uniqueItemID, boolean justActive)
			throws ServerArchipelException {
		return this.pdUniqueItemFlag.loadAll(uniqueItemID, justActive);
	}

	@AbsTransactional(doCommit = true)
	public void storeAllUniqueItemFlags(long uniqueItemID, List<UniqueItemFlag> flags, boolean removeWorkOrder,
			boolean clearDeliveryDate) throws ServerArchipelException {
		boolean shouldDeleteReplacementAutomaticFlag = false;

		if (removeWorkOrder) {
			// The automatic flag is read from the server cache, so each call compares against the
			// same cached instance.
			Flag autoReplacementFlag = this.appServerCache.getAutoFlag(4);
			for (Iterator it = flags.iterator(); it.hasNext();) {
				UniqueItemFlag crtFlag = (UniqueItemFlag) it.next();
				// The flag list is scanned before storeAll so the decision uses the flags as the
				// caller marked them. Only a flag with db state 'D' that equals the automatic flag
				// from getAutoFlag(4) triggers the work order clean-up further down.
				if (crtFlag.getDbFlag() == 'D' && crtFlag.equals(autoReplacementFlag))
					shouldDeleteReplacementAutomaticFlag = true;
			}
		}

		// The flags are stored first. The replacement work order is then cleared only when the
		// automatic replacement flag was among the deletions found above.
		this.pdUniqueItemFlag.storeAll(uniqueItemID, flags);

		if (removeWorkOrder)
			if (shouldDeleteReplacementAutomaticFlag) {

				// A return of -1 means no work order line was cleared, so no work order status is
				// changed. Otherwise the line's WORKORDER_ID is looked up and that work order is
				// set to cancelled.
				long workOrderLineID = this.pdUniqueItem.clearReplacementWorkOrder(uniqueItemID);
				if (workOrderLineID != -1) {
					long workOrderID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "WORKORDER_ID",
							Long.valueOf(workOrderLineID));
					this.pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID);
				}

			}

		// The planned delivery date is cleared independently of the flag and work order handling.
		if (clearDeliveryDate)
			this.pdUniqueItem.clearPlannedDeliveryDate(uniqueItemID);

	}
    
    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueItem(List<UniqueItemNonPool> uniqueItems,
            List<UniqueItemFlag> flags) throws ServerArchipelException {
        // Each item gets only the given flags it does not already carry; existing flags are
        // neither removed nor changed.
        for (UniqueItemNonPool ui : uniqueItems) {
            List<UniqueItemFlag> uifList=ui.getAllUniqueItemFlags();
            // A fresh copy per item, because matching flags are removed from it; removing from the
            // shared list would drop flags for the following items.
            List<UniqueItemFlag> flagCopy=new ArrayList<UniqueItemFlag>(flags.size());
            flagCopy.addAll(flags);
            for(UniqueItemFlag uif:uifList) {
                Iterator<UniqueItemFlag> itFlags=flagCopy.iterator();
                while (itFlags.hasNext()) {
                    UniqueItemFlag uif1=itFlags.next();
                    // Flags are matched by ID only, so a flag the item already has is never stored
                    // twice; duplicates inside the given list itself are not filtered.
                    if(uif.getID()==uif1.getID())
                        itFlags.remove();
                }
            }
            // Skips the store call when the item already has every given flag, including when the
            // given list is empty.
            if(!flagCopy.isEmpty())
                pdUniqueItemFlag.storeAll(ui.getID(), flagCopy);
        }
    }

    /**
     * A missing item is reported as false rather than an exception; other failures of the lookup
     * still propagate.
     */
    public boolean existsUniqueItem(long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        try {
            getScanProcedures().getUniqueItemByIDCode(businessUnitID, IDCode,
                    checkRag, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            return true;
        } catch (NoDataFoundException ex) {
            return false;
        }
    }
    
    /**
     * Returns the status code text of the item, or null when no item matches the ID code in this
     * business unit.
     */
    public String getUniqueItemStatusWhenScanning(long businessUnitID, String idCode) throws ServerArchipelException {
        try {
            UniqueItem ui=getScanProcedures().getUniqueItemByIDCode(businessUnitID, idCode, 
                    false,databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
           return (String)HelperService.getObjectByCode("STATUS", "CODE",1, new String[]{"STATUS_ID"}, new Object[]{ui.getStatus().getID()});
        } catch (NoDataFoundException ex) {
            return null;
        }
    }
    
    public void setIsInscanDate(boolean isInscanDate) throws ServerArchipelException {
        getScanProcedures().setIsInscanDate(isInscanDate);
    }
    
    /**
     * Returns the unique item information necessary to process the given scan
     * type for the unique item identified by <b>IDCode</b>. If the scan isn't
     * valid, a ScanException is thrown.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanlDate)
            throws ServerArchipelException, ScanException {
        // -1 is passed for the pool distribution point, cleanroom batch, pick list and delivery
        // load, as "not given".
        return getUniqueItemInfoForScan(-1, -1, IDCode, scanType, inscanlDate, -1,-1);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(long dpForPool, long cleanRoomBatchId, String IDCode, int scanType,
            long scanDate,long pickListID, long deliveryLoadID) throws ServerArchipelException, ScanException {
        Date scanDate1 = ABSDateUtils.fromLongToDate(scanDate);
        ScanProcedures sp = getScanProcedures();
        // Scan type 1 overrides the inscan date and 54 the lot delivery date; any other type uses
        // whatever dates ScanProcedures already holds.
        if (scanType == 1) {
            sp.setInscanDate(scanDate1);
        } else if (scanType == 54){
            sp.setLotDeliveryDate(scanDate1);
        }
        try {
            return sp.getUniqueItemInfoForScan(IDCode, scanType, pickListID, -1, null,
                    false,dpForPool, cleanRoomBatchId, deliveryLoadID);
        } finally {
            // Runs on success and on exception, so an inscan or lot delivery date set for this
            // call never leaks into later calls that share these ScanProcedures; both are reset to
            // the current time, not to their previous values.
            sp.setInscanDate(new Date(System.currentTimeMillis()));
            sp.setLotDeliveryDate(new Date(System.currentTimeMillis()));
        }
    }
    
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemInfoForScan(IDCode, scanType);
    }
    
    /**
     * Return the unique item.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType)
            throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(),
                scanType);
    }
    
    /**
     * Return the unique item.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType, String dialogCode)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, 
                                            getSession().getCurrentBusinessUnit().getID(),
                                              scanType, dialogCode);
    }
    
    
    /**
     * Return the unique item.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanType)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, businessUnitID, scanType);
    }

    /**
     * Updates the unique item and its stock information.
     *
     * @param uniqueItem Unique item to be updated
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem)
            throws ServerArchipelException {
        scanService.updateUniqueItemAndStockInfo(uniqueItem);
    }

    public List<RepairHistory> getAllRepairHistoriesForTsServiceRegistration(
			long customerId, long distributionPointId, long dateL,
			long uniqueItemId) throws ServerArchipelException {
    	Date date	= ABSDateUtils.fromLongToDate(dateL);
    	return pdRepairHistory.getAllRepairHistoriesForTsServiceRegistration(customerId, distributionPointId, date, uniqueItemId);
	}
    
    @AbsTransactional(doCommit = true)
    public void updateRepairHistoriesForTsServiceRegistration(
			List<RepairHistory> repairHistories) throws ServerArchipelException {
    	// A null or empty list is a no-op.
    	if (repairHistories==null || repairHistories.isEmpty())
    		return;
    	Iterator<RepairHistory> it = repairHistories.iterator();
    	RepairHistory rh = null;
    	while (it.hasNext()) {
    		rh = it.next();
			// Only 'I' creates and 'U' stores; any other flag leaves the history untouched. The ID
			// from create is written back so the caller's object matches its new row.
			switch (rh.getDbFlag()) {
			case 'I':
				rh.setID(pdRepairHistory.create(rh));
				break;
			case 'U':
				pdRepairHistory.store(rh);
				break;
			}
    	}
	}
    
    public List<Double> calculateResidualValueActualWeeksInUse (ResidualValueScheme rvs, 
            UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, 
            boolean loadResidualValueHistory) throws ServerArchipelException {
        return getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, 
                replacementPrice, rvh, loadResidualValueHistory);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public List<PrintQueue> processScan(long uiID,
            List scanFlags,
            int scantype,
            boolean accept,
            String cleanroomBatchNumber,
            long inscanlDate,
            long qualityTestType_ID,long pickListID,
            long outscanDate,long outgoingRouteID,
            long outgoingRouteDate,  long outgoingStopId,
            CleanroomBatch cleanroomBatch,
            String container,double productWeight,
            long sterilizationDate,
            long dpForPool, long deliveryLoadID
            ) throws ServerArchipelException, ScanException {
        return scanService.processScanWithinTrans(uiID, scanFlags, scantype,
                accept, cleanroomBatchNumber, inscanlDate, qualityTestType_ID,
                pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, 
                outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate,
                dpForPool, deliveryLoadID);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public List<PrintQueue> processScanAndTubSortingForInscan(long uiID,
            List scanFlags, int scantype, boolean accept,
            String cleanroomBatchNumber, long inscanlDate,
            long qualityTestTypeID, long pickListID, long outscanDate,
            long outgoingRouteID, long outgoingRouteDate, long outgoingStopId,
            CleanroomBatch cleanroomBatch, String container,
            double productWeight, long sterilizationDate, 
            long dpForPool, long deliveryLoadID,
            SortTub sortTub
            ) throws ServerArchipelException, ScanException {
        List<PrintQueue> list = scanService.processScanWithinTrans(uiID, scanFlags, scantype,
                accept, cleanroomBatchNumber, inscanlDate, qualityTestTypeID,
                pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, 
                outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate,
                dpForPool, deliveryLoadID
                );

        // The sort tub is updated only after the scan itself succeeded, only with the tub sorting
        // module, a given tub and an accepted scan; a rejected scan leaves the tub unchanged.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.TUBSORTING) && sortTub != null && accept == true) {
            getBean(SortTubUpdaterForProcessScan.class).
                    updateSortTub(uiID, sortTub, productWeight); 
        }
        return list;
    }    
    
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processCleanroomPackoutScan(UniqueItem uniqueItem,
            List scanFlags, boolean accept, String batchNumber)
            throws ServerArchipelException, ScanException {
        scanService.processCleanroomPackoutScanWithinTrans(uniqueItem, scanFlags,
                accept, batchNumber);
    }
    
    @AbsTransactional(doCommit = true)
    public void createCancelPackoutScan(UniqueItem uniqueItem, String batchNumber)
            throws ServerArchipelException {
        // A scan with 0L is recorded for the item and tagged with the batch number; the item
        // itself is not changed here.
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
        scan.setBatchnumber(batchNumber);
        pdScan.create(scan);
    }

    public UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {
        return pdUniqueItem.getRouteInfo(uisi);
    }


    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processRepairScan(long uiID, List scanFlags, List<RepairHistory> repairs,
          boolean accept,int scanType) throws ServerArchipelException, ScanException {
        int ret = 0;
        UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
        // The outscan sort batch is undone before the repair scan is processed, and its result is
        // what this method returns, not anything from the repair step. The value 3 is passed only
        // when the no-delivery-reasons module is active, else 0.
        ret = getScanProcedures().undoOutscanSortBatch(ui.getPrimaryID(), null, 
           false, 
          (scanService.hasModuleNoDeliveryReasons()?3:0), false, scanType,null);
        getScanProcedures().processRepairScan(uiID, scanFlags, repairs, accept, 
                                            false,
                                            true
                        );
        return ret;
    }
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processGarmentScanForCRBL(CleanRoomBoxLocation crbl, long uiID, List scanFlags, boolean accept,
            long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) 
            throws ServerArchipelException, ScanException {
        long pnlID=-1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);
        Map<Long, List<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, 2L, true, null, null, null, null, pnID);
        
        // the last key of the result is the packing note line ID
        Iterator iter=hm.entrySet().iterator();
        while(iter.hasNext()){
            // The loop keeps only the last entry's key, so pnlID stays -1 when the map is empty;
            // the result is the packing note line ID only if the map iterates in insertion order
            // and that ID was put last.
            Map.Entry<Long, ArrayList> entry =(Map.Entry<Long, ArrayList>)iter.next();
            pnlID=entry.getKey();
        }

        // Assign the container ID to the delivery scan of this unique item on the packing note
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        // Only the first matching delivery scan gets the container ID; any further matches for the
        // same item, packing note and product keep their batch number.
        List<DeliveryScan> delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = delScans.get(0);
            //Update the last delivery scan with the container ID.
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            // Update the DeliveryScan in the db
            pdDeliveryScan.store(ds);
        }
        // If PackingNoteContainer for this PackingNote/Container does not exist - create it
        // with the next sequence number for PackingNote
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteContainer
            PackingNoteContainer pnc = new PackingNoteContainer();
            // Set PACKINGNOTE_ID
            pnc.setPackingNoteID(pnID);
            // Get new sequence number for PackingNoteContainer
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            // Set CONTAINER_ID
            pnc.setContainer(crbl.getContainer());
            // Set TAREWEIGHT, GROSSWEIGHT etc.
            pnc.setTareWeight(0.);
            pnc.setGrossWeight(0.);
            pnc.setSoilPortion(0.);
            pnc.setWeightDecimals(0);
            // time fields initialization
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            // Create PackingNoteContainer
            pdPackingNoteContainer.create(pnc);
        }
        // If PackingNoteBox for this PackingNote/Container does not exist - create it
        // with the next box number
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteBox
            PackingNoteBox pnb = new PackingNoteBox();
            // Set PACKINGNOTE_ID
            pnb.setPackingNote(new PackingNote(pnID));
            // Set next available box number for PackingNote
            pnb.setBoxNumber(pdPackingNoteBox.getNextAvailableBoxNrForPackingNote(pnID));
            // Create PackingNoteBox
            pdPackingNoteBox.create(pnb);
        }
        // Update the box quantity for this product and size
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), 
                uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        
        // The box location is bound to a product and packing note only on its first scan; an ID
        // above 0 means it already has a row and is stored, otherwise it is created.
        if(crbl.getProduct() == null){
            crbl.setProduct(uip.getProduct());
            crbl.setPackingNote(new PackingNote(pnID));
        	if (crbl.getID() > 0) {
        	    pdCleanRoomBoxLocation.store(crbl);
        	} else {
        	    pdCleanRoomBoxLocation.create(crbl);
        	}
        }
        return pnlID;
    }
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processOutScanOnDeliveryNoteForCRBLORPack(CleanRoomBoxLocation crbl, long uiID, List scanFlags, boolean accept,
            long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) 
            throws ServerArchipelException, ScanException {
        long pnlID=-1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);

        // Unlike processGarmentScanForCRBL, this uses the shorter overload and never binds the box
        // location to a product or packing note.
        Map<Long, List<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, pnID);
        
        // the last key of the result is the packing note line ID
        Iterator iter=hm.entrySet().iterator();
        // The loop keeps only the last entry's key, so pnlID stays -1 when the map is empty; as in
        // processGarmentScanForCRBL, this relies on the map's iteration order putting the packing
        // note line ID last.
        while(iter.hasNext()){
            @SuppressWarnings("unchecked")
            Map.Entry<Long, ArrayList<PrintQueue>> entry =(Map.Entry<Long, ArrayList<PrintQueue>>)iter.next();
            pnlID=entry.getKey();
        }

        // Assign the container ID to the delivery scan of this unique item on the packing note
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        List<DeliveryScan> delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = delScans.get(0);
            //Update the last delivery scan with the container ID.
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            // Update the DeliveryScan in the db
            pdDeliveryScan.store(ds);
        }
        // If PackingNoteContainer for this PackingNote/Container does not exist - create it
        // with the next sequence number for PackingNote
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteContainer
            PackingNoteContainer pnc = new PackingNoteContainer();
            // Set PACKINGNOTE_ID
            pnc.setPackingNoteID(pnID);
            // Get new sequence number for PackingNoteContainer
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            // Set CONTAINER_ID
            pnc.setContainer(crbl.getContainer());
            // Set TAREWEIGHT, GROSSWEIGHT etc.
            pnc.setTareWeight(0.);
            pnc.setGrossWeight(0.);
            pnc.setSoilPortion(0.);
            pnc.setWeightDecimals(0);
            // time fields initialization
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            // Create PackingNoteContainer
            pdPackingNoteContainer.create(pnc);
        }
        // If PackingNoteBox for this PackingNote/Container does not exist - create it
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteBox
            PackingNoteBox pnb = new PackingNoteBox();
            // Set PACKINGNOTE_ID
            pnb.setPackingNote(new PackingNote(pnID));
            // Box number is the container's primary ID
            pnb.setBoxNumber(Integer.parseInt(crbl.getContainer().getPrimaryID()));
            pnb.setContainer(crbl.getContainer());
            // Create PackingNoteBox
            pdPackingNoteBox.create(pnb);
        }
        // Update the box quantity for this product and size
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), 
                uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        return pnlID;
    }
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public Map<Long, List<PrintQueue>> processOutScanOnDeliveryNote(long uiID, List scanFlags,
            boolean accept, long customerID, PackingNoteLine pnl,
            boolean statusChanged, long pnID, boolean setPutUpType)
            throws ServerArchipelException, ScanException {

        // 2L and true are passed as fixed values, the same as in processGarmentScanForCRBL, with
        // the put-up type setting left to the caller.
        return getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, 
                                                             customerID, pnl, statusChanged, 
                                                             2L,
                                                             true, null, null, null, null,
                                                             pnID, setPutUpType);
    }
    
    /**
     * Return list of flag options that will be shown per dialog
     * @param scanType
     */
    public List<FlagOptions> getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
      return getScanProcedures().getShowFlagsPerDialog(scanType);
    }
    
    /**
     * Return list of every sound to be played per scan flag for given dialog
     * @param scantype
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public List<Sound> getFlagSoundsForDialog(int scantype) throws ServerArchipelException {
        return getScanProcedures().getFlagSoundsForDialog(scantype);
    }    
    
    /**
     * Check whether secondary ID code is configured
     * @param packageType
     * @param sc
     */
    public boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueIdConfiguration.isSecondaryIdCodeConfigured(packageType, sc);
    }
    
    @AbsTransactional(doCommit = true)
    public String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {
        return Main.getBean(ChangeIDCodeProcess.class).changeIDCode(uniqueItem, newIDCode, isPrimary, isGenerate);
    }
       
    /**
     * Generate unique ID code for specified package type.
     * @param packageType
     */
    public String generateIdCode(int packageType)  throws ServerArchipelException {
        return scanService.generateIdCode(packageType);
    }
      
     public String generateContainerIdCode(int packageType) throws ServerArchipelException {
        return scanService.generateContainerIdCode(packageType);
    }

     public List<String> generateContainerIdCodeArray(int packageType, int noOfContainers) throws ServerArchipelException {
        return scanService.generateContainerIdCodeArray(packageType, noOfContainers);
  }       

    @Override
    public String generateIdCode(int packageType, String businessUnitCode) throws ServerArchipelException {
        return scanService.generateIdCode(packageType, businessUnitCode);
    }

    @Override
    public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException {
        return scanService.getConfiguredLabelPrinter(labelLayoutID, workStationID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public String addSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
        newIDCode = generateSecondaryID(uniqueItem, newIDCode, isGenerate);
        pdUniqueItem.addSecondaryID(uniqueItem.getID(), newIDCode, uniqueItem.getPrimaryID());
        return newIDCode;
    }

    /**
     * When isGenerate is false the given code is returned unchanged. Otherwise the item's own
     * business unit, if set, overrides the session business unit for the new code.
     */
    public String generateSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {

        String secID = newIDCode;

        if (isGenerate) {

            String bucode = getSession().getCurrentBusinessUnit().getCode();
            long buID = getSession().getCurrentBusinessUnit().getID();

            if (uniqueItem.getBusinessUnit() != null) {

                // Loads code and details into the item's business unit object before they are
                // read.
                pdBusinessUnit.loadInfo(uniqueItem.getBusinessUnit());

                buID = uniqueItem.getBusinessUnit().getID();
                bucode = uniqueItem.getBusinessUnit().getCode();
            }

            secID = scanService.generateIdCodeBU(1, buID, bucode);
        }

        return secID;

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
        // The cache is updated before the store, so a failed store can leave the cache ahead of
        // the database.
        appServerCache.updateAutoFlag(automaticFlag);
        pdAutomaticFlag.store(automaticFlag);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public boolean shouldAdjustFlagOptionsForAutomaticFlag(AutomaticFlag obj) throws ServerArchipelException {
        return scanService.shouldAdjustFlagOptionsForAutomaticFlag(obj);
    }

    @Override
    public PersistentObject getAutomaticFlag(long id) throws ServerArchipelException {

        AutomaticFlag obj = new AutomaticFlag();
        obj.setID(id);
        pdAutomaticFlag.load(obj);

        return obj;
    }

    @Override
    public List<TransactionType> getAllTransactionTypes(SelectionCriteria sc) throws ServerArchipelException {

        return pdTransactionType.getCollection(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateTransactionType(TransactionType obj) throws ServerArchipelException {
        pdTransactionType.store(obj);

    }

    @Override
    public PersistentObject getTransactionType(long id) throws ServerArchipelException {

        TransactionType obj = new TransactionType();
        obj.setID(id);
        pdTransactionType.load(obj);

        return obj;

    }

    @Override
    public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
        return pdUniqueItem.getPrimaryOrSecondaryID(id, primary);
    }

    @Override
    public List<RepairHistory> getAllRepairHistorys(SelectionCriteria sc) throws ServerArchipelException {

        // Enables object caching for the transaction before the collection is read.
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdRepairHistory.getCollection(sc);
    }

    @Override
    public List<RepairHistory> getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long lrepairDate) throws ServerArchipelException {

        Date repairDate = ABSDateUtils.fromLongToDate(lrepairDate);

        return pdRepairHistory.getRepairsForUniqueItem(businessUnitID, uniqueItemID, repairDate);
    }

    @Override
    public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException {

        return pdRepairType.getAllRepairTypesDefaultFor();
    }

    @Override
    public List<RepairType> getAllAutoAddRepairTypes(long uniqueItemID) throws ServerArchipelException {
        // -1 is passed when the session has no current business unit.
        return pdRepairType.getAllAutoAddRepairTypes(uniqueItemID, getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1L);
    }

    @Override
    public List<RepairType> getAllRepairTypesForRepairPointer() throws ServerArchipelException {

        return pdRepairType.getCollectionForRepairPointer(getSession().getCurrentBusinessUnit().getID());
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public PersistentObject getUniqueItemInforForScansAndCounts(String IDCode, long processingBusinessUnitId, long internalBusinessUnitId) throws ScanException, ServerArchipelException {

        DTOUniqueItemInfoForScansAndCounts dto = null;

        String msg = "";

        Plant plant = getSession().getCurrentBusinessUnit().getPlant();
        boolean isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.INTERNALCALC);
        // Without the internal-calculation module for the plant, -1 disables filtering on the
        // internal business unit.
        long internalBUID = internalBusinessUnitId;
        if (!hasInternalCalc) {
            internalBUID = -1l;
        }

        UniqueItem ui = null;
        boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
        try {
            // The current business unit is checked only when IDs are not unique across the
            // database and central stock is off.
            boolean checkForCurrentBU = !isOverAllUniqueGarmentID && !hasCentralStock;
            ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(processingBusinessUnitId, IDCode, false, isOverAllUniqueGarmentID, false, false, -1L, -1L,
                    internalBUID, hasCentralStock, checkForCurrentBU,
                    true, true, false, -1);
        } catch (NoDataFoundException e) {
            // An unknown ID code is not an error: the caller gets null.
            ui = null;
        }
        if (ui == null) {
            return null;
        }

        UniqueItemRoute uir = new UniqueItemRoute(ui.getID());
        // Any failure while loading route data leaves the item without a route, so the DTO falls
        // back to -1 and an empty route.
        try {
            pdUniqueItemRoute.loadInfo(uir, false);
            if (uir.getPlannedOutRoute() != null) {
                pdRoute.loadInfo(uir.getPlannedOutRoute());
            } else if (uir.getLastOutRoute() != null) {
                pdRoute.loadInfo(uir.getLastOutRoute());
            }
            ui.setUniqueItemRoute(uir);
        } catch (Exception e) {
            ui.setUniqueItemRoute(null);
        }

        dto = new DTOUniqueItemInfoForScansAndCounts();

        DeliveryPoint delPoint = null;
        DistributionPoint dip = null;
        Customer cust = null;

        // Pool flag 0 means the item is still in stock, which aborts the lookup with a
        // ServerArchipelException, not a ScanException.
        if (ui.getPoolItem() == (byte) 0) {

            ABSResourceBundle bundle = getResourceBundle("PersistenceDelegateMessages_Res");
            String message = bundle.getString("msgItemStillStock");
            throw new ServerArchipelException(message);
        }

        // Non-pool items take delivery point, distribution point and customer from the wearer
        // employment; pool items from their distribution point or own customer.
        if (ui instanceof UniqueItemNonPool) {

            pdUniqueItemNonPool.loadDetails((UniqueItemNonPool) ui);
            WearerEmployment wEmp = ((UniqueItemNonPool) ui).getWearerEmployment();
            // Delivery point precedence: direct delivery point, then garment dispenser, then
            // locker.
            if (wEmp.getDeliveryPoint() != null) {
                delPoint = wEmp.getDeliveryPoint();

            } else if (wEmp.getGarmentDispenser() != null) {
                delPoint = wEmp.getGarmentDispenser().getDeliveryPoint();
            } else if (wEmp.getLocker() != null) {
                delPoint = wEmp.getLocker().getDeliveryPoint();
            }
            dip = wEmp.getDistributionPoint();
            cust = wEmp.getWearer().getCustomer();
        } else {
            pdUniqueItem.loadInfo(ui);

            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getDistributionPoint());
            }
            dip = ((UniqueItemPool) ui).getDistributionPoint();
            if (dip != null) {
                delPoint = dip.getDeliveryPoint();
                // These customer values are overwritten below from cust, which stays null on this
                // path, so the DTO ends with customer -1 for pool items with a distribution point.
                dto.setCustomerId(dip.getDepartment().getCustomer().getID());
                dto.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
            } else if(ui.getCustomer() != null){
                cust = pdCustomer.getCustomerMinimalInfo(ui.getCustomer().getID());
            }
        }

        // Only applies when a customer is known and the internal-calculation module is active; the
        // check uses the raw internal business unit passed in.
        if (hasInternalCalc && cust != null) {
            if (!pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(cust.getID(), processingBusinessUnitId, internalBusinessUnitId)) {

                throw new ScanException(getResourceBundle().getString("msgNoCustomerActivities"));
            }
        }

        dto.setDeliveryPointId(delPoint != null ? delPoint.getID() : -1);
        // Without a loaded distribution point, the ID stored on the item itself is used.
        dto.setDistributionPointId(dip == null ? ui.getDistributionPointID() : dip.getID());
        dto.setDepartmentId(dip == null || dip.getDepartment() == null ? -1 : dip.getDepartment().getID());

        if (cust == null) {
            dto.setCustomerId(-1);
            dto.setCustomerNumber(-1);
            dto.setCustomerName(null);
        } else {
            dto.setCustomerId(cust.getID());
            dto.setCustomerNumber(cust.getNumber());
            dto.setCustomerName(cust.getName());
        }

        // A planned outgoing route takes precedence over the last outgoing route, but only when a
        // planned date exists.
        if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutDate() != null) {

            if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                dto.setRouteId(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
                dto.setRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                dto.setRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());

            }
            dto.setRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());

        } else if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastOutRoute() != null) {

            dto.setRouteId(ui.getUniqueItemRoute().getLastOutRoute().getID());
            dto.setRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
            dto.setRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
            dto.setRouteDate(ui.getUniqueItemRoute().getLastOutDate());
        } else {
            dto.setRouteId(-1);
            dto.setRouteNumber(-1);
            dto.setRouteDescription("");
            dto.setRouteDate(null);
        }

        Date sysDate = new Date(System.currentTimeMillis());
        if (dto.getRouteDate() == null && dto.getCustomerId() > 0) {

            Date nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(
                  sysDate, dto.getCustomerId(), -1, 2, true, dto.getDeliveryPointId());
            dto.setRouteDate(nextDeliveryDate);
        }
        boolean existsActiveStopInRsc = false;

        // The stop lookup needs a positive route and customer and a known date; otherwise no
        // active stop is reported.
        if (dto.getRouteId() > 0 && dto.getRouteDate() != null && dto.getCustomerId() > 0) {
            existsActiveStopInRsc = pdStop.getActiveStop(dto.getRouteId(), dto.getRouteDate(), dto.getCustomerId(), dto.getDeliveryPointId()) > 0;
        }
        dto.setExistsActiveStopInRsc(existsActiveStopInRsc);

        if (dto.getRouteDate() != null) {
            int noDaysUserInstrScAndCount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "NODAYSUSERINSTRSCANDCOUNT");

            // The instruction is only added when the route date lies after today by more than the
            // configured number of days; a setting of 0 or less turns the check off.
            if (noDaysUserInstrScAndCount > 0 && ABSDateUtils.compareSQLDates(sysDate, dto.getRouteDate()) < 0) {
                int daysInBetween = ABSDateUtils.getNoDaysInBetween(sysDate, dto.getRouteDate());

                if (daysInBetween > noDaysUserInstrScAndCount) {
                    String code = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SCANANDCOUNTUSERINSTR");
                    // An empty setting only records a message; the lookup below still runs with
                    // the blank or null code.
                    if (code == null || "".equals(code.trim())) {
                        msg = "SCANANDCOUNTUSERINSTR " + getResourceBundle().getString("msgEmptySysSetting");
                        dto.setMessage(msg);
                    }

                    GeneralUserInstruction instr = pdGeneralUserInstruction.getGeneralUserInstructionsForCode(code, sysDate);
                    if (instr == null) {
                        msg = getResourceBundle().getString("msgNoActiveUserInstruction") + " " + code;
                        // The first message set wins: a message already on the DTO is never
                        // overwritten by a later one.
                        dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());

                    } else {
                        DescriptionObject dObj = instr.getInstruction(getSession().getCurrentLanguage());
                        msg = dObj == null ? null : dObj.getDescription();

                        // if the description does not exist in the language of the current session
                        // then try to retrieve it for another language
                        if (msg == null || "".equals(msg.trim())) {
                            // Fallback languages are tried in list order until one gives a
                            // non-blank description.
                            List<Language> additionalLanguages = pdLanguage.getAllLanguagesForCode("EN", "US");
                            if (additionalLanguages != null && !additionalLanguages.isEmpty()) {
                                Iterator<Language> it = additionalLanguages.iterator();
                                Language lang = null;

                                // Reset so the loop runs at least once even when the
                                // session-language description was blank rather than null.
                                msg = null;
                                while (it.hasNext() && (msg == null || "".equals(msg.trim()))) {
                                    lang = it.next();
                                    dObj = instr.getInstruction(lang);
                                    msg = dObj == null ? null : dObj.getDescription();
                                }
                            }
                        }
                        if (msg == null || "".equals(msg.trim())) {
                            msg = getResourceBundle().getString("msgEmptyUserInstruction") + " " + code;
                            dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());
                        }
                        dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());
                    }
                }
            }
        }

        // Without any instruction or setting message, msg is still the empty string, so the DTO
        // message is never left null.
        dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());
        return dto;

    }

    @Override
    public boolean existsActiveStopInRsc(long routeId, long dateL, long customerId, long deliveryPointId) throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(dateL);
        // Same rules as the active-stop check done while building scan info.
        if (routeId > 0 && date != null && customerId > 0) {
            return pdStop.getActiveStop(routeId, date, customerId, deliveryPointId) > 0;
        }
        return false;
    }

    @Override
    public List<Object> getExpectedUniqueItems(long ldateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSort, String batchNumber,
                                               long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID,
                                               int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException {

        Date dateOfNextDelivery = ABSDateUtils.fromLongToDate(ldateOfNextDelivery);
        return pdUniqueItemProcessor.getExpectedUniqueItems(dateOfNextDelivery, customerID, departmentID, routeID, showAllInOutscanSort,
                batchNumber, processingBusinessUnitID, processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID, plantDepartmentSelection,isGarmentBatchSort);
    }

    @Override
    public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {

        Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
        return pdUniqueItemFlag.getCountForUniqueItemsFlag(bPutFlag, flag, flagRemark, flagDate, filter);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {

        Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
        Main.getBean(FlagsProcessor.class).putUniqueItemsFlag(pl, bPutFlag, flag, flagRemark, flagDate, filter);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public PersistentObject getUniqueItemForReturnToStock(String idCodeStr) throws ServerArchipelException, ScanException {

        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStock(idCodeStr);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public PersistentObject getUniqueItemDetailsForReturnToStock(long id, String primaryId) throws ServerArchipelException, ScanException {

        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemDetails(id, primaryId);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void returnToStockUniqueItem(ReturnToStockUIPO dto, int oochOrigin) throws ServerArchipelException {
        getScanProcedures().returnToStockUniqueItem(dto, oochOrigin);
    }

    @Override
    public void returnToStockUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList) throws ServerArchipelException {

        // The list is not wrapped in one transaction: items already processed stay committed if a
        // later one fails.
        for (DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList) {
            UniqueItem ui = uniqueitemDTO.getUniqueItem();
            ui.getUniqueItemFixedInfo().setStockRoomLocation(uniqueitemDTO.getStandardLocation());
            // Emblems are cleared before the record is built from the DTO.
            ui.setAllEmblems(null);

            // each item goes through the proxy so it is committed in its own transaction
            runThroughProxy(this).returnToStockUniqueItem(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1L, 2, false), 2);
        }
    }

    @Override
    public void ragUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList, RagReason ragReason) throws ServerArchipelException {
        // The flag ID for event type 43 is looked up once for the whole batch.
        long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);

        for (DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList) {
            UniqueItem ui = uniqueitemDTO.getUniqueItem();
            ui.setAllEmblems(null);

            // Status code "20" selects mode 3, any other status mode 4; the last argument is true
            // for items not owned by the customer.
            runThroughProxy(this).ragUniqueItemInBatchRemoveDuplicateFlag(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1L, ui.getStatus().getCode().equals("20") ?
                    3 : 4, !ui.isCustomerOwned()), ragReason, flagIDForDuplicate);
        }
    }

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
		StockReservationPerGrade srg = pdStockReservationPerGrade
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

    @AbsTransactional(doCommit = true)
    public List<IPrintQueue> issueNonPoolItemFromStock(long ldeliveryDate, long routeID, long wearerInventoryID,
            long processBusinessUnitID, boolean issueUnique, long reasonCodeID, long reqQualityGradeID,
            long qualityGradeID, int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
            boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
            boolean fromUniqueStock, List<Integer> typeOfStock, String idCode, int quantity,
            List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems, long codeLabelLayoutID,
            long nameLabelLayoutID, List<StockReservationPerGrade> stockReservations, boolean issueAsLeaseItem,
            double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
            SubstituteProduct substProduct, SubstituteSize substSize, boolean updateUniqueItemsProductSize,
            boolean calledFromDirectIssue, List<UniqueItemFlag> uiFlagMissingModifications, long wearerEmploymentID,
            long customerID, long plpcID, long stopID, TwoNumbersDTO dtoPhaseInQty, String secondaryID)
            throws ServerArchipelException {

        List<IPrintQueue> valuesToReturn = new ArrayList<IPrintQueue>();

        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
        Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
        Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
        Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);

        UniqueItemNonPool uniqueItem = null;

        SizeDefinition unfinishedSDef = null;
        boolean fromModifiedStock = false;
        boolean oldCustomerOwned = false;
        Customer oldCustomerRelated = null;
        Product oldProduct = null;

        int wearerGarmentBudgetValue = -1;
        // The budget is checked only when employment, customer and plpcID are all positive;
        // otherwise -1 is kept and passed to the budget update at the end. The requested count
        // mirrors the quantity rule below: 1 when an ID code is given, otherwise quantity.
        if (wearerEmploymentID > 0 && customerID > 0 && plpcID > 0) {
            wearerGarmentBudgetValue = scanService.validateWearerGarmentBudget(wearerEmploymentID, customerID, plpcID,
                    idCode != null && !"".equals(idCode) ? 1 : quantity);
        }

        WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
        // The wearer inventory row is locked before it is read. The quantity and date changes made
        // after the loop are then written back by storeInfo without a concurrent issue overwriting
        // them.
        pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
        pdWearerInventory.loadInfo(wearerInventory);
        pdProduct.loadInfo(wearerInventory.getProduct());
        pdWearerEmployment.loadRelatedInfo(wearerInventory.getWearerEmployment());

        Supplier supplier = null;
        if (scanService.hasAdvancedPurchasing()) {
            supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
        }
        if (supplier == null) {
            supplier = pdProduct.getSupplierInfo(wearerInventory.getProduct().getID());
        }

        BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
        Route route = null;
        if (routeID != -1) {
            route = new Route(routeID);
        }
        if (route != null) {
            pdRoute.loadInfo(route);
        }
        ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        Customer relatedCustomer = null;
        if (customerRelated) {
            relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer().getRelatedCustomer();
        }

        QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
        // A substitute size that carries its own grade overrides the grade passed in. Every issue
        // in the loop then uses that grade. This reads substSize whenever substProduct is set, so
        // the two are expected to come together.
        if (substProduct != null && substSize.getQualityGrade() != null) {
            qualityGrade = substSize.getQualityGrade();
        }
        QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
        List<QualityGrade> cachedQG = new ArrayList<QualityGrade>();

        long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
        long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);

        long oldQualityGradeID = -1;
        StockRoomLocation oldSrl = null;
        ScanProcedures scanProcedures = getScanProcedures();

        // An ID code means exactly one specific item is issued, so quantity is forced to 1
        // whatever the caller passed. This must happen before the array and loop below are sized,
        // because the stock, budget and history updates after the loop all count with this value.
        if (idCode != null && !("").equals(idCode)) {
            quantity = 1;
        }

        // Slots are filled only when new unique items are created (issueUnique without
        // fromUniqueStock). The per-item issue history loop further down reads this array only in
        // that same case, so every slot it touches is set.
        UniqueItemNonPool[] uinpGenerated = new UniqueItemNonPool[quantity];
        for (int i = 0; i < quantity; i++) {

            // Each issued item takes its own garment sequence number, even in the non-unique
            // branch.
            int garmSeqNo = scanService.getNextSequenceWearerInventory(wearerInventory.getID());

            if (issueUnique) {
                if (fromUniqueStock) {
                    uniqueItem = (UniqueItemNonPool) scanService.getUniqueItemForIssue(idCode);
                    // An item stocked under a temporary ID takes the scanned code as its primary
                    // ID and stops being temporary.
                    if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
                        uniqueItem.setPrimaryID(idCode);
                        uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
                    }
                    // The item's pre-issue grade, location, ownership, related customer, size and
                    // product are kept here. The passive stock update after the loop needs the
                    // state the item had in stock, not the state after issue.
                    oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
                    oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
                    oldCustomerOwned = uniqueItem.isCustomerOwned();
                    oldCustomerRelated = uniqueItem.getRelatedCustomer();
                    unfinishedSDef = uniqueItem.getSizeDefinition();
                    oldProduct = uniqueItem.getProduct();

                    List<UniqueItemModification> modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
                    if (modificatons != null && !modificatons.isEmpty()) {
                        Iterator<UniqueItemModification> it = modificatons.iterator();
                        // The scan stops at the first modification that is not stock with a
                        // standard size. One such modification marks the item as coming from
                        // modified stock.
                        while (it.hasNext() && !fromModifiedStock) {
                            Modification m = it.next();
                            if (m != null && !m.isStockWithStandardSize()) {
                                fromModifiedStock = true;
                            }
                        }
                    }
                } else {
                    uniqueItem = new UniqueItemNonPool();
                    if (idCode != null && !("").equals(idCode)) {
                        uniqueItem.setPrimaryID(idCode);
                    } else {
                        uniqueItem.setPrimaryID(scanService.generateIdCode(1));
                    }

                    // The generated or scanned primary ID is copied to the secondary ID only when
                    // the business unit is configured for it. An explicit secondaryID below still
                    // overrides it.
                    if (scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
                        uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
                    }

                    uinpGenerated[i] = uniqueItem;
                }
                if (secondaryID != null) {
                    uniqueItem.setSecondaryID(secondaryID);

                }

                // typeOfStock must hold at least quantity entries. Type 3 means the item comes
                // from customer-owned stock.
                int stockType = typeOfStock.get(i);
                boolean fromCustomerOwnedStock = stockType == 3;
                boolean issueCustomerOwned = itemWillBeSold || uniqueItem.isCustomerOwned() || fromCustomerOwnedStock;

                // Once set here, relatedCustomer stays set for the rest of the loop and for the
                // non-unique issue history. A later item in the same call therefore keeps the
                // wearer's customer even if that item is not customer owned.
                if (issueCustomerOwned && relatedCustomer == null) {
                    relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
                }

                valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(false, wearerInventory,
                        wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
                        wearerInventory.getFinishingMethod(), wearerInventory.getWearerEmployment(), -1L,
                        processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent, endDateFullRent,
                        reasonCode, flagStartDate, supplier, supplier != null ? supplier.getCurrency() : null,
                        relatedCustomer, itemWillBeSold, itemFreeOfCharge, qualityGrade, requestedGrade,
                        garmSeqNo, true, uniqueItem, modifications, emblems, codeLabelLayoutID,
                        nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, fromUniqueStock, issueAsLeaseItem,
                        replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, substProduct, substSize,
                        null, issueCustomerOwned, updateUniqueItemsProductSize, calledFromDirectIssue,
                        uiFlagMissingModifications,
                        0, stopID, dtoPhaseInQty, cachedQG));

                // Unless this is an outscan delivery, the item is outscanned at once. Its flags
                // are cleared and its last-out route and date are set to this delivery before
                // processOutScan runs.
                if (!outscanDelivery) {
                    uniqueItem.setAllUniqueItemFlags(null);

                    if (uniqueItem.getUniqueItemRoute() != null) {
                        uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                        uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
                    }

                    // Only a missing finishing method is filled in from the wearer inventory. An
                    // existing one is kept.
                    if (uniqueItem.getFinishingMethod() == null) {
                        uniqueItem.setFinishingMethod(wearerInventory.getFinishingMethod());
                    }

                    scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, -1, true, 0, null, false,
                            null, reasonCodeID, -1);
                }
            } else {
                valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory,
                        wearerInventory.getWearerEmployment(), startDateFullRent, flagStartDate, reasonCode,
                        itemFreeOfCharge, garmSeqNo, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID,
                        nameLabelPrinterID, putMissingFlag, missingFlagDate, substProduct, substSize,
                        0));
            }

        }

        if (!fromUniqueStock) {
            if (!issueUnique) {
                StockReservationPerGrade srg = null;
                if (stockReservations != null && !stockReservations.isEmpty()) {
                    StockReservationPerGrade srg1 = stockReservations.get(0);
                    // Only the first reservation is used. It is copied so that loading its info
                    // does not alter the caller's list, which is passed unchanged to the
                    // non-unique stock update later.
                    srg = (StockReservationPerGrade) srg1.makeCopy();

                    pdStockReservationPerGrade.loadInfo(srg);
                    pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
                }

                IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(),
                        processBusinessUnit, wearerInventory.getWearerEmployment().getWearer().getCustomer(),
                        relatedCustomer,
                        startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate,
                        itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
                        wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
                        wearerInventory.getWearerEmployment());
                // A single issue history covers the whole non-unique quantity, unlike the unique
                // branch, which writes one history per item.
                issueHistory.setQuantity(quantity);
                if (srg != null && srg.getStockDefinitionPerItem() != null) {
                    issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
                }

                // With a substitute, the history records the substitute as the issued product and
                // size. The wearer inventory's product and size are stored as the substitute
                // fields.
                if (substProduct != null) {
                    issueHistory.setProduct(substProduct.getProduct());
                    issueHistory.setSizeDefinition(substSize.getSize());
                    if (substSize.getQualityGrade() != null) {
                        issueHistory.setIssueGrade(substSize.getQualityGrade());
                    }
                    issueHistory.setSubstituteProduct(wearerInventory.getProduct());
                    issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
                }

                getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null,
                        wearerInventory.getWearerEmployment(), quantity);
                issueHistory.setWorkOrder(null);

                issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
                issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
                issueHistory.setStockRoomLocation(srg != null ? srg.getFirstLocation() : null);

                issueHistory.setFromNonUniqueStock(true);
                pdIssueHistory.create(issueHistory);

                Customer customerForEmblems = wearerInventory.getWearerEmployment().getWearer().getCustomer();
                scanProcedures.updateUIEmblems(emblems, null, wearerInventory.getProduct(), issueHistory,
                        customerForEmblems, wearerInventory.getWearerEmployment().getDistributionPoint(),
                        wearerInventory.getWearerEmployment(), reasonCode,
                        getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), quantity, 0);

                if (itemWillBeSold) {
                    WearerEmployment wearerEmployment = wearerInventory.getWearerEmployment();
                    Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();

                    scanProcedures.createGarmentSalesHistory(null, customer,
                            wearerEmployment.getDistributionPoint().getDepartment(),
                            wearerEmployment.getDistributionPoint(), wearerEmployment, wearerInventory.getProduct(),
                            wearerInventory.getSizeDefinition(), requestedGrade, customerRelated, quantity, 0,
                            srg != null && srg.getStockDefinitionPerItem() != null ? srg.getStockDefinitionPerItem().getStockRoom() : null, null, 0, reasonCode);
                }
            } else {
                // create 1 issue history for each unique item
                for (int i = 0; i < uinpGenerated.length; i++) {
                    StockReservationPerGrade srg = null;
                    if (stockReservations != null && !stockReservations.isEmpty()) {
                        StockReservationPerGrade srg1 = stockReservations.get(0);
                        srg = (StockReservationPerGrade) srg1.makeCopy();

                        pdStockReservationPerGrade.loadInfo(srg);
                        pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
                    }

                    // The "20" status check reads uniqueItem, which after the loop is the last
                    // item generated. The same date decision therefore applies to every history
                    // written here.
                    IssueHistory issueHistory = uinpGenerated[i].makeIssueHistory(getSession().toUserSession(),
                            uniqueItem.getStatus().getCode().equals("20") ? new Date(System.currentTimeMillis()) : null,
                            wearerInventory.getWearerEmployment().getWearer().getCustomer(), requestedGrade.getID(),
                            itemFreeOfCharge);

                    if (srg != null && srg.getStockDefinitionPerItem() != null) {
                        issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
                    }

                    if (substProduct != null) {
                        issueHistory.setProduct(substProduct.getProduct());
                        issueHistory.setSizeDefinition(substSize.getSize());
                        if (substSize.getQualityGrade() != null) {
                            issueHistory.setIssueGrade(substSize.getQualityGrade());
                        }
                        issueHistory.setSubstituteProduct(wearerInventory.getProduct());
                    }
                    // Unlike the non-unique branch, the substitute size definition is set even
                    // when there is no substitute product.
                    issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
                    getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit,
                            uniqueItem, wearerInventory.getWearerEmployment(), 0);

                    issueHistory.setWearerEmployment(wearerInventory.getWearerEmployment());
                    issueHistory.setDistributionPoint(wearerInventory.getWearerEmployment().getDistributionPoint());
                    if (issueHistory.getCustomer() != null) {
                        issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(),
                                issueHistory.getProduct().getID(), true, false));
                    }
                    issueHistory.setWorkOrder(null);

                    pdIssueHistory.create(issueHistory);

                    List<UniqueItemEmblem> processedEmblems = new ArrayList<UniqueItemEmblem>();
                    if (emblems != null) {
                        for (UniqueItemEmblem uie : emblems) {
                            UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
                            // Emblem quantities are split evenly across the items by integer
                            // division. For example, 5 emblems over quantity 2 gives 2 per item,
                            // and the remainder is not assigned.
                            uie1.setQuantity(uie.getQuantity() / quantity);
                            processedEmblems.add(uie1);
                        }
                    }

                    scanProcedures.updateUIEmblems(processedEmblems, uinpGenerated[i],
                            wearerInventory.getProduct(), issueHistory,
                            wearerInventory.getWearerEmployment().getWearer().getCustomer(),
                            wearerInventory.getWearerEmployment().getDistributionPoint(),
                            wearerInventory.getWearerEmployment(), reasonCode, issueHistory.getIssueStatus(), 1, 0);
                }
            }
        }

        // This runs before the counts are increased. An inventory that had nothing out gets today
        // as its active date, and an inactive date already in the past is moved up to today.
        if (wearerInventory.getFreeOfChargeQty() + wearerInventory.getCircInventory() == 0) {
            Date today = new Date(System.currentTimeMillis());
            wearerInventory.setDateActive(today);
            if (wearerInventory.getDateInActive().before(today)) {
                wearerInventory.setDateInActive(today);
            }
        }

        if (itemFreeOfCharge) {
            wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty() + quantity);
        } else {
            wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);
            if (wearerInventory.getWearerEmployment().getWearer().getCustomer().isSwingSuitDelivery()
                    && wearerInventory.getCircInventory() > wearerInventory.getMaxInventory() / 2
                    && wearerInventory.getSwingSuitStatus() != 2
                    && scanService.getBillingMethod(plpcID) == 1) {
                wearerInventory.setSwingSuitStatus((short) 1);
            }
        }

        // A single store persists both the date changes and the quantity changes on the locked
        // row.
        pdWearerInventory.storeInfo(wearerInventory);

        // Passive stock is updated against the wearer's own product only when no substitute is
        // used. With a substitute, the block below updates stock when the substitute product
        // records passive stock.
        if (wearerInventory.getProduct().isRecordPassiveStock() && substProduct == null) {
            if (fromUniqueStock) {
                // The location saved before the issue is put back on the item so that the stock
                // update sees where it was taken from.
                uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
                scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID,
                        oldCustomerOwned, oldCustomerRelated, reasonCodeID, oldProduct,
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
            } else {
                // oldCustomerOwned is only set in the unique-stock branch, so here it is always
                // false.
                scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned, reasonCodeID,
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
            }
        }

        if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
            if (fromUniqueStock) {
                uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
                scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID,
                        oldCustomerOwned, oldCustomerRelated, reasonCode.getID(), oldProduct,
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
            } else {
                scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned, reasonCode.getID(),
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
            }
        }

        // update the wearer garments budget
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
            // The budget is updated only when the module is enabled and the customer uses wearer
            // garment budgets.
            Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
            if (c.isWearerGarmentsBudget()) {

                // Only entries 1 and 2 of the actual budget are used, each cast to int. Today is
                // passed as both the start and end of the period.
                long[] wearerActBudget = new long[4];
                //get the wearer act budget
                wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID,
                        new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));

                // update the wearer budget
                pdWearerBudgetTransaction.updateBudgetForIssue(wearerEmploymentID, wearerInventory.getProduct().getID(),
                        -1, wearerGarmentBudgetValue, (int) wearerActBudget[1], (int) wearerActBudget[2], quantity,
                        issueUnique);

            }
        }

        return valuesToReturn;
    }

    /**
     * Runs in a committing transaction, so every row locked and written below is committed or
     * rolled back as one unit. Returns the per-item results from the scan procedures, with the new
     * work order status ID always inserted at index 0.
     */
    @AbsTransactional(doCommit = true)
    public List<Object> issueNonPoolItemDirectWO(long ldeliveryDate, long routeID,
            long wearerInventoryID, long workOrderLineID, long workOrderID,
            long wearerEmploymentID, long processBusinessUnitID,
            boolean issueUnique, long reasonCodeID,
            long reqQualityGradeID, long qualityGradeID, int startRentFrom,
            long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
            boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated,
            boolean outscanDelivery, String idCode, int quantity, List<UniqueItemModification> modifications,
            List<UniqueItemEmblem> emblems, long codeLabelLayoutID, long nameLabelLayoutID,
            boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice,
            boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
            SubstituteProduct substProduct, SubstituteSize substSize,
            List<StockReservationPerGrade> reservations, boolean issueSubstitutionFromStock,
            long uniqueItemToBeReplacedId, List<UniqueItemFlag> uiFlagMissingModifications, int optionSelected,
            long pickListId, long pickListLineOriginId, String secondaryIDCode, long stopID, TwoNumbersDTO dtoPhaseInQty,
            String referenceImmediateIssue) throws ServerArchipelException {

        List<Object> valuesToReturn = new ArrayList<>();
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
        Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
        Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
        Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);

        UniqueItemNonPool uniqueItem = null;
        // Picklist bookkeeping at the end happens only when both the picklist ID and the origin
        // line ID are positive.
        boolean fromPLBasedIssue = (pickListId > 0 && pickListLineOriginId > 0);

        WorkOrder workOrder = new WorkOrder(workOrderID);
        pdWorkOrder.loadInfo(workOrder);

        long statusID = workOrder.getStatus().getID();

        // A cancelled or completed work order refuses the whole issue before any row is locked or
        // written. Status codes are looked up per session locale through the cache.
        if (statusID == appServerCache.getStatusID("WO", "40",
                getSession().getLocale())) {
            throw new ServerArchipelException("Work order was set to cancelled!",
                    "Work order was set to cancelled!");
        }

        if (statusID == appServerCache.getStatusID("WO", "30",
                getSession().getLocale())) {
            throw new ServerArchipelException("Work order was set to completed!",
                    "Work order was set to completed!");
        }

        WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
        WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);

        WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);

        // The wearer inventory and work order line rows are locked before their info is loaded.
        // The quantities read from them and written back later therefore cannot be changed by a
        // concurrent issue in between.
        pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
        pdWearerInventory.loadInfo(wearerInventory);
        pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
        pdWorkOrderLine.loadInfo(workOrderLine);

        // Attach the already loaded work order so that later reads of the request date, customer
        // and wearer employment through the line use it.
        workOrderLine.setWorkOrder(workOrder);

        pdWearerEmployment.loadRelatedInfo(wearerEmployment);

        scanService.updateMbyoChargeAfterDate(workOrderID, workOrderLine);

        // Purchase order rows are only loaded and locked when issuing from a purchase order
        // receipt. Receive history and stock updates below dereference them only under the same
        // flag.
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
            pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
            pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());

            pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
            pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
        }

        Supplier supplier = null;
        // With advanced purchasing the business unit's default supplier wins. The product's own
        // supplier is the fallback, also when advanced purchasing returns none.
        if (scanService.hasAdvancedPurchasing()) {
            supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
        }
        if (supplier == null) {
            supplier = pdProduct.getSupplierInfo(workOrderLine.getProduct().getID());
        }

        BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
        Route route = null;

        // A route ID of -1 means no route. The null route is then passed on and set as the last
        // out route.
        if (routeID != -1) {
            route = new Route(routeID);
        }

        ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        pdReasonCode.loadInfo(reasonCode);

        Customer relatedCustomer = null;
        // When the issue is not customer related, relatedCustomer stays null here. The unique
        // branch may still set it to the wearer's customer for customer-owned or sold items.
        if (customerRelated) {
            relatedCustomer = wearerEmployment.getWearer().getCustomer().getRelatedCustomer();
        }

        QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
        QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
        List cachedQG = new ArrayList();

        Date today = new Date(System.currentTimeMillis());
        boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
        int determineStartRent = 0;
        // A missing or unreadable DETERMINESTARTRENT setting is only logged and treated as 0. With
        // 0, the work order start rent date is stored below.
        try {
            determineStartRent = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            determineStartRent = 0;
        }
        long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
        long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);

        // The reference is only kept for purchase orders of order type 0
        if (workOrderLine.getPurchaseOrderLine() == null || workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null || workOrderLine
                .getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
            referenceImmediateIssue = null;
        }

        // A scanned ID code identifies exactly one item, so the requested quantity is forced to 1.
        // Every quantity-based update below then counts one.
        if (idCode != null && !"".equals(idCode)) {
            quantity = 1;
        }

        BusinessUnit processBU = null;
        // The process business unit is only looked up when an ID code has to be generated and the
        // work order has a customer. Otherwise a plain generated code is used.
        if ((idCode == null || "".equals(idCode)) && workOrder.getCustomer() != null) {
            processBU = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(workOrder.getCustomer().getID(), wearerInventory.getProduct().getID());
        }
        String plantCode = pdPlant.getPlantCodeForBusinessUnit(processBusinessUnitID);

        pdQualityGrade.loadInfo(qualityGrade);
        // The loaded grade is put in a cache list that is handed to each issue call, so it is
        // shared across loop iterations.
        cachedQG.add(qualityGrade);

        ProductListPerCustomer plpc = scanService.getProductListPerCustomer(wearerEmployment.getWearer().getCustomer().getID(),
                workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
                workOrderLine.getFinishingMethod().getID(), ABSDateUtils.fromDateToLong(deliveryDate));

        ScanProcedures scanProcedures = getScanProcedures();

        // One iteration per unit. Each unit takes its own garment sequence number from the wearer
        // inventory, including non-unique issues.
        for (int i = 0; i < quantity; i++) {

            int garmSeqNo = scanService.getNextSequenceWearerInventory(wearerInventoryID);

            if (issueUnique) {

                if (issueSubstitutionFromStock) {
                    // When the substitute comes from stock, the scanned item is reused. A
                    // temporary ID is replaced by the scanned code and is no longer marked
                    // temporary.
                    uniqueItem = (UniqueItemNonPool) scanProcedures.getCurrentUniqueItem(idCode);
                    if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
                        uniqueItem.setPrimaryID(idCode);
                        uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
                    }
                } else {
                    uniqueItem = new UniqueItemNonPool();
                }

                if (idCode != null && !"".equals(idCode)) {
                    uniqueItem.setPrimaryID(idCode);
                } else if (workOrder.getCustomer() != null && processBU != null) {
                    uniqueItem.setPrimaryID(scanService.generateIdCodeBU(1, processBU.getID(), processBU.getCode()));
                } else {
                    uniqueItem.setPrimaryID(scanService.generateIdCode(1));
                }

                if (secondaryIDCode != null) {
                    uniqueItem.setSecondaryID(secondaryIDCode);
                }
                // Some settings copy the primary ID into the secondary ID. This overrides any
                // secondary ID passed in.
                if (scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID(), plantCode)) {
                    uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
                }

                List processedEmblems = new ArrayList();

                if (emblems != null) {
                    for (UniqueItemEmblem uie : emblems) {
                        UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
                        // Emblem quantities are split evenly per item by integer division, for
                        // example 5 emblems over 2 items gives 2 each. With an ID code, quantity
                        // is 1 and the full amount goes to the item.
                        uie1.setQuantity(uie.getQuantity() / quantity);
                        processedEmblems.add(uie1);
                    }
                }

                if (substProduct != null) {
                    uniqueItem.setSubstituteWorkOrderLine(workOrderLine);
                }

                // Sold or customer-owned items need an owning customer. Without a related
                // customer, the wearer's own customer is used and stays set for the remaining
                // iterations and history records.
                boolean issueCustomerOwned = itemWillBeSold || uniqueItem.isCustomerOwned();
                if (issueCustomerOwned && relatedCustomer == null) {
                    relatedCustomer = wearerEmployment.getWearer().getCustomer();
                }

                valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(true, wearerInventory, workOrderLine.getProduct(),
                        workOrderLine.getSizeDefinition(), workOrderLine.getFinishingMethod(), wearerEmployment, workOrderID,
                        processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent,
                        endDateFullRent, reasonCode, flagStartDate, supplier,
                        supplier != null ? supplier.getCurrency() : null,
                        relatedCustomer, itemWillBeSold, itemFreeOfCharge,
                        qualityGrade, requestedGrade, garmSeqNo, false, uniqueItem, modifications,
                        processedEmblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
                        true, calledFromReceiveItemsFromPO, workOrderLine.getPurchaseOrderLine(), issueAsLeaseItem,
                        replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark,
                        substProduct, substSize, workOrderLine, issueCustomerOwned, false, false, uiFlagMissingModifications, optionSelected, stopID,
                        dtoPhaseInQty, plpc, cachedQG));

                // Without outscan delivery, the item is out-scanned right away. The batch job and
                // flags are cleared first, and the route's last out route and date are set from
                // this issue.
                if (!outscanDelivery) {
                    getSession().setCurrentBatchJob(null);
                    uniqueItem.setAllUniqueItemFlags(null);
                    if (uniqueItem.getUniqueItemRoute() != null) {
                        uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                        uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
                    }

                    scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, -1L, true, 0L, null, false, null, reasonCodeID, -1);
                }

                if (calledFromReceiveItemsFromPO) {

                    ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(getSession().toUserSession(),
                            workOrderLine.getPurchaseOrderLine(), 0, referenceImmediateIssue);
                    pdReceiveInStockHistory.create(receiveInStockHistory);

                }

                if (scanService.hasModuleNoDeliveryReasons() && hasBatchJob) {
                    // Only the first unit replaces the given old unique item. Later units pass -1
                    // so that the same item is not linked twice.
                    pdWorkOrderLineReplacement.
                            updateWorkOrderLineReplacementForIssue(workOrderLineID, i == 0 ? uniqueItemToBeReplacedId : -1L, uniqueItem.getID(),
                                    wearerInventory.getID());
                }

            } else {

                // Non-unique items are issued per unit here. The combined issue history, receive
                // history and sales records are written once after the loop, using the total
                // quantity.
                wearerInventory.setWearerEmployment(wearerEmployment);

                valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory, wearerEmployment,
                        startDateFullRent, flagStartDate, reasonCode,
                        itemFreeOfCharge, garmSeqNo, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
                        putMissingFlag, missingFlagDate, substProduct, substSize, workOrderLineID));

            }
        }

        boolean detStartRentNotAtMomentOfGenWO = determineStartRent == 1;
        // Setting value 1 updates only the replaced flags. Otherwise start rent information is
        // also written to the flags. Any quantity not covered by unique item flags falls through
        // to non-unique item flags, for example 3 issued with 2 unique flags updated sends 1 to
        // the non-unique flags.
        int qtyUpdated = detStartRentNotAtMomentOfGenWO ? pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1L, quantity)
                : pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1L, quantity,
                        true, startRentFrom, startDateFullRent, true, true);

        if (qtyUpdated < quantity) {
            pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(workOrderLineID, -1L, quantity - qtyUpdated);
        }

        // A normal issue on a line that already has substitutes also settles the substitute flags,
        // with the same unique-then-non-unique overflow.
        if (substProduct == null && workOrderLine.getQuantitySubstitute() > 0) {
            int qtyUpdated2 = pdUniqueItemFlag.updateUniqueItemFlagWhenSubstitute(workOrderLineID, quantity);
            if (qtyUpdated2 < quantity) {
                pdNonUniqueItem.updateNonUniqueItemFlagWhenSubstitute(workOrderLineID, quantity - qtyUpdated2);
            }
        }

        if (issueUnique == false) {

            // Assumes the line has a purchase order line and header whenever this flag is set.
            // There is no null check here, unlike the other uses.
            if (calledFromReceiveItemsFromPO) {

                ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(),
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(), reasonCode, workOrderLine
                                .getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(),
                        workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), requestedGrade, (workOrderLine
                                .getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null), 0, 0, quantity,
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(),
                        getSession().getWorkstationCode());

                receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
                receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
                pdReceiveInStockHistory.create(receiveInStockHistory);

            }

            IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(),
                    processBusinessUnit, wearerEmployment.getWearer().getCustomer(), relatedCustomer,
                    startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate, itemFreeOfCharge,
                    itemWillBeSold, qualityGrade,
                    requestedGrade, reasonCode, workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), wearerEmployment);

            issueHistory.setQuantity(quantity);

            // For a substitute, the history records the substitute product and size, and the
            // ordered product and size as the substituted ones. The grade is overridden only if
            // the substitute size has one.
            if (substProduct != null) {
                issueHistory.setProduct(substProduct.getProduct());
                issueHistory.setSizeDefinition(substSize.getSize());
                if (substSize.getQualityGrade() != null) {
                    issueHistory.setIssueGrade(substSize.getQualityGrade());
                }
                issueHistory.setSubstituteProduct(workOrderLine.getProduct());
                issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
            }

            if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
                issueHistory.setStockRoom(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom());
            }
            getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, wearerInventory.getWearerEmployment(), quantity);
            issueHistory.setWorkOrder(workOrder);
            getScanProcedures().setIssueHistoryExchangeChargeStatus(issueHistory, workOrder.getID(), wearerEmployment);

            pdIssueHistory.create(issueHistory);

            Customer customerForEmblems = wearerEmployment.getWearer().getCustomer();
            scanProcedures.updateUIEmblems(emblems, null, workOrderLine.getProduct(), issueHistory,
                    customerForEmblems, wearerEmployment.getDistributionPoint(),
                    wearerEmployment, reasonCode,
                    getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), quantity, workOrderLine.getID());

            if (itemWillBeSold) {

                Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
                StockRoom stockRoom = null;
                if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
                    stockRoom = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom();
                }

                scanProcedures.createGarmentSalesHistory(null, customer,
                        wearerEmployment.getDistributionPoint().getDepartment(), wearerEmployment.getDistributionPoint(),
                        wearerEmployment, workOrderLine.getProduct(),
                        workOrderLine.getSizeDefinition(), requestedGrade, customerRelated, quantity, 0.0, stockRoom,
                        workOrderLine, 0, reasonCode);

            }
        }

        boolean isWorkorderLineCompleted = false;

        // Completion compares ordered quantity with either the filled or the substitute count,
        // depending on which one this issue increases. It is an exact equality, so overshooting
        // does not count as completed.
        if (substProduct == null) {
            workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
            isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantityFilled();
        } else {
            workOrderLine.setQuantitySubstitute(workOrderLine.getQuantitySubstitute() + quantity);
            isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantitySubstitute();
        }

        // The completion date is stamped whenever nothing is left to do, including on over-issue.
        if (workOrderLine.getQuantityTODO() <= 0) {
            workOrderLine.setCompletionDate(new Date(System.currentTimeMillis()));
        }

        if (workOrderLine.getReplaceOption() == 1 && workOrderLine.getOldWearerInventory() != null) {
            pdWearerInventory.updateQtyToBeReturnedDecreaseMaxForOldWI(workOrderLine.getOldWearerInventory().getID(), workOrderLine, quantity);
        }

        // Settings 0 and 2 store the start rent date on the line and work order now. Setting 1
        // leaves them for a later time.
        if (determineStartRent == 0 || determineStartRent == 2) {
            workOrderLine.setStartRentDate(startDateFullRent);
            workOrder.setStartRentFrom(startRentFrom);
            workOrder.setStartRentDate(startDateFullRent);
            pdWorkOrder.storeInfo(workOrder);
        }

        // The line must be stored before the work order status is recomputed, since the status
        // update reads the line quantities from the database.
        pdWorkOrderLine.storeInfo(workOrderLine);

        long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);

        // Swing suit applies only when the customer delivers swing suits and the product list
        // billing method is 1.
        boolean isSwingSuit = wearerEmployment.getWearer().getCustomer().isSwingSuitDelivery() && plpc.getBillingMethod() == 1;

        pdWearerInventory.updateWearerInventoryForIssueWO(wearerInventoryID,
                quantity, itemFreeOfCharge, isSwingSuit, workOrderLine.getID(), workOrderLine.getWorkOrder().getRequestDate(),
                false, true, isWorkorderLineCompleted);

        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
            scanService.updateStockAndPurchaseOrderInfo(true, workOrderLine, quantity, reqQualityGradeID);
        }

        // Passive stock reservations are only consumed for substitute products that record passive
        // stock.
        if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
            scanService.updateNonUniqueStockNoWO(reservations, false, reasonCodeID, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
        }

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
            pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
            Customer c = pdCustomer.getCustomerMinimalInfo(workOrderLine.getWorkOrder().getCustomer().getID());
            if (c.isWearerGarmentsBudget()) {
                // The actual budget for today is read. Indexes 1 and 2 of the returned array are
                // narrowed to int for the budget transaction.
                long[] wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, today, today);
                pdWearerBudgetTransaction.updateBudgetForIssue(workOrderLine.getWorkOrder().getWearerEmployment().getID(),
                        workOrderLine.getProduct().getID(), workOrderLine.getWorkOrder().getWorkOrderNumber(),
                        workOrderLine.getWearerGarmentBudgetValue(), (int) wearerActBudget[1],
                        (int) wearerActBudget[2], quantity, issueUnique);
            }

        }

        if (fromPLBasedIssue) {
            pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity, pickListId, pickListLineOriginId, workOrderID);
        }

        // The status goes first so that callers find it at a fixed position ahead of the per-item
        // results.
        valuesToReturn.add(0, Long.valueOf(newWorkOrderStatusID));

        return valuesToReturn;
    }


    @AbsTransactional(doCommit = true)
    public List<Object> issueNonPoolItemFromStockWO(long ldeliveryDate,
                                            long routeID,
                                            long wearerInventoryID,
                                            long workOrderLineID,
                                            long workOrderID,
                                            long wearerEmploymentID,
                                            long processBusinessUnitID,
                                            boolean issueUnique,
                                            long reasonCodeID,
                                            long reqQualityGradeID,
                                            long qualityGradeID,
                                            int startRentFrom,
                                            long lstartDateFullRent,
                                            long lendDateFullRent,
                                            long lflagStartDate,
                                            boolean itemFreeOfCharge,
                                            boolean itemWillBeSold,
                                            boolean customerRelated,
                                            boolean outscanDelivery,
                                            boolean fromUniqueStock,
                                            List<Integer> typeOfStock,
                                            String idCode,
                                            int quantity,
                                            List<UniqueItemModification> modifications,
                                            List<UniqueItemEmblem> emblems,
                                            long codeLabelLayoutID,
                                            long nameLabelLayoutID,
                                            boolean calledFromReceiveItemsFromPO,
                                            boolean issueAsLeaseItem,
                                            double replacementPrice,
                                            boolean putMissingFlag,
                                            long lmissingFlagDate,
                                            String missingFlagRemark,
                                            SubstituteProduct substProduct,
                                            SubstituteSize substSize,
                                            List<StockReservationPerGrade> reservations,
                                            boolean updateUniqueItemsProductSize,
                                            boolean calledFromDirectIssue,
                                            int quantDirect,
                                            long uniqueItemToBeReplacedId,
                                            List<UniqueItemFlag> uiFlagMissingModifications,
                                            int optionSelected,
                                            long pickListId,
                                            long pickListLineOriginId,
                                            TwoNumbersDTO dtoPhaseInQty,
                                            String secondaryIDCode,
                                            long stopID,
                                            boolean isWorkOrderLineLinkedToPickList,
                                            long purchaseOrderLineID,
                                            PickListLine pll,
                                            int reference,
                                            String referenceImmediateIssue) throws ServerArchipelException {
        return scanService.issueNonPoolItemFromStockWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID,
                workOrderID, wearerEmploymentID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID,
                qualityGradeID, startRentFrom, lstartDateFullRent, lendDateFullRent, lflagStartDate, itemFreeOfCharge,
                itemWillBeSold, customerRelated, outscanDelivery, fromUniqueStock, typeOfStock, idCode, quantity,
                modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO, issueAsLeaseItem,
                replacementPrice, putMissingFlag, lmissingFlagDate, missingFlagRemark, substProduct, substSize, reservations,
                updateUniqueItemsProductSize, calledFromDirectIssue, quantDirect, uniqueItemToBeReplacedId,
                uiFlagMissingModifications, optionSelected, pickListId, pickListLineOriginId, dtoPhaseInQty, secondaryIDCode,
                stopID, isWorkOrderLineLinkedToPickList, purchaseOrderLineID, pll, reference, referenceImmediateIssue);
    }


    /**
     * issue a sales item
     *
     * @param workOrderLineID               work order line ID
     * @param processBusinessUnitID         business unit ID of the process business unit
     * @param idCode                        identification code
     * @param ragReasonID                   rag reason ID
     * @param reservations                  list of StockReservationPerGrade
     * @param emblems                       list of UniqueItemEmblem
     * @param putMissingFlag                does the item have a missing flag?
     * @param missingFlagDate               date from which the item is missing
     * @param missingFlagRemark             remark for the missing flag
     */
    @AbsTransactional(doCommit = true)
    public long issueSalesItem(long workOrderLineID,
                               long processBusinessUnitID,
                               String idCode,
                               int quantity,
                               long ragReasonID,
                               List<StockReservationPerGrade> reservations,
                               List<UniqueItemEmblem> emblems,
                               boolean putMissingFlag,
                               long missingFlagDate,
                               String missingFlagRemark,
                               boolean calledFromReceiveItemsFromPO,
                               int quantityDirect,
                               boolean uniquelyCoded,
                               long pickListId,
                               long pickListLineOriginId,
                               boolean isWorkOrderLineLinkedToPickList,
                               long purchaseOrderLineID,
                               String referenceImmediateIssue) throws
            ServerArchipelException {
        // The uniquelyCoded and isWorkOrderLineLinkedToPickList arguments are not passed on to the
        // service.
        return scanService.issueSalesItem(workOrderLineID,
                processBusinessUnitID,
                idCode,
                quantity,
                ragReasonID,
                reservations,
                emblems,
                putMissingFlag,
                missingFlagDate,
                missingFlagRemark,
                calledFromReceiveItemsFromPO,
                quantityDirect,
                pickListId,
                pickListLineOriginId,
                purchaseOrderLineID,
                referenceImmediateIssue);
    }


    public PersistentObject getUniqueItemForRagFromStock(String idCodeStr) throws ServerArchipelException {
        long itemID = -1;
        try {
            // An id of -1 means the code matched no unique item, and the lookup then falls through
            // to ragged items.
            itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCodeStr);
            if (itemID != -1) {
                UniqueItem ui = null;
                // A unique item is loaded as non-pool when a non-pool record exists for it,
                // otherwise as pool.
                if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
                    ui = new UniqueItemNonPool(itemID);
                } else {
                    ui = new UniqueItemPool(itemID);
                }
                pdUniqueItem.load(ui);
                // Stock room location and quality grade may be absent, so their details are loaded
                // only when present; colour, fabric and washing process are loaded
                // unconditionally.
                if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                    pdStockRoomLocation.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                }
                pdColor.loadInfo(ui.getProduct().getColor());
                pdFabric.loadInfo(ui.getProduct().getFabric());
                pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
                if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
                    pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
                }
                return ui;
            } else {
                itemID = pdRaggedItem.getUniqueItemID(idCodeStr);
                // check existence
                if (itemID == -1) {
                    // An unknown code raises an exception, but the catch below only logs it, so
                    // callers receive null both for an unknown code and for any other failure.
                    throw new ServerArchipelException(getResourceBundle().getString("ID_Code") + " " +
                            idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_"), "");
                }
                return new RaggedItem(itemID);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    /**
     * rag a unique item that is available in stock
     *
     * @param forRagBatch  indicates that the procedure is called from the rag batch
     * @param uniqueitem   unique item
     * @param ragReason    reason to rag the item
     * @param correction   indicates whether function is called for stock correction
     */
    @AbsTransactional(doCommit = true)
    public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem uniqueitem,
                                       RagReason ragReason, boolean modifiedStock,
                                       boolean correction, ReasonCode reason)
            throws ServerArchipelException {

        // All emblems are detached before the item itself is ragged, each with the same rag
        // reason.
        if (uniqueitem.getAllEmblems() != null && !uniqueitem.getAllEmblems().isEmpty()) {
            Iterator it = uniqueitem.getAllEmblems().iterator();
            while(it.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
                scanService.detachUniqueEmblem(uniqueitem, uie, ragReason);
            }
        }

        getScanProcedures().ragUniqueItemFromStock(forRagBatch, uniqueitem, ragReason, modifiedStock, correction, reason);
    }


    @AbsTransactional(doCommit = true)
    public void ragNonUniqueItemFromStock(long stockRoomID,
                                          boolean customerOwned,
                                          long customerID,
                                          long productID,
                                          long supplierID,
                                          long sizeID,
                                          long gradeID,
                                          long ragReasonID,
                                          int quantity,
                                          long reasonCodeID,
                                          long locationID,
                                          long stockResGradeID) throws ServerArchipelException {
        getScanProcedures().ragNonUniqueItemFromStock(stockRoomID,customerOwned,customerID, productID, supplierID,
                sizeID, gradeID, ragReasonID, quantity, reasonCodeID, locationID, stockResGradeID);
    }



    public List<UniqueItemNonPool> getUniqueItemsInGarmentDispenser(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsInGarmentDispenser(sc);
    }

    /**
     * rag the items matching the selection criteria in batch
     *
     * @param sc        SelectionCriteria
     */
    @AbsTransactional(doCommit = true)
    public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc, String dialogCode, List<Stay> stays) throws ServerArchipelException {
        long absLogProcessJobID = -1;

        // The log destination setting decides whether a process job log record is made; only
        // values of 0 or above other than 1 create one, otherwise the job id stays -1 when passed
        // on.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            // If no log job object is created, the id stays -1.
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        getScanProcedures().ragItemsInBatch(progress, sc, settingLogDestination, absLogProcessJobID, stays);

        /* check for duplicates in flags, and remove, if any */
        long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);
        // The removal returns the primary IDs of the affected items, scoped to the current
        // business unit.
        List<String> primaryIDList = pdUniqueItemFlag.removeFlagDuplicate(null, getSession().getCurrentBusinessUnit().getID(), flagIDForDuplicate);
        for (String primaryId : primaryIDList) {
            // re-calculate the sequence number of this item
            pdUniqueItem.recalculateSequenceNbForDuplicateId(primaryId, getSession().getCurrentBusinessUnit().getID());
        }
    }

    /**
     * get a basic information about a container from its barcode
     *
     * @param IDCode barcode number
     * @return containerScanInfo
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public ContainerScanInfo getContainerInfoForScan(String IDCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getContainerInfoForScan(IDCode);
    }

    /**
     * register this container as being scanned in and take the named action on all the items in it
     *
     * @param transactionTypeID code for the registered action on scan in
     * @param tareWeight        tare weight of the container
     */
    @AbsTransactional(doCommit = true)
    public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException {
        getScanProcedures().processContainerInScan(transactionTypeID, tareWeight);
    }

    /**
     * send a scan through the storage process
     *
     * @param uiID         the ID of the Unique Item that has scanned in for storage
     * @param scanFlags    list of scan flags
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processStorageScan(long uiID, List scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = getScanProcedures();

        // The item is removed from the scan procedures in a finally block so it is released even
        // when the storage scan throws.
        try {
            scanProcedures.processStorageScan(uiID, scanFlags, activeStockLocation);
        } finally {
            scanProcedures.removeUI(uiID);
        }
    }

    /**
     * send a scan through the treatment process
     *
     * @param uiID         the ID of the Unique Item that has scanned in for treatment
     * @param accept       whether the scan is accepted
     * @param scanFlags    list of scan flags
     * @return result of undoing the outscan of the item
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processTreatmentScan(long uiID, boolean accept, List scanFlags, List<TreatmentScan> registeredTreatments, String batchNumber, long treatmentDateL)
            throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = getScanProcedures();
        int ret = 0;
        try {
            // undo the outscan of the item before processing the treatment
            UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
            ret = scanProcedures.undoOutscanSortBatch(ui.getPrimaryID()
                    , null, false
                    , scanService.hasModuleNoDeliveryReasons() ? 7 : 0
                    , false, 25, null);
            scanProcedures.processTreatmentScan(uiID, accept, scanFlags, registeredTreatments, batchNumber);
        } finally {
            scanProcedures.removeUI(uiID);
        }
        return ret;
    }

    /**
     * determine the active stock location for a given unique item
     *
     * @param uiID unique item ID
     * @return active stock location
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
        return getScanProcedures().determineActiveStockLocation(uiID);
    }


    public ActiveStockLocation getActiveStockLocation(String idCode) throws ServerArchipelException {
        try {
            // The location is looked up by its unique id within the current business unit; when
            // none is found, null is returned instead of an exception.
            long id = HelperService.getIDByCode("ACTIVESTOCKLOCATION",
                    "ACTIVESTOCKLOCATION_ID",
                    "UNIQUEID", idCode,
                    "BUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());

            ActiveStockLocation activeStockLocation = new ActiveStockLocation(id);
            pdActiveStockLocation.load(activeStockLocation);
            return activeStockLocation;
        } catch (ExhaustedResultSetException e) {
            return null;
        }
    }

    public List<UniqueItem> getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsForActiveStockLocation(activeStockLocationID);
    }


    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean checkActiveStockLocationDeliverySchemeAndDay(long uiID, ActiveStockLocation asl) throws ServerArchipelException, ScanException {
        return getScanProcedures().checkActiveStockLocationDeliverySchemeAndDay(uiID, asl);
    }


    public List<UniqueItem> getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsSmall(sc);
    }


    @AbsTransactional(doCommit = true)
    public void copyActiveStockLocations(String fromSection, String toSection, boolean copyDays, boolean copyStandardDeliveries) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Only active locations of the source section are copied.
        sc.addCondition("section", 1, fromSection, 9);
        sc.addCondition("active", 1, "Y", 9);

        List<ActiveStockLocation> fromData = pdActiveStockLocation.getCollection(sc);
        // A null collection means there is nothing to copy.
        if (fromData == null) return;

        for (ActiveStockLocation activeStockLocation : fromData) {
            pdActiveStockLocation.loadInfo(activeStockLocation);
            if (copyDays) {
                activeStockLocation.setAllDays(pdActiveStockLocationDay.loadAll(activeStockLocation.getID()));
            } else {
                // Days and delivery schemes are cleared when not requested, so the copy made from
                // this object does not carry them.
                activeStockLocation.setAllDays(null);
            }

            if (copyStandardDeliveries) {
                activeStockLocation.setAllDelSchemes(pdActiveStockLocationDelScheme.loadAll(activeStockLocation.getID()));
            } else {
                activeStockLocation.setAllDelSchemes(null);
            }

            ActiveStockLocation newActiveStockLocation = (ActiveStockLocation) activeStockLocation.makeCopy();
            newActiveStockLocation.setSection(toSection);
            // The unique id is cleared on the copy, and the section is changed to the target
            // section.
            newActiveStockLocation.setUniqueID(null);
            try {
                pdActiveStockLocation.create(newActiveStockLocation, false);
            } catch (UniqueConstrainedException e) {
                //already exists in destination - skip
            }
        }
    }

    /**
     * clear the active stock location for the unique item
     */
    @AbsTransactional(doCommit = true)
    public void clearUniqueItemActiveLocation(long uniqueItemID) throws ServerArchipelException {
        // The occupying route is removed from the location first, and then the item's active stock
        // location column is set to null.
        pdActiveStockLocation.removeOccupiyingRoute(uniqueItemID);
        pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", uniqueItemID, null, 2);
    }

    public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfCustomersInUniqueItems(sc);
    }

    public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfProductSizesInUniqueItems(sc);
    }


    @AbsTransactional(doCommit = true)
    public List<ActiveStockDelivery> generateActiveStockDelivery(long routeControlID) throws ServerArchipelException {
        return scanService.generateActiveStockDelivery(routeControlID, true);
    }

    public List<UniqueItemPool> getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
        return pdUniqueItem.getExpectedItemsForActiveOutscan(productID, sizeID, customerID);
    }

    public void setActiveStockOutscanDelivery(long activeStockDeliveryID, long activeStockLocationID, long activeStockDeliveryDetailID) throws ServerArchipelException {
        ActiveStockDelivery asd = new ActiveStockDelivery(activeStockDeliveryID);
        pdActiveStockDelivery.load(asd);

        ActiveStockLocation asl = null;
        // Ids of 0 or less mean no location or detail was given, and null is passed on instead;
        // the location is passed without being loaded.
        if (activeStockLocationID > 0) {
            asl = new ActiveStockLocation(activeStockLocationID);
        }

        ActiveStockDeliveryDetail asdd = null;
        if (activeStockDeliveryDetailID > 0) {
            asdd = new ActiveStockDeliveryDetail(activeStockDeliveryDetailID);
            pdActiveStockDeliveryDetail.load(asdd);
        }

        getScanProcedures().setActiveStockOutscanDelivery(asd, asl, asdd);
    }

    @AbsTransactional(doCommit = true)
    public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
        getScanProcedures().expectedItemNotFoundOnActiveStock(uniqueItemID, primaryID);
    }

    // for every packing note line of the route, add its quantities to the matching active stock
    // delivery line (created if missing) and return the delivery lines that still have
    // quantities to deliver

    @AbsTransactional(doCommit = true)
    public List<ActiveStockDelivery> generateActiveStockDeliveryPerRoute(long routeControlID) throws ServerArchipelException {
        List<ActiveStockDelivery> all = new ArrayList<ActiveStockDelivery>();
        // The requested quantities for the route are updated before the packing note lines are
        // added on top of them in the loop below.
        pdActiveStockDelivery.updateQuantityRequested(routeControlID);
        List<PackingNoteLine> pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(routeControlID);
        // These five columns and the values built per line must stay in the same order and count,
        // because the lookup below is told it gets five pairs.
        String[] fieldNames = {"ROUTECONTROL_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID", "FINISHINGMETHOD_ID", "DELIVERFROM"};

        if (pnLines != null) {
            for (Object pnLin : pnLines) {
                PackingNoteLine pnl = (PackingNoteLine) pnLin;
                ActiveStockDelivery asd = new ActiveStockDelivery();
                Object[] values = {routeControlID, pnl.getProduct().getID(),
                        pnl.getSizeDefinition().getID(),
                        pnl.getFinishingMethod().getID(),
                        2};
                // An id of 0 means no matching delivery line exists yet; the lookup throws when
                // nothing is found, and that exception is swallowed so the else branch creates the
                // line.
                long id = 0;
                try {
                    id = HelperService.getIDByCode("ACTIVESTOCKDELIVERY", "ACTIVESTOCKDELIVERY_ID",
                            5, fieldNames, values);
                } catch (ExhaustedResultSetException e) {
                }
                if (id > 0) {
                    asd.setID(id);
                    pdActiveStockDelivery.loadInfo(asd);

                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    // An existing delivery line accumulates quantities: with 5 already requested,
                    // a standard amount of 3 and a variation of 2, the stored request becomes 10.
                    asd.setQuantityRequested(asd.getQuantityRequested() + pnl.getStandardAmount() + pnl.getVariationAmount());
                    pdActiveStockDelivery.store(asd);
                } else {
                    asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                    asd.setRouteControl(new RouteControl(routeControlID));
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setFinishingMethod(pnl.getFinishingMethod());
                    asd.setDeliverFrom(2);
                    asd.setQuantityRequested(pnl.getStandardAmount() + pnl.getVariationAmount());
                    // The generated id is set on the object so it can be found again in the
                    // returned list and by later lookups.
                    asd.setID(pdActiveStockDelivery.create(asd));
                }

                // A delivery line is kept only while requested minus delivered minus substituted
                // is above zero; for example 10 requested, 6 delivered and 4 substituted leaves 0,
                // so the line is left out.
                if (asd.getQuantityRequested() - asd.getQuantityDelivered() - asd.getQuantitySubstituted() > 0) {
                    // only return delivery lines that still have quantities outstanding
                    // after deliveries and substitutions
                    int i = all.indexOf(asd);
                    if (i >= 0) {
                        all.remove(i);
                    }
                    all.add(asd);
                }
            }
        }

        // Delivery lines of the route that are left with zero quantities are removed only after
        // all packing note lines have been merged in.
        pdActiveStockDelivery.removeAllZeroQuantitiesPerRoute(routeControlID);
        return all;
    }
	

	
	public void setNormalModeOutscanPerRoute(boolean normalOutscanPerRoute) throws ServerArchipelException
	{
		getScanProcedures().setNormalModeOutscanPerRoute(normalOutscanPerRoute);
	}
	
	
	public long getReportParamsForResValuePerWearerReport(final CallbackObject progressBar,
			String natAccountCode, String chainCode, long masterAccountID,
			long debtorID, long minCustNo, long maxCustNo,
			long minDepartment, long maxDepartment, long minWearer, long maxWearer,
			int minEmployment, int maxEmployment, String minFunction, String maxFunction,
			String minProduct, String maxProduct, String minFinishing, String maxFinishing,
			String minFlag, String maxFlag,
			long lresValueDate, double minResidualValue, PropertiesChecked prop) throws ServerArchipelException
	{		
		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);		

		List<UniqueItemNonPool> uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;
		String TRUE_BOOLEAN = "1"; String FALSE_BOOLEAN = "0";
		boolean allDepartments  = TRUE_BOOLEAN.equals(prop.getProperty("allDepartments", FALSE_BOOLEAN));
		boolean allWearers      = TRUE_BOOLEAN.equals(prop.getProperty("allWearers", FALSE_BOOLEAN));
		boolean allEmployments  = TRUE_BOOLEAN.equals(prop.getProperty("allEmployments", FALSE_BOOLEAN));
		boolean allFunctions    = TRUE_BOOLEAN.equals(prop.getProperty("allFunctions", FALSE_BOOLEAN));
		boolean allProducts     = TRUE_BOOLEAN.equals(prop.getProperty("allProducts", FALSE_BOOLEAN));
		boolean allFinishing    = TRUE_BOOLEAN.equals(prop.getProperty("allFinishing", FALSE_BOOLEAN));
		boolean allFlags        = TRUE_BOOLEAN.equals(prop.getProperty("allFlags", FALSE_BOOLEAN));
		boolean onlyInactiveWearers    = TRUE_BOOLEAN.equals(prop.getProperty("onlyInactiveWearers", FALSE_BOOLEAN));
		boolean isCustomerBNL = TRUE_BOOLEAN.equals(prop.getProperty("isCustomerBNLorBDE", FALSE_BOOLEAN));
		boolean useLinearDepreciation = TRUE_BOOLEAN.equals(prop.getProperty("useLinearDepreciation", FALSE_BOOLEAN));
		boolean alwaysRecalculate = TRUE_BOOLEAN.equals(prop.getProperty("alwaysRecalculate", FALSE_BOOLEAN));
		
		
		uniqueItems = pdUniqueItem.getAllForResValuePerWearerReport(natAccountCode, chainCode,
				masterAccountID, debtorID, minCustNo, maxCustNo, 
				allDepartments, minDepartment, maxDepartment, 
				allWearers, minWearer, maxWearer, 
				allEmployments, minEmployment, maxEmployment, 
				allFunctions, minFunction, maxFunction, 
				allProducts, minProduct, maxProduct, 
				allFinishing, minFinishing, maxFinishing, 
				allFlags, minFlag, maxFlag,
				onlyInactiveWearers);
			
		// An empty selection returns -1 without creating report parameters.
		if (uniqueItems == null || uniqueItems.isEmpty())
		{
			return -1;
		}
		
		double price              = 0.0;
		ResidualValueScheme rvs = new ResidualValueScheme();
		ProductListPerCustomer plpc = null;
		ProductListPerCustomer dummyPlpc = new ProductListPerCustomer(-1);
		
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();					
		proxyPL.setNoOfUnitsBar(uniqueItems.size());

		long prevProductID = -1;
		long prevSizeDefID = -1;
		long prevFinMethodID = -1;
		long prevCustomerID = -1;
		
		List<ReportParam> reportParams = new ArrayList<ReportParam>();
		for(UniqueItemNonPool ui: uniqueItems)
		{
			double percentage = 0.0;
			double amount     = 0.0;

			long customerId = ui.getWearerEmployment().getWearer().getCustomer().getID();
			
			// Linear depreciation over the full rent period
			if (useLinearDepreciation)
			{
				Date cDate = resValueDate;		
				
				// If the full rent period ended before the report date then percentage is zero
				if(ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getEndDateFullRent(), cDate) < 0)
				{
					percentage = 0.0;
				}
				else
				{
					// Both week counts are rounded up, so a partial week counts as a full week.
					double d1 = ABSDateUtils.getNoDaysInBetween(cDate, ui.getUniqueItemFixedInfo().getFirstIssueDate());
					d1 = d1 / 7;
					double issueWeeks = ABSNumberUtils.roundUp(d1);
					
					d1 = ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getEndDateFullRent(), ui.getUniqueItemFixedInfo().getFirstIssueDate());
					d1 = d1 / 7;
					double rentWeeks = ABSNumberUtils.roundUp(d1);
					// A zero-length rent period would divide by zero, so its percentage is 0.
					if (rentWeeks != 0){
						// Example: 26 issue weeks out of 52 rent weeks gives 100 - 100 * 0.5 = 50
						// percent; items issued longer than the rent period come out negative and
						// are clamped to 0 below.
						d1 = 100 - (100 * (issueWeeks / rentWeeks));
						percentage = ABSNumberUtils.round(d1, 6);
						
						if (percentage < 0) {
							percentage = 0;
						}
					}
					else
					{
						percentage = 0;
					}
					
				}
				
				// Price is looked up again only when product, size, finishing method or customer
				// differs from the previous item; otherwise the price from the last lookup carries
				// over.
				if ((prevProductID != ui.getProduct().getID()) || (prevSizeDefID != ui.getSizeDefinition().getID()) ||
						(prevFinMethodID != ui.getFinishingMethod().getID()) || (prevCustomerID != customerId)) 
				{
					price = scanService.determinePriceForResValueWearerReport(customerId, 
						ui.getProduct(), ui.getSizeDefinition(), ui.getFinishingMethod(), lresValueDate, true);
				}					
	
				amount = (price  * percentage) / 100;
			}
			else // residual value scheme
			{
				// get the price
				if ((prevProductID != ui.getProduct().getID()) || (prevSizeDefID != ui.getSizeDefinition().getID()) ||
						(prevFinMethodID != ui.getFinishingMethod().getID()) || (prevCustomerID != customerId)) 
				{
					plpc = returnToStockService.determinePLPCForResidual(ui, customerId);
					
					rvs = returnToStockService.determineResidualValueScheme(null, plpc);
					
					if(rvs!=null)
					{
					
						if(rvs.getReplacementPriceType() == 1)
						{					
							price = returnToStockService.determineReplacementPrice(ui, plpc, rvs, resValueDate);
						}
						
					}
				}					
				
				// get the percentage & calculate the amount
				if(rvs!=null)
				{
					
						// For schemes whose replacement price type is not 1, the price is
						// recomputed for every item with dummyPlpc, so it does not carry over from
						// the previous item.
						if(rvs.getReplacementPriceType() != 1)
						{
							price = returnToStockService.determineReplacementPrice(ui, dummyPlpc, rvs, resValueDate);
						}
						
				}
				
					
				// The percentage is recalculated when forced by the property, when the residual
				// value history module is present, or when no positive residual value is stored on
				// the item; otherwise the stored percentage and amount are used as they stand.
				if (alwaysRecalculate || hasResidualValueHistory || ui.getResidualValue() <= 0)
				{
					DTOUniqueItemReturnToStock dtoUi = new DTOUniqueItemReturnToStock();
					dtoUi.setUniqueItem(ui);
					//  set the actual residual plpc and calculation
					dummyPlpc.setResidualValueScheme(rvs);
					dtoUi.setResidualPlpc(dummyPlpc);
					dtoUi.setReplacementPrice(price);

					percentage = returnToStockService.determineResidualValuePercentage(dtoUi, resValueDate);
					amount = (price*percentage)/100;
				}
				else
				{
					percentage = ui.getResidualValue();
					amount     = ui.getResidualValueAmount();
				}
			}
			// For these customers the percentage never drops below minResidualValue, and the
			// amount is recomputed from the current price.
			if (isCustomerBNL)
			{
				if (percentage <  minResidualValue )
				{
					percentage = minResidualValue;
					amount     = price*percentage / 100;
				}
			}
			
			// The key is remembered only after the item is fully processed, so the comparisons
			// above always see the previous item.
			prevProductID = ui.getProduct().getID();
			prevSizeDefID = ui.getSizeDefinition().getID();
			prevFinMethodID = ui.getFinishingMethod().getID();
			prevCustomerID = customerId;

			String flagCode = "";
			if(ui.getAllUniqueItemFlags()!=null && !(ui.getAllUniqueItemFlags().isEmpty()))
			{
				// With all flags selected the first flag is reported; otherwise the first flag
				// whose code lies between minFlag and maxFlag inclusive, or an empty string if
				// none does.
				if(allFlags)
				{
					flagCode = ui.getAllUniqueItemFlags().get(0).getCode();
				}
				else
				{
					Iterator it2 = ui.getAllUniqueItemFlags().iterator();
					while(it2.hasNext() && flagCode.equals(""))
					{
						Flag flag = (Flag)it2.next();
						if( (flag.getCode().compareTo(minFlag) >= 0) && (flag.getCode().compareTo(maxFlag) <= 0) )
						{
							flagCode = flag.getCode();
						}
					}

				}
			}

			ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setStringValue(flagCode);
			reportParams.add(rp);
			
			proxyPL.incrementBar();								
		}
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);

	}
	
	public long getReportParamsForNotScannedProductsReport(final CallbackObject progressBar, boolean allRoutes,
			long minRoute, long maxRoute,
			boolean allCustomers, long minCustNo, long maxCustNo,
			boolean allDepartments, long minDepartment, long maxDepartment, 
			boolean allWearers, long minWearer, long maxWearer, boolean allProductGroups,
			String minProductGroup, String maxProductGroup, boolean allProducts,
			String minProduct, String maxProduct, boolean allSizes,
			String minSize, String maxSize, boolean allFinishing,
			String minFinishing, String maxFinishing, boolean allFlags,
			String minFlag, String maxFlag, boolean allStays,
			String minStay, String maxStay, long lresValueDate, boolean allChains, String minChainCode, String maxChainCode, long notScannedAfter,
			long businessUnitID, String statusCode) throws ServerArchipelException
	{		
		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);
		Date notScannedAfterDate = ABSDateUtils.fromLongToDate(notScannedAfter);

		boolean hasResidualValueHistory =  systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);		

		List<UniqueItemNonPoolDTO> uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;
				
		uniqueItems = pdUniqueItem.getReportParamsForNotScannedProductsReport(
				allRoutes, minRoute, maxRoute, allCustomers, minCustNo, maxCustNo, allDepartments,
				minDepartment, maxDepartment, allWearers, minWearer, maxWearer,
				allProductGroups, minProductGroup, maxProductGroup, allProducts,
				minProduct, maxProduct, allSizes, minSize, maxSize,
				allFinishing, minFinishing, maxFinishing, allFlags, minFlag,
				maxFlag, allStays, minStay, maxStay, allChains, minChainCode, maxChainCode, notScannedAfterDate, businessUnitID, statusCode);
			
		// Even with no items, a single row with ID -1 is stored so the report still receives the
		// route and chain ranges.
		if (uniqueItems == null || uniqueItems.isEmpty())
		{
			List<ReportParam> reportParamsForNotScannedProductsRpt = new ArrayList<ReportParam>();

			ReportParam rp = new ReportParam(-1);
			
			rp.setNumber5Value(0.0);
			rp.setNumber3Value(0.0);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(null);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			reportParamsForNotScannedProductsRpt.add(rp);
			
			return Main.getBean(ReportParamCreator.class).createReportParams(reportParamsForNotScannedProductsRpt);
			
		}
		
		double price = 0.0;
		
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();					
		proxyPL.setNoOfUnitsBar(uniqueItems.size());

		long prevProductID = -1;
		long prevSizeDefID = -1;
		long prevFinMethodID = -1;
		long prevCustomerID = -1;
		long rvsID = -1;
		double prevPrice = 0;
		
		List<ReportParam> reportParams = new ArrayList<ReportParam>();
		
		
		Iterator<UniqueItemNonPoolDTO> itUniqueItems = uniqueItems.iterator();

		// These objects are reused for every item and only their IDs change; the
		// ProductListPerCustomer built below refers to the same instances.
		Product product    = new Product();
		SizeDefinition sizeDefinition = new SizeDefinition();
		FinishingMethod finishingMethod = new FinishingMethod();

		Wearer wearer = new Wearer();
		WearerEmployment wearerEmployment = new WearerEmployment();
		Customer customer = new Customer();

		while(itUniqueItems.hasNext())
		{
			UniqueItemNonPoolDTO ui = itUniqueItems.next();
			
			double percentage = 0.0;
			double amount     = 0.0;

			amount = ui.getResidualValueAmount();
			
			// build a unique item to look up its residual value scheme
			UniqueItem uniqueItem = new UniqueItemNonPool();

			product.setID(ui.getProductID());
			uniqueItem.setProduct(product);
			
			sizeDefinition.setID(ui.getSizeDefinitionID());
			uniqueItem.setSizeDefinition(sizeDefinition);
			
			finishingMethod.setID(ui.getFinishingMethodID());
			uniqueItem.setFinishingMethod(finishingMethod);
			
			customer.setID(ui.getCustomerID());
			wearer.setCustomer(customer);
			wearerEmployment.setWearer(wearer);
			((UniqueItemNonPool)uniqueItem).setWearerEmployment(wearerEmployment);

			// Only an ID above 0 means a scheme was found; otherwise a new empty scheme is used
			// with its default calculation basis.
			rvsID = pdResidualValueScheme.getResidualValueSchemeID(uniqueItem);
			ResidualValueScheme rvs = null;
			if(rvsID>0)
			{
				rvs = new ResidualValueScheme(rvsID);
				
				pdResidualValueScheme.load(rvs);
				
			}
			else
			{
				rvs = new ResidualValueScheme();	
			}
			
			int age = 0;
			
			// Age is measured in the scheme's unit: weeks in circulation, number of washes, or
			// weeks since last issue. Weeks are rounded up, so 8 days give an age of 2.
			switch(rvs.getCalculationBasis())
			{
				case 1: //weeks in circulation
					{
						// Circulation weeks add the days from earlier issues to the days since the
						// last issue; the earlier count is taken as an absolute value.
						age = (int) Math.ceil((Math.abs(ui.getDaysInCircPrevIssue()) + 
								ABSDateUtils.getDaysBetween(ui.getLastIssueDate(), resValueDate)) / 7.0);
						break;
					}
				case 2: //washings
					{
						age = ui.getWashesTotal();
						break;
					}
				case 3: //weeks since last issue
					{
						
						age = (int) Math.ceil(ABSDateUtils.getNoDaysInBetween(ui.getLastIssueDate(), resValueDate) / 7.0);
						break;
					}
				default:
					break;
			}
			
			
			// An age of 0, including an unknown calculation basis, gives the full 100 percent.
			if ( age != 0 )
			{
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if(def!=null)
				{
					percentage = def.getCalculatedValue(age);
				}
				else
				{
					// When no definition covers the age, an age beyond the scheme's maximum range
					// yields 0 percent; otherwise it is treated as not yet depreciated.
					if(rvs.getMaxResidualValueSchemeRange()>0 && age > rvs.getMaxResidualValueSchemeRange())
					{
						percentage = 0;
					}
					else
					{
						percentage = 100.0;
					}
					
				}
			}
			else
			{
				percentage = 100.0;
			}

			// Consecutive items with the same product, size, finishing method and customer reuse
			// the previous price, so the price lookup runs once per run of equal keys; the saving
			// depends on the query returning items grouped by these keys.
			if ((prevProductID == ui.getProductID()) && (prevSizeDefID == ui.getSizeDefinitionID()) &&
					(prevFinMethodID == ui.getFinishingMethodID()) && (prevCustomerID == ui.getCustomerID())) 
			{
				price = prevPrice;
			}
			else
			{
				// Without the history module the general price list is the fallback; with it, only
				// schemes with replacement price type 1 use the list, and the rest take the
				// historical replacement prices of the item.
				boolean useGeneralPriceList = !hasResidualValueHistory ||
					(hasResidualValueHistory && rvs.getReplacementPriceType() == 1);
					
				price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), 
					product, sizeDefinition, finishingMethod, lresValueDate, false);
				prevPrice = price;
					
				if(useGeneralPriceList)
				{
					// A zero customer price is looked up again with the last argument set to true.
					if(price==0)
					{
						price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), 
								product, sizeDefinition, finishingMethod, lresValueDate, true);
						prevPrice = price;
					}
					
				}
				else
				{
					ProductListPerCustomer plpc = new ProductListPerCustomer();
					
					plpc.setCustomer(customer);
					plpc.setProduct(product);
					plpc.setSizeDefinition(sizeDefinition);
					plpc.setFinishingMethod(finishingMethod);
					plpc.setResidualValueScheme(rvs);
					price = contractService.calculateActualReplacementPrice(plpc, ui.getHistReplacementPriceFirstUse(), ui.getHistReplacementPriceLastUse());
				}					
			}

			amount = (price  * percentage) / 100;
			
			prevProductID = ui.getProductID();
			prevSizeDefID = ui.getSizeDefinitionID();
			prevFinMethodID = ui.getFinishingMethodID();
			prevCustomerID = ui.getCustomerID();

			String flagCode = ui.getUniqueItemFlagCode();

			ReportParam rp = new ReportParam(ui.getID());
			
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(flagCode);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			
			reportParams.add(rp);
			
			proxyPL.incrementBar();
		}
	
		// A closing row with ID -1 is always added after the items and carries the route and chain
		// ranges, as in the empty case.
		ReportParam rp = new ReportParam(-1);
		rp.setNumber5Value(0.0);
		rp.setNumber3Value(0.0);
		rp.setNumber2Value(maxRoute);
		rp.setNumber1Value(minRoute);
		rp.setStringValue(null);
		rp.setStringValue1(minChainCode);
		rp.setStringValue2(maxChainCode);
		reportParams.add(rp);
		proxyPL.incrementBar();								
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}
	
	
	public long getResidualValueWithLinearDepreciation(UniqueItem ui, long resValueDate)
	{
		return scanService.getResidualValueWithLinearDepreciation(ui, ABSDateUtils.fromLongToDate(resValueDate));
	}
	
	/**
	 * Commits on return, so the status updates, packing note lines and route control are stored
	 * together.
	 */
	@AbsTransactional(doCommit = true)
	public void completeRouteControlOutscanPerRoute(RouteControl rc) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		// Only deliveries of this route control whose deliverFrom equals 2 are considered.
		sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
		sc.addCondition("deliverFrom", 1, Integer.valueOf(2), 9);
		List<ActiveStockDelivery> deliveries = pdActiveStockDelivery.getCollection(sc);

		List<PackingNoteLine> pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(rc.getID());
		
		long statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		
		if(deliveries != null && pnLines != null && !pnLines.isEmpty())
		{
			for(ActiveStockDelivery asd : deliveries)
			{
				// Deliveries with no delivered or substituted quantity leave the packing note
				// lines unchanged.
				if(asd.getQuantityDelivered() + asd.getQuantitySubstituted() > 0)
				{
					for(PackingNoteLine pnl : pnLines)
					{
						// A delivery without a finishing method never matches a line.
						if(pnl.getProduct().getID() == asd.getProduct().getID() &&
								pnl.getSizeDefinition().getID() == asd.getSizeDefinition().getID() &&
								asd.getFinishingMethod() != null && pnl.getFinishingMethod().getID() == asd.getFinishingMethod().getID())	
						{
							// Only packing notes in status 10 move to status 20; notes already in
							// another status keep it.
							if(pnl.getPackingNote().getStatus().getCode().equals("10"))
							{
								pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), statusID);
							}
							
							// The line info is loaded before storing so that the delivered amount
							// is written on a complete line; delivered becomes standard plus
							// variation.
							pdPackingNoteLine.loadInfo(pnl);
							pnl.setDeliveredAmount(pnl.getStandardAmount() + pnl.getVariationAmount());
							
							pdPackingNoteLine.store(pnl);
						}
					}
				}
			}
		}
		
		// The packing status is raised to 3 but never lowered if it is already higher.
		if(rc.getPackingstatus() < 3)
		{
			rc.setPackingstatus(3);
		}
		
		rc.setBulkPutUpRouteCompleted(true);
		
		pdRouteControl.store(rc);
	}
    
	/**
	 * Builds one report parameter row per unique item selected for the lease buy-out report and
	 * returns the ID of the created parameter set.
	 */
	public long getReportParamsForLeaseBuyOutReport(long customerID,
            									  boolean allDepartments,long minDepartment,long maxDepartment,
            									  boolean allWearers,long minWearer, long maxWearer,
            									  boolean allEmployments,int minEmployment,int maxEmployment,
            									  boolean allFunctions,String minFunction,String maxFunction,
            									  boolean allProducts,String minProduct,String maxProduct,
            									  boolean allFinishing,String minFinishing,String maxFinishing,
            									  boolean allFlags,String minFlag,String maxFlag) throws ServerArchipelException {
		
		// When the setting cannot be read the error is reported without aborting, and the residual
		// value is recalculated from today's date instead of frozen.
		boolean sqFreezeResidualValue = false;		
		try {		
			sqFreezeResidualValue = systemSettingsAndModulesMgr.getBooleanSettingValue("FREEZERESVALUEQUITWEARER");
		} catch ( Exception ex ) {					
			ExceptionHandlerServer.handle(ex,"Error",getResourceBundle().getString("msgSQError_getting") +
					" FREEZERESVALUEQUITWEARER " +
	    			getResourceBundle().getString("systemsetting_"),false,true);
		}
		
    	List<UniqueItemNonPool> uniqueItems = pdUniqueItem.getAllForLeaseBuyOutReport(customerID,
	                        allDepartments,minDepartment,maxDepartment,
	                        allWearers,minWearer,maxWearer,
	                        allEmployments,minEmployment,maxEmployment,
	                        allFunctions,minFunction,maxFunction,
	                        allProducts,minProduct,maxProduct,
	                        allFinishing,minFinishing,maxFinishing,
	                        allFlags,minFlag,maxFlag);
    	// Returns -1 when nothing matches, so callers can tell "no report rows" apart from a
    	// created report parameter set.
    	if ( uniqueItems == null || uniqueItems.isEmpty() )
    		return -1;
    	
    	List<ReportParam> reportParams = new ArrayList<ReportParam>();
    	// The iterator is raw, so every element is cast to UniqueItem; items come from the lease
    	// buy-out query, which returns UniqueItemNonPool rows.
    	for ( Iterator it=uniqueItems.iterator(); it.hasNext(); ) {
    	    UniqueItem ui = (UniqueItem)it.next();
    	
    	    double percentage = 0;
    	    double amount = 0;
    	    
    	    // A frozen residual value takes the percentage and amount stored on the item;
    	    // otherwise both are worked out for today.
    	    if ( sqFreezeResidualValue ) {
    	    	percentage = ui.getResidualValue();
    	    	amount = ui.getResidualValueAmount();
    	    } else {
    	    	ScanProcedures sp = getScanProcedures();
    		    List<Object> resValues = sp.determineResidualValue(ui, new Date(System.currentTimeMillis()));
    		    // Index 1 of the returned list holds the residual percentage; the amount is the
    		    // replacement price scaled by it, e.g. price 40.00 at 25 percent gives 10.00.
    		    percentage = (Double)resValues.get(1);
    		    double price = sp.getReplacementPriceForUI(ui, new Date(System.currentTimeMillis()));
    		    amount = price*percentage/100;
    	    }
    	    
    	    String flagCode = "";
    	    // The flag text stays empty when the item has no flags or when no flag falls inside
    	    // the requested range.
    	    if ( ui.getAllUniqueItemFlags() != null && !ui.getAllUniqueItemFlags().isEmpty() ) {
    	    	// With all flags selected, only the first flag's description in the session
    	    	// language is used; a missing description yields an empty string.
    	    	if (allFlags) {
    	    		try {
    	    			flagCode = ui.getAllUniqueItemFlags().get(0).getDescription(getSession().getCurrentLanguage()).getDescription();
    	    		} catch(NullPointerException e) {
    	    			flagCode="";
    	    		}
    	    	} else {
    	    		// The loop stops at the first flag whose code lies between minFlag and maxFlag
    	    		// inclusive, because flagCode is then no longer empty.
    	    		for ( Iterator it2=ui.getAllUniqueItemFlags().iterator(); it2.hasNext() && "".equals(flagCode);) {
    	    			Flag flag = (Flag)it2.next();
    	    			if ( flag.getCode().compareTo(minFlag) >= 0 && flag.getCode().compareTo(maxFlag) <=0 ) {
    	    				try {
    	    					flagCode = flag.getDescription(getSession().getCurrentLanguage()).getDescription();
    	    				} catch(NullPointerException e) {
    	    					flagCode = "";
    	    				}
    	    			}
    	    		}
    	    	}
    	    }
    	    
			// Each row is keyed by the item ID; Number5 carries the percentage, Number3 the amount
			// and the string the flag text.
			ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setStringValue(flagCode);
			reportParams.add(rp);
    	}
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

    
    @AbsTransactional(doCommit=true)
    public void buyOut(CallbackObject pl,ProductListPerCustomer plpc,List<WearerInventory> wearerinventories) throws ServerArchipelException {
    	ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
    	try {
    		proxyPL.startProcess();
	    	if ( plpc != null ) {
	    		proxyPL.setNoOfUnitsBar(1);
	    		scanService.buyOut(proxyPL,plpc,null);
	    	} else {
	    		proxyPL.setNoOfUnitsBar(wearerinventories.size());
		    	    for ( WearerInventory wi : wearerinventories ) {
		    	    	scanService.buyOut(proxyPL,null,wi);
		    	    	proxyPL.incrementBar();
		    	}
		    }
    	} finally {
    		proxyPL.endProcess(getSession());
    	}
    }
    
    public CheckUniqueItemValue checkIDCodeForCorrectionUnique(String IDCode,long productID,long sizeID,long gradeID,int stockType,long stockRoomLocationID) throws ServerArchipelException {

    	try {
	    	return getScanProcedures().checkIDCodeForCorrectionUnique(IDCode, productID, sizeID, gradeID, stockType, stockRoomLocationID);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();
	    	checkUniqueItemValue.setValue(1);
	    	return checkUniqueItemValue;
	    }
    }

    
    public StockRoomLocation getCurrentStockRoomLocation() {
        return getScanProcedures().getCurrentStockRoomLocation();
    }
    
    @AbsTransactional(doCommit=true)
    public void processStockCorrectionUnique(long uiID, boolean changeLocation, ReasonCode reason,StockQuantity stockQuantity,int diff) throws ServerArchipelException {

    	try {
    		getScanProcedures().processStockCorrectionUnique(uiID, changeLocation, reason);
	    	// Stock quantity is adjusted only when a quantity record is given and the difference
	    	// is non-zero.
	    	if ( stockQuantity != null && diff != 0 ) {
	    		pdStockQuantity.updateStockDifference(stockQuantity, diff);
	    	}
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    }    
    
    @AbsTransactional(doCommit=true)
    public void ragUniqueItemFromStockCorrection(String idCode,RagReason ragReason,ReasonCode reason) throws ServerArchipelException {

    	// An ID of -1 means the code was not found on this business unit, which raises an
    	// exception naming the code and the unit.
    	long itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCode);
    	UniqueItem ui = null;
    	if ( itemID != -1 ) {
    		// The stored row decides whether the item is loaded as a non-pool or a pool item.
    		if ( pdUniqueItem.uniqueItemNonPoolExists(itemID) == true ) {
    			ui = new UniqueItemNonPool(itemID);
    		} else {
    			ui = new UniqueItemPool(itemID);
    		}
    		pdUniqueItem.load(ui);
        	// The stock room location is optional; its stock room is loaded only when a location
        	// is present.
        	if ( ui.getUniqueItemFixedInfo().getStockRoomLocation() != null ) {
        		pdStockRoomLocation.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
        		pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
        	}
        	pdColor.loadInfo(ui.getProduct().getColor());
        	pdFabric.loadInfo(ui.getProduct().getFabric());
        	pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
        	pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());

    		// A single modification that is not stock with standard size marks the whole item as
    		// non-standard for ragging.
    		boolean isStockWithStandardSize = true;
    		if (ui.getAllUniqueItemModifications() != null) {
        		for ( Iterator it = ui.getAllUniqueItemModifications().iterator();it.hasNext(); ) {
        			UniqueItemModification uim = (UniqueItemModification)it.next();
        			if ( ! uim.isStockWithStandardSize() )
        				isStockWithStandardSize=false;
        		}
    		}
        	
    		getScanProcedures().ragUniqueItemFromStockCorrection(ui,ragReason,! isStockWithStandardSize,reason);
    	} else {
	        String msg = getResourceBundle().getString("ID_Code")+" "+
	                    idCode+" "+
	                    getResourceBundle().getString("msgNotFoundOnBU")+" "+
	                    getSession().getCurrentBusinessUnit().getCode();
	        throw new ServerArchipelException(msg,msg);
	    }
	}
    
    
    @AbsTransactional(doCommit=true)
    public void processUniqueBundle(long uiID, List scanFlags, boolean accept,int maxQuantity,long customerID) throws ServerArchipelException {
    	try {
    		getScanProcedures().processUniqueBundle(uiID, scanFlags, accept, maxQuantity, customerID);
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    }    
    
    @AbsTransactional(doCommit=true)
    public String createBundle(String idCode,boolean generate,int maxInventory) throws ServerArchipelException {
		if ( generate ) {
			// A generated code replaces any code passed in, and the code actually used is
			// returned.
			idCode = scanService.generateIdCode(4);
    	}
		getScanProcedures().createBundle(idCode,maxInventory);
		return idCode;
    }


    public PersistentObject getUnfinishedBundle() throws ServerArchipelException {
    	try {
    		// The unfinished bundle is stored under the primary ID "Dummy" plus the workstation
    		// code for the current business unit.
    		long id = HelperService.getIDByCode("UNIQUEBUNDLE","UNIQUEBUNDLE_ID","PRIMARYID",
    									"Dummy"+getSession().getWorkstationCode(),
    									"BUSINESSUNIT_ID",getSession().getCurrentBusinessUnit().getID());
    		UniqueBundle ub = new UniqueBundle(id);
    		pdUniqueBundle.load(ub);
    		return ub;
    	} catch (ServerArchipelException e) {
    		return null;
    	}
    }
    
    public void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException {
    	getScanProcedures().setCurrentUniqueBundle(ub);
    }

    public List<BundleProduct> getAllBundleProducts(long customerID,long productID,boolean distinct,String shortDesc) throws ServerArchipelException {

    	try {
    		return pdProduct.getAllBundleProducts(customerID,productID,shortDesc,distinct);
    	}
    	catch(Exception e) {
    		// Errors are only logged and an empty list is returned, so callers never receive null.
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    		return new ArrayList<BundleProduct>();
    	}
    }

    @AbsTransactional(doCommit=true)
    public List<String> createBundles(String idCode,boolean generate,int nrBundles,
			    					  long customerID,long productID,long sizeDefinitionID,long finishingID,
			    					  int qty,int maxQuantity,
			    					  List<BundleSortBoxContents> bsbcList) throws ServerArchipelException {
		return getScanProcedures().createBundles(idCode, generate, nrBundles, customerID, productID, sizeDefinitionID, finishingID, qty, maxQuantity, bsbcList);
    }


    public List<UniqueBundleItemLink> getAllUniqueBundleItemLinks(SelectionCriteria sc) throws ServerArchipelException {

		// Object caching is switched on for this transaction before the links are read.
		Transaction.startCaching(CacheManager.OBJECTS);
    	return pdUniqueBundleItemLink.getCollection(sc);
    }

    
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundleItemLink(long id) throws ServerArchipelException {

    	pdUniqueBundleItemLink.remove(id);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundles(List<UniqueBundle> uniqueBundles) throws ServerArchipelException {
    	
    	for ( UniqueBundle ub : uniqueBundles ) {
    		pdUniqueBundle.remove(ub.getID());
    	}
    }

    
	@AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
	public boolean attachMaxXXWashesFlag(long uiID,int scanType) throws ServerArchipelException,ScanException {
		return getScanProcedures().attachMaxXXWashesFlag(uiID,scanType);
	}

	@AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
	public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialog(long uiID,int scanType) throws ServerArchipelException,ScanException {
		return getScanProcedures().getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uiID,scanType);
	}

	@AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
	public void updateUniqueItemDepositStockLocation(long uiID,String depositStockScanLocation) throws ServerArchipelException,ScanException {
		getScanProcedures().updateUniqueItemDepositStockLocation(uiID,depositStockScanLocation);
	}
	
	@AbsTransactional(throwToCaller=ScanException.class)
	public UniqueBundle getUniqueBundleForPoolOutScan(String IDCode,long customerID) throws ServerArchipelException,ScanException {
		return getScanProcedures().getUniqueBundleForPoolOutScan(getSession().getCurrentBusinessUnit().getID(),IDCode,customerID);
	}
	
	@AbsTransactional(throwToCaller=ScanException.class)
	public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(String idCode,long customerID) throws ServerArchipelException,ScanException {
		return getScanProcedures().getUniqueBundleForPoolOutScanCheckingBufferZone(getSession().getCurrentBusinessUnit().getID(),idCode,customerID);
	}
    
    @AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
    public List<Long> processOutScanBundleOnDeliveryNote(long customerID,PackingNoteLine pnl,boolean statusChanged) throws ServerArchipelException,ScanException {

    	return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID,pnl,statusChanged);
    }
    
    @AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
    public List<Long> processOutScanBundleOnDeliveryNote(long customerID,PackingNoteLine pnl,boolean statusChanged,long uniqueBundleId) throws ServerArchipelException,ScanException {

    	return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID,pnl,statusChanged,uniqueBundleId);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateMaxQuantityUniqueBundle(int maxQuantity) throws ServerArchipelException {
    	getScanProcedures().updateMaxQuantityUniqueBundle(maxQuantity);
    }    
    
    @AbsTransactional(doCommit=true)
	public void createUniqueItemFromRag() throws ServerArchipelException {
    	getScanProcedures().createUniqueItemFromRag();
	}    
    
	public List<UniqueItemEmblem> getUniqueItemEmblems(SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueItemEmblem.getCollectionForUI(sc);
	}   
	
	public List<UniqueItemEmblem> getAllUniqueItemEmblems(SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueItemEmblem.getCollection(sc);
	}
	
	/**
	 * Generate UniqueItem Emblem entries for the ones that are defined on the Emblem Template and do not yet appear on the item. 
	 * @param emblemTemplateID The ID of the selected emblem template
	 * @param uniqueItemID The ID of the unique item
	 * @param onlyNotAttached flag if you want only the emblems that are not yet attached
	 * @return List of attachable UI Emblems
	 */
	public List<UniqueItemEmblem> getUniqueIemEmblemsToAttachET(long emblemTemplateID, long uniqueItemID, boolean onlyNotAttached) throws ServerArchipelException {
		// No template lines means nothing to attach, so an empty list is returned.
		List<EmblemTemplateLine> etLines = pdEmblemTemplateLine.loadAll(emblemTemplateID, true);
		if (etLines == null || etLines.isEmpty()) {
			return new ArrayList<UniqueItemEmblem>();
		}
		//retrieve all UIE that are linked to the current UI, irrespective of the quantity.
		SelectionCriteria sc = new SelectionCriteria();
		// Selects every emblem linked to the unique item, whatever its quantity.
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		List<UniqueItemEmblem> uieLines = pdUniqueItemEmblem.getCollection(sc);
		if (uieLines == null) {
			uieLines = new ArrayList<UniqueItemEmblem>();
		}
		List<UniqueItemEmblem> result = new ArrayList<UniqueItemEmblem>(etLines.size());
		for (EmblemTemplateLine etl: etLines) {
			// Matched emblem lines are removed from the working list so no line is counted against
			// two template lines.
			Iterator<UniqueItemEmblem> itUIELines = uieLines.iterator();
			long attachedBeforeQty = 0;
			long uieID = -1;
			while (itUIELines.hasNext()) {
				UniqueItemEmblem uie = itUIELines.next();
				if (uie.belongsTo(etl.getProduct(), etl.getSizeDefinition(), etl.getDescription(), etl.getEmblemType())) {
					//a matching line without a product is reused for the template line
					if (uie.getProduct() == null) {
						// When several product-less lines match, the last one's ID is reused;
						// otherwise -1 creates a new entry.
						uieID = uie.getID();
					}
					// Quantities of all matching lines add up, e.g. lines of 1 and 2 against a
					// template of 3 per garment count as fully attached.
					attachedBeforeQty += uie.getQuantity();
					itUIELines.remove();
				}
			}
			//skip template lines whose quantity is already fully attached
			if (onlyNotAttached && attachedBeforeQty >= etl.getQtyPerGarment()) { 
				continue; 
			}
			// The returned entry starts at quantity 0; the attached-before and requested
			// quantities let the caller work out how many remain.
			UniqueItemEmblem uie = new UniqueItemEmblem(uieID);
			uie.setEmblemTemplateLineID(etl.getID());
			uie.setWOEmblemLineID(-999); //dummy work order emblem line
			uie.setRequestedQty(etl.getQtyPerGarment());
			uie.setAttachedBeforeQty(attachedBeforeQty); //used for determining if there are more to attach.
			uie.setQuantity(0);
			// The emblem comes from stock only when the template line has a product that records
			// passive stock.
			uie.setFromStock(etl.getProduct() != null && etl.getProduct().isRecordPassiveStock());
			uie.setEmblemType(etl.getEmblemType());
			uie.setProduct(etl.getProduct());
			uie.setSizeDefinition(etl.getSizeDefinition());
			uie.setDescription(etl.getDescription());
			uie.setAttachDate(new Date(System.currentTimeMillis()));
			uie.setEmblemTemplateLine(etl);
			result.add(uie);
		}
		return result;
	}
    
	public List<UniqueItemEmblem> getUniqueIemEmblemsToAttachWOL(long woLineID, long uniqueItemID) throws ServerArchipelException {
		return scanService.getUniqueIemEmblemsToAttachWOL(woLineID, uniqueItemID);
	}
	    
    @AbsTransactional(doCommit=true)
	public void processUniqueItemEmblems(long uiID,ReasonCode reasonCode,List<UniqueItemEmblem> uniqueItemEmblems) throws ServerArchipelException {
    	UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(uiID);
    	WearerEmployment wEmp = null;
    	DistributionPoint dip = null;
    	int status = 0;
    	// Non-pool items take the distribution point from the wearer employment, pool items their
    	// own; other kinds leave both null.
    	if ( uniqueItem instanceof UniqueItemNonPool ) {
    		wEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
    		pdWearerEmployment.loadRelatedInfo(wEmp);
    		dip = wEmp.getDistributionPoint();
            // Status 1 is set for free extra garments and for reason codes with inventory trigger
            // 5; otherwise it stays 0.
            if(((UniqueItemNonPool)uniqueItem).isFreeExtraGarment()) {
                status = 1;
            }
    	} else if ( uniqueItem instanceof UniqueItemPool ) {
    		dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
    	}
    	if ( reasonCode != null ) {
    	    pdReasonCode.loadInfo(reasonCode);
    	    if(reasonCode.getInventoryTrigger() == 5) {
    	        status = 1;
    	    }
    	}
    	getScanProcedures().updateUIEmblems(uniqueItemEmblems, uniqueItem, uniqueItem.getProduct(), null, uniqueItem.getCustomer(), dip, wEmp, reasonCode, status, 1, 0);
    }

	public boolean hasAutoFlagDefined(long uiID, int autoFlagID) throws ServerArchipelException {
		List<UniqueItemFlag> flags = this.getAllUniqueItemFlags(uiID, false);
		if(flags == null || flags.isEmpty()){
			return(false);
		}else{
			Flag autoFlag = this.appServerCache.getAutoFlag(autoFlagID);
			
			// An unknown auto flag id yields false rather than an error.
			if(autoFlag == null) return false;
			for(Iterator it = flags.iterator();it.hasNext();){
				UniqueItemFlag uif = (UniqueItemFlag) it.next();
				// This compares the item flag's id against the auto flag's id.
				if(uif.getID() == autoFlag.getID()) return true;
			}
		}
		return(false);
	}

	public boolean checkExistsUIDepositStock(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException{
		return(pdUniqueItem.countUniqueItemsInDepositStock(customerID, productID, sizeID, finMethID) != 0);
	}
	
	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, List<UniqueItemEmblem> uniqueItemEmblems, Boolean[] putOnStock, ReasonCode[] rc) throws ServerArchipelException {
		// putOnStock and rc are indexed in step with the emblem list. Both arrays must be at least
		// as long as the list when putOnStock is non-null. When putOnStock is null, every emblem
		// is removed instead of returned.
		int i = 0;
		for (UniqueItemEmblem uie : uniqueItemEmblems) {
			// An emblem without a product cannot go back to stock, so it is removed even when
			// putOnStock is set.
			if (putOnStock != null && putOnStock[i] && uie.getProduct() != null) {
				uie.setDetach(true);
				uie.setReturnToStock(true);
				uie.setReturnReason(rc[i]);
				scanService.detachUniqueEmblem(ui, uie, null);
			} else {
				pdUniqueItemEmblem.remove(uie.getID());
			}
			i++;
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, List<UniqueItemEmblem> uiEmblemLines) throws ServerArchipelException {
		if(uiEmblemLines==null || uiEmblemLines.isEmpty()) return;
		for(UniqueItemEmblem uie :uiEmblemLines) {
			scanService.detachUniqueEmblem(ui, uie, null);
		}
	}
	
	public boolean shouldDetachEmblems(long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException {
		List<UniqueItemEmblem> uiEmblemLines;
		List<UniqueItemEmblem> listToCompare = null;
		// -1 means "not given" for both ids, and the emblem template takes precedence over the
		// work order line. If neither is given, listToCompare stays null and any linked emblem
		// forces a detach.
		if (emblemTemplateID != -1) {
			//details of an emblem template:
			listToCompare = this.getUniqueIemEmblemsToAttachET(emblemTemplateID, -1, false);
		} else if (workOrderLineID != -1) {
			//details of a line of a work order:
			listToCompare = this.getUniqueIemEmblemsToAttachWOL(workOrderLineID, -1);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		uiEmblemLines = pdUniqueItemEmblem.getCollection(sc);

		if (uiEmblemLines == null || uiEmblemLines.isEmpty()) {
			//performance improvement: no need to dig further since there are no linked emblems.
			return false;
		} else if (listToCompare == null || listToCompare.isEmpty()) {
			return true;
		} else {
			for (Iterator it = uiEmblemLines.iterator(); it.hasNext();) {
				UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
				boolean found = false;
				for (Iterator it1 = listToCompare.iterator(); it1.hasNext() && !found;) {
					UniqueItemEmblem uie1 = (UniqueItemEmblem) it1.next();
					// If the compared line has no emblem template line, the item emblem's own
					// description and type are passed. The match then depends only on product and
					// size.
					if (uie.belongsTo(uie1.getProduct(), uie1.getSizeDefinition(),
							uie1.getEmblemTemplateLine() == null ? uie.getDescription() : uie1.getDescription(),
							uie1.getEmblemTemplateLine() == null ? uie.getEmblemType() : uie1.getEmblemType())) {
						found = true;
					}
				}
				// Every linked emblem must match some line in the list. Extra lines in the list
				// alone never trigger a detach.
				if (!found) {
					//at least one emblem is there where the header and the selected list don't agree.
					return true;
				}
			}
		}
		//everything agreed: no reason to do a detach and make the end user wait again.
		return false;
	}
	
	/**
	 * When an emblem of a certain type should be attached, and there is none, aldus is a shortage or not can be checked.
	 * This method will calculate if it is a shortage, and will return the no of OUTS that can be applied.
	 * In the case where there is NO emblem, the return will be 0.
	 * EX: number of items to be done : 8
     *     number of emblems on stock of the correct type : 5
     *     number of emblems that are on our or already promised on stock for another type (= wrong type, remark that 'uncommitted' is ok to reassign): 4
     *     ANSWER: only 1 OUT can be done.
	 */ 
	public long getNoOfAvailableEmblemsOnStock(long productID,long sizeDefinitionID, long requestedQuantity) throws ServerArchipelException {
		List<StockRoomServicingBU> stockRooms = this.pdStockRoomServicingBU.loadAllForEmblems(this.getSession().getCurrentBusinessUnit().getID());
		List<QualityGrade> qualityGrades;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("priority", 1, Long.valueOf(1L), 9);
		qualityGrades = this.pdQualityGrade.getCollection(sc);
		long qualityGradeID = -1L;
		// The priority-1 quality grade is checked before the stock rooms. So a missing grade
		// throws even when there are no stock rooms to look at.
		if (qualityGrades == null || qualityGrades.isEmpty()) {
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		} else {
			// Only the first grade with priority 1 is used if several exist.
			qualityGradeID = qualityGrades.get(0).getID();
		}
		if (stockRooms == null || stockRooms.isEmpty()) {
			return 0;
		}
		long rest = requestedQuantity;
		Iterator itSR = stockRooms.iterator();
		// This loop takes the priority-1 grade's non-unique ordered quantity from each emblem
		// stock room in turn until the request is covered. Example: a request of 8 with rooms
		// holding 5 and 2 leaves a rest of 1, so the method returns 7.
		while (rest > 0) {
			// When the rooms run out, the method returns only the part that could be covered.
			// Inside the loop rest is always > 0, so the else branch is never reached.
			if (!itSR.hasNext()) {
				if (rest > 0) {
					return requestedQuantity - rest;
				} else {
					return requestedQuantity;
				}
			}
			StockRoom stockRoom = (StockRoom) itSR.next();
			StockReservationPerGrade srg = this.pdStockReservationPerGrade.getStockReservationPerGrade(
					stockRoom.getID(), productID, sizeDefinitionID, false, -1L, qualityGradeID);
			if (srg != null) {
				srg = this.pdStockQuantity.getAvailableStockQuantity(srg.getID(), true);
			}
			// A room with no reservation record, or with zero or negative quantity, is skipped and
			// does not reduce the rest.
			if (srg == null || srg.getQtyNonUniqueOrdered() <= 0) {
				continue; //this stock room doesn't contain enough to be shown!!!
			}
			long qty = srg.getQtyNonUniqueOrdered();
			if (rest > qty) {
				rest -= qty;
			} else {
				rest = 0;
			}
		}
		// The loop was left with rest == 0, so the full request can be served. A request of 0 or
		// less also lands here and is returned unchanged.
		return requestedQuantity;
	}

	public List<UniqueItemPool> getUniqueGarmentsPerPLPC(long customerID,long productID, long sizeID,long finMethID) throws ServerArchipelException{
		return pdUniqueItem.getUniqueGarmentsPerPLPC(customerID, productID, sizeID, finMethID);
	}
	
	public List<UniqueItemNonPool> getUniqueGarmentsPerWePLPC(long customerID,long productID, long sizeID,long finMethID) throws ServerArchipelException{
		return pdUniqueItem.getUniqueGarmentsPerWePLPC(customerID, productID, sizeID, finMethID);
	}
	
	
	public boolean existPLPCWearerGarments(long customerID,long productID, long sizeDefinitionID , long finishingMethodID) throws ServerArchipelException{
		return pdUniqueItem.existPLPCWearerGarments(customerID, productID, sizeDefinitionID , finishingMethodID);
		
	}

	public long countUniqueItemFlagForQuitMat(long customerID,long ldate,long productID, long sizeID,long finishingMethodID) throws ServerArchipelException{
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdUniqueItem.countUniqueItemFlagForQuitMat(customerID,date, productID, sizeID, finishingMethodID);
		
	}

    @AbsTransactional(doCommit = true)
	public void outscanActiveStockAlternativeProcedure(CallbackObject pl, long routeControlID) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		FileWriter logProcessing = null;
		String message = "";
		try {
			proxyPL.startProcess();
			// The timestamp goes into the log file name, so runs in different minutes get separate
			// logs. Runs within the same minute share a name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
			logProcessing = new FileEncodingWriter(new File(ABSFolders.getInstance().getLogFolder(),
					"ActiveStock_AlternativeProcedure_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".log"));
			
			message = this.getResourceBundle().getString("titleActiveStockAlternativeProcedure");
			proxyPL.setMessage(message);
			logProcessing.write(message+"\r\n");
			
			RouteControl routeControl = new RouteControl(routeControlID);
			this.pdRouteControl.load(routeControl);
			message = this.getResourceBundle().getString("msgRoute")+" : "+routeControl.getRoute().getRouteNumber()
				+" "+this.getResourceBundle().getString("msgDrivingDate")+" : "+routeControl.getDrivingDate();
			proxyPL.setMessage(message);
			logProcessing.write(message+"\r\n");
			
			// A route setting of 2 sorts stops descending. Any other value sorts them ascending.
			boolean ascendingOrder = routeControl.getRoute().getPutUpReportPerRouteStop() != 2;
			List<ActiveStockDelivery> allActiveStockDeliveries = this.scanService.generateActiveStockDelivery(routeControlID, false);
			
			if(allActiveStockDeliveries == null || allActiveStockDeliveries.isEmpty()) {
				message = this.getResourceBundle().getString("NoActiveStockDeliveriesFound");
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				return;
			}
			
			AlternativeComparator comparator = new AlternativeComparator(ascendingOrder);
			allActiveStockDeliveries.sort(comparator);
			
			for (Iterator<ActiveStockDelivery> itasd = allActiveStockDeliveries.iterator(); itasd.hasNext();) {
				message = "  ";
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				
				ActiveStockDelivery asd = itasd.next();
				// Only deliveries with deliverFrom 1 that have a related customer are processed.
				// The blank separator line is still written for the skipped ones.
				if(asd.getDeliverFrom() != 1 || asd.getRelatedCustomer()==null) continue;
				
				message = this.getResourceBundle().getString("msgStopNumber")+" : "+asd.getStopNumber()
					+" "+this.getResourceBundle().getString("Customer")+" : "+asd.getRelatedCustomer().getNumber()
					+" "+this.getResourceBundle().getString("msgPackingNote")+" : "+asd.getPackingNoteLine().getPackingNote().getNoteNumber();
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				
				message = this.getResourceBundle().getString("Product")+" : "+asd.getProduct().getCode()
					+" "+this.getResourceBundle().getString("Size1")+" : "+asd.getSizeDefinition().getCode()
					+" "+this.getResourceBundle().getString("msgRequested")+" : "+asd.getQuantityRequested()
					+" "+this.getResourceBundle().getString("msgDelivered")+" : "+asd.getQuantityDelivered();
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				
				List<UniqueItemPool> foundUniques = this.pdUniqueItem.getUniqueItemsForActiveOutscanAlternativeProcedure(
						asd.getProduct().getID(), asd.getSizeDefinition().getID(), asd.getRelatedCustomer().getID());
				if(foundUniques==null || foundUniques.isEmpty()) {
					message = this.getResourceBundle().getString("msgNoMatsFound");
					proxyPL.setMessage(message);
					logProcessing.write(message+"\r\n");
					continue;
				}
				// Existing emergency details count as already delivered. This makes a rerun
				// reserve only the remaining shortfall.
				int noAsdd = this.pdActiveStockDeliveryDetail.getNoOfEmergencyDetails(asd.getID());
				
				// The open quantity is requested minus delivered minus reserved details, and it is
				// rechecked after each reservation. Example: requested 10, delivered 6 and 2
				// details means at most 2 more items are reserved.
				for(Iterator<UniqueItemPool> it2 = foundUniques.iterator(); it2.hasNext() 
						&& ((asd.getQuantityRequested()-asd.getQuantityDelivered()-noAsdd) > 0);) {
					UniqueItem ui = it2.next();
					
					//fill in the active stock delivery detail...
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(asd);
					asdd.setUniqueID(ui.getPrimaryID());
					asdd.setActiveStockLocation(ui.getActiveStockLocation());
					// Detail info 4 marks the detail as reserved by this alternative procedure.
					asdd.setDetailInfo(4);
					this.pdActiveStockDeliveryDetail.create(asdd);
					
					message = this.getResourceBundle().getString("msgReserved")+" : "+ABSStringUtils.LeftPad(ui.getPrimaryID(),24,' ')
						+" "+this.getResourceBundle().getString("msgSection")+" : "+ABSStringUtils.LeftPad(ui.getActiveStockLocation().getSection(),10,' ')
						+" "+this.getResourceBundle().getString("msgLocation")+" : "+ABSStringUtils.LeftPad(ui.getActiveStockLocation().getLocation(),10,' ')
						+" ";
					proxyPL.setMessage(message);
					logProcessing.write(message+"\r\n");
					
					noAsdd++;
				}
			}
			// The progress bar is incremented once for the whole run, not once per delivery.
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			// The error goes to both the progress listener and the log file before it is handled.
			// A failure to write the log is only logged, so the original error still reaches
			// handle.
			proxyPL.setErrorMessage("Error" + ex.getMessage());
			try {
				if (logProcessing != null) {
					logProcessing.write("Error" + ex.getMessage() + "\r\n");
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			}
			proxyPL.endProcess(this.getSession());
		}
	}

    @AbsTransactional(doCommit = true)
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException{
		
		this.getScanProcedures().clearActiveStockLocationsAlternativeProcedure(routeControlID);
		
	}
	
	public void setScanMode(int scanMode, String batchnumber) throws ServerArchipelException{
		setScanMode(scanMode, batchnumber, null);
	}
	
	public void setScanMode(int scanMode, String batchnumber, PersistentObject po) throws ServerArchipelException{
		this.getScanProcedures().setScanMode(scanMode, batchnumber, po);
	}

    public void printBundleLabels(CallbackObject pl, List<String> idList, long buID) throws ServerArchipelException{
        String companyShortName = databaseSettingsCache.getCompanyShortName();

        // Bundle labels are printed only when the company short name matches the LAV customer
        // code, compared without regard to case. For any other company this method does nothing.
        if (CustomerCode.LAV.getCode().equalsIgnoreCase(companyShortName)) {
            Main.getBean(PrintBundleStickersLavantex.class).printStickers(pl, idList, buID);
        }
   }

    public boolean existsItemsLinkedToFlag(long flagID) throws ServerArchipelException {
        return pdAutomaticFlag.existsItemsLinkedToFlag(flagID);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
	public PersistentObject getUniqueItemForReturnCreditItems(String IDCode, long productID, long sizeID, long workorderID)
		throws ServerArchipelException, ScanException {
		return this.getScanProcedures().getUniqueItemForReturnCreditItems(IDCode, productID, sizeID, workorderID);
	}
	
	@AbsTransactional(doCommit = true)
	public void returnCreditItems(UniqueItem uniqueItem, long workorderID, boolean updateStatusToInProgress, boolean updateStatusToCompleted,
		long workorderLineID, int qtyReturned, boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade
		, boolean rag, RagReason ragReason) throws ServerArchipelException {
		// Detach the emblems before the items are returned.
		if (uniqueItem != null && uniqueItem.getAllEmblems() != null && !uniqueItem.getAllEmblems().isEmpty()) {
			for (Iterator it = uniqueItem.getAllEmblems().iterator(); it.hasNext();) {
				UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
				scanService.detachUniqueEmblem(uniqueItem, uie, null);
			}
		}
		this.getScanProcedures().returnCreditItems(uniqueItem, workorderID, updateStatusToInProgress, updateStatusToCompleted,
			workorderLineID, qtyReturned, unique, srl, customerRelated, sizeID, grade, rag, ragReason);
	}
	
	@AbsTransactional(doCommit = true)
	public void importInOutScans(CallbackObject pl, boolean importInscans, boolean importOutscans) throws ServerArchipelException {
		Main.getBean(ImportInOutScans.class).importInOutScans(pl, importInscans, importOutscans);
	}
	
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdInternalValueHistory.getLastInternalValueHistory(sc);
	}
	
	/**
	 * Simply creates a new 'batch job' every time this method is called.
	 */
	@AbsTransactional(doCommit = true)
	public BatchJob createNewBatchJob(PlantDepartment pd) throws ServerArchipelException {
		BatchJob bj = new BatchJob();
		
		bj.setPlant(this.getSession().getCurrentBusinessUnit().getPlant());
		bj.setPlantDepartment(pd);
		bj.setCreationDate(new Date(System.currentTimeMillis()));
		bj.setYear(ABSDateUtils.getYearNumber(bj.getCreationDate()));
		bj.setStatus(1);
		// Worked example: week 7 and department code "12" give prefix 7 * 100 + 12 = 712. The
		// department code must parse as an integer, or a NumberFormatException is thrown. A code
		// of 100 or more overlaps the next week's range.
		int prefix = ABSDateUtils.getWeekNumber(bj.getCreationDate()) * 100 + Integer.parseInt(pd.getCode());
		bj.setBatchNumber(this.pdBatchJob.getNextFreeBatchNumber(prefix, this.getSession().getCurrentBusinessUnit().getPlant().getID()));
		
		bj.setWorkstation(this.getSession().getWorkstation());
		
        pdBatchJob.create(bj);
        // The new batch job also becomes the session's current batch job, replacing any earlier
        // one.
        this.getSession().setCurrentBatchJob(bj);
        
		return bj;
	}

    @AbsTransactional(doCommit = true)
    public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment pd, Workstation creationWorkstation, String remark, TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException{
    	
    	return scanService.createNewCleanroomBatchForTreatmentScan(pd, creationWorkstation, remark, treatmentType, cleanroomBatchNumber);
    }


    public long getNextCleanroomBatchNumber() throws ServerArchipelException {
    	long batchNumber = -1;
    	// The first failure is swallowed on purpose. A failure here is treated as a missing
    	// sequence for the current business unit, so the sequence is created and the call retried
    	// once.
    	try {
    		batchNumber = this.scanService.getNextCleanroomBatchNumber();
    		return batchNumber;
    	} catch(Exception e1){}
    	try {
    		//Create the sequence on the database for the new business unit
    		this.runThroughProxy(this).createSequenceBusinessUnit();
    		batchNumber = this.scanService.getNextCleanroomBatchNumber();
    	} catch(Exception e2){
    		ExceptionHandlerServer.handle(e2);
    	}
    	// This returns -1 when the retry fails as well. Callers must treat -1 as "no number".
    	return batchNumber;
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void createSequenceBusinessUnit() throws ServerArchipelException {
		// The sequence starts at 1 and is capped at 99999999999999. It is scoped by the current
		// business unit's code.
		this.pdBusinessUnit.createSequence("SEQ_CLEANROOMBATCHNR", this.getSession().getCurrentBusinessUnit().getCode(), 1, 99999999999999L);
    }
    
    public List<BatchJobContent> getAllBatchJobContentsForDepartment(long departmentID) throws ServerArchipelException {
    	return this.pdBatchJobContent.getAllBatchJobContentsForDepartment(departmentID);
    }
	
    @AbsTransactional(doCommit = true)
    public List<BatchJob> getAllBatchJobs(SelectionCriteria sc) throws ServerArchipelException {
    	// Unused and unclosed batch jobs are cleaned up before the list is read, so they never
    	// appear in the result. This is why the read commits.
    	pdBatchJob.cleanUpNotUsedAndNotClosedBatchJobs();
    	return pdBatchJob.getCollection(sc);
    }

	/**
	 * Method to load the list of all BatchJobs
	 * 
	 * @param SelectionCriteria
	 *            ( preselection )
	 * @return List of BatchJobs
	 * @throws ServerArchipelException
	 */
	@Override
	public List<BatchJob> getAllBatchJobsForInscan(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdBatchJob.loadAllBatchJobs(sc);
	}

	@Override
	public List<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc)
			throws ServerArchipelException {
		return this.scanService.getAllCleanroomBatches(sc);
	}

	/**
	 * Method to load the list of all BatchJobContents for one BatchJob
	 * 
	 * @param id
	 *            of BatchJob
	 * @return List of BatchJobContents
	 * @throws ServerArchipelException
	 */
	@Override
	public List<BatchJobContent> getAllBatchJobContents(long parentID)
			throws ServerArchipelException {
		return pdBatchJobContent.loadAll(parentID);
	}

	/**
	 * Method to lock a BatchJob
	 * 
	 * @param BatchJob
	 * @throws ServerArchipelException
	 */
	@Override
	public void lockBatchJob(BatchJob batchJob) throws ServerArchipelException {
		// The session's batch job is cleared first. If the lock check, the reload or the
		// closed-status check throws, the session is left with no current batch job rather than
		// the previous one.
		getSession().setCurrentBatchJob(null);

		// First check if this BatchJob is already open by another workstation
		serverSessionMgr.checkIfBatchJobIsLockedByAnotherSession(batchJob,
				getSession());

		// Get the most recent info of this BatchJob
		pdBatchJob.load(batchJob);

		// Status 3 is the closed state, which is refused with the batch-closed message. The fresh
		// load above makes this check use the stored status, not the caller's copy.
		if (batchJob.getStatus() != 3) {
			getSession().setCurrentBatchJob(batchJob);
		} else {
			throw new ServerArchipelException(getResourceBundle().getString(
					"msgErrBatchClosed1"), getResourceBundle().getString(
					"msgErrBatchClosed2"));
		}
	}

	/**
	 * Method to release the current BatchJob
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void releaseBatchJob(boolean fromInscan)
			throws ServerArchipelException {
		// The batch job is only closed when the release comes from inscan. In every case the
		// session's current batch job is cleared at the end, even when nothing is stored.
		if (getSession().getCurrentBatchJob() != null && fromInscan) {
			List childs = pdBatchJobContent.loadAll(getSession()
					.getCurrentBatchJob().getID());

			// The batch job is closed only when it has no contents and no other session holds it
			if ((childs == null || childs.isEmpty()) && !serverSessionMgr.isBatchJobLockedByAnotherSession(getSession().getCurrentBatchJob(), getSession())) {
				// Reloaded before setting status 3, so the store writes the latest stored values
				// and not the possibly stale session copy.
				pdBatchJob.load(getSession().getCurrentBatchJob());
				getSession().getCurrentBatchJob().setStatus(3);
				pdBatchJob.store(getSession().getCurrentBatchJob());
			}
		}

		getSession().setCurrentBatchJob(null);
	}

	/**
	 * Method to get the last sorting color
	 * 
	 * @return last SortingColor
	 * @throws ServerArchipelException
	 */
	@Override
	public SortingColor getLastSortingColor() throws ServerArchipelException {
		ScanProcedures sp = getScanProcedures();
		try {
			sp.synchronizeSortingColorsForBatchJob();
		} catch (Exception ex) {
			ExceptionHandlerServer
					.handleWithLogOnly(ex, ex.getMessage());
		}
		return sp.getLastSortingColor();
	}

	/**
	 * Method to get the last sorting color
	 * 
	 * @param Department
	 * 
	 * @return last SortingColor
	 * @throws ServerArchipelException
	 */
	@Override
	public SortingColor getLastSortingColor(Department dep)
			throws ServerArchipelException {
		try {
			ScanProcedures sp = getScanProcedures();
			sp.synchronizeSortingColorsForBatchJob();
			return sp.getLastSortingColor(dep);
		} catch (Exception ex) {
			ExceptionHandlerServer
					.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}

	/**
	 * Method to load the list of CPLs for a batch job
	 * 
	 * @param SelectionCriteria
	 *            (to retrieve one CPLD or a range)
	 * @param id
	 *            of BatchJob
	 * @return List of CustomerProcessListDetail
	 * @throws ServerArchipelException
	 */
	@Override
	public List<CustomerProcessListDetail> getAllCustomerProcessListDetails(
			SelectionCriteria sc, long batchJobId)
			throws ServerArchipelException {
		return pdCustomerProcessListDetail.getCollection(sc, batchJobId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void actionReleaseCustomerProcessList(PersistentObject po)
			throws ServerArchipelException {
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		CustomerProcessListDetail cpld = (CustomerProcessListDetail) po;

		// The colour is read before the list's sorting colour is cleared below. It is then
		// released to ScanProcedures at the end, after the store and the content updates.
		SortingColor color = cpld.getCustomerProcessList()
				.getSortingcolor();
		CustomerProcessList cpl = cpld.getCustomerProcessList();
		// The sorting colour is only cleared and stored when it is still set, so a second release
		// of the same list writes nothing here.
		pdCustomerProcessList.loadInfo(cpl);
		if (cpl.getSortingcolor() != null) {
			cpl.setSortingcolor(null);
			pdCustomerProcessList.store(cpl);
		}

		List<BatchJobContent> bjcToUpdate = pdBatchJobContent
				.getAllBatchJobContentsForCPL(cpld);
		if ((bjcToUpdate != null) && (!bjcToUpdate.isEmpty())) {
			Iterator it = bjcToUpdate.iterator();
			while (it.hasNext()) {
				BatchJobContent bjc = (BatchJobContent) it.next();
				pdBatchJobContent.loadInfo(bjc);
				bjc.setStatus(3);
				pdBatchJobContent.store(bjc);
				
				// Close the parent BJ for this company code when last child is closed
				if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName) && !pdBatchJob.hasBatchJobContentsNewOrInProgress(bjc.getBatchJob().getID())) {
					pdBatchJob.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(), 3, 2);
				}
			}
		}

		// Colours are synchronized before the release, so the release works against the current
		// colour state of the batch job.
		ScanProcedures sp = getScanProcedures();
		sp.synchronizeSortingColorsForBatchJob();
		sp.releaseColor(color);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCPLForBatchContents(List<CustomerProcessListDetail> contents)
			throws ServerArchipelException {
		for (CustomerProcessListDetail cpld : contents) {
			List<BatchJobContent> bjcToUpdate = pdBatchJobContent
					.getAllBatchJobContentsForCPL(cpld);

			// Details with no batch job contents are skipped. A null or empty list means there is
			// nothing to delete for that detail.
			if (bjcToUpdate == null || bjcToUpdate.isEmpty()) {
				continue;
			}

			for (BatchJobContent bjc : bjcToUpdate) {
				pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());
			}
		}
	}

	/**
	 * Method to undo the outscan of a garment
	 * 
	 * @param String
	 *            idcode
	 * @return int result of the undo
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public int undoOutscan(String idCode) throws ServerArchipelException {
		// Delegates with 0 as outScanNoDelivery.
		return undoOutscan(idCode, 0);
	}

	/**
	 * Method to undo the outscan of a garment
	 * 
	 * @param String
	 *            idcode
	 * @param outScanNoDelivery
	 * @return int result of the undo
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public int undoOutscan(String idCode, int outScanNoDelivery)
			throws ServerArchipelException {
		return this.scanService.undoOutscanSortBatch(idCode, outScanNoDelivery);
	}

	/**
	 * Undo outscan with dto which contains same properties as are send during inscan (removed, returnToStock,...)
	 * 
	 * @param idCode
	 * @param outScanNoDelivery
	 * @param dtoUniqueItem
	 * @return int result of the undo
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public int undoOutscan(String idCode, int outScanNoDelivery, DTOUniqueItemForUndoOutScan dtoUniqueItem) throws ServerArchipelException {
		return this.scanService.undoOutscanSortBatch(idCode, outScanNoDelivery, dtoUniqueItem);
	}

	/**
	 * Sets the the current plantDepartment on the session
	 * 
	 * @param plantDepartmentID
	 * @throws ServerArchipelException
	 */
	@Override
	public void setCurrentPlantDepartment(long plantDepartmentID)
			throws ServerArchipelException {
		getSession().setCurrentPlantDepartmentID(plantDepartmentID);
	}

	/**
	 * Method for rewash scan
	 * 
	 * @param String
	 *            idcode
	 * @return int result of the undo outscan
	 */
	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	@Override
	public int rewashFromOutscanSortBatch(String idCode)
			throws ServerArchipelException, ScanException {
		int ret;
		ScanProcedures scanProcedures = getScanProcedures();
		// Undo outscan: step 1
		ret = scanProcedures.undoOutscanSortBatch(idCode, null, false, 0, true,
				4, null);
		// Rewash scan: step 2
		UniqueItem ui = scanProcedures.getUniqueItemForRewashScan(
				getSession().getCurrentBusinessUnit().getID(), idCode);
		try {
			// The item is registered with ScanProcedures only for the duration of the scan. The
			// finally block removes it even when processing throws, so no item is left registered.
			scanProcedures.addUI(ui);
			scanProcedures.processScan(ui.getID(), null,
					4, true, null, new Date(
							System.currentTimeMillis()), -1, -1, -1, -1, null,
					-1, null, -1, null, null, 0, -1, -1, -1);
		} finally {
			scanProcedures.removeUI(ui.getID());
		}
		return ret;
	}

	/**
	 * Method for repair scan
	 * 
	 * @param RepairHistory
	 *            (the repairs)
	 * @param String
	 *            idcode
	 * @return int result of the undo outscan
	 */
	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	@Override
	public int repairFromOutscanSortBatch(List<RepairHistory> repairs,
			String idCode) throws ServerArchipelException, ScanException {
		int ret;
		ScanProcedures scanProcedures = getScanProcedures();
		// Undo outscan: step 1
		ret = scanProcedures.undoOutscanSortBatch(idCode, 
				this.scanService.hasModuleNoDeliveryReasons() ? 3 : 0);
		// Repair scan: step 2
		UniqueItem ui = scanProcedures.getUniqueItemForRepairScan(getSession()
				.getCurrentBusinessUnit().getID(), idCode);
		try {
			scanProcedures.addUI(ui);
			// The last argument is true whenever the undo result is not 1.
			scanProcedures.processRepairScan(ui.getID(), null, repairs, true,
					true, (ret != 1));
		} finally {
			scanProcedures.removeUI(ui.getID());
		}
		return ret;
	}

	/**
	 * Method to check if a new delivery note can be created; throws if not
	 * 
	 * @param cpld
	 * @param bjc
	 */
	@Override
	public void canCreateDeliveryNoteFromOutscanSortBatch(
			CustomerProcessListDetail cpld, BatchJobContent bjc)
			throws ServerArchipelException {
		long departmentID = 0;
		long bjcID = 0;
		long cpldID = 0;
		Date date = null;
		// When cpld is given, the department, content, date and detail id all come from its batch
		// job content. Otherwise bjc must be non-null, and cpldID stays 0.
		if (cpld != null) {
			departmentID = cpld.getBatchJobContent().getDepartment().getID();
			bjcID = cpld.getBatchJobContent().getID();
			date = cpld.getBatchJobContent().getPlannedDeliveryDate();
			cpldID = cpld.getID();
		} else {
			departmentID = bjc.getDepartment().getID();
			bjcID = bjc.getID();
			date = bjc.getPlannedDeliveryDate();
		}

		// If another CPL was already created from another CPLD, disallow to create a new one
		if (pdCustomerProcessList.existsAnotherCPL(departmentID, bjcID, cpldID, date)) {
			throw new ServerArchipelException(getResourceBundle().getString(
					"msgDeliveryNoteCannotBeCreated"));
		}

		// If another batch with same workstation and same plndelivery date exists, 
		// it is not allowed to create delivery note for this batch
		String check = pdBatchJobContent.getOtherBatchLinkedToDepartment(bjcID, departmentID, date);
		// An empty string from the lookup means no other batch is linked. Any other value is
		// appended to the error message.
		if (!"".equals(check)) {
			throw new ServerArchipelException(
					getResourceBundle().getString("msgDeliveryNoteCannotBeCreated2") + " " + check);
		}
	}

	/**
	 * Method to get the stationLineNumber seen from all stations screen or line screen
	 * 
	 * @return List<Long> first value is all stations info
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Long> getOptimaStationLineInformation()
			throws ServerArchipelException {
		List<Long> info = new ArrayList<Long>();
		// The first entry is the all-stations value and the second the line value. Each is rounded
		// to the nearest whole number.
		info.add(Math.round(pdOptimaHistory.getOptimaStationLine(true)));
		info.add(Math.round(pdOptimaHistory.getOptimaStationLine(false)));

		return info;
	}

	/**
	 * Method to get all Batches for a department for which it is used
	 * 
	 * @return String
	 * @throws ServerArchipelException
	 */
	@Override
	public String useAtAnotherWorkstation(long departmentID)
			throws ServerArchipelException {
		return pdBatchJobContent.useAtAnotherWorkstation(departmentID);
	}

	/**
	 * Process offline scan
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void processOfflineScan(CallbackObject pl, List<String> allLines)
			throws ServerArchipelException {
		getScanProcedures().processOfflineScan(pl, allLines);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void actionReleaseBatchJobContent(PersistentObject po)
			throws ServerArchipelException {
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		BatchJobContent bjc = (BatchJobContent) po;
		bjc.setStatus(3);
		pdBatchJobContent.store(bjc);
	
		// Close the parent BJ for this company code when last child is closed
		if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName) && !pdBatchJob.hasBatchJobContentsNewOrInProgress(bjc.getBatchJob().getID())) {
			pdBatchJob.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(), 3, 2);
		}
	}

	@Override
	public void convertItemsOwnedProperty(CallbackObject pl, int convertFrom,
			int action, int convertItems, int customerRelated, long customerID,
			long minWearerNr, long maxWearerNr, String minFunction,
			String maxFunction, String minProduct, String maxProduct,
			String minSize, String maxSize, String minFinMeth,
			String maxFinMeth, boolean convertInactiveWearers, boolean putFlag,
			long reasonCodeID, long flagID) throws ServerArchipelException {
		// When action is 1, the conversion runs inside the current transaction and nothing is
		// committed here. Any other action commits separately. putFlag is only passed on in the
		// committing branch.
		if (action == 1) {
			convertItemsWithoutCommit(pl, convertFrom, action, convertItems,
					customerRelated, customerID, minWearerNr, maxWearerNr,
					minFunction, maxFunction, minProduct, maxProduct, minSize,
					maxSize, minFinMeth, maxFinMeth, convertInactiveWearers,
					reasonCodeID, flagID);
		} else {
			// Reached through the proxy so that the REQUIRES_NEW transaction on
			// convertItemsWithCommit takes effect. A plain this-call would skip the proxy, and the
			// conversion would run in the caller's transaction without its own commit.
			runThroughProxy(this).convertItemsWithCommit(pl, convertFrom, action, convertItems, customerRelated, customerID,
					minWearerNr, maxWearerNr, minFunction, maxFunction, minProduct, maxProduct, minSize,
					maxSize, minFinMeth, maxFinMeth, convertInactiveWearers, putFlag, reasonCodeID, flagID);
		}
	}

	/**
	 * Runs in a new transaction that commits on its own. Its work therefore stays committed even
	 * if the calling transaction later rolls back.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void convertItemsWithCommit(CallbackObject pl, int convertFrom,
			int action, int convertItems, int customerRelated, long customerID,
			long minWearerNr, long maxWearerNr, String minFunction,
			String maxFunction, String minProduct, String maxProduct,
			String minSize, String maxSize, String minFinMeth,
			String maxFinMeth, boolean convertInactiveWearers, boolean putFlag,
			long reasonCodeID, long flagID) throws ServerArchipelException {
		Main.getBean(ConvertItemsOwnedProperty.class).convertItems(pl,
				convertFrom, action, convertItems, customerRelated, customerID,
				minWearerNr, maxWearerNr, minFunction, maxFunction, minProduct,
				maxProduct, minSize, maxSize, minFinMeth, maxFinMeth,
				convertInactiveWearers, reasonCodeID, flagID);
	}

	/**
	 * Runs in whatever transaction is already open and has no commit of its own. It takes no
	 * putFlag, unlike convertItemsWithCommit.
	 */
	public void convertItemsWithoutCommit(CallbackObject pl, int convertFrom,
			int action, int convertItems, int customerRelated, long customerID,
			long minWearerNr, long maxWearerNr, String minFunction,
			String maxFunction, String minProduct, String maxProduct,
			String minSize, String maxSize, String minFinMeth,
			String maxFinMeth, boolean convertInactiveWearers, long reasonCodeID,
			long flagID) throws ServerArchipelException {
		Main.getBean(ConvertItemsOwnedProperty.class).convertItems(pl,
				convertFrom, action, convertItems, customerRelated, customerID,
				minWearerNr, maxWearerNr, minFunction, maxFunction, minProduct,
				maxProduct, minSize, maxSize, minFinMeth, maxFinMeth,
				convertInactiveWearers, reasonCodeID, flagID);
	}

	@Override
	public long getCurrentBatchJobNumber() {
		// Returns 0 when no batch job is set on the session.
		if (getSession().getCurrentBatchJob() != null) {
			return getSession().getCurrentBatchJob().getBatchNumber();
		} else {
			return 0l;
		}
	}

	/**
	 * To move a garment from a customer to another
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void moveGarmentToAnotherCustomer(long uniqueItemID,
			long customerID, boolean temporary) throws ServerArchipelException {
		getScanProcedures().moveGarmentToAnotherCustomer(uniqueItemID,
				customerID, temporary);
	}

	/**
	 * Returns the scans of Outscan and Delivery, and the count of garments for a combination of route/route control/date.
	 * 
	 * @param SelectionCriteria
	 */
	@Override
	public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(
			SelectionCriteria conditions) throws ServerArchipelException {
		return pdUniqueItemProcessor.getScansAndCountsPerRouteDate(conditions);
	}

	/**
	 * Returns the scans of Outscan and Delivery, and the count of garments for a combination of route/route control/date for details of garment.
	 * 
	 * @param long[] routeControlIDs
	 * @param SelectionCriteria
	 */
	@Override
	public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(
			long[] routeControlIDs, SelectionCriteria conditions) throws ServerArchipelException {
		return pdUniqueItemProcessor.getScansAndCountsPerRouteDateDetails(routeControlIDs, conditions);
	}

	/**
	 * Method used to get counts of routes for selected dates
	 * 
	 * @param SelectionCriteria
	 */
	@Override
	public List<ScanAndCount> getScansAndCountsPerRoute(
			SelectionCriteria conditions) throws ServerArchipelException {
		return pdUniqueItemProcessor.getScansAndCountsPerRoute(conditions);
	}

	/**
	 * Method used to get counts of customers for selected dates
	 * 
	 * @param SelectionCriteria
	 */
	@Override
	public List<ScanAndCount> getScansAndCountsPerCustomer(
			SelectionCriteria conditions) throws ServerArchipelException {
		return pdUniqueItemProcessor.getScansAndCountsPerCustomer(conditions);
	}

	/**
	 * Method used to get counts of distribution points for selected dates
	 * 
	 * @param SelectionCriteria
	 */
	@Override
	public List<ScanAndCount> getScansAndCountsPerDistributionPoint(
			SelectionCriteria conditions) throws ServerArchipelException {
		return pdUniqueItemProcessor.getScansAndCountsPerDistributionPoint(conditions);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void outScanWorkOrdersInBatch(CallbackObject pl, long customerID,
			long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder, long minAssignDate,
			long maxAssignDate, long deliveryDate, long employeeID)
			throws ServerArchipelException {
		// The wrapper is ended in the finally block, so the progress process is always closed,
		// even after an error or an interrupt.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {

			Customer customer = pdCustomer
					.getCustomerMinimalInfo(customerID);

			proxyPL.startProcess();
			proxyPL.setMessage(getResourceBundle().getString(
					"msgOutscanWorkOrdersInBatch"));
			proxyPL.setMessage(getResourceBundle().getString("msgSPDateTime")
					+ " : " + new Timestamp(System.currentTimeMillis()));
			proxyPL.setMessage(getResourceBundle().getString("msgSystemUser")
					+ " : " + getSession().getSysUserProfile().getName());
			proxyPL.setMessage("");
			proxyPL.setMessage(getResourceBundle().getString("Customer") + " : "
					+ customer.getNumber() + " " + customer.getName());
			// A minimum of 0 or less means all wearers. Likewise for work orders below.
			if (minWearer <= 0) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message2")
						+ getResourceBundle().getString("All"));
			} else {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message2")
						+ minWearer
						+ " "
						+ getResourceBundle().getString("to")
						+ " "
						+ maxWearer);
			}
			if (minWorkOrder <= 0) {
				proxyPL.setMessage(getResourceBundle().getString(
						"msgFromWorkOrder")
						+ " : " + getResourceBundle().getString("All"));
			} else {
				proxyPL.setMessage(getResourceBundle().getString(
						"msgFromWorkOrder")
						+ " : "
						+ minWorkOrder
						+ " "
						+ getResourceBundle().getString("to")
						+ " "
						+ maxWorkOrder);
			}
			// -999 marks an unset date. For the assign date it means all dates; for the delivery
			// date it means no delivery date is shown and no packing notes are made.
			if (minAssignDate == -999) {
				proxyPL.setMessage(getResourceBundle().getString(
						"msgFromAssignDate")
						+ " : " + getResourceBundle().getString("All"));
			} else {
				proxyPL.setMessage(getResourceBundle().getString(
						"msgFromAssignDate")
						+ " : "
						+ minAssignDate
						+ " "
						+ getResourceBundle().getString("to")
						+ " "
						+ maxAssignDate);
			}
			if (deliveryDate != -999) {
				proxyPL.setMessage(getResourceBundle().getString(
						"Delivery_date")
						+ " : " + deliveryDate);
			}

			// Get the unique non pool items for the customer and the given ranges
			List<UniqueItemNonPool> items = pdUniqueItemNonPool
					.getUniqueItemsForOutscanWorkOrdersInBatch(
							customerID, minWearer, maxWearer,
							minWorkOrder, maxWorkOrder, null,null,
							ABSDateUtils.fromLongToDate(minAssignDate),
							ABSDateUtils.fromLongToDate(maxAssignDate));
			if (items != null && !items.isEmpty()) {
				List<DeliveryScan> deliveryScans = scanService
						.generateDeliveryScanForOutScanWorkOrdersInBatch(proxyPL, items,
								ABSDateUtils.fromLongToDate(deliveryDate));
				// Can throw InterruptedException. The handler below restores the thread's
				// interrupt flag rather than reporting an error.
				Thread.sleep(1);

				if (deliveryDate != -999) {
					proxyPL.setMessage(getResourceBundle().getString(
							"msgPackingNotes"));

					// A delivery date is given: create packing notes for the generated scans
					ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
					scanProcedures.initialize(null);
					Main.getBean(DeliveryScansToPNProcessor.class).process(
							proxyPL, employeeID, deliveryScans,
							ABSDateUtils.fromLongToDate(deliveryDate), scanProcedures);
				}
			} else {
				proxyPL.setMessage(getResourceBundle().getString(
						"msgNoGarmentsFound"));
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	

	public PersistentObject getRouteItemInformation(long uniqueID) throws ServerArchipelException {
		UniqueItemRoute uir = new UniqueItemRoute(uniqueID);
		Route r = null;
		try {
			pdUniqueItemRoute.loadInfo(uir, false);

			// Each route is kept in r, loaded together with its driving day, and then set back on
			// the item, so the item ends up holding the loaded route object.
			if (uir.getLastOutRoute() != null) {
				r = uir.getLastOutRoute();
				pdRoute.loadInfo(uir.getLastOutRoute());
				pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
				uir.setLastOutRoute(r);
			}
			if (uir.getPlannedOutRoute() != null) {
				r = uir.getPlannedOutRoute();
				pdRoute.loadInfo(uir.getPlannedOutRoute());
				pdDay.loadInfo(uir.getPlannedOutRoute().getDrivingDay());
				uir.setPlannedOutRoute(r);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return uir;
	}

	@AbsTransactional(doCommit = true)
	public void putRagItemBackOnStock(RaggedItem raggedItem, QualityGrade qd, ReasonCode rc, StockRoomLocation srl)
			throws ServerArchipelException {
		Status status = new Status(appServerCache.getStatusID("UI", "10", this.getSession().getLocale()));
		Status prevStatus = new Status(appServerCache.getStatusID("UI", "40", this.getSession().getLocale()));
		Stay stayInStock = new Stay(appServerCache.getStayID(1, 10, this.getSession().getLocale()));
		// The restored item gets the in-stock status, the previous status and an in-stock stay,
		// all resolved for the session locale.
		UniqueItemPool uniqueItem = raggedItem.makeUniqueItem(status, prevStatus, stayInStock,
				this.getSession().getCurrentBusinessUnit());

		// set residual value fields (also for ragged)
		scanService.makeResidualValueForUniqueItem(uniqueItem, raggedItem);
		// An item rag without a related customer must not keep one after conversion.
		if(raggedItem.getRelatedCustomer()==null) uniqueItem.setRelatedCustomer(null);
		// The stock room location's business unit takes precedence over the session's unit when it
		// resolves to a positive ID.
		if(srl!=null) {
			 long buSRL= pdStockRoomLocation.getBUFromStockRoomLocation(srl.getID());
			 if(buSRL>0) uniqueItem.setBusinessUnit(new BusinessUnit(buSRL));
		}
		UniqueItemFixedInfo uniqueItemFixedInfo = raggedItem.makeFixedInfo();
		uniqueItemFixedInfo.setQualityGrade(new QualityGrade(qd.getID()));
		uniqueItemFixedInfo.setReasonCode(rc);
		uniqueItemFixedInfo.setStockRoomLocation(srl);
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		// The new unique item ID is used for the secondary ID, the rag link, the moved content and
		// the cleanroom batch before the rag row is removed.
		long id = pdUniqueItem.create(uniqueItem);

		scanService.updateCleanroomBatchContentForRaggedItem(id, raggedItem);

		// update secondary ID
		try {
			if (raggedItem.getSecondaryID() != null) {
				pdUniqueItem.addSecondaryID(id, raggedItem.getSecondaryID(), raggedItem.getPrimaryID(),
						raggedItem.getBusinessUnit().getID());
				pdUniqueItem.updateSecondaryIDBU(id, uniqueItem.getBusinessUnit().getID());
			}

			pdUniqueItem.updateUniqueItemLinkOnRag(id);

			scanService.transferUniqueORPackRagContentToUniqueContent(raggedItem.getID(), id);
			pdRaggedItem.remove(raggedItem.getID());

			// Transaction type 13 is used both for the scan record and for the passive stock
			// quantity update, so the two must stay the same.
			long transactionTypeID = 13;
			Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(), transactionTypeID);
			scan.setReasonCode(rc);
			scan.setQualityGrade(qd);
			pdScan.create(scan);
			
			boolean hasModuleMag=systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
			// Stock quantities are only adjusted when the MAG module is active and the product
			// records passive stock.
			if(hasModuleMag) {
				pdProduct.loadInfo(uniqueItem.getProduct());
				if(uniqueItem.getProduct().isRecordPassiveStock()) {
					pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
					getScanProcedures().updateStockQuantityForReturnToStock(uniqueItem,transactionTypeID);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		// Without a customer plpc stays null, and the residual value undo gets no product list.
		ProductListPerCustomer plpc = null;
		if (uniqueItem.getCustomer() != null) {
			plpc = pdProductListPerCustomer
					.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()),
							uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
							uniqueItem.getSizeDefinition().getID(),
							uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
		}

		// Resets the item ID to the rag ID so the residual value history is undone against the
		// rag's records and not the newly created item.
		uniqueItem.setID(raggedItem.getID());
		scanService.undoRagResidualValueHistory(uniqueItem, plpc, null, 7, new ResidualValueAmtPerc(), 0,
				raggedItem.getResValueCharged());
	}

	@AbsTransactional(doCommit = true)
	public int outLineFromOutscanSortBatch(String idCode) throws ServerArchipelException {
		int ret = 0;
		try {
			ScanProcedures scanProcedures = getScanProcedures();
			// The undo mode depends on the no-delivery-reasons module: 4 when it is present,
			// otherwise 0.
			ret = scanProcedures.undoOutscanSortBatch(idCode,
					scanService.hasModuleNoDeliveryReasons() ? 4 : 0);
			// The item is added to the procedures, processed as scan type 5 dated today, then
			// removed again; -1 and null mean unused arguments.
			UniqueItem ui = scanProcedures.getUniqueItemForOutLineScan(getSession().getCurrentBusinessUnit().getID(),
					idCode);
			scanProcedures.addUI(ui);
			scanProcedures.processScan(ui.getID(), null, 5, true, null,
					new java.sql.Date(System.currentTimeMillis()), -1, -1, -1, -1, null, -1, null, -1, null, null, 0,
					-1, -1, -1);
			scanProcedures.removeUI(ui.getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Returns the undo result; if an exception is handled before that, 0 is returned.
		return ret;

	}

	public long getNoOfScansPerCleanroomBatch(long businessUnitID, String workstationCode,
			String cleanroomBatchNumber) throws ServerArchipelException {
		return pdScan.getNoOfScansPerCleanroomBatch(businessUnitID, workstationCode, cleanroomBatchNumber);
	}

	/**
	 * Counts unique non-pool items and non-unique items flagged for replacement in the wearer
	 * inventory.
	 */
	public long getNoOfItemsForReplacementFlag(long wiID) throws ServerArchipelException {
		return pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(wiID, true, null, true)
				+ pdScan.getNoOfNonUniqueItemForReplacementFlag(wiID);
	}

	public long getNoOfUniqueItemNonPool_ChargedForLoss(long wiID) throws ServerArchipelException {
		return pdScan.getNoOfUniqueItemNonPool_ChargedForLoss(wiID);
	}

	public PersistentObject getUniqueItemForLossCharge(long wiID) throws ServerArchipelException {
		return pdUniqueItemFixedInfo.getUniqueItemForLossCharge(wiID);
	}

	public String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID) throws ServerArchipelException {
		return pdUniqueItem.existsCustomerOwnedOrLeaseItemsInCirculation(wearerInventoryID);
	}

	public boolean checkRelatedCustomerForMoveUniqueItems(List<Long> uniqueItemsIDs, long destinationCustomerID)
			throws ServerArchipelException {
		return pdUniqueItem.checkRelatedCustomerForMoveUniqueItems(uniqueItemsIDs, destinationCustomerID);
	}

	public List<WorkOrderLine> getAllWorkOrdersForMoveUniqueItems(long sourceWearerInventoryID, long destEmploymentID,
			long destFinMethodID) throws ServerArchipelException {
		WearerInventory sourceWearerInventory = new WearerInventory(sourceWearerInventoryID);
		pdWearerInventory.loadInfo(sourceWearerInventory);

		// Product and size come from the source inventory, while employment and finishing method
		// come from the destination.
		return pdWorkOrder.getAllWorkOrdersForMoveUniqueItems(destEmploymentID,
				sourceWearerInventory.getProduct().getID(), sourceWearerInventory.getSizeDefinition().getID(),
				destFinMethodID);
	}

	@AbsTransactional(doCommit = true)
	public boolean moveUniqueItems(CallbackObject pl, List<Long> uniqueItems, long sourceWearerInventoryID,
			long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID,
			boolean increaseDestMaxInventory, boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive,
			boolean makeCustomerOwned, long reasonCodeID, long flagID, List<WorkOrderLine> pendingWorkorders)
			throws ServerArchipelException {
		return scanService.moveUniqueItems(pl, uniqueItems, sourceWearerInventoryID, destCustomerID, destEmploymentID,
				destFinMethodID, destWearerInventoryID, increaseDestMaxInventory, decreaseSourceMaxInventory,
				makeSourceInventoryInactive, makeCustomerOwned, reasonCodeID, flagID, pendingWorkorders);
	}

	@SuppressWarnings("rawtypes")
	public List<Object> getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords)
			throws ServerArchipelException {
		return pdTreatmentScan.getCollectionForMaintainTreatmentScan(sc, maxNoOfRecords);
	}

	public PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException {
		TreatmentScan ts = new TreatmentScan(id);
		pdTreatmentScan.load(ts);
		pdScan.loadInfoForTreatmentScan(ts.getScan());
		return ts;
	}

	public List<RepairTypesPerBU> getAllRepairTypesPerBU(long businessUnitID) throws ServerArchipelException {
		return pdRepairTypesPerBU.loadAll(businessUnitID);
	}

	@AbsTransactional(doCommit = true)
	public void updateRepairTypesPerBU(long businessUnitID, List<RepairTypesPerBU> allRepairTypesPerBU)
			throws ServerArchipelException {
		pdRepairTypesPerBU.storeAll(businessUnitID, allRepairTypesPerBU);
	}

	@AbsTransactional(doCommit = true)
	public void deleteRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException {
		pdRepairTypesPerBU.removeRepairTypesPerBU(businessUnitID, repairTypeID);
	}

	public boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID)
			throws ServerArchipelException {
		long id = pdUniqueItemNonPool.getOneUniqueItemNonPoolForReplacementWorkOrderLine(workOrderLineID);
		// Any positive ID means a matching item exists; 0 or a negative value means none.
		return (id > 0) ? true : false;
	}

	@AbsTransactional(doCommit = true)
	public UniqueItemScanInfo validateDeliveryNote_UniqueItem(String IDCode, Customer cust, PackingNote pn, int type)
			throws ServerArchipelException {
		// Without a customer, every ID is passed as -1 and the relation as 0.
		long customerID = (cust != null) ? cust.getID() : -1;
		long debtorID = (cust != null) ? cust.getDebtor().getID() : -1;
		long masterAccountID = (cust != null) ? cust.getMasterAccount().getID() : -1;
		int customerRelatedTo = (cust != null) ? cust.getCustomerRelated() : 0;

		UniqueItemScanInfo uisi = scanService.validateDeliveryNote_UniqueItemWithinTrans(IDCode, customerID, debtorID,
				masterAccountID, customerRelatedTo, pn.getID(), type);
		int settingUseTreatmentCheck = 0;
		// If the setting cannot be read it counts as 0, which disables the treatment check.
		try {
			settingUseTreatmentCheck = systemSettingsAndModulesMgr.getIntSettingValue("USETREATMENTCHECK");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// Flags are only loaded when the treatment check is enabled and an item was found.
		if (settingUseTreatmentCheck == 1 && uisi != null) {
			uisi.setTreatmentCheckNeeded(treatmentCheckNeeded(type, uisi));
			uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
		}
		return uisi;
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public int registerScannedTagsForMultiRead(int screenType, int operationOnIDCodes, MultiReadDTO params)
			throws ServerArchipelException {
		// Copies the ID codes into a new list before delegating to the overload that takes the
		// individual batch fields.
		List<String> idCodes = params.getIdcodes().stream().collect(Collectors.toList());
		long multiReadScanBatchID = params.getBatch().getID();
		int subatch = params.getBatch().getSubatch();
		boolean isContainer = params.isContainer();
		boolean useVirtualBundles = params.isVirtualBundles();
		long uhfConfigurationID = params.getUhfReaderConfigurationID();
		return registerScannedTagsForMultiRead(screenType, idCodes, multiReadScanBatchID, subatch, operationOnIDCodes,
						params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);

	}


	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes, long multiReadScanBatchID,
			int subBatchNumber, int operationOnIDCodes, Map<String, String> params, boolean isContainer,
			boolean useVirtualBundles, long uhfReaderConfigurationId) throws ServerArchipelException {
		
		try {	
			serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - screenType: " + screenType + " IDCodes: " + 
					( IDCodes != null && !IDCodes.isEmpty() ? IDCodes.size() : "0" ) + " multiReadScanBatchID: " + multiReadScanBatchID + 
					" subBatchNumber: " + subBatchNumber + " operationOnIDCodes: " + operationOnIDCodes + " isContainer: " + isContainer + 
					" useVirtualBundles: " + useVirtualBundles + " uhfReaderConfigurationId: " + uhfReaderConfigurationId);
			// Called through the proxy so the REQUIRES_NEW transaction on
			// createMultiReadScanBatchBundles takes effect; a plain this-call would skip the
			// annotation and the bundle rows would not be committed separately before the
			// procedure runs.
			boolean batchHasContent = runThroughProxy(this).createMultiReadScanBatchBundles(IDCodes, multiReadScanBatchID, subBatchNumber, isContainer, useVirtualBundles, params);
			
			serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - batchHasContent: " + batchHasContent);
			int result=0;
			if(batchHasContent) {
				
				// A failure to mark the reader configuration is only logged, so the batch is still
				// processed even if the status update fails.
				try {
					runThroughProxy(this).updateStatusForAttendedUhfReaderConfiguration(uhfReaderConfigurationId, 1);
				} catch (Exception ex) {
		
					ExceptionHandlerServer.addToLog("Updating status for attended reader configuration failed on ID: "+uhfReaderConfigurationId+" with exception "+ex.getMessage());
				}
				
				serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - before doMultiReadProcedure");
				// Also called through the proxy so doCommit and resetPackageState apply to the
				// procedure call; it only runs when at least one bundle row was created.
				result = runThroughProxy(this).doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
				serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - after doMultiReadProcedure, result: " + result);

			}
			return result;
		} catch (Exception thr) {
			serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - an exception has occurred: " + thr);
			if(thr instanceof SQLException) {
				int sqlErrorCode = ((SQLException)thr).getErrorCode();
				if(sqlErrorCode == 2291) { // INTEGRITY_CONSTRAINT_PARENT_VIOLATED
					ExceptionHandlerServer.addToLog("INTEGRITY_CONSTRAINT_PARENT - SCREEN TYPE: " + screenType + " MULTIREADSCANBATCH_ID: " + multiReadScanBatchID + " SUBBATCHNUMBER: " + subBatchNumber + " OPERATION_ON_ID_CODES: " + operationOnIDCodes);
				}
			}
			ExceptionHandlerServer.handle(thr);
			return -1;
		}
	}
	
	

	@AbsTransactional(doCommit = true, resetPackageState = true)
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public boolean createMultiReadScanBatchBundles(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, boolean isContainer, boolean useVirtualBundles, Map<String, String> params) throws ServerArchipelException {
		boolean batchHasContent = false;
		
		// Containers use their own content creation and ignore both the virtual bundle option and
		// the PRIMARYID parameter.
		if (!isContainer) {
			String containerPrimaryId = null;
			// With null params the bundles are created without a container primary ID.
			if (params != null) {
				containerPrimaryId = params.get("PRIMARYID");
			}

			// An empty list leaves batchHasContent false, so the caller skips the multi-read
			// procedure entirely.
			for (String idCode : idCodes) {
				if (useVirtualBundles) {
					// The "|| batchHasContent" comes after the call so every ID code is still
					// processed once a previous one has already produced content; with the
					// operands swapped, later codes would be skipped.
					batchHasContent = scanService.createMultiReadScanBatchContentsForVirtualBundles(multiReadScanBatchID, subBatchNumber, idCode) || batchHasContent;
				} else {
					
					batchHasContent = scanService.createMultiReadScanBatchContentsForNonVirtualBundles(multiReadScanBatchID, subBatchNumber, idCode, containerPrimaryId) || batchHasContent;
				}
			}
		} else {
			
			for (String idCode : idCodes) {
				batchHasContent = scanService.createMultiReadScanBatchContentKnt(multiReadScanBatchID, subBatchNumber, idCode) || batchHasContent;
			}
		}

		return batchHasContent;
	}
	
	@AbsTransactional(doCommit = true)
	public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doStackCheckProcessing(multiReadScanBatchID, stackSize, result);
	}
	
	public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doCompleteBundleOutscan(multiReadScanBatchID);
	}
	
	public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doCompleteBundleReceiveScan(multiReadScanBatchID);
	}
	
	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doUpPhaseProcessing(multiReadScanBatchID);
	}
    
    /**
     * resetPackageState is set along with the commit for this call only; the offset argument
     * passed to the batch procedure is always 0.
     */
    @AbsTransactional(doCommit=true, resetPackageState=true)
    public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
    	serverSessionMgr.logMessage(loggerScanMgr, "doMultiReadProcedure - screenType: " + screenType + " multiReadScanBatchID: " + multiReadScanBatchID
    			+ " operationOnIDCodes: " + operationOnIDCodes);
        return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, 0, operationOnIDCodes, params);
    }
    
    public void clearUniqueItemScanInfoMultiReadCache() {
    	// The cache is kept per session under the key "uismrCache"; the default instance is used
    	// only when the session has none yet, and clearing it empties that session's entries.
    	UniqueItemScanInfoMultiReadCache uismrCache = SessionCache.getSessionVariable(ScanMgr.class, "uismrCache", new UniqueItemScanInfoMultiReadCache());
    	uismrCache.clear();
    }

    @Override
	public List<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM)
			throws ServerArchipelException {
		return scanService.validateDeliveryNote(uisi, cust, pn, useFM);
	}
    
    public long getFlagID_LinkedToAutomaticFlag(long automatFlagID) throws ServerArchipelException {
    	return pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(automatFlagID);
    }

    @AbsTransactional(doCommit=true)
    public void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException {
    	scanService.unlinkFlagIDFromAutomaticFlags(flagID);
    }

    @AbsTransactional(doCommit=true)
    public void createOrUpdateUniqueItemFlag(long customerID, long flagStartDate) throws ServerArchipelException {
    	// The start date arrives as a long and is converted to a Date before it is stored.
    	pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customerID, ABSDateUtils.fromLongToDate(flagStartDate));
    }

    /**
     * Both steps commit together: the flag for the customer is removed, then the non-unique items
     * of that customer get a null flag.
     */
    @AbsTransactional(doCommit=true)
    public void removeUniqueItemFlag(long customerID) throws ServerArchipelException {
        pdUniqueItemFlag.removeUniqueItemFlag(customerID);
        // The null flag is written for all non-unique items of the customer.
        pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customerID, null);
    }

    @AbsTransactional(doCommit=true)
    public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO,
                                   SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException {
    	return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, 
    			pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue);
    }
    
    /**
     * Same as the shorter overload, with issueFromBackOrders passed on to scanService.
     */
    @AbsTransactional(doCommit=true)
    public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO,
            SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders, boolean issueFromReservations) throws ServerArchipelException {
    	return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, 
    			pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, issueFromBackOrders);
    }
    
    /**
     * ScanException is rethrown to the caller as is, while other failures go the usual
     * ServerArchipelException route.
     */
    @AbsTransactional(doCommit=true, throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForPickingScan(long businessUnitID, String idCode, long pickListID)  throws ServerArchipelException, ScanException {
    	return getScanProcedures().getUniqueItemForPickingScan(businessUnitID, idCode, pickListID);
    }

    /**
     * ScanException is rethrown to the caller as is.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderId, String IDCode, boolean accepted) throws ServerArchipelException, ScanException {
    	return scanService.isCreatedStockTransferUniqueItem(stockTransferHeaderId, IDCode, accepted);
    }
    
    @AbsTransactional(doCommit=true)
    public String getWOFromStockTransferUniqueItem(String IDCode) throws ServerArchipelException {
        return pdStockTransferUniqueItem.getWOFromStockTransferUniqueItem(IDCode);
    }

    @AbsTransactional(doCommit=true)
    public PersistentObject getCustomerForDistributionPoint(long id) throws ServerArchipelException {
        return pdCustomer.getCustomerForDistributionPoint(id);
    }

    @AbsTransactional(doCommit=true)
    public ImportShuttleDataDTO parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException {
        // The import process bean is looked up on each call instead of being held in a field.
        return Main.getBean(ImportShuttleProcessServer.class ).parseAndProcessShuttleImportLine(businessUnitID,importLine);
    }

    public void recalculateEndDateForRent(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, long minDate, long maxDate, boolean isTestRun) throws ServerArchipelException {
        try {
            if (isTestRun) {
                // A test run is called directly on this, so no new transaction is opened and
                // nothing is committed by this step; isTestRun is also passed on to the procedure.
                recalculateEndDateWithoutCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
            } else {
                // Going through the proxy is what makes the REQUIRES_NEW setting on
                // recalculateEndDateWithCommit apply, so the real run commits in a transaction of
                // its own; a direct call on this would bypass it.
                runThroughProxy(this).recalculateEndDateWithCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
            }
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process RecalculateEndDateForRent cancelled by user!");
        }  catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * REQUIRES_NEW suspends any running transaction, so the recalculation commits or rolls back on
     * its own. The -1L is passed unchanged as the last argument of doRecalculate.
     */
    @AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
    public void recalculateEndDateWithCommit(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException {
        // The procedures bean is looked up on each call instead of being held in a field.
        RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
        r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun,-1L);
    }

    /**
     * Same call as recalculateEndDateWithCommit, but with no transactional annotation of its own;
     * used for test runs.
     */
    public void recalculateEndDateWithoutCommit(CallbackObject pl,long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException {
        RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
        r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun,-1L);
    }

    
    // Runs without a transaction of its own; the inner calls each commit separately,
    // and the workstation issue flag is reset afterwards in every case
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException {
    	try {
    		// calls go through the proxy so that their transactional settings apply
    		runThroughProxy(this).updateIssueAtWorkstation(workOrder);
    		// Any exception here is passed to ExceptionHandlerServer.handle, and the finally block
    		// still runs after it.
    		runThroughProxy(this).receiveItemsFromDismountingOrderUniqueInner(uniqueitem, normLifeTime, workOrder, wolID, qualityGradeID, isCustomerRelated);
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		// This runs even when the inner receive fails, and through the proxy, so the flag set
    		// to true is committed separately from the failed work.
    		runThroughProxy(this).updateIssueAtWkst(workOrder);
    	}
    }
    
    @AbsTransactional(doCommit=true)
    public void updateIssueAtWkst(WorkOrder workOrder) throws ServerArchipelException {
    	// Sets the workstation issue flag back to true and commits at once.
    	pdWorkOrder.updateIssueAtWorkstation(workOrder, true);
    }

    @AbsTransactional(doCommit=true)
    public void receiveItemsFromDismountingOrderUniqueInner(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException {
        getScanProcedures().receiveItemsFromDismountingOrderUnique(uniqueitem, normLifeTime, workOrder, wolID, qualityGradeID, isCustomerRelated);
    }

    @AbsTransactional(doCommit=true)
    public void updateIssueAtWorkstation(WorkOrder workOrder) throws ServerArchipelException {
    	// Sets the workstation issue flag to false and commits at once, so the change holds even
    	// if the later work fails.
    	pdWorkOrder.updateIssueAtWorkstation(workOrder, false);
    }
    
    @AbsTransactional(doCommit=true)
    public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, List<StockRoomLocation> stockRoomLocations, int quantity) throws ServerArchipelException {
    	// same pattern as receiveItemsFromDismountingOrderUnique
    	try {
    		// The flag is set to false and committed before the receive starts; the finally block
    		// sets it back to true.
    		runThroughProxy(this).updateIssueAtWorkstation(workOrder);
    		runThroughProxy(this).receiveItemsFromDismpountingOrderNonUniqueInner(workOrder, workOrderLine, normLifeTime, customerRelated, reasonCode, qualityGradeID, stockRoomLocations, quantity);
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		pdWorkOrder.updateIssueAtWorkstation(workOrder, true);
    	}
    }
    
    @AbsTransactional(doCommit=true)
    public void receiveItemsFromDismpountingOrderNonUniqueInner(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, List<StockRoomLocation> stockRoomLocations, int quantity) throws ServerArchipelException {
        getScanProcedures().receiveItemsFromDismountingOrderNonUnique(workOrder, workOrderLine, normLifeTime, customerRelated, reasonCode, qualityGradeID, stockRoomLocations, quantity);
    }


    public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdUniqueItem.getNumberOfChipsToBeAssignedForWorkOrder(workOrderID);
    }

    /**
     * Exceptions from the chip code assignment are passed to ExceptionHandlerServer.handle instead
     * of being thrown straight on to the caller.
     */
    @AbsTransactional(doCommit = true)
    public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException {
    	try {
    		getScanProcedures().assignChipCodeToUniqueItem(uniqueItemID, newChipCode, mode);
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
    }
    
    public boolean validateChipCodeForAssignChipCodeScan(String IDCode) throws ServerArchipelException {
    	// The check is always scoped to the current business unit of the session.
    	return pdUniqueItem.validateChipCodeForAssignChipCodeScan(getSession().getCurrentBusinessUnit().getID(), IDCode);	
    }
    
    public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException {
    	return pdUniqueItem.getSortAdressForUniqueItem(uniqueItemId);
    }
    
    public List<Integer> getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID) throws ServerArchipelException {
    	return pdRoute.getAllDrivenDaysForRouteNoAndPlant(routeNumber, plantID);
    }
    
    public List<QualityGrade> getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException {
    	return pdWorkOrderLineReservation.getWorkOrderlineReservationsGrade(workOrderLineID);
    }
    
    public List<Object> getUniqueGarmentsFlagsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi, long function_id) throws ServerArchipelException {
    	return pdUniqueItem.getUniqueGarmentsFlagsPerWearer(wearer_id, emplSeqNr, wi, function_id);
    }
    
    public PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException {
    	return pdAutomaticFlag.getAutomaticFlagForFlagID(flagID);
    }

    @AbsTransactional(doCommit=true)
    public void deleteUniqueItemFlag(long parentId, long flagID) throws ServerArchipelException {
		// Removes the link between the given flag and the given parent, committed at once.
		pdUniqueItemFlag.removeUniqueItemFlagForFlag(parentId, flagID);
    }
    
    @AbsTransactional(doCommit=true)
    public int treatmentCheckNeeded(int dialogType, UniqueItemScanInfo uisi) throws ServerArchipelException {
        return getScanProcedures().treatmentCheckNeeded(dialogType, uisi);
    }

    public TreatmentScan getTreatmentScanInfo(long scanID) throws ServerArchipelException {
        return pdScan.getTreatmentScanInfo(scanID);
    }

    public List<TreatmentScanCharacteristic> getTreatmentScanCharacteristics(long treatmentScanID) throws ServerArchipelException {
        return pdScan.getTreatmentScanCharacteristics(treatmentScanID);
    }
    
    public Flag getAutoFlag(int type) throws ServerArchipelException {
    	int ret = -1;
  		// Auto flags are read from the application server cache, not from the database.
  		return appServerCache.getAutoFlag(type);
    }

    public List<List<Object>> getScanHistory(long uniqueItemID, int rowCount) throws ServerArchipelException {
        // rowCount is passed on to limit how many history rows are returned.
        return pdScan.getScanHistory(uniqueItemID, rowCount);
    }

    public List<TreatmentType> getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        return pdUniqueItemFlag.getAllTreatmentTypesForUniqueItem(uniqueItemID);
    }

    /**
     * ScanException is rethrown to the caller as is.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(String IDCode, UniqueItemScanInfo uniqueItemScanInfoFirst, int scanType, boolean sameIDCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemInfoForScanQuickAssembleORS(IDCode, uniqueItemScanInfoFirst, scanType, sameIDCode);
    }

    public List<RepairType> getRepairTypesForCombo(int categ) throws ServerArchipelException { 
        return pdRepairType.getCollectionForCombo(categ);
    }

    public List<RepairType> getModChargesForCombo(int selection) throws ServerArchipelException {
        // Loads the combo entries for category 3 filtered by the given selection;
        // getRepairTypesForCombo takes the category from the caller instead.
        return pdRepairType.getCollectionForCombo(3, selection);
    }

    public List<RepairHistory> getAllVarServHistoryForUniqueItem(long uID) throws ServerArchipelException { 
        return pdRepairHistory.getAllVarServHistoryForUniqueItem(uID);
    }

    public PersistentObject getUniqueItemORPackContents(String idCodeStr) throws ServerArchipelException {
        long itemID = -1;
        // -1 means no item was found for the ID code; any other value is an item ID that is loaded
        // below.
        itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true, -1, true);
        if (itemID != -1) {
            UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID);
            // The fixed info, its stock room location and currency, and the bundle may each be
            // null, so each is loaded only when present.
            if (uniqueItem.getUniqueItemFixedInfo()!=null) {
	       	    if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
	                SelectionCriteria sc = new  SelectionCriteria();
	                // Limits the location load to this item's location and, when the item has a
	                // product, to that product too.
	                sc.addCondition("stockRoomLocation", 1, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 9);
	                if(uniqueItem.getProduct() != null) {
	                	sc.addCondition("product", 1, uniqueItem.getProduct().getID(), 9);
	                }
	       	        pdStockRoomLocation.loadStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation(), sc);
	       	    }
	       	    if (uniqueItem.getUniqueItemFixedInfo().getCurrency() != null) {
	       	        pdCurrency.loadInfo(uniqueItem.getUniqueItemFixedInfo().getCurrency());
	       	    }
	       	}
            if(uniqueItem.getUniqueBundle() != null) {
                pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
            }
            return uniqueItem;
        } else {
            // An unknown ID code ends in an exception whose message carries the code; null is
            // never returned.
            throw new ServerArchipelException(getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_"), "");
        }
    }
    

    public List<RepairType> loadRepairTypes(boolean customerOwned, long customerID) throws ServerArchipelException {
        return pdRepairTypesPerBU.loadRepairTypes(customerOwned, customerID);
    }

    @AbsTransactional(doCommit = true)
    public int withdrawalFromOutscanSortBatch(String IDCode) throws ServerArchipelException {
        // Undoes the outscan sort batch for this ID code with mode 5, and returns the procedure's
        // result.
        return getScanProcedures().undoOutscanSortBatch(IDCode, 5);
    }

    public List<Modification> getModificationFlag(List<Modification> modifications) throws ServerArchipelException {
        return pdModification.getModificationFlag(modifications);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException {
    	pdUniqueItem.updateNoChargeLoss(wearerInventoryID);
    }
    
    public long validateChipCodeForIssuebagContentsScan(String idCode) throws ServerArchipelException {
        // The check is always scoped to the current business unit of the session.
        return pdUniqueItem.validateChipCodeForIssuebagContentsScan(getSession().getCurrentBusinessUnit().getID(), idCode);
    }
	
    
	@AbsTransactional(doCommit=true)
	public void processChipCodeForIssuebagContentsScan(long uniqueItemID,
			String idCode, WearerInventory wi) throws ServerArchipelException {
	    getScanProcedures().processChipCodeForIssuebagContentsScan(idCode, wi);
	}

	public List<Object> getGarmentsPerWearer(SelectionCriteria sc, boolean inCircGarments, boolean unique, boolean nonUnique) throws ServerArchipelException {

        List<Object> garmentsPerWearer = new ArrayList<Object>();

        // A null criteria yields an empty, mutable list rather than an error; no lookup is run.
        if (sc == null) return garmentsPerWearer;

        // In-circulation mode drops product and size filters so garments of any product or size
        // held by the wearer are returned; otherwise rag items are loaded instead.
        if (inCircGarments) {
        	
        	// remove product and size conditions
        	SelectionCriteria.ConditionObject co = sc.getConditionForField("productID");
        	if (co != null)
        		sc.removeCondition(co);

        	co = sc.getConditionForField("sizeID");
        	if (co != null)
        		sc.removeCondition(co);
        
        	// Snapshot of the conditions left after product and size were dropped, so they can be
        	// put back into sc after the unique-item query, which may change sc.
        	SelectionCriteria sc1 = new SelectionCriteria();
        	Iterator it = sc.getConditions().iterator();
        	while (it.hasNext()) {
        		sc1.addCondition((SelectionCriteria.ConditionObject)it.next());
        	}

            //----Load UniqueItems-----------------------------------------------
            if (unique) {
                List uniqueItems = pdUniqueItem.dynamicGetCollectionUnique(sc);
                if (uniqueItems != null) {
                    garmentsPerWearer.addAll(uniqueItems);
                }
                // restore the conditions from the copy
        		it = sc1.getConditions().iterator();
            	while (it.hasNext()) {
            		sc.addCondition((SelectionCriteria.ConditionObject)it.next());
            	}
            }

            //----Load NonUniqueItems-----------------------------------------------
            if (nonUnique) {
                List nonUniqueItems = pdUniqueItem.dynamicGetCollectionNonUnique(sc);
                if (nonUniqueItems != null) {
                    garmentsPerWearer.addAll(nonUniqueItems);
                }
            }
        }
        else {
        	// Rag items are not filtered by wearer inventory, so that condition is taken out
        	// before the query.
        	SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInventoryID");
        	if (co != null)
        		sc.removeCondition(co);
            List ragItems = pdUniqueItem.dynamicGetCollectionRags(sc);
            if (ragItems != null) {
                garmentsPerWearer.addAll(ragItems);
            }
        }

        return garmentsPerWearer;
	}


	public List<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(
			List<Long> scannedIds, long wearerId, long outRouteId, long outRouteDateL) throws ServerArchipelException {
	    // The out-route date arrives as a long and is turned into a SQL date before the DAO call.
	    Date outRouteDate = ABSDateUtils.fromLongToDate(outRouteDateL);
		return pdUniqueItem.getMissingUniqueItemsForFinalInspection(scannedIds, wearerId, outRouteId, outRouteDate);
	}


	public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String idCode, long businessUnitId) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemInfoForFinalInspection(idCode, businessUnitId);
	}


	/**
	 * Total is unique items plus non-unique items; the free flag narrows only the unique-item
	 * count.
	 */
	public int getNoOfItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, Boolean free) throws ServerArchipelException {
		int items = pdUniqueItem.getNoOfUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID, free);
		items += pdNonUniqueItem.getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID);
		return items;
	}


	/**
	 * Used for direct issue and direct issue from pool
	 */
	@AbsTransactional(doCommit = true)
	public List<MultiReadDirectIssuePoolBatchContents> processIDCodes(long customerID, long workOrderID, long workorderLineID, long productID, long sizeID, long finishingMethodID, long reasoncodeID, long wolrGradeID, long issuedGradeID, LabelLayout codeLabelLayout, long endDateRent, boolean isCustomerOwnedStock, boolean isCustomerRelatedStock, boolean itemWillBeSold, List<String> idCodesList, boolean isDirectIssue, boolean isUniqueStock, boolean validate, boolean process, PurchaseOrderLine purchaseOrderLine,  int usageMode, MultiReadDTO params) throws ServerArchipelException {
		List<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
		List<String> idCodesToBeRagged = new ArrayList<String>();
	    MultiReadDirectIssuePoolBatchContents validatedItem = null;
	    List<MultiReadScanBatchContents> listItemsNotOkToBeRagged = null;
	    LabelLayout theCodeLabelLayout = codeLabelLayout;
		WorkOrderLine workOrderLine = null;
		WorkOrder workOrder = null;
		workOrderLine = new WorkOrderLine(workorderLineID);
        workOrder = new WorkOrder(workOrderID);	
        long multiReadScanBatchID = params.getBatch().getID();
		int subatch = params.getBatch().getSubatch();
		boolean isContainer = params.isContainer();
		boolean useVirtualBundles = params.isVirtualBundles();
		long uhfConfigurationID = params.getUhfReaderConfigurationID();
		
        // The work order line is locked before loading so concurrent scans against the same line
        // are serialised within this transaction.
        pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
		pdWorkOrderLine.loadInfo(workOrderLine);
		pdWorkOrder.load(workOrder);
		workOrderLine.setWorkOrder(workOrder);
	    // load distribution point info if it exists
        if (workOrder.getDistributionPoint() != null) {
            pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
            pdDepartment.loadInfo(workOrder.getDistributionPoint().getDepartment());
	    }
	    
		// Label layout falls back from the argument, to the work order customer's code layout, to
		// default layout 1.
		if (theCodeLabelLayout == null && workOrder.getCustomer() != null) {
		  pdCustomer.load(workOrder.getCustomer());
	      if (workOrder.getCustomer().getCodeLabelLayout() != null)
	        theCodeLabelLayout = workOrder.getCustomer().getCodeLabelLayout(); 
	    }
		
		if (theCodeLabelLayout == null)
			theCodeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
		
		// When the LABELSFORMULTIREADISSUE setting is above zero the layout is cleared, so -1 is
		// passed as layout ID on issue. A failure reading the setting is only logged and counts as
		// 0, keeping the layout.
		if (theCodeLabelLayout != null) {
		    int labelsForMultiRead = 0;
            try {
                labelsForMultiRead = systemSettingsAndModulesMgr.getIntSettingValue("LABELSFORMULTIREADISSUE");
            } catch (Exception e) {
               ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            if (labelsForMultiRead > 0) {
                theCodeLabelLayout = null;
            }
		}
		
		// In usage mode 2 direct issue, codes that already exist are candidates for ragging; they
		// are registered in the batch as validate-only so the batch contents report which of them
		// cannot be ragged.
		if (validate && isDirectIssue && usageMode == 2) {
		   for (String IDCode : idCodesList) {
		     boolean uniqueItemExists = uniqueItemExists(IDCode, -1);
		     if (uniqueItemExists) {
		       idCodesToBeRagged.add(IDCode);
		     }
		   }
      	   // The list is created above and is never null, so this block runs even when no code is
      	   // a ragging candidate.
      	   if (idCodesToBeRagged != null) {
              this.registerScannedTagsForMultiRead(10, idCodesToBeRagged, multiReadScanBatchID, subatch, MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_ONLY.type, params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);   
              listItemsNotOkToBeRagged = pdMultiReadScanBatchContents.getItemsNotOkToBeRagged(multiReadScanBatchID);
      	   }
		}
		
		// Ragging is processed and the batch contents deleted before the issue loop, so the loop
		// runs against the ragged state.
		if (process && isDirectIssue && usageMode == 2) {
		    // ragging code
		    runThroughProxy(this).doMultiReadProcedure(10, multiReadScanBatchID, 0, MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type, params.getParams());
		    runThroughProxy(this).deleteContentsForBatch(multiReadScanBatchID, null); // clean up entries from multiread_scan_batch_contents
		}
		
		// validation and processing
		for (String IDCode : idCodesList) {
		   // -1 means the code has no unique item; uniqueItem then stays null and the later status
		   // and customer checks are skipped because uniqueItemExists is false.
		   long uniqueItemID = -1;
		   uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
		   UniqueItem uniqueItem = null; 
		   if (uniqueItemID != -1) {
				// Non-pool items get their own subtype; everything else is loaded as a pool item.
				if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID))
					uniqueItem = new UniqueItemNonPool(uniqueItemID);
				else
					uniqueItem = new UniqueItemPool(uniqueItemID);
				pdUniqueItem.loadInfo(uniqueItem);
				pdUniqueItem.loadInfoForIssue(uniqueItem);
		   }  
		   if (validate) { 
		   validatedItem = new MultiReadDirectIssuePoolBatchContents();
		   validatedItem.setIDCode(IDCode);
		   // The business unit filter applies only for non-direct issue of unique stock; otherwise
		   // -1 checks across all units.
		   boolean uniqueItemExists = uniqueItemExists(IDCode, (!isDirectIssue && isUniqueStock ? getSession().getCurrentBusinessUnit().getID() : -1));
		   // In mode 2 an existing code is accepted only for ragging; any rag exception from the
		   // batch turns it into a failure carrying that message.
		   if (usageMode == 2 && uniqueItemExists) {
		       String ragExceptionMessage = getRagException(listItemsNotOkToBeRagged, IDCode);
		       if (ragExceptionMessage != null) {
		           validatedItem.setValidatedOK(false);
		           validatedItem.setToBeRagged(false);
		           validatedItem.setErrorMessage(ragExceptionMessage);
		       }
		       else {
		           validatedItem.setValidatedOK(true);
		           validatedItem.setToBeRagged(true);
		       }
		   }
		   else {
		       // Outside mode 2 a code passes when its existence matches the expected stock:
		       // existing for unique stock, new otherwise.
		       validatedItem.setValidatedOK(isUniqueStock == uniqueItemExists );
		       validatedItem.setToBeRagged(false);
		   }
		   
		   if (usageMode != 2 && !validatedItem.isValidatedOK()) {
			   if (!isDirectIssue && isUniqueStock) {
				   // negative validation message
				   validatedItem.setErrorMessage("IDCodeDoesNotExist");
			   }
			   else {
				   // positive validation message
				   validatedItem.setErrorMessage("IDCodeAlreadyExists");
			   }
		   }
           // Pool Validation - check status and if the garment can be issued to the work order (check customer and size and product)
		   if (usageMode != 2 &&  uniqueItemExists && validatedItem.isValidatedOK()) {
			   // Check the status of the item
			   long statusIDStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());
			   //load status description
			   String statusDescription = null;
			   // Status text is looked up in the session language first, then the factory
			   // description; lookup errors are ignored and leave it null.
			   try {
					 statusDescription = (String) HelperService.getObjectByCode("status_desc", "description", 2, new String[] {"status_id", "language_id"}, new Object[] {uniqueItem.getStatus().getID(),getSession().getCurrentLanguage().getID()});
			   } catch (ServerArchipelException e) {}
			   if (statusDescription == null) {
			       try {
			           statusDescription = (String) HelperService.getObjectByCode("status", "factorydescription", 1, new String[] {"status_id"}, new Object[] {uniqueItem.getStatus().getID()});
			       } catch (ServerArchipelException e) {}
			   }
			   if (uniqueItem.getStatus().getID() != statusIDStock) {
				   // garment status not accepted for issue
				   validatedItem.setValidatedOK(false);
				   validatedItem.setErrorMessage("GarmentNOTAcceptedStatusIs");
				   validatedItem.setStatusDescription(statusDescription);
			   }
	           // if the work order customer is empty then the garment needs to be general pool
	           if (workOrder.getCustomer() == null && uniqueItem.isCustomerOwned() && validatedItem.isValidatedOK()) {
			           // Not Allowed warning
			           validatedItem.setValidatedOK(false);
			           validatedItem.setErrorMessage("NotAllowedCustOwnedAsGeneralPool");
               }
			   if (workOrder.getCustomer() != null && validatedItem.isValidatedOK()) {
					   // check if same issue customer
					   long woCustomerID = workOrder.getCustomer().getID();
					   long billToCustomerID = workOrder.getCustomer().getDebtor().getID();
					   long masterAccountID = workOrder.getCustomer().getMasterAccount().getID();
					   if (uniqueItem.isCustomerOwned()) {
						   // check if the Stock Item Customer is the same as the Work Order customer
							if (uniqueItem.getCustomer() != null) {
							  if ((uniqueItem.getCustomer().getID() != woCustomerID) && (uniqueItem.getCustomer().getID() != billToCustomerID) && (uniqueItem.getCustomer().getID() != masterAccountID)) {
								// if not the same customer, then don't allow the validation
								validatedItem.setValidatedOK(false);
								validatedItem.setErrorMessage("GarmentNOTAcceptedIsOwnedByOtherCust");
							  }
							}
					   } 
					   // Check if relatedCustomerID is equal with the woCustomerID or billToCustomerID or masterAccountID
					   if (uniqueItem.getRelatedCustomer() != null && (uniqueItem.getRelatedCustomer().getID() != woCustomerID) && (uniqueItem.getRelatedCustomer().getID() != billToCustomerID) && (uniqueItem.getRelatedCustomer().getID() != masterAccountID) && validatedItem.isValidatedOK()) {
                            // if not the same related customer
                            validatedItem.setValidatedOK(false);
                            validatedItem.setErrorMessage("GarmentNOTRelatedToAnotherCust");
					   }
			   }
			   else if (validatedItem.isValidatedOK()) {
			     // if the work order customer is empty then the garment must not be related to a customer
                   if (uniqueItem.getRelatedCustomer() != null) {
                       // customer related item and general pool work order
                       validatedItem.setValidatedOK(false);
                       validatedItem.setErrorMessage("GarmentCustRelatedAndWOGeneralPool");
                   }
                   // lease garment cannot be issued to general pool
                   if(uniqueItem.getLeaseWeeks() != null && validatedItem.isValidatedOK()) {
                       // lease validation
                       validatedItem.setValidatedOK(false);
                       validatedItem.setErrorMessage("ItemIsLeaseIssueToCustRelatedWO");
                   }
               }
			   //Check Size
			   if (uniqueItem.getSizeDefinition() != null && workOrderLine.getSizeDefinition() != null && (uniqueItem.getSizeDefinition().getID() != workOrderLine.getSizeDefinition().getID())) {
				// if not the same size, then don't allow the validation
				validatedItem.setValidatedOK(false);
				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentSize");
			   }
			   // Check Product
			   if (uniqueItem.getProduct() != null && workOrderLine.getProduct() != null && (uniqueItem.getProduct().getID() != workOrderLine.getProduct().getID())) {
				// if not the same product, then don't allow the validation
				validatedItem.setValidatedOK(false);
				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentProduct");
			   }
		   }
		   validated.add(validatedItem);
		   }
		
		   // Issues when processing without validation, or when this code's validation passed.
		   if (process && (!validate || (validatedItem != null && validatedItem.isValidatedOK()))) {
		     scanService.issuePoolItem(false, true, isDirectIssue, false, 1, workOrderID, workorderLineID, customerID, productID, sizeID, finishingMethodID, reasoncodeID, wolrGradeID, issuedGradeID, IDCode, theCodeLabelLayout != null ? theCodeLabelLayout.getID() : -1, null, endDateRent, isCustomerOwnedStock, isCustomerRelatedStock, uniqueItemID, purchaseOrderLine != null && purchaseOrderLine.getID() > 0, false, 0.0, false, -1, null, itemWillBeSold ,null , 0, isUniqueStock, workOrder, workOrderLine, -1, -1, false, null, 0, purchaseOrderLine != null && purchaseOrderLine.getID() > 0 ? purchaseOrderLine.getID() : -1, null, null, null);
		   }
		}
		return validated;
	}
	
	/**
	 * Returns the factory description of the first batch entry with this code, or null if none.
	 * The list must not be null.
	 */
	public String getRagException(List <MultiReadScanBatchContents> list, String IDCode) {
	    for (MultiReadScanBatchContents item : list) {
	        if (item.getIDCode().equals(IDCode)) {
	            return item.getMultiReadException().getFactoryDescription();
	        }
	    }
	    return null;
	}

     /**
     * Used for direct issue from stock
     */
	@AbsTransactional(doCommit = true)
    public List<MultiReadDirectIssuePoolBatchContents> processIDCodesIssueFromStock(List<String> idCodesList, long workOrderLineID, long workOrderID, long processBusinessUnitID, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, boolean customerRelated, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, Customer customer, int workOrderOrigin,boolean validate, boolean process) throws ServerArchipelException {
        List<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
        MultiReadDirectIssuePoolBatchContents validatedItem = null;
        UniqueItemNonPool uin = null;
        
        
        // validation and processing
        for (String IDCode : idCodesList) {        
           long uniqueItemID = -1;
           uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
           UniqueItem uniqueItem = null; 
           if (uniqueItemID != -1) {
                if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID))
                    uniqueItem = new UniqueItemNonPool(uniqueItemID);
                else
                    uniqueItem = new UniqueItemPool(uniqueItemID);
                pdUniqueItem.loadInfo(uniqueItem);
                pdUniqueItem.loadInfoForIssue(uniqueItem);
                // The loaded item is registered with the scan procedures before validation and
                // issue use it.
                getScanProcedures().addUI(uniqueItem);
            }  
        
            if (validate) { 
               validatedItem = scanService.validateUniqueItemForIssueFromStock(workOrderLineID, workOrderID, IDCode, uniqueItem, customer);
               validated.add(validatedItem);
            }
        
            if (process && (!validate || (validatedItem !=null && validatedItem.isValidatedOK()))) {
                scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference,null);
            }
        }
        return validated;
    }

	
	public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException {
	    // Defaults to honouring the overall database setting when checking existence.
	    return this.uniqueItemExists(idCode, businessUnitID, true);
	}

    public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
    	return scanService.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
	}

    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processContainerForContainerShippingScan(
            ContainerScanInfo containerInfo, List<PackingNote> packingNotes, long delivdate, long employeeID, DTOTSRouteExtraInfo routeInfo, DTOContainerWeightInfo containerWeightInfo) throws ServerArchipelException {
    	return Main.getBean(ContainerScanProcessing.class).processContainerForContainerShippingScan(containerInfo, packingNotes, delivdate, containerWeightInfo, employeeID, routeInfo);
        
    }
        
    @AbsTransactional(doCommit = true)
    public long issuePushOrder(List<UniqueItem> scannedItems, long workOrderID, boolean complete) throws ServerArchipelException {
    	
    	WorkOrder workOrder = pdWorkOrder.getWorkOrderForPushOrder(workOrderID);
    	StockTransferHeader sth = pdStockTransferHeader.createOrUpdateStockTransferHeaderForPushOrder(workOrder);
        //retrieve or create stock transfer line
        scanService.issuePushOrderProcessing(scannedItems, workOrder, sth, complete);
        
        // Always returns -1; the work happens through the stock transfer header and issue
        // processing.
        return -1;
    }
    
    public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
    	return pdCustomerActivities.getInternalBUForProduct(customerID, productID, processBUID);
    }
	
	/**
	 * Checks that a unique item identified by IDCode can have its stock reception undone for the
	 * given purchase order, and returns it. Throws if the code is unknown, the item is ragged, the
	 * item does not have the status looked up as ("UI","10"), or no reception history matches. The
	 * receiveInStockHistoryIDArgument parameter is not read here; the history row is looked up
	 * again from the criteria.
	 */
	public UniqueItem getUniqueItemForUndoStockReception(String IDCode, String purchaseOrderNumber, long receiveInStockHistoryIDArgument) throws ServerArchipelException {
		long itemID = -1;
		// The two lookups differ only in the second and last flags passed to getUniqueItemID,
		// chosen by the database-wide unique garment ID setting.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			itemID = pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, true);					
		}
		else {
			itemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, false);
		}
		// -1 means no unique item was found. The ragged table is checked next only to give a more
		// specific message; both branches end in an exception.
		if (itemID == -1) {
			itemID = pdRaggedItem.getUniqueItemID(IDCode);
			if (itemID != -1) 
				throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgUniqueItemRagged"), getResourceBundle().getString("msgUniqueItemRagged"));
			throw new ServerArchipelException(getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode  + ")",getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode  + ")");	
		}
		// The expected status ID is resolved per session locale and compared against the item's
		// status ID, so only items in that status pass.
		long statusStockID = appServerCache.getStatusID("UI","10",getSession().getLocale());
		boolean correctStatus = false;
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemID);
		if (ui.getStatus().getID() == statusStockID)
			correctStatus = true;
		if (correctStatus) {
			SelectionCriteria sc = new SelectionCriteria();
			// The reception history is filtered by stock room, so the item's stock room location
			// is first mapped to its stock room ID.
			long stockRoomID = HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_ID", "StockRoom_ID", ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
			sc.addCondition("stockRoom", 1, stockRoomID, 9);
			sc.addCondition("purchaseordernumber", 1, purchaseOrderNumber, 9);
			sc.addCondition("product", 1, ui.getProduct().getID(), 9);
			sc.addCondition("sizeDefinition", 1, ui.getSizeDefinition().getID(), 9);
			sc.addCondition("primaryId", 1, IDCode, 9);
							
			List<ReceiveInStockHistory> list = pdReceiveInStockHistory.getCollection(sc);
			if (list != null && !list.isEmpty()) {
				// Only the first matching history row is used; if several receptions match the
				// same item and order, the rest are ignored.
				long receiveInStockHistoryID = list.get(0).getID();
				// The row-location check is skipped when the item has no fixed info or no stock
				// room location, in which case the item is returned without it.
				if (receiveInStockHistoryID != -1 && ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
					boolean checkRowLoc = pdReceiveInStockHistory.checkRowLocation(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), receiveInStockHistoryID);
					if (!checkRowLoc)
						throw new ServerArchipelException(getResourceBundle().getString("msgRowLocation1"),getResourceBundle().getString("msgNotReceivedWithPO"));
				}
				return ui;
			}
			else
				throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgNotReceivedWithPO"),getResourceBundle().getString("msgNotReceivedWithPO"));
		}
		else {
			// The current status description is included in the message so the user sees why the
			// item was rejected.
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgNotOnStock") + " " + getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription(),getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgNotOnStock") + " " + getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription());
		}
	}

	/**
	 * Undoes each reception history entry in one committed transaction. An entry with a primary ID
	 * is undone as a unique item, after re-validating it through
	 * getUniqueItemForUndoStockReception; any other entry is undone as a non-unique quantity. An
	 * exception on any entry stops the loop.
	 */
	@AbsTransactional(doCommit = true)
	public void undoStockReception(long stockRoomID, List<ReceiveInStockHistory> receiveInStockHistoryList, PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID) throws ServerArchipelException {	
		ScanProcedures scanProcedures = getScanProcedures();
		for (ReceiveInStockHistory receiveInStockHistory : receiveInStockHistoryList) {
			boolean forUnique = receiveInStockHistory.getPrimaryId() != null; 
			loggerScanMgr.debug("---undoStockReception CMU, receiveInStockHistoryID = " + receiveInStockHistory.getID() + ", forUnique = " + forUnique + ", scanProcedures=" + scanProcedures);
			if (forUnique) {
				// The purchase order number is turned into a string by concatenation with an empty
				// string; -1 is passed because that method does not use the history ID.
				UniqueItem uniqueitem = getUniqueItemForUndoStockReception(receiveInStockHistory.getPrimaryId(), "" + receiveInStockHistory.getPurchaseOrderNumber(), -1);
				scanProcedures.undoStockReceptionUnique(uniqueitem, receiveInStockHistory, purchaseOrderLine);
			} else {
				// The history quantity is cast to int, so any fractional part is dropped before
				// the non-unique undo.
				int quantity = (int)(receiveInStockHistory.getQuantity());
				scanProcedures.undoStockReceptionNonUnique(receiveInStockHistory, purchaseOrderLine, stockTransferHeaderID, stockTransferLineID, quantity);
			}
		}
	}

	/**
	 * ScanException is passed through to the caller unchanged so the client can react to
	 * scan-specific failures.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public BagTagScanInfo getBagTagInfoForReceiveScan(String IDCode, long pickUpDateL, Route pickUpRoute) throws ServerArchipelException, ScanException {
		// Dates travel as long values and are converted to java.sql.Date before reaching the scan
		// procedures; the same pattern is used by the other date-taking methods below.
		Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		return getScanProcedures().getBagTagInfoForScan(IDCode, pickUpDate, pickUpRoute);
	}

	@AbsTransactional(doCommit = true)
	public void processBagTagReceiveScan(BagTagScanInfo bagTag) throws ServerArchipelException {
		getScanProcedures().processReceiveScanBagTag(bagTag);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForStockInventory(long businessUnitID, String idCode, long stockRoomLocationID) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemForStockInventory(businessUnitID, idCode, stockRoomLocationID);
	}

	/**
	 * Any exception from processing is handed to ExceptionHandlerServer.handle instead of
	 * propagating directly.
	 */
	@AbsTransactional(doCommit = true)
	public void processUniqueItemForStockInventory(UniqueItem ui, long srlID) throws ServerArchipelException {
		try {
			getScanProcedures().processUniqueItemForStockInventory(ui, srlID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean isStockInventoryAlreadyScanned(String IDCode) throws ServerArchipelException {
		return pdScan.isStockInventoryAlreadyScanned(IDCode);
	}

	/**
	 * Sets the replacement flag on all old unique and non-unique items of a work order in one
	 * committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void activateReplacementFlagForAllOldItems(long workOrderID, int startRentFrom, long startRentDate) throws ServerArchipelException {
		// Stays -1 if the DETERMINESTARTRENT setting cannot be read; the failure is only logged,
		// and -1 is treated the same as any value other than 1.
		int detStartRentNotAtMomentOfGenWO = -1;
		try {
			detStartRentNotAtMomentOfGenWO = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// The boolean passed here is true unless DETERMINESTARTRENT equals 1.
		pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1, workOrderID, -1, false, startRentFrom, ABSDateUtils.fromLongToDate(startRentDate), detStartRentNotAtMomentOfGenWO != 1, true);
		pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(-1, workOrderID, -1);
	}
	
	public BagTagScanInfo getBagTagScanInfo(String IDCode) throws ServerArchipelException {
		BagTagScanInfo bagTagScanInfo = pdBagTag.getBagTagScanInfo(IDCode);
		// Keeps everything after the first 10 characters of the date-time string as the scan time;
		// for a "yyyy-MM-dd HH:mm:ss" value this gives " HH:mm:ss" with its leading space.
		String time = ABSDateUtils.getDateTime().substring(10);
		bagTagScanInfo.setScanTime(time);
		return bagTagScanInfo;
	}

	@AbsTransactional(doCommit = true)
	public BagTagScanInfo processScanBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
		pdBagTag.processScanBagTag(bagTagScanInfo);
		return pdBagTag.getBagTagScanInfo(bagTagScanInfo.getBagTagIDCode());
	}

	@AbsTransactional(doCommit = true)
	public void quitScanBagTag(long pickUpDateL, long workstationID) throws ServerArchipelException {
		Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		pdStop.quitScanBagTag(pickUpDate, workstationID);
	}

	public int getNumberOfScannedBags(long workstationID, long lastScanDateL) throws ServerArchipelException {
		Date lastScanDate = ABSDateUtils.fromLongToDate(lastScanDateL);
		return pdBagTag.getNumberOfScannedBags(workstationID, lastScanDate);
	}

	public List<MultiReadExceptionReason> getAllMultiReadExceptionReasons(SelectionCriteria sc) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getCollection(sc);
	}
	
	public List<MultiReadInscanBatchContents> getAllContentsForBatch(long multiScanBatchID, boolean groupBySize) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscan(multiScanBatchID, groupBySize);
	}

	public List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForFlagScan(multiScanBatchID);
	}

	public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForOutscanPool(multiScanBatchID);
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getPNLForOutscanPool(packingNoteId);
	}

	public List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getContainerBatchContentsForOutscanPool(multiScanBatchID);
	}
	
	public DTONumber getNoOfContainersScannedInOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContKnt.getNoOfContainersScannedInOutscanPool(multiScanBatchID);
	}

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiScanBatchID, int subBatchNumber, boolean grouped) throws ServerArchipelException {
		return scanService.getBatchContentsForStackCheck(multiScanBatchID, subBatchNumber, grouped);
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscanContinuous(multiScanBatchID);
	}
	
	public List<VariableServiceShortcutDetails> getBatchContentsForVariableCharges(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForVariableCharges(multiScanBatchID);
	}

	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		return pdUHFTagFilter.existsUHFTagForContainers();
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForRewashContinuous(multiScanBatchID);
	}
	
	public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long multiScanBatchID, boolean scanByRoute) throws ServerArchipelException{
		return pdMultiReadScanBatchContents.getBatchContentsForOutscan(multiScanBatchID, scanByRoute);
	}

	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatch(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatch(multiReadScanBatchID);
	}

	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatchWithBundle(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatchWithBundle(multiReadScanBatchID);
	}

	public List<SpecialScan> getAllAvailableTransaction() throws ServerArchipelException{
		return pdWorkstationSpecialScans.getAllAvailableTransaction();
	}

	public List<SpecialScan> getAllTransactionsForWorkstation(long workstationId) throws ServerArchipelException{
		return pdWorkstationSpecialScans.getAllTransactionsForWorkstation(workstationId);
	}

	public List<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException {
		return pdUniqueItemFlag.getAllRepairPointers(selections);
	}

	/**
	 * Returns the non-unique quantity on a stock room location for the quality grade with priority
	 * 1, or 0 when no stock quantity exists or it is not positive.
	 */
	public long getNoOfAvailableEmblemsOnStockroomLocation(long productID, long sizeDefinitionID, long stockroomID, long stockRoomLocationID) throws ServerArchipelException{
		long qty = 0;
		SelectionCriteria sc = new SelectionCriteria();
		// If several grades have priority 1, the first one returned is used.
		sc.addCondition("priority", 1, (long)1, 9);
		List<QualityGrade> qualityGrades = pdQualityGrade.getCollection(sc);
		
		long qualityGradeID = -1;
		if(qualityGrades != null && !qualityGrades.isEmpty()){
			qualityGradeID = qualityGrades.get(0).getID();
		}
		else{
			// A missing priority-1 grade is a configuration error and fails the call instead of
			// returning 0.
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		}
		StockQuantity sq = pdStockQuantity.getStockQuantityPerFields(stockRoomLocationID, productID, sizeDefinitionID, qualityGradeID, false, -1, stockroomID);
		if(sq != null && sq.getQtyNonUnique() > 0){
			qty = sq.getQtyNonUnique();
		}
		return qty;
	}

	public boolean areProcessedSoilForBagTag(long distributionPointID, long bagTagPlannedDeliveryDateL) throws ServerArchipelException{
		Date bagTagPlannedDeliveryDate = ABSDateUtils.fromLongToDate(bagTagPlannedDeliveryDateL);
		return pdDeliveryVariations.areProcessedSoilForBagTag(distributionPointID, bagTagPlannedDeliveryDate);
	}

	public boolean existsProcessedPackingNoteContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.existsProcessedPackingNoteContainer(containerID);
	}

	public List<PackingNote> getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.getScannedPackingNoteForContainer(containerID);
	}

	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException{
		return pdRoute.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);
	}

	@Override
	public int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException {
		return pdGarmentBatch.getNumberOfBoxesInBatch(batchID);
	}

	@Override
	public long getGarmentBatchNextId() throws ServerArchipelException {
		return pdGarmentBatch.getGarmentBatchNextId();
	}

	@Override
	public List<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException {
		return pdGarmentBatch.loadAllActiveGarmentBatches();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void closeGarmentBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.closeGarmentBatch(batchID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.releaseWorkstationForGarmentBatch(batchID);		
	}

	@Override
	public List<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException {
		return pdGarmentBatch.loadAllClosedAndSortedGarmentBatches();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void sortBoxesForBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.sortBoxesForBatch(batchID);
	}

	@Override
	public boolean isCustomerScannedInBatch(long batchID, long customerID)
			throws ServerArchipelException {
		return pdGarmentBatchSort.isCustomerScannedInBatch(batchID, customerID);
	}

	@Override
	public int getBoxNumberInBatchForId(long batchID, long itemID)
			throws ServerArchipelException {
		return pdGarmentBatchSort.getBoxNumberInBatchForId(batchID, itemID);
	}

	@Override
	public List<List<Object>> getCollectionForGarmentBatchCompletnessCheck(
			long batchId, SelectionCriteria sc) throws ServerArchipelException {
		return pdGarmentBatch.getCollectionForGarmentBatchCompletnessCheck(batchId, sc);
	}

	@Override
	public List<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote(
			long batchID) throws ServerArchipelException {
		return pdGarmentBatch.loadGarmentBatchDetailsForDeliveryNote(batchID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setToCompletedGarmentBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.setToCompletedGarmentBatch(batchID);
	}

	/**
	 * Scans boxlabels on the delivery note. If there is no packingnotebox with the boxNumber, one will be created. Furthermore the packingnoteboxquantity
	 * is increased with one, if there is no it will be created with quantity=1.
	 */
	@AbsTransactional (throwToCaller = ScanException.class, doCommit = true)
	public long processOutScanOnDeliveryNoteBoxLabels(final long uiID, final List scanFlags, final boolean accept, final long customerID,
		final PackingNoteLine pnl, final boolean statusChanged, final long pnID, final boolean setPutUpType, final int boxNumber)
		throws ServerArchipelException, ScanException {
		long pnlID = -1;
		// The literal 2 and the trailing nulls are passed through unchanged to the scan
		// procedures; the box bookkeeping below runs only after this call returns without
		// throwing.
		final Map<Long, List<PrintQueue>> hm =
			getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, 2, true, null, null, null, null,
				pnID, setPutUpType);
		final Iterator iter = hm.entrySet().iterator();
		while (iter.hasNext()) {
			// Only the last entry's key survives the loop, so with several packing note lines in
			// the map the returned ID is the last one the iterator yields; an empty map leaves the
			// result at -1.
			final Map.Entry<Long, ArrayList> entry = (Map.Entry<Long, ArrayList>) iter.next();
			pnlID = entry.getKey();
		}
		// Boxes are keyed by packing note and box number, so a second scan for the same box number
		// reuses the existing box rather than creating a duplicate.
		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			// The generated ID must be set on the box before the quantity lookup below, which
			// searches by box ID.
			box.setID(pdPackingNoteBox.create(box));
		}
		// Quantities are kept per packing note line per box: the first scan of a line into a box
		// creates the row at 1, each later scan adds 1, e.g. three scans of one line into box 4
		// leave a delivered quantity of 3.
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1L);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}

		return pnlID;
	}

	@AbsTransactional (doCommit = true)
	public List<Long> processOutScanBundleOnDeliveryNoteBoxLabels(final long customerID, final PackingNoteLine pnl, final boolean statusChanged,
		final int boxNumber) throws ServerArchipelException, ScanException {

		// Same box and quantity bookkeeping as the single-item box label scan, but a bundle scan
		// still adds only 1 to the box quantity regardless of how many items the bundle contains.
		final List<Long> list = getScanProcedures().processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged);

		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			box.setID(pdPackingNoteBox.create(box));
		}
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1L);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}

		return list;
	}

	@AbsTransactional (doCommit = true)
	public void saveNewQuantitiesForBoxLabels(final List<PackingNoteBoxQuantity> list) throws ServerArchipelException {
		// Stores the edited box label quantities through the scan service in one committed
		// transaction.
		scanService.saveNewQuantitiesForBoxLabels(list);
	}

	/*
	 * OUTSCAN BULK BY ROUTE METHODS
	 */

	public List<BulkPutUpRouteView> getAllForOutscanBulkByRoute(final SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery.getAllForOutscanBulkByRoute(sc);
	}

	@AbsTransactional (doCommit = true)
	public List<BulkPutUpRouteView> addRoutesInOutscanBulkByRoute(final List<Long> routeList) throws ServerArchipelException {
		// Missing active stock delivery rows are created first so that the routes loaded next
		// include every requested route.
		pdActiveStockDelivery.addMissingActiveStockDeliveryForOutscanBulk(routeList);
		final List<BulkPutUpRouteView> loadedRoutes = pdActiveStockDelivery.loadRoutesForOutscanBulkByRoute(routeList);
		// Route controls are only increased when routes were actually loaded; a null or empty
		// result is returned to the caller as is.
		if (loadedRoutes != null && !loadedRoutes.isEmpty()) {
			pdRouteControl.updateAllRouteControlsForOutscanBulk(loadedRoutes, true);
		}
		return loadedRoutes;
	}

	public List<BulkPutUpRouteView> loadRoutesForOutscanBulkByRoute(final List<Long> routeList) throws ServerArchipelException {
		return pdActiveStockDelivery.loadRoutesForOutscanBulkByRoute(routeList);
	}

	@AbsTransactional (doCommit = true)
	public void updateAllRouteControlsForOutscanBulk(final List<BulkPutUpRouteView> routeList, final boolean increase) throws ServerArchipelException {
		pdRouteControl.updateAllRouteControlsForOutscanBulk(routeList, increase);
	}

	@AbsTransactional (doCommit = true, throwToCaller = ScanException.class)
	public void completeRouteForOutscanBulk(final long routeControlID) throws ServerArchipelException, ScanException {
		final RouteControl rc = new RouteControl(routeControlID);
		pdRouteControl.load(rc);
		// invoice generation still running for this route
		if (rc.getInvoicesGenStatus() == 2) {
			pdRoute.load(rc.getRoute());
			throw new ScanException(getResourceBundle().getString("errorInvoiceGeneration") + rc.getRoute().getRouteNumber() + " "
				+ rc.getRoute().getDescription() + " - " + rc.getDrivingDate().toString() + ". "
				+ getResourceBundle().getString("errorTryAgainLater"));
		}
		// Reached only when invoice generation is not in status 2 for this route control.
		pdRouteControl.completeRouteForOutscanBulk(routeControlID);
	}

	@AbsTransactional (throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(final String IDCode, final int scanType, final long inscanlDate, final long customerID,
		final long distributionPointID) throws ServerArchipelException, ScanException {
		final Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);
		final ScanProcedures sp = getScanProcedures();
		// The scan procedures read the inscan date set here during the lookup, and it is reset to
		// the current time afterwards so later callers do not inherit it. If the lookup throws,
		// the reset is skipped.
		sp.setInscanDate(inscanDate);
		// The -1 arguments mean no pick list and no extra filter values; only the customer and
		// distribution point narrow the lookup.
		final UniqueItemScanInfo uisi = sp.getUniqueItemInfoForScan(IDCode, scanType, -1, customerID, null, false, distributionPointID, -1, -1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));
		return uisi;
	}

	@AbsTransactional (throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForFlagScan(final String idCode) throws ServerArchipelException, ScanException {

		return getScanProcedures().getUniqueItemForFlagScan(idCode);
	}

	public List<ActiveStockDelivery> loadProductsForOutscanBulkByRoute(final long routeControlID) throws ServerArchipelException {
		return pdActiveStockDelivery.loadProductsForOutscanBulkByRoute(routeControlID);
	}

	@AbsTransactional (doCommit = true, throwToCaller = ScanException.class)
	public void cancelOutscanBulkPutUpByRoute(final long activeStockDeliveryID, final String primaryID, final long uniqueItemID)
		throws ServerArchipelException, ScanException {
		getScanProcedures().cancelOutscanBulkPutUpByRoute(activeStockDeliveryID, primaryID, uniqueItemID);
	}

	public BulkPutUpRouteView loadRouteForOutscanBulkByRoute(final long routeControlID) throws ServerArchipelException {
		return pdActiveStockDelivery.loadRouteForOutscanBulkByRoute(routeControlID);
	}

	public List<BulkPutUpRouteView> loadAllRoutesForFullLoadStatusControl(final long fromDate, final long toDate, final int status)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRoutesForFullLoadStatusControl(ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils.fromLongToDate(toDate),
			status);
	}

	public List<BulkPutUpRouteView> loadAllProductGroupsForFullLoadStatusControl(final long fromDate, final long toDate, final SelectionCriteria sc)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllProductGroupsForFullLoadStatusControl(ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils.fromLongToDate(toDate),
			sc);
	}

	public List<BulkPutUpRouteView> loadAllProductsForFullLoadStatusControl(final long fromDate, final long toDate, final SelectionCriteria sc)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllProductsForFullLoadStatusControl(ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils.fromLongToDate(toDate), sc);
	}

	public List<BulkPutUpRouteView> loadAllRouteProductsForFullLoadStatusControl(final long routeControlID, final SelectionCriteria sc)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRouteProductsForFullLoadStatusControl(routeControlID, sc);
	}

	@Override
	public boolean isWorkOrderLineLinkedToPickList(final long workOrderLineID, final List<Integer> possibleStatuses) throws ServerArchipelException {
		return pdWorkOrderLine.isWorkOrderLineLinkedToPickList(workOrderLineID, possibleStatuses);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public List<Long> processWOScanForShipmentList(final String idCode, final long shipmentListId, final long shipToBUId, final long supplyingStockRoomId,
		final int transportUnitNo) throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanWOForShipmentList(idCode, shipmentListId, shipToBUId, supplyingStockRoomId, transportUnitNo);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public long processORPackScanForAddToShipmentList(final String idCode, final long shipmentListId, final long shipToBUId, final long shipByBUId,
		final int transportUnitNo) throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForAddToShipmentList(idCode, shipmentListId, shipToBUId, shipByBUId, transportUnitNo);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public boolean processORPackScanForReceiveShipmentList(final String idCode, final long shipmentListId, final long shipByBUId)
		throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForReceiveShipmentList(idCode, shipmentListId, shipByBUId);
	}

	@Override
	public List<IssueHistory> getItemsOnShipmentList(final List<DTONumber> sllIds) throws ServerArchipelException {
		return pdIssueHistory.getItemsOnShipmentList(sllIds);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void deleteItemFromShipmentList(final long issueHistoryId, final long shipmentListLineId, final long uniqueItemId)
		throws ServerArchipelException {
		// The unique item ID is accepted but not passed on; removal is done by issue history and
		// shipment list line only.
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentList(issueHistoryId, shipmentListLineId);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void deleteItemFromShipmentListOR(final DTOShipmentListLineORPack shipmentListLineORPack, final String shipmentListNoAndTransportUnitNo)
		throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentListOR(shipmentListLineORPack, shipmentListNoAndTransportUnitNo);

	}

	@Override
	@AbsTransactional (doCommit = true)
	public void cancelItemFromShipmentListOR(final List<DTOShipmentListLineORPack> shipmentListLineORPacks) throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.cancelItemFromShipmentListOR(shipmentListLineORPacks);

	}

	@AbsTransactional (doCommit = true, throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(final String idCode, final int scanType, final long inscanlDate, final long pickListID,
		final long customerID, final List<Long> routeControlID, final boolean isSubstituteMode) throws ServerArchipelException, ScanException {
		final Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);

		final ScanProcedures sp = getScanProcedures();
		sp.setInscanDate(inscanDate);
		// This overload filters by pick list, route controls and substitute mode instead of
		// distribution point; like the other overload it resets the inscan date only on success.
		final UniqueItemScanInfo uisi = sp.getUniqueItemInfoForScan(idCode, scanType, pickListID, customerID, routeControlID, isSubstituteMode, -1, -1,
			-1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));
		return uisi;
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void generatePackingNoteFromShipmentList(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls,
		final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints,
		final long ldeliveryDate, final long plantDepartmentID, final BatchJobContent bjc, final String dialogCode, final long processingBusinessUnitId,
		final long internalBusinessUnitId, final long internalPlantDepartmentId,
		final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode,
		final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL,
		final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final List<Long> workOrderIDs, final List<DTONumber> shipmentListIDs)
		throws ServerArchipelException {

		final ProxyCallbackProgressListenerWithLogger proxyPL =
			new ProxyCallbackProgressListenerWithLogger(progress, "ShipmentList", "GeneratePackingNoteFromShipmentList", getSession());

		try {
			// Items are selected only by the given work orders and shipment lists; the -1 and null
			// arguments leave the other filters unset.
			final List<UniqueItemNonPool> items =
				pdUniqueItemNonPool.getUniqueItemsForOutscanWorkOrdersInBatch(-1, -1, -1, -1, -1, workOrderIDs, shipmentListIDs, null, null);

			// Delivery scans must exist before packing notes are generated, because the generator
			// below works from delivery scans.
			scanService.generateDeliveryScanForOutScanWorkOrdersInBatch(proxyPL, items, ABSDateUtils.fromLongToDate(ldeliveryDate));

			// Generate packing Notes
			proxyPL.setMessage(getResourceBundle().getString("msgPackingNotes"));
			final DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
			final PropertiesChecked dnpProp = new PropertiesChecked(null);
			// The generator is initialized with a fixed dialog code rather than the dialogCode
			// parameter.
			dnpProp.setProperty("dialogCode", "ShipmentListStatusControl");
			dnp.initialize(dnpProp);

			final DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
			// The same business unit object is shared by the packing note line and delivery note
			// parameter objects.
			buDto.setProcessingBusinessUnitID(processingBusinessUnitId).setInternalBusinessUnitId(internalBusinessUnitId);

			final PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
			pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBjc(bjc).setBuDto(buDto);

			final DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
			po.setEmployeeID(employeeID).setDeliveryDate(ABSDateUtils.fromLongToDate(ldeliveryDate)).setBuDto(buDto);

			// Shipment list IDs restrict which delivery scans become packing notes; the remaining
			// nulls and -1 leave those selections open.
			dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, null, deliveryDateSelectionMode,
				finalizePackingNotes, plantDepartmentSelection, null, null, -1, shipmentListIDs, null, po, pnlpo);
			// Lines are marked as having a delivery note only after generation returns without
			// throwing.
			pdShipmentListLine.updateShipmentListLineDNGenerated(shipmentListIDs);

		} catch (final Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress process is ended in every case so the listener is never left open.
			proxyPL.endProcess(getSession());
		}
	}

    /**
     * Creates a packingnote for workstation Cleanroom, bulk Où-laatItem en /
     * of delivery-/packingnote doesn't exist
     *
     * @param UniqueItemScanInfo uisi : Scanned uniqueitempool Data
     * @param long plantDepID : Plantdepartment ID of Cleanroom, bulk
     * @return PackingNote pn : The made packingnote object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PackingNote createPackingNoteForCRBL(UniqueItemScanInfo uisi, long plantDepID) throws ServerArchipelException {
        PackingNote pn = null;

        UniqueItemPool uip = new UniqueItemPool(uisi.getId());
        this.pdUniqueItem.load(uip);

        // A distribution point already on the item is kept. Otherwise the item-specific lookup is
        // tried first and the customer's first distribution point is the fallback; if both give
        // null, the next getID() call throws.
        if (uip.getDistributionPoint() == null) {
//            als er meer dan een distributiepunt is voor een abo dan wordt geen actie ondernomen bij het inscannen van een gesteriliseerd item
            DistributionPoint dip = pdDistributionPoint.getDistributionPointForUniqueItemCRBL(uip.getID());
            if (dip != null) {
                uip.setDistributionPoint(dip);
//           haal het eerste distributiepunt van de klant op indien uniqueitem nog geen distributiepunt heeft
//            (eerste binnenkomst van ontkoppeld artikel)
            } else {
                dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uisi.getCustomerID());
                uip.setDistributionPoint(dip);
            }
        }

        // A positive ID means an open note already exists for this plant department and
        // distribution point, and the scan is added to it; zero or less means a new note is built
        // and created below.
        long pnID = this.pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, uip.getDistributionPoint().getID());
//            indien weg-/pakbon bestond, dan verder gaan met deze obj.
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            this.pdPackingNote.load(pn);
        } else {
            UniqueItemRoute uir = new UniqueItemRoute(uip.getID());
            // The route is loaded only when one exists. Otherwise the empty UniqueItemRoute is
            // kept, so every planned-out date, route and stop read from it below is null.
            if (this.pdUniqueItemRoute.existsUniqueItemRouteForUI(uisi.getId())) {
                this.pdUniqueItemRoute.load(uir);
            }
            uip.setUniqueItemRoute(uir);
            pn = new PackingNote();
            pn.setNoteNumber(this.pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
            pn.setEmployee(null);
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            // Falls back to today when the route has no planned-out date, so the delivery date is
            // never null.
            pn.setDeliveryDate(uip.getUniqueItemRoute().getPlannedOutDate() != null ? uip.getUniqueItemRoute().getPlannedOutDate() : new Date(System.currentTimeMillis()));
            pn.setDistributionPoint(uip.getDistributionPoint());
//                  Het afleveradres  ophalen van berging
            DeliveryPoint delP = this.pdDeliveryPoint.getDeliveryPointForDistribPoint(uip.getDistributionPoint().getID());
            pn.setDeliveryPoint(delP);
            pn.setPlantDepartment(new PlantDepartment(plantDepID));
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));//in voorbereiding

            pn.setRemark(uip.getDistributionPoint().getRemarkOnPackingNote());//TODO correct testen
            pn.setProcessBU(getSession().getCurrentBusinessUnit());

            // The product is needed for the internal and invoice business unit lookups below. If
            // it is still missing after this block (prodID of 0 or less), getProduct().getID()
            // throws.
            if (uip.getProduct() == null) {
//                haalt het product van de meegegeven uniqueitem op indien het nog niet voor de scan werd ingelezen
                long prodID = this.pdUniqueItem.getProductForUniqueItem(uip.getID());
                if (prodID > 0) {
                    Product p = new Product(prodID);
                    this.pdProduct.load(p);
                    uip.setProduct(p);
                }
            }
            pn.setInternalProcessingBU(this.pdCustomerActivities.getInternalBUForProduct(uisi.getCustomerID(), uip.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
            pn.setRoute(uip.getUniqueItemRoute().getPlannedOutRoute());
            pn.setStop(uip.getUniqueItemRoute().getPlannedOutStop());
            // The route control is taken from the planned stop; with no stop the note has no route
            // control, and the packing status step at the end of the method is skipped.
            pn.setRouteControl(uip.getUniqueItemRoute().getPlannedOutStop() != null
                    ? uip.getUniqueItemRoute().getPlannedOutStop().getRouteControl() : null);
            pn.setCleanReturn(false);
            pn.setTransportArticle(this.pdTransportArticle.getDefaultTransportArticle());
            // A new note always starts at sequence number 1.
            pn.setSequenceNumber((byte) 1);
            pn.setInvoiceBU(new BusinessUnit(this.pdCustomerActivities.getInvoiceBUForProduct(uisi.getCustomerID(), uip.getProduct().getID())));
            // Origin 2 marks notes made by this cleanroom, bulk scan; the variant with a chosen
            // distribution point below uses 0.
            pn.setOrigin(2);

            // Both dates are resolved the same way: the item's planned delivery date first, then
            // the route's planned-out date, then today.
            if (uip.getPlannedDeliveryDate() != null) {
                pn.setOriginalDate(uip.getPlannedDeliveryDate());
                pn.setEndDateForUse(uip.getPlannedDeliveryDate());

            } else {
                if (uip.getUniqueItemRoute().getPlannedOutDate() != null) {
                    pn.setOriginalDate(uip.getUniqueItemRoute().getPlannedOutDate());
                    pn.setEndDateForUse(uip.getUniqueItemRoute().getPlannedOutDate());
                } else {
                    pn.setOriginalDate(new Date(System.currentTimeMillis()));
                    pn.setEndDateForUse(new Date(System.currentTimeMillis()));
                }
            }

            // The department comes from the scan info and its customer is loaded in full, so the
            // created note carries the complete department and customer on its distribution point.
            Department dep = new Department(uisi.getDepartmentID());
            this.pdDepartment.load(dep);

            Customer cust = new Customer(dep.getCustomer().getID());
            this.pdCustomer.load(cust);
            dep.setCustomer(cust);

            pn.getDistributionPoint().setDepartment(dep);
            // The ID returned by create is set on the object, so the caller and the route control
            // step below work with the stored note.
            pn.setID(this.pdPackingNote.create(pn));
        }
        //als de weg-/pakbon een route heeft met statusPacking nog geopend dan wordt deze op CompletelyPacking geplaatst
        RouteControl rc = pn.getRouteControl();
        // Only an open packing status 2 is moved to 3; a route control with any other status, or
        // none, is left untouched, so repeated scans into the same note store it at most once.
        if (rc != null && rc.getPackingstatus() == 2) {
            rc.setPackingstatus(3);//CompletelyPacking
            this.pdRouteControl.store(rc);
        }

        return pn;
    }

    /**
     * Creates a packingnoteline object for workstation Cleanroom, bulk en wordt
     * (nog) niet opgeslagen in de databank!!!
     *
     * @param long uiID: Id van de te scannen unique item object
     * @param PackingNote pn : Object packingnote bedoeld voor de te maken
     * packingnoteline.
     * @return PackingNoteLine pnl : Het gemaakte packingnoteline object
     * @throws ServerArchipelException
     */
    public PackingNoteLine createPackingNoteLineForCRBL(long uiID, PackingNote pn) throws ServerArchipelException {
        PackingNoteLine pnl = null;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        this.pdUniqueItem.load(uip);
        //Indien pakbonlijn bestond (met dezelfde pakbon, product, grootte, behandeling) wordt het geleverde aantal met 1 verhoogd
        long pnlID = this.pdPackingNoteLine.existsPackingNoteLineForPNAndUI(pn.getID(), uip.getProduct().getID(), uip.getSizeDefinition().getID(), uip.getFinishingMethod().getID());
        if (pnlID > 0) {
            pnl = new PackingNoteLine(pnlID);
            this.pdPackingNoteLine.load(pnl);
            pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
        } else {
            pnl = new PackingNoteLine();
            pnl.setPackingNote(pn);
            pnl.setPackingSequence(uip.getProduct().getPackingSequence());
            pnl.setProduct(uip.getProduct());
            pnl.setSizeDefinition(uip.getSizeDefinition());
            pnl.setFinishingMethod(uip.getFinishingMethod());
            pnl.setDeliveredAmount(1);
            pnl.setOrigin(2);
        }

        return pnl;
    }

    /**
     * Get The packingnote objects that corresponds to parameters
     *
     * @param long plantDepID
     * @param long distributionPointID
     * @return PackingNote object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PackingNote getPackingNoteForORPackCRBL(long plantDepID, long distributionPointID) throws ServerArchipelException {
        PackingNote pn = null;

        long pnID = this.pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, distributionPointID);
//            indien weg-/pakbon bestond, dan verder gaan met deze obj.
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            this.pdPackingNote.load(pn);
        }
        return pn;
    }

    /**
     * Get size and finishing method codes that correspond to the parameters
     *
     * @param long uniqueItemID
     * @return List of String objects
     * @throws ServerArchipelException
     */
    public List<String> getSizeAndFinishingMethodCodes(long uniqueItemID) throws ServerArchipelException {
        return pdUniqueItem.getSizeAndFinishingMethodCodes(uniqueItemID);
    }

    /**
     * Creates a packingnote for workstation Cleanroom, bulk Où-laatItem en /
     * of delivery-/packingnote doesn't exist
     *
     * @param UniqueItemScanInfo uisi : Scanned uniqueitempool Data
     * @param long plantDepID : Plantdepartment ID of Cleanroom, bulk
     * @return PackingNote pn : The made packingnote object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PackingNote createPackingNoteForORPackCRBL(UniqueItemScanInfo uisi, long plantDepID, Customer customer, DistributionPoint distributionPoint) throws ServerArchipelException {
        PackingNote pn = null;

        UniqueItemPool uip = new UniqueItemPool(uisi.getId());
        this.pdUniqueItem.load(uip);

        // The distribution point and customer come from the caller and are written onto the item
        // and the scan info, so the lookups below use them instead of the item's own data.
        uip.setDistributionPoint(distributionPoint);//ip distribution point ingevoerd
        uisi.setCustomerID(customer.getID());

        long pnID = this.pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, uip.getDistributionPoint().getID());
//            indien weg-/pakbon bestond, dan verder gaan met deze obj.
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            this.pdPackingNote.load(pn);
        } else {
            UniqueItemRoute uir = new UniqueItemRoute(uip.getID());
            // As in createPackingNoteForCRBL: with no stored route, every planned-out value is
            // null, and the dates fall back to today.
            if (this.pdUniqueItemRoute.existsUniqueItemRouteForUI(uisi.getId())) {
                this.pdUniqueItemRoute.load(uir);
            }
            uip.setUniqueItemRoute(uir);
            pn = new PackingNote();
            pn.setNoteNumber(this.pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
            pn.setEmployee(null);
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            pn.setDeliveryDate(uip.getUniqueItemRoute().getPlannedOutDate() != null ? uip.getUniqueItemRoute().getPlannedOutDate() : new Date(System.currentTimeMillis()));
            pn.setDistributionPoint(uip.getDistributionPoint());
//                  Het afleveradres  ophalen van berging
            DeliveryPoint delP = this.pdDeliveryPoint.getDeliveryPointForDistribPoint(uip.getDistributionPoint().getID());
            pn.setDeliveryPoint(delP);
            pn.setPlantDepartment(new PlantDepartment(plantDepID));
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));//in voorbereiding

            pn.setRemark(uip.getDistributionPoint().getRemarkOnPackingNote());//TODO correct testen
            pn.setProcessBU(getSession().getCurrentBusinessUnit());

            // The product must be present for the business unit lookups that follow; if no product
            // is found, getProduct().getID() throws.
            if (uip.getProduct() == null) {
//                haalt het product van de meegegeven uniqueitem op indien het nog niet voor de scan werd ingelezen
                long prodID = this.pdUniqueItem.getProductForUniqueItem(uip.getID());
                if (prodID > 0) {
                    Product p = new Product(prodID);
                    this.pdProduct.load(p);
                    uip.setProduct(p);
                }
            }
            pn.setInternalProcessingBU(this.pdCustomerActivities.getInternalBUForProduct(uisi.getCustomerID(), uip.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
            pn.setRoute(uip.getUniqueItemRoute().getPlannedOutRoute());
            pn.setStop(uip.getUniqueItemRoute().getPlannedOutStop());
            pn.setRouteControl(uip.getUniqueItemRoute().getPlannedOutStop() != null
                    ? uip.getUniqueItemRoute().getPlannedOutStop().getRouteControl() : null);
            pn.setCleanReturn(false);
            pn.setTransportArticle(this.pdTransportArticle.getDefaultTransportArticle());
            pn.setSequenceNumber((byte) 1);
            pn.setInvoiceBU(new BusinessUnit(this.pdCustomerActivities.getInvoiceBUForProduct(uisi.getCustomerID(), uip.getProduct().getID())));
            // Origin 0 marks notes made here, unlike origin 2 in createPackingNoteForCRBL.
            pn.setOrigin(0);

            if (uip.getPlannedDeliveryDate() != null) {
                pn.setOriginalDate(uip.getPlannedDeliveryDate());
                pn.setEndDateForUse(uip.getPlannedDeliveryDate());
            } else {
                if (uip.getUniqueItemRoute().getPlannedOutDate() != null) {
                    pn.setOriginalDate(uip.getUniqueItemRoute().getPlannedOutDate());
                    pn.setEndDateForUse(uip.getUniqueItemRoute().getPlannedOutDate());
                } else {
                    pn.setOriginalDate(new Date(System.currentTimeMillis()));
                    pn.setEndDateForUse(new Date(System.currentTimeMillis()));
                }
            }

            // Here the department is looked up from the given customer and distribution point
            // instead of the scan info. A null result makes getCustomer() throw.
            Department dep = this.pdDepartment.getDepartmentForCustomerDistributionPoint(customer.getID(), distributionPoint.getID(), true);

            Customer cust = new Customer(dep.getCustomer().getID());
            this.pdCustomer.load(cust);
            dep.setCustomer(cust);

            pn.getDistributionPoint().setDepartment(dep);
            pn.setID(this.pdPackingNote.create(pn));
        }
        //als de weg-/pakbon een route heeft met statusPacking nog geopend dan wordt deze op CompletelyPacking geplaatst
        RouteControl rc = pn.getRouteControl();
        // Same as for the cleanroom note: packing status 2 is promoted to 3 and stored, any other
        // status is left as is, and a null route control is skipped.
        if (rc != null && rc.getPackingstatus() == 2) {
            rc.setPackingstatus(3);//CompletelyPacking
            this.pdRouteControl.store(rc);
        }

        return pn;
    }

    /**
     * Returns number of existing modifications in modifications table
     *
     * @param long uniqueitemID
     * @return long number of modifications
     * @throws ServerArchipelException
     */
    public long getNoOfExistingModifications(long uniqueItemId) throws ServerArchipelException {
        return this.pdUniqueItem.getNoOfExistingModifications(uniqueItemId);
    }

    /**
     * Add new container for the given crbl object to the database if it doesn't exist
     * yet else update its data
     *
     * @param CleanRoomBoxLocation crbl
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void addCleanRoomContainer(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        //--------- Deze 2 criteria moeten unieke waarden opleveren
        sc.addCondition("WORKSTATION_ID", 1, crbl.getWorkstation().getID(), 9);
        sc.addCondition("LOCATION", 1, crbl.getLocation(), 9);
        //----------------------------------------------------------------------
        List<CleanRoomBoxLocation> crbls = this.pdCleanRoomBoxLocation.getCollection(sc);
        // Any match counts as existing. When it exists, crbl is stored as given, so crbl must
        // already carry the identity of that stored row.
        boolean alreadyExists = !crbls.isEmpty();//<= be carefull if various CleanRoomBoxLocations may exist

        if (alreadyExists) {
            this.pdCleanRoomBoxLocation.store(crbl);
        } else {
            this.pdCleanRoomBoxLocation.create(crbl);
        }
    }

    /**
     * Returns the highest product location that is already used for the given
     * cleanroom
     *
     * @param CleanRoomBoxLocation crbl
     * @return int the highest location
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public int getProductLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.getProductLocationForCleanRoom(crbl);

    }

    /**
     * Moves the container and the products for the given fromLocationCRB to
     * toLocation for the workstation and connected to the productionorder
     *
     * @param CleanRoomBoxLocation fromLocationCRB
     * @param int toLocation
     * @return boolean true is succeeded else false
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public boolean moveContainerForCleanRoom(CleanRoomBoxLocation fromLocationCRB, int toLocation) throws ServerArchipelException {
        return this.pdCleanRoomBoxLocation.moveContainer(fromLocationCRB, toLocation);
    }

    /**
     * Release the containers and the products and container for the given
     * crbl for the workstation and connected to the productionorder
     *
     * @param CleanRoomBoxLocation crbl
     * @return boolean true is succeeded else false
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public boolean releaseLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        return this.pdCleanRoomBoxLocation.releaseLocation(crbl);
    }

    /**
     * Updates the crbl object in the database that corresponds to it
     *
     * @param CleanRoomBoxLocation crbl
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateCleanRoomBoxLocation(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        // These criteria are built but never passed to a query; the store call goes only by crbl
        // itself.
        SelectionCriteria sc = new SelectionCriteria();
        //--------- Deze 2 criteria moeten unieke waarden opleveren
        sc.addCondition("WORKSTATION_ID", 1, crbl.getWorkstation().getID(), 9);
        sc.addCondition("LOCATION", 1, crbl.getLocation(), 9);
        //----------------------------------------------------------------------
        this.pdCleanRoomBoxLocation.store(crbl);
    }

    /**
     * returns list of CleanRoomBoxLocations for the specified workstation and
     * packingnote. All entries where CleanRoomBoxLocation.packingNoteID is null
     * or != packingNote.id are filtered out.
     *
     * @param workstationID
     * @param packingNoteID
     * @return list of valid CleanRoomBoxLocation entries, or null if there are none
     * @throws ServerArchipelException
     */
    public List<CleanRoomBoxLocation> getCRBLsForPackingNoteAndWorkstation(long workstationID, long packingNoteID) throws ServerArchipelException {
        List<CleanRoomBoxLocation> crbls = null;
        List<CleanRoomBoxLocation> result = null;
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WORKSTATION_ID", 1, workstationID, 9);
        sc.addCondition("PACKINGNOTE_ID", 1, packingNoteID, 9);
        crbls = this.pdCleanRoomBoxLocation.getCollection(sc);
        // Returns null, not an empty list, when nothing matches, so callers must check for null.
        if (crbls != null && !crbls.isEmpty()) {
            result = new ArrayList<CleanRoomBoxLocation>();
            for (Iterator<CleanRoomBoxLocation> it = crbls.iterator(); it.hasNext();) {
                CleanRoomBoxLocation crbl = it.next();

                // A location can exist without a product, and then only its container is loaded.
                // The container is always loaded, so a location with no container fails here.
                if (crbl.getProduct() != null) {
                    Product p = crbl.getProduct();
                    this.pdProduct.load(p);
                    p.setDescription(this.pdProduct.getProductDescriptionForProduct(p.getID()));
                    crbl.setProduct(p);
                }
                Container c = crbl.getContainer();
                this.pdContainer.load(c);
                crbl.setContainer(c);

                result.add(crbl);
            }
        }

        return result;
    }

    /**
     * Undo outscan for the scanned item in the cleanroombox
     *
     * @param CleanRoomBoxLocation crbl
     * @param UniqueItemScanInfo uisi
     * @param long pnID
     * @param int dialogType
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateBoxQuantityForCleanRoom(CleanRoomBoxLocation crbl, UniqueItemScanInfo uisi, long pnID, int dialogType) throws ServerArchipelException {
        // Nothing is changed unless undoOutscan reports a nonzero result.
        if (undoOutscan(uisi.getPrimaryID()) != 0) {
            // Only dialog types 27 and 45 also reset the item to status "OR" "20" and stamp the
            // change time.
            if (dialogType == 27 || dialogType == 45) {
                UniqueItemPool ui = new UniqueItemPool(uisi.getId());
                this.pdUniqueItem.load(ui);
                ui.setStatus(new Status(appServerCache.getStatusID("OR", "20", getSession().getLocale())));
                ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
                this.pdUniqueItem.store(ui);
            }
//            Nu wordt het aantal geleverde vh pakbonlijn-object aangepast
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
            sc1.addCondition("PRODUCT_ID", 1, uisi.getProductID(), 9);
            sc1.addCondition("SIZEDEFINITION_ID", 1, uisi.getSizeID(), 9);
            sc1.addCondition("FINISHINGMETHOD_ID", 1, uisi.getFinishingMethodID(), 9);
            List<PackingNoteLine> pnls = this.pdPackingNoteLine.getCollection(sc1);

            // Only the first matching line is reduced. If no line matches, the box quantity and
            // location quantity are left as they were. No check stops the amounts from dropping
            // below zero.
            if (!pnls.isEmpty()) {
                PackingNoteLine pnl = pnls.get(0);
                pnl.setDeliveredAmount(pnl.getDeliveredAmount() - 1);
                this.pdPackingNoteLine.store(pnl);

                // The size for the box quantity is read from the freshly loaded item, not from the
                // scan info's size ID.
                this.pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnl.getPackingNote().getID(), pnl.getProduct().getID(),
                        this.uniqueItemLoadService.getUniqueItem(uisi.getId()).getSizeDefinition().getID(), crbl.getContainer().getID(), true);
                crbl.setQuantity(crbl.getQuantity() - 1);
                this.pdCleanRoomBoxLocation.store(crbl);
            }
        }
    }

    /**
     * Verifies if the given container exists for another packingnote
     *
     * @param long containerID
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean existsCRBLForOtherPN(long containerID) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.existsCRBLForOtherPN(containerID);
    }


    /**
     * Return the packingnote that corresponds to parameters
     *
     * @param long noteNumber
     * @param long wsPlantDepID
     * @return PackingNote object
     * @throws ServerArchipelException
     */
    public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID) throws ServerArchipelException {
        return this.pdPackingNote.getPNForCRBLWorkstationPlantDep(noteNumber, wsPlantDepID);
    }

    /**
     * set status of an packing note in proces
     *
     * @param String idCode : note number of the packing note
     * @param long wsPlantDepID
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void processPackingNoteForCRBL(String idCode, long wsPlantDepID) throws ServerArchipelException {
        // idCode must hold a number, or Long.parseLong throws NumberFormatException. An unknown
        // note is ignored.
        PackingNote pn = this.pdPackingNote.getPNForCRBLWorkstationPlantDep(Long.parseLong(idCode), wsPlantDepID);
        if (pn != null) {
            pn.setStatus(new Status(this.appServerCache.getStatusID("PN", "20", getSession().getLocale())));//20 = "InVoorbereiding"

//                als de te printen weg-/pakbon een route heeft met statusPacking nog geopend dan wordt deze op CompletelyPacking geplaatst
            if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && pn.getRouteControl().getPackingstatus() == 2) {
                RouteControl rc = pn.getRouteControl();
                rc.setPackingstatus(3);//CompletelyPacking
                pn.setRouteControl(rc);
                this.pdRouteControl.store(rc);
            }
            this.pdPackingNote.store(pn);
        }
    }

    /**
     * get the replaced items for workorder
     *
     * @param long workorderid
     * @return List<IUniqueItem>
     * @throws ServerArchipelException
     */
    public List<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdUniqueItemNonPool.getReplacedItemsForWorkOrder(workOrderID);
    }

    /**
     * get the issued items for workorder
     *
     * @param long workorderid
     * @return List<IssueHistory>
     * @throws ServerArchipelException
     */
    public List<IssueHistory> getIssuedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdIssueHistory.getIssuedItemsForWorkOrder(workOrderID);
    }

    /**
     * Updates the status of a cart and sterilizationsrun for the given
     * status type
     *
     * @param long cartID
     * @param long sterilizationRunID
     * @param String statusType
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException {
        this.pdCart.updateCartStatusForScan(cartID, sterilizationRunID, statusType);
    }

    public List<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdUniqueItem.getCollectionUniqueItemORPack(sc);
    }

    public List<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdUniqueItem.getCollectionUniqueItemPoolOrNonPool(sc);
    }

    public int getCountUniqueItemForPackingNote(long packingNoteID, int packType) throws ServerArchipelException
    {
        // Pack type 2 counts OR packs; every other value is counted as pool or non-pool.
        if (packType == 2)
        {
            return pdUniqueItem.getCountUniqueItemORPack(packingNoteID);
        }
        else
        {
            return pdUniqueItem.getCountUniqueItemPoolOrNonPool(packingNoteID);
        }
    }

    public boolean existsUIforPoolNonPool(String IDCode, long packingNoteID) throws ServerArchipelException
    {
        return pdUniqueItem.existsUIforPoolNonPool(IDCode, packingNoteID);
    }

    public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException
    {
        return pdDeliveryScan.existsDeliveryScanOrScanForPackingNoteAndUniqueItem(packingNoteID, IDCode);
    }

    public boolean existsUIforDisconnectORPacks(String IDCode, long businessUnitID) throws ServerArchipelException
    {
        return pdUniqueItem.existsUIforDisconnectORPacks(IDCode, businessUnitID);
    }

    public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String idCode, long packingNoteId, boolean forORPack, boolean forCustomerPackingNote) throws ServerArchipelException
    {
        return pdUniqueItem.getDTOUniqueItemForUndoOutScanByIDCode(idCode, packingNoteId, forORPack, forCustomerPackingNote);
    }

    @AbsTransactional(doCommit = true)
    public void updateStayStatus(long uiID) throws ServerArchipelException
    {
        try
        {
            // Stay status is taken from the application cache with the fixed arguments 1 and 30 in
            // the session locale; the same lookup is used in handleUniqueItemAtCustomer so both
            // set the same status.
            long stayID = appServerCache.getStayID(1, 30, getSession().getLocale());
            pdUniqueItem.updateStayStatus(uiID, stayID, false);

            // The item is read inside the current transaction so the cancelled transaction is
            // created against the stay status just written.
            UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uiID);
            scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);

        }
        catch (Exception e)
        {
            // Any failure, including from the cancelled transaction, is passed to the server
            // handler rather than thrown directly.
            ExceptionHandlerServer.handle(e);
        }
    }

    public int getAssembledQtyForPNL(long pnlID) throws ServerArchipelException
    {
        return pdPackingNoteLine.getAssembledQtyForPNL(pnlID);
    }

    @AbsTransactional(doCommit = true)
    public void handleUniqueItemAtCustomer(String IDCode) throws ServerArchipelException
    {
        UniqueItem uniqueItem = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
        // Stay status is reset and a cancelled transaction is written only when the item is at a
        // customer; otherwise nothing changes.
        if (pdUniqueItem.isAtCustomer(uniqueItem.getID()))
        {
            long stayID = appServerCache.getStayID(1, 30, getSession().getLocale());
            pdUniqueItem.updateStayStatus(uniqueItem.getID(), stayID, false);
            scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
        }
    }

    public boolean existsIDCodeRangeMarkedForGenerateCodes(int packageType, long businessUnitID) throws ServerArchipelException
    {
        UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID);
        // A business unit counts as having a generate range only when a configuration for that
        // package type is found.
        return uniqueIdConfiguration != null;
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, long refDate, long depID, long dipID, List scanFlags) throws ServerArchipelException, ScanException
    {
        // depID is accepted but not passed on; only the distribution point ID is used.
        getScanProcedures().processOutScanFromScansAndCounts(uiID, newFmID, customerID, ABSDateUtils.fromLongToDate(refDate), dipID, scanFlags);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo, List scanFlags) throws ServerArchipelException, ScanException
    {
        getScanProcedures().processOutScanFromOutscanSortBatch(poolOutScanInfo, scanFlags);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processPoolOutscanFromCleanroomBatch(String cleanRoomBatchNumber, long cleanroomBatchId, long uiID, long customerID, long depID, long dipID, List scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus) throws ServerArchipelException, ScanException
    {
        getScanProcedures().processPoolOutscanFromCleanroomBatch(cleanRoomBatchNumber, cleanroomBatchId, uiID, customerID, depID, dipID, scanFlags, customerContainer, productWeight, updateCleanroomBatchStatus);
    }

    public List<ResidualValueHistory> getAllResidualValueHistorys(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdResidualValueHistory.getCollection(sc);
    }

    @AbsTransactional(doCommit = true)
    public void deleteContentsForBatch(long multiReadScanBatchId, List<String> idCodes) throws ServerArchipelException
    {
        pdMultiReadScanBatchContents.deleteContentsForBatch(Transaction.getConnection(), multiReadScanBatchId, idCodes);
    }

    public List<CustomerRagReason> getAllCustomerRagReasons(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdCustomerRagReason.getCollection(sc);
    }

    public List<DTOCustomerForRagReason> getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdCustomerRagReason.getAllCustomersForRagReason(sc);
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerRagReasons(List<CustomerRagReason> customerRagReasons) throws ServerArchipelException
    {
        pdCustomerRagReason.updateCustomerRagReasons(customerRagReasons);
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomerRagReasons(long customerID, long ragReasonID) throws ServerArchipelException
    {
        pdCustomerRagReason.deleteCustomerRagReasons(customerID, ragReasonID);
    }

    public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException
    {
        return scanService.getBusinessUnitInformationForUniqueItem(idCode);
    }

    public UniqueItemScanInfo validateAndReturnDataFromUisi(UniqueItemScanInfo uisi, long custID, long date, int useTreatmentCheck, boolean settingCheckOnSiteInvLimit3) throws ServerArchipelException
    {
        //Ontbrekende productgegevens opvullen per klant
        uisi.setFinishingMethodID(pdProductListPerCustomer.getPLPCFinishingMethodForUISI(custID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), date));

        //The caller decides whether the treatment check and the flags are determined here,
        //so the treatment warning and flag warning blocks of the scanning dialogs can use them.

        if (useTreatmentCheck == 1) //make sure we only execute this if explicitely requested
        {
            // -1 is passed as the first argument to treatmentCheckNeeded for this check.
            uisi.setTreatmentCheckNeeded(treatmentCheckNeeded(-1, uisi));

            //Leest alle flags in, ook de niet-actieve
            uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
        }

        // The on-site inventory limit is checked for a quantity of 1 on the reference date.
        if (settingCheckOnSiteInvLimit3)
        {
            try
            {
                deliveryService.checkOnSiteInvLimitCircInventory(custID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), 1, ABSDateUtils.fromLongToDate(date));
            }
            catch (Exception e)
            {
                // The limit check reports its outcome by throwing, and the exception message is
                // parsed as the quantity; a message that is null or not an integer makes parseInt
                // throw NumberFormatException out of this method.
                uisi.setQtyCheckOnSiteInvLimit3(Integer.parseInt(e.getMessage()));
            }
        }

        return uisi;
    }

    public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException
    {
        return scanService.getProductListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
    }

    public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException
    {
        return scanService.getProductListPerCustomerForCPL(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
    }

    @AbsTransactional(doCommit = true)
    public List<WebOrder> confirmORPackForWeb(WEBUser webUser, Customer customer) throws ServerArchipelException
    {
        //Te verwerken orders
        List<WebOrder> ordersToProcess = new ArrayList<>();

        //Resourcebundle met meldingen opvullen op basis van taal van klant via plant
        ABSResourceBundle res = null;
        if (customer.getDefaultBU().getPlant().getLanguage() != null)
        {
            // The language code is split positionally: the first two characters become the
            // language and everything from index 3 on becomes the country, so a code like "nl_BE"
            // or "nl-BE" gives nl/BE; a code shorter than three characters throws
            // StringIndexOutOfBoundsException here.
            Locale locale = new Locale(customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2).toLowerCase(), customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
            res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
        }
        else
        {
            res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
        }

        //Mailbestand
        String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
        String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
        String file = path + File.separatorChar + fileName;

        //Orderverwerking
        Session dummySession = serverSessionMgr.createDummySession(null);
        dummySession.setBusinessUnit(customer.getDefaultBU());
        // We must create the directory if necessary
        try
        {
            File dir = new File(path);
            // mkdir creates only the last folder level and its result is ignored; if the log
            // folder itself is missing, opening the file below fails with an IOException.
            if (!dir.isDirectory())
            {
                dir.mkdir();
            }
            // The file is opened with append false, so each confirmation overwrites the previous
            // result file of the same web user and customer.
            try (FileWriter fw = new FileEncodingWriter(file, false); PrintWriter logpw = new PrintWriter(fw))
            {
                // The nested session is started inside the try-with-resources, after the file is
                // opened, so all order processing runs under the dummy session bound to the
                // customer's default business unit.
                ServerSessionMgr.startNestedSession(dummySession);

                //Mailbestand van orderverwerking initialiseren, om resultaten te tonen
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                Format format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                logpw.println(res.getString("orscanning.mail.title"));
                logpw.println(res.getString("orscanning.mail.by") + " " + webUser.getLoginName());
                logpw.println(res.getString("orscanning.mail.confirmdate") + " " + format.format(date));

                //Alle te verwerken ouorp's opzoeken
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("PROCESSSTATUS", 1, Integer.valueOf(0), 9);
                sc.addCondition("WEBUSER_ID", 1, Long.valueOf(webUser.getID()), 9);
                sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
                List<OrderedUsedORPack> ouorpList = pdOrderedUsedORPack.getCollection(sc);

                //Per ouorp:
                //1. Unique item en weborder(lijn) voor ouorp opzoeken
                //2. InScan uitvoeren op ouorp
                for (OrderedUsedORPack ouorp : ouorpList)
                {
                    //Uniqueitem ophalen
                    UniqueItem ui = new UniqueItemPool(ouorp.getUniqueItemID());
                    pdUniqueItem.load(ui);
                    //Klant van de bestelling op het unique item zetten
                    if (ui.getDepartment() != null)
                    {
                        ui.getDepartment().setCustomer(customer);
                    }
                    else
                    {
                        ui.setRelatedCustomer(customer);
                    }

                    //Webordergegeven ophalen, of initialiseren
                    WebOrder wo = pdWebOrder.getWebOrderForWeb(0L, customer.getID(), webUser.getID());
                    if (wo == null)
                    {
                        wo = new WebOrder();
                        wo.setProcessingBusinessUnit(ui.getBusinessUnit());
                        wo.setCustomer(customer);
                        wo.setOrderEntryDate(new Date(now));
                        // The next delivery date is searched from tomorrow onward, so an order
                        // confirmed today is never delivered the same day.
                        Date deliveryDate = customerService.getNextDeliveryDateForCustomer(customer.getID(), ABSDateUtils.getDatePlusDays(new Date(System.currentTimeMillis()), 1)); //vanaf morgen
                        wo.setDeliveryDate(deliveryDate);
                        wo.setOverruleDelStd("Y");
                        wo.setStatus(0);
                        wo.setCreationWebUser(webUser);
                        wo.setWebUser(webUser);
                        wo.setOrigin(2);
                        wo = pdWebOrder.createWebOrder(wo, false);
                    }

                    //Order toevoegen aan te processen orders als dat nog niet gebeurd is
                    boolean alreadyAdded = false;
                    // Orders are compared by ID rather than by reference because each lookup
                    // returns a fresh object for the same stored order; without this the same
                    // order would be processed twice.
                    for (WebOrder w : ordersToProcess)
                    {
                        if (w.getID() == wo.getID())
                        {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded)
                    {
                        ordersToProcess.add(wo);
                    }

                    //Weborderlijngegeven ophalen, of initialiseren
                    WebOrderLine wol = pdWebOrderLine.getWebOrderLineForWeb(wo.getID(), ouorp.getDistributionPoint().getID(), ouorp.getProduct().getID(), ouorp.getSizeDefinition().getID(), ouorp.getFinishingMethod().getID(), ouorp.getWebUser().getID());
                    // One order line exists per distribution point, product, size, finishing
                    // method and web user; each confirmed pack adds exactly one to its quantity,
                    // e.g. three matching packs give a quantity of 3.
                    if (wol != null)
                    {
                        wol.setQuantityOrdered(wol.getQuantityOrdered() + 1);
                        pdWebOrderLine.store(wol);
                    }
                    else
                    {
                        wol = new WebOrderLine();
                        // The line gets a reference holding only the order ID, not the loaded
                        // order object.
                        wol.setWebOrder(new WebOrder(wo.getID()));
                        wol.setDistributionPoint(ouorp.getDistributionPoint());
                        wol.setProduct(ouorp.getProduct());
                        wol.setSizeDefinition(ouorp.getSizeDefinition());
                        wol.setFinishingMethod(ouorp.getFinishingMethod());
                        wol.setCreationWebUser(ouorp.getWebUser());
                        wol.setWebUser(ouorp.getWebUser());
                        wol.setQuantityOrdered(1);
                        wol.setID(pdWebOrderLine.create(wol));
                    }

                    //Webref doorgeven: truncated loginname van de webuser
                    getScanProcedures().registerInscanORPack(ui, 27, wol, webUser.getTruncatedLoginName(12));

                    //OUORP markeren als verwerkt
                    ouorp.setProcessStatus(1);
                    // Marking the pack as processed (status 1) removes it from the PROCESSSTATUS 0
                    // selection above, so a repeated confirmation does not register it again.
                    pdOrderedUsedORPack.store(ouorp);
                }

                //Orders verwerken
                stockCountingService.processWebOrders(customer.getID(), webUser.getID(), ordersToProcess, false, logpw, customer.getDefaultBU().getPlant().getLanguage());

                //Bestand vullen
                fw.flush();
            }
        }
        catch (IOException | ServerArchipelException ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // Runs even when the writer could not be opened or the folder creation failed, in
            // which case startNestedSession was never called, so endNestedSession can run without
            // a matching start.
            ServerSessionMgr.endNestedSession();
        }

        return ordersToProcess;
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processRepairScan(long uiID, List scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanDate, long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID) throws ServerArchipelException, ScanException
    {
        //Zoeken naar unique item in uitlezing van vorig outscansort. Als deze er niet meer is, de 'echte' opvragen
        ScanProcedures scanProcedures = getScanProcedures();
        // The item from the previous outscan sort reading is preferred; only when it is no longer
        // there is the stored item loaded.
        UniqueItem ui = scanProcedures.getCurrentUniqueItem(uiID);
        if (ui == null)
        {
            ui = uniqueItemLoadService.getUniqueItem(uiID);
        }

        //Gerelateerde info van de distributionpoints laden
        if (ui instanceof UniqueItemPool)
        {
            if (((UniqueItemPool) ui).getDistributionPoint() != null)
            {
                pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getDistributionPoint());
            }
            if (ui.getLastDistributionPoint() != null)
            {
                pdDistributionPoint.loadRelatedInfo(ui.getLastDistributionPoint());
            }
        }

        //Als dit uitstaande artikelen zijn, die gereset worden: outscan terugdraaien (ga ervan uit dat ze geretourneerd zijn)
        scanProcedures.undoOutscanSortBatch(ui.getPrimaryID(), scanService.hasModuleNoDeliveryReasons() ? 4 : 0);

        //InScan uitvoeren
        scanProcedures.processScan(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, ABSDateUtils.fromLongToDate(inscanDate), qualityTestTypeID, pickListID, employeeID, washingProcessID, null, -1L, null, -1L, null, null, 0.0, -1L, -1L, -1L);
    }
        
    @AbsTransactional ( doCommit = true , throwToCaller = ScanException.class )
    public OrderedUsedORPack validateOrderedUsedORPack( Locale locale , String idCode , long customerId , BusinessUnit defaultBusinessUnt , long webUserId , String webUserLoginName , WebLanguagesDTO webLanguages ) throws ServerArchipelException , ScanException {
    
        ABSResourceBundle res = ABSResourceBundle.getBundle( "WebApplicationResources_Res" , locale ) ;
        
        OrderedUsedORPack ouorp = null ;
            
        try {
            // open the session
            Session dummySession = serverSessionMgr.createDummySession( null ) ;
            dummySession.setBusinessUnit( defaultBusinessUnt ) ;

            try {
                
                ServerSessionMgr.startNestedSession( dummySession ) ;
                
                // Resolves the scanned ID code to a unique item inside the nested session. A null
                // result means no item matches the code, and the scan is rejected before any
                // record is built.
                UniqueItem ui = (UniqueItem) scanService.getUniqueItem( idCode , false , true , false ) ;
                
                if ( ui == null )
                    throw new ScanException( res.getString("error.errorUINotExists") );              
                
                DistributionPoint distributionPoint = null ;

                // For a non-pool item the current wearer employment's distribution point comes
                // first. When there is no current employment, a new DistributionPoint is built
                // from the ID of the last wearer link's point, so only the ID is known until
                // loadDepartmentInfo fills it in.
                if ( ui instanceof UniqueItemNonPool )
                {
                    if ( ((UniqueItemNonPool)ui).getWearerEmployment() != null )
                    {
                        distributionPoint = ((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint() ;
                    }
                    else
                    {
                        if ( ui.getLastWearerEmpLink() != null && ui.getLastWearerEmpLink().getDistributionPoint() != null )
                        {
                            distributionPoint = new DistributionPoint( ui.getLastWearerEmpLink().getDistributionPoint().getID() ) ;
                        } 
                    }
                }

                // For a pool item the assigned distribution point is used, falling back to the
                // last distribution point link by ID. If neither is present, distributionPoint
                // stays null.
                if ( ui instanceof UniqueItemPool )
                {
                    if ( ((UniqueItemPool)ui).getDistributionPoint() != null )
                    {
                        distributionPoint = ((UniqueItemPool)ui).getDistributionPoint() ;
                    }
                    else
                    {
                        if ( ((UniqueItemPool)ui).getLastDistributionPointLink() != null )
                        {
                            distributionPoint = new DistributionPoint( ((UniqueItemPool)ui).getLastDistributionPointLink().getID() ) ;
                        }
                    }
                }
                // Runs before the null check on distributionPoint below, so it is always called,
                // even when no point was resolved.
                pdDistributionPoint.loadDepartmentInfo(distributionPoint) ;

                // Only items with pool item value 3 are accepted here, because the scan must be
                // the ID code of a pack of OR pieces. Any other item type is rejected.
                if ( ui.getPoolItem() != 3 ) //I need ID code of a pack of or pieces
                    throw new ScanException( res.getString("error.errorUINotORPack") );
                if ( distributionPoint == null )
                    throw new ScanException( res.getString("error.errorUniqueItemWithoutDistributionpoint") );
                // A point with no department cannot be matched to a customer, so it is reported
                // the same way as a pack delivered to another customer.
                if ( distributionPoint.getDepartment() == null ) 
                    throw new ScanException( res.getString("error.errorPackDeliveredToOtherCustomer") );

                SelectionCriteria sc =  new SelectionCriteria() ;
                sc.addCondition( "DEPARTMENT_ID" , 1 , Long.valueOf( distributionPoint.getDepartment().getID() ) , 9 ) ;

                // Looks up the customer that owns the department and compares it with the caller's
                // customer. The column comes back as a BigDecimal, so it is converted to a long
                // before the comparison.
                long depCustomerId = ((BigDecimal)pdDepartment.selectOneColumnGeneric("SELECT CUSTOMER_ID FROM DEPARTMENT WHERE 0 = 0", sc)).longValue() ; 

                if ( depCustomerId != customerId ) 
                    throw new ScanException( res.getString("error.errorPackDeliveredToOtherCustomer") );

                // Only status code 40 can be scanned. Code 50 gets a dedicated "already scanned"
                // error, and every other status produces an error that names the status.
                if ( ! ui.getStatus().getCode().equals( "40" ) )
                {
                    if ( ui.getStatus().getCode().equals( "50" ) )
                        throw new ScanException( res.getString( "error.errorPackAlreadyScanned" ) );

                    pdStatus.load( ui.getStatus() ) ;
                    Language webUserLanguage = new Language( webLanguages.getWebUserLanguageID() ) ;
                    Language webUserPlantLanguage = new Language( webLanguages.getWebUserPlantLanguageID() ) ;

                    // get status descriptions for later use - web user and web user plant
                    String statusDescription = ui.getStatus().getDescription( webUserLanguage ) != null ? ui.getStatus().getDescription( webUserLanguage ).getDescription() : "" ;
                    // Uses the status description in the web user's language, falling back to the
                    // description in the web user plant's language. If neither exists, the message
                    // ends with an empty text.
                    if ( statusDescription == null || statusDescription.isEmpty() ) // if web user description  is empty then replace it with the web user plant's description
                        statusDescription = ui.getStatus().getDescription( webUserPlantLanguage ) != null ? ui.getStatus().getDescription( webUserPlantLanguage ).getDescription() : "" ;

                    throw new ScanException( res.getString("error.errorStatusOfPackIs") + " " + statusDescription );
                }
                

               //logic to check if the scan was performed for an authorized department for the related web user
               boolean checkDep1 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer( webUserId , customerId ) ;
               boolean checkDep2 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer( webUserId , customerId , distributionPoint.getDepartment().getID() ) ;


               // A user with department restrictions for this customer must have the pack's
               // department among them. A user with no restrictions for the customer (checkDep1
               // false) is allowed any department.
               if ( checkDep1 == true && checkDep2 == false ) 
                   throw new ScanException( res.getString( "error.errorNotAuthorizedForDep" ) ) ;

               // One timestamp serves as both the import date and the usage date, so the two
               // always match.
               Timestamp scanTimestamp = new Timestamp(System.currentTimeMillis()) ;

               ouorp = new OrderedUsedORPack();
               ouorp.setCustomer( ui.getCustomer() );
               ouorp.setOrPackIDCode( idCode );
               ouorp.setProduct( ui.getProduct() );
               ouorp.setSizeDefinition( ui.getSizeDefinition() );
               ouorp.setFinishingMethod( ui.getFinishingMethod() );
               ouorp.setImportDate( scanTimestamp );
               ouorp.setDepartment( ui.getDepartment() );
               ouorp.setDistributionPoint( distributionPoint );
               ouorp.setUniqueItemID( ui.getID() );

               WEBUser webuser = new WEBUser( webUserId ) ;
               webuser.setLoginName( webUserLoginName );

               ouorp.setWebUser( webuser );
               // The input string holds the login name truncated to 43 characters.
               ouorp.setInputString( webuser.getTruncatedLoginName( 43 ) );
               ouorp.setUsageDate( scanTimestamp );
               // The department from ui.getDepartment() is overwritten here and again below, so
               // the stored department is always the resolved distribution point's department.
               ouorp.setDepartment( distributionPoint.getDepartment() );
               ouorp.setDeliveryPoint( distributionPoint.getDeliveryPoint() ) ;
               ouorp.setProcessStatus( 0 );

               // The OR servicing business unit is derived from the item's own business unit, not
               // from the session's default business unit.
               long buId = pdOrderedUsedORPack.getORServicingBUId(ui.getBusinessUnit().getID()) ;
               ouorp.setOrServicingBu( new BusinessUnit( buId )) ;

               ouorp.setDepartment( ouorp.getDistributionPoint().getDepartment() );
               // Replaces the item's customer with the calling customer. The two were already
               // checked to match through the department.
               ouorp.setCustomer( new Customer( customerId )) ;

               // Checks for an existing record for this item with process status 0 and this web
               // user before creating a new one.
               OrderedUsedORPack dbOuorpRecord = pdOrderedUsedORPack.getOrderedUsedORPackIdForWebUser( ouorp.getUniqueItemID() , 0 , webUserId ) ;

               if ( dbOuorpRecord != null )
               {
                    if ( dbOuorpRecord.getWebUser().getID() != webUserId )
                        throw new ScanException( res.getString("error.errorUIScannedForOtherUser") );
                    else
                    {
                        // Rejects a second scan of the same pack by the same web user, with -999
                        // as a box number marker so the caller can tell it apart from the other
                        // scan errors.
                        ScanException se = new ScanException( "OrderedUsedORPack already exists!" );
                        se.setBoxNumber( -999 ) ;
                        throw se  ;
                    }

               }
               
               ouorp.setID( pdOrderedUsedORPack.create( ouorp ) ) ;
            } finally {
                // Closes the nested session on every path, including when a ScanException is
                // thrown.
                ServerSessionMgr.endNestedSession() ;
            }
        } catch (ScanException ex) {
            // ScanExceptions pass through unchanged so the caller receives the user-facing
            // message. Any other exception goes to the central handler, and if it returns, the
            // method returns null.
            throw ex ;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        
        return ouorp;
    }
    
    public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException
    {
        return scanService.getActiveTreatmentTypesForBatch() ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void closeCleanroomBatch( CleanroomBatch batch , int status , long timestamp ) throws ServerArchipelException
    {
        scanService.closeCleanroomBatch( batch , status , timestamp ) ;
    }  
    
    @AbsTransactional ( doCommit = true )
    public void completeCleanroomBatch( long batchID , int status , long timestamp , String washCycleNumber ) throws ServerArchipelException
    {
        // The status and timestamp parameters are not passed on. Only the batch ID and wash cycle
        // number are used.
        scanService.completeCleanroomBatch( batchID , washCycleNumber ) ;
    }  
    
    public List<CleanroomBatchContent> getCleanroomBatchContents( SelectionCriteria sc ) throws ServerArchipelException
    {
        return scanService.getCleanroomBatchContents( sc ) ;
    }
    
    public int countCleanroomBatchContentsForBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        return pdCleanroombatchContent.countBatchContent( cleanroomBatch ) ;
    }
    
    
    // get the treatment types for the unique item at inscan in a cleanroom batch
    public List<TreatmentType> getTreatmentTypesForUIForInscanInCleanroomBatch( String primaryID ) throws ServerArchipelException
    {        
        List<TreatmentType> list = null ;
        
        // search at PLPC level first
        list = pdTreatmentType.getTreatmentTypesForUIFromPLPCLevel( primaryID ) ;
        
        // if no entry found at PLPC level, move to TT - Product level
        if ( list == null || list.isEmpty() )
            list = pdTreatmentType.getTreatmentTypesForUIFromProductLevel( primaryID ) ;
            
        if ( list != null && ! list.isEmpty() )
        {
            for ( TreatmentType tt : list )
            {
                pdTreatmentType.load( tt ) ;
            }
        }
        
        return list ;
    }
    
    // update only required column, no need to update anything else
    @AbsTransactional ( doCommit = true )
    public void changeTreatmentType( CleanroomBatch batch ) throws ServerArchipelException
    {
        // Updates only the TREATMENTTYPE_ID column of the batch row. The batch must have a
        // treatment type set.
        pdCleanroomBatch.updateColumn( "CLEANROOMBATCH" , "CLEANROOMBATCH_ID" , Long.valueOf( batch.getID() ) , "TREATMENTTYPE_ID" , Long.valueOf( batch.getTreatmentType().getID() ) , 2 ) ;
    }
    
    public List<CleanroomBatch> findCleanroomBatchForUIAndStatus( int batchstatus , String primaryid ) throws ServerArchipelException
    {
        return pdCleanroomBatch.findCleanroomBatchForUIAndStatus( batchstatus , primaryid ) ;
    }
       
    public boolean isWearerInventoryInBatch( String strSearchField , long[] searchIds ) throws ServerArchipelException
    {
        return pdCleanroomBatch.isWearerInventoryInBatch( strSearchField , searchIds ) ;
    }
    
    
    @AbsTransactional ( doCommit = true )
    public void rejectCleanroomBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        scanService.rejectCleanroomBatch( cleanroomBatch ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void executeTreatmentOnCleanroomBatch( CleanroomBatch cleanroomBatch , TreatmentType treatmentType ) throws ServerArchipelException
    {
        
        // set the treatment on the batch
        pdCleanroomBatch.load( cleanroomBatch ) ;
        cleanroomBatch.setTreatmentType( treatmentType ) ;
        pdCleanroomBatch.store( cleanroomBatch ) ;
    
        // remove the scan flags for treatment on all the items/scans of the batch
        SelectionCriteria sc = new SelectionCriteria() ;
        sc.addCondition( "CLEANROOMBATCH" , 1 , Long.valueOf( cleanroomBatch.getID() ) , 9 ) ;
        
        List<CleanroomBatchContent> batchContents = pdCleanroombatchContent.getCollection( sc ) ;
        if ( batchContents != null )
        {
            for ( CleanroomBatchContent cbc : batchContents )
            {
                pdUniqueItem.load( cbc.getUniqueItem() ) ;
                UniqueItem ui = cbc.getUniqueItem() ;
                
                // Uses the iterator to remove flags so the in-memory flag list can be changed
                // safely during the loop. Each removal is mirrored in the database. Only flags
                // that carry a treatment type are removed.
                for ( Iterator<UniqueItemFlag> it = ui.getAllUniqueItemFlags().iterator() ; it.hasNext() ; )
                {
                    UniqueItemFlag uif = it.next() ;
                    if ( uif.getTreatmentType() != null )
                    {
                        it.remove() ;
                        pdUniqueItemFlag.removeUniqueItemFlag( ui.getID() , uif.getID() ) ;
                    }
                }
            }
        }
        
    }
    
    
    @AbsTransactional ( doCommit = true )
    public void cloneBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        scanService.cloneBatch( cleanroomBatch ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void addTreatmentScanAndCharacteristics( CleanroomBatch cleanroomBatch , List<TreatmentScan> characteristics , boolean storeCharacteristics ) throws ServerArchipelException
    {
        scanService.addTreatmentScanAndCharacteristics( cleanroomBatch , characteristics , storeCharacteristics ) ;
    }
    
    public BundleSortBox getBundleSortBoxWithContents( long uniqueItemID , long productID , long sizeID , long customerID ) throws ServerArchipelException 
    {
        return pdBundleSortBox.getBundleSortBoxWithContents( uniqueItemID , productID , sizeID , customerID ) ;
    }
    
    public boolean existsBundleSortBoxContent( long uniqueItemID ) throws ServerArchipelException 
    {
        return pdBundleSortBox.existsBundleSortBoxContent( uniqueItemID ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void clearBox( long id ) throws ServerArchipelException
    {
        BundleSortBox bsb = null ;
        
        // remove the unique item related data using a controlled SQL statement
        pdBundleSortBox.updateUIWhenRemoveBundleSortBox( id ) ;
        
        // then remove the box
        pdBundleSortBox.remove( id ) ;
    }
    
    
    
    public List<BundleSortBox> getAllBundleSortBoxes( SelectionCriteria sc ) throws ServerArchipelException
    {
        return pdBundleSortBox.getCollection( sc ) ;
    }
    
    public TreatmentScan findTreatmentScanForCleanroomBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        return scanService.findTreatmentScanForCleanroomBatch( cleanroomBatch ) ;
    }        
    
    public boolean hasClone( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        return scanService.hasClone( cleanroomBatch ) ;
    }
    
    
    @AbsTransactional ( doCommit = true )
    public List<Object> processIssueItemsForBundleSortScan( int qty , String primaryID , long productID , long sizeID , int poolType , long customerID , int qualityGradeType , long reasonCodeID , boolean printLabels , long bundleSortBoxID , int bundleQuantity ) throws ServerArchipelException
    {
        // Result layout: index 0 is the issue result, index 1 is the reloaded box (null once
        // bundles were created from it), and index 2 is the list of bundle IDs.
        List<Object> result = new ArrayList<Object>(3) ;
                
        ScanProcedures scanProcedures = getScanProcedures() ;
        result.add( scanProcedures.issueItemsForBundleSortScan( qty , primaryID, productID , sizeID , poolType , customerID , qualityGradeType , reasonCodeID , printLabels , bundleSortBoxID ) ) ;
        
        // create bundles created from scanned items and reloaded box
        List<String> bundles = new ArrayList<String>(1) ;        
        
        // Passing -1 as the unique item ID searches by product, size and customer instead.
        BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents( -1L , productID , sizeID , customerID , true ) ;
        // Bundles are created only once the box holds at least bundleQuantity items. With a
        // quantity of 0 or less, bundles are created whenever a box exists.
        if ( bsb != null && bsb.getNumberOfItems() >= bundleQuantity )
        {
            bundles = this.getScanProcedures().createBundles(            
                               "" , true , 1 , customerID , productID , sizeID , -1L /* FM */ ,
                               bsb.getNumberOfItems() , bundleQuantity , bsb.getAllBundleSortBoxContents() ) ;
            
            bsb = null ;
        }
        
        result.add( bsb ) ;
        result.add( bundles ) ;
        
        return result ;
    }
    
    
    
    @AbsTransactional( doCommit=true , throwToCaller=ScanException.class )
    public List<Object> processBundleSortScan( long uniqueItemID , List scanFlags , boolean accept , int bundleQuantity ) throws ServerArchipelException , ScanException
    {       
        // Result layout: index 0 is the box found for the item (kept even after bundles are made),
        // and index 1 is the list of created bundles, which stays empty when the box is below
        // bundleQuantity.
        List<Object> result = new ArrayList<Object>(2) ;
            
        ScanProcedures scanProcedures = getScanProcedures() ;
        UniqueItem uniqueItem = scanProcedures.processBundleSortScan( uniqueItemID ) ;
            
        // create bundles created from scanned item and reloaded box
        List<String> bundles = new ArrayList<String>(1) ;        
        
        //get the box here in order to take care of the bundle creation
        // -1 means any value for product, size and customer
        BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents( uniqueItem.getID() , -1L , -1L , -1L ) ;
        if ( bsb != null )
        {
            if ( bsb.getNumberOfItems() >= bundleQuantity )
            {
                bundles = scanProcedures.createBundles(            
                                   "" , true , 1 ,
                                   uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L ,
                                   uniqueItem.getProduct().getID() ,
                                   uniqueItem.getSizeDefinition().getID() ,
                                   uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L ,
                                   bsb.getNumberOfItems() ,
                                   bundleQuantity ,
                                   bsb.getAllBundleSortBoxContents() ) ;
            }
        }
        
        result.add( bsb ) ;
        result.add( bundles ) ;
        
        return result ;
                    
    }
    
    public void setCurrentBatchJob( BatchJob bj ) throws ServerArchipelException
    {
        this.getSession().setCurrentBatchJob( bj ) ;
    }
    
    public List<CustomerReason> getAllCustomerReasonCodes( SelectionCriteria sc ) throws ServerArchipelException
    {
        return pdCustomerReasonCode.getCollection( sc ) ;
    }
    
    public List<Customer> getAllCustomersForReasonCode( SelectionCriteria sc ) throws ServerArchipelException
    {
        return pdCustomerReasonCode.getAllCustomersForReasonCode( sc ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void updateCustomerReasonCodes( List<CustomerReason> customerReasonCodes ) throws ServerArchipelException
    {
        pdCustomerReasonCode.updateCustomerReasonCodes( customerReasonCodes ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void deleteCustomerReasonCodes( long customerID , long reasonCodeID ) throws ServerArchipelException
    {
        pdCustomerReasonCode.deleteCustomerReasonCodes( customerID , reasonCodeID ) ;
    }
    
    public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk( long childPackingNoteNumber ) throws ServerArchipelException
    {
        return scanService.findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk( childPackingNoteNumber ) ;
    }
    
    public boolean hasDeliveryScansForPackingNote( long packingNoteNumber ) throws ServerArchipelException
    {
        return pdPackingNote.hasDeliveryScansForPackingNote( packingNoteNumber ) ;
    }
    
    public int getVirtualNumberMultiRead( long multiReadScanBatchID ) throws ServerArchipelException
    {
        return pdMultiReadScanBatch.getVirtualNumber( multiReadScanBatchID ) ;
    }
 
    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly( long multiScanBatchID ) throws ServerArchipelException
    {
        return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolTrackingOnly( multiScanBatchID ) ;
    }
    
    public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator( long parentID ) throws ServerArchipelException 
    {
        return pdUHFConcentrator.getWorkstationsInUseByUHFConcentrator( parentID ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void storeWashCycleNumber( long batchID , String washCycleNumber ) throws ServerArchipelException 
    {
        pdCleanroomBatch.storeWashCycleNumber( batchID , washCycleNumber ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void updateStatusForAttendedUhfReaderConfiguration( long uhfReaderConfigurationId , int status ) throws ServerArchipelException
    {
        // Zero or negative IDs are ignored, so callers can pass them when no reader configuration
        // is attached.
        if( uhfReaderConfigurationId <= 0L )
            return; // no reader configuration given, nothing to update
        
        // The status found for the configuration is passed to the UHF service as it is, whether or
        // not one was found.
        UHFReaderStatus uhfReaderStatus=pdUHFReaderStatus.findUHFReaderStatus( uhfReaderConfigurationId );

        uhfService.updateStatusForUhfReaderConfiguration( uhfReaderStatus , uhfReaderConfigurationId , status );
    }
    
    /**
     * Gets the scan stations feeding the given production process buffer.
     */
    public List<Workstation> getScanStationsFeedingThisBuffer( long parentID ) throws ServerArchipelException
    {
        return pdProductionProcessBuffer.getScanStationsFeedingThisBuffer( parentID ) ;
    }

	@Override
	public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters,
			CallbackObject progressBar) throws ServerArchipelException {
		return scanService.calculateUniqueItemsForReportMissingItems(parameters, progressBar);
	}

	/**
	 * Commits the clone, and returns the long value produced by the scan service.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch,
			CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException {
		return scanService.cloneCleanroomBatchFromRejected(rejectedCleanroomBatch, clonedCleanroomBatch);
	}

	@Override
	public List<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException {

		return pdUniqueItem.getAllUniqueItemsForReceiveInStock(idCode);
	}

	@Override
	public boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException {
		return pdUniqueItem.existsOverallPrimaryOrSecondary(IDCode);
	}

	@Override
	public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException {
		return pdStockTransferHeader.getStockTransferHeader(stockTransferHeaderId);
	}

	@Override
	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
		return scanService.getDistributionPointForPrimaryOrSecondaryID(idCode);
	}


	@Override
	public List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID)
			throws ServerArchipelException {

		return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolScanAndCount(multiScanBatchID);

	}

	@Override
	public UniqueItem getUniqueItemByIDCode(long buID, String IDCode, boolean checkRag, boolean checkForOrBU) throws ServerArchipelException {
		return getScanProcedures().getUniqueItemByIDCode(buID, IDCode, checkRag, checkForOrBU);
	}

	@Override
	public UniqueItem getUniqueItemByIDCode(long buID, String idCode) throws ServerArchipelException {
		// Same lookup as the four-argument overload, but with the rag check switched off.
		return getScanProcedures().getUniqueItemByIDCode(buID, idCode, false);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID)
			throws ServerArchipelException {

		return scanService.processStockroomShippingScan(uniqueItem, workstation, workOrderID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PackingNote> processWOForStockroomShipping(WorkOrder workOrder, long businessUnitID, long employeeID)
			throws ServerArchipelException {
		// The order matters. The outscan is registered first, then the delivery date is found,
		// then packing notes are generated from the work order. Only after the notes exist are the
		// workstation's stockroom shipping scans removed. If an earlier step fails, the scans are
		// kept.
		try {
			scanService.registerOutscanForStockroomShippingScan(workOrder.getID(), businessUnitID);
			Date deliveryDate = contractService.getNextDeliveryDateWithinTrans(new Date(System.currentTimeMillis()),
					workOrder.getCustomer().getID(), -1L, 2, true, false, 0L, -2L);
			WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
			wopo.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setWorkOrder(workOrder)
					.setParcelTracking(workOrder.getAxaptaVKONr());
			wopo.setForTSShippimgScan(true);

			List<PackingNote> packingNotes = deliveryService.generateDeliveryNotesFromWorkOrder(null, wopo, true);
			// The scans removed are those of the session's workstation, not a workstation passed
			// in by the caller.
			pdStockroomShippingScan.removeStockroomShippingScansForWS(getSession().getWorkstation().getID());
			// Returns a new list built from the generated packing notes rather than the list
			// returned by the delivery service.
			return packingNotes.stream().collect(Collectors.toList());
		} catch (ScanException e) {
			ExceptionHandlerServer.handle(e);
		}

		return Collections.emptyList();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
		scanService.marryChipCodeToUniqueItem(uniqueItem, newChipCode);
	}

	@Override
	public int getStockroomShippingQtyExpectedForWO(long workOrderID) throws ServerArchipelException {
		// The expected quantity is the number of unique items listed for stockroom-shipping
		// outscan on this work order. This is 0 when none are found.
		return pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID).size();
	}

	@Override
	public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {
		return scanService.getAllWorkOrderLineForIssueSDO(sc);
	}

	/**
	 * ScanException is passed through to the caller so it can tell validation failures apart from
	 * server errors. The same pattern is used by the other throwToCaller methods in this class.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID,
			long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales,
			int workOrderOrigin, boolean issueForBackOrder) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemFromUniqueStock(idCode, customerID, billToCustomerID, masterAccountID,
				commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin, issueForBackOrder);
	}

	@Override
	public List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadBatchId)
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getMultiReadExchangeCartCleanReturnCollection(multiReadBatchId);
	}

	@Override
	public List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeCartSoilInscansCollection(long multiReadBatchId)
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getMultiReadExchangeSoilWeighingCollection(multiReadBatchId);
	}

	@Override
	public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
		return pdWorkOrderLinePreparation.getQuantityPreparedNotIssued(forWOL, id);
	}

	@Override
	public boolean isAllowedToRepair(long uniqueItemID, long custId) throws ServerArchipelException {
		// Which customer setting applies depends on whether the item is COG. For a COG item,
		// Number2 of the customer's repair settings must be non-zero. Otherwise Number must be
		// non-zero.
		boolean isCOG = pdUniqueItem.isUniqueItemCOG(uniqueItemID);
		TwoNumbersDTO customerChargeRepairs = pdCustomer.getChargeRepairsAndRepairsCOG(custId);
		boolean allowToRepair = false;
		// With no repair settings for the customer, repair is not allowed.
		if (customerChargeRepairs != null) {
			allowToRepair = isCOG ? customerChargeRepairs.getNumber2() != 0L : customerChargeRepairs.getNumber() != 0L;
		}

		return allowToRepair;
	}

	/**
	 * Runs in its own committed transaction, so the items received here stay committed even if the
	 * caller's transaction rolls back.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	@Override
	public List<MultiReadDirectIssuePoolBatchContents> receiveItemIntoStockMultiRead(List<String> primaryIDList, long stockRoomID,
			long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID,
			boolean customerOwned, long customerRelatedID, List<Long> stockRoomLocations, boolean isTemporaryID,
			Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout,
			long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, boolean undoPickAndReturnToStock,
			boolean isOverAllUniqueID, boolean validate, long businessUnitID) throws ServerArchipelException {

		QualityGrade quality = new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(quality);
		// The transaction type depends on the loaded quality grade. The grade must be loaded
		// first, because findTransactionType reads it.
		long transType = stockRoomService.findTransactionType(undoPickAndReturnToStock, quality);
		List<MultiReadDirectIssuePoolBatchContents> result = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
		Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
		// Only the first stock room location is used, and each received item is booked there with
		// quantity 1. The same map is reused for every ID in the loop. An empty stockRoomLocations
		// list throws here, before any item is handled, and this is outside the per-item try
		// block.
		stockRoomLocationQuantityMap.put(stockRoomLocations.get(0), 1);

		// Every ID gets a result row, added before validation, so the caller always gets one entry
		// per input ID in input order. A duplicate ID in the list is validated and received once
		// per occurrence.
		for (String primaryID : primaryIDList) {
			MultiReadDirectIssuePoolBatchContents batchContents = new MultiReadDirectIssuePoolBatchContents();
			batchContents.setIDCode(primaryID);
			batchContents.setValidatedOK(true);
			result.add(batchContents);
			// Any exception for one ID only marks that row as failed and is logged. The loop then
			// moves on, so one bad ID does not stop the rest of the batch.
			try {
				// With overall-unique IDs the only check is that no unique item with this code
				// exists yet. Otherwise the stock-room-specific validation fills in batchContents
				// itself, using the unique items already recorded for this ID.
				if (isOverAllUniqueID) {
					if (existsUniqueItem(-1, primaryID, false)) {
						batchContents.setValidatedOK(false);
						batchContents.setErrorMessage("msgIDCodeAlreadyExists");
					}
				} else {
					scanService.validateIDCodeForReceiveItemsInStock(stockRoomID, businessUnitID, primaryID, batchContents,
							getAllUniqueItemsForReceiveInStock(primaryID));
				}

				// With validate set, this is a dry run: IDs are checked and reported but nothing
				// is received. Items are received only when they passed validation.
				if (batchContents.isValidatedOK() && !validate) {
					Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(false, primaryID,
							-1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, ageInWeeks, noOfWashes, reasonCodeID,
							customerOwned, customerRelatedID, stockRoomLocationQuantityMap, isTemporaryID, modification1,
							modification2, modification3, labelLayout, stockTransferHeaderID, transType, lotNumber, -1, null);
				}
			} catch (Exception e) {
				batchContents.setValidatedOK(false);
				batchContents.setErrorMessage("msgCannot_receive_item_s_");
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		return result;
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException {
		ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.getUniqueORPackForDepositQuickScan(idCode);
	}

	@Override
	public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID)
			throws ServerArchipelException {
		return pdCleanroombatchContent.existsOutscanRecordForCurrentBatch(cleanroomBatchID, uniqueItemID);
	}

	@Override
	public int getIDCodeConfigurationTypeForProduct(String IDCode, long businessUnitID) throws ServerArchipelException {
		UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration
				.getMatchedConfigurationForIDCode(businessUnitID, 1, IDCode);
		// Returns -1 when no unique ID configuration matches the code. Callers must treat -1 as
		// "no configuration", not as a type.
		return uniqueIdConfiguration != null ? uniqueIdConfiguration.getType() : -1;
	}

	@Override
	public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel)
			throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanForChildCustomerPackingNotes(customerPackingNoteID, scanLevel);
	}

	@Override
	public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String idCode)
			throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, idCode);
	}

	@Override
	public List<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemsPerFabricCharge(fabricChargeID);
	}

	@Override
	public List<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		return pdRaggedItem.getRaggedItemsPerFabricCharge(fabricChargeID);

	}

	@Override
	public long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		return scanProcedures.checkFabricChargesForIssue(productID, stockroomID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID,
			String freeText, boolean putFlag) throws ServerArchipelException {
		scanService.putOrRemoveFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID, freeText, putFlag);
	}

	@Override
	public boolean hasAutoFlagForRepairWEB(long unqiueID) throws ServerArchipelException {
		return pdAutomaticFlag.hasAutoFlagForRepairWEB(unqiueID);
	}

	@Override
	public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException {
		return pdAutomaticFlag.existsAutoFlagForRepairWEB();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException {
		pdAutomaticFlag.storeAutoFlagForRepairWEB(uniqueID, remark);
	}

	@Override
	public List<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdDeliveryScan.getAllNotProcessedDeliveryScans(tableType, sc);
	}

	@Override
	public List<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdDeliveryScan.getAllNotProcessedProducts(tabNumber, sc);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItemsToBeFlagged,
			CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		scanService.processAssignFlag(flag, freeText, uniqueItemsToBeFlagged, cleanroomBatch);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteDuplicateNotProcessedDeliveryScans(long businessUnitId) throws ServerArchipelException {
		pdDeliveryScan.deleteDuplicateNotProcessedDeliveryScans(businessUnitId);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomer(long dateL, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
			boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays)
			throws ServerArchipelException {
		// The date arrives as a long and is converted with ABSDateUtils before the lookup. The
		// route-returns methods below convert their route date the same way.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(dateL),
				customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar,
				exactMatchOnStartDate, checkFutureActive, loadDeliveryDays);

		// Extra info is loaded only when a product list entry was found and the wearer inventory
		// control module is active. Otherwise the entry is returned without it.
		if (plpc != null && systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL)) {
			pdProductListPerCustomer.loadPLPCExtraInfo(plpc);
		}
		return plpc;
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr,
			long uniqueItemId, boolean returnToStock) throws ServerArchipelException, ScanException {

		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(stockroomID,
				idCodeStr, uniqueItemId, returnToStock);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public boolean checkIfExistsDuplicateUniqueItemInStock(String primaryId)
			throws ServerArchipelException, ScanException {
		return Main.getBean(ReturnToStockOrRagProcess.class).existsDuplicateUniqueItemInStock(primaryId);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		Main.getBean(ReturnToStockOrRagProcess.class).validateUIForReturnToStockOrRag(uniqueitem, action, returnToStock);
	}

	@Override
	public int getNoScannedBundles(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getNoScannedBundles(multiScanBatchID);
	}

	@Override
	public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(String idCode) throws ServerArchipelException {
		return pdDeliveryScan.getDeliveryScanForUniqueItem(idCode);
	}

	@Override
	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID,
			long fmID) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getPLPD(distributionPointID, productID, sizeDefinitionID, fmID);
	}

	/**
	 * Commits, because creating a new stack label writes data.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public String getNewStackLabel() throws ServerArchipelException {
		return Main.getBean(StackCheckProcesses.class).getNewStackLabel();
	}

	@Override
	public RouteReturnsPO getAndValidateUniqueItemForRouteReturnsScan(String idCode, long routeControlId, long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan(idCode, routeControlId,
				ABSDateUtils.fromLongToDate(routeDate));
	}

	@Override
	public RouteReturnsPO getAndValidateSmartBarcodeForRouteReturnsScan(String idCode, long routeControlId,
			long routeDate) throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).getAndValidateSmartBarcodeForScan(idCode, routeControlId,
				ABSDateUtils.fromLongToDate(routeDate));
	}

	@Override
	public RouteReturnsPO getAndValidateSmartBarcodeForReplaceScan(String idCode) throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).getAndValidateSmartBarcodeForScan(idCode);
	}

    /**
     * Main service call to process the UniqueItem object internally after scanning the IDCode.
     *
     * @return RouteReturnsPO
     */

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO processUniqueItemForRouteReturnsScan(RouteReturnsPO ruipo, long routeControlID,
            boolean updateRouteControl) throws ServerArchipelException {
        // The bean is fetched from Main on every call instead of being held as a field. The work
        // runs inside this method's committing transaction.
        return Main.getBean(RouteReturnsProcedures.class).processUniqueItemForScan(ruipo, routeControlID, updateRouteControl);
    }

    /**
     * Main service call to process the UniqueItem object internally after scanning the IDCode.
     *
     * @return RouteReturnsPO
     */

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO processUniqueItemForReplaceSmartBarcodeScan(RouteReturnsPO ruipo)
            throws ServerArchipelException {
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).processUniqueItemForScan(ruipo);
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO validateAndBuildUIFromSmartBarcode(RouteReturnsPO ruipo, long routeControlID,
            long routeDate) throws ServerArchipelException {
        // The route date arrives as a long and is turned into a Date here, before it reaches the
        // procedures bean.
        return Main.getBean(RouteReturnsProcedures.class).validateAndBuildUI(ruipo, routeControlID, ABSDateUtils
                .fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO validateAndBuildUIFromSmartBarcodeForReplace(RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).validateAndBuildUI(ruipo, routeControlID,
                ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventoryProductAndBuildUIFromSmartBarcode(String idcode, RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        // idcode is not used. Only ruipo, the route control ID and the converted date are passed
        // on.
        return Main.getBean(RouteReturnsProcedures.class).selectWearerInventoryProduct(ruipo, routeControlID,
                ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventoryProductAndBuildUIFromSmartBarcodeForReplace(String idcode,
            RouteReturnsPO ruipo, long routeControlID, long routeDate) throws ServerArchipelException {
        // As in the non-replace variant, idcode is accepted but never forwarded.
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventoryProduct(ruipo,
                routeControlID, ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventorySizeAndBuildUIFromSmartBarcode(RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        return Main.getBean(RouteReturnsProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(
                ruipo, routeControlID, ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventorySizeAndBuildUIFromSmartBarcodeForReplace(RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(ruipo, routeControlID, ABSDateUtils.fromLongToDate(routeDate));
    }

    /**
     * Logic for stack check
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public MultiReadStackCheckStackGroupedContents doValidateScanStackCheck(MultiReadDTO multiRead,
            boolean refreshUponRemovedItems) throws ServerArchipelException {
        // This instance is replaced by the result of getBatchContentsForStackCheck on the non-100
        // path, so only the early return uses it.
        MultiReadStackCheckStackGroupedContents mc = new MultiReadStackCheckStackGroupedContents();

        // The first argument 5 and the VALIDATE_AND_PROCESS operation type are passed as given;
        // the returned code decides whether the stack contents are read at all.
        int errorCode = registerScannedTagsForMultiRead(
                5, MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_AND_PROCESS.type, multiRead
        );

        // 100: the stack was already processed by another station
        if (errorCode == 100) {
            // On 100 the method returns before any batch contents are read, so the result carries
            // only this flag and none of the stack data.
            mc.setStackProcessedByOtherStation(true);
            return mc;
        }  else {
                // The call goes through runThroughProxy(this) rather than a direct call, so the
                // proxy's annotations on getBatchContentsForStackCheck apply to it. The last
                // argument is the negation of refreshUponRemovedItems.
                mc = runThroughProxy(this).getBatchContentsForStackCheck(multiRead.getBatch().getID(), multiRead.getBatch().getSubatch(), !refreshUponRemovedItems);
            mc.setPackingNoteErrorCode(errorCode);
        }
        return mc;
    }

    public List<DeliveryLoad> getDeliveryLoadCodesInProgress(long currentDate) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCodesInProgress(currentDate);
    }

    public List<String> getDeliveryLoadSequenceNumberInProgress(long currentDate, String loadnr)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadSequenceNumberInProgress(currentDate, loadnr);
    }

    public boolean existsOpenLot(long deliveryDate, long deliveryPointID, long wearerInventoryID) throws ServerArchipelException {
        return pdDeliveryLoad.existsOpenLot(deliveryDate, deliveryPointID, wearerInventoryID);
    }

    /**
     * This method is used to get the wearerTempAssignment for a uniqueItem.
     *
     * @see IScanMgr#getWearerTempAssignment(long)
     */
    public WearerTempAssignment getWearerTempAssignment(long uniqueItemID) throws ServerArchipelException {
        return pdWearerTempAssignment.getWearerTempAssignment(uniqueItemID);
    }

    /**
     * This method is used to get the WearerTempAssignment details for the last user.
     */
    public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(long uniqueItemID)
            throws ServerArchipelException {
        return pdWearerTempAssignment.getWearerTempAssignmentDetailsForLastUser(uniqueItemID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlReturnStatus(long routeControlID) throws ServerArchipelException {
        // The status value 2 and the "NOWAIT" mode are fixed here, so every caller gets the same
        // values.
        Main.getBean(RouteReturnsProcedures.class).updateRouteControlReturnStatus(routeControlID,
                2, "NOWAIT");
    }

    /**
     * @see IScanMgr#getPoolGarmentsPerWearer(SelectionCriteria)
     */
    public List<UniqueItem> getPoolGarmentsPerWearer(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.dynamicGetCollectionUniquePool(sc);
    }

    public List<DeliveryLoadDetail> getDeliveryLots(String idCode, long deliveryDate, String lotNr, String sequenceNr) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getDeliveryLots(idCode, deliveryDate, lotNr, sequenceNr);
    }

    @AbsTransactional(doCommit = true)
    public void closeLot(long deliveryLoadID) throws ServerArchipelException {
        pdDeliveryLoad.closeLot(deliveryLoadID);
    }

    /**
     * @see IScanMgr#getDeliveryScansForUniqueItemDeliveryLoad(long)
     */
    public List<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long deliveryLoadID)
            throws ServerArchipelException {
        return pdDeliveryScan.getDeliveryScansForUniqueItemDeliveryLoad(deliveryLoadID);
    }

    /**
     * @see IScanMgr#getDeliveryLoadDetailForConfirmSortPosition(long,long)
     */
    public DeliveryLoadDetail getDeliveryLoadDetailForConfirmSortPosition(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getDeliveryLoadDetailForConfirmSortPosition(deliveryLoadID, uniqueItemID);
    }

    public void callInitializeDeliveryLoad(long deliveryLoadID) throws ServerArchipelException {
        pdDeliveryLoad.callInitializeDeliveryLoad(deliveryLoadID);
    }

    public List<DeliveryLoad> getDeliveryLotList(DTODeliveryLotMonitor refresh) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLotList(refresh);
    }

    public List<Customer> getDeliveryLoadCustomers(long deliveryLoadSelectedDate) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCustomers(deliveryLoadSelectedDate);
    }

    public List<DeliveryPoint> getDeliveryPointsForCustomer(long deliveryLoadSelectedDate, long refreshCustomerID)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryPointsForCustomer(deliveryLoadSelectedDate, refreshCustomerID);
    }

    public List<DeliveryLoad> getDeliveryLoadCodes(long deliveryLoadSelectedDate, long refreshCustomerID, long deliveryPointID) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCodes(deliveryLoadSelectedDate, refreshCustomerID, deliveryPointID);

    }

    /**
     * @see IScanMgr#getDeliveryLoadDetails(long)
     */
    public List<DeliveryLoadDetail> getDeliveryLoadDetails(long deliveryLoadID) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getDeliveryLoadDetails(deliveryLoadID);
    }

    public DeliveryLoad getDeliveryLoadForWearerTempAssignment(long deliveryLoadID) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadDetailsForTempGarmentAssignment(deliveryLoadID);
    }

    public DeliveryLoad getDeliveryLoadCustomerDetails(long deliveryLoadID) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCustomerDetails(deliveryLoadID);
    }

    public boolean isAllQuantityDelivered(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
        return pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, uniqueItemID);
    }

    /**
     * This method is used to process temporary wearer assignment in the UniqueItemScanInfo
     *
     * @see IScanMgr#processUniqueItemForTemporaryAssign(UniqueItemScanInfo,WearerEmployment,DeliveryLoad)
     */
    @AbsTransactional(doCommit = true)
    public int processUniqueItemForTemporaryAssign(UniqueItemScanInfo uiInfo, WearerEmployment wearerEmployment,
            DeliveryLoad deliveryLoad) throws ServerArchipelException {
        return Main.getBean(TemporaryAssignPoolProcess.class).processTemporaryAssignPoolGarments(uiInfo,
                wearerEmployment, deliveryLoad);
    }

    /**
     * @see IScanMgr#getItemsReturned(long, long, boolean)
     */

    public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID,
            boolean showRouteCodeColumn) throws ServerArchipelException {
        return pdRouteReturns.getItemsReturned(routeControlID, languageID, showRouteCodeColumn);
    }

    /**
     * The committing transaction covers the whole stack check done by scanService.
     */
    @AbsTransactional(doCommit = true)
    public int doStackCheckAfterPackingNoteError(long id, int confirmedStackSize, long packingNoteID)
            throws ServerArchipelException {
        return scanService.doStackCheckAfterPackingNoteError(id, confirmedStackSize, packingNoteID);
    }

    public boolean existsDummyForPoolWearer(long uniqueItemID)
            throws ServerArchipelException {
        return pdUniqueItem.existsDummyForPoolWearer(uniqueItemID);
    }

    @Override
    public boolean isDeliveryLoadComplete(long deliveryLoadId) throws ServerArchipelException {
        return pdDeliveryLoad.isDeliveryLoadCompleted(deliveryLoadId);
    }

    public long getRouteIDForDeliveryLoadDetail(long deliveryLoadDetailID) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getRouteIDForDeliveryLoadDetail(deliveryLoadDetailID);
    }

    public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointForWearerEmployment(wearerEmploymentID);
    }

    /**
     * Service call to rag the Selected UniqueItem in the <code>returnToStockUiPO.getUniqueItem()</code> and apply the <code>ragReason</code>.
     */
    @AbsTransactional(doCommit = true)
    public void ragUniqueItem(DTOUniqueItemReturnToStock returnToStockUiPO, RagReason ragReason)
            throws ServerArchipelException {
        UniqueItem ui = returnToStockUiPO.getUniqueItem();
        // Emblems are cleared on the item before the PO is built from the DTO, so the built PO
        // reflects the cleared emblems.
        ui.setAllEmblems(null);
        // Return action 1 is set on the DTO before fillReturnToStockUiPoFromDTO reads it.
        returnToStockUiPO.setReturnAction(ReturnToStockOrRagProcess.ACTION_NO_ACTION);
        int newStatusCode;

        // Status code "20" maps to new status 3, and every other code maps to 4.
        // getStatus().getCode() must not be null, because equals is called on the result.
        if (ui.getStatus().getCode().equals("20"))
            newStatusCode = 3;
        else
            newStatusCode = 4;
        // -1L is passed as the second argument. The last flag is true only for items not owned by
        // the customer.
        ReturnToStockUIPO ruipo = scanService.fillReturnToStockUiPoFromDTO(returnToStockUiPO, -1L, newStatusCode,
                !ui.isCustomerOwned());

        // This calls the ragUniqueItem overload that takes a ReturnToStockUIPO, not this method,
        // so it does not recurse.
        ragUniqueItem(ruipo, ragReason);
    }

    /**
     * @see IScanMgr#processRouteComplete(long)
     */
    @AbsTransactional(doCommit = true)
    public void processRouteComplete(long routeControlID) throws ServerArchipelException {
        // "NOWAIT" is passed as the mode, as it is for updateRouteControlReturnStatus.
        Main.getBean(RouteReturnsProcedures.class).processRouteComplete(routeControlID,
                "NOWAIT");
    }

    /**
     * @see IScanMgr#getActiveStockLocationAdjacent(long, String, String)
     */
    public ActiveStockLocationAdjacnt getActiveStockLocationAdjacent(long activeStockLocationID, String section,
            String location) throws ServerArchipelException {
        return pdActiveStockLocationAdjacent.getActiveStockLocationAdjacent(activeStockLocationID, section, location);
    }

    /**
     * @see IScanMgr#getActiveStockSections()
     */
    public List<String> getActiveStockSections() throws ServerArchipelException {
        return pdActiveStockLocation.getActiveStockSections();
    }

    /**
     * @see IScanMgr#getActiveStockLocationsBySection(String)
     */
    public List<ActiveStockLocation> getActiveStockLocationsBySection(String section)
            throws ServerArchipelException {
        return pdActiveStockLocation.getActiveStockLocationsBySection(section);
    }

    /**
     * @see IScanMgr#existsActiveStockLocationContent(ActiveStockLocationContent)
     */
    public boolean existsActiveStockLocationContent(ActiveStockLocationContent activeStockLocationContent)
            throws ServerArchipelException {
        return pdActiveStockLocationContent.existsActiveStockLocationContent(activeStockLocationContent);
    }

    /**
     * @see IScanMgr#getDeliveryLoadForCheckPointScan(long)
     */
    public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadForCheckPointScan(uniqueItemID);
    }

    /**
     * @see IScanMgr#getDeliveryLoadForCheckPointScanWI(long)
     */
    public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadForCheckPointScanWI(wearerInventoryID);
    }

    /**
     * @see IScanMgr#hasEnoughOnDeliveryLoad(long, long)
     */
    public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException {
        return pdDeliveryLoad.hasEnoughOnDeliveryLoad(wearerInventoryID, uniqueItemID);
    }

    /**
     * Updates the Stay Status of the selectedUniqueItem
     */
    @AbsTransactional(doCommit = true)
    public void updateStayOnShelf(long long_UniqueItem) throws ServerArchipelException {
        try {
            // The stay ID is looked up with the fixed arguments 1 and 40 and the session locale,
            // so it depends on the current session's locale.
            long longStay = appServerCache.getStayID(1,
                    40, getSession().getLocale());
            // The false flag is passed unchanged to updateStayStatus.
            pdUniqueItem.updateStayStatus(long_UniqueItem, longStay, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Get the default StockRoom based on Priority Set For Return
     */
    public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
        return scanService.getDefaultStockroomBasedOnPriority();
    }

    public LabelLayout getLabelLayoutForCurtains() throws ServerArchipelException {
        return pdLabelLayout.getLabelLayoutForCurtains();
    }

    public String getCurrentBatchNumber() throws ServerArchipelException {
        return getScanProcedures().getCurrentBatchNumber();
    }

    public List<CleanroomBatch> getInscanCleanroomBatchForUniqueItem(long uiID, long delDate, long dipID)
            throws ServerArchipelException {
        // Helpers are fetched from Main on every call instead of being held as fields.
        CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
        return helper.getInscanCleanroomBatchForUniqueItem(uiID, delDate, dipID);
    }

    public List<CleanroomBatchCountContent> getCleanroomBatchForProduct(long productID, long dipID)
            throws ServerArchipelException {
        CleanroomBatchCountContentPDHelper helper = Main.getBean(CleanroomBatchCountContentPDHelper.class);
        return helper.getCleanroomBatchForProduct(productID, dipID);
    }

    public Collection<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPoolPerCustomer(
            SelectionCriteria conditions) throws ServerArchipelException {
        CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
        return helper.getCollectionUniqueItemPoolOrNonPoolPerCustomer(conditions);
    }

    /**
     * Sets the scan mode using the batch number of the given cleanroom batch.
     */
    public void setScanMode(int scanMode, long cleanroomBatchID) throws ServerArchipelException {
        // A missing batch would make the next line fail on a null.
        CleanroomBatch batch = genericLoad(cleanroomBatchID, CleanroomBatch.class);
        // The batch number is turned into a String and handed to the String overload of
        // setScanMode. genericLoad must find a batch for the ID, because getCleanRoomBatchNumber
        // is called on the result.
        setScanMode(scanMode, String.valueOf(batch.getCleanRoomBatchNumber()));
    }

    public boolean hasMatchingPrimaryNonGenerateIDCodeRangeConfiguration(String idCode) throws ServerArchipelException {
        // The true flag selects the primary configuration, as the method name says.
        return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true);
    }

    public boolean hasLabelPrinterInWorkstation(long wsID) throws ServerArchipelException {
        return pdWorkstation.hasLabelPrinterInWorkstation(wsID);
    }

    public boolean shouldEnableVariableServiceCharge(
            List<MultiReadInscanContinuousBatchContents> mbuList, long multiReadScanBatchID
    ) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.hasVariableServiceCharge(mbuList, multiReadScanBatchID);
    }

    public List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID)
            throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemServiceReferences(customerID, productID);
    }

    public int countUniqueItemsServicePerPLPC(
            long customerID,
            long productID,
            long sizeDefinitionID,
            long finishingMethodID) throws ServerArchipelException {
         return pdUniqueItem.countUniqueItemsServicePerPLPC(customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    public List<DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote(long multiScanBatchID)
            throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getInfoForGeneralPoolStacksBelongingToDifferentNote(multiScanBatchID);
    }

    @AbsTransactional(doCommit = true)
    public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines) {
        scanService.forgiveResValCharge(selectedLines);
    }

    /**
     * This method is used to return the corresponding Transient Object from the given ID Code.
     *
     * @param idCodeStr
     *            The IDCode in String format.
     * @param loadAll
     *            The flag is used to determine the whether whole graph is needed or not.
     * @return PersistentObject. The TransientObject or UniqueItem.
     * @throws ServerArchipelException
     */
    public PersistentObject getUniqueItemForTS(String idCodeStr, boolean loadAll, boolean forBatchJobAndInternalCalc)
            throws ServerArchipelException {
        return scanService.getUniqueItemForTS(idCodeStr, loadAll, forBatchJobAndInternalCalc);
    }

    public boolean isUsageSequenceNumberAlreadyUsed(SelectionCriteria sc) throws ServerArchipelException {
        return pdRepairType.isUsageSequenceNumberAlreadyUsed(sc);
    }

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
