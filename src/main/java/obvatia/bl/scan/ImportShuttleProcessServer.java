/*
 * Processes one line of a shuttle import file for one business unit.
 * parseAndProcessShuttleImportLine loads the unit and its plant, then parseAndProcessImportLine
 * reads fields by position through ImportShuttleProcessServerUtils.extractField, validates them
 * and dispatches on the order type. Type 1 receives stock without a purchase order, 2 rags items
 * from stock, 3 receives against a purchase order, 4 issues against a work order (sales work
 * orders take their own path), and 5, 6 and 12 correct a stock count. The receive and issue
 * branches first read the plant settings they need into instance fields, so the plant field must
 * be set before them. Every failure is raised as ImportShuttleProcessException with a localized
 * message, while non-fatal conditions come back as a warning in the returned ImportShuttleDataDTO,
 * together with a print queue where the branch produces one.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveItemsInStockProcessing;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.scan.PDRagReason;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ImportShuttleProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope means the container builds a new instance each time the bean is requested, so
 * the session, the current date, the plant and the cached settings in the fields below belong to
 * that one instance and keep their values across calls made on it.
 */
@Service
@Scope("prototype")
public class ImportShuttleProcessServer implements MethodObject {

	/**
	 * Localized message bundle loaded in the constructor; every error and warning text in this
	 * class is looked up from it by key, often joined with the offending field value.
	 */
	private ABSResourceBundle res;	
	/**
	 * Captured once when the instance is created; it supplies the workstation for the
	 * label-printer checks and the language for status descriptions in getDesc.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private ScanService scanService;
	private HelperService helperService;
	private StockRoomService stockRoomService;
	private GarmentService garmentService;
	/**
	 * Data-access helpers used for loading and querying persistent records; they are dereferenced
	 * directly, so each one used by a branch must be populated before that branch runs.
	 */
	private PDCustomer pdCustomer;	
	private PDWorkOrder pdWorkOrder;	
	private PDReasonCode pdReasonCode;	
	private PDBusinessUnit pdBusinessUnit;	
	private PDPlant pdPlant;	
	private PDProductListPerCustomer pdProductListPerCustomer;	
	private PDQualityGrade pdQualityGrade;
	private PDLabelPrinter pdLabelPrinter;
	private PDLabelLayout pdLabelLayout;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;	
	private PDResidualValueScheme pdResidualValueScheme;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDProductSize pdProductSize;
	private PDStockRoom pdStockRoom;
	private PDProduct pdProduct;
	private PDRagReason pdRagReason;
	private PDStockQuantity pdStockQuantity;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	/**
	 * Set by parseAndProcessShuttleImportLine from the business unit; every readSysSettings method
	 * passes it to the settings manager, so it must be assigned before any of them is called.
	 */
	private Plant plant;
	
	/**
	 * Plant settings cached by readSysSettingsForIssue; they keep their values between calls on
	 * the same instance and are refreshed only when an order type 4 line is processed.
	 */
	private boolean scanByRouteSysSetting;
	private boolean stockDeliverySysSetting;
	private int defaultStartRentSysSetting;
	private int determineStartRentSysSetting;
	private boolean isSTARTRENT1TODAYaSysSetting;
	private boolean isSTARTRENT2ATDELIVERYaSysSetting;
	private boolean isSTARTRENT3INUSEaSysSetting;
	/**
	 * Read for order types 1 and 3; getLabelLayoutReceiveOnStock returns a layout only when this
	 * value is 1 or 2.
	 */
	private int printLabelsReceiveOnStockSysSetting;
	/**
	 * Set by readSysSettingsForReceiveFromPO; in this class it only feeds the debug log of the
	 * purchase-order receipt.
	 */
	private boolean hasTransferStockModule;
	/**
	 * Today's date at instance creation; the issue path uses it as delivery date and flag start
	 * date and for the route-stop and price-list lookups.
	 */
	private Date currentDate = Date.valueOf(LocalDate.now());

	private Logger logger = LogManager.getLogger();

	/**
	 * Source of plant settings and module flags for the readSysSettings methods and
	 * hasAdvancedPurchasing.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
		
	/**
	 * Only loads the message bundle; the remaining collaborators are used as fields and are not
	 * created here.
	 */
	public ImportShuttleProcessServer() {
		res = ABSResourceBundle.getBundle("ImportShuttleProcess_Res");
	}	
	

	/**
	 * Reads the label-printing setting for order type 1. If the read fails the error is only
	 * logged and the field keeps its earlier value, which is zero on a fresh instance and then
	 * makes getLabelLayoutReceiveOnStock return no layout.
	 */
	private void readSysSettingsForReceiveItemsInStock() {
		try {
			printLabelsReceiveOnStockSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(plant, "PRINTLABELRECEIVEONSTOCK");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " PRINTLABELRECEIVEONSTOCK.");			
		}
		logger.debug("printLabelsReceiveOnStockSysSetting=" + printLabelsReceiveOnStockSysSetting);
	}

	
	/**
	 * Reads the same label setting as for type 1 plus whether the plant has the transfer-stock
	 * module; called for order type 3 before the purchase-order receipt. Unlike the setting read,
	 * the module lookup is not wrapped in a try block.
	 */
	private void readSysSettingsForReceiveFromPO() {
		try {
			printLabelsReceiveOnStockSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(plant, "PRINTLABELRECEIVEONSTOCK");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " PRINTLABELRECEIVEONSTOCK.");			
		}					
		hasTransferStockModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.TRANSFERSTOCK);
		logger.debug("printLabelsReceiveOnStockSysSetting=" + printLabelsReceiveOnStockSysSetting + ", hasTransferStockModule=" + hasTransferStockModule); 
	}
	
	
	/**
	 * Loads the settings used by order type 4. Each read has its own try so one failing setting
	 * does not stop the others; on failure SCANBYROUTE and STOCKROOMDELIVERY fall back to false,
	 * DEFAULTSTARTRENT to 1 and DETERMINESTARTRENT to 0.
	 */
	private void readSysSettingsForIssue() {
		try {
			scanByRouteSysSetting = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SCANBYROUTE");
		}
		catch (Exception ex) {
			scanByRouteSysSetting = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " SCANBYROUTE.");			
		}
		
		try {
			stockDeliverySysSetting = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "STOCKROOMDELIVERY");
		}
		catch (Exception ex) {
			stockDeliverySysSetting = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " STOCKROOMDELIVERY.");			
		}
		
		try {
			defaultStartRentSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEFAULTSTARTRENT");
		}
		catch (Exception ex) {
			defaultStartRentSysSetting = 1;
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " DEFAULTSTARTRENT.");			
		}
		
		// The three start-rent flags share one try: if one read fails, the reads after it are
		// skipped and those flags keep their earlier values, and the error is logged with an empty
		// message.
		try {
			isSTARTRENT1TODAYaSysSetting = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "STARTRENT1TODAY");
			isSTARTRENT2ATDELIVERYaSysSetting = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "STARTRENT2ATDELIVERY");
			isSTARTRENT3INUSEaSysSetting = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "STARTRENT3INUSE");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");			
		}
		
		try {
			determineStartRentSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DETERMINESTARTRENT");
		}
		catch (Exception e) {
			determineStartRentSysSetting = 0;
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " DETERMINESTARTRENT.");
		}
		
		logger.debug("scanByRouteSysSetting=" + scanByRouteSysSetting 
				+ ", stockDeliverySysSetting=" + stockDeliverySysSetting 
				+ ", defaultStartRentSysSetting=" + defaultStartRentSysSetting
				+ ", isSTARTRENT1TODAYaSysSetting=" + isSTARTRENT1TODAYaSysSetting
				+ ", isSTARTRENT2ATDELIVERYaSysSetting=" + isSTARTRENT2ATDELIVERYaSysSetting
				+ ", isSTARTRENT3INUSEaSysSetting=" + isSTARTRENT3INUSEaSysSetting				
				+ ", determineStartRentSysSetting=" + determineStartRentSysSetting);
	}
		
	
	/**
	 * Public entry point for one import line. It loads the business unit and its plant, stores the
	 * plant in the field the settings readers use, logs the raw line and then delegates the
	 * parsing and processing.
	 */
	public ImportShuttleDataDTO parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException {		
		BusinessUnit bu = new BusinessUnit(businessUnitID);			
		pdBusinessUnit.loadInfo(bu);
		// The plant must be loaded and assigned before parsing, because each order-type branch
		// reads its settings through this.plant.
		pdPlant.loadInfo(bu.getPlant());
		plant = bu.getPlant();
		logger.debug("parseAndProcessShuttleImportLine for bu " + bu.getCode() + " " + bu.getDescription() + " " + bu.getID() 
						+ "\r\nimportLine===" + importLine + "===");
		return parseAndProcessImportLine(businessUnitID, importLine);
	}

	
	/**
	 * Validates the fields in a fixed order (order type, owner flag, product, size, quantity,
	 * grade state, correction quantity) and stops at the first bad one, so the message names only
	 * that field. The numbers passed to extractField are field positions: 13 order type, 4 owner
	 * flag, 5 product, 7 size, 9 quantity, 8 grade state, 14 correction quantity, 0 customer
	 * number and 3 work or purchase order number.
	 */
	private ImportShuttleDataDTO parseAndProcessImportLine(long businessUnitID, String importLine) throws ImportShuttleProcessException {		
		String errMsg = null;
		String field;
		String productCode = null;
		String sizeCode = null;
		Product product = null;
		SizeDefinition size = null;
		int qty = 0;
		int orderType = 0;
		int correctionQty = 0;
		boolean laundryOwned = false;
		boolean gradeStateNew = false;

		/* Order type */
		field = ImportShuttleProcessServerUtils.extractField(13, importLine);
		
		try {
			// Only order types 1 to 6 and 12 are valid; an unknown numeric type is refused below.
			orderType = Integer.parseInt(field);
			// check integrity
			if (orderType != 1
			&& orderType != 2
					&& orderType != 3
					&& orderType != 4
					&& orderType != 5
					&& orderType != 6
					&& orderType != 12) {
				errMsg = res.getString("msgUnknownOrderType") + orderType;					
			}
		}
		catch (Exception e) {
			// A missing or non-numeric order type ends here and is thrown at once with the cause
			// attached, so the range check's message is not involved.
			errMsg = res.getString("OrderType") + ": " + res.getString("msgInvalidChar");
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);
		}
		if (errMsg != null) {
			throw new ImportShuttleProcessException(errMsg);
		}
				
		/* laundry owned (or customer owned) J=laundry owned */
		field = ImportShuttleProcessServerUtils.extractField(4, importLine);
		// The message is preset and cleared only for an accepted value, so a null field or any
		// letter other than J, Y or N fails. J and Y both mean laundry owned and N means customer
		// owned; matching ignores case, so a lower-case y passes.
		errMsg = res.getString("LaundryOwned") + ": " + res.getString("msgInvalidChar") + " " + field;
		if (field != null) {
			if ("J".equalsIgnoreCase(field) || "Y".equalsIgnoreCase(field) || "N".equalsIgnoreCase(field)) {
				laundryOwned = "J".equalsIgnoreCase(field) || "Y".equalsIgnoreCase(field);
				errMsg = null;
			}				
		}
		if (errMsg != null) {			
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
		
		// Product Code
		field = ImportShuttleProcessServerUtils.extractField(5, importLine);
		// A blank or missing product code is refused; otherwise the trimmed code is matched first
		// on the product code and then on the legacy code, and no match ends the line.
		if (field!=null && !"".equals(field.trim())) {
			productCode = field.trim();
			product = findProductByCode(productCode);
			if (product == null) {
				errMsg = res.getString("msgProductNotFound");
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);
			}				
		}
		else {
			errMsg = res.getString("msgInvalid") + " " + res.getString("Product") + " " + res.getString("code");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}							

		// Size Code
		field = ImportShuttleProcessServerUtils.extractField(7, importLine);
		// Same rule as the product: blank fails, otherwise the trimmed code is matched on the size
		// code and then on the legacy size code.
		if (field!=null && !"".equals(field.trim())) {
			sizeCode = field.trim();
			size = findSizeByCode(sizeCode);
			if (size == null) {
				errMsg = res.getString("msgSizeNotFound");
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);
			}				
		}
		else {
			errMsg = res.getString("msgInvalid") + " " + res.getString("Size") + " " + res.getString("code");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}	
		
		// Quantity (not used by the stock corrections)
		if (orderType == 5
				|| orderType == 6
				|| orderType == 12) {
			// The correction types take their target count from field 14 instead, so field 9 is
			// not read for them and the quantity stays 0.
			qty = 0;
		}
		else {
			field = ImportShuttleProcessServerUtils.extractField(9, importLine);
			try {
				qty = Integer.parseInt(field);
			}
			catch (Exception e) {
				// A bad quantity does not throw at once; the throw below raises it.
				errMsg = res.getString("Quantity") + ": " + res.getString("msgInvalidChar");
				logger.debug(errMsg, e);
			}			
		}
		
		// Raises a quantity parse error recorded above; errMsg is otherwise null here, because
		// each earlier check either cleared it or threw.
		if (errMsg != null) {
			throw new ImportShuttleProcessException(errMsg);
		}
		
		// Only an issue (type 4) insists on a non-zero quantity; receipts and rags with quantity 0
		// pass this check.
		if (qty == 0 && orderType == 4) {
			errMsg = res.getString("Quantity") + " " + res.getString("isZero");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}			
				
		/* new or used/defect (N=new) */
		field = ImportShuttleProcessServerUtils.extractField(8, importLine);
		// U, G and N are accepted and case is ignored; only N selects the new grade, so U and G
		// both mean not new.
		errMsg = res.getString("State") + ": " + res.getString("msgInvalidChar") + " " + field;
		if (field != null) {
			if ("U".equalsIgnoreCase(field) || "G".equalsIgnoreCase(field) || "N".equalsIgnoreCase(field)) {
				gradeStateNew = "N".equalsIgnoreCase(field);
				errMsg = null;
			}
		}
		if (errMsg != null) {			
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
		
		// Correction Quantity
		if (orderType == 5
                || orderType == 6
		        || orderType == 12) {
			// For corrections field 14 holds the absolute count the stock should end at; the other
			// types reuse the quantity as correction quantity.
			field = ImportShuttleProcessServerUtils.extractField(14, importLine);
			try {
				correctionQty = Integer.parseInt(field);
			}
			catch (Exception e) {
				errMsg = res.getString("CorrectionQuantity") + ": " + res.getString("msgInvalidChar");
				logger.debug(errMsg, e);
			}				
		}
		else
			correctionQty = qty;
				
		// For types 5, 6 and 12 a bad field 14 is raised here; for the other types errMsg is null
		// and nothing happens.
		if (errMsg != null) {
			throw new ImportShuttleProcessException(errMsg);
		}
		
		// Customer Number
		String customerNumberStr = ImportShuttleProcessServerUtils.extractField(0, importLine);
		
		// Work Order Number
		String workOrderNumberStr = ImportShuttleProcessServerUtils.extractField(3, importLine);
		
		// Every order type admitted by the range check above has a case below, so one branch
		// always fills this.
		ImportShuttleDataDTO data = null;
		
		logger.debug("orderType=" + orderType);				
		switch(orderType) {
			case 1:
				// The settings are read just before the branch that needs them; types 2, 5, 6 and
				// 12 read no settings.
				readSysSettingsForReceiveItemsInStock();
				data = validateFieldsAndProcessReceiveInStockNoPurchaseOrder(businessUnitID, 
										laundryOwned, 
										customerNumberStr, 
										product, 
										size, 
										gradeStateNew, 
										qty);
				break;
				
			case 2:
				data = validateFieldsAndProcessRagFromStock(businessUnitID, 
						laundryOwned, 
						customerNumberStr, 
						product, 
						size, 
						qty);
				break;	
				
			case 3:
				readSysSettingsForReceiveFromPO();
				data = validateFieldsAndProcessReceivePurchaseOrder(
							workOrderNumberStr,
							businessUnitID, 
							laundryOwned, 
							customerNumberStr, 
							product, 
							size, 
							qty);
				break;
				
			case 4:
				readSysSettingsForIssue();
				data = validateFieldsAndProcessIssue(
							businessUnitID, 
							laundryOwned, 
							customerNumberStr, 
							workOrderNumberStr, 
							product, 
							size, 
							gradeStateNew, 
							qty);
				break;
				
			case 5:
			case 6:
			case 12:
				// The three correction types share one path; only type 12 skips updating the
				// counted quantity of the single StockQuantity row.
				data = validateFieldsAndProcessStockCorrection(
							businessUnitID, 
							laundryOwned, 
							customerNumberStr, 
							product, 
							size, 
							gradeStateNew, 
							correctionQty,
							(orderType == 12));
				break;			
		}	
		
		return data;
	}

	
    /**
     * Sets the non-unique stock of one reservation to an absolute count. It finds or creates the
     * StockReservationPerGrade for the highest-priority stockroom, product, size, owner and the
     * new-garment grade, compares its current non-unique sum with the requested count and books
     * only the difference. Example: stock 12 and correction 9 book -3; stock 9 and correction 9
     * book nothing and return the not-changed warning.
     */
    private ImportShuttleDataDTO validateFieldsAndProcessStockCorrection(long businessUnitID, 
    									boolean laundryOwned, 
                                        String customerNrStr, 
                                        Product product, 
                                        SizeDefinition size, 
                                        boolean gradeStateNew, 
                                        int correctionQuantity,
                                        boolean doNotUpdateUniqueStockQuantity) throws ImportShuttleProcessException {
        String errMsg = null;		     

		logger.debug("validateFieldsAndProcessStockCorrectio: "
    								+ "\r\nbusinessUnitID=" + businessUnitID 
    								+ "\r\nlaundryOwned=" + laundryOwned 
    								+ "\r\ncustomerNrStr=" + customerNrStr 
    								+ "\r\nproduct=" + product.getID() + ", code=" + product.getCode() 
    								+ "\r\nsize=" + size.getID() + ", code=" + size.getCode() 
    								+ "\r\ngradeStateNew=" + gradeStateNew 
    								+ "\r\ncorrectionQuantity=" + correctionQuantity
    								+ "\r\ndoNotUpdateUniqueStockQuantity=" + doNotUpdateUniqueStockQuantity);
	
		Customer cust = null;
		// Customer-owned lines need a valid customer whose related value is 1; laundry-owned lines
		// use customer ID -1 in every lookup below.
		if(!laundryOwned) {
			try {
				cust = validateCustomer(customerNrStr, true);
			}
			catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				logger.debug(errMsg, e);
				throw new ImportShuttleProcessException(errMsg, e);
			}
		}

		boolean exists = false;
		try {
			// The product must be defined in the given size; a lookup error and a missing
			// combination both end the line.
			exists = pdProductSize.existsProductSize(product.getID(), size.getID());
		}
		catch (Exception e) {
			errMsg = e.getMessage();
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);
		}
		if (!exists) {
			errMsg = res.getString("msgNoProductSize");			
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
						
		
		String warningMessage = null;		
		
		try {
			
			// A reason code for the shuttle import is required before any stock is booked.
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
			if (reasonCode == null) {
				errMsg = res.getString("msgNoReasonCodeFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);			
			}		
	
			// Only the stockroom with the highest priority for the unit is used, so other
			// stockrooms of the unit are not corrected here.
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}

			long customerID = -1;
			customerID = cust != null ? cust.getID() : -1; 
	 
			// Corrections always act on the grade for new garments, whatever the grade-state field
			// said; that field only appears in the log of this method.
			QualityGrade gradeNew = garmentService.getQualityGradeForNewGarment();
			if (gradeNew == null) {
				errMsg = res.getString("msgNoNewQualityGraderPriority1");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
	
			// Looks for an existing reservation; when none exists, a stock definition is created
			// or fetched and a new reservation with the new grade is created for it.
			StockReservationPerGrade srpg = stockRoomService.getStockReservationPerGrade(stockRoom.getID(), product.getID(), 
										size.getID(), customerID, !laundryOwned, gradeNew.getID());
			if (srpg != null)
				pdStockDefinitionPerItem.loadInfo(srpg.getStockDefinitionPerItem());
			else {
				long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoom.getID(), product.getID(), 
										size.getID(), customerID, !laundryOwned, true);
				StockDefinitionPerItem sdi = new StockDefinitionPerItem(sdiID);
				// The definition is read back by stockroom, product, size, owner and customer so
				// the new reservation links to the loaded record.
				sdi = (StockDefinitionPerItem)pdStockDefinitionPerItem.getStockDefinitionPerItem(stockRoom.getID(), product.getID(), 
															size.getID(), !laundryOwned, customerID);
	            srpg = new StockReservationPerGrade();
	            srpg.setStockDefinitionPerItem(sdi);
	            srpg.setQualityGrade(gradeNew);     
	            pdStockReservationPerGrade.create(srpg);
	            
	            // create a stock quantity for the first stockroom location
	            SelectionCriteria sc = new SelectionCriteria();
	            // Gives a new reservation a quantity row in the first location returned for the
	            // stockroom, so the correction below has a location to use; a stockroom without
	            // locations gets no row.
	            sc.addCondition("stockRoom", 1, stockRoom.getID(), 
	            		9);
	            List<StockRoomLocation> locations = helperService.genericGetAll(sc, StockRoomLocation.class);	            	
	            if(locations != null && !locations.isEmpty()) {
	                StockRoomLocation location = locations.get(0);
	                StockQuantity sq = new StockQuantity();
	                sq.setStockReservationPerGrade(srpg);
	                sq.setStockRoomLocation(location);
	                pdStockQuantity.create(sq);
	            }          			
			}
	
	        
	        // Current non-unique total of the reservation; the difference to the requested count
	        // is what gets booked.
	        long qtyNonUnique =  stockRoomService.getSumQtyNonUnique(srpg.getID());
	        // The total is narrowed to int before subtracting, and a negative result lowers the
	        // stock.
	        int qtyToCorrect = correctionQuantity - (int)qtyNonUnique;
	        // A zero difference books nothing and only returns the warning.
	        if (qtyToCorrect == 0) {
	            warningMessage = res.getString("msgStockNotChanged");
	        }
	        else {
	            // Stays -1 when no counted quantity row matches the filter below, and -1 is then
	            // passed on.
	            long stockRoomLocationID = -1;
	            
	            SelectionCriteria sc = createSelectionCriteriaForStockQuantities(
	                						stockRoom.getID(), 
	                						product.getID(), 
	                						size.getID(), 
	                						gradeNew.getID(),
	                						customerID, 
	                						!laundryOwned);
	            // The location of the first matching quantity row is used for the correction.
	            List<StockQuantity> stockQuantities = pdStockQuantity.getCollectionForCorrection(sc);
                if(stockQuantities != null && !stockQuantities.isEmpty())
                    stockRoomLocationID = stockQuantities.get(0).getStockRoomLocation().getID();
                	                      
	            logger.debug("call correctStockReservation with parameters:\r\nsrpg=" 
										              + srpg.getID() 
										              + ", qtyToCorrect=" + qtyToCorrect 
										              + ", reasonCode=" + reasonCode.getID()
										              + ", stockRoomLocationID=" + stockRoomLocationID);
	            // Books qtyToCorrect, positive or negative, against the reservation with the
	            // import reason code.
	            stockRoomService.correctStockReservation(srpg, qtyToCorrect, reasonCode, 
	            						stockRoomLocationID, false);
	            
	            // When exactly one StockQuantity row belongs to the reservation, its counted
	            // quantity and count time are set to the absolute correction value; with zero or
	            // several rows nothing is updated, since no single row is chosen.
	            if (!doNotUpdateUniqueStockQuantity) {
		            logger.debug("check unique StockQuantity");
		            // also correct Unique Quantities
		            sc = new SelectionCriteria();
		            sc.addCondition("stockReservationPerGrade", 1, srpg.getID(),
		                    9);
		            stockQuantities = pdStockQuantity.getCollection(sc);
					logger.debug("found " + (stockQuantities != null ? stockQuantities.size() + " StockQuantity records" : "no StockQuantity records"));
		            if (stockQuantities != null && stockQuantities.size() == 1) {   
		                StockQuantity sq = stockQuantities.get(0);
		                pdStockQuantity.load(sq); 
		                sq.setQtyCounted(correctionQuantity); // also keep qtyCounted up to date
		                sq.setDateCounted(Timestamp.valueOf(LocalDateTime.now()));
		                logger.debug("update StockQuantity " + sq.getID() + ", countedQty=" + correctionQuantity);
		                pdStockQuantity.store(sq);
		            }
	            }
	        }
     	}
		catch (ServerArchipelException e) {
			// ImportShuttleProcessException is a ServerArchipelException, so the ones thrown
			// inside the try land here too; they and service errors are logged and rethrown with
			// the message kept.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			logger.debug(e.getMessage(), e);
			throw new ImportShuttleProcessException(e.getMessage(), e);
		}     
		 
		// A correction returns only an optional warning and no print queue.
		ImportShuttleDataDTO importShuttleDataDTO = new ImportShuttleDataDTO();
        importShuttleDataDTO.setWarningMessage(warningMessage);
        
        return importShuttleDataDTO;        
    }

	
	/**
	 * Rags a quantity of non-unique items from stock. It resolves the import reason code, the
	 * highest-priority stockroom, the new-garment grade, the first reservation matching owner,
	 * customer and size, and the import rag reason, then passes them to
	 * ScanProcedures.ragNonUniqueItemFromStock. Ragging more than is free is not refused; it only
	 * sets a warning.
	 */
	private ImportShuttleDataDTO validateFieldsAndProcessRagFromStock(long businessUnitID, 
										boolean laundryOwned,
										String customerNrStr,
										Product product,
										SizeDefinition size,
										int quantity) throws ImportShuttleProcessException {
	   	String errMsg = null;
		logger.debug("validateFieldsAndProcessRagFromStock:"
				+ "\r\nbusinessUnitID = " + businessUnitID 
				+ "\r\nlaundryOwned = " + laundryOwned
				+ "\r\ncustomerNrStr = " + customerNrStr 
				+ "\r\nproduct=" + product.getID() + ", code=" + product.getCode() 
				+ "\r\nsize=" + size.getID() + ", code=" + size.getCode() 
				+ "\r\nquantity = " + quantity);
	
		Customer cust = null;
		// Customer-owned lines need a valid related customer; laundry-owned lines use customer ID
		// -1.
		if(!laundryOwned) {
			try {
				cust = validateCustomer(customerNrStr, true);
			}
			catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				logger.debug(errMsg, e);
				throw new ImportShuttleProcessException(errMsg, e);
			}
		}

		boolean exists = false;
		try {
			exists = pdProductSize.existsProductSize(product.getID(), size.getID());
		}
		catch (Exception e) {
			errMsg = e.getMessage();
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);
		}
		if (!exists) {
			errMsg = res.getString("msgNoProductSize");			
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
        
        String warningMessage = null;        
 
		 
		try {		
	        // Loads the product before its supplier is read for the rag call.
	        pdProduct.loadInfo(product);
	        
	        ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
	        if (reasonCode == null) {
	            errMsg = res.getString("msgNoReasonCodeFound");          
	            logger.debug(errMsg);
	            throw new ImportShuttleProcessException(errMsg);            
	        }
	
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
			
	        QualityGrade gradeNew = garmentService.getQualityGradeForNewGarment();
	        if (gradeNew == null) {
	            errMsg = res.getString("msgNoNewQualityGraderPriority1");           
	            logger.debug(errMsg);
	            throw new ImportShuttleProcessException(errMsg);                
	        }            
	
			long customerID = cust != null ? cust.getID() : -1;
	
	        logger.debug("determine size reseravtions for"
	                + "\r\nstockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode()         
	                + "\r\nproduct id=" + product.getID() 
	                + "\r\ncustomerOwned=" + (!laundryOwned) 
	                + "\r\nsize ID=" + size.getID()             
	                + "\r\ngradeNew=" + gradeNew.getID() + ", code=" + gradeNew.getCode() + " new/used=" + gradeNew.isNewGarment() 
	                		+ ", defect=" + gradeNew.isDefectItem());
	
	        // Reservations for the stockroom, product, owner, customer, size and new grade; only
	        // the first one returned is used, and none at all ends the line.
	        List<StockReservationPerGrade> sizesReserved = pdStockReservationPerGrade.getSizesReserved(
	                stockRoom.getID(), 
	                product.getID(), 
	                !laundryOwned, 
	                customerID, 
	                size.getID(), 
	                gradeNew.getID());
	        
	        StockReservationPerGrade srg = null;
	        logger.debug("sizesReserved=" + (sizesReserved != null ? "" + sizesReserved.size() : "-1"));
	        if(sizesReserved != null && !sizesReserved.isEmpty()) {
	            srg = sizesReserved.get(0);
	            logger.debug("determined StockReservationPerGrade ID=" + srg.getID());
	        }
	        if(srg == null) {
				errMsg = res.getString("msgNoStockReservationsFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);	        	
	        }
	
	        
	        logger.debug("quantity=" + quantity + ", srg.getQtyNonUnique()=" + srg.getQtyNonUnique() 
	                + ", srg.getQtyNonUniqueReserved()=" + srg.getQtyNonUniqueReserved()); 
	        // Free stock is non-unique stock minus its reserved part. Example: stock 10, reserved
	        // 4, rag 7: 7 is more than 6, so the warning is set and the rag still goes ahead.
	        if (quantity > srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved()) {
	            warningMessage = res.getString("warningRaggedQuantity");
	        }
	        
	        
	        // A rag reason for the shuttle import is required before the rag is booked.
	        RagReason ragReason = pdRagReason.getRagReasonForImportShuttleProcess();
	        if (ragReason == null) {
	            errMsg = res.getString("msgNoRagReasonFound");            
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);            		
	        }
	
	        logger.debug("initialize ScanProcedures");        
	        // A fresh ScanProcedures bean is fetched and initialized with null before it is used.
	        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
	        scanProcedures.initialize(null);
	            
	        long productSupplierID = -1;
	        // Without the advanced purchasing module the product's own supplier is passed; with
	        // it, -1.
	        if (!hasAdvancedPurchasing())
	            productSupplierID = product.getSupplier().getID();
	
	        logger.debug("call ragNonUniqueItemFromStock:"
	                        + "\r\nstockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode() 
	                        + "\r\ncustomerOwned=" + (!laundryOwned)
	                        + "\r\ncustomerID=" + customerID 
	                        + "\r\nproduct=" + product.getID() + ", code=" + product.getCode()
	                        + "\r\nproduct.getSupplier()=" + productSupplierID 
	                        + "\r\nsize=" + size.getID() + ", code=" + size.getCode()
	                        + "\r\ngradeNew=" + gradeNew.getID() + ", code=" + gradeNew.getCode() + ", new-used=" + gradeNew.isNewGarment() 
	                        + "\r\nragReason=" + ragReason.getID() + ", code=" + ragReason.getCode() 
	                        + "\r\nquantity=" + quantity 
	                        + "\r\nreasonCode=" + reasonCode.getID() + ", code=" + reasonCode.getCode() 
	                        + "\r\nsrg.getLocationID()=" + srg.getLocationID() 
	                        + "\r\nsrgID=" + srg.getID());
	
	        // Passes the reservation's location and ID so the rag is booked on the reservation
	        // chosen above.
	        scanProcedures.ragNonUniqueItemFromStock(
	                stockRoom.getID(), 
	                !laundryOwned,
	                customerID, 
	                product.getID(), 
	                productSupplierID, 
	                size.getID(), 
	                gradeNew.getID(), 
	                ragReason.getID(), 
	                quantity, 
	                reasonCode.getID(), 
	                srg.getLocationID(), 
	                srg.getID());
	        scanProcedures = null;         
		}
		catch (ServerArchipelException e) {
			// The import exceptions thrown in the try are caught here as well, then logged and
			// rethrown with their message.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			logger.debug(e.getMessage(), e);
			throw new ImportShuttleProcessException(e.getMessage(), e);
		}
        
		ImportShuttleDataDTO importShuttleDataDTO = new ImportShuttleDataDTO();
        importShuttleDataDTO.setWarningMessage(warningMessage);
        
        return importShuttleDataDTO;            
	}

	
	/**
	 * Receives a quantity of new or used non-unique items into the highest-priority stockroom
	 * without a purchase order. It picks the grade from the grade-state field, builds a map from
	 * stockroom location ID to quantity and passes it to
	 * ReceiveItemsInStockProcessing.receiveItemIntoStockNonUniqueWhenNoPO.
	 */
	private ImportShuttleDataDTO validateFieldsAndProcessReceiveInStockNoPurchaseOrder(long businessUnitID,
										boolean laundryOwned,
										String customerNrStr,
										Product product,
										SizeDefinition size,
										boolean gradeStateNew,
										int quantity) throws ImportShuttleProcessException {
    	String errMsg = null;
    	
		logger.debug("validateFieldsAndProcessReceiveInStockNoPurchaseOrder:"
				+ "businessUnitID=" + businessUnitID  
				+ "\r\nlaundryOwned=" + laundryOwned    			
				+ "\r\ncustomerNrStr=" + customerNrStr
				+ "\r\nproduct=" + product.getID() + ", code=" + product.getCode()
				+ "\r\nsize=" + size.getID() + ", code=" + size.getCode()				    			   			
				+ "\r\ngradeStateNew=" + gradeStateNew 
				+ "\r\nquantity=" + quantity);
	
		Customer cust = null;
		// Customer-owned lines need a valid related customer; laundry-owned lines use customer ID
		// -1.
		if(!laundryOwned) {
			try {
				cust = validateCustomer(customerNrStr, true);
			}
			catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				logger.debug(errMsg, e);
				throw new ImportShuttleProcessException(errMsg, e);
			}
		}

		boolean exists = false;
		try {
			exists = pdProductSize.existsProductSize(product.getID(), size.getID());
		}
		catch (Exception e) {
			errMsg = e.getMessage();
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);
		}
		if (!exists) {
			errMsg = res.getString("msgNoProductSize");			
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
		
		
		String warningMessage = null;		
		
		try {
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
			if (reasonCode == null) {
				errMsg = res.getString("msgNoReasonCodeFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);
			}
	
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
	        
	        
	        QualityGrade myNewOrUsedQualityGrade = null;
	        try {
	            // Highest-priority grade for new or used, non-defect garments; a lookup error is
	            // logged and handled like no grade found.
	            myNewOrUsedQualityGrade = pdQualityGrade.getQualityGradeForHighPriority(gradeStateNew, false);
	        }
	        catch (Exception ex) {
	            ExceptionHandlerServer.handleWithLogOnly(ex, "");
	            logger.debug("", ex);
	        }
	        
	        if (myNewOrUsedQualityGrade == null) {
	            errMsg = gradeStateNew ? res.getString("msgQualityGradeNew") : res.getString("msgQualityGradeUsed");
	            logger.debug(errMsg);
	            throw new ImportShuttleProcessException(errMsg);	
	        }        
	        
			// -1 stands for no customer in the receipt call below.
			long customerRelatedID = cust != null ? cust.getID() : -1;	
	        
	        pdProduct.loadInfo(product);
	        
	        // Keys are stockroom location IDs and values the number of items placed there.
	        Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
	        logger.debug("product.isRecordPassiveStock()=" + product.isRecordPassiveStock());
	        if (!product.isRecordPassiveStock()) {
	            // in order to simulate basic stock we insert standard in a location with id=-1
	            stockRoomLocationQuantityMap.put(Long.valueOf(-1), quantity);
	        }
	        else {
	            List<StockRoomLocation> stockLocations = null;
	            SelectionCriteria sc = null;
	            
	            logger.debug("determine stockroom locations: normal locations");
	            // Normal locations are tried first; overflow locations only when no normal
	            // location is available, and having neither ends the line.
	            sc = createSelectionCriteriaForStockRoomLocations(stockRoom, product, size, 
	                    myNewOrUsedQualityGrade, cust, !laundryOwned, false);
	            stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);
	            
	            if (stockLocations == null || stockLocations.isEmpty()) {
	                logger.debug("determine stockroom locations: oveflow locations");
	                sc = createSelectionCriteriaForStockRoomLocations(stockRoom, product, size, 
	                        myNewOrUsedQualityGrade, cust, !laundryOwned, true);
	                stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);
	            }
	            
	            if (stockLocations == null || stockLocations.isEmpty()) {
	                errMsg = res.getString("msgNoStockroomLocationFound");            
					logger.debug(errMsg);
					throw new ImportShuttleProcessException(errMsg);	             
	            }
	            
	            logger.debug("stockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode() 
	                    + ", isVolumeCheck=" + stockRoom.isVolumeCheck());
	            // With volume check, locations are filled in the order returned, each taking as
	            // many items as its free volume holds, by integer division by the product's volume
	            // units. Example: 25 items of 4 units with free volumes 40 and 100: the first
	            // location takes 10, the second 15. Any items left after the last location fail
	            // the line.
	            if(stockRoom.isVolumeCheck()) {
	                long qtysStillToReceive = quantity; 
	                for (Iterator it = stockLocations.iterator();it.hasNext();) {
	                    StockRoomLocation srl = (StockRoomLocation)it.next();
	                    if(qtysStillToReceive <= 0)
	                        break;
	                    
	                    long emptyVolumeAvailable = getEmptyVolumeAvailable(srl);
	                    long howManyItemsWouldFit = (long) (emptyVolumeAvailable/ product.getVolumeUnits());
	                    logger.debug("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode() 
	                    + ", loc=" + srl.getLocationCode()
	                    + ", emptyVolumeAvailable=" + emptyVolumeAvailable 
	                    + ", howManyItemsWouldFit=" + howManyItemsWouldFit);
	                    
	                    if (howManyItemsWouldFit > 0) {
	                        long howManyItemsWePutOnThisLocation = 
	                            Math.min(qtysStillToReceive, howManyItemsWouldFit);
	                        qtysStillToReceive -= howManyItemsWePutOnThisLocation;
	                        stockRoomLocationQuantityMap.put(
	                            Long.valueOf(srl.getID()), 
	                            (int)howManyItemsWePutOnThisLocation);
	                    }
	                } // end for
	                
	                if(qtysStillToReceive > 0) {
	                    errMsg = res.getString("msgThere_is_not_enough");
	            		logger.debug(errMsg + ", qtysStillToReceive=" + qtysStillToReceive); 
	                    throw new ImportShuttleProcessException(errMsg);
	                }                
	            }
	            else {
	                // Without volume check the whole quantity goes to the first available
	                // location.
	                StockRoomLocation srl = stockLocations.get(0);
	                stockRoomLocationQuantityMap.put(srl.getID(), quantity);
	        		logger.debug("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode()
	                            + ", loc=" + srl.getLocationCode());                            
	            }
	            
	        }
	        
	        boolean isPrinterDefinedPerWorkStation = false;
	        try {  
	            SelectionCriteria sc = new SelectionCriteria();
	            sc.addCondition("workstation", 1, session.getWorkstation().getID(), 9);                        
	            isPrinterDefinedPerWorkStation = pdLabelPrinter.isAnyLabelPrinterDefined(sc);
	        }
	        catch (Exception ex) {
	            ExceptionHandlerServer.handleWithLogOnly(ex, "");
	            logger.debug("", ex);
	            isPrinterDefinedPerWorkStation = false;
	        }
	        
	        LabelLayout labelLayout = null;
	        if(isPrinterDefinedPerWorkStation)
	            labelLayout = getLabelLayoutReceiveOnStock();
	
			logger.debug("call receiveItemIntoStock:"
					+ "\r\nstockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode()
					+ "\r\nproduct=" + product.getID() + ", code=" + product.getCode()
					+ "\r\nsize=" + size.getID() + ", code=" + size.getCode()
					+ "\r\nmyNewOrUsedQualityGrade=" + myNewOrUsedQualityGrade.getID() + ", code=" + myNewOrUsedQualityGrade.getCode()
					+ "\r\nreasonCode=" + reasonCode.getID() + ", code=" + reasonCode.getCode()
					+ "\r\ncustomerOwned=" + (!laundryOwned)
					+ "\r\ncustomerRelatedID=" + customerRelatedID
					+ "\r\nstockRoomLocationIDs=" + stockRoomLocationQuantityMap.size()
					+ "\r\nquantities=" + stockRoomLocationQuantityMap.values()
					+ "\r\nlabelLayout=" + (labelLayout == null ? "NULL" : labelLayout.getID() + ", code=" + labelLayout.getCode()));                            
			// Books the receipt with the import reason code and the chosen grade;
			// customerRelatedID is -1 for laundry-owned lines.
			Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockNonUniqueWhenNoPO(
													stockRoom.getID(), 
													product.getID(), 
													size.getID(), 
													myNewOrUsedQualityGrade.getID(),
													0,
													0,
													reasonCode.getID(), 
													!laundryOwned,
													customerRelatedID,
													stockRoomLocationQuantityMap,
													-1,
													10,
													null,
													-1);
						
    	}
    	catch (ServerArchipelException ex) {
			// The import exceptions thrown inside the try pass through unchanged; other service
			// errors are logged and rethrown with their message only.
			if (ex instanceof ImportShuttleProcessException)
				throw (ImportShuttleProcessException)ex;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            logger.debug("", ex);
            throw new ImportShuttleProcessException(ex.getMessage());
    	}
		
        ImportShuttleDataDTO importShuttleDataDTO = new ImportShuttleDataDTO();
        importShuttleDataDTO.setWarningMessage(warningMessage);
        
        return importShuttleDataDTO;        
	}

	
	/**
	 * Receives items against a purchase order found by number within the business unit. The order
	 * needs a stockroom, status code 20, 25 or 30, a matching customer when the line is customer
	 * owned, and exactly one order line for the product and size. Placement follows the same
	 * normal, overflow and volume-check rules as the receipt without an order, using the order's
	 * stockroom and customer and the line's product and size, and the print queue from the receipt
	 * is returned.
	 */
	private ImportShuttleDataDTO validateFieldsAndProcessReceivePurchaseOrder(
										String purchaseOrderNumberStr,
										long businessUnitID,  
										boolean laundryOwned,
										String customerNrStr,
										Product product,
										SizeDefinition size,
										int quantity) throws ImportShuttleProcessException {
    	String errMsg = null;
    	
    	logger.debug("validateFieldsAndProcessReceivePurchaseOrder:"
    				+ "\r\npurchaseOrderNumberStr=" + purchaseOrderNumberStr
    				+ "\r\nbusinessUnitID=" + businessUnitID
    				+ "\r\nlaundryOwned=" + laundryOwned    			
    				+ "\r\ncustomerNrStr=" + customerNrStr
    				+ "\r\nproduct=" + product.getID() + ", code=" + product.getCode()
    				+ "\r\nsize=" + size.getID() + ", code=" + size.getCode()		
    				+ "\r\nquantity=" + quantity);
    	   	
		long poNr = 0;
		PurchaseOrderHeader po = null;
		try {
			// The work order field (position 3) carries the purchase order number here; a
			// non-numeric value fails at once.
			poNr = Long.parseLong(purchaseOrderNumberStr);
		}
		catch (Exception e) {
			poNr = 0;
			errMsg = res.getString("purchaseOrder") + ": " + res.getString("msgInvalidChar");
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);
		}		
		// Any failure here, including the not-found exception thrown just below, is logged and
		// rethrown with its message.
		try {
			long poID = pdPurchaseOrderHeader.findUniqueByNumberAndBusinessUnit(poNr, businessUnitID);
			if (poID <= 0) {
				errMsg = res.getString("msgPurchaseOrderNotFound");
				throw new ImportShuttleProcessException(errMsg);
			}
			po = new PurchaseOrderHeader(poID);
			pdPurchaseOrderHeader.load(po);			
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			po = null;
			errMsg = e.getMessage();
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);
		}		
		
		// An order without a stockroom is refused before the customer and status checks.
		if (po.getStockRoom() == null) {
			errMsg = res.getString("msgPurchaseOrderNoStockroom");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
		
		// For customer-owned lines the file's customer must be valid, related and the same as the
		// order's customer; laundry-owned lines skip this check.
		if (!laundryOwned) {
			Customer cust = null;
			try {
				cust = validateCustomer(customerNrStr, true);
			}
			catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				logger.debug(errMsg, e);
				throw new ImportShuttleProcessException(errMsg, e);
			}			
			Customer poCust = po.getCustomer();
			if (poCust == null
			|| 	cust == null
			||  poCust.getID() != cust.getID() ) {
				errMsg = res.getString("msgWrongPoCustomer");
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
		}
		// Only orders whose status code is 25, 20 or 30 are accepted; the message adds the status
		// description in the session language.
		if (!po.getStatus().getCode().equals("25")
		&&  !po.getStatus().getCode().equals("20")
		&&  !po.getStatus().getCode().equals("30")) {
			errMsg = res.getString("msgPurchaseOrderStatus") + " " + getDesc(po.getStatus());
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}		
		// Throws on duplicate or missing lines and returns null only for an order with no lines at
		// all.
		PurchaseOrderLine pol = determineUniquePurchaseOrderLine(po, product, size);
		if (pol == null) {
			errMsg = res.getString("msgProductNotOnPurchaseOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		
		// Open quantity is ordered minus cancelled minus received. Example: 50 ordered, 5
		// cancelled and 40 received leave 5, so receiving 8 only sets a warning and the receipt
		// still goes ahead.
		String warningMessage = null;			
		if (warningMessage == null) // if there was already a warning, do not go on
			if (quantity > (pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityReceived())) {
				warningMessage = res.getString("msgMoreItemsReceivedThanPurchased");
			}
		
		
		ArrayList<PrintQueue> queue = null;
		try {
			// The grade requested on the order line is used for the receipt when set, otherwise
			// the new-garment grade.
			QualityGrade requestedGrade = pol.getQualityGrade();
	        QualityGrade gradeNew = garmentService.getQualityGradeForNewGarment();
	        if (gradeNew == null) {
	            errMsg = res.getString("msgNoNewQualityGraderPriority1");           
	            logger.debug(errMsg);
	            throw new ImportShuttleProcessException(errMsg);                
	        }           
	
	        // a purchase order always has a stockroom
	        StockRoom stockroom = po.getStockRoom();
	        ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
	        if (reasonCode == null) {
	            errMsg = res.getString("msgNoReasonCodeFound");          
	            logger.debug(errMsg);
	            throw new ImportShuttleProcessException(errMsg);            
	        }		
	
	        // Unique handling follows the order line, and ID generation is requested without an ID
	        // code.
	        boolean forUnique = pol.isUniqueitem();
	        boolean isGenerate = true;
	        String idCode = null;
	        // Ownership and customer come from the purchase order, not from the file's owner flag,
	        // so a laundry-owned file line on an order with a customer is still booked as customer
	        // owned.
	        boolean customerOwned = po.getCustomer() != null;
	        long customerID = po.getCustomer() != null ? po.getCustomer().getID(): -1;
	        Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
	
	        logger.debug("pol.getProduct().isRecordPassiveStock()=" + pol.getProduct().isRecordPassiveStock());
	        if (!pol.getProduct().isRecordPassiveStock()) {
	            // in order to simulate basic stock we insert standard in a location with id=-1
	            stockRoomLocationQuantityMap.put(Long.valueOf(-1), quantity);
	        }
	        else {
	            Customer customerRelated = po.getCustomer() != null ? po.getCustomer() : null;
	            
	            List<StockRoomLocation> stockLocations = null;
	            SelectionCriteria sc = null;
	                        
	            logger.debug("determine stockroom locations: normal locations");
	            // Location search uses the new-garment grade even when the line requests another
	            // grade.
	            sc = createSelectionCriteriaForStockRoomLocations(po.getStockRoom(), 
	                    pol.getProduct(), pol.getSizeDefinition(), gradeNew, customerRelated, customerOwned, false);
	            stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);
	            
	            
	            if ((stockLocations == null ) || (stockLocations.isEmpty())) {
	                logger.debug("determine stockroom locations: oveflow locations");
	                sc = createSelectionCriteriaForStockRoomLocations(po.getStockRoom(), 
	                        pol.getProduct(), pol.getSizeDefinition(), gradeNew, customerRelated, customerOwned, true);
	                stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);
	            }
	            
	            if (stockLocations == null || stockLocations.isEmpty()) {
	                errMsg = res.getString("msgNoStockroomLocationFound");            
					logger.debug(errMsg);
					throw new ImportShuttleProcessException(errMsg);	             
	            }               
	            
	            logger.debug("stockroom=" + stockroom.getID() + ", code=" + stockroom.getCode() 
	                    + ", isVolumeCheck=" + stockroom.isVolumeCheck());
	            // Same volume-based spreading as the receipt without an order, using the line's
	            // product volume units.
	            if(stockroom.isVolumeCheck()) {
	                long qtysStillToReceive = quantity; 
	                for (Iterator it = stockLocations.iterator();it.hasNext();) {
	                    StockRoomLocation srl = (StockRoomLocation)it.next();
	                    if(qtysStillToReceive <= 0)
	                        break;
	                    
	                    long emptyVolumeAvailable = getEmptyVolumeAvailable(srl);
	                    long howManyItemsWouldFit = (long) (emptyVolumeAvailable/ pol.getProduct().getVolumeUnits());
	                    logger.debug("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode() 
	                                        + ", loc=" + srl.getLocationCode()
	                                        + ", emptyVolumeAvailable=" + emptyVolumeAvailable 
	                                        + ", howManyItemsWouldFit=" + howManyItemsWouldFit);
	                    
	                    if (howManyItemsWouldFit > 0) {
	                        long howManyItemsWePutOnThisLocation = 
	                            Math.min(qtysStillToReceive, howManyItemsWouldFit);
	                        qtysStillToReceive -= howManyItemsWePutOnThisLocation;
	                        stockRoomLocationQuantityMap.put(
	                            Long.valueOf(srl.getID()), 
	                            (int)howManyItemsWePutOnThisLocation);
	                    }
	                } 
	                
	                if(qtysStillToReceive > 0) {
	                    errMsg = res.getString("msgThere_is_not_enough");
	            		logger.debug(errMsg + ", qtysStillToReceive=" + qtysStillToReceive); 
	                    throw new ImportShuttleProcessException(errMsg);
	                }
	                
	            }
	            else {
	                StockRoomLocation srl = stockLocations.get(0);
	                stockRoomLocationQuantityMap.put(srl.getID(), quantity);
	                logger.debug("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode()
	                                + ", loc=" + srl.getLocationCode()); 
	            }                        
	        }
	
	        // Returns a layout only when the workstation has a label printer and the receive
	        // setting allows labels.
	        LabelLayout labelLayout = getLabelLayout();			

	        logger.debug("call receiveItemIntoStockPO:"
	                + "\r\nforUnique=" + forUnique
	                + ", isGenerate=" + isGenerate
	                + ", idCode=" + idCode
	                + "\r\nstockroom=" + stockroom.getID() + ", code=" + stockroom.getCode() 
	                + "\r\npol.getProduct()=" + pol.getProduct().getID() + ", code=" + pol.getProduct().getCode() 
	                + "\r\npol.getSizeDefinition()=" + pol.getSizeDefinition().getID() + ", code=" + pol.getSizeDefinition().getCode() 
	                + "\r\nrequestedGrade=" + (requestedGrade != null 
	                    ? requestedGrade.getID() + ", rcode=" + requestedGrade.getCode()
	                            : gradeNew.getID() + ", ncode=" + gradeNew.getCode()) 
	                + "\r\nreasonCode=" + reasonCode.getID() + ", code=" + reasonCode.getCode() 
	                + "\r\ncustomerOwned=" + customerOwned
	                + "\r\ncustomerID=" + customerID 
	                + "\r\nstockRoomLocationIDs=" + stockRoomLocationQuantityMap.keySet().size()
	                + "\r\nquantities=" + new ArrayList(stockRoomLocationQuantityMap.values())
	                + "\r\n" + (labelLayout == null ? "labelLayout=NULL" : "labelLayout=" + labelLayout.getID() + ", code=" + labelLayout.getCode())
	                + "\r\npo.getSupplier()=" + (po.getSupplier() != null ? po.getSupplier().getID() : -1) 
	                + "\r\npol.getProduct().isRecordPassiveStock()=" + pol.getProduct().isRecordPassiveStock()
	                + "\r\npo.getID()=" + po.getID()
	                + "\r\npol.getID()=" + pol.getID()
	                + "\r\nisUpdatingTransferStock=" + (hasTransferStockModule && po.getPurchaseorderType() == 1));                        
			// The returned print queue is passed back in the result.
			queue = Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockPO(
																		forUnique, 
																		isGenerate, 
																		idCode, 
																		stockroom.getID(), 
																		requestedGrade != null ? requestedGrade.getID() : gradeNew.getID(),
																		reasonCode.getID(), 
																		customerOwned, 
																		customerID, 
																		stockRoomLocationQuantityMap, 
																		false, 
																		labelLayout,
																		po.getID(),
																		pol.getID(), 
																		null,
																		null);
		} 
		catch (ServerArchipelException ex) {
			// Import exceptions pass through unchanged; for other errors a null message becomes a
			// fixed text so the rethrown exception carries one.
			if(ex instanceof ImportShuttleProcessException)
				throw (ImportShuttleProcessException)ex;
            String msg = ex.getMessage();
            if (msg == null)
                msg = "Error.";
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            logger.debug("", ex);
            throw new ImportShuttleProcessException(msg);
		}		

        
        ImportShuttleDataDTO importShuttleDataDTO = new ImportShuttleDataDTO();
        importShuttleDataDTO.setPrintQueueList(queue);
        importShuttleDataDTO.setWarningMessage(warningMessage);
        
        return importShuttleDataDTO;		
	}

	
    /**
     * Checks for a label printer on the session's workstation and only then asks for the
     * receive-on-stock layout; a failing check counts as no printer, giving null.
     */
    private LabelLayout getLabelLayout() {
        boolean isPrinterDefinedPerWorkStation = false;
        try {  
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("workstation", 1, session.getWorkstation().getID(), 9);                        
            isPrinterDefinedPerWorkStation = pdLabelPrinter.isAnyLabelPrinterDefined(sc);
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            logger.debug("", ex);
            isPrinterDefinedPerWorkStation = false;
        }
        
        LabelLayout labelLayout = null;
        if(isPrinterDefinedPerWorkStation)
            labelLayout = getLabelLayoutReceiveOnStock();
        
        return labelLayout;
    }

	
    /**
     * Handles a sales work order (origin 6). It picks reservations in the highest-priority
     * stockroom for the line's product and size and calls ScanService.issueSalesItem for the line.
     * Any exception, including the import exception for a missing stockroom, is logged and
     * rethrown with its message, so a warning found earlier is returned only on success.
     */
    private ImportShuttleDataDTO validateFieldsAndProcessIssueSales(
								WorkOrder wo, 
								WorkOrderLine wol, 
								String warningMessage, 
								QualityGrade myNewOrUsedQualityGrade, 
								long businessUnitID,
								int quantity,
								boolean laundryOwned) throws ImportShuttleProcessException {
		logger.debug("validateFieldsAndProcessIssueSales:" 
				+ "\r\nbusinessUnitID=" + businessUnitID
				+ "\r\nwo=" + wo.getID()
				+ "\r\nmyNewOrUsedQualityGrade=" + myNewOrUsedQualityGrade.getID()
				+ "\r\nquantity=" + quantity);
		
    	String errMsg = null;
    	
        try {
            // determine reservation
            
            long processBusinessUnitID = businessUnitID;
            
            int qty = quantity;
            
            List<StockReservationPerGrade> reservations = null;
    
            StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
            if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
            // For laundry-owned lines the owner and related flags are false with customer -1;
            // otherwise both are true with the order's customer.
            reservations = getStockReservationsForIssue(stockRoom.getID(), 
                										wol.getProduct().getID(), 
                                                        wol.getSizeDefinition().getID(), 
                                                        !laundryOwned, 
                                                        !laundryOwned, 
                                                        laundryOwned ? -1 : wo.getCustomer().getID(), 
                                                        myNewOrUsedQualityGrade.getPriority(), 
                                                        -1, 
                                                        false, 
                                                        wol.getID(), 
                                                        quantity);
    	
            // The sales issue passes no rag reason, no emblems and no missing flag.
            long ragReasonID = -1;
            ArrayList emblems = null;
            boolean putMissingFlag = false;
            long missingFlagDate = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now()));
            String missingFlagRemark = null;
            scanService.issueSalesItem(
    		   wol.getID(),
    		   processBusinessUnitID,
    		   null,
    		   qty,
    		   ragReasonID,
    		   reservations,
    		   emblems,
    		   putMissingFlag, 
    		   missingFlagDate,
    		   missingFlagRemark,
    		   false,
    		   0,
    		   -1,
    		   -1);
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            logger.debug("", ex);
            throw new ImportShuttleProcessException(ex.getMessage(), ex);
        }
		
        ImportShuttleDataDTO importShuttleDataDTO = new ImportShuttleDataDTO();
        importShuttleDataDTO.setWarningMessage(warningMessage);
        
        return importShuttleDataDTO;
    }	
	
	
    /**
     * Issues items for a work order found by number within the business unit. It checks status
     * code 10, 20 or 25, the customer match for customer-owned lines and the unique line for
     * product and size, chooses the grade from the grade-state field and sets at most one warning.
     * Sales orders branch off; other orders need a wearer employment and inventory record, after
     * which rent dates, prices, labels, stock types and reservations are gathered for
     * ScanService.issueNonPoolItemFromStockWO.
     */
    private ImportShuttleDataDTO validateFieldsAndProcessIssue(
    									long businessUnitID,
										boolean laundryOwned,
										String customerNrStr,
										String workOrderNumberStr,
										Product product,
										SizeDefinition size,
										boolean gradeStateNew,
										int quantity) throws ImportShuttleProcessException {
    	
    	String errMsg = null;
    	
		logger.debug("validateFieldsAndProcessIssue:"
				+ "\r\nbusinessUnitID=" + businessUnitID
    			+ "\r\nlaundryOwned=" + laundryOwned
    			+ "\r\ncustomerNrStr=" + customerNrStr
    			+ "\r\nworkOrderNumberStr=" + workOrderNumberStr    			
    			+ "\r\nproduct=" + product.getID() + ", code=" + product.getCode()
    			+ "\r\nsize=" + size.getID() + ", code=" + size.getCode()		
    			+ "\r\ngradeStateNew=" + gradeStateNew 
    			+ "\r\nquantity=" + quantity);
		
		long woNr = 0;
		WorkOrder wo = null;
		try {
			// The number in position 3 is parsed as a work order number; a non-numeric value fails
			// at once.
			woNr = Long.parseLong(workOrderNumberStr);
		}
		catch (Exception e) {
			woNr = 0;
			errMsg = res.getString("workOrder") + ": " + res.getString("msgInvalidChar");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg, e);
		}
				
		// Loads the order with the details the issue needs and its customer; errors and a missing
		// order are rethrown with their message.
		try {
			long woID = pdWorkOrder.findWOByNumberAndBusinessUnit(woNr, businessUnitID);
			if (woID <= 0) {
				errMsg = res.getString("msgWorkOrderNotFound");
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);
			}
			wo = new WorkOrder(woID);
			pdWorkOrder.loadDetailsForIssue(wo);
			if (wo.getCustomer() != null) 
				pdCustomer.loadInfo(wo.getCustomer());
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			wo = null;			
			errMsg = e.getMessage();			
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg, e);
		}
		
		// Only orders whose status code is 10, 20 or 25 are accepted; the message adds the status
		// description.
		if (!wo.getStatus().getCode().equals("10") 
		&&  !wo.getStatus().getCode().equals("20")
		&&  !wo.getStatus().getCode().equals("25")) {
			errMsg = res.getString("msgWorkOrderStatus") + " " + getDesc(wo.getStatus());
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
		
		// For customer-owned lines the file's customer must be valid, related and the same as the
		// order's customer.
		if (!laundryOwned) {
			Customer cust = null;
			try {
				cust = validateCustomer(customerNrStr, true);
			}
			catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg, e);
			}			
			Customer woCust = wo.getCustomer();
			if (woCust == null
			    || cust == null 
			    || woCust.getID() != cust.getID() ) {
				errMsg = res.getString("msgWrongWoCustomer");
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
		}
		
		WorkOrderLine wol = determineUniqueWorkOrderLine(wo, product, size);
		if (wol == null) {
			errMsg = res.getString("msgProductNotOnWorkOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		
		QualityGrade myNewOrUsedQualityGrade = null;
        try {
            // Highest-priority grade for new or used, non-defect garments; a lookup error is
            // handled like no grade found.
            myNewOrUsedQualityGrade = pdQualityGrade.getQualityGradeForHighPriority(gradeStateNew, false);
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            logger.debug("", ex);
        }
		
        if (myNewOrUsedQualityGrade == null) {
            errMsg = gradeStateNew ? res.getString("msgQualityGradeNew") : res.getString("msgQualityGradeUsed");
            logger.debug(errMsg);
            throw new ImportShuttleProcessException(errMsg);			
        }
        
		// Only the first warning is kept: the stock check runs only when the open-quantity check
		// did not warn. Example: 10 ordered, 2 cancelled and 5 filled leave 3, so issuing 4 warns
		// about the order and skips the stock check.
		String warningMessage = null;			
		logger.debug("quantity=" + quantity + ", wol.getQuantityOrdered()=" + wol.getQuantityOrdered()
					+ ", wol.getQuantityCancelled()=" + wol.getQuantityCancelled()
					+ ", wol.getQuantityFilled()=" + wol.getQuantityFilled());
		
		if (warningMessage == null) // if there was already a warning, do not go on
			if (quantity > (wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled())) {
				warningMessage = res.getString("msgMoreItemsIssuedThanRequested");
			}
		
		
		if (warningMessage == null) // if there was already a warning, do not go on
			if (!isNUQtyEnoughOnStock(wo.getCustomer() != null ? wo.getCustomer().getID() : -1, 
										wol, 
										myNewOrUsedQualityGrade.getPriority(), 
										quantity)) {
				warningMessage = res.getString("msgMoreItemsIssuedThanOnStock");
			}
		
		// sales work order
		if (wo.getOrigin() == 6) {
			// Sales orders return here, before the wearer checks below.
			return validateFieldsAndProcessIssueSales(
									wo, 
									wol, 
									warningMessage, 
									myNewOrUsedQualityGrade, 
									businessUnitID,
									quantity,
									laundryOwned);
		}
		
		// Non-sales issues go to a wearer, so the order must carry a wearer employment.
		if (wo.getWearerEmployment() == null) {
			errMsg = res.getString("msgWoWearerEmploymentForWorkOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		} 
		
		RouteStop routeStop = null;
		WearerEmployment wearerEmployment = wo.getWearerEmployment();
		// The next route stop is looked up only when scanning by route is on and the order has a
		// customer; otherwise route -1 is passed.
		if (scanByRouteSysSetting && wo.getCustomer() != null) {
			routeStop = getNextRouteStopForCustomer(wo.getCustomer().getID(), currentDate, wearerEmployment);
		}
		
		WearerInventory wearerInventory = null;
		try {
			// The wearer's inventory record for the line's product and size is required; lookup
			// errors are logged and handled like not found.
			wearerInventory = garmentService.getWearerInvMinInfoToIssue(
					wearerEmployment.getID(), 
					wol.getProduct().getID(),
					wol.getSizeDefinition().getID());				
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			logger.debug("", e);
		}
		if (wearerInventory == null) {
			errMsg = res.getString("msgNoWearerInventoryFound") + " " + product.getCode() + ", " + size.getCode();
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}
		
		List<Object> queue = null;
		try {
			long ldeliveryDate = ABSDateUtils.fromDateToLong(currentDate);
			SubstituteProduct substProduct = null;
			SubstituteSize substSize = null;
			List<StockReservationPerGrade> reservations = null;
			long lFlagStartDate  = ABSDateUtils.fromDateToLong(currentDate);
			ReasonCode rc = wo.getReasonCode();
            // The order's reason code is loaded because its inventory trigger decides
            // free-of-charge and sold below.
            pdReasonCode.loadInfo(rc);
            logger.debug("ReasonCode=" + rc.getID() + ", code=" + rc.getCode() 
            			+ ", rc.getInventoryTrigger()=" + rc.getInventoryTrigger());
            // From here the order's customer is dereferenced, so the non-sales issue path needs a
            // work order with a customer.
            pdCustomer.loadInfo(wo.getCustomer());
            // Price list entry valid on the current date; null when none exists or the lookup
            // fails.
            ProductListPerCustomer productListPerCustomer = determinePLPC(wo.getCustomer().getID(),
					                    wol.getProduct().getID(),
					                    wol.getSizeDefinition().getID(),
					                    wol.getFinishingMethod().getID(),
					                    currentDate);
            logger.debug(" productListPerCustomer=" + (productListPerCustomer == null ? "-1" 
            						: productListPerCustomer.getID() + ", BillingMethod=" + productListPerCustomer.getBillingMethod()
            						+ ", AutomaticSales=" + productListPerCustomer.isAutomaticSales()));
			// Inventory trigger 5 sets itemFreeOfCharge; trigger 9 or automatic sales on the price
			// list entry sets itemWillBeSold; billing method 5 sets issueAsLeaseItem.
			boolean itemFreeOfCharge = rc.getInventoryTrigger() == 5;
			boolean itemWillBeSold = (rc != null && rc.getInventoryTrigger() == 9) 
										|| (productListPerCustomer != null && productListPerCustomer.isAutomaticSales());
			boolean issueAsLeaseItem = productListPerCustomer != null 
					&& productListPerCustomer.getBillingMethod() == 5; 
	
	        double replacementPrice = 0;
	        // Price type 3 of the entry becomes the replacement price; determinePLPC fills that
	        // price in for billing method 5, and without a price list entry the value stays 0.
	        if (productListPerCustomer != null) {
				logger.debug("determine replacement price");            
	            GenericPrice genericPrice = productListPerCustomer.getCurrentPrice(3);
	            if (genericPrice != null) {
	                replacementPrice = genericPrice.getPrice();
					logger.debug("replacementPrice=" + replacementPrice);            	
	            }
	        }
			
			// Full rent starts at getDefaultStartDateRent and runs to the maximum date, unless the
			// entry has a residual value scheme and DEFAULTSTARTRENT is not 2 or 3; then it ends
			// the scheme's calculation weeks after the start, for example 52 weeks after it for a
			// 52-week scheme.
			int startRentFrom = defaultStartRentSysSetting;
			long lstartDateFullRent = ABSDateUtils.fromDateToLong(getDefaultStartDateRent(wo, wol));
			long lendDateFullRent = ABSDateUtils.fromDateToLong(ABSDateUtils.getABSMaxDate());
			if (productListPerCustomer != null 
					&& productListPerCustomer.getResidualValueScheme() != null
					&& defaultStartRentSysSetting != 2
					&& defaultStartRentSysSetting != 3)
				lendDateFullRent = ABSDateUtils.fromDateToLong(ABSDateUtils.getDatePlusWeeks(ABSDateUtils.fromLongToDate(lstartDateFullRent),
																			productListPerCustomer.getResidualValueScheme().getCalculationWeeks()));
			// Items are booked as out-scanned deliveries unless stockroom delivery is on.
			boolean outscanDelivery = !stockDeliverySysSetting;
			LabelLayout codeLabelLayout = null;
			LabelLayout nameLabelLayout = null;
	
	        SelectionCriteria sc = new SelectionCriteria();
	        sc.addCondition("workstation", 1, session.getWorkstation().getID(), 9);           
	
			boolean isPrinterDefinedPerWorkStation = false;
			try {
				isPrinterDefinedPerWorkStation = pdLabelPrinter.isAnyLabelPrinterDefined(sc);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				isPrinterDefinedPerWorkStation = false;
				logger.debug("", ex);
			}
	        // With a printer at the workstation, the wearer function's layouts are preferred and
	        // the customer's fill whichever is missing; without a printer both stay null and -1 is
	        // passed.
	        if (isPrinterDefinedPerWorkStation) {
				if (wearerEmployment.getWearerFunction() != null) {
					codeLabelLayout = wearerEmployment.getWearerFunction().getCodeLabelLayout();
					nameLabelLayout = wearerEmployment.getWearerFunction().getNameLabelLayout();
				}
				if (codeLabelLayout == null)
					codeLabelLayout = wo.getCustomer().getCodeLabelLayout();
				if (nameLabelLayout == null)
					nameLabelLayout = wo.getCustomer().getNameLabelLayout();
	        }
	
	        
	        // stock type per item: 1 = stock, 2 = customer related, 3 = customer owned
	        ArrayList stockType = new ArrayList();
	        // One entry per item; quantity 3 on a customer-owned line gives [3, 3, 3].
	        // Laundry-owned lines give 2 when the price list entry is customer related, otherwise
	        // 1.
	        for (int i = 0; i < quantity; i++) {
	            int stockTypeInt = 1;
	            if (!laundryOwned)
	                stockTypeInt = 3;
	            else if (productListPerCustomer != null 
	            		&& productListPerCustomer.isCustomerRelated())
	                stockTypeInt = 2;
	            stockType.add(Integer.valueOf(stockTypeInt));    
	        }  
	        
	        // Decided from the customer's related setting, the price list entry and whether the
	        // item is sold; see isCustomerRelated.
	        boolean custRelated = isCustomerRelated(
	                    wo.getCustomer(),
							productListPerCustomer, 
	                    itemWillBeSold);
	
	        StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
	        if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");			
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
	        // Reservations come from the highest-priority stockroom, with the same owner and
	        // customer rules as the sales path.
	        reservations = getStockReservationsForIssue(stockRoom.getID(), 
	        											wol.getProduct().getID(), 
	                                                    wol.getSizeDefinition().getID(), 
	                                                    !laundryOwned, 
	                                                    !laundryOwned, 
	                                                    laundryOwned ? -1 : wo.getCustomer().getID(), 
	                                                    myNewOrUsedQualityGrade.getPriority(), 
	                                                    -1, 
	                                                    false, 
	                                                    wol.getID(), 
	                                                    quantity);
	        
	        
			logger.debug("call issueNonPoolItemFromStockWO:"
					+ "\r\nldeliveryDate=" + ldeliveryDate
					+ "\r\nrouteID=" + (routeStop != null ? routeStop.getRoute().getID() : -1) 
					+ "\r\nwearerInventory=" + wearerInventory.getID()
					+ "\r\nwolID=" + wol.getID()
					+ ", woID=" + wo.getID()
					+ "\r\nwearerEmployment=" + wearerEmployment.getID()
					+ "\r\nbusinessUnitID=" + businessUnitID
					+ "\r\nwol.isCodeUniquely()=" + wol.isCodeUniquely()
					+ "\r\nwo.getReasonCode().getID()=" + wo.getReasonCode().getID()
					+ "\r\nwol.getRequestedGrade().getID()=" + wol.getRequestedGrade().getID()
					+ "\r\nmyNewOrUsedQualityGrade=" + myNewOrUsedQualityGrade.getID() + ", code=" + myNewOrUsedQualityGrade.getCode()
					+ "\r\nstartRentFrom=" + startRentFrom
					+ ", lstartDateFullRent=" + lstartDateFullRent
					+ ", lendDateFullRent=" + lendDateFullRent
					+ "\r\nlFlagStartDate=" + lFlagStartDate
					+ ", itemFreeOfCharge=" + itemFreeOfCharge
					+ ", itemWillBeSold=" + itemWillBeSold
					+ ", custRelated=" + custRelated
					+ "\r\noutscanDelivery=" + outscanDelivery
					+ ", stockType=" + stockType
					+ "\r\nquantity=" + quantity
					+ "\r\ncodeLabelLayout=" + (codeLabelLayout == null ? "-1" : codeLabelLayout.getID() + ", code=" + codeLabelLayout.getCode())
					+ "\r\nnameLabelLayout=" + (nameLabelLayout == null ? "-1" : nameLabelLayout.getID() + ", code=" + nameLabelLayout.getCode())
					+ "\r\nissueAsLeaseItem=" + issueAsLeaseItem
					+ ", replacementPrice=" + replacementPrice
					+ "\r\nreservations=" + reservations);	        			
			queue = scanService.issueNonPoolItemFromStockWO(
					ldeliveryDate,
					routeStop != null ? routeStop.getRoute().getID() : -1, 
					wearerInventory.getID(), 
					wol.getID(), 
					wo.getID(), 
					wearerEmployment.getID(), 
					businessUnitID,
					wol.isCodeUniquely(), 
					wo.getReasonCode().getID(), 
					wol.getRequestedGrade().getID(),
					myNewOrUsedQualityGrade.getID(),
					startRentFrom,
					lstartDateFullRent,
					lendDateFullRent,
					lFlagStartDate,
					itemFreeOfCharge, 
					itemWillBeSold, 
					custRelated,
					outscanDelivery,
					false, 
					stockType,
					null,
					quantity,
					null,
					null,
					codeLabelLayout == null ? -1 : codeLabelLayout.getID(), 
					nameLabelLayout == null ? -1 : nameLabelLayout.getID(),
					false, 
					issueAsLeaseItem,
					replacementPrice,
					false,
					ABSDateUtils.fromDateToLong(null),
					null,
					substProduct,
					substSize,
					reservations,
					false,
					false,
					0,
					-1,
					null,
					0,
					-1,
					-1,
					null,
					null,
					-1,
					false);
		}
		catch (ServerArchipelException ex) {
            // The import exception for a missing stockroom is a ServerArchipelException, so it is
            // also caught here and rethrown with its message.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            logger.debug("", ex);
            throw new ImportShuttleProcessException(ex.getMessage(), ex);
		}		
				
        ImportShuttleDataDTO importShuttleDataDTO = new ImportShuttleDataDTO();
        queue.remove(0); // remove List size
        // Every element left after the first is removed must be a PrintQueue, or the cast below
        // fails.
        List<PrintQueue> queue2 = new ArrayList(queue.size());
        for(Object o: queue) queue2.add((PrintQueue)o);
        importShuttleDataDTO.setPrintQueueList(queue2);
        importShuttleDataDTO.setWarningMessage(warningMessage);
        
        return importShuttleDataDTO;
		
    }
    
    
    /**
     * Spreads the quantity to issue over the mixed reservations returned for stockroom, product,
     * size, owner, customer and grade priority, writing each share into qtyNonUniqueOrdered. It
     * starts at the first row with non-unique stock, serves rows whose stock definition has a
     * positive system user ID first, then tops up the rows in order. It returns only rows with a
     * positive ordered quantity, or null when nothing is to issue, no row has stock or nothing was
     * assigned.
     */
    private List<StockReservationPerGrade> getStockReservationsForIssue(
                long stockRoomID, 
                long productID, 
                long sizeID, 
                boolean customerOwned, 
                boolean customerRelated,
                long customerID,
                int priorityGrade, 
                long unfinishedSizeID, 
                boolean hasAlternativeSize, 
                long workOrderLineID,
                long toIssue) throws ServerArchipelException {
        List<StockReservationPerGrade> data = pdStockReservationPerGrade
                .getMixedStockReservationsPerGrade(
                        stockRoomID, 
                        productID, 
                        sizeID, 
                        customerOwned, 
                        customerRelated,
                        customerID, 
                        priorityGrade, 
                        unfinishedSizeID, 
                        hasAlternativeSize, 
                        workOrderLineID);

        // Index of the first row with non-unique stock; rows before it are skipped in both passes.
        int firstRowToFillIn = 0;
        boolean found = false;
        long stillToIssue = toIssue;
        
        StockReservationPerGrade srg;
        if(stillToIssue > 0 && data != null && !data.isEmpty()) {
            for (Iterator it = data.iterator();it.hasNext() && ! found;) {
                srg = (StockReservationPerGrade)it.next();
                if (srg.getQtyNonUnique() > 0)
                    found = true;
                else
                    firstRowToFillIn++;         
            }
            
            // firstRowToFillIn never exceeds the list size, so found alone decides whether null is
            // returned.
            if (firstRowToFillIn > data.size()
            ||  !found)
                return null;
    
            // Create a result set
            
            // first: rows with a system user
            int crtRowtoFillIn = firstRowToFillIn;
            // First pass: only rows with a positive system user ID get a share, capped by their
            // computed availability, which is never below zero.
            while (stillToIssue > 0 
            && crtRowtoFillIn < data.size()) {
                srg = data.get(crtRowtoFillIn);
                if (srg.getStockDefinitionPerItem().getSystemUserID() > 0) {
                    long available = Math.max(0, srg.getQtyNonUnique() 
                            - srg.getQtyNonUniqueReserved() 
                            + srg.getStockDefinitionPerItem().getSystemUserID());
                    long issued = Math.min((int)stillToIssue, available);                 
                    srg.setQtyNonUniqueOrdered(issued);
                    stillToIssue -= issued;
                }
                crtRowtoFillIn += 1;
            }
    
            // second: take rested items
            crtRowtoFillIn = firstRowToFillIn;
            // Second pass: walks the same rows again from firstRowToFillIn and tops up with
            // whatever is still to issue. A row already filled in the first pass keeps its
            // ordered quantity and is topped up from its remaining availability.
            while (stillToIssue > 0 
            && crtRowtoFillIn < data.size()) {
                srg = data.get(crtRowtoFillIn);
                long alreadyOrdered = srg.getStockDefinitionPerItem().getSystemUserID() > 0 ? srg.getQtyNonUniqueOrdered() : 0;
                long available = Math.max(0, srg.getQtyNonUnique() 
                            - srg.getQtyNonUniqueReserved() 
                            + srg.getStockDefinitionPerItem().getSystemUserID()
                            - alreadyOrdered);
                long issued = Math.min((int)stillToIssue, available);
                srg.setQtyNonUniqueOrdered(alreadyOrdered + issued);
                stillToIssue -= issued;
                crtRowtoFillIn += 1;
            }
            
            // Rows left at zero are dropped, and an empty result becomes null so callers see a
            // single no-reservation value.
            ArrayList orderedReservations = new ArrayList();
            for(Iterator it = data.iterator(); it.hasNext();) {
                srg = (StockReservationPerGrade)it.next();
                if(srg.getQtyNonUniqueOrdered() > 0)
                    orderedReservations.add(srg);
            }
            if (orderedReservations != null && orderedReservations.isEmpty())
                orderedReservations = null;
                
            return orderedReservations;                
        }
        else 
            return null;    
    }        

	
	/**
	 * Finds the customer's price list entry for product, size, finishing method and date. For
	 * billing method 5 it stores price type 3 from PricesPDHelper on the entry, and it loads the
	 * residual value scheme when present, as the issue reads both. Any error is logged and yields
	 * null, which the issue handles like no price list entry.
	 */
	private ProductListPerCustomer determinePLPC(long customerID,
			long productID,
			long sizeID,
			long finMethID,
			Date date) {
		ProductListPerCustomer plpc = null;
		logger.debug("determinePLPC for cust/prod/size/finMeth/date" + customerID + "/" + productID + "/" + sizeID + "/" + finMethID + "/" + date);
		try {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeID, finMethID);
			
			// lease items: load the replacement price
			if (plpc != null && plpc.getBillingMethod() == 5)
				plpc.setCurrentPrice(3, 
						Main.getBean(PricesPDHelper.class).findPrice(3,
												plpc, 
												date,
												false));
			if (plpc != null && plpc.getResidualValueScheme() != null)
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			logger.debug("", ex);
			plpc = null;
		}
		return plpc;
	}

	
    /**
     * Returns false without a customer or price list entry. For a customer whose related value is
     * 0 the result is whether the item is sold; otherwise it is true for sold items or billing
     * method 5, and else the entry's own customer-related flag.
     */
    protected boolean isCustomerRelated(
            Customer customer, 
            ProductListPerCustomer productListPerCustomer,
            boolean itemWillBeSold) {
        if (customer == null || productListPerCustomer == null)
            return false;
         
        if (customer.getCustomerRelated() == 0)
            return itemWillBeSold;
        
        if (itemWillBeSold || productListPerCustomer.getBillingMethod() == 5)
            return true;
        
        return productListPerCustomer.isCustomerRelated();
    }	
	
    
    /**
     * Asks DeliverySchemeProcedures for the next route stop from the date, first for the wearer's
     * delivery point and then with -2 in its place when none is found. Any exception, including
     * one while reading the wearer's department or delivery point, gives null, and the issue then
     * passes route -1.
     */
    private RouteStop getNextRouteStopForCustomer(long customerID, Date date, WearerEmployment wearerEmployment) {
    	RouteStop rs = null;
		try {
			logger.debug("getNextRouteStopForCustomer: customerID=" + customerID
							+ ", wearerEmployment=" + (wearerEmployment == null ? "-1" : wearerEmployment.getID() + "/" + wearerEmployment.getSequenceNumber())); 
			long departmentID = -1;
			long deliveryPointID = -1;
			if (wearerEmployment != null) {
				departmentID = wearerEmployment.getDistributionPoint().getDepartment().getID();
				deliveryPointID = wearerEmployment.getDeliveryPoint().getID();
				logger.debug("departmentID=" + departmentID + ", deliveryPointID=" + deliveryPointID);
			}
			DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);			
			rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, -1, 2, true, deliveryPointID);
			if (rs==null)
					rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, -1, 2, true, -2);
			deliverySchemesProcedures = null;			
		} catch (Exception e) {
			return null;
		} 
    	return rs;
    }
    
    
    /**
     * True when non-unique stock for the line's product and size, the customer and the grade
     * priority covers the quantity; stock 6 covers 6 but not 7. On error it returns false, which
     * only produces a warning.
     */
    private boolean isNUQtyEnoughOnStock(long customerID, WorkOrderLine wol, int priority, int quantity) {
    	boolean ok = false;
    	long stockQty = 0;
    	try {
            stockQty = pdStockReservationPerGrade.getNUQuantityOnStock(
            		wol.getProduct().getID(), 
            		wol.getSizeDefinition().getID(), 
            		customerID, 
            		priority, 
            		-1, 
            		false,
            		-1);
            ok = stockQty >= quantity;  
    	} catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            logger.debug("", e);
    	}
    	
    	return ok;
    }
    
    
    /**
     * Picks the full-rent start date from DEFAULTSTARTRENT and DETERMINESTARTRENT. Values 1, 4 and
     * 5 give today. Otherwise, when DETERMINESTARTRENT is 0 or the order has no start date, the
     * line's start date is used if set, else null; when the order has one, values 2 and 3 give
     * today and other values the order's date.
     */
    private Date getDefaultStartDateRent(WorkOrder wo, WorkOrderLine wol) {
        if (defaultStartRentSysSetting == 1
        || defaultStartRentSysSetting == 4
        || defaultStartRentSysSetting == 5)
            return Date.valueOf(LocalDate.now());

        if (wo == null) 
            return null;
        
        if (determineStartRentSysSetting == 0 || wo.getStartRentDate() == null) {
            if (wol != null && wol.getStartRentDate() != null)
                return wol.getStartRentDate();
            if (defaultStartRentSysSetting == 1)
                return Date.valueOf(LocalDate.now());
            else
                return null;
        }
        else {
            if (defaultStartRentSysSetting == 2
            || defaultStartRentSysSetting == 3)
                return Date.valueOf(LocalDate.now());
            else
                return wo.getStartRentDate();
        }
    }
      	

	/**
	 * Finds the single order line for product and size. It returns null for an order without lines
	 * and throws when more than one line matches both, when the product is absent, or when it
	 * appears only in other sizes. The loop stops once three product-and-size matches are
	 * collected, enough to show duplicates.
	 */
	private PurchaseOrderLine determineUniquePurchaseOrderLine(PurchaseOrderHeader po, Product p, 
 						SizeDefinition s) throws ImportShuttleProcessException {
		String errMsg = null;
		PurchaseOrderLine pol = null;
		if (po.getAllPurchaseOrderLines() == null
		     || po.getAllPurchaseOrderLines().isEmpty())
			return null;
		
		ArrayList productLines = new ArrayList();
		ArrayList productAndSizeLines = new ArrayList();

		for (Iterator it = po.getAllPurchaseOrderLines().iterator();it.hasNext() && productAndSizeLines.size() <= 2;) {
			// we check *extra* rows: if after 2, there are more rows
			pol = (PurchaseOrderLine)it.next();
			if (pol.getProduct().getID() == p.getID()) {
				productLines.add(pol);
				if (pol.getSizeDefinition().getID() == s.getID())
					productAndSizeLines.add(pol);
			}
		}
		
		// The duplicate check comes first, so two matching lines fail with that message although
		// the product is on the order.
		if (productAndSizeLines.size() > 1) {
			errMsg = res.getString("msgMorePurchaseOrderLinesFound");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		
		if (productLines.isEmpty()) {
			errMsg = res.getString("msgProductNotOnPurchaseOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		
		if (productAndSizeLines.isEmpty()) {
			errMsg = res.getString("msgProductAndSizeNotOnPurchaseOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		pol = (PurchaseOrderLine)productAndSizeLines.get(0); 
		
		return pol;
	}
	
	
	/**
	 * Finds the single work order line for product and size with the same rules as for purchase
	 * orders: null without lines, exceptions for duplicates, a missing product or a missing size,
	 * and the loop stops after three matches.
	 */
	private WorkOrderLine determineUniqueWorkOrderLine(WorkOrder wo, Product p, 
													SizeDefinition s) throws ImportShuttleProcessException {
		String errMsg = null;
		WorkOrderLine wol = null;
		if (wo.getAllWorkOrderLines() == null
		     || wo.getAllWorkOrderLines().isEmpty())
			return null;
		
		ArrayList productLines = new ArrayList();
		ArrayList productAndSizeLines = new ArrayList();

		for (Iterator it = wo.getAllWorkOrderLines().iterator();it.hasNext() && productAndSizeLines.size() <= 2;) {
			// we check *extra* rows: if after 2, there are more rows
			wol = (WorkOrderLine)it.next();
			if (wol.getProduct().getID() == p.getID()) {
				productLines.add(wol);
				if (wol.getSizeDefinition().getID() == s.getID())
					productAndSizeLines.add(wol);
			}
		}
		
		// The duplicate check comes first, so two matching lines fail with that message although
		// the product is on the order.
		if (productAndSizeLines.size() > 1) {
			errMsg = res.getString("msgMoreWorkOrderLinesFound");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		
		if (productLines.isEmpty()) {
			errMsg = res.getString("msgProductNotOnWorkOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		
		if (productAndSizeLines.isEmpty()) {
			errMsg = res.getString("msgProductAndSizeNotOnWorkOrder");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);			
		}
		wol = (WorkOrderLine)productAndSizeLines.get(0); 
		
		return wol;
	}
        
	
	/**
	 * Parses the customer number, finds the ID through the customer number column and loads the
	 * customer. Parse errors, lookup errors and unknown numbers all fail; with
	 * checkRelatedCustomer set, a customer whose related value is not 1 fails too. Every caller in
	 * this class passes true.
	 */
	private Customer validateCustomer(String customerNrStr, boolean checkRelatedCustomer) throws ImportShuttleProcessException {
		Customer cust = null;
		String errMsg = null;
		long custId;
		long custNr = 0;
		try {
			custNr = Long.parseLong(customerNrStr);
		}
		catch (Exception e) {
			custNr = 0;
			errMsg = res.getString("Customer") + ": " + res.getString("msgInvalidChar") + " " + customerNrStr;
			logger.debug(errMsg, e);
			throw new ImportShuttleProcessException(errMsg, e);			
		}
		try {
			custId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(custNr));
			// Only an ID above zero builds a customer; anything else leaves it null for the
			// not-found message below.
			if (custId > 0) {
				cust = new Customer(custId);
				cust.setNumber(custNr);
				pdCustomer.loadInfo(cust);
			}
		}
		catch (Exception e) { 
			// Lookup errors are only logged here; the null customer below then produces the
			// not-found message.
			custId = -1;
			logger.debug("", e);
		}
		
		if (cust == null) {
			errMsg = res.getString("msgCustNotFound");
			logger.debug(errMsg);
			throw new ImportShuttleProcessException(errMsg);
		}		
		if (checkRelatedCustomer) {
			if (cust.getCustomerRelated() != 1) {
				errMsg = res.getString("msgCustNotRelated");
				logger.debug(errMsg);
				throw new ImportShuttleProcessException(errMsg);				
			}
		}
		return cust;
	}
	
	
	/**
	 * Looks the code up in the size code column and, when that gives -1 or fails, in the legacy
	 * size code column. Only an ID above zero yields a size, built here from the ID alone.
	 */
	private SizeDefinition findSizeByCode(String code) {
		SizeDefinition s = null;
		long id = -1;
		try {
			id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", code);
		}
		catch (Exception e) { 
			id = -1;
			logger.debug("", e);
		}
		// Only exactly -1 triggers the legacy lookup; a 0 from the first lookup skips it and
		// yields null.
		if (id == -1) {
			try {
				id = HelperService.getIDByCode("SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", code);
			}
			catch (Exception e) { 
				id = -1;
				logger.debug("", e);
			}
		}
		if (id > 0) {
			s = new SizeDefinition(id);
		}
		
		return s;
	}

	
	/**
	 * Looks the code up in the product code column and, when that gives -1 or fails, in the legacy
	 * product code column. Only an ID above zero yields a product, built here from the ID alone.
	 */
	private Product findProductByCode(String code) {
		Product p = null;
		long id = -1;
		try {
			id = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", code);
		}
		catch (Exception e) { 
			id = -1;
			logger.debug("", e);
		}
		// Only exactly -1 triggers the legacy lookup; a 0 from the first lookup skips it and
		// yields null.
		if (id == -1) {
			try {
				id = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", code);
			}
			catch (Exception e) { 
				id = -1;
				logger.debug("", e);
			}
		}
		if (id > 0) {
			p = new Product(id);
		}
		
		return p;
	}

	
	/**
	 * Returns the trimmed description in the session language, or an empty string when there is
	 * none; used to name a refused status in messages.
	 */
	private String getDesc(PersistentObjectDesc obj) {		
		String desc = "";
		if(obj.getDescription(session.getCurrentLanguage()) != null)
			desc = obj.getDescription(session.getCurrentLanguage()).getDescription();
		
		if (desc == null)
			desc = "";

		return desc.trim();
	}
	
    /**
     * Returns null unless PRINTLABELRECEIVEONSTOCK is 1 or 2, then the receive-on-stock layout
     * looked up with -1; lookup errors give null, so receipts go ahead without a layout.
     */
    private LabelLayout getLabelLayoutReceiveOnStock() {
        if (printLabelsReceiveOnStockSysSetting <= 0 || printLabelsReceiveOnStockSysSetting > 2)
            return null;
        
        LabelLayout ll = null;
        try {
            ll = pdLabelLayout.getLabelLayoutForReceiveOnStock(-1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            logger.debug("", e);
            ll = null;
        }
        return ll;
    }
	
    /**
     * Builds the filter for counted quantity rows of one stockroom, product, size and grade. The
     * customer and owned conditions are added only for a customer-owned line with a positive
     * customer ID; otherwise a customer condition without a value is added instead.
     */
    private SelectionCriteria createSelectionCriteriaForStockQuantities(long stockRoomID, long productID, 
            long sizeID, long gradeID, long customerID, boolean customerOwned) {
        SelectionCriteria newSC = new SelectionCriteria();
        newSC.addCondition("stockRoom", 1, stockRoomID, 
            9);
        newSC.addCondition("qtyCounted", 14, null, 
            9);
        newSC.addCondition("differencesOnStock", 14, null, 
            9);
        newSC.addCondition("product", 1, productID, 
            9);
        newSC.addCondition("sizeDefinition", 1, sizeID, 
            9);
        newSC.addCondition("Grade Code", 1, gradeID, 
            9);
        if (customerOwned && customerID > 0) {
            newSC.addCondition("customer", 1, customerID, 
                9);
            newSC.addCondition("customerOwned", 1, "Y", 
                9);
        }
        else {
            newSC.addCondition("customer", 13, null, 
                9);
        }
    
        return newSC;
    }
	
	/**
	 * Builds the location filter for receipts: normal or overflow locations, stockroom, product
	 * with its code and volume units, size, related customer, ownership and the allowed grade
	 * letter. Returns null when stockroom, product, grade or size is null.
	 */
	private SelectionCriteria createSelectionCriteriaForStockRoomLocations(
            StockRoom stockRoom,
            Product product,
            SizeDefinition sizeDefinition,
            QualityGrade qualityGrade,
            Customer customerRelated,
            boolean customerOwned,
            boolean overflowLocations) {
        SelectionCriteria sc = new SelectionCriteria();
        
        if (stockRoom == null
        || product == null
        || qualityGrade == null
        || sizeDefinition == null)
            return null;

        sc.addCondition("standardVSOverflow", 1, overflowLocations, 
        9);

        sc.addCondition("stockRoomID", 1, stockRoom.getID(), 
        9);

        // The volume-check condition carries no value and is added only for stockrooms that check
        // volume.
        if(stockRoom.isVolumeCheck())
            sc.addCondition("volumeCheck", 1, null, 
            9);
            
        sc.addCondition("productID", 1, product.getID(), 
        9);
        sc.addCondition("productCode", 1, product.getCode(), 
        9);
        sc.addCondition("productVolumeUnits", 1, product.getVolumeUnits(), 
        9);
        sc.addCondition("sizeDefinitionID", 1, sizeDefinition.getID(), 
        9);

        if (customerRelated != null)
            sc.addCondition("customerRelatedID", 1, customerRelated.getID(), 
                9);

        sc.addCondition("customerOwned", 1, customerOwned, 
            9);
            
        // D = defect, N = new, U = used
        String gradeAllowed;
        // The defect test comes before the new or used test, so a grade that is both defect and
        // new gives D.
        if (qualityGrade.isDefectItem())
            gradeAllowed = "D";
        else
            gradeAllowed = qualityGrade.isNewGarment() ? "N" : "U";
        sc.addCondition("gradeAllowed", 1, gradeAllowed, 
        9);       
        
        return sc;
    }
    
	
    /**
     * Location volume minus the volume in use; 100 with 64 used gives 36. Errors give 0 and a
     * negative result is possible, and in both cases the receipt places no items on that location.
     */
    private long getEmptyVolumeAvailable(StockRoomLocation srl) {
        try {
            long usedVolume = pdStockRoomLocation.getUsedVolume(srl.getID(), true);
            return srl.getVolume() - usedVolume;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            logger.debug("", e);
        }
        return 0;
    }
    
    /**
     * True when the advanced purchasing module is present; checked without a plant, unlike the
     * transfer-stock module.
     */
    private boolean hasAdvancedPurchasing() {
        return (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) ? true : false;
    }    

}
