/*
 * Processes one packing note so that it ends in the processed status "30". The main process
 * overload locks the note, then fixes its route and prices. It then works through each line in
 * turn: delivery history, stock movements, sold quantity, shortage and over-delivery variations,
 * rental quantity adjustments and on-site inventory. Container weighing, garment dispenser, unique
 * item and bundle updates and overuse checks follow, and the note is stored. initialize must run
 * before any processing, and postConstruct does this, because module flags and plant settings are
 * cached in fields that every step reads. processOverview updates a note header and then runs the
 * same flow, while processBulk handles a bulk note and its generated notes separately.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.message.Message;
import obvatia.bl.message.MessageService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.GenericWashPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDOveruseHistory;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLineNonConf;
import obvatia.dal.delivery.PDPackingNoteStockTransaction;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.delivery.DTODeliveredAmountPerStatusCode;
import obvatia.dto.delivery.DeliveryHistoryPackingNoteLineContentsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Instances of this class can be used to process a packing note.
 */
@Service
@Scope("prototype")
public class PackingNoteProcessor implements MethodObject {
	
	/**
	 * Keys for the PropertiesChecked passed to the main process overload; this one is read with
	 * default false and handed to the route control status update, and the two convenience
	 * overloads never set it.
	 */
	public static final String PARAMETER_THROW_RC_LOCKED_EXCEPTION = "throwRCLockedException";
	public static final String PARAMETER_UPDATE_EMAIL_STATUS = "updateEmailStatus";
	/**
	 * Read once per line by updateOnSiteInventoryAdjustment; it only matters for notes of origin
	 * 3, where it must be true together with the RECORDONSITEINVENTORY setting.
	 */
	public static final String PARAMETER_ON_SITE_INVENTORY = "onSiteInventory";
	/**
	 * Read once in process; it changes price selection, suppresses shortage amounts in delivery
	 * history and makes on-site inventory adjustments use type 3 instead of 2.
	 */
	public static final String PARAMETER_CORRECTION_TICKET = "correctionTicket";

	private DeliveryService deliveryService;
	private StockRoomService stockRoomService;

	/**
	 * Data-access helpers, one per table or entity group; the methods below call them directly and
	 * hold no other persistence state.
	 */
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNoteLineNonConf pdPackingNoteLineNonConf;
	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDDeliveryVariations pdDeliveryVariations;
	private PDDeliveryHistory pdDeliveryHistory;

	private PDWeighingHistory pdWeighingHistory;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDRoute pdRoute;
	private PDRouteControl pdRouteControl;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDStandardDelivery pdStandardDelivery;
	private PDProduct pdProduct;
	private PDProductGroup pdProductGroup;
	private PDCustomer pdCustomer;
	private PDDeliveryScan pdDeliveryScan;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private PDCountry pdCountry;
	private PDTaxGroup pdTaxGroup;
	private PDPackContents pdPackContents;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDStockQuantity pdStockQuantity;
	private PDReasonCode pdReasonCode;
	private PDStockTransaction pdStockTransaction;
	private PDPackingNoteStockTransaction pdPackingNoteStockTransaction;
	private PDBagTag pdBagTag;
	private PDWorkstation pdWorkstation;
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private PDGarmentDispenser pdGarmentDispenser;
	private PDGDTransaction pdGDTransaction;
	private PDDeliveryNoteRemark pdDeliveryNoteRemark;
	private PDPlant pdPlant;
	private PDUniqueBundle pdUniqueBundle;
	/**
	 * Used only when both the TRADE and FACILITYSERVICE modules are active and the note qualifies;
	 * see processPnForFacilityService.
	 */
	private FacilityServicePNProcessor facilityServicesProcessor;
	
	private PDUniqueORPack pdUniqueORPack;
	private PDOveruseHistory pdOveruseHistory;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDEmployee pdEmployee;
	private PDContainer pdContainer;
	private PDContainerScan pdContainerScan;
	
	/**
	 * Resolves status and stay IDs from their codes and the session locale, e.g. the processed
	 * status "30" for notes.
	 */
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private CustomerService customerService;
	private PDPlantDepartment pdPlantDepartment;
	private MessageService messageService;
	private PDWeighingCategory pdWeighingCategory;

	/**
	 * Resource bundle in the session language; every user message in an exception thrown here is
	 * read from it.
	 */
	private ABSResourceBundle res;
	/**
	 * Set from the MAG module; without it no stock room is chosen and no stock is picked for
	 * delivered lines.
	 */
	private boolean useStockModule;
	private boolean usePointOfSale;
	/**
	 * Plant setting TAXDEFINITION; together with point of sale and the customer's prices-on-note
	 * flag, the value "EU" switches on price and tax calculation.
	 */
	private String taxdefinition;
	/**
	 * Captured once when the instance is constructed; plant, language, locale, business unit and
	 * workstation are read from this object for the whole life of the processor.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	/**
	 * Only affects whether a sales-order note is shown on the invoice appendix.
	 */
	private boolean fromBatchDeliveryNote;
	/**
	 * True only when initialize receives the exact dialog code literal; it routes new delivery
	 * variations to the workstation's plant department and makes shortage and over-delivery
	 * creation depend on the SCANSANDCOUNTS settings.
	 */
	private boolean startedFromScansAndCounts; 
	/**
	 * Code from the REASONCODEFORPACKINGNOTE setting; process falls back to the delivery note
	 * reason code when no reason code has this code.
	 */
	private String reasonCodeForPackingNote;
	private boolean hasSortingSupport;
	/**
	 * FORCEPICKINGFROMSTOCK; when it equals 1, manageStockForPackingNoteLine moves no stock for
	 * any line.
	 */
	int settingForcePickingFromStock;
	/**
	 * Changes how delivery variations of origin 3 are consumed, whether outstanding loans offset
	 * shortages, and the sort order of variations.
	 */
	private boolean hasRelatedLoanBilling;
	/**
	 * Combined with a product list per distribution point whose adjustCircInventory is 1, it
	 * suppresses shortage variations for that line and forces a full load of that product list.
	 */
	private boolean hasFixedDeliveryAdjustCirc;
	/**
	 * RENTBUSINESSUNIT; any nonzero value makes each rental quantity adjustment also update the
	 * rent business unit from the product list per customer.
	 */
	private int rentBusinessUnitSystemSetting;
	/**
	 * Chooses which container scan path createContainerScans takes.
	 */
	private boolean hasExchangeCarts;
	/**
	 * When set, stock is not picked again for a line that already has a packing note stock
	 * transaction.
	 */
	private boolean hasBulkPackingAssistantModule;
	
	/**
	 * Runs initialize with no batch flag and no dialog code so a new instance is usable at once; a
	 * later call to initialize re-reads every setting and replaces both flags.
	 */
	@PostConstruct
	public void postConstruct() throws ServerArchipelException {
		this.initialize(false, null);
	}

	/**
	 * Each plant setting is read in its own try block, so one unreadable setting is passed to the
	 * exception handler and the others still load; module flags are read without such protection.
	 * A null dialog code yields false for the scans-and-counts flag.
	 */
	public void initialize(boolean fromBatchDeliveryNote, String dialogCode) throws ServerArchipelException {
		this.fromBatchDeliveryNote = fromBatchDeliveryNote;		
		this.startedFromScansAndCounts = "ComplenenessCheckScansAndCounts".equals(dialogCode);
		this.useStockModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
		hasBulkPackingAssistantModule = systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);		
		this.res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		usePointOfSale = systemSettingsAndModulesMgr.hasModule(ABSModules.POINTOFSALE);
		hasSortingSupport = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);
		// Reset before the read so that, on re-initialization, a failed read leaves the default
		// rather than the value from an earlier call.
		this.taxdefinition = "";
	    try {
	    	taxdefinition = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), 
		               "TAXDEFINITION");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}  
    
	    // Reset for the same reason as taxdefinition: a failed read must not keep a previous
	    // value.
	    this.reasonCodeForPackingNote = "";
	    try {
	    	reasonCodeForPackingNote = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), 
		               "REASONCODEFORPACKINGNOTE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
	    
	    // This field is not reset first, so after a failed read it keeps its previous value, which
	    // is 0 on the first call.
	    try {
	    	settingForcePickingFromStock = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
	    
	    hasRelatedLoanBilling =systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING); 
	    hasFixedDeliveryAdjustCirc = systemSettingsAndModulesMgr.hasModule(ABSModules.FIXEDDELIVERYADJUSTCIRC);
	    // Reset to 0 so that a failed read means no rent business unit update.
	    this.rentBusinessUnitSystemSetting = 0;
	    
			try {
				rentBusinessUnitSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RENTBUSINESSUNIT");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "RENTBUSINESSUNIT error Reading systemsetting");
			}
	    this.hasExchangeCarts  = systemSettingsAndModulesMgr.hasModule(ABSModules.EXCHANGECARTS);	
	}

	/**
	 * Convenience entry without progress reporting; it passes no outscan sort batch variations,
	 * and the route control lock flag stays false.
	 */
	public PackingNote process(long packingNoteID, Plant plant, boolean correctionTicket, boolean onSiteInventory)
			throws ServerArchipelException {
		PropertiesChecked processingParameters = new PropertiesChecked(null);
		
		processingParameters.setBooleanProperty(PARAMETER_CORRECTION_TICKET, correctionTicket);
		processingParameters.setBooleanProperty(PARAMETER_ON_SITE_INVENTORY, onSiteInventory);
		

		return this.process(null, packingNoteID, plant, null, processingParameters);
	}

	/**
	 * Same as the overload above, but progress messages go to proxyPL, which may be null.
	 */
	public PackingNote process(ProxyCallbackProgressListenerWithLogger proxyPL, long packingNoteID, Plant plant,
			boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
		PropertiesChecked processingParameters = new PropertiesChecked(null);
		
		processingParameters.setBooleanProperty(PARAMETER_CORRECTION_TICKET, correctionTicket);
		processingParameters.setBooleanProperty(PARAMETER_ON_SITE_INVENTORY, onSiteInventory);
		

		return this.process(proxyPL, packingNoteID, plant, null, processingParameters);
	}

	/**
	 * Main processing flow. The order matters: the note is locked first, the route may move the
	 * delivery date before anything date-based runs, prices are set before lines are stored, and
	 * the note is persisted before the steps that follow it. Any ServerArchipelException from a
	 * required price, weighing price or email setting aborts the run. The returned note carries
	 * status "30" and the calculated totals.
	 */
	public PackingNote process(ProxyCallbackProgressListenerWithLogger proxyPL, long packingNoteID, Plant plant,
			List<DeliveryVariations> deliveryVariationsFromOSB, PropertiesChecked processingParameters) throws ServerArchipelException {
		// Resolved before processing starts; it is -1 when the session has no workstation or the
		// lookup fails, and that value makes every new variation fall back to the note's own plant
		// department.
		long workstationPlantDepartmentId = getWorkstationPlantDepartment();
		// Throws before any change is made when the note cannot be locked, so a note being
		// processed elsewhere is left untouched.
		PackingNote pn = getAndLockPnForProcess(packingNoteID);
		// Origins 11, 12 and 13 form the sales-order case used throughout;
		// manageStockForPackingNoteLine and manageOveruseOrForUpdateUniqueBundle repeat the same
		// test.
		boolean isSalesOrder = pn.getOrigin() == 11 || pn.getOrigin() == 12
				|| pn.getOrigin() == 13;
		
		// The flag is true when the customer does not suppress batch printing or the company short
		// name is not CustomerCode.BDE, and, in addition, the run is from batch or the note is not
		// a sales order; e.g. an interactive sales-order run always gives false.
		pn.setShowOnInvoiceAppendix(
				((!pn.getCustomer().isSuppressPrintDelNoteBatch())
						|| (!CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName()))) && (fromBatchDeliveryNote || !isSalesOrder));
		
		// Must run before lines are priced and history is written, because it can replace the
		// delivery date with the route control's driving date.
		calculatePNRouteForTruckLoadAssistant(pn);
		// Zero-delivered lines are deleted in the database before loading, so none of the later
		// loops ever see them.
		pdPackingNoteLine.removeLinesWithDeliveredAmountZero(pn.getID());

		boolean correctionTicket = processingParameters.getBooleanProperty(PARAMETER_CORRECTION_TICKET, false);
		// The same list is attached to the note and iterated below, so prices and flags set during
		// tax calculation are on the objects the later steps and the final store use.
		List<PackingNoteLine> lines = pdPackingNoteLine.loadAll(packingNoteID);
		pn.setAllPackingNoteLines(lines);
		processTaxesAndAutoReplacementQty(pn, isSalesOrder, correctionTicket);
		createContainerScans(pn);		
		
		// Here the note has a free-of-charge reason, so processTaxesAndAutoReplacementQty did not
		// calculate prices unless the company is CustomerCode.BDE; the note is still marked as
		// having calculated prices.
		if (!isSalesOrder && usePointOfSale && "EU".equals(taxdefinition) && (pn.getCustomer().isDeliveryNoteWithPrices()) && pn.getFreeOfChargeReason()!=null) {
			pn.setPricesCalculated(true);
		}
		
		// Null for sales orders or without the stock module; a null stock room means no picking
		// and no truck adjustment below.
		StockRoom stockRoom = calculateStockRoom(plant, pn, isSalesOrder);

		// Both reason codes are fetched once for the whole note rather than per line.
		ReasonCode reasonCodeForDN = pdReasonCode.getReasonCodeForDeliveryNote();
		ReasonCode rcForPackingNote = pdReasonCode.getReasonCodeForCode(reasonCodeForPackingNote);
		if (rcForPackingNote == null)
			rcForPackingNote = reasonCodeForDN;

		// A truck location exists only when the note has a route control and
		// RECORDPASSIVETRUCKSTOCK is on; otherwise no truck stock is reduced.
		StockRoomLocation truckLocation = getTruckLocation(pn,
				ABSServerUtils.getBooleanSetting(plant, "RECORDPASSIVETRUCKSTOCK"));

		// Loaded once for the distribution point and note; createShortgeAndOverDeliveryDV filters
		// it per line by product, size and finishing method.
		List<DeliveryVariations> dvPerPN = pdDeliveryVariations
				.getDeliveryVariationsForDNProcessing(pn.getDistributionPoint().getID(), pn.getID());
		
		// Looked up by distribution point and sequence number; its correct-shortages and
		// correct-over-deliveries flags are read without a null check when variation branches are
		// reached, so such notes need a standard delivery.
		StandardDelivery standardDelivery =  pdStandardDelivery.getDeliveryStandard(pn.getDistributionPoint().getID(), pn.getSequenceNumber());
		
		// For each line the order is delivery history, stock, sold quantity, delivery variations,
		// negative circulation check and on-site inventory; the variation step needs the same
		// product list per customer that the sold-quantity step loads.
		for (PackingNoteLine pnl : lines) {

			writeDeliveryHistoryWhenProcessingDN(pn, correctionTicket, pnl, plant);
			manageStockForPackingNoteLine(pn, stockRoom, reasonCodeForDN, rcForPackingNote, truckLocation,
					ABSServerUtils.getBooleanSetting(plant, "RECORDPASSIVETRUCKSTOCK"), pnl);


			// Looked up for today's date, whereas pricing uses the note's delivery date; the same
			// object later decides whether variations are created.
			ProductListPerCustomer plpc = pdProductListPerCustomer
					.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), pn.getCustomer().getID(),
							pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
							pnl.getFinishingMethod().getID());

			// When the product may be sold to this customer, the whole delivered amount counts as
			// sold, and createShortgeAndOverDeliveryDV then creates no variations for the line.
			if ((plpc != null) && (plpc.getAllowSales()==1)) {
				pnl.setQtySold(pnl.getDeliveredAmount());
				pnl.setDbFlag('U');
			}

			ProductListPerDistributionPoint plpdp = getProductListPerDistributionPointForPNL(pn, pnl);
			// Returns the earliest of the delivery date and the charge start dates of the rental
			// variations used, which the negative circulation check then takes as its start date.
			Date rqaDateCheck = createShortgeAndOverDeliveryDV(workstationPlantDepartmentId, pnl, plpc, plpdp, plant, dvPerPN, standardDelivery);
			deliveryService.checkForNegativeCircInventory(rqaDateCheck, ABSServerUtils.getBooleanSetting(plant, "ALLOWDNLINESWITHOUTRQA"), pnl, plpc, plpdp.getID());
			updateOnSiteInventoryAdjustment(plant, pn, correctionTicket, processingParameters.getBooleanProperty(PARAMETER_ON_SITE_INVENTORY, false), pnl);
		}
		
		// Runs after all lines so it sees every delivery history row this note has written.
		synchronizeDeliveryHistoryForExistingPackContentsNotInPN(pn);		

		processPnForFacilityService(proxyPL, pn);
		// Origin 21 is passed as the rejected-items flag, which skips outscan sort batch
		// variations for such notes.
		createDVFromOutscanSortBatch(proxyPL, deliveryVariationsFromOSB, isSalesOrder,  pn.getOrigin() == 21);
		// Adds the soil portion to container gross weights; these weights reach the database only
		// when the note is stored below.
		writeWeighingHistory(pn, isSalesOrder);
		pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn, processingParameters.getBooleanProperty(PARAMETER_THROW_RC_LOCKED_EXCEPTION, false));
		// Set in memory only; genericStore persists it together with the totals.
		pn.setStatus(new Status(appServerCache.getStatusID("PN",
				"30", session.getLocale())));
		
		setPnConsignmentNoteAndRemark(pn, isSalesOrder, plant);
		
		// Unique item flags, locker counts, out-of-circulation history, sort batches and email
		// status apply only to notes that are not sales orders.
		if (!isSalesOrder) {
			pdUniqueItemFlag.updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(pn.getID(), pn.getDeliveryDate());
			pn.setNoOfGarmentsInLocker(pdDeliveryScan.getNoOfGarmentsInLocker(pn.getID()));
			pn.setNoOfLockers(pdDeliveryScan.getNoOfLockers(pn.getID()));
			updateOutOfCirculationHistoryForPackingNote(pn);
			if (hasSortingSupport) {
				pdPackingNote.updateSortBatchesForPN(pn.getID());
			}
			// Email status 1 is set only when the department sends delivery notes by email;
			// otherwise the status is left as loaded.
			pn.setEmailMayBeSent(pn.getDepartment().isDelNoteToEmail());
			if (pn.isEmailMayBeSent()) {
				pn.setEmailStatus(1);
			}
		}

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS))
			pdBagTag.updateBagTagOnDeliveryNoteProcessing(pn);

		processGarmentDispenser(pn);
		pdUniqueItem.updateUniquePoolItemsDeliveryDate(pn.getNoteNumber(), pn.getDeliveryDate());
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT))
			pdUniqueORPack.updateForPackingNote(pn.getID());
		// Persists the note with the status, totals and flags set above; the steps after this one
		// read the stored note.
		deliveryService.genericStore(pn);
		manageOveruseOrForUpdateUniqueBundle(plant, pn);
		updateFirstServiceDate(ABSServerUtils.getBooleanSetting(plant, "SETTLEMENTACTIVE"),
				pn);
		// Creates the follow-up note for rejected items only after the processed note is stored.
		manageShortageForRejectedItems(pn, lines);
		// Clears this workstation's in-process marker as the last step, so it runs only when every
		// earlier step has succeeded.
		pdPackingNote.updateInProcessAtWorkstation(pn.getID(), session.getWorkstationID(), false);
		return pn;
	}

	/**
	 * Prices and taxes are calculated for notes that are not sales orders when point of sale, "EU"
	 * tax definition, prices on the note and no free-of-charge reason all hold, or when the
	 * company is CustomerCode.BDE. Every other note only gets its auto replacement quantities
	 * reset.
	 */
	private void processTaxesAndAutoReplacementQty(PackingNote pn, boolean isSalesOrder, boolean correctionTicket) throws ServerArchipelException {
		if (!isSalesOrder && ((usePointOfSale && "EU".equals(taxdefinition) && (pn.getCustomer().isDeliveryNoteWithPrices()) && pn.getFreeOfChargeReason()==null) || 
        		CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName()))) {
			calculateAndCreatePNTaxes(pn, correctionTicket);
		} else {	
			resetAutoReplacementQtyForSalesPnl(pn);
		}
	}
	
	/**
	 * Writes out-of-circulation history when the customer's returned-to-stock flag is set or
	 * OUTOFCIRCHISTORYTOPN equals 1; the customer's scans-on-delivery-note setting is passed
	 * along.
	 */
	private void updateOutOfCirculationHistoryForPackingNote(PackingNote pn) throws ServerArchipelException {
		if (pn.getCustomer().isReturnedToStockItems() || ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN")==1) {
			pdPackingNote.updateOutOfCirculationHistoryForPackingNote(pn, pn.getCustomer().getScansOnDeliveryNote());
		}
	}

	/**
	 * Returns null unless both conditions hold; null disables every truck stock step.
	 */
	private StockRoomLocation getTruckLocation(PackingNote pn, boolean recordPassiveTruckStock)
			throws ServerArchipelException {
		if (pn.getRouteControl() != null && recordPassiveTruckStock)
			return pdStockRoomLocation.getStockRoomLocationForRouteControl(pn.getRouteControl().getID());
		return null;
	}

	/**
	 * loadWithLock fills the note and returns the number of rows locked; zero means the note could
	 * not be locked for processing.
	 */
	private PackingNote getAndLockPnForProcess(long packingNoteID) throws ServerArchipelException {
		PackingNote pn = new PackingNote(packingNoteID);
		int noLocked = pdPackingNote.loadWithLock(pn);
		if (noLocked == 0)
			throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
		return pn;
	}

	/**
	 * For each line, a price and an amount are set, the auto replacement is reset and tax is
	 * added. Each container with a weighing category is then priced and taxed. Tax amounts are
	 * collected per tax group and inserted once at the end. The total including VAT adds each
	 * rounded tax to the rounded amount.
	 */
	private void calculateAndCreatePNTaxes(PackingNote pn, boolean correctionTicket)
			throws ServerArchipelException {
		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
		// A non-taxable customer leaves the country null, so every tax is 0 and no tax rows are
		// collected.
		Country taxableCountry = (pn.getCustomer().isTaxable()) ? pdCountry.getTaxableCountry() : null;
		List<PackingNoteTax> taxes = new ArrayList<>();
		double totalAmountExcludingVat = 0;
		double totalAmount = 0;
		for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
			// Later helpers reach the note through the line, so the back-reference is set before
			// anything else.
			pnl.setPackingNote(pn);
			ProductListPerCustomer plpcOLD = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(),
					pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
					pnl.getFinishingMethod().getID());
			calculatePnlPrices(pn, correctionTicket, pnl, plpcOLD);
			// Example: price 2.00, delivered 10, first-issue free 1, season free 0, COG 3 at 1.50
			// gives 2.00 × 6 + 1.50 × 3 = 16.50; with price factor 2 the amount is 8.25. Division
			// happens before rounding to the currency's invoice decimals, and factors of 1 or less
			// are ignored.
			if (pnl.getFinishingMethod().getPriceFactor() > 1) {
				pnl.setAmount(ABSNumberUtils
						.round((pnl.getPrice()
								* (pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue()
										- pnl.getNoChargeActiveSeason() - pnl.getDeliveredCogQty())
								+ pnl.getPriceCOG() * pnl.getDeliveredCogQty())
								/ pnl.getFinishingMethod().getPriceFactor(),
								pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));

			} else {
				pnl.setAmount(ABSNumberUtils
						.round(pnl.getPrice()
								* (pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue()
										- pnl.getNoChargeActiveSeason() - pnl.getDeliveredCogQty())
								+ pnl.getPriceCOG() * pnl.getDeliveredCogQty(),
								pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));
			}

			// Runs after the amount is computed, so a reset auto replacement quantity does not
			// change the amount.
			resetAutoReplacementQty(pnl, plpcOLD);
			double tax = getTaxForPNL(pn, invLineTax, taxableCountry, taxes, pnl, plpcOLD);			
			totalAmountExcludingVat += pnl.getAmount();
			totalAmount = totalAmount + pnl.getAmount() + tax;
			pnl.setDbFlag('U');
		}

		// Containers without a weighing category get no price, amount or tax.
		for (PackingNoteContainer pnc : pn.getAllPNContainers()) {
			if (pnc.getWeighingCategory() == null) {
				continue;
			}
			calculatePackingNoteLineContainerPriceAndAmount(pn, pnc);

			double tax = getTaxForPNC(pn, invLineTax, taxableCountry, taxes, pnc);
			totalAmountExcludingVat += pnc.getAmount();
			totalAmount = totalAmount + pnc.getAmount() + tax;
			pnc.setDbFlag('U');
		}
		pn.setTotalAmount(totalAmount);
		pn.setTotalAmountExcludingVat(totalAmountExcludingVat);
		// The flag repeats the point-of-sale condition, so for CustomerCode.BDE notes that fail it
		// prices are calculated but the flag ends up false.
		pn.setPricesCalculated(usePointOfSale && "EU".equals(taxdefinition)
				&& (pn.getCustomer().isDeliveryNoteWithPrices()) && pn.getFreeOfChargeReason()==null);
		pdPackingNote.insertPackingNoteTax(taxes);
	}

	/**
	 * A note without a consignment note is given the marker -999 when it is a sales order or the
	 * customer's consignment note level is positive; a correction note flagged to correct its
	 * consignment note gets -1 instead, and this overrides the first rule.
	 */
	private void setPnConsignmentNoteAndRemark(PackingNote pn, boolean isSalesOrder, Plant plant) throws ServerArchipelException {
		if (pn.getConsignmentNoteID() <= 0 && (isSalesOrder
				|| pn.getDistributionPoint().getDepartment().getCustomer().getConsignmentNoteLevel() > 0)) {
			pn.setConsignmentNoteID(-999L);
		}

		if (pn.isCorrectConsignmentNote() && pn.getCorrectionForNoteID() > 0)
			pn.setConsignmentNoteID(-1);

		// Null remarks are replaced with empty strings so later output never sees null.
		if (pn.getDistributionPoint().getRemarkOnPackingNote() == null)
			pn.getDistributionPoint().setRemarkOnPackingNote("");
		if (pn.getRemark() == null)
			pn.setRemark("");
		// A plant-wide remark active on the delivery date is attached only when its ID is
		// positive.
		long dnrID = pdDeliveryNoteRemark.getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(plant.getID(), pn.getDeliveryDate());
		if (dnrID > 0) {
			pn.setDeliveryNoteRemark(new DeliveryNoteRemark(dnrID));
		}
	}

	/**
	 * Unique bundles are updated for every note that is not a sales order. Overuse history
	 * additionally needs FREEOFCHARGEINCPLPERDATE on and FREEOFCHARGECPL equal to 2.
	 */
	private void manageOveruseOrForUpdateUniqueBundle(Plant plant, PackingNote pn) throws ServerArchipelException {
		boolean pnForOveruseOrForUpdateUniqueBundle = pn.getOrigin() != 11 && pn.getOrigin() != 12 && pn.getOrigin() != 13;
		if (pnForOveruseOrForUpdateUniqueBundle)
			pdUniqueBundle.updateUniqueBundlesOnProcessedDeliveryNote(pn.getNoteNumber());
		
		if ((ABSServerUtils.getBooleanSetting(plant, "FREEOFCHARGEINCPLPERDATE")) &&
				(ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGECPL") == 2) &&
						(pnForOveruseOrForUpdateUniqueBundle)) {
				createOveruseHistoryAndEmailDocument(pn);
			}
	}

	/**
	 * A send transaction is created only when the customer has a garment dispenser link and a
	 * dispenser exists for the note's delivery point; the general-pool flag is taken from that
	 * link.
	 */
	private void processGarmentDispenser(PackingNote pn) throws ServerArchipelException {
		Customer customer = pn.getCustomer();
		if (pdCustomerGarmentDispenser.existsCGDForCustomer(customer.getID(), -1)) {
			GarmentDispenser gd = pdGarmentDispenser
					.getGarmentDispenserForDeliveryPoint(customer.getID(), pn.getDistributionPoint().getDeliveryPoint().getID());
			if (gd != null) {
				boolean isGeneralPool = pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(
						customer.getID(), gd.getInterfaceI(), gd.getSequenceNumber());
				pdGDTransaction.createGDTransactionSendToGD(pn, gd, gd.getInterfaceI(), isGeneralPool);
			}
		}
	}

	/**
	 * Runs only with both modules, a route control, and either a sales note or a customer of type
	 * 3; progress messages before and after are sent when a listener is given.
	 */
	private void processPnForFacilityService(ProxyCallbackProgressListenerWithLogger proxyPL, PackingNote pn) throws ServerArchipelException {
		if (hasModule(ABSModules.TRADE) 
				&& hasModule(ABSModules.FACILITYSERVICE)
				&& pn.getRouteControl() != null 
				&& (pn.getSalesNote() != null
				|| (pn.getCustomer() != null && pn.getCustomer().getCustomerType() == 3))) {
			if (proxyPL != null) {
				proxyPL.setMessage(MessageFormat.format(res.getString("msgStartFacilityServiceProcessing"), String.valueOf(pn.getNoteNumber())));
			}
			facilityServicesProcessor.processPackingNote(pn, proxyPL);
			if (proxyPL != null) {
				proxyPL.setMessage(MessageFormat.format(res.getString("msgEndFacilityServiceProcessing"), String.valueOf(pn.getNoteNumber())));
			}
		}
	}

	/**
	 * Unlike resetAutoReplacementQty, this variant skips source methods 0 and 1 and marks changed
	 * lines for update. Its try block wraps the whole loop, so one failing line is logged and the
	 * remaining lines are not checked.
	 */
	private void resetAutoReplacementQtyForSalesPnl(PackingNote pn) {
		try {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				pnl.setPackingNote(pn);
				ProductListPerCustomer plpcOLD = pdProductListPerCustomer
						.getProductListPerCustomerLoadInfo(pn.getDeliveryDate(), pn.getCustomer().getID(),
								pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
								pnl.getFinishingMethod().getID());

				//when auto replacement is used to some other price doc, it should not pick it from cusomter level
				if (pnl.getAutoReplacementQty() != 0
						&& plpcOLD != null
						&& plpcOLD.getSrcMethod() != 1
						&& plpcOLD.getSrcMethod() != 0) {

					// The auto replacement is zeroed when another processed note already used it
					// for this line.
					if (pdPackingNoteLine.existsOtherProcessedPNWithAutoReplacement(pnl)) {
						pnl.setAutoReplacementQty(0);
						pnl.setDbFlag('U');
					}
				}
			}
		} catch (ServerArchipelException s) {
			ExceptionHandlerServer.addToLogOnly(s.getMessage());
		}
	}

	/**
	 * Only for notes of origin 21. Each origin-21 line with a shortage gets a line on one
	 * follow-up note. Its nonconformities are then walked in reject reason priority order, with
	 * the delivered amount used up as the remainder. Example: delivered 5 against nonconformities
	 * of 3, 4 and 2 leaves 0, 2 and 2 short, so two nonconformity rows of 2 are created. Lines
	 * with a previous-rejected no-charge quantity also get that column set to their delivered
	 * amount.
	 */
	private void manageShortageForRejectedItems(PackingNote pn, List<PackingNoteLine> lines)
			throws ServerArchipelException {
		if (pn.getOrigin() == 21) {
			PackingNote newPn = new PackingNote();
			for (PackingNoteLine pnl : lines) {
				int mShortage = pnl.getToBeDeliveredAmount()- pnl.getDeliveredAmount();
				if (pnl.getOrigin() == 21 && mShortage>0) {
					// The follow-up note is created lazily, on the first line with a shortage,
					// with the ID test deciding whether one exists yet.
					if (newPn.getID() < 0) {
						newPn = createNewPackingNote(pn);
					}
					ProductListPerCustomer plpc = pdProductListPerCustomer
							.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), pn.getCustomer().getID(),
									pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
									pnl.getFinishingMethod().getID());
					long newPnlId = createPackingNoteLine(pnl, plpc, newPn, mShortage);
					List<PackingNoteLineNonConf> listPNLNC = pdPackingNoteLineNonConf
							.loadAllByRejectReasonPriority(pnl.getID());
					// The holder starts with shortage 0 and with delivered and remainder both set
					// to the line's delivered amount, which calculateShortage then consumes.
					PackingNoteAmounts packingNoteAmounts = new PackingNoteAmounts(0,pnl.getDeliveredAmount(),pnl.getDeliveredAmount());
					for (PackingNoteLineNonConf pnlnc : listPNLNC) {
						calculateShortage(pnlnc.getQuantity(), packingNoteAmounts);
						if (packingNoteAmounts.getMShort() > 0) {
							PackingNoteLineNonConf newPNLNC = new PackingNoteLineNonConf(newPnlId);
							newPNLNC.setRejectReason(pnlnc.getRejectReason());
							newPNLNC.setQuantity(packingNoteAmounts.getMShort());
							pdPackingNoteLineNonConf.create(newPNLNC, false);
						}
					}
				}
				// This applies to every line of the note, not only the origin-21 ones, and writes
				// the column straight to the database.
				if (pnl.getNoChargePrevRejected() > 0) {
					pdPackingNoteLine.updateColumn("PACKINGNOTELINE",
							"NOCHARGEPREVREJECTED", pnl.getID(), Integer.valueOf(pnl.getDeliveredAmount()));
				}
			}
		}
	}

	/**
	 * Only customers whose weighing category has an invoice method above 2 get a container price,
	 * found by findPrice type 5 for today. A missing price aborts processing with a message naming
	 * the category. Amount is price times net weight: 0.80 × (25.5 − 3.0) = 18.00, rounded to the
	 * currency's invoice decimals.
	 */
	private void calculatePackingNoteLineContainerPriceAndAmount(PackingNote pn, PackingNoteContainer pnc)
			throws ServerArchipelException {
		WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(
				pn.getCustomer().getID(), pnc.getWeighingCategory().getID(), pn.getDeliveryDate());
		if (wcpc != null && wcpc.getInvoiceMethod() > 2) {
			pdWeighingCategory.loadInfo(wcpc.getWeighingCategory());
			PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
			if (wcpc.getInvoiceMethod() != 1) {
				wcpc.setPrice(
						pdPrices.findPrice(5, wcpc, Date.valueOf(LocalDate.now()), false));
			}
			if (wcpc.getPrice() == null) {
				String msg = res.getString("msgWeighingcategory") + " "
						+ wcpc.getWeighingCategory().getCode() + " "+
						(wcpc.getWeighingCategory().getDescription(session.getCurrentLanguage())==null?"":
						wcpc.getWeighingCategory().getDescription(session.getCurrentLanguage()).getDescription()) +	
						res.getString("noPriceWasFound")
						+ res.getString("msgDeliveryNoteNotProcessed");
				throw new ServerArchipelException(msg);
			}
			double price = wcpc.getPrice().getPrice();
			pnc.setPrice(price);
			pnc.setAmount(ABSNumberUtils.round(price * (pnc.getGrossWeight() - pnc.getTareWeight()),
					pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));
		}
		
	}

	/**
	 * Moves stock only for notes that are not sales orders, when picking is not forced from stock,
	 * the note's origin is not 20, and the line delivered more than 0. Lines not yet on a pick
	 * list are picked from stock room locations. Lines already on a pick list only reduce truck
	 * stock and record a negative truck transaction.
	 */
	private void manageStockForPackingNoteLine(PackingNote pn, StockRoom stockRoom, ReasonCode reasonCodeForDN,
			ReasonCode rcForPackingNote, StockRoomLocation truckLocation, boolean recordPassiveTruckStock,
			PackingNoteLine pnl) throws ServerArchipelException {
		// Recomputed here with the same origins 11, 12 and 13 as in process.
		boolean isSalesOrder = pn.getOrigin() == 11 ||
				pn.getOrigin() == 12 ||
				pn.getOrigin() == 13;
		if (!isSalesOrder) {
			if (settingForcePickingFromStock != 1 && pn.getOrigin() != 20 && pnl.getDeliveredAmount() > 0 ) {
				if (!pdPackingNote.isPackingNoteLineOnPickList(pnl.getID())) {
					// if PNLine has not been put on pick list still then account for deliveries
					manageStockWhenPackingNoteLineOnPickList(pn, stockRoom, reasonCodeForDN, pnl);
				} else if (stockRoom != null) {
					// if PNLine has already been put on pick list than need to adjust trucks if
					// using passive truck stock tracking
					StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(stockRoom.getID(),
							pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), -1, true);
					// Truck quantities are reduced only when passive truck stock is recorded and a
					// reservation per grade exists.
					if (recordPassiveTruckStock && truckLocation != null) {
						if (srpg != null) {
							pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), truckLocation.getID(),
									pnl.getDeliveredAmount(), false);
						}
					}
					if (srpg != null) {
						// -1 means no transaction was created, which happens without a truck
						// location or reason code; only a positive ID is updated and linked to the
						// line.
						long stockTransID = -1;
						if (truckLocation != null && rcForPackingNote != null)
							stockTransID = stockRoomService.createOrStoreStockTransaction(srpg.getID(),
									rcForPackingNote.getID(), -pnl.getDeliveredAmount(), false,
									424L, false, pn.getDeliveryDate(),
									ABSDateUtils.getTimestampForDateWithSystemTime(pn.getDeliveryDate()),
									truckLocation.getID(), -1, -1, "");
						if (stockTransID > 0) {
							pdStockTransaction.updateStockTransaction(stockTransID, 424L,
									srpg.getID(), pn.getNoteNumber(), 12);
							stockRoomService.createPackingNoteStockTrans(stockTransID, pnl,
									-pnl.getDeliveredAmount());
						}
					}
				}
			}

		}
	}

	/**
	 * Only notes that do not correct another note create or update container outscans. With
	 * exchange carts this happens only when containers are attached. Otherwise container billing
	 * runs first when its module is active, and then containers and scans are always updated.
	 * Existing outscans are updated when the check allows it; otherwise new ones are created.
	 */
	private void createContainerScans(PackingNote pn) throws ServerArchipelException {
		if (pn.getCorrectionForNoteID() < 1) {
			if(hasExchangeCarts) {
				if(pdPackingNoteContainer.existsContainerForPackingNote(pn.getID())){
					pdContainer.updateContainerStayOutscanForPackingNote(pn);
					if(pdContainerScan.shouldUpdateContainerScanOutscanForPackingNote(pn.getID())) {
						pdContainerScan.updateContainerScanOutscanForPackingNote(pn.getID());
					} else {
						createContainerScanOutscanForPackingNote(pn.getID());
					}
				}
			} else {
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
					Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerRentAtDelivery(pn.getDistributionPoint().getID(), pn.getDeliveryDate() , pn.getAllPNContainers());
					Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerChargeAtDelivery(pn.getDistributionPoint().getID(), pn.getDeliveryDate(), pn.getAllPNContainers());
				}
				pdContainer.updateContainerStayOutscanForPackingNote(pn);
				if(pdContainerScan.shouldUpdateContainerScanOutscanForPackingNote(pn.getID())) {
					pdContainerScan.updateContainerScanOutscanForPackingNote(pn.getID());
				} else {
					createContainerScanOutscanForPackingNote(pn.getID());
				}
			}
		}
		
	}

	/**
	 * Returns -1 when the session has no workstation or the lookup fails; the failure is passed to
	 * the handler and not rethrown.
	 */
	private long getWorkstationPlantDepartment() throws ServerArchipelException {
		long workstationPlantDepartmentId = -1;
		try {
			long workstationId = session.getWorkstation() == null ? -1 : session.getWorkstation().getID();
			if (workstationId > 0L)
				workstationPlantDepartmentId = pdWorkstation.getPlantDepartmentIdForWorkstation(workstationId);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		return workstationPlantDepartmentId;
	}

	/**
	 * The tax group is found with type 3 for the container's weighing category at the delivery
	 * date. Tax is rate × amount / 100, rounded, e.g. 21 × 18.00 / 100 = 3.78. A zero amount still
	 * sets the tax group code but adds no tax entry.
	 */
	private double getTaxForPNC(PackingNote pn, InvoiceLineTaxes invLineTax, Country taxableCountry,
			List<PackingNoteTax> taxes, PackingNoteContainer pnc) throws ServerArchipelException {
		double tax = 0.0;
		if (taxableCountry != null) {
			TaxGroup taxGroup = invLineTax.getApplicableTaxGroup(3, pnc.getWeighingCategory().getID(),
					taxableCountry.getID(), pn.getCustomer().getID(), 0, pn.getDeliveryDate());
			if (taxGroup != null) {
				pnc.setTaxGroupCode(taxGroup.getCode());
				if (pnc.getAmount() != 0) {
					TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(),
							pn.getCustomer().getCountry().getID());
					if (foundTaxGroup != null) {
						double factor = foundTaxGroup.getActiveTaxRate(pn.getDeliveryDate());
						tax = ABSNumberUtils.round(factor * pnc.getAmount() / 100,
								pn.getCustomer().getCurrency().getInvoiceAmountDecimals());
						fillPackingNoteTaxesList(pn, taxes, tax, foundTaxGroup, factor);
					}
				}
			}
		}
		return tax;
	}

	/**
	 * The tax group uses type 2, with 4 as the sales indicator when billing method 3 or 4 applies
	 * and the product is merchandise type 3 or charges washes only for COG 4. Unlike containers, a
	 * zero line amount still creates or touches the tax group entry, with 0 added.
	 */
	private double getTaxForPNL(PackingNote pn, InvoiceLineTaxes invLineTax, Country taxableCountry,
			List<PackingNoteTax> taxes, PackingNoteLine pnl, ProductListPerCustomer plpcOLD)
			throws ServerArchipelException {
		double tax = 0.0;
		if (taxableCountry != null) {
			boolean sales = plpcOLD != null 
					&& (plpcOLD.getBillingMethod() == 3 || plpcOLD.getBillingMethod() == 4)
					&& (pnl.getProduct().getTypeOfMerchandise() == 3
					|| (plpcOLD.getBillingMethod() == 4 && plpcOLD.getChargeWashesOnlyForCOG() == 4));
			
			TaxGroup taxGroup = invLineTax.getApplicableTaxGroup(2, pnl.getProduct().getID(),
					taxableCountry.getID(), pn.getCustomer().getID(),
					sales ? 4 : 2,
					null);
			if (taxGroup != null) {
				pnl.setTaxGroupCode(taxGroup.getCode());
				TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(),
						pn.getCustomer().getCountry().getID());
				if (foundTaxGroup != null) {
					double factor = foundTaxGroup.getActiveTaxRate(pn.getDeliveryDate());
					tax = ABSNumberUtils.round(factor * pnl.getAmount() / 100,
							pn.getCustomer().getCurrency().getInvoiceAmountDecimals());
					fillPackingNoteTaxesList(pn, taxes, tax, foundTaxGroup, factor);
				}
			}
		}
		return tax;
	}

	/**
	 * Zeroes the auto replacement when another processed note already used it, except for source
	 * method 1; failures are only logged. The caller marks the line for update afterwards.
	 */
	private void resetAutoReplacementQty(PackingNoteLine pnl, ProductListPerCustomer plpcOLD) {
		try {
			if (pnl.getAutoReplacementQty() != 0 && plpcOLD != null
					&& plpcOLD.getSrcMethod() != 1) {
				if (pdPackingNoteLine.existsOtherProcessedPNWithAutoReplacement(pnl)) {
					pnl.setAutoReplacementQty(0);
				}
			}
		} catch (ServerArchipelException s) {
			ExceptionHandlerServer.addToLogOnly(s.getMessage());
		}
	}

	/**
	 * Only when the note has no route control and the TRUCKLOADASSISTANT module is active. A found
	 * route control moves the delivery and end-for-use dates to its driving date, sets the stop
	 * when one exists, and fills the route only when the note had none.
	 */
	private void calculatePNRouteForTruckLoadAssistant(PackingNote pn) throws ServerArchipelException {
		if (pn.getRouteControl() == null && systemSettingsAndModulesMgr.hasModule(ABSModules.TRUCKLOADASSISTANT)) {
			pn.setRouteControl(pdRouteControl.getNextRouteControlForCustomerAndDeliveryDate(pn.getCustomer().getID(),
					pn.getDeliveryPoint().getID(), pn.getRoute()!=null?pn.getRoute().getID():0, ABSDateUtils.fromDateToLong(pn.getDeliveryDate()),
					true));
			if (pn.getRouteControl() != null) {
				Date newDate = pn.getRouteControl().getDrivingDate();
				pn.setDeliveryDate(newDate);
				pn.setEndDateForUse(newDate);
				Stop stop = pdStop.getStopForCustomerAndRouteControl(pn.getCustomer().getID(),
						pn.getRouteControl().getID(), pn.getDeliveryPoint().getID());
				if (stop != null) {
					pn.setStop(stop);
					pn.setStopNumber(stop.getStopNumber());
				}
				if (pn.getRoute() == null)
					pn.setRoute(pn.getRouteControl().getRoute());
			}
		}
	}

	/**
	 * Lines get prices only under billing methods 3 and 4; all others get 0 for both prices.
	 * Non-merchandise-3 products take wash prices, unless billing method 4 charges washes only for
	 * COG 4, in which case the sales price is used. Example: billing 4, price usage 2, delivered
	 * 10, COG 0, no correction gives wash type 1 and no COG price.
	 */
	private void calculatePnlPrices(PackingNote pn, boolean correctionTicket, PackingNoteLine pnl,
			ProductListPerCustomer plpcOLD) throws ServerArchipelException {
		if (plpcOLD != null && (plpcOLD.getBillingMethod() == 3 || plpcOLD.getBillingMethod() == 4)) {
			double price = 0;
			double priceCOG = 0;
			if (pnl.getProduct().getTypeOfMerchandise() != 3
					&& (plpcOLD.getBillingMethod() == 3
					|| plpcOLD.getChargeWashesOnlyForCOG() != 4)) {
				int washPriceType = -1;
				// Billing method 3 with price usage 1 always uses wash price type 4 and skips the
				// type 1 rules below.
				if (plpcOLD.getBillingMethod() == 3
						&& plpcOLD.getPriceUsage() == 1)
					washPriceType = 4;

				if (washPriceType == -1) {
					if ((plpcOLD.getBillingMethod() == 4
							|| plpcOLD.getPriceUsage() != 2)
							&& ((!correctionTicket && pnl.getDeliveredAmount() != pnl.getDeliveredCogQty())
									|| (correctionTicket
											&& plpcOLD.getChargeWashesOnlyForCOG() != 3))) {
						washPriceType = 1;
					}
				}
				if (washPriceType != -1) {
					price = calculateWashPriceWhenProcessingDN(pn, pnl, plpcOLD, washPriceType);
				}
				// The COG price is looked up separately, so a line can carry both a normal and a
				// COG price when part of the delivery is COG.
				if ((plpcOLD.getBillingMethod() == 4
						|| plpcOLD.getPriceUsage() != 2)
						&& ((!correctionTicket && pnl.getDeliveredCogQty() > 0)
								|| (correctionTicket
										&& plpcOLD.getChargeWashesOnlyForCOG() == 3))) {
					priceCOG = calculateCOGWashPriceWhenProcessingDN(pn, pnl, plpcOLD);
				}
			} else {
				price = calculateSalesPriceWhenProcessingDN(pn, pnl);
			}
			pnl.setPrice(price);
			pnl.setPriceCOG(priceCOG);
		} else {
			pnl.setPrice(0.0);
			pnl.setPriceCOG(0.0);
		}
	}

	
    /**
     * Creates one outscan per container attached to the note, with transaction type 545 and the
     * stay resolved from the cache; a previous stay is set only with the LINEN module. A failure
     * is logged, the remaining containers get no scan, and processing continues.
     */
    private void createContainerScanOutscanForPackingNote(long packingNoteID){
	    try {
	    	List<Container> containersForPackingNote = pdContainer.getContainersAttachedToPackingNote(packingNoteID);
	    	long transactionTypeID = 545L;
	    	long stayID = appServerCache.getStayID(2, 20, session.getLocale());
	    	long prevStayID = appServerCache.getStayID(2, 70, session.getLocale());
	    	for (Container container:containersForPackingNote) {
	    		pdContainer.loadInfo(container);
		    	ContainerScan cs = container.makeScan(session.toUserSession(), transactionTypeID);
		    	cs.setStay(new Stay(stayID));
		    	if (systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN)) {
		    		cs.setPrevStay(new Stay(prevStayID));
		    	}
		        cs.setDistributionPoint(container.getDistributionPoint());
		        pdContainerScan.create(cs);
		        
	    	}
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
    }
    
    /**
     * Consumes one nonconformity quantity from the remaining delivered amount held in the holder.
     * A quantity that fits is fully delivered with no shortage. When nothing remains, the whole
     * quantity is short. Otherwise the rest is delivered, e.g. quantity 4 with remainder 2 gives
     * shortage 2 and remainder 0.
     */
    private static void calculateShortage(int quantity,   PackingNoteAmounts packingNoteAmounts  ) {
		if (quantity <= packingNoteAmounts.getMRemainder()) {
			packingNoteAmounts.setMRemainder(packingNoteAmounts.getMRemainder() - quantity);
			packingNoteAmounts.setMDelivered(quantity);
			packingNoteAmounts.setMShort(0);
		} else {
			if (packingNoteAmounts.getMRemainder() == 0) {
				packingNoteAmounts.setMDelivered(0);
				packingNoteAmounts.setMShort(quantity);
			} else {
				packingNoteAmounts.setMDelivered(packingNoteAmounts.getMRemainder());
				packingNoteAmounts.setMRemainder(packingNoteAmounts.getMRemainder() - quantity);
				
				// Still true in this branch because quantity exceeds the remainder; the negative
				// remainder becomes the shortage and is then cleared.
				if (packingNoteAmounts.getMRemainder() < 0) {
					packingNoteAmounts.setMShort(-1 * packingNoteAmounts.getMRemainder());
					packingNoteAmounts.setMRemainder(0);	
				}
			}
		}

    }

    /**
     * Builds a new note of origin 21 for the customer's next delivery date after today, with
     * status "10" and rejection remarks, and links it back to the rejected note. Route and stop
     * come from route stop and stop lookups for that date, with the route stop's route taking
     * precedence. The route control is looked up from the original note's route.
     */
    private PackingNote createNewPackingNote(PackingNote pn) throws ServerArchipelException
    {
    	Date deliveryDate = customerService.getNextDeliveryDateForCustomer(pn.getCustomer().getID(), Date.valueOf(LocalDate.now()));
    	PackingNote newPN = new PackingNote();
    	newPN.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
    	newPN.setDeliveryDate(deliveryDate);
    	newPN.setStatus(new Status(appServerCache.getStatusID("PN", "10",getCurrentLocale())));
    	newPN.setDistributionPoint(pn.getDistributionPoint());
    	List<PlantDepartment> processBUPlantDept = getProcessBUPlantDept(pn); 
		newPN.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession(true, processBUPlantDept ));
		newPN.setRemark(res.getString("msgRejection"));
		newPN.setReferenceNumber(res.getString("msgRejection"));
		newPN.setProcessBU(pn.getProcessBU());
		newPN.setInvoiceBU(pn.getInvoiceBU());
    	newPN.setInternalProcessingBU(pn.getInternalProcessingBU());
    	newPN.setTransportArticle(pn.getTransportArticle());
		newPN.setDeliveryPoint(pn.getDeliveryPoint());
		// Initial route from the distribution point and weekday; replaced below when a route stop
		// is found.
		Route route = pdRoute.getRouteForDistributionPointAndDay(pn.getDistributionPoint().getID(), ABSDateUtils.getABSDayOfWeek(deliveryDate), deliveryDate);
		newPN.setRoute(route);
		newPN.setProductionDate(Date.valueOf(LocalDate.now()));
		 	
		RouteStop routeStop = pdRouteStop
				.getRouteStopForCustomerForDate(pn.getDistributionPoint().getDepartment().getCustomer().getID(),
						deliveryDate, pn.getDeliveryPoint().getID(), pn.getProcessBU().getID());
		Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(), deliveryDate);
		if (routeStop != null) {
			newPN.setRoute(routeStop.getRoute());
		}
		newPN.setStop(stop);
		// The stop number comes from the route stop and is 0 when none exists, while the stop
		// object comes from its own lookup.
		newPN.setStopNumber(routeStop!=null ? routeStop.getStopNumber():0);

		if (pn.getRoute() != null) {
			RouteControl routeControl = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(),
					deliveryDate);
			newPN.setRouteControl(routeControl);
			newPN.setDeadline(routeControl != null ? routeControl.getPackingDeadline() : null);
		}
		newPN.setSequenceNumber((byte) 1);
		newPN.setOccupancy((short) 100);
		newPN.setCleanReturn(false);
    	newPN.setOrigin(21);
    	newPN.setOriginalDate(deliveryDate);
    	newPN.setEndDateForUse(deliveryDate);
		newPN.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
		newPN.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
		newPN.setYear(ABSDateUtils.getYearNumber(deliveryDate));
    	newPN.setFollowUpForRejectNoteID(pn.getID());
    	pdPackingNote.create(newPN);
    	return newPN; 	
    }

    /**
     * The shortage becomes both the variation and the to-be-delivered amount, with a standard
     * amount of 0, and PackingNoteGenerator derives the delivered amount. The previous-rejected
     * no-charge quantity equals the shortage only when the source line had one. Returns the new
     * line's ID.
     */
    private long createPackingNoteLine(PackingNoteLine pnl, ProductListPerCustomer plpc, PackingNote newPn, int mShortage) throws ServerArchipelException
    {
    	PackingNoteLine newPNL = new PackingNoteLine();
    	newPNL.setPackingNote(newPn);
    	newPNL.setPackingSequence(pnl.getProduct().getPackingSequence());
    	newPNL.setProduct(pnl.getProduct());
    	newPNL.setSizeDefinition(pnl.getSizeDefinition());
    	newPNL.setFinishingMethod(pnl.getFinishingMethod());
    	newPNL.setPutUpType(1);
    	newPNL.setStandardAmount(0);
    	newPNL.setVariationAmount(mShortage);
    	newPNL.setToBeDeliveredAmount(mShortage);
    	Main.getBean(PackingNoteGenerator.class).calculateDeliveredAmountForPNL(newPn, newPNL, plpc); 
    	newPNL.setPrice(0.0);
    	newPNL.setDiscount((byte) 0);    
    	newPNL.setLocation(null);
    	newPNL.setRemarkForPackingInstructions(null);
    	newPNL.setCustomCode(pnl.getCustomCode()); 
    	newPNL.setCustomDesc(pnl.getCustomDesc());
    	newPNL.setReplacementQty(0);
    	newPNL.setAutoReplacementQty(0);
    	newPNL.setAdjustmentReason(null);
		if (pnl.getNoChargePrevRejected() > 0)
			newPNL.setNoChargePrevRejected(mShortage);
		else
			newPNL.setNoChargePrevRejected(0);		
		
		newPNL.setUpdateRentQty(0);
		newPNL.setOrigin(21);
		newPNL.setInvoiceHeader(null);
    	return pdPackingNoteLine.create(newPNL, false);
    	
    }

	/**
	 * Loads the plant for the process business unit when it is missing, then uses that plant's
	 * departments, reading them from the database when the plant holds none.
	 */
	private List<PlantDepartment> getProcessBUPlantDept(PackingNote pn) throws ServerArchipelException {
		if (pn.getProcessBU().getPlant() == null) {
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT",
					"BUSINESSUNIT_ID", "PLANT_ID",
					Long.valueOf(pn.getProcessBU().getID()));
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		if (processBUPlantDept == null || processBUPlantDept.isEmpty()) {
			long plantID = pn.getProcessBU().getPlant().getID();
			processBUPlantDept = pdPlantDepartment.loadAll(plantID);
		}
		return processBUPlantDept;
	}


	/**
	 * The USESTOCKROOMPRIORITY setting, or a customer without an ordering stock room, selects the
	 * highest-priority stock room; otherwise the customer's ordering stock room is used.
	 */
	private StockRoom calculateStockRoom(Plant plant, PackingNote pn, boolean isSalesOrder) throws ServerArchipelException {
		if (!isSalesOrder && useStockModule) {
			if (ABSServerUtils.getBooleanSetting(plant, "USESTOCKROOMPRIORITY")
					|| pn.getCustomer().getOrderingStockRoom() == null) {
				return stockRoomService.getStockRoomHighestPriority();
			} else {
				return pn.getCustomer().getOrderingStockRoom();
			}
		}
		return null;
	}
	
	/**
	 * Skips sales orders and notes without containers, and any container with zero gross weight or
	 * no weighing category. History is written before the soil portion is added, so it records the
	 * weighed net weight. Notes of origin 8 get no soil portion.
	 */
	private void writeWeighingHistory(PackingNote pn, boolean isSalesOrder) throws ServerArchipelException {
		if (isSalesOrder || pn.getAllPNContainers() == null || pn.getAllPNContainers().isEmpty()) {
			return;
		}
		List<PackingNoteContainer> pncListToProcess =  pn.getAllPNContainers()
				.stream().filter(pnc -> pnc.getGrossWeight() != 0 && pnc.getWeighingCategory() != null)
				.collect(Collectors.toList());
		for (PackingNoteContainer pnc:pncListToProcess) {
			createUpdateWeighingHistoryWhenProcessingDN(pn, pnc);
			if (pn.getOrigin() != 8) {
				double val = getSoilPortionForPackingNoteContainer(pn, pnc);
				pnc.setGrossWeight(pnc.getGrossWeight() + val);
				pnc.setSoilPortion(val);
				pnc.setDbFlag('U');
			}
		}
	}

	/**
	 * Creates each outscan sort batch variation with a nonzero amount; a unique-constraint clash
	 * is reported to the listener and skipped, so rerunning does not duplicate rows.
	 */
	private void createDVFromOutscanSortBatch(ProxyCallbackProgressListenerWithLogger proxyPL, List<DeliveryVariations> deliveryVariationsFromOSB, boolean isSalesOrder
			, boolean isDeliverRejectedItems)
			throws ServerArchipelException {

		if (isSalesOrder || deliveryVariationsFromOSB == null || deliveryVariationsFromOSB.isEmpty() || isDeliverRejectedItems) {
			return;
		}

		for (int i = 0; i < deliveryVariationsFromOSB.size(); i++) {
			DeliveryVariations dv1 = deliveryVariationsFromOSB.get(i);
			if (proxyPL != null) { 
				 proxyPL.setMessage(" Create Delivery from OutscanSortBatch:  ") ;
				 proxyPL.setMessage(res.getString("amount: ")+ " " + dv1.getAmount());
			}
			try {
				if (dv1.getAmount() != 0) {
					deliveryService.genericCreate(dv1);
				}
			} catch (UniqueConstrainedException uce) {
				if (proxyPL != null) { 
					 proxyPL.setMessage(" Same dv was already created  "  +dv1.getAmount() + " "+dv1.getAdjustmentReason().getCode());
				}
			}
		}

	}
	
	/**
	 * Origin-3 notes need the onSiteInventory flag as well as RECORDONSITEINVENTORY; origins 7, 11
	 * and 12 are skipped. Besides the line itself, each aggregated pack content is adjusted by
	 * delivered × content amount, e.g. 4 packs of 2 towels adjust the towel by 8.
	 */
	private void updateOnSiteInventoryAdjustment(Plant plant, PackingNote pn, boolean correctionTicket, boolean onSiteInventory, PackingNoteLine pnl)
			throws ServerArchipelException {
		boolean recordOnSiteInventory = ABSServerUtils.getBooleanSetting(plant, "RECORDONSITEINVENTORY");
		boolean updateOnSiteInventroy = (pn.getOrigin() == 3) ? onSiteInventory && recordOnSiteInventory : recordOnSiteInventory ; 

		if (pn.getOrigin() != 11 && pn.getOrigin() != 7 && pn.getOrigin() != 12 && updateOnSiteInventroy) {
			if (pnl.getDeliveredAmount() != 0) {
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), pn.getCustomer().getID(),
						pn.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(), correctionTicket ? 3 : 2,
						String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount(), true, null, true);

				List<PackContents> pnlc = pdPackContents.getAggregateContent(pnl.getProduct().getID(),
						pn.getDeliveryDate());
				for (PackContents pc : pnlc) {
					pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(),
							pn.getCustomer().getID(), pn.getDistributionPoint().getID(), pc.getProduct().getID(),
							pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(),
							correctionTicket ? 3 : 2,
							String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount() * pc.getAmount());
				}
			}
		}
	}

	/**
	 * Soil portion is net weight × soil percentage / 100, rounded by formatting in the default
	 * locale with at least one fraction digit and parsing back. Example: net 21.7 at 10% is 2.17,
	 * stored as 2.2 with one decimal. A percentage of 0 or less gives 0.
	 */
	private double getSoilPortionForPackingNoteContainer(PackingNote pn, PackingNoteContainer pnc)
			throws ServerArchipelException {
		double val = 0.0;
		double soilPercentage = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerSoilPercentage(
				pn.getCustomer().getID(), pnc.getWeighingCategory().getID(), pn.getDeliveryDate());
		if (soilPercentage > 0) {

			NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
			val = ((pnc.getGrossWeight() - pnc.getTareWeight()) * soilPercentage) / 100;
			formatter.setMaximumFractionDigits(Math.max(pnc.getWeightDecimals(), 1));
			try {
				val = formatter.parse(formatter.format(val)).doubleValue();
			} catch (ParseException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return val;
	}
	
	/**
	 * Positive delivery variations for this line's product, size and finishing method are consumed
	 * in comparator order against the delivered quantity. Each creates rental quantity
	 * adjustments, return variations and shortage variations as needed. Negative variations count
	 * as outstanding loans that can cover shortages. Remaining shortage or over-delivery is then
	 * booked once per line. Returns the earliest charge start date used for rental adjustments, or
	 * the delivery date.
	 */
	private Date createShortgeAndOverDeliveryDV(long workstationPlantDepartmentId, PackingNoteLine pnl,
			ProductListPerCustomer plpc, ProductListPerDistributionPoint plpdp, Plant plant, 
			List<DeliveryVariations> dvPerPN, StandardDelivery standardDelivery) throws ServerArchipelException {
		
		int sysSettingSCANSANDCOUNTSSHORTAGES = ABSServerUtils
				.getIntSetting(plant, "SCANSANDCOUNTSSHORTAGES");
		int sysSettingSCANSANDCOUNTSOVERDEL = ABSServerUtils
				.getIntSetting(plant, "SCANSANDCOUNTSOVERDEL");
		int settingOVERUNDERDELIVERYDATE = ABSServerUtils
				.getIntSetting(plant, "OVERUNDERDELIVERYDATE");
		boolean ssSETTLEMENTACTIVE = ABSServerUtils
				.getBooleanSetting(plant, "SETTLEMENTACTIVE");
		PackingNote pn = pnl.getPackingNote();

		Date rqaDateCheck = pn.getDeliveryDate();


		// A product the customer may buy never gets variations here, whatever the origin rules
		// say.
		boolean createDV = isCreateDV(pnl, sysSettingSCANSANDCOUNTSSHORTAGES, sysSettingSCANSANDCOUNTSOVERDEL)
				&& (plpc == null || plpc.getAllowSales() != 1);
		// The product list's adjustCircInventory is only loaded when this module is active, so
		// without it this is always false.
		boolean isFixedDelivery  = hasFixedDeliveryAdjustCirc
				&& plpdp.getID() > 0
				&& plpdp.getAdjustCircInventory() == 1;
		ProductGroup pg = pdProductGroup.getProductGroupForProduct(pnl.getProduct().getID());
		List<DeliveryVariations> deliveryVariations = dvPerPN
				.stream()
				.filter(delVar -> delVar.getProduct().getID() == pnl.getProduct().getID()
				&& delVar.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
				&& delVar.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
				.collect(Collectors.toList());
		// Negative variations are summed as positive loans, e.g. amounts −2, −1 and +5 give 3
		// outstanding.
		int mOutstandingLoans = -1 * deliveryVariations.stream().filter(delVar -> delVar.getAmount() <0).mapToInt(DeliveryVariations::getAmount).sum();		
		int mQuantity = pnl.getDeliveredAmount();
		int qtyDVShortage = 0;
		// Only positive variations are consumed in the loop; the negative ones have already been
		// counted as loans.
		deliveryVariations = deliveryVariations.stream().filter(delVar -> delVar.getAmount() > 0)
				.collect(Collectors.toList());
		
		Collections.sort(deliveryVariations, new PackingNoteGenerator.MyProcessDeliveryVariationsComparator(hasRelatedLoanBilling));

		for (DeliveryVariations delVarForRQA : deliveryVariations) {
			
			// With settlement active, variations that update rental quantity, and related-loan
			// variations of origin 3 without a reason code of inventory trigger 11, are skipped
			// entirely.
			if (ssSETTLEMENTACTIVE) {
				if (delVarForRQA.isUpdateRentQty()
						|| hasRelatedLoanBilling && delVarForRQA.getOrigin() == 3
						&& (delVarForRQA.getReasonCode() == null
								|| (delVarForRQA.getReasonCode().getInventoryTrigger() != 11))) {
					continue;
				}
			}
			// Subtypes 2 and 3 are the ones updatePackingNoteLineAfterShortage books against the
			// line's previous-shortage and previous-rejected counters; they do not use up
			// outstanding loans.
			boolean isShortageOrRejected = delVarForRQA.getSoilCountSubType() == 2 || delVarForRQA.getSoilCountSubType() == 3;
			// Once the delivered quantity is used up, each further ordinary variation can only
			// become a shortage variation; nothing is booked as rental or return.
			if (mQuantity <= 0 && !isShortageOrRejected) {
				if (createDV
						&& standardDelivery.isCorrectShortages()
						&& !pn.isCleanroomBatch()// do not create adjustments when deliverying cleanroom product per line 
						&& !pg.isCorrectionShortages()
						&& (!startedFromScansAndCounts
						|| (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))
						&& !isFixedDelivery
						&& delVarForRQA.getOrigin() != 7) {
					
					if (delVarForRQA.isUpdateRentQty() 
							|| (hasRelatedLoanBilling && delVarForRQA.getOrigin() == 3 && (delVarForRQA.getReasonCode() == null
							|| delVarForRQA.getReasonCode().getInventoryTrigger() != 11))) {
						// Loans offset the shortage only without related loan billing and when the
						// variation has no end date.
						boolean addOutstandinLoans = !hasRelatedLoanBilling && delVarForRQA.getEndDate() == null;
						createDVForShortage(delVarForRQA,  
								addOutstandinLoans?mOutstandingLoans:0, 
								pn, workstationPlantDepartmentId,
								settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays(pn.getDeliveryDate(), 1)
										: pn.getDeliveryDate());
						// Example: variation 5 with 2 outstanding loans books 3 against the line's
						// previous-shortage or previous-rejected counters.
						int qtyForShortageFromThisDV = delVarForRQA.getAmount() - (addOutstandinLoans?mOutstandingLoans:0);
						if (qtyForShortageFromThisDV > 0) {
							updatePackingNoteLineAfterShortage(pnl, qtyForShortageFromThisDV, delVarForRQA);
						}
						qtyDVShortage += qtyForShortageFromThisDV;
					} else {
						qtyDVShortage = processShortage(workstationPlantDepartmentId, pnl, settingOVERUNDERDELIVERYDATE,
								mOutstandingLoans, 0, qtyDVShortage, delVarForRQA);
					}
					//do now reduce deliveredamount, because this will be used later when creating deliveryvariations
					if (!hasRelatedLoanBilling && delVarForRQA.getEndDate() == null) {
						mQuantity -=Math.max(mQuantity, Math.max(delVarForRQA.getAmount() - mOutstandingLoans, 0)); 
						mOutstandingLoans -= Math.min(mOutstandingLoans, delVarForRQA.getAmount());
					}else {	
						mQuantity -= Math.max(mQuantity, delVarForRQA.getAmount());
					}
				}
				continue;
			}

			// Rental quantity adjustments are made before shortages are computed, using the
			// quantity still available at this point.
			if (delVarForRQA.isUpdateRentQty()) {
				rqaDateCheck=createUpdateRQAForDeliveryVar(pn,  rqaDateCheck, plpdp, mQuantity,
						delVarForRQA);
				if (rentBusinessUnitSystemSetting != 0) {
					pdDeliveryVariations.updateRentBusinessUnitFromPLPC(plpc, pn.getProcessBU().getID());
				}
			}
			if (createDV
					// do not create delivery variations for ORS loans unless the adjustment reason triggers ORS loans
					&& (pn.getOrigin() != 2
					|| (delVarForRQA.getAdjustmentReason() != null
					&& delVarForRQA.getAdjustmentReason().getInventoryTrigger() == 3))) {

				// A rental variation with an end date gets a return variation of origin 5 on that
				// end date. It carries the negative of the smaller of the available quantity and
				// the variation amount, and the source ID as reference for company
				// CustomerCode.SMG.
				if (delVarForRQA.isUpdateRentQty()&&delVarForRQA.getEndDate() != null) {
					DeliveryVariations dv2 = new DeliveryVariations(delVarForRQA.getID());
					pdDeliveryVariations.loadInfo(dv2);
					dv2.setDeliveryDate(delVarForRQA.getEndDate());
					dv2.setOrigin(5);
					dv2.setFixedAmount(false);
					dv2.setAmount(-Math.min(mQuantity, delVarForRQA.getAmount()));
					dv2.setCauseNote(pn);
					dv2.setProcessed(false);
					if (CustomerCode.SMG.getCode().equalsIgnoreCase(getCompanyShortName())) {
						dv2.setReference(String.valueOf(delVarForRQA.getID()));
						
					}	
					dv2.setPackingNote(null);
					dv2.setEndDate(null);
					if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts)
						dv2.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
					else
						dv2.setPlantDepartment(pn.getPlantDepartment());
					// The loaded variation serves as a template; its ID is cleared before the copy
					// is saved.
					dv2.setID(0);
					pdDeliveryVariations.createOrStoreDV(dv2, true);
				}
				if (!isFixedDelivery && delVarForRQA.getOrigin() != 7) {
					if (standardDelivery.isCorrectShortages()
							&& !pn.isCleanroomBatch()  //do not create shortages when delivering cleanroom items per line
							&& !pg.isCorrectionShortages()
							&& (!startedFromScansAndCounts
							|| (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))) {
						if (delVarForRQA.isUpdateRentQty() 
								|| (hasRelatedLoanBilling && delVarForRQA.getOrigin() == 3 && (delVarForRQA.getReasonCode() == null
										|| delVarForRQA.getReasonCode().getInventoryTrigger() != 11))) {

							//this part is for create/update rental quantity adjustment and correct delivery variations
							qtyDVShortage = processShortage(workstationPlantDepartmentId, pnl, settingOVERUNDERDELIVERYDATE,
									(!hasRelatedLoanBilling && delVarForRQA.getEndDate() == null)?mOutstandingLoans:0, mQuantity,
									qtyDVShortage, delVarForRQA);
						} else {
							//create DV for shortage
							qtyDVShortage = processShortage(workstationPlantDepartmentId, pnl, settingOVERUNDERDELIVERYDATE,
									isShortageOrRejected?0:mOutstandingLoans, mQuantity,
									qtyDVShortage, delVarForRQA);
						}
					} 
					//do now reduce deliveredamount, because this will be used later when creating deliveryvariations	
					if (!delVarForRQA.isUpdateRentQty() 
							&& (!hasRelatedLoanBilling || delVarForRQA.getOrigin() != 3 || (delVarForRQA.getReasonCode() != null
									&& delVarForRQA.getReasonCode().getInventoryTrigger() == 11))) {

						// Example: amount 5, 3 loans and 4 still available reduces availability by
						// min(4, 2) = 2 and loans by 3.
						mQuantity -= Math.min(mQuantity,
								Math.max(delVarForRQA.getAmount() - (isShortageOrRejected?0:mOutstandingLoans), 0));
						//shortages and rejected items do not consume available loans 
						if (!isShortageOrRejected) {
							mOutstandingLoans -= Math.min(mOutstandingLoans, delVarForRQA.getAmount());
						}
					 				
					}else if (!hasRelatedLoanBilling && delVarForRQA.getEndDate() == null) {
						mQuantity -= Math.min(mQuantity,Math.max(delVarForRQA.getAmount() - mOutstandingLoans, 0)); 
						mOutstandingLoans -= Math.min(mOutstandingLoans, delVarForRQA.getAmount());
					}else {	
						mQuantity -= Math.min(mQuantity, delVarForRQA.getAmount());
					}
				}
			}
		}
		// Final per-line booking, which needs variation creation allowed and a line origin other
		// than 17. Line origin 2 qualifies only from the scans-and-counts dialog.
		if (createDV && (startedFromScansAndCounts || pnl.getOrigin() != 2)  && pnl.getOrigin()!= 17) {
			DeliveryVariations dv = buildDeliveryVariationForDistributedShortages(workstationPlantDepartmentId, pnl, sysSettingSCANSANDCOUNTSSHORTAGES);
			// Shortage still open after the loop is booked through createRemainingShortages, net
			// of what the loop already booked.
			if (pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmount() // remaining shortages
					&& standardDelivery.isCorrectShortages()
					&& !pn.isCleanroomBatch()
					&& !pg.isCorrectionShortages()
					&& (!startedFromScansAndCounts
					|| (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))) {
				createRemainingShortages(pnl, dv, qtyDVShortage);
			} else {//remaining overdelivery adjustments
				// Over-delivery needs delivered above the ordered amount and some delivered
				// quantity left after the loop. It is booked as a negative variation, e.g. ordered
				// 10 and delivered 12 give −2, dated the next day when OVERUNDERDELIVERYDATE is 0.
				if (pnl.getDeliveredAmount() > pnl.getToBeDeliveredAmount()
						&& mQuantity > 0
						&& standardDelivery.isCorrectOverDeliveries()
						&& !pn.isCleanroomBatch()
						&& !pg.isCorrectionOverDeliveries()
						&& (!startedFromScansAndCounts
						|| (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSOVERDEL == 1))) {
					dv.setDeliveryDate(settingOVERUNDERDELIVERYDATE == 0
							? ABSDateUtils.getDatePlusDays(pn.getDeliveryDate(), 1)
									: pn.getDeliveryDate());
					dv.setAmount(-1 * (pnl.getDeliveredAmount() - pnl.getToBeDeliveredAmount()));
					pdDeliveryVariations.createOrStoreDV(dv, true);
				}
			}
		}
							
		return rqaDateCheck;
	}

	/**
	 * Template for the final shortage or over-delivery variation: origin 5, dated the day after
	 * delivery, with caller code free to change the date and amount.
	 */
	private DeliveryVariations buildDeliveryVariationForDistributedShortages(long workstationPlantDepartmentId,
			PackingNoteLine pnl, int sysSettingSCANSANDCOUNTSSHORTAGES) {
		PackingNote pn = pnl.getPackingNote();
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(pn.getDistributionPoint());
		dv.setDeliveryDate(ABSDateUtils.getDatePlusDays(pn.getDeliveryDate(), 1));
		dv.setOrigin(5);
		dv.setCauseNote(pn);
		if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES != 0)
			dv.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
		else
			dv.setPlantDepartment(pn.getPlantDepartment());
		dv.setProduct(pnl.getProduct());
		dv.setSizeDefinition(pnl.getSizeDefinition());
		dv.setFinishingMethod(pnl.getFinishingMethod());
		return dv;
	}

	/**
	 * Books a shortage only when the variation exceeds what delivery plus loans cover. Example:
	 * amount 6, available 2, loans 1 books a new variation of 3 and returns the running shortage
	 * plus 3.
	 */
	private int processShortage(long workstationPlantDepartmentId, PackingNoteLine pnl, int settingOVERUNDERDELIVERYDATE,
			int mOutstandingLoans, int mQuantity, int qtyDVShortage, DeliveryVariations delVarForRQA)
			throws ServerArchipelException {
		if (delVarForRQA.getAmount() > (mQuantity + mOutstandingLoans)) {
			PackingNote pn = pnl.getPackingNote();
			createDVForShortage(delVarForRQA, mQuantity + mOutstandingLoans, pn,  workstationPlantDepartmentId,
					settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays(pn.getDeliveryDate(), 1)
							: pn.getDeliveryDate());
			int qtyForShortageFromThisDV = delVarForRQA.getAmount() - mQuantity - mOutstandingLoans;
			updatePackingNoteLineAfterShortage(pnl, qtyForShortageFromThisDV, delVarForRQA);
			qtyDVShortage += qtyForShortageFromThisDV;
		}
		return qtyDVShortage;
	}

	/**
	 * Notes of origins 3 to 12 (except 11 and 12 are listed explicitly), 14, 16 and 21, and clean
	 * returns, create no variations. Unless the company is CustomerCode.LLG, line origin 1 is also
	 * excluded. Line origin 2 is excluded when it comes from the scans-and-counts dialog with both
	 * SCANSANDCOUNTS settings at 0.
	 */
	private boolean isCreateDV(PackingNoteLine pnl, int sysSettingSCANSANDCOUNTSSHORTAGES,
			int sysSettingSCANSANDCOUNTSOVERDEL) {
		PackingNote pn = pnl.getPackingNote();
		boolean createDV = pn.getOrigin() != 11 && pn.getOrigin() != 12 && pn.getOrigin() != 3
				&& pn.getOrigin() != 4 && pn.getOrigin() != 5
				&& pn.getOrigin() != 6 && pn.getOrigin() != 7
				&& pn.getOrigin() != 8 && pn.getOrigin() != 9
				&& pn.getOrigin() != 10 && pn.getOrigin() != 16
				&& pn.getOrigin() != 14 && pn.getOrigin() != 21 && !pn.isCleanReturn();
		if (!CustomerCode.LLG.getCode().equalsIgnoreCase(getCompanyShortName()) && createDV) {
			createDV = pnl.getOrigin() != 1
					&& (pnl.getOrigin() != 2
							|| !startedFromScansAndCounts
							|| sysSettingSCANSANDCOUNTSSHORTAGES + sysSettingSCANSANDCOUNTSOVERDEL != 0);
		}
		return createDV;
	}


	/**
	 * Keeps one entry per tax group code; the first line of a group fixes its description and
	 * percentage, and later lines only add their tax, e.g. 3.78 then 1.05 give 4.83.
	 */
	private static void fillPackingNoteTaxesList(PackingNote pn, List<PackingNoteTax> taxes, double tax,
			TaxGroup foundTaxGroup, double factor) {

		PackingNoteTax pnt = taxes.stream()
				.filter(pnTax -> pnTax.getTaxGroupCode().equals(foundTaxGroup.getCode())).findFirst().orElse(null);

		if (pnt == null) {
			pnt = new PackingNoteTax();
			pnt.setPackingnoteID(pn.getID());
			pnt.setTaxGroupCode(foundTaxGroup.getCode());
			pnt.setTaxGroupDescription(foundTaxGroup.getDescription());
			pnt.setTaxPercentage(factor);
			taxes.add(pnt);
		}
		pnt.setAmount(pnt.getAmount() + tax);
		
	}

	/**
	 * Dated at the variation's charge start date, or the delivery date when there is none. The
	 * quantity is the smaller of the available quantity and the variation amount, and nothing is
	 * written when it is 0 or less. A unique-constraint clash adds the quantity to the matching
	 * row, e.g. 4 added to an existing 6 gives 10. Remark, origin and sample flag are taken from
	 * the new one.
	 */
	private Date createUpdateRQAForDeliveryVar(PackingNote pn, Date rqaDateCheck,
			ProductListPerDistributionPoint plpdp, int mQuantity, DeliveryVariations delVarForRQA)
			throws ServerArchipelException {
		rqaDateCheck = delVarForRQA.getChargeStartDate() != null
				? ABSDateUtils.getMinDateAcceptNull(rqaDateCheck, delVarForRQA.getChargeStartDate())
				: rqaDateCheck;
		// create the rental quantity adjustment, or add to the existing one
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setProductListPerDistributionPoint(plpdp);
		rqa.setDbFlag('I');
		rqa.setAdjustmentDate(delVarForRQA.getChargeStartDate() == null ? pn.getDeliveryDate()
				: delVarForRQA.getChargeStartDate());
		rqa.setRemark(delVarForRQA.getProductConversionCPL() == null ? delVarForRQA.getReference()
				: delVarForRQA.getProductConversionCPL().getRemark());
		rqa.setReasonCode(delVarForRQA.getAdjustmentReason());
		rqa.setDeliveryVariation(delVarForRQA);
		// Origin 0 marks an open-ended variation and 2 one with an end date.
		rqa.setOrigin(delVarForRQA.getEndDate() == null ? 0 : 2);
		rqa.setSampleItem(delVarForRQA.getAdjustmentReason() != null
				&& delVarForRQA.getAdjustmentReason().isSampleIssue());
		rqa.setQuantity(Math.min(mQuantity, delVarForRQA.getAmount()));
		if (rqa.getQuantity() > 0)
			try {
				deliveryService.genericCreate(rqa);
			} catch (UniqueConstrainedException e) {

				SelectionCriteria sc2 = new SelectionCriteria();
				sc2.addCondition("productListPerDistributionPoint", 1,
						Long.valueOf(rqa.getProductListPerDistributionPoint().getID()),
						9);
				sc2.addCondition("adjustmentDate", 1,
						rqa.getAdjustmentDate(),
						9);
				if (rqa.getReasonCode() != null)
					sc2.addCondition("reasonCode", 1,
							Long.valueOf(rqa.getReasonCode().getID()),
							9);
				if (rqa.getDeliveryVariation() != null)
					sc2.addCondition("deliveryVariations", 1,
							Long.valueOf(rqa.getDeliveryVariation().getID()),
							9);

				List<RentalQuantityAdjustment> al = deliveryService.genericGetAll(sc2,
						RentalQuantityAdjustment.class);
				if (al != null && !al.isEmpty()) {
					RentalQuantityAdjustment r = al.get(0);
					r = deliveryService.genericLoad(r.getID(), RentalQuantityAdjustment.class);
					r.setDbFlag('U');
					r.setQuantity(r.getQuantity() + rqa.getQuantity());
					r.setRemark(rqa.getRemark());
					r.setOrigin(rqa.getOrigin());
					r.setSampleItem(rqa.isSampleItem());
					deliveryService.genericStore(r);
				}

			}
		return rqaDateCheck;
	}

	/**
	 * Only the ID is set unless fixed delivery adjustment is active and an ID exists; only then
	 * are fields such as adjustCircInventory loaded.
	 */
	private ProductListPerDistributionPoint getProductListPerDistributionPointForPNL(PackingNote pn,
			PackingNoteLine pnl) throws ServerArchipelException {
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
		long id = pdProductListPerDistributionPoint.getPLPDPID(pn.getDistributionPoint().getID(),
				pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		plpdp.setID(id);
		if (hasFixedDeliveryAdjustCirc && plpdp.getID() > 0)
			plpdp = deliveryService.genericLoadInfo(plpdp.getID(), ProductListPerDistributionPoint.class);
		return plpdp;
	}

	/**
	 * Picks delivered merchandise of type 3 that records passive stock from stock room locations
	 * in the order the lookup returns them, writing one negative stock transaction and one FIFO
	 * value decrease per location. Example: 7 delivered from locations holding 4 and 5 takes 4,
	 * then 3. When the locations hold too little, the loop ends with the rest unpicked and no
	 * exception.
	 */
	private void manageStockWhenPackingNoteLineOnPickList(PackingNote pn, StockRoom stockRoom,
			ReasonCode reasonCodeForDN, PackingNoteLine pnl) throws ServerArchipelException {
		if (useStockModule && stockRoom != null && pnl.getProduct().getTypeOfMerchandise() == 3
				&& pnl.getProduct().isRecordPassiveStock()) {

			StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(stockRoom.getID(),
					pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), -1, false);
			boolean existsPackingNoteSTockTransaction = pdPackingNoteStockTransaction.existsPackingNoteSTockTransaction(pnl.getID());
			if (srpg != null && (!hasBulkPackingAssistantModule  || !existsPackingNoteSTockTransaction)) {
				List<StockRoomLocation> allLoc = pdStockRoomLocation.getStockRoomLocationsWithQty(stockRoom.getID(),
						srpg.getID());
				long qtyToPick = pnl.getDeliveredAmount();
				// take the delivered quantity from the stock room locations in order
				for (StockRoomLocation srl : allLoc) {
					// Returns as soon as the delivered amount is fully picked, so later locations
					// are not touched.
					if (qtyToPick == 0)
						return;
					long qtyOnStock = srl.getNoOfItemsStocked();
					int qtyToReduce = 0;
					// An equal quantity goes to the else branch, which empties the location and
					// sets the remaining amount to 0.
					if (qtyOnStock > qtyToPick) {
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qtyToPick, false);
						qtyToReduce = (int) qtyToPick;
						qtyToPick = 0;
					} else {
						qtyToPick -= qtyOnStock;
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qtyOnStock, false);
						qtyToReduce = (int) qtyOnStock;
					}
					StockTransaction stockTransaction = new StockTransaction(srpg.getID(), Date.valueOf(LocalDate.now()),
							reasonCodeForDN.getID(), 50L, false,
							Timestamp.valueOf(LocalDateTime.now()), srl.getID(), -1L, -qtyToReduce);
					long stockTransID = this.deliveryService.genericCreate(stockTransaction);
					pdStockTransaction.updateStockTransaction(stockTransID, -999L, srpg.getID(),
							pn.getNoteNumber(), 12);
					stockRoomService.createPackingNoteStockTrans(stockTransID, pnl, -qtyToReduce);
					stockRoomService.decreaseStockValueFifo(srpg, qtyToReduce, 6,
							null, Long.valueOf(pn.getNoteNumber()), -1L);
				}
			}
		}
	}

	/**
	 * One row per customer, department, distribution point, weighing category, date and process
	 * business unit. Notes of origin 8 add net weight to soil weight; all others add to clean
	 * weight.
	 */
	private void createUpdateWeighingHistoryWhenProcessingDN(PackingNote pn, PackingNoteContainer pnc)
			throws ServerArchipelException {
		long idCust = pn.getCustomer().getID();
		long idDept = pn.getDepartment().getID();
		long idDP = pn.getDistributionPoint().getID();
		long idWC = pnc.getWeighingCategory().getID();
		WeighingHistory wh = (WeighingHistory) pdWeighingHistory.getUnique(idCust, idDept, idDP, idWC,
				pn.getDeliveryDate(), pn.getProcessBU().getID());
		if (wh == null) {
			wh = new WeighingHistory();
			wh.setCustomerLink(new CustomerLink(idCust));
			wh.setDepartmentLink(new DepartmentLink(idDept));
			wh.setDistributionPointLink(new DistributionPointLink(idDP));
			wh.setWeighingCategoryLink(new WeighingCategoryLink(idWC));
			wh.setWeighingDate(pn.getDeliveryDate());
			wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
			wh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
			wh.setYear(ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));

			if (pn.getOrigin() == 8) {
				wh.setSoilWeight(pnc.getGrossWeight() - pnc.getTareWeight());
				wh.setCleanWeight(0.0);
			} else {
				wh.setSoilWeight(0.0);
				wh.setCleanWeight(pnc.getGrossWeight() - pnc.getTareWeight());
			}

			wh.setProcessBusinessUnit(pn.getProcessBU());
			wh.setInvoiceBusinessUnit(pn.getInvoiceBU());
			deliveryService.genericCreate(wh);
		} else {
			if (pn.getOrigin() == 8) {
				wh.setSoilWeight(wh.getSoilWeight() + pnc.getGrossWeight() - pnc.getTareWeight());
			} else {
				wh.setCleanWeight(wh.getCleanWeight() + pnc.getGrossWeight() - pnc.getTareWeight());
			}
			deliveryService.genericStore(wh);
		}

	}

	/**
	 * Looks up a sales price with billing method 4 at the delivery date; no price aborts
	 * processing with a message naming product, size and finishing method.
	 */
	private double calculateSalesPriceWhenProcessingDN(PackingNote pn, PackingNoteLine pnl)
			throws ServerArchipelException {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setBillingMethod(4);
		plpc.setCustomerID(pn.getCustomer().getID());
		plpc.setProduct(pnl.getProduct());
		plpc.setSizeDefinition(pnl.getSizeDefinition());
		GenericPrice gprice = Main.getBean(PricesPDHelper.class).findPrice(4, plpc, pn.getDeliveryDate(), false);
		if (gprice == null) {
			String msg = res.getString("Product") + " " + pnl.getProduct().getCode() + ", "
					+ res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", "
					+ res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + " : "
					+ res.getString("noSalesPrice") + " " + res.getString("msgDeliveryNoteNotProcessed");
			throw new ServerArchipelException(msg);
		}
		return gprice.getPrice();
	}

	/**
	 * COG wash price type 2 is tried first; type 1 is tried only when the customer's COG charge
	 * setting is 1. When neither is found, processing stops.
	 */
	private double calculateCOGWashPriceWhenProcessingDN(PackingNote pn, PackingNoteLine pnl,
			ProductListPerCustomer plpcOLD) throws ServerArchipelException {
		GenericWashPrice gwpCOG = Main.getBean(PricesPDHelper.class).findWashPrice(2,
				pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
				pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
		if (gwpCOG == null && plpcOLD.getChargeWashesOnlyForCOG() == 1) {
			gwpCOG = Main.getBean(PricesPDHelper.class).findWashPrice(1,
					pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
					pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
		}

		if (gwpCOG == null) {
			String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "."
					+ res.getString("Product") + " " + pnl.getProduct().getCode() + ", "
					+ res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", "
					+ res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + " : "
					+ res.getString("noCOGWashPrice") + " "
					+ res.getString("msgDeliveryNoteNotProcessedCOG");
			throw new ServerArchipelException(msg);
		}
		return gwpCOG.getPrice();
	}
	/**
	 * A missing wash price of the requested type aborts processing with a message naming customer,
	 * product, size and finishing method.
	 */
	private double calculateWashPriceWhenProcessingDN(PackingNote pn, PackingNoteLine pnl,
			ProductListPerCustomer plpcOLD, int washPriceType) throws ServerArchipelException {
		GenericWashPrice gwp = Main.getBean(PricesPDHelper.class).findWashPrice(washPriceType,
				pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
				pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
		if (gwp == null) {

			String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "."
					+ res.getString("Product") + " " + pnl.getProduct().getCode() + ", "
					+ res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", "
					+ res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode() + " : "
					+ res.getString("noWashPrice") + " for SPLIT price type; "
					+ res.getString("msgDeliveryNoteNotProcessed");
			throw new ServerArchipelException(msg);
		}
		return gwp.getPrice();
	}

	/**
	 * A row is written unless the note has origin 7, the line changed nothing, or a correction
	 * reason code does not correct delivery history. Example: no DELNOTEALLOWNEGATIVE, delivered
	 * 0, standard 5 still writes a row with ordered 5 and shortage 5. Rows are keyed by customer,
	 * department, distribution point, product, size, finishing, date, process business unit and
	 * pack indication, and later lines add to them.
	 */
	private void writeDeliveryHistoryWhenProcessingDN(PackingNote pn, boolean correctionTicket, PackingNoteLine pnl,
			Plant plant) throws ServerArchipelException {
		boolean correction = ABSServerUtils.getBooleanSetting(plant, "DELNOTEALLOWNEGATIVE");
		boolean hasCorrectionDeliveryHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.CORRECTIONDELIVERYHISTORY);
		boolean shouldWriteDeliveryHistory = (pn.getOrigin() != 7) && (
				(!correction && (pnl.getDeliveredAmount() != 0
						|| (pnl.getVariationAmount() + pnl.getStandardAmount()) > pnl.getDeliveredAmount()))
						|| (correction &&
								((pn.getOrigin() == 1 && pnl.getDeliveredAmount() < 0)
										|| pnl.getDeliveredAmount() != 0
										|| (pnl.getVariationAmount() + pnl.getStandardAmount()) > pnl.getDeliveredAmount()))
						|| (correctionTicket))
				&& (!hasCorrectionDeliveryHistory || pnl.getCorrectionReasonCode() == null || pnl.getCorrectionReasonCode().isCorrectDeliveryHistory());

		if (!shouldWriteDeliveryHistory) {
			return;
		}

		long idCust = pn.getCustomer().getID();
		long idDept = pn.getDepartment().getID();
		long idDP = pn.getDistributionPoint().getID();
		Product pnlProduct = pnl.getProduct();
		long idProd = pnlProduct.getID();
		long idSize = pnl.getSizeDefinition().getID();
		// The pack flag is set on the line's product object itself, so later code reading that
		// product sees it too.
		pnlProduct.setPack(pnlProduct.isPack() || pnlProduct.getPackType() == 1
				|| pnlProduct.getPackType() == 2
				|| pnlProduct.getPackType() == 3);

		DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd,
				idSize, pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), pn.getProcessBU().getID(),
				idProd, pnlProduct.isPack() ? (short) 3
						: (short) 1);
		double pieceWeight = pdProductListPerCustomer.getSoilWeightFromPLPCorProductSize(
				pn.getDeliveryDate(), idCust, idProd, idSize,
				pnl.getFinishingMethod().getID());
		// The theoretical product weight is used when neither the product list nor the product
		// size has a soil weight.
		if (pieceWeight == 0.0) {
			pieceWeight = pnlProduct.getTheoreticalWeight();
		}
		if (dh == null) {
			long parentID = pdProduct.getParentProductId(pnlProduct.getID());
			dh = new DeliveryHistory();
			dh.setCustomerLink(new CustomerLink(idCust));
			dh.setDepartmentLink(new DepartmentLink(idDept));
			dh.setDistributionPointLink(new DistributionPointLink(idDP));
			dh.setProductLink(new ProductLink(idProd));
			dh.setParentPackProductID(idProd);
			dh.setParentProductID(parentID);
			dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));
			dh.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
			dh.setCurrency(new Currency(pn.getCustomer().getCurrency().getID()));
			dh.setDeliveryDate(pn.getDeliveryDate());
			dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
			dh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
			dh.setYear(ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));
			dh.setAmountOrdered((long) pnl.getStandardAmount() + pnl.getVariationAmount());
			dh.setAmountDelivered(pnl.getDeliveredAmount());
			if (pnlProduct.isPack()) {
				dh.setPackIndication((short) 3);
			} else {
				dh.setPackIndication((short) 1);
			}
			// New rows record a shortage only outside correction tickets and only when delivered
			// is between 0 and the ordered amount.
			if (!correctionTicket
					&& pnl.getDeliveredAmount() >= 0
					&& pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {				
				dh.setAmountShortage((long) pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
			}
			dh.setProcessBusinessUnit(new BusinessUnit(pn.getProcessBU().getID()));
			dh.setInvoiceBusinessUnit(new BusinessUnit(pn.getInvoiceBU().getID()));
			dh.setPackingNoteLineID(pnl.getID());
			dh.setAmountStandard(pnl.getStandardAmount());
			dh.setPieceWeight(pieceWeight);
			deliveryService.genericCreate(dh);
		} else {
			DTODeliveredAmountPerStatusCode dtoDeliveredAmountPerStatusCode = pdDeliveryHistory.getSumDeliveryHistoryForProcessingNote(dh.getID(), pnl.getID());
			// The delivered amount is not added when the lookup reports status code "30" and a
			// delivered amount equal to the row's; that case is only logged, while ordered,
			// standard and shortage still accumulate.
			if (dtoDeliveredAmountPerStatusCode!=null && dtoDeliveredAmountPerStatusCode.getStatusCode().equals("30") && dh.getAmountDelivered() == dtoDeliveredAmountPerStatusCode.getDeliveredAmount()) {
				ExceptionHandlerServer.addToLog("ABS-53353, dh.getID()" + dh.getID() + ", pnl.getID()" + pnl.getID());
			} else {
				dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
			}
			dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount()
					+ pnl.getVariationAmount());
			if (!correctionTicket && pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {				
				dh.setAmountShortage(dh.getAmountShortage()
						+ pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
			}
			dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
			dh.setPackingNoteLineID(pnl.getID());
			dh.setPieceWeight(pieceWeight);
			deliveryService.genericStore(dh);
		}
	}

	/**
	 * Reduces the previous-rejected counter for subtype 3 or the previous-shortage counter for
	 * subtype 2; other subtypes and a zero quantity change nothing.
	 */
	private static void updatePackingNoteLineAfterShortage(PackingNoteLine pnl, int qtyShortage,
			DeliveryVariations delVarForRQA) throws ServerArchipelException {
		if (qtyShortage == 0) {
			return;
		}

		int newQty = 0;
		if (delVarForRQA.getSoilCountSubType() == 3) {

			newQty = pnl.getNoChargePrevRejected() - qtyShortage;
			pnl.setNoChargePrevRejected(newQty);
			pnl.setDbFlag('U');
		} else if (delVarForRQA.getSoilCountSubType() == 2) {
			newQty = pnl.getNoChargePrevShortage() - qtyShortage;
			pnl.setNoChargePrevShortage(newQty);
			pnl.setDbFlag('U');

		}
	}

	/**
	 * Mutable holder that calculateShortage updates in place across a line's nonconformities.
	 */
	private static class PackingNoteAmounts {
		int shortage;
		int delivered;
		int remainder;

		public PackingNoteAmounts(int shortage, int delivered, int remainder) {
			this.shortage = shortage;
			this.delivered = delivered;
			this.remainder = remainder;
		}

		public int getMShort() {
			return shortage;
		}

		public void setMShort(int mShort) {
			this.shortage = mShort;
		}

		public int getMDelivered() {
			return delivered;
		}

		public void setMDelivered(int mDelivered) {
			this.delivered = mDelivered;
		}

		public int getMRemainder() {
			return remainder;
		}

		public void setMRemainder(int mRemainder) {
			this.remainder = mRemainder;
		}
	}

	/**
	 * Skipped when settlement is active; a failure goes to the exception handler and does not stop
	 * processing.
	 */
	private void updateFirstServiceDate(boolean settlementActive, PackingNote packingNote)
			throws ServerArchipelException {
		if (!settlementActive) {
			try {
				pdCustomer.updateFirstServiceDate(packingNote.getCustomer().getID(),
						packingNote.getDeliveryDate());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Stores the new delivery date, container count and employee (only for a positive ID) before
	 * running the full process. The plant comes from the note's processing business unit, with no
	 * correction ticket and no on-site flag.
	 */
	public void processOverview(long packingNoteID, Date deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
		PackingNote pn = deliveryService.genericLoadInfo(packingNoteID, PackingNote.class);
		pn.setDeliveryDate(deliveryDate);
		pn.setNumberOfColli(noOfContainers);
		if (employeeID > 0)
			pn.setEmployee(new Employee(employeeID));
		pdPackingNote.storeInfo(pn);

		long plantId = pdPlant.getPlantForBusinessUnit(pn.getProcessBU().getID());
		this.process(packingNoteID, new Plant(plantId), false, false);
	}
		
		/**
		 * Locks the bulk note. It can create a consignment note linking its bin notes and
		 * corrections. It adds the generated notes' ordered amounts to delivery history with
		 * delivered 0, then spreads each bulk line's delivered amount over those rows. It finally
		 * sets the bulk note to status "30". The consignment note is returned, or null when none
		 * was requested.
		 */
		public ConsignmentNote processBulk(long bulkNoteID, boolean consignmentNote) throws ServerArchipelException
	    {
	    	// Read from the session's business unit plant rather than the bulk note; a failed read
	    	// leaves it false.
	    	boolean recordOnSiteInventory = false;
	    	try {
	    		recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			PackingNote bulkNote = new PackingNote(bulkNoteID);
	        int noLocked = pdPackingNote.loadWithLock(bulkNote);
	        if (noLocked == 0) throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
			ConsignmentNote cn = null;
			if (consignmentNote)
			{
				cn = new ConsignmentNote();
				cn.setBusinessUnit(session.getCurrentBusinessUnit());
				cn.setCustomer(bulkNote.getCustomer());
				cn.setDeliveryDate(bulkNote.getDeliveryDate());
				cn.setRoute(bulkNote.getRoute());
				cn.setStopNumber(bulkNote.getStopNumber());
		        cn.setID(deliveryService.genericCreate(cn));
		        SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("origin", 1, Integer.valueOf(7), 9);     
				sc.addCondition("statuscode", 2, "40", 9);     
				sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);  
				// Bin notes are selected by origin, status code and bulk note ID; a null result
				// just skips the linking.
				List<PackingNote> binNotes = pdPackingNote.getCollection(sc, false); 
				if (binNotes != null)
				{
					pdPackingNote.setNotesForConsignment(binNotes, cn.getID());
				}
				List<PackingNote> corrections = pdPackingNote.getNotesForBulkConsignment(bulkNote.getCustomer().getID(), bulkNote.getDeliveryDate());
				pdPackingNote.setNotesForConsignment(corrections, cn.getID());
			}
	        SelectionCriteria sc = new SelectionCriteria();
	        List<Integer> groupNumbers= new ArrayList<>();
	        groupNumbers.add(Integer.valueOf(0));
	        groupNumbers.add(Integer.valueOf(22));
	        sc.addCondition("origin", 17, groupNumbers, 9);     
	        sc.addCondition("statuscode", 2, "40", 9);     
	        sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);        
	        List<PackingNote> generated = deliveryService.genericGetAll(sc,PackingNote.class);
			// Rows touched so far; the list is searched with indexOf, which relies on the row
			// type's equals, and later matched by product, size and finishing method.
			ArrayList deliveryhistories = new ArrayList();
			if (generated != null && !generated.isEmpty()) {
				Iterator it = generated.iterator();
				while (it.hasNext())
				{
					PackingNote pn = (PackingNote)it.next();
					List lines = pdPackingNoteLine.loadAll(pn.getID()); 
					if (lines != null)
					{
						Iterator it2 = lines.iterator();
						while (it2.hasNext())
						{
							PackingNoteLine pnl = (PackingNoteLine)it2.next();
							long idCust = pn.getCustomer().getID();
							long idDept = pn.getDepartment().getID();
							long idDP = pn.getDistributionPoint().getID();
							long idProd = pnl.getProduct().getID();
							long idSize = pnl.getSizeDefinition().getID();
							DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), pn.getProcessBU().getID(), idProd, pnl.getProduct().isPack()?(short) 3:(short) 1);

							if (dh == null) {
								dh = new DeliveryHistory();
								dh.setCustomerLink(new CustomerLink(pn.getCustomer().getID()));
								dh.setDepartmentLink(new DepartmentLink(pn.getDepartment().getID()));
								dh.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
								dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
								dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
								dh.setFinishingMethod(pnl.getFinishingMethod());
								dh.setCurrency(pn.getCustomer().getCurrency());
								dh.setDeliveryDate(pn.getDeliveryDate());
								dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
								dh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
								dh.setYear(ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));
								dh.setAmountOrdered((long) pnl.getStandardAmount()+pnl.getVariationAmount());
								dh.setAmountStandard(pnl.getStandardAmount());
								dh.setAmountDelivered(0L);
								dh.setProcessBusinessUnit(pn.getProcessBU());
								dh.setInvoiceBusinessUnit(pn.getInvoiceBU());
								dh.setPackIndication(pnl.getProduct().isPack()?(short) 3:(short) 1);
								dh.setParentPackProductID(pnl.getProduct().getID());
								dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
								dh.setPackingNoteLineID(pnl.getID());
								dh.setID(deliveryService.genericCreate(dh));
								deliveryhistories.add(dh);
							}
							else {
								int i = deliveryhistories.indexOf(dh);
								dh.setAmountOrdered(dh.getAmountOrdered()+pnl.getStandardAmount()+pnl.getVariationAmount());
								dh.setAmountStandard(dh.getAmountStandard()+pnl.getStandardAmount());
								dh.setPackingNoteLineID(pnl.getID());
								deliveryService.genericStore(dh);  
								if(i < 0) {
									deliveryhistories.add(dh);
								}else {
									deliveryhistories.set(i, dh);
								}
							}

						}
					}
				}
			}
			Date delDate = bulkNote.getDeliveryDate();
	        List bulkLines = pdPackingNoteLine.loadAll(bulkNoteID); 
	        if (bulkLines != null)
	        {
	            Iterator it = bulkLines.iterator();
	            while (it.hasNext())
	            {
	                PackingNoteLine pnl = (PackingNoteLine)it.next();
	                // Compares the bulk line's ordered amount with the sum already ordered on the
	                // generated notes' rows for the same product, size and finishing method.
	                long newOrderedQty = (long) pnl.getStandardAmount() + pnl.getVariationAmount();
	                long oldOrderedQty = 0;
	                Iterator itc = deliveryhistories.iterator();
	                while (itc.hasNext())
	                {
	                    DeliveryHistory dh = (DeliveryHistory)itc.next();
	                    if (dh.getProductLink().getID() == pnl.getProduct().getID() &&
	                        dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() &&
	                        dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
	                    {
	                        oldOrderedQty+=dh.getAmountOrdered();
	                    }
	                }
	                // Allocation method 0 distributes the delivered amount over the generated
	                // rows. Other methods book it only on the bulk note's own row.
	                if (bulkNote.getCustomer().getAllocationMethod() == 0)
	                {
	                	// Exact delivery: each matching generated row is marked delivered for its
	                	// full ordered amount.
	                	if (pnl.getToBeDeliveredAmount() == pnl.getDeliveredAmount() && newOrderedQty == oldOrderedQty)
	                	{
	                		Iterator it2 = deliveryhistories.iterator();
	                		while (it2.hasNext())
	                		{
	                			DeliveryHistory dh = (DeliveryHistory)it2.next();
	                			if (dh.getProductLink().getID() == pnl.getProduct().getID() &&
	                					dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() &&
	                					dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
	                			{
	                				dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
	                				deliveryService.genericStore(dh); 
	                    			if (recordOnSiteInventory)
	                    			{
	                    				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(), dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
	                    			}
	                			}
	                		}
	                	}
	                	// Over-delivery: generated rows receive their ordered amounts and the bulk
	                	// row takes the rest. Example: rows of 3 and 4, bulk ordered 9 and
	                	// delivered 10 give the bulk row ordered 2 and delivered 3.
	                	if (pnl.getToBeDeliveredAmount() < pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount() == pnl.getDeliveredAmount() && newOrderedQty > oldOrderedQty))
	                	{
	                		long delivered = 0;
	                		Iterator it2 = deliveryhistories.iterator();
	                		while (it2.hasNext())
	                		{
	                			DeliveryHistory dh = (DeliveryHistory)it2.next();
	                			if (dh.getProductLink().getID() == pnl.getProduct().getID() &&
	                					dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() &&
	                					dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
	                			{
	                				dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
	                				delivered+=dh.getAmountOrdered();
	                				deliveryService.genericStore(dh);  
	                    			if (recordOnSiteInventory)
	                    			{
	                    				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(), dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
	                    			}
	                			}
	                		}
                    		long idCust = bulkNote.getCustomer().getID();
                    		long idDept = bulkNote.getDepartment().getID();
                    		long idDP = bulkNote.getDistributionPoint().getID();
                    		long idProd = pnl.getProduct().getID();
                    		long idSize = pnl.getSizeDefinition().getID();
                    		DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack()?(short) 3:(short) 1);
                    		if (dh == null) {
		                		dh = new DeliveryHistory();
		                		dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
		                		dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
		                		dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
		                		dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
		                		dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
		                		dh.setFinishingMethod(pnl.getFinishingMethod());
		                		dh.setDeliveryDate(delDate);
		                		dh.setCurrency(bulkNote.getCustomer().getCurrency());
								dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(bulkNote.getDeliveryDate()));
								dh.setWeek(ABSDateUtils.getWeekNumber(bulkNote.getDeliveryDate()));
								dh.setYear(ABSDateUtils.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
		                		dh.setAmountOrdered(newOrderedQty-oldOrderedQty);
		                		dh.setAmountDelivered(pnl.getDeliveredAmount()-delivered);
		                		dh.setProcessBusinessUnit(bulkNote.getProcessBU());
		                		dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
		                		dh.setPackIndication(pnl.getProduct().isPack()?(short) 3:(short) 1);
		                		dh.setParentPackProductID(pnl.getProduct().getID());
		                		dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
		                		dh.setPackingNoteLineID(pnl.getID());
		                		deliveryService.genericCreate(dh);          
                    		}
                    		else {
                        		dh.setAmountOrdered(dh.getAmountOrdered()+newOrderedQty-oldOrderedQty);
                        		dh.setAmountDelivered(dh.getAmountDelivered()+pnl.getDeliveredAmount()-delivered);      
                        		dh.setPackingNoteLineID(pnl.getID());
                        		deliveryService.genericStore(dh);   
                    		}
                    		deliveryhistories.add(dh);
	                    	if (recordOnSiteInventory)
	                    	{
	                    		pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(), dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
	                    	}
	                	}
	                	// Under-delivery: generated rows still receive their full ordered amounts
	                	// and the bulk row carries the negative difference. Example: rows of 3 and
	                	// 4 and delivered 5 give the bulk row delivered −2; when the standard
	                	// delivery corrects shortages this also sets shortage 2.
	                	if (pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount() == pnl.getDeliveredAmount() && newOrderedQty < oldOrderedQty))
	                	{
	                		Iterator it2 = deliveryhistories.iterator();
	                		long ordered = 0;
	                		long delivered = 0;
	                		while (it2.hasNext())
	                		{
	                			DeliveryHistory dh = (DeliveryHistory)it2.next();
	                			if (dh.getProductLink().getID() == pnl.getProduct().getID() &&
	                					dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() &&
	                					dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
	                			{
	                				dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
	                				ordered+=dh.getAmountOrdered();
	                				delivered+=dh.getAmountOrdered();
	                				deliveryService.genericStore(dh); 
	                    			if (recordOnSiteInventory)
	                    			{
	                    				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(), dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
	                    			}
	                			}
	                		}
	                		long idCust = bulkNote.getCustomer().getID();
	                		long idDept = bulkNote.getDepartment().getID();
	                		long idDP = bulkNote.getDistributionPoint().getID();
	                		long idProd = pnl.getProduct().getID();
	                		long idSize = pnl.getSizeDefinition().getID();
	                    	StandardDelivery ds = pdStandardDelivery.getDeliveryStandard(bulkNote.getDistributionPoint().getID(), bulkNote.getSequenceNumber());
	                		DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack()?(short) 3:(short) 1);
	                		if (dh == null) {
		                		dh = new DeliveryHistory();
		                		dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
		                		dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
		                		dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
		                		dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
		                		dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
		                		dh.setFinishingMethod(pnl.getFinishingMethod());
		                		dh.setDeliveryDate(delDate);
		                		dh.setCurrency(bulkNote.getCustomer().getCurrency());
								dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(bulkNote.getDeliveryDate()));
								dh.setWeek(ABSDateUtils.getWeekNumber(bulkNote.getDeliveryDate()));
								dh.setYear(ABSDateUtils.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
		                		dh.setAmountOrdered(newOrderedQty-oldOrderedQty);
		                		dh.setAmountDelivered(pnl.getDeliveredAmount()-delivered);
		                    	if (ds != null && ds.isCorrectShortages() && ordered != 0)
		                    	{
		                    		dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));
		                    	}
		                		dh.setProcessBusinessUnit(bulkNote.getProcessBU());
		                		dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
		                		dh.setPackIndication(pnl.getProduct().isPack()?(short) 3:(short) 1);
		                		dh.setParentPackProductID(pnl.getProduct().getID());
		                		dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
		                		dh.setPackingNoteLineID(pnl.getID());
		                		deliveryService.genericCreate(dh);          
	                		}
	                		else {
	                    		dh.setAmountOrdered(dh.getAmountOrdered()+newOrderedQty-oldOrderedQty);
	                    		dh.setAmountDelivered(dh.getAmountDelivered()+pnl.getDeliveredAmount()-delivered);    
	                        	if (ds != null && ds.isCorrectShortages() && ordered != 0)
	                        	{
	                        		dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));
	                        	}
	                    		dh.setPackingNoteLineID(pnl.getID());
	                    		deliveryService.genericStore(dh);   
	                		}
	                		deliveryhistories.add(dh);
	                    	if (recordOnSiteInventory)
	                    	{
	                    		pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(), dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
	                    	}
	                	}
	                }
	                else
	                {
	                    // The generated rows keep delivered 0, and the whole delivered amount of
	                    // the bulk line lands on the bulk note's own row.
	                    long idCust = bulkNote.getCustomer().getID();
	                    long idDept = bulkNote.getDepartment().getID();
	                    long idDP = bulkNote.getDistributionPoint().getID();
	                    long idProd = pnl.getProduct().getID();
	                    long idSize = pnl.getSizeDefinition().getID();
	                    DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack()?(short) 3:(short) 1);
	                    if (dh == null) {
	                		dh = new DeliveryHistory();
	                		dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
	                		dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
	                		dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
	                		dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
	                		dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
	                		dh.setFinishingMethod(pnl.getFinishingMethod());
	                		dh.setDeliveryDate(delDate);
	                		dh.setCurrency(bulkNote.getCustomer().getCurrency());
							dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(bulkNote.getDeliveryDate()));
							dh.setWeek(ABSDateUtils.getWeekNumber(bulkNote.getDeliveryDate()));
							dh.setYear(ABSDateUtils.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
	                		dh.setAmountOrdered(0L);
	                		dh.setAmountDelivered(pnl.getDeliveredAmount());
	                		dh.setProcessBusinessUnit(bulkNote.getProcessBU());
	                		dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
	                		dh.setPackIndication(pnl.getProduct().isPack()?(short) 3:(short) 1);
	                		dh.setParentPackProductID(pnl.getProduct().getID());
	                		dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
	                		dh.setPackingNoteLineID(pnl.getID());
	                		deliveryService.genericCreate(dh);          
	                    }
	                    else {
	                    	dh.setAmountOrdered(dh.getAmountOrdered()+newOrderedQty-oldOrderedQty);
	                    	dh.setAmountDelivered(dh.getAmountDelivered()+pnl.getDeliveredAmount());
	                    	dh.setPackingNoteLineID(pnl.getID());
	                    	deliveryService.genericStore(dh);    
	                    } 
	                    deliveryhistories.add(dh);
	                    if (recordOnSiteInventory)
	                    {
	                    	pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(), dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
	                    }
	                }
	            }
	        }
	        // The bulk note is stored with status "30" before the route control update, so that
	        // update's failure, which is only logged, does not undo the status.
	        Status status = new Status(appServerCache.getStatusID("PN",
	        		"30",session.getLocale()));
	        bulkNote.setStatus(status);
	        deliveryService.genericStore(bulkNote);
	        try
	        {
	        	pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(bulkNote);
	  		}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e,"");
			}
			return cn;
	    }

	    /**
	     * Checks each delivered line without a free-of-charge reason against a product list with
	     * frequency 2 and period 1 and its most recent free-of-charge adjustment. It then stores
	     * overuse history, sends a message, or creates an email document. Example: 50 free with
	     * OVERUSENOTIFICATIONLIMIT 10 gives limit ceil(90 × 50 / 100) = 45, so 46 delivered
	     * triggers. A missing email setting, service employee or address aborts processing.
	     */
	    private void createOveruseHistoryAndEmailDocument(PackingNote pn) throws ServerArchipelException 
	    {
	    	boolean emailSettingsAlreadyRead = false;
	    	// read once and reused for every line of the note
	    	List<EmailSetting> alEmailSettings = null;
	    	Employee em = null;
	    	long statusProcessedID = appServerCache.getStatusID("PN", "30", session.getLocale()); 
	    	List<PackingNoteLine> lines = pn.getAllPackingNoteLines().stream().filter(pnl -> pnl.getDeliveredAmount()>0 && pnl.getFreeOfChargeReason()==null).toList();
	    	
	    	for (PackingNoteLine pnl : lines){
	    		long dipID = pn.getDistributionPoint().getID();
	    		long productID = pnl.getProduct().getID();
	    		long sizeDefintionID = pnl.getSizeDefinition().getID();
	    		long finishingMethodID = pnl.getFinishingMethod().getID();
	    		ProductListPerDistributionPoint plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, productID, sizeDefintionID, finishingMethodID);
	    		if (((plpdp != null) && 
	    				(plpdp.getFreeQtyFrequency() == 2) && 
	    				(plpdp.getFreeQtyPeriod() == 1))){

	    			FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(pn.getDeliveryDate(), plpdp.getID());
	    			if (foca != null)
	    			{
	    				int totalFreeOfCharge = pdFreeOfChargeAdjustment.getSumQuantityPerDip(plpdp.getID(), pn.getDeliveryDate()); 
	    				int limit = totalFreeOfCharge;
	    				int totalDelivered = pdPackingNoteLine.getTotalDelivered(dipID, productID, sizeDefintionID, finishingMethodID, foca.getAdjustmentDate(), foca.getExpirationDate(), statusProcessedID);
	    				int ssOveruseNotificationLimit = ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "OVERUSENOTIFICATIONLIMIT");		
	                    if (ssOveruseNotificationLimit > 0) {
	                    	limit = (int) Math.ceil(((100 - ssOveruseNotificationLimit) * totalFreeOfCharge) / 100.0);
	                    }
	                    if (totalDelivered > limit) {
	                    	OveruseHistory oh = createOveruseHistory(pn, pnl,
	                    			totalDelivered, totalFreeOfCharge, limit, plpdp.getID());
		    				if (ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "OVERUSENOTIFICATION") == 0)
		    				{
		    					deliveryService.genericCreate(oh);
		    				}
		    				else
		    				{
		    					// Email settings for document type 25 and the customer's service
		    					// employee are looked up on the first overuse only and reused for
		    					// later lines.
		    					if (!emailSettingsAlreadyRead) {

		    						SelectionCriteria sc = new SelectionCriteria();
		    						sc.addCondition("PLANT_ID", 1, Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()), 9);
		    						sc.addCondition("documentType", 1, Long.valueOf(25L), 9);
		    						alEmailSettings= deliveryService.genericGetAll(sc,EmailSetting.class);
		    						em = pdEmployee.getServiceEmployeeForCustomer(pn.getCustomer().getID());
		    						emailSettingsAlreadyRead = true;
		    					}
		    					if (alEmailSettings != null && !alEmailSettings.isEmpty()) {
		    						if (em == null)
		    						{
		    							throw new ServerArchipelException(res.getString("msgNoServiceEmployee") + " " + pn.getCustomer().getNumber());
		    						}
		    						if (em.getEmail() == null)
		    						{
		    							throw new ServerArchipelException(res.getString("msgNoAddress1") + " " + em.getName() + " " + res.getString("msgNoAddress2"));
		    						}
		    						if (messageService.useMessageAgent(25, session.getCurrentBusinessUnit().getID()))
		    						{
		    							EmailSetting ems = alEmailSettings.get(0);
		    							ems.replaceParametersInEmailSubjectAndBody(oh, pn);
		    	    					Message message = messageService.createMessage("Process Delivery Note - OverUseNotification", 1);
		    	    					messageService.createMessageEmailWithSettings(message, em.getEmail(), ems);
		    						}
		    						else
		    						{
		    							createEmailDocumentAndOveruseHistory(alEmailSettings.get(0), pn.getCustomer().getID(), em, oh, pn);
		    						}
		    					}
		    					else
		    					{
		    						throw new ServerArchipelException(res.getString("msgNoEmailSetting"));
		    					}
		    				}
	                    }
	    			}		
	    		}
	    	}
	    }

		/**
		 * The comparison quantity is the contract quantity, or the notification limit while
		 * delivery is still below contract. Example: contract 50, limit 45, delivered 46 gives
		 * overuse 1, while delivered 55 gives overuse 5 and type 1. Type 1 bills the line's
		 * chargeable quantity when history already exists for the date, otherwise the overuse.
		 */
		private OveruseHistory createOveruseHistory(PackingNote pn, PackingNoteLine pnl, int totalDelivered,
				int totalFreeOfCharge, int limit, long plpdID) throws ServerArchipelException {
			int comparationQty = totalFreeOfCharge;
			if(totalDelivered < totalFreeOfCharge)
				comparationQty = limit;
			OveruseHistory oh = new OveruseHistory();
			oh.setPLPD(new ProductListPerDistributionPoint(plpdID));				
			oh.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			oh.setDeliveryDate(pn.getDeliveryDate());
			oh.setYear(ABSDateUtils.getYearNumber(pn.getDeliveryDate()));
			oh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
			oh.setContractQty(totalFreeOfCharge);
			oh.setComparisonQty(comparationQty);
			oh.setDeliveredQty(totalDelivered);
			oh.setOveruseQty(totalDelivered - comparationQty);
			if(totalFreeOfCharge == comparationQty) {
				oh.setOveruseType(1);
				oh.setBilledQty(pdOveruseHistory.existsOveruseHistoryForPLPD(plpdID, pn.getDeliveryDate()) ? pnl.getDeliveredAmount() -  pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason()
						- pnl.getNoChargeFirstIssueCog() - pnl.getNoChargeGDDeliveryForPool()
						- pnl.getNoChargeGDDeliveryForPoolCOG() - pnl.getNoChargePrevRejected()
						- pnl.getNoChargePrevShortage() - pnl.getQtyFreeCleanChange() :oh.getOveruseQty());
				
			}
			oh.setPackingNoteLine(pnl);
			return oh;
		}

		/**
		 * The email document is created first so the stored overuse history can reference it and
		 * the service employee.
		 */
		private void createEmailDocumentAndOveruseHistory(EmailSetting es, long customerLinkID, Employee em, OveruseHistory oh, PackingNote pn) throws ServerArchipelException {
			EmailDocument ed = new EmailDocument();
			ed.setPlant(session.getCurrentBusinessUnit().getPlant());
			ed.setFromAddress(es.getFromAccount());
			ed.setToAddress(em.getEmail());
			ed.setCcAddress(es.getToCC());
			ed.setBccAddress(es.getToBCC());
			ed.setEmailSetting(es);
			ed.setStatus(EmailDocument.STATUS_READYTOSEND);
			es.replaceParametersInEmailSubjectAndBody(oh, pn);
			ed.setSubject(es.getSubject());
			ed.setBody(es.getBody());
			ed.setSource("Process Delivery Notes");
			ed.setCustomerLink(new CustomerLink(customerLinkID));
			deliveryService.genericCreate(ed);
			oh.setServiceEmployee(em);
			oh.setEmailDocument(ed);
			deliveryService.genericCreate(oh);
			
		}	

		/**
		 * Books the open shortage after subtracting what the loop already booked; a negative
		 * booked amount is added instead. Example: ordered 10, delivered 6, booked 3 creates a
		 * variation of 1, and nothing is created for 0 or less.
		 */
		private void createRemainingShortages(PackingNoteLine pnl, DeliveryVariations dv, int qty) throws ServerArchipelException {		
			int totShortage = 0;
			int delivering = pnl.getToBeDeliveredAmount();
			// when the setting is off, the ordered amount is standard plus variation
			if (!ABSServerUtils.getBooleanSetting(session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING")) 
				delivering = pnl.getStandardAmount() + pnl.getVariationAmount();
			if (qty < 0) {
				totShortage = delivering - pnl.getDeliveredAmount()+ qty;
			} else {
				totShortage = delivering - pnl.getDeliveredAmount() - qty;
			}
			if (totShortage <= 0)
				return;
			dv.setAmount(totShortage);
			pdDeliveryVariations.createOrStoreDV(dv, true);
		}

		/**
		 * Copies the source variation as a template with amount reduced by the covered quantity,
		 * e.g. 6 − 3 = 3. The subtype is kept only when the result is positive and the subtype is
		 * not 1 or 6, else 0; the copy is dated as given and tied to this note.
		 */
		private void createDVForShortage(DeliveryVariations delVarForRQA, int qty, PackingNote pn, long workstationPlantDepartmentId, Date dvDeliveryDate)
				throws ServerArchipelException {
			DeliveryVariations dv2 = new DeliveryVariations(delVarForRQA.getID());
			pdDeliveryVariations.loadInfo(dv2);
			dv2.setOrigin(5);
			dv2.setFixedAmount(false);
			dv2.setAmount(delVarForRQA.getAmount() - qty);
			dv2.setSoilCountSubType(
					(dv2.getAmount() > 0
							&& (delVarForRQA.getSoilCountSubType() != 1
									&& delVarForRQA.getSoilCountSubType() != 6))
									? delVarForRQA.getSoilCountSubType()
											: 0);
			dv2.setDeliveryDate(dvDeliveryDate);
			dv2.setCauseNote(pn);
			dv2.setProcessed(false);
			dv2.setPackingNote(null);
			if (workstationPlantDepartmentId > 0  && startedFromScansAndCounts)
				dv2.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
			else
				dv2.setPlantDepartment(pn.getPlantDepartment());
			dv2.setID(0);
			pdDeliveryVariations.createOrStoreDV(dv2, true);
		}
		
		
			/**
			 * Corrects delivery history rows for pack contents that the lookup reports as needing
			 * correction for this note, one update per row.
			 */
			private void synchronizeDeliveryHistoryForExistingPackContentsNotInPN(PackingNote pn) throws ServerArchipelException {
				List<DeliveryHistoryPackingNoteLineContentsDTO> dhLinesPackContentsProductsToBeCorrected = pdDeliveryHistory.getDHPackContentsProductsToBeCorrected(pn);
				
				for (DeliveryHistoryPackingNoteLineContentsDTO dh: dhLinesPackContentsProductsToBeCorrected) {
					pdDeliveryHistory.updateDHPackContents(dh, pn);
				}
			}
			
		}
