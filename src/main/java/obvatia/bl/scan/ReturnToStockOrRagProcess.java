/*
 * Resolves a scanned ID code to a unique item and loads its customer, route, flags, wearer
 * inventory and quality grade, then decides whether it may be returned to stock or ragged.
 * getUniqueItemForReturnToStock turns the code into an ID and hands it to getUniqueItemDetails.
 * That method rejects items whose pack status check fails or that are tied to an in-progress
 * packing note. The batch variants then derive a fixed return action and wrap the item in a DTO
 * with its standard location and default stock room. Module flags and system settings are read
 * once in postConstruct, and the action and validation methods read them from fields.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.scan.DTODetailsForReturnToStock;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so the session captured at
 * construction and the settings read in postConstruct belong to that instance alone.
 */
@Service
@Scope("prototype")
public class ReturnToStockOrRagProcess implements MethodObject {
	/**
	 * Return action codes. ACTION_NOT_DETERMINED means neither item state nor settings fixed an
	 * action. It is also one of the actions for which checkItemAndActionForReturnToStockOrRag runs
	 * its checks.
	 */
	public static final int ACTION_NOT_DETERMINED = -1;
	public static final int ACTION_NO_ACTION = 1;
	public static final int ACTION_DECREASE_MAX_INVENTORY = 2;
	public static final int ACTION_CREATE_WO_REPLACEMENT = 3;

	/**
	 * Data-access and service collaborators used by the lookups and validations below.
	 */
	private PDUniqueItem pdUniqueItem;
	private PDWearerInventory pdWearerInventory;
	private PDCustomer pdCustomer;
	private PDCustomerRagReason pdCustomerRagReason;
	private PDCustomerReasonCode pdCustomerReasonCode;
	private PDUniqueORPack pdUniqueORPack;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDDay pdDay;
	private PDRoute pdRoute;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDProductORPack pdProductORPack;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductSize pdProductSize;
	private PDProductConversionLine pdProductConversionLine;
	private PDStockRoom pdStockRoom;
	private PDQualityGrade pdQualityGrade;
	private ScanService scanService;
	protected StockRoomService stockRoomService;
	private PDCustomerActivities pdCustomerActivities;
	private PDWearer pdWearer;
	private UniqueItemLoadService uniqueItemLoadService;
	private PDCurrency pdCurrency;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ReturnToStockService returnToStockService;

	/**
	 * Taken once, when the instance is created. The resource bundle locale, the BU comparisons and
	 * the settings plant all come from this session.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();

	protected ABSResourceBundle res;
	protected ABSResourceBundle resReturnToStock;

	/**
	 * Set at the start of each getPLPCAndDetails call and only read there.
	 */
	private Date today;

	/**
	 * Integer value of OUTOFCIRCACTION. The fixed-action methods compare it with 0, 1 and 2, but
	 * only when isFixedOUTOFCIRCACTION is true. If the settings read fails it stays 0.
	 */
	private int ssOUTOFCIRCACTION;
	/**
	 * Only the value 2 turns on checkUniqueItemForInactiveAndRouteReturns in
	 * validateUIForReturnToStockOrRag.
	 */
	private int ssReturnToStockInactiveOnly;

	/**
	 * True when isSettingUsedAsDefault reports false for the current BU's plant. Only then does
	 * ssOUTOFCIRCACTION fix an action.
	 */
	private boolean isFixedOUTOFCIRCACTION;
	/**
	 * Used with isFixedCONFIRMPICKNOSCAN: when fixed and equal to 1, it makes one extra status
	 * code yield ACTION_NO_ACTION.
	 */
	private int ssCONFIRMPICKNOSCAN;
	private boolean isFixedCONFIRMPICKNOSCAN;
	/**
	 * Module flags, read once in readModulesSystemSettings.
	 */
	private boolean hasPHASEINOUTPLPC;
	private boolean hasCENTRALSTOCK;
	/**
	 * True only when the INTERNALCALC module is present and overall unique garment IDs are
	 * enabled. It drives both the ID re-resolution in getUniqueItemDetails and the BU acceptance
	 * check.
	 */
	private boolean hasINTERNALCALCAndOverallUniqueID;
	private boolean hasBATCHJOB;
	private boolean hasUNFCUSTOM;

	protected final Logger logger = LogManager.getLogger();

	@PostConstruct
	public void postConstruct() {
		this.res = ABSResourceBundle.getBundle("ServerMessages_Res",
				ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		this.resReturnToStock = ABSResourceBundle.getBundle("ReturnToStock_Res",
				ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		readModulesSystemSettings();
	}

	/**
	 * Entry point for a single scan. It resolves the ID code to an item ID and then loads the full
	 * details.
	 */
	public PersistentObject getUniqueItemForReturnToStock(String idCodeStr)
			throws ServerArchipelException, ScanException {
		
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		// checkOnBU is true when the company short name equals the POS customer code (ignoring
		// case) or when overall unique garment IDs are off. The ID lookup then takes that
		// restriction into account.
		boolean checkOnBU = (CustomerCode.POS.getCode().equalsIgnoreCase(companyShortName)
				|| !this.databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) ? true : false;

		// Each database step below is wrapped in start and end timestamps and logged at debug
		// level with its duration in milliseconds.
		LocalDateTime checkpointStart1 = LocalDateTime.now();
		long itemID = this.pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);
		LocalDateTime checkpointEnd1 = LocalDateTime.now();
		
		logger.debug("pdUniqueItem.getUniqueItemID()() for {} took: {} milliseconds ({}->{}).",
				idCodeStr, checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS), 
				checkpointStart1, checkpointEnd1);
		
		return getUniqueItemDetails(itemID, idCodeStr);
	}

	/**
	 * Builds a fully loaded UniqueItem for the return screen. A ScanException or
	 * ServerArchipelException stops the scan, so an item is never returned half-validated by the
	 * pack, packing-note or not-found checks.
	 */
	public PersistentObject getUniqueItemDetails(long uniqueItemID, String primaryId) throws ScanException, ServerArchipelException {
		
		LocalDateTime begin = LocalDateTime.now();
		
		// The ID is re-resolved through the OR/BU-aware lookup when it was not found (-1) or when
		// INTERNALCALC with overall unique IDs runs without BATCHJOB. In the second case even a
		// found ID is replaced. Example: itemID 42, hasINTERNALCALCAndOverallUniqueID true,
		// hasBATCHJOB false: the lookup runs and uniqueItemID becomes ui.getID().
		boolean checkForInternalProcessingBU = this.hasINTERNALCALCAndOverallUniqueID && !this.hasBATCHJOB;
		if (uniqueItemID == -1L || checkForInternalProcessingBU){
			try {
				LocalDateTime checkpointStart2 = LocalDateTime.now();

				UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU
						(session.getCurrentBusinessUnit().getID(), primaryId, true, false, false, false, -1L, -1L, -1);
				
				LocalDateTime checkpointEnd2 = LocalDateTime.now();
				logger.debug("pdUniqueItem.getUniqueItemByIDCodeCheckForORBU() for {} took: {} milliseconds ({}->{}).",
						primaryId, checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS), checkpointStart2, checkpointEnd2);

				uniqueItemID = ui.getID();
			} catch (ServerArchipelException e) {
				throw new ScanException(e.getMessage(), e);
			}
		}
		// Still -1 after both lookups: the "not found" message is built from two resource strings
		// around the scanned code.
		if (uniqueItemID == -1L) {
			throw new ServerArchipelException(res.getString("ID_Code") + " " + primaryId + " "
					+ res.getString("msghas_not_been_found_"), "");
		}

		LocalDateTime checkpointStart3 = LocalDateTime.now();
		// Loads the item without the two optional parts (both flags false), then adds secondary ID
		// info and the full modification history.
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(uniqueItemID, false, false);
		this.pdUniqueItem.loadSecondaryIDInfo(ui);
		ui.setAllUniqueItemModifications(this.pdUniqueItem.loadAllModifications(uniqueItemID));
		LocalDateTime checkpointEnd3 = LocalDateTime.now();
		logger.debug("uniqueItemLoadService.getUniqueItem() for {} took: {} milliseconds ({}->{}).",
				primaryId, checkpointStart3.until(checkpointEnd3, ChronoUnit.MILLIS), 
				checkpointStart3, checkpointEnd3);
		
		// Name, number and currency from the minimal customer record are copied onto the item's
		// existing customer object instead of replacing it. The rag-reason and reason-code flags
		// are computed with -1L as the second argument.
		if (ui.getCustomer() != null) {
			long customerID = ui.getCustomer().getID();
			Customer cust = this.pdCustomer.getCustomerMinimalInfo(customerID);
			ui.getCustomer().setNumber(cust.getNumber());
			ui.getCustomer().setName(cust.getName());
			this.pdCurrency.loadInfo(cust.getCurrency());
			ui.getCustomer().setCurrency(cust.getCurrency());
			ui.getCustomer().setHasRagReasons(this.pdCustomerRagReason.isCustomerRagReasonForCustomer(customerID, -1L));
			ui.getCustomer().setHasReasonCodes(this.pdCustomerReasonCode.isCustomerReasonForCustomer(customerID, -1L));

		}
		LocalDateTime checkpointStart4 = LocalDateTime.now();
		// When the item is the content of a pack and the pack's status does not validate, the scan
		// is refused before any further loading.
		if (!pdUniqueORPack.validateUIStatusIfUIIsPackContent(uniqueItemID)) {
			throw new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));
		}
		LocalDateTime checkpointEnd4 = LocalDateTime.now();
		logger.debug("pdUniqueORPack..validateUIStatusIfUIIsPackContent() for {} took: {} milliseconds ({}->{}).",
				primaryId, checkpointStart4.until(checkpointEnd4, ChronoUnit.MILLIS), 
				checkpointStart4, checkpointEnd4);

		LocalDateTime checkpointStart5 = LocalDateTime.now();
		// A non-zero result is the ID of a packing note still in progress for this item. That ID
		// is put into the {0} placeholder of msgItemStillConnected, so 1234 appears in the
		// message, and the scan is refused.
		long inProgressPNLinked = pdUniqueItem.getPackingNoteInProgressForUniqueItem(uniqueItemID);
		LocalDateTime checkpointEnd5 = LocalDateTime.now();
		logger.debug("pdUniqueItem.getPackingNoteInProgressForUniqueItem() for {} took: {} milliseconds ({}->{}).",
				primaryId, checkpointStart5.until(checkpointEnd5, ChronoUnit.MILLIS), 
				checkpointStart5, checkpointEnd5);
		
		if (inProgressPNLinked != 0L) {
			String msg = res.getString("msgItemStillConnected");
			MessageFormat messageFormat = new MessageFormat(msg);
			msg = messageFormat.format(new String[] { String.valueOf(inProgressPNLinked) });
			throw new ScanException(msg);
		}
		
		// Route errors are absorbed inside setUniqueItemRoute, so an item may come back without a
		// route.
		setUniqueItemRoute(uniqueItemID, primaryId, ui);
		
		LocalDateTime checkpointStart9 = LocalDateTime.now();
		// Builds the item's flag list for the return-to-stock screen before the wearer inventory
		// is loaded.
		this.scanService.getScanProcedures().buildFlagListForReturnToStock(ui);
		LocalDateTime checkpointEnd9 = LocalDateTime.now();
		logger.debug("buildFlagListForReturnToStock() for {} took: {} milliseconds ({}->{}).",
				primaryId, checkpointStart9.until(checkpointEnd9, ChronoUnit.MILLIS), 
				checkpointStart9, checkpointEnd9);
		
		if (ui instanceof UniqueItemNonPool) {
			try {
				LocalDateTime checkpointStart10 = LocalDateTime.now();
				this.pdWearerInventory.loadInfo(((UniqueItemNonPool) ui).getWearerInventory());
				LocalDateTime checkpointEnd10 = LocalDateTime.now();
				logger.debug("pdWearerInventory.loadInfo() for {} took: {} milliseconds ({}->{}).",
						primaryId, checkpointStart10.until(checkpointEnd10, ChronoUnit.MILLIS), 
						checkpointStart10, checkpointEnd10);
				
			} catch (NoDataFoundException ex) {
				logger.debug(ex);
				WearerInventory wi = buildWeareInventtory(ui);
				((UniqueItemNonPool) ui).setWearerInventory(wi);
			}

		}

		// The quality grade is loaded only when the item has one; a null grade is left as is.
		if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
			this.pdQualityGrade.load(ui.getUniqueItemFixedInfo().getQualityGrade());
		}
		
		LocalDateTime end = LocalDateTime.now();
		logger.debug("getUniqueItemForReturnToStock() for ID: {} took: {} milliseconds ({}->{}).",
				primaryId, begin.until(end, ChronoUnit.MILLIS), begin, end);
		
		return ui;
	}

	/**
	 * Loads the item's route record and the routes and driving days for the last and planned out
	 * routes. If NoDataFoundException is thrown, it is only logged and the route is never
	 * attached, because setUniqueItemRoute is skipped. Other exceptions go to
	 * ExceptionHandlerServer.handle.
	 */
	private void setUniqueItemRoute(long uniqueItemID, String primaryId, UniqueItem ui) throws ServerArchipelException {
		UniqueItemRoute uir = new UniqueItemRoute(uniqueItemID);
		try {
			
			LocalDateTime checkpointStart6 = LocalDateTime.now();
			this.pdUniqueItemRoute.loadInfo(uir, false);
			LocalDateTime checkpointEnd6 = LocalDateTime.now();
			logger.debug("pdUniqueItemRoute.loadInfo() for {} took: {} milliseconds ({}->{}).",
					primaryId, checkpointStart6.until(checkpointEnd6, ChronoUnit.MILLIS), 
					checkpointStart6, checkpointEnd6);
			
			if (uir.getLastOutRoute() != null) {
				
				LocalDateTime checkpointStart7 = LocalDateTime.now();
				this.pdRoute.loadInfo(uir.getLastOutRoute());
				LocalDateTime checkpointEnd7 = LocalDateTime.now();
				logger.debug("pdRoute.loadInfo() for {} took: {} milliseconds ({}->{}).",
						primaryId, checkpointStart7.until(checkpointEnd7, ChronoUnit.MILLIS), 
						checkpointStart7, checkpointEnd7);
				
				this.pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
				LocalDateTime checkpointEnd8 = LocalDateTime.now();
				// This duration is measured from the route load's start, so it covers both the
				// route and the day load.
				logger.debug("pdDay.loadInfo() for {} took: {} milliseconds ({}->{}).",
						primaryId, checkpointStart7.until(checkpointEnd8, ChronoUnit.MILLIS), 
						checkpointStart7, checkpointEnd8);
			}
			if (uir.getPlannedOutRoute() != null) {
				
				this.pdRoute.loadInfo(uir.getPlannedOutRoute());
				this.pdDay.loadInfo(uir.getPlannedOutRoute().getDrivingDay());
			}

			ui.setUniqueItemRoute(uir);
		} catch (NoDataFoundException ndf) {
			
			ExceptionHandlerServer.handleWithLogOnly(ndf, ndf.getMessage());
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Builds an unsaved wearer inventory (ID -1L) from the item's employment, product, size and
	 * finishing method. The item must be a UniqueItemNonPool, or the cast throws
	 * ClassCastException.
	 */
	protected WearerInventory buildWeareInventtory(UniqueItem ui) {
		WearerInventory wi = new WearerInventory(-1L);
		wi.setWearerEmployment(((UniqueItemNonPool) ui).getWearerEmployment());
		wi.setProduct(ui.getProduct());
		wi.setSizeDefinition(ui.getSizeDefinition());
		wi.setFinishingMethod(ui.getFinishingMethod());
		return wi;
	}

	/**
	 * Batch variant: loads details from the known ID (or re-resolves it from the code) and returns
	 * the DTO with action, standard location and default stock room.
	 */
	public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr,
			long uniqueItemId, boolean returnToStock) throws ServerArchipelException, ScanException {
		UniqueItem ui = (UniqueItem) getUniqueItemDetails(uniqueItemId, idCodeStr);
		return getDTOUniqueItemReturnToStock(stockroomID, returnToStock, ui);
	}

	/**
	 * The fixed action is derived first. checkIfScanAcceptedInBU may then throw and stop the scan.
	 * A ScanException from the item and action checks is only logged and the action drops to
	 * ACTION_NO_ACTION, so the item is still returned. Example: fixed action CREATE_WO_REPLACEMENT
	 * with an inactive PLPC gives a DTO with ACTION_NO_ACTION.
	 */
	private DTOUniqueItemReturnToStock getDTOUniqueItemReturnToStock(long stockroomID, boolean returnToStock,
			UniqueItem ui) throws ServerArchipelException, ScanException {
		int fixedAction = getUniqueItemFixedActionForReturn(ui);

		checkIfScanAcceptedInBU(ui);

		try {
			checkItemAndActionForReturnToStockOrRag(ui, fixedAction, returnToStock);
		} catch (ScanException ex) {
			
			ExceptionHandler.handleWithLogOnly(ex, "");
			fixedAction = ACTION_NO_ACTION;
		}
		DTOUniqueItemReturnToStock dtoUniqueItem = new DTOUniqueItemReturnToStock();
		// Short customer info is loaded only for a customer with a positive ID.
		if ((ui.getCustomer() != null) && (ui.getCustomer().getID() > 0L)) {
			this.pdCustomer.loadCustomerShortInfo(ui.getCustomer());
		}
		dtoUniqueItem.setUniqueItem(ui);

		// -1 stands for "no related customer" in the standard-location lookup, which also takes
		// product, size and customer ownership.
		long relatedCustomer = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1;
		dtoUniqueItem
				.setStandardLocation(this.pdStockRoomLocation.getStandardStockRoomLocationForProduct(stockroomID,
						ui.getProduct().getID(), ui.getSizeDefinition().getID(), relatedCustomer, ui.isCustomerOwned()));
		dtoUniqueItem.setReturnAction(fixedAction);
		dtoUniqueItem.setDefaultStockRoom(getDefaultStockroom(ui));
		return dtoUniqueItem;
	}

	/**
	 * Precedence is no-action, then decrease-max-inventory, then create-WO-replacement. The first
	 * test that holds wins, and if none holds the result is ACTION_NOT_DETERMINED.
	 */
	private int getUniqueItemFixedActionForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		int fixedAction = ACTION_NOT_DETERMINED;
		if (isFixedActionNOForReturn(uniqueItem)) {
			fixedAction = ACTION_NO_ACTION;
		} else if (isFixedActionDecreaseForReturn(uniqueItem)) {
			fixedAction = ACTION_DECREASE_MAX_INVENTORY;
		} else if (isFixedActionCreateWOForReturn(uniqueItem)) {
			fixedAction = ACTION_CREATE_WO_REPLACEMENT;
		}
		return fixedAction;
	}

	/**
	 * True when any of these holds: the status code is "25" or "70"; the status code is "10" with
	 * CONFIRMPICKNOSCAN fixed and equal to 1; the item is a pool item or a unique OR pack; it
	 * carries an automatic flag with ID 7 or 12; or, for non-pool items, the inventory or
	 * replacement-WO conditions below hold.
	 */
	private boolean isFixedActionNOForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		boolean result = ((uniqueItem.getStatus().getCode().equals("25")) || (uniqueItem.getStatus().getCode().equals("70"))
				|| ((uniqueItem.getStatus().getCode().equals("10")) && (this.isFixedCONFIRMPICKNOSCAN)
						&& (this.ssCONFIRMPICKNOSCAN == 1)));

		result = (result || (uniqueItem instanceof UniqueItemPool) || (uniqueItem instanceof UniqueORPack));

		// Passing result lets filterUniqueItemFlags return an empty list when the answer is
		// already true, so no flag lookups are made.
		List<UniqueItemFlag> uniqueItemFlagList = filterUniqueItemFlags(uniqueItem, result);
		if ((!result) && (!uniqueItemFlagList.isEmpty())) {
			for (Flag flag : uniqueItemFlagList) {
				AutomaticFlag autoFlag = (AutomaticFlag) this.pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID());
				if (autoFlag != null) {
					// result is overwritten on each flag, but the loop stops at the first true, so
					// any single matching flag decides the result.
					result = (autoFlag.getID() == 7L) || (autoFlag.getID() == 12L);
				}
				if (result)
					break;
			}
		}
		if ((!result) && ((uniqueItem instanceof UniqueItemNonPool))) {
			UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;

			// A positive quantity still to be returned under decrease-max makes the return a
			// no-action.
			result = (result) || (uiNonPool.getWearerInventory().getQtyToBeReturnedDecreaseMax() > 0);

			// A replacement work order line always yields no-action. Without one, no-action
			// follows only when OUTOFCIRCACTION is fixed to 0. Example: fixed, value 0, no line
			// gives true; value 1, no line gives false here, and isFixedActionDecreaseForReturn is
			// tried next.
			result = (result) || (((this.isFixedOUTOFCIRCACTION) && (this.ssOUTOFCIRCACTION == 0)) && (uiNonPool
					.getReplacementWorkOrderLine() == null)) || (uiNonPool.getReplacementWorkOrderLine() != null);
		}
		return result;
	}

	/**
	 * Applies to non-pool items only. An item that is not a free extra garment and carries
	 * automatic flag 16 is decreased at once. Otherwise decrease follows only from OUTOFCIRCACTION
	 * fixed to 1 with no replacement work order line.
	 */
	private boolean isFixedActionDecreaseForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		if (!(uniqueItem instanceof UniqueItemNonPool)) {
			return false;
		}
		UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;
		if (!uiNonPool.isFreeExtraGarment()) {
			List<UniqueItemFlag> uniqueItemFlagList = filterUniqueItemFlags(uniqueItem, false);
			for (Flag flag : uniqueItemFlagList) {
				AutomaticFlag autoFlag = (AutomaticFlag) this.pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID());
				if ((autoFlag != null) && (autoFlag.getID() == 16L)) {
					return true;
				}
			}
		}
		return (this.isFixedOUTOFCIRCACTION) && (this.ssOUTOFCIRCACTION == 1) && (uiNonPool.getReplacementWorkOrderLine() == null);
	}

	/**
	 * Create-WO holds only for non-pool items with OUTOFCIRCACTION fixed to 2 and no replacement
	 * work order line yet.
	 */
	private boolean isFixedActionCreateWOForReturn(UniqueItem uniqueItem) {
		boolean result = false;

		if ((uniqueItem instanceof UniqueItemNonPool)) {
			UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;

			result = (this.isFixedOUTOFCIRCACTION) && (this.ssOUTOFCIRCACTION == 2) && (uiNonPool.getReplacementWorkOrderLine() == null);
		}

		return result;
	}

	/**
	 * Collects the product-list-per-customer entry and the item's age in weeks for the detail
	 * view. A missing customer is passed as -1L.
	 */
	public DTODetailsForReturnToStock getPLPCAndDetails(UniqueItem ui) throws ServerArchipelException {
		this.today = new Date(System.currentTimeMillis());

		UniqueItemFixedInfo uniqueItemFixedInfo = ui.getUniqueItemFixedInfo();
		DTODetailsForReturnToStock dtoDetails = new DTODetailsForReturnToStock();
		ProductListPerCustomer plpc = null;
		long productID = ui.getProduct().getID();
		// When the item sits in a unique OR pack that has a product, the pack's product replaces
		// the item's product in the lookups and the DTO is marked as unique OR.
		UniqueORPack uniqueORPack = this.pdProductORPack.getORPackForUniqueItem(ui.getID(), true);
		if ((uniqueORPack != null) && (uniqueORPack.getProduct() != null)) {
			dtoDetails.setUniqueOR(true);
			productID = uniqueORPack.getProduct().getID();
		}
		// The exact match on finishing method is tried first. If it finds nothing, or the item has
		// no finishing method, the lookup is repeated with -1L for the finishing method.
		if (ui.getFinishingMethod() != null) {
			plpc = this.pdProductListPerCustomer.getProductListPerCustomer(null,
					ui.getCustomer() != null ? ui.getCustomer().getID() : -1L, productID,
					ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
		}
		if (plpc == null) {
			plpc = this.pdProductListPerCustomer.getProductListPerCustomer(null,
					ui.getCustomer() != null ? ui.getCustomer().getID() : -1L, productID,
					ui.getSizeDefinition().getID(), -1L);
		}
		// The PLPC's size definition is replaced by the product-specific size before it is put in
		// the DTO.
		if (plpc != null) {
			plpc.setSizeDefinition(
					this.pdProductSize.getProductSize(productID, ui.getSizeDefinition().getID()));
			dtoDetails.setPlpc(plpc);
		}
		try {
			// If the last issue date is today or earlier, the age comes from ReturnToStockService.
			// Otherwise it is the days in circulation before that issue divided by 7 and rounded
			// up: 10 days gives ceil(1.43) = 2 weeks. Any failure is handled and the age stays
			// unset.
			if (ABSDateUtils.compareSQLDates(uniqueItemFixedInfo.getLastIssueDate(), this.today) <= 0) {

				dtoDetails.setAgeInWeeks(returnToStockService.determineAgeInWeeks(ui, null, true));
			} else {
				dtoDetails.setAgeInWeeks(
						(int) Math.ceil(uniqueItemFixedInfo.getDaysInCircPrevIssue() / 7.0));
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return dtoDetails;
	}

	/**
	 * Returns null without the CENTRALSTOCK module or when no customer can be found. A non-pool
	 * item with an employment uses the wearer's customer and its default BU; any other item uses
	 * its own customer.
	 */
	private StockRoom getDefaultStockroom(UniqueItem ui) throws ServerArchipelException {

		if (!this.hasCENTRALSTOCK) {
			return null;
		}
		BusinessUnit businessUnit = null;
		Customer customer = null;

		Wearer wearer = null;
		if ((ui instanceof UniqueItemNonPool) && (((UniqueItemNonPool) ui).getWearerEmployment() != null)) {
			wearer = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer();
			customer = wearer.getCustomer();
			businessUnit = wearer.getCustomer().getDefaultBU();
		} else {
			customer = ui.getCustomer();
			if (customer != null) {
				businessUnit = ui.getCustomer().getDefaultBU();
			}
		}
		if (customer == null) {
			return null;
		}
		long customerID = customer.getID();
		StockRoom stockRoom = null;

		// First choice is the PLPC's default stock room for customer, product, size and finishing
		// method (-1L when the item has none).
		stockRoom = this.pdStockRoom.getDefaultStockroomForPLPC(customerID, ui.getProduct().getID(),
				ui.getSizeDefinition().getID(), ui.getFinishingMethod() != null ? ui.getFinishingMethod().getID() : -1L,
				-1L, true);

		// Fall back to the highest-priority stock room of the customer's default BU
		List<StockRoom> stockRoomList = this.pdStockRoom.getAllStockRoomsServicedByBUForCombo(businessUnit, false,
				false);
		if (!stockRoomList.contains(stockRoom)) {
			// The fallback BU is read from the customer's DEFAULTBUSINESSUNIT_ID column. Its
			// highest-priority stock room replaces the current choice only when one exists.
			long buID = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID",
					Long.valueOf(customerID));
			StockRoom stockRoomBU = stockRoomService.getStockRoomHighestPriorityForBU(buID);
			if (stockRoomBU != null) {
				stockRoom = stockRoomBU;
			}
		}
		try {
			// Last resort for the wearer path only: the highest-priority stock room of the wearer
			// customer's default BU. Errors here are handled and null may be returned.
			if ((stockRoom == null)
					&& (((businessUnit != null) && (wearer != null) && (wearer.getCustomer() != null)
							&& (wearer.getCustomer().getDefaultBU() != null)))) {
				stockRoom = this.stockRoomService
						.getStockRoomHighestPriorityForBU(wearer.getCustomer().getDefaultBU().getID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return stockRoom;
	}

	/**
	 * Module flags are read outside the try. If any setting read fails, it is logged and the
	 * settings after it keep their defaults (0 or false). Example: a failure reading
	 * OUTOFCIRCACTION leaves hasINTERNALCALCAndOverallUniqueID false and
	 * ssReturnToStockInactiveOnly 0.
	 */
	private void readModulesSystemSettings() {
		this.hasPHASEINOUTPLPC = this.systemSettingsAndModulesMgr.hasModule(ABSModules.PHASEINOUTPLPC);
		this.hasCENTRALSTOCK = this.systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);

		boolean hasINTERNALCALC = this.systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		this.hasBATCHJOB = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		this.hasUNFCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		try {
			this.ssOUTOFCIRCACTION = this.systemSettingsAndModulesMgr.getIntSettingValue("OUTOFCIRCACTION");
			this.isFixedOUTOFCIRCACTION = (!this.systemSettingsAndModulesMgr
					.isSettingUsedAsDefault(this.session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCACTION"));
			
			this.ssCONFIRMPICKNOSCAN = this.systemSettingsAndModulesMgr.getIntSettingValue("CONFIRMPICKNOSCAN");
			this.isFixedCONFIRMPICKNOSCAN = (!this.systemSettingsAndModulesMgr
					.isSettingUsedAsDefault(this.session.getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN"));
			
			this.hasINTERNALCALCAndOverallUniqueID = (hasINTERNALCALC)
					&& (this.databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
			
			this.ssReturnToStockInactiveOnly = this.systemSettingsAndModulesMgr
					.getIntSettingValue("RETURNTOSTOCKINACTIVEONLY");
		} catch (ServerArchipelException ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
	}

	/**
	 * Validation order: BU acceptance, then the duplicate ID check (return to stock only), then
	 * the customer, wearer, inventory and PLPC checks, then the optional inactive and route-return
	 * check. The first failure throws a ScanException.
	 */
	public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {

		checkIfScanAcceptedInBU(uniqueitem);
		
		if (returnToStock && existsDuplicateUniqueItemInStock(uniqueitem.getPrimaryID())) {
			throw new ScanException(this.resReturnToStock.getString("msgDuplicateIdCode"));
		}
		checkItemAndActionForReturnToStockOrRag(uniqueitem, action, returnToStock);
		// When RETURNTOSTOCKINACTIVEONLY is 2, only UniqueItemNonPool items are checked for
		// inactive and route returns.
		if ((this.ssReturnToStockInactiveOnly == 2) && (uniqueitem instanceof UniqueItemNonPool)) {
			checkUniqueItemForInactiveAndRouteReturns((UniqueItemNonPool) uniqueitem, action, returnToStock);
		}
	}

	/**
	 * If no automatic flag is set up for event type 43 (the lookup returns -1L), the check is
	 * skipped and the result is false.
	 */
	public boolean existsDuplicateUniqueItemInStock(String primaryId) throws ServerArchipelException {
		long flagIDForDuplicateIdCode = this.pdAutomaticFlag
				.getFlagIDForEventType(43);
		if (flagIDForDuplicateIdCode == -1L) {
			return false;
		}
		return this.pdUniqueItem.existsDuplicateUniqueItemInStock(primaryId);
	}

	/**
	 * Checks run only when getPoolItem() is 2 and the action is NOT_DETERMINED,
	 * CREATE_WO_REPLACEMENT, or DECREASE_MAX_INVENTORY with the PHASEINOUTPLPC module. Example:
	 * ACTION_DECREASE_MAX_INVENTORY without that module returns at once.
	 */
	protected void checkItemAndActionForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		boolean doChecks = (uniqueitem.getPoolItem() == 2) && ((action == ACTION_NOT_DETERMINED) || (action == ACTION_CREATE_WO_REPLACEMENT)
				|| ((this.hasPHASEINOUTPLPC) && (action == ACTION_DECREASE_MAX_INVENTORY)));

		if (!doChecks) {
			return;
		}

		if ((action != ACTION_DECREASE_MAX_INVENTORY) || (action != ACTION_NOT_DETERMINED) || (action != ACTION_NO_ACTION)) {
			// Customer, wearer and wearer inventory are checked before the PLPC, and the first
			// inactive one throws.
			checkUniqueItemforInactiveCustomer(uniqueitem, returnToStock);

			checkUniqueItemForExpiredWearerEmployment(returnToStock, (UniqueItemNonPool) uniqueitem);

			checkUniqueItemForExpiredWearerInventory(returnToStock, (UniqueItemNonPool) uniqueitem);
		}
		checkUniqueItemForPLPC(uniqueitem, action, returnToStock);
	}

	/**
	 * Without UNFCUSTOM, or when returning to stock, the item must have an inactive wearer or
	 * wearer inventory, or status code "80"; if inventory, employment or wearer is missing, the
	 * check passes. With UNFCUSTOM and ragging, it needs an existing replacement work order, the
	 * CREATE_WO_REPLACEMENT action, or status "80".
	 */
	private void checkUniqueItemForInactiveAndRouteReturns(UniqueItemNonPool uinp, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {

		if ((!this.hasUNFCUSTOM) || (returnToStock)) {
			if ((uinp.getWearerInventory() != null) && (uinp.getWearerEmployment() != null)
					&& (uinp.getWearerEmployment().getWearer() != null)) {
				Wearer wearer = uinp.getWearerEmployment().getWearer();
				this.pdWearer.loadInfo(wearer);

				// Here ">= 0" counts the inactive date itself as inactive: a wearer whose inactive
				// date is today is inactive.
				Date currentDate = Date.valueOf(LocalDate.now());
				boolean wearerInactive = ABSDateUtils.compareSQLDates(currentDate,
						wearer.getDateInactive()) >= 0;

				boolean wearerInventoryInactive = ABSDateUtils.compareSQLDates(currentDate,
						uinp.getWearerInventory().getDateInActive()) >= 0;
				
				if ((!wearerInactive) && (!wearerInventoryInactive)
						&& (uinp.getStatus().getID() != this.appServerCache.getStatusID("UI", "80",
								this.session.getLocale()))) {
					throw new ScanException(
							this.resReturnToStock.getString("msgInactiveOrRouteReturnsItemsToBeReturned"));
				}
			}
			return;
		}
		boolean existsWO = this.pdUniqueItem.existsWorkOrderReplacementForUniqueItem(uinp.getID());
		if ((!existsWO) && (action != ACTION_CREATE_WO_REPLACEMENT)
				&& (uinp.getStatus().getID() != this.appServerCache.getStatusID("UI", "80", this.session.getLocale()))) {
			throw new ScanException(this.resReturnToStock.getString("msgInactiveOrRouteReturnsItemsToBeReturned"));
		}
	}

	private void checkUniqueItemForPLPC(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		// Looks the PLPC up with the finishing method first, then with -1L. The two extra
		// arguments (-1 and the false/true pair) are the same in both calls.
		ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(null,
				uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(),
				uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID(), -1, false, true);
		if (plpc == null) {
			plpc = this.pdProductListPerCustomer.getProductListPerCustomer(null, uniqueitem.getCustomer().getID(),
					uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), -1L, -1, false, true);
		}
		if ((this.hasPHASEINOUTPLPC) && (plpc != null)) {
			// With PHASEINOUTPLPC, the conversion check runs only when one of the two lookups above found a plpc.
			ProductConversionLine conversionLine = this.pdProductConversionLine.getProductLineToConvertTo(plpc.getID(),
					-1L);
			if (conversionLine != null) {
				int exists = this.pdProductListPerCustomer
						.existsProductListPerCustomer(conversionLine.getDestinationPLPC(), true);
				// Return values 1 and 3 from the destination PLPC check both mean the product has
				// been converted, and the scan is refused.
				if ((exists == 1) || (exists == 3)) {
					throw new ScanException(this.resReturnToStock.getString("convertedProductMsg"));
				}
			}
		}
		Date currentDate = Date.valueOf(LocalDate.now());
		boolean isPlpcInactive = (plpc != null) && (!plpc.isActive(currentDate));
		// An inactive PLPC blocks the scan unless the action is DECREASE_MAX_INVENTORY. For
		// CREATE_WO_REPLACEMENT it is also allowed when the size-star check on a makeCopy copy of
		// the PLPC returns 2. A missing PLPC never blocks here.
		if (isPlpcInactive && (action != ACTION_DECREASE_MAX_INVENTORY)) {
			int PLPCACTIVERECORDWITHSIZESTAR = 2;

			ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
			boolean isSizeStarForPlpcToGenerateWO = (action == ACTION_CREATE_WO_REPLACEMENT)
					&& (this.pdProductListPerCustomer.existsSizeStarForProductListPerCustomer(plpcCopy,
							Date.valueOf(LocalDate.now())) == 2);
			if (!isSizeStarForPlpcToGenerateWO) {
				String msgPLPCNotActive = this.resReturnToStock.getString("msgPLPC") + " "
						+ this.resReturnToStock.getString("msgis_not_active") + " "
						+ (returnToStock ? this.resReturnToStock.getString("msgreturn_to_stock_not_possible")
								: this.resReturnToStock.getString("msgragging_not_possible"));
				throw new ScanException(msgPLPCNotActive);
			}
		}
	}

	/**
	 * The wearer inventory is inactive when its start date is after today or today is after its
	 * inactive date. The comparison is strict, so an inventory whose inactive date is today still
	 * passes. A null inventory is not checked.
	 */
	private void checkUniqueItemForExpiredWearerInventory(boolean returnToStock, UniqueItemNonPool uinp)
			throws ScanException {
		Date currentDate = Date.valueOf(LocalDate.now());
		if ((uinp.getWearerInventory() != null)
				&& ((ABSDateUtils.compareSQLDates(uinp.getWearerInventory().getDateActive(), currentDate) > 0)
						|| (ABSDateUtils.compareSQLDates(currentDate, uinp.getWearerInventory().getDateInActive()) > 0)))
			throw new ScanException(this.resReturnToStock.getString("lblWearerInventory_Text") + " "
					+ this.resReturnToStock.getString("msgis_not_active") + " "
					+ (returnToStock ? this.resReturnToStock.getString("msgreturn_to_stock_not_possible")
							: this.resReturnToStock.getString("msgragging_not_possible")));
	}

	/**
	 * The wearer is reloaded before its active window is tested, using the same strict comparisons
	 * as the wearer inventory check. An item without employment or wearer passes.
	 */
	private void checkUniqueItemForExpiredWearerEmployment(boolean returnToStock, UniqueItemNonPool uinp)
			throws ServerArchipelException, ScanException {
		Date currentDate = Date.valueOf(LocalDate.now());
		if ((uinp.getWearerEmployment() != null) && (uinp.getWearerEmployment().getWearer() != null)) {
			Wearer wearer = uinp.getWearerEmployment().getWearer();
			this.pdWearer.loadInfo(wearer);
			if ((ABSDateUtils.compareSQLDates(wearer.getDateActive(), currentDate) > 0)
					|| (ABSDateUtils.compareSQLDates(currentDate, wearer.getDateInactive()) > 0)) {
				throw new ScanException(this.resReturnToStock.getString("lblWearer_Text") + " "
						+ this.resReturnToStock.getString("msgis_not_active") + " "
						+ (returnToStock ? this.resReturnToStock.getString("msgreturn_to_stock_not_possible")
								: this.resReturnToStock.getString("msgragging_not_possible")));
			}
		}
	}

	/**
	 * The customer is reloaded and refused when flagged inactive or when today lies outside its
	 * active-to-inactive window.
	 */
	private void checkUniqueItemforInactiveCustomer(UniqueItem uniqueitem, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		Date currentDate = Date.valueOf(LocalDate.now());
		if (uniqueitem.getCustomer() != null) {
			Customer cust = uniqueitem.getCustomer();

			this.pdCustomer.loadInfo(cust);
			if ((!cust.isActive())
					|| (ABSDateUtils.compareSQLDates(cust.getDateActive(), currentDate) > 0)
					|| (ABSDateUtils.compareSQLDates(currentDate, cust.getDateInactive()) > 0)) {
				throw new ScanException(this.resReturnToStock.getString("lblCustomer_Text") + " "
						+ this.resReturnToStock.getString("msgis_not_active") + " "
						+ (returnToStock ? this.resReturnToStock.getString("msgreturn_to_stock_not_possible")
								: this.res.getString("msgragging_not_possible")));
			}
		}
	}

	/**
	 * Only matters with INTERNALCALC and overall unique IDs. An item from another BU is still
	 * accepted when the customer's activities map its product to an internal BU equal to the
	 * current BU. A failed lookup is only logged and leaves the item rejected.
	 */
	protected void checkIfScanAcceptedInBU(UniqueItem uniqueitem) throws ScanException {
		boolean isCurrentBU = uniqueitem.getBusinessUnit().getID() == this.session.getCurrentBusinessUnit().getID();

		if ((this.hasINTERNALCALCAndOverallUniqueID) && (!isCurrentBU)) {
			if (uniqueitem.getCustomer() != null) {
				try {
					BusinessUnit bu = this.pdCustomerActivities.getInternalBUForProduct(
							uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(),
							uniqueitem.getBusinessUnit().getID());
					if (bu != null)
						isCurrentBU = bu.getID() == this.session.getCurrentBusinessUnit().getID();
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "");
				}
			}
		}
		if ((this.hasINTERNALCALCAndOverallUniqueID) && (!isCurrentBU))
			throw new ScanException(
					this.resReturnToStock.getString("msgErrorBU") + " " + uniqueitem.getBusinessUnit().getCode() + " - "
							+ uniqueitem.getBusinessUnit().getDescription());
	}

	/**
	 * Returns the scanned item together with every item that shares its ID code, so the client can
	 * choose among duplicates.
	 */
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesList(String idCodeStr)
			throws ServerArchipelException, ScanException {
		DTOUniqueItemDuplicateIDs dtoUniqueItemDuplicateIDs = new DTOUniqueItemDuplicateIDs();
		PersistentObject obj = getUniqueItemForReturnToStock(idCodeStr);
		dtoUniqueItemDuplicateIDs.setUiList(this.scanService.getUniqueItemDuplicatesList(idCodeStr, obj));
		dtoUniqueItemDuplicateIDs.setObj(obj);
		return dtoUniqueItemDuplicateIDs;
	}

	/**
	 * With at most one match, the item is validated and wrapped in a DTO at once. With duplicates,
	 * the raw object is returned and the choice is left to the caller.
	 */
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListInBatch(long stockroomID, String idCodeStr,
			boolean returnToStock) throws ServerArchipelException, ScanException {
		DTOUniqueItemDuplicateIDs dtoUniqueItemDuplicateIDs = new DTOUniqueItemDuplicateIDs();
		PersistentObject obj = getUniqueItemForReturnToStock(idCodeStr);
		dtoUniqueItemDuplicateIDs.setUiList(this.scanService.getUniqueItemDuplicatesList(idCodeStr, obj));
		if (dtoUniqueItemDuplicateIDs.getUiList().size() <= 1) {
			dtoUniqueItemDuplicateIDs
					.setObj(getDTOUniqueItemReturnToStock(stockroomID, returnToStock, (UniqueItem) obj));
		} else {
			dtoUniqueItemDuplicateIDs.setObj(obj);
		}
		return dtoUniqueItemDuplicateIDs;
	}

	/**
	 * Returns an empty list when result is already true or the item has no flags. Otherwise it
	 * keeps only entries that are UniqueItemFlag instances.
	 */
	private static List<UniqueItemFlag> filterUniqueItemFlags(UniqueItem uniqueItem, boolean result) {
		List<UniqueItemFlag> uniqueItemFlagList = new ArrayList<>();
		List<UniqueItemFlag> flagList = uniqueItem.getAllUniqueItemFlags();
		if ((result) || (flagList == null) || (flagList.isEmpty()))
			return uniqueItemFlagList;
		for (Iterator localIterator = flagList.iterator(); localIterator.hasNext();) {
			Flag flag = (Flag) localIterator.next();
			if (flag instanceof UniqueItemFlag) {
				uniqueItemFlagList.add((UniqueItemFlag) flag);
			}
		}
		return uniqueItemFlagList;
	}
}
