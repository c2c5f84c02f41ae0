package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;

import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Locale;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The steps of the scan dialogs, with the state of one scanning session: the scan mode and batch,
 * the dates the scans are booked on, and the unique items that the current scans work on.
 */
@Service
@Scope("prototype")
public class ScanProcedures {

	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private PDRaggedItem pdRaggedItem;
	@Autowired
	private PDIssueHistory pdIssueHistory;
	@Autowired
	private UniqueItemLoadService uniqueItemLoadService;
	@Autowired
	private PDOptimaHistory pdOptimaHistory;
	@Autowired
	private AppServerCache appServerCache;
	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PlantProcess plantProcess;
	private final Map<Long, UniqueItem> currentUniqueItems = new LinkedHashMap<>();
	private int scanMode;
	private String currentBatchNumber;
	private PersistentObject scanModeObject;
	private Date inscanDate;
	private boolean isInscanDate;
	private Date lotDeliveryDate;
	private UniqueBundle currentUniqueBundle;
	private int maxQuantityUniqueBundle;
	private boolean normalModeOutscanPerRoute = true;
	private StockRoomLocation currentStockRoomLocation;

	/** Starts a scanning session, for the plant process when one runs it (null for a user's session). */
	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
		currentUniqueItems.clear();
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setInscanDate(Date inscanDate) {
		this.inscanDate = inscanDate;
	}

	public Date getInscanDate() {
		return inscanDate;
	}

	/** Whether the scans are booked on the inscan date instead of today. */
	public void setIsInscanDate(boolean isInscanDate) {
		this.isInscanDate = isInscanDate;
	}

	public boolean isInscanDate() {
		return isInscanDate;
	}

	public void setLotDeliveryDate(Date lotDeliveryDate) {
		this.lotDeliveryDate = lotDeliveryDate;
	}

	public Date getLotDeliveryDate() {
		return lotDeliveryDate;
	}

	/** The scan mode of the dialog, with the batch number and the object (route, packing note ...) that it scans for. */
	public void setScanMode(int scanMode, String batchNumber, PersistentObject po) {
		this.scanMode = scanMode;
		this.currentBatchNumber = batchNumber;
		this.scanModeObject = po;
	}

	public int getScanMode() {
		return scanMode;
	}

	public PersistentObject getScanModeObject() {
		return scanModeObject;
	}

	public String getCurrentBatchNumber() {
		return currentBatchNumber;
	}

	public void setCurrentUniqueBundle(UniqueBundle uniqueBundle) {
		this.currentUniqueBundle = uniqueBundle;
	}

	public UniqueBundle getCurrentUniqueBundle() {
		return currentUniqueBundle;
	}

	/** The number of items that a bundle made in this session holds at most. */
	public void updateMaxQuantityUniqueBundle(int maxQuantity) {
		this.maxQuantityUniqueBundle = maxQuantity;
	}

	public int getMaxQuantityUniqueBundle() {
		return maxQuantityUniqueBundle;
	}

	public void setNormalModeOutscanPerRoute(boolean normalModeOutscanPerRoute) {
		this.normalModeOutscanPerRoute = normalModeOutscanPerRoute;
	}

	public boolean isNormalModeOutscanPerRoute() {
		return normalModeOutscanPerRoute;
	}

	public StockRoomLocation getCurrentStockRoomLocation() {
		return currentStockRoomLocation;
	}

	public void setCurrentStockRoomLocation(StockRoomLocation currentStockRoomLocation) {
		this.currentStockRoomLocation = currentStockRoomLocation;
	}

	/** Registers the loaded item as one that the current scans work on. */
	public void addUI(UniqueItem uniqueItem) {
		currentUniqueItems.put(uniqueItem.getID(), uniqueItem);
	}

	public void removeUI(long uniqueItemID) {
		currentUniqueItems.remove(uniqueItemID);
	}

	/** The registered item with the id, loaded and registered when it is not yet. */
	public UniqueItem getCurrentUniqueItem(long uniqueItemID) throws ServerArchipelException {
		UniqueItem ui = currentUniqueItems.get(uniqueItemID);
		if (ui == null) {
			ui = uniqueItemLoadService.getUniqueItem(uniqueItemID);
			addUI(ui);
		}
		return ui;
	}

	/** The registered item with the ID code (primary or secondary); NoDataFoundException when no item has it. */
	public UniqueItem getCurrentUniqueItem(String idCode) throws ServerArchipelException {
		for (UniqueItem ui : currentUniqueItems.values()) {
			if (idCode.equals(ui.getPrimaryID()) || idCode.equals(ui.getSecondaryID())) {
				return ui;
			}
		}
		long id = pdUniqueItem.getUniqueItemID(idCode);
		if (id <= 0) {
			throw new NoDataFoundException(idCode);
		}
		return getCurrentUniqueItem(id);
	}

	/** The item with the ID code in the business unit, registered (see below). */
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean checkRag) throws ServerArchipelException {
		return getUniqueItemByIDCode(businessUnitID, idCode, checkRag, false);
	}

	/**
	 * The item with the ID code, registered: in the business unit, or in any business unit when the ID
	 * codes are unique over all of them; NoDataFoundException when there is none (with checkRag, its
	 * message tells when the ID code belongs to a ragged item).
	 */
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean checkRag, boolean overAllBusinessUnits) throws ServerArchipelException {
		long id = overAllBusinessUnits ? pdUniqueItem.getUniqueItemID(idCode)
				: DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where BUSINESSUNIT_ID = ? and (PRIMARYID = ?"
						+ " or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))", businessUnitID, idCode, idCode);
		if (id <= 0) {
			currentRaggedItem = checkRag ? pdRaggedItem.getRaggedItem(idCode, businessUnitID) : null;
			throw new NoDataFoundException(currentRaggedItem != null ? idCode + " (ragged)" : idCode);
		}
		return getCurrentUniqueItem(id);
	}

	/** Books the issue. */
	public void createIssueHistory(IssueHistory issueHistory) throws ServerArchipelException {
		pdIssueHistory.create(issueHistory);
	}

	/** What the container with the ID code is; NoDataFoundException when no container has it. */
	public ContainerScanInfo getContainerInfoForScan(String idCode) throws ServerArchipelException {
		long containerID = DbUtils.queryLong(-1L, "select CONTAINER_ID from CONTAINER where PRIMARYID = ?", idCode);
		if (containerID < 0) {
			throw new NoDataFoundException(idCode);
		}
		ContainerScanInfo info = new ContainerScanInfo(containerID);
		info.setContainerIDCode(idCode);
		return info;
	}

	/**
	 * Books the processed quantity of the product for the station line (OPTIMAHISTORY) of the current
	 * workstation, on the plant department of the session's batch job; a pool inscan also counts as
	 * such.
	 */
	public void createOptimaHistory(Product product, int quantity, boolean poolInscan) throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		OptimaHistory history = new OptimaHistory();
		history.setWorkstation(session.getWorkstation());
		history.setDeliveryDate(new Date(System.currentTimeMillis()));
		history.setQuantity(quantity);
		if (session.getCurrentBatchJob() != null) {
			history.setPlantDepartment(session.getCurrentBatchJob().getPlantDepartment());
		}
		history.setPoolInscanNumber(poolInscan ? quantity : 0);
		pdOptimaHistory.create(history);
	}

	/** Loads the flags that the item carries into it, for the return to stock to decide on. */
	public void buildFlagListForReturnToStock(UniqueItem uniqueItem) throws ServerArchipelException {
		List<UniqueItemFlag> flags = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select FLAG_ID, STARTDATE, FREETEXTITEM from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? order by STARTDATE", uniqueItem.getID())) {
			UniqueItemFlag flag = new UniqueItemFlag(DbUtils.asLong(row[0]));
			flag.setUniqueItemID(uniqueItem.getID());
			flag.setStartDate((java.util.Date) row[1]);
			flag.setFreeText((String) row[2]);
			flags.add(flag);
		}
		uniqueItem.setAllUniqueItemFlags(flags);
	}

	/**
	 * The plant process 31: rags ("UI"/"40") the items of the plant that were charged for loss
	 * (UNIQUEITEMFIXEDINFO.LOSSCHARGEDATE) more than the plant's WEEKSLOSSGRACEPERIOD weeks ago and
	 * were not scanned in since; nothing when the setting is 0.
	 */
	public void ragAfterGracePeriod() throws ServerArchipelException {
		int weeks = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");
		if (weeks <= 0) {
			return;
		}
		Session session = ServerSessionMgr.getCurrentSession();
		long ragged = appServerCache.getStatusID("UI", "40", session == null ? Locale.getDefault() : session.getLocale());
		DbUtils.update("update UNIQUEITEM UI set UI.PREVSTATUS_ID = UI.STATUS_ID, UI.STATUS_ID = ?, UI.STATUSCHANGEDATE = ? where UI.STATUS_ID <> ?"
				+ " and UI.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)"
				+ " and exists (select 1 from UNIQUEITEMFIXEDINFO F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.LOSSCHARGEDATE < ?"
				+ " and (UI.LASTINSCANDATE is null or UI.LASTINSCANDATE < F.LOSSCHARGEDATE))",
				ragged, new Timestamp(System.currentTimeMillis()), ragged, plantProcess.getPlant().getID(), Date.valueOf(LocalDate.now().minusWeeks(weeks)));
	}

	// ---- the session's packing notes, dialogs and flags

	@Autowired
	private obvatia.dal.scan.PDScan pdScan;
	@Autowired
	private obvatia.dal.scan.PDUniqueItemFlag pdUniqueItemFlag;
	@Autowired
	private obvatia.dal.garment.PDFlagOptions pdFlagOptions;
	@Autowired
	private obvatia.dal.garment.PDSound pdSound;

	@Autowired
	private obvatia.dal.scan.PDAutomaticFlag pdAutomaticFlag;
	@Autowired
	private obvatia.dal.scan.PDRepairHistory pdRepairHistory;
	@Autowired
	private obvatia.dal.scan.PDTreatmentScan pdTreatmentScan;
	@Autowired
	private obvatia.dal.scan.PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;

	/** AUTOMATICFLAG.EVENT of the flag for items that reached their product's maximum washes. */
	private static final int MAX_WASHES_EVENT = 1;

	private final Map<Long, obvatia.bl.delivery.PackingNote> packingNotes = new java.util.HashMap<>();

	/** Keeps the loaded packing note for the scans of this session. */
	public void addPN(obvatia.bl.delivery.PackingNote packingNote) {
		packingNotes.put(packingNote.getID(), packingNote);
	}

	public void removePN(long packingNoteID) {
		packingNotes.remove(packingNoteID);
	}

	private String dialogCode(int dialogID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select CODE from DIALOGS where DIALOG_ID = ?", dialogID);
		return rows.isEmpty() ? String.valueOf(dialogID) : (String) rows.get(0)[0];
	}

	/** The options of the flags that the dialog (DIALOGS.DIALOG_ID) shows. */
	public List<obvatia.bl.garment.FlagOptions> getShowFlagsPerDialog(int dialogID) throws ServerArchipelException {
		List<obvatia.bl.garment.FlagOptions> result = new ArrayList<>();
		for (obvatia.bl.garment.FlagOptions fo : pdFlagOptions.getFlagsForDialog(dialogCode(dialogID))) {
			if (fo.isShow()) {
				result.add(fo);
			}
		}
		return result;
	}

	/** The sounds of the flags that the dialog shows. */
	public List<obvatia.bl.garment.Sound> getFlagSoundsForDialog(int dialogID) throws ServerArchipelException {
		return pdSound.getAllFlagSoundsForDialog(dialogCode(dialogID));
	}

	/** Reloads the item's active flags, keeps those that the dialog shows, and gives them to the registered item too. */
	public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialogWithinTrans(long uniqueItemID, int dialogID) throws ServerArchipelException {
		java.util.Set<Long> shown = new java.util.HashSet<>();
		for (obvatia.bl.garment.FlagOptions fo : getShowFlagsPerDialog(dialogID)) {
			shown.add(fo.getID());
		}
		List<UniqueItemFlag> flags = new ArrayList<>();
		for (UniqueItemFlag flag : pdUniqueItemFlag.loadAll(uniqueItemID, true)) {
			if (shown.contains(flag.getID())) {
				flags.add(flag);
			}
		}
		UniqueItem ui = currentUniqueItems.get(uniqueItemID);
		if (ui != null) {
			ui.setAllUniqueItemFlags(flags);
		}
		return flags;
	}

	/**
	 * Puts the automatic flag of the "maximum washes reached" event (AUTOMATICFLAG.EVENT 1) on the
	 * item once its washes reach the product's MAXWASHES; true when the item carries it now.
	 */
	public boolean attachMaxXXWashesFlag(long uniqueItemID, int scanType) throws ServerArchipelException {
		long reached = DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM UI join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " where UI.UNIQUEITEM_ID = ? and nvl(P.MAXWASHES, 0) > 0 and nvl(UI.WASHESTOTAL, 0) >= P.MAXWASHES", uniqueItemID);
		long flagID = pdAutomaticFlag.getFlagIDForEventType(MAX_WASHES_EVENT);
		if (reached == 0 || flagID <= 0) {
			return false;
		}
		if (!pdUniqueItemFlag.existsFlagForUniqueItem(flagID, uniqueItemID)) {
			DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (?, ?, ?)", uniqueItemID, flagID,
					new Date(System.currentTimeMillis()));
		}
		return true;
	}

	// ---- finding the scanned item

	private Session session() {
		return ServerSessionMgr.getCurrentSession();
	}

	private Locale locale() {
		Session s = session();
		return s == null ? Locale.getDefault() : s.getLocale();
	}

	private long currentBusinessUnitID() {
		return session().getCurrentBusinessUnit().getID();
	}

	private static long idOrNone(PersistentObject po) {
		return po == null ? -1L : po.getID();
	}

	private long uiStatusID(String code) throws ServerArchipelException {
		return appServerCache.getStatusID("UI", code, locale());
	}

	/** The item with the ID code in the business unit, or null when there is none. */
	public UniqueItem getUniqueItemForScan(String idCode, long businessUnitID, int scanType) throws ServerArchipelException {
		try {
			return getUniqueItemByIDCode(businessUnitID, idCode, false);
		} catch (NoDataFoundException e) {
			return null;
		}
	}

	/** The item with the ID code in the business unit, with the flags that the dialog shows; ScanException when there is none. */
	public UniqueItem getUniqueItemForScan(String idCode, long businessUnitID, int scanType, String dialogCode) throws ServerArchipelException {
		UniqueItem ui = requireItem(businessUnitID, idCode);
		List<UniqueItemFlag> flags = new ArrayList<>();
		java.util.Set<Long> shown = new java.util.HashSet<>();
		for (obvatia.bl.garment.FlagOptions fo : pdFlagOptions.getFlagsForDialog(dialogCode)) {
			if (fo.isShow()) {
				shown.add(fo.getID());
			}
		}
		for (UniqueItemFlag flag : pdUniqueItemFlag.loadAll(ui.getID(), true)) {
			if (shown.contains(flag.getID())) {
				flags.add(flag);
			}
		}
		ui.setAllUniqueItemFlags(flags);
		return ui;
	}

	/** The registered item with the ID code in the business unit (ragged items named); ScanException when there is none. */
	private UniqueItem requireItem(long businessUnitID, String idCode) throws ServerArchipelException {
		try {
			return getUniqueItemByIDCode(businessUnitID, idCode, true);
		} catch (NoDataFoundException e) {
			throw new ScanException(e.getMessage());
		}
	}

	public UniqueItem getUniqueItemForRewashScan(long businessUnitID, String idCode) throws ServerArchipelException {
		return requireItem(businessUnitID, idCode);
	}

	public UniqueItem getUniqueItemForRepairScan(long businessUnitID, String idCode) throws ServerArchipelException {
		return requireItem(businessUnitID, idCode);
	}

	public UniqueItem getUniqueItemForOutLineScan(long businessUnitID, String idCode) throws ServerArchipelException {
		return requireItem(businessUnitID, idCode);
	}

	/** The item with the ID code in the session's business unit, with its flags loaded. */
	public UniqueItem getUniqueItemForFlagScan(String idCode) throws ServerArchipelException {
		UniqueItem ui = requireItem(currentBusinessUnitID(), idCode);
		ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));
		return ui;
	}

	/** The item for the stock inventory: it must be in stock (UI/10); it is counted on the location. */
	public UniqueItem getUniqueItemForStockInventory(long businessUnitID, String idCode, long stockRoomLocationID) throws ServerArchipelException {
		UniqueItem ui = requireItem(businessUnitID, idCode);
		if (ui.getStatus() == null || ui.getStatus().getID() != uiStatusID("10")) {
			throw new ScanException(idCode + ": not in stock");
		}
		return ui;
	}

	/** Puts the counted item on the stock room location. */
	public void processUniqueItemForStockInventory(UniqueItem uniqueItem, long stockRoomLocationID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ? where UNIQUEITEM_ID = ?", stockRoomLocationID, uniqueItem.getID());
		bookScan(uniqueItem, 0L, -1L, null);
	}

	/** The item to pick for the pick list: in stock, of a product and size that a line of the pick list asks for. */
	public UniqueItem getUniqueItemForPickingScan(long businessUnitID, String idCode, long pickListID) throws ServerArchipelException {
		UniqueItem ui = getUniqueItemForStockInventory(businessUnitID, idCode, -1L);
		long lines = DbUtils.queryLong(0L, "select count(*) from PICKLISTLINE where PICKLIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				pickListID, DbUtils.idOf(ui.getProduct()), DbUtils.idOf(ui.getSizeDefinition()));
		if (lines == 0) {
			throw new ScanException(idCode + ": not on pick list");
		}
		return ui;
	}

	/** A unique stock item (status UI/10) to issue; a customer related item only to one of the customers given. */
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID,
			long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException {
		UniqueItem ui;
		try {
			ui = getUniqueItemByIDCode(currentBusinessUnitID(), idCode, checkRag);
		} catch (NoDataFoundException e) {
			throw new ScanException(e.getMessage());
		}
		if (ui instanceof UniqueItemPool) { // an item made in stock (a pool item) is issued as a non-pool item, as ScanService.getUniqueItemForIssue loads it
			addUI(ui = uniqueItemLoadService.getUniqueItem(ui.getID(), true, true, true));
		}
		if (!(ui instanceof UniqueItemNonPool) || ui.getStatus() == null || ui.getStatus().getID() != uiStatusID("10")) {
			throw new ScanException(idCode + ": not in stock");
		}
		Customer related = ui.getRelatedCustomer();
		if (related != null && related.getID() > 0 && !isSales) {
			long id = related.getID();
			if (id != customerID && id != billToCustomerID && id != masterAccountID && id != commonCustomerID && id != otherCustomerID) {
				throw new ScanException(idCode + ": related to another customer");
			}
		}
		return (UniqueItemNonPool) ui;
	}

	public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID,
			long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin) throws ServerArchipelException {
		return getUniqueItemFromUniqueStock(idCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales);
	}

	/** As above; with checkReplacement, an item that a work order line is to replace is refused. */
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID,
			long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin, boolean checkReplacement)
			throws ServerArchipelException {
		UniqueItemNonPool ui = getUniqueItemFromUniqueStock(idCode, customerID, billToCustomerID, masterAccountID, commonCustomerID,
				otherCustomerID, checkRag, isSales);
		if (checkReplacement && pdUniqueItem.existsWorkOrderReplacementForUniqueItem(ui.getID())) {
			throw new ScanException(idCode + ": to be replaced");
		}
		return ui;
	}

	/** What the scan dialog shows of the item with the ID code in the session's business unit. */
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode, int scanType) throws ServerArchipelException {
		UniqueItem ui = requireItem(currentBusinessUnitID(), idCode);
		UniqueItemScanInfo info = new UniqueItemScanInfo(ui.getID());
		info.setId(ui.getID());
		info.setPrimaryID(ui.getPrimaryID());
		info.setProductID(ui.getProduct() == null ? -1L : ui.getProduct().getID());
		info.setSizeID(ui.getSizeDefinition() == null ? -1L : ui.getSizeDefinition().getID());
		info.setFinishingMethodID(ui.getFinishingMethod() == null ? -1L : ui.getFinishingMethod().getID());
		info.setStatusID(ui.getStatus() == null ? -1L : ui.getStatus().getID());
		info.setCustomerID(ui.getCustomer() == null ? -1L : ui.getCustomer().getID());
		info.setDepartmentID(ui.getDepartment() == null ? -1L : ui.getDepartment().getID());
		info.setDistributionPointID((int) ui.getDistributionPointID());
		info.setFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));
		info.setTreatmentCheckNeeded(treatmentCheckNeeded(scanType, info) > 0);
		return info;
	}

	/**
	 * As above, for the customer's scan: an item of another customer than the one given (above 0) is
	 * refused, as is, with a pick list, an item that is on none of its lines.
	 */
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode, int scanType, long pickListID, long customerID, List<Long> routeControlIDs,
			boolean substituteMode, long distributionPointID, long cleanRoomBatchID, long deliveryLoadID) throws ServerArchipelException {
		UniqueItemScanInfo info = getUniqueItemInfoForScan(idCode, scanType);
		if (customerID > 0 && info.getCustomerID() > 0 && info.getCustomerID() != customerID) {
			throw new ScanException(idCode + ": other customer");
		}
		if (pickListID > 0 && DbUtils.queryLong(0L, "select count(*) from PICKLISTLINE where PICKLIST_ID = ? and PRODUCT_ID = ?", pickListID,
				info.getProductID()) == 0 && !substituteMode) {
			throw new ScanException(idCode + ": not on pick list");
		}
		return info;
	}

	/** The next item of an OR pack being assembled: the same product and size as the first one (or the first one itself when sameIDCode). */
	public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(String idCode, UniqueItemScanInfo first, int scanType, boolean sameIDCode)
			throws ServerArchipelException {
		UniqueItemScanInfo info = getUniqueItemInfoForScan(idCode, scanType);
		if (first != null && !sameIDCode && (info.getProductID() != first.getProductID() || info.getSizeID() != first.getSizeID())) {
			throw new ScanException(idCode + ": other product or size");
		}
		return info;
	}

	/** 1 when the item's product has a treatment check scheme (PRODUCT.TREATMENTCHECKSCHEME_ID) that the scan must check, else 0. */
	public int treatmentCheckNeeded(int dialogType, UniqueItemScanInfo info) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from PRODUCT where PRODUCT_ID = ? and TREATMENTCHECKSCHEME_ID is not null",
				info.getProductID()) > 0 ? 1 : 0;
	}

	// ---- the scans: stays, dates and the SCAN rows

	/** Transaction types of the scans (TRANSACTIONTYPE): 1 inscan, 2 outscan, 9 outscan undone. */
	private static final long TT_INSCAN = 1L;
	private static final long TT_OUTSCAN = 2L;
	private static final long TT_CANCEL_OUTSCAN = 9L;

	private long stayID(int stayType, int stayNr) throws ServerArchipelException {
		return appServerCache.getStayID(stayType, stayNr, locale());
	}

	/**
	 * Books a scan of the item: the stay (when above 0) with the stay change date, the scan date and
	 * the date column given, and the SCAN row of the transaction type (when above 0) with the session's
	 * batch number.
	 */
	private Scan bookScan(UniqueItem ui, long transactionTypeID, long newStayID, String dateColumn) throws ServerArchipelException {
		Timestamp now = isInscanDate && inscanDate != null ? new Timestamp(inscanDate.getTime()) : new Timestamp(System.currentTimeMillis());
		if (newStayID > 0) {
			DbUtils.update("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ?, LASTSCANDATE = ?"
					+ (dateColumn == null ? "" : ", " + dateColumn + " = ?") + " where UNIQUEITEM_ID = ?",
					dateColumn == null ? new Object[] { newStayID, now, now, ui.getID() } : new Object[] { newStayID, now, now, now, ui.getID() });
			ui.setPrevStay(ui.getStay());
			ui.setStay(new obvatia.bl.garment.Stay(newStayID));
		} else {
			DbUtils.update("update UNIQUEITEM set LASTSCANDATE = ? where UNIQUEITEM_ID = ?", now, ui.getID());
		}
		if (transactionTypeID <= 0) {
			return null;
		}
		Scan scan = ui.makeScan(session().toUserSession(), transactionTypeID);
		scan.setScanTimestamp(now);
		scan.setBatchnumber(currentBatchNumber);
		pdScan.create(scan);
		return scan;
	}

	private void changeStatus(UniqueItem ui, String statusCode) throws ServerArchipelException {
		long statusID = uiStatusID(statusCode);
		DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?", statusID,
				new Timestamp(System.currentTimeMillis()), ui.getID());
		ui.setStatus(new obvatia.bl.delivery.Status(statusID));
		ui.getStatus().setCode(statusCode);
	}

	private void storeScanFlags(long uniqueItemID, List<?> scanFlags) throws ServerArchipelException {
		if (scanFlags == null) {
			return;
		}
		for (Object o : scanFlags) {
			if (o instanceof UniqueItemFlag flag && !pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), uniqueItemID)) {
				DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM) values (?, ?, ?, ?)", uniqueItemID,
						flag.getID(), new Date(System.currentTimeMillis()), flag.getFreeText());
			}
		}
	}

	/**
	 * The inscan of the item (soil received, stay 1/30): the washes grow by one, the flags of the scan
	 * are stored, and the weight (when above 0) is booked on the station line.
	 */
	public void processInScan(UniqueItem uniqueItem, List<?> scanFlags, boolean accept, String batchNumber, CleanroomBatch cleanroomBatch,
			boolean bulk, Date scanDate, String container, double productWeight) throws ServerArchipelException {
		if (batchNumber != null) {
			currentBatchNumber = batchNumber;
		}
		bookScan(uniqueItem, TT_INSCAN, stayID(1, 30), "LASTINSCANDATE");
		DbUtils.update("update UNIQUEITEM set WASHESTOTAL = nvl(WASHESTOTAL, 0) + 1 where UNIQUEITEM_ID = ?", uniqueItem.getID());
		storeScanFlags(uniqueItem.getID(), scanFlags);
		if (productWeight > 0 && uniqueItem.getProduct() != null) {
			createOptimaHistory(uniqueItem.getProduct(), 1, uniqueItem.getPoolItem() == 1);
		}
	}

	/**
	 * The outscan of the wearer's item (stay 1/20), in circulation (UI/20), with the reason code on
	 * the scan; the planned delivery date is the lot delivery date when the session has one.
	 */
	public void processOutScan(UniqueItemNonPool uniqueItem, List<?> scanFlags, boolean accept, boolean issue, Route route, Date deliveryDate,
			long packingNoteID, boolean updateStatus, long routeStopID, String batchNumber, boolean bulk, PackingNoteLine packingNoteLine,
			long reasonCodeID, int deliverFrom) throws ServerArchipelException {
		if (updateStatus) {
			changeStatus(uniqueItem, "20");
		}
		Scan scan = uniqueItem.makeScan(session().toUserSession(), TT_OUTSCAN);
		scan.setBatchnumber(batchNumber != null ? batchNumber : currentBatchNumber);
		scan.setRoute(route);
		if (reasonCodeID > 0) {
			scan.setReasonCode(new obvatia.bl.garment.ReasonCode(reasonCodeID));
		}
		bookScan(uniqueItem, 0L, stayID(1, 20), "LASTOUTSCANDATE");
		scan.setStay(uniqueItem.getStay());
		pdScan.create(scan);
		Date planned = deliveryDate != null ? deliveryDate : lotDeliveryDate;
		if (planned != null) {
			DbUtils.update("update UNIQUEITEM set PLANNEDDELIVERYDATE = ? where UNIQUEITEM_ID = ?", planned, uniqueItem.getID());
		}
		storeScanFlags(uniqueItem.getID(), scanFlags);
	}

	/**
	 * A scan of the registered item by scan type: 1 inscan, 2 outscan, else the scan type's own
	 * transaction (4 rewash, 5 out of line ...) without change of stay. The scan is booked on the
	 * inscan date when the session asks for it.
	 */
	public List<PrintQueue> processScan(long uniqueItemID, List<?> scanFlags, int scanType, boolean accept, String cleanroomBatchNumber, Date scanDate,
			long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID, Date outscanDate, long outgoingRouteID,
			Date outgoingRouteDate, long outgoingStopID, CleanroomBatch cleanroomBatch, String container, double productWeight,
			long sterilizationDate, long dpForPool, long deliveryLoadID) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		if (scanDate != null && isInscanDate) {
			inscanDate = scanDate;
		}
		switch (scanType) {
		case 1:
			processInScan(ui, scanFlags, accept, cleanroomBatchNumber, cleanroomBatch, false, scanDate, container, productWeight);
			break;
		case 2:
			bookScan(ui, TT_OUTSCAN, stayID(1, 20), "LASTOUTSCANDATE");
			storeScanFlags(uniqueItemID, scanFlags);
			break;
		case 4:
			bookScan(ui, scanType, -1L, null);
			DbUtils.update("update UNIQUEITEM set REWASHTOTAL = nvl(REWASHTOTAL, 0) + 1 where UNIQUEITEM_ID = ?", uniqueItemID);
			storeScanFlags(uniqueItemID, scanFlags);
			break;
		default:
			bookScan(ui, scanType, -1L, null);
			storeScanFlags(uniqueItemID, scanFlags);
		}
		if (outgoingRouteID > 0) {
			DbUtils.update("update UNIQUEITEMROUTE set PLANNEDOUTROUTE_ID = ?, PLANNEDOUTDATE = ?, PLANNEDOUTSTOP_ID = ? where UNIQUEITEM_ID = ?",
					outgoingRouteID, outgoingRouteDate, outgoingStopID > 0 ? Long.valueOf(outgoingStopID) : null, uniqueItemID);
		}
		return new ArrayList<>();
	}

	/** Undoes the outscan of the item (see below) with the reason of no delivery. */
	public int undoOutscanSortBatch(String idCode, int noDeliveryReason) throws ServerArchipelException {
		return undoOutscanSortBatch(idCode, null, false, noDeliveryReason, false, 0, null);
	}

	/**
	 * Undoes the outscan of an item that comes back before its delivery note was processed: its
	 * outstanding delivery scans go, it returns to the stay it had before, and the undo is scanned
	 * (transaction 9). Answers 1 when the item was not out-scanned (nothing to undo), else 0.
	 */
	public int undoOutscanSortBatch(String idCode, String batchNumber, boolean keepDeliveryScan, int noDeliveryReason, boolean rewash, int scanType,
			Date scanDate) throws ServerArchipelException {
		UniqueItem ui;
		try {
			ui = getCurrentUniqueItem(idCode);
		} catch (NoDataFoundException e) {
			return 1;
		}
		if (ui.getStay() == null || ui.getStay().getID() != stayID(1, 20)) {
			return 1;
		}
		if (!keepDeliveryScan) {
			DbUtils.update("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID is null", ui.getID());
		}
		long back = ui.getPrevStay() != null ? ui.getPrevStay().getID() : stayID(1, 30);
		bookScan(ui, TT_CANCEL_OUTSCAN, back, null);
		return 0;
	}

	/**
	 * The repair scan: the repairs are booked (REPAIRHISTORY), the item's repair count grows, and,
	 * with scan, it is scanned (transaction 6) with the scan's flags.
	 */
	public void processRepairScan(long uniqueItemID, List<?> scanFlags, List<RepairHistory> repairs, boolean accept, boolean fromOutscanSortBatch,
			boolean scan) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (RepairHistory repair : repairs == null ? new ArrayList<RepairHistory>() : repairs) {
			repair.setUniqueItem(ui);
			repair.setPrimaryID(ui.getPrimaryID());
			repair.setProduct(ui.getProduct());
			repair.setBusinessUnit(session().getCurrentBusinessUnit());
			repair.setCustomer(ui.getCustomer());
			repair.setCustomerOwned(ui.isCustomerOwned());
			repair.setPool(ui.getPoolItem() == 1);
			repair.setRepairDate(now);
			if (ui instanceof UniqueItemNonPool uinp) {
				repair.setWearerEmployment(uinp.getWearerEmployment());
			}
			pdRepairHistory.create(repair);
		}
		DbUtils.update("update UNIQUEITEM set REPAIRSTOTAL = nvl(REPAIRSTOTAL, 0) + ? where UNIQUEITEM_ID = ?", repairs == null ? 0 : repairs.size(),
				uniqueItemID);
		if (scan) {
			bookScan(ui, 6L, -1L, null);
		}
		storeScanFlags(uniqueItemID, scanFlags);
	}

	/** The treatment scan: one scan (transaction 25) with a TREATMENTSCAN row per registered treatment. */
	public void processTreatmentScan(long uniqueItemID, boolean accept, List<?> scanFlags, List<TreatmentScan> treatments, String batchNumber)
			throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		if (batchNumber != null) {
			currentBatchNumber = batchNumber;
		}
		Scan scan = bookScan(ui, 25L, -1L, null);
		for (TreatmentScan treatment : treatments == null ? new ArrayList<TreatmentScan>() : treatments) {
			treatment.setScan(scan);
			pdTreatmentScan.create(treatment);
		}
		storeScanFlags(uniqueItemID, scanFlags);
	}

	/** The storage scan: the item is put on the active stock location (UNIQUEITEM.ACTIVESTOCKLOCATION_ID). */
	public void processStorageScan(long uniqueItemID, List<?> scanFlags, ActiveStockLocation location) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		DbUtils.update("update UNIQUEITEM set ACTIVESTOCKLOCATION_ID = ? where UNIQUEITEM_ID = ?", DbUtils.idOf(location), uniqueItemID);
		bookScan(ui, 8L, -1L, null);
		storeScanFlags(uniqueItemID, scanFlags);
	}

	/** The active stock location of the item: its own, or a free one of the session's business unit (no item on it). */
	public ActiveStockLocation determineActiveStockLocation(long uniqueItemID) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1L, "select ACTIVESTOCKLOCATION_ID from UNIQUEITEM where UNIQUEITEM_ID = ? and ACTIVESTOCKLOCATION_ID is not null",
				uniqueItemID);
		if (id <= 0) {
			id = DbUtils.queryLong(-1L, "select min(ASL.ACTIVESTOCKLOCATION_ID) from ACTIVESTOCKLOCATION ASL where ASL.BUSINESSUNIT_ID = ?"
					+ " and not exists (select 1 from UNIQUEITEM UI where UI.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID)", currentBusinessUnitID());
		}
		if (id <= 0) {
			throw new ScanException("No active stock location");
		}
		return new ActiveStockLocation(id);
	}

	/** Whether the location may take the item: no route occupies it, or the item's planned outgoing route does. */
	public boolean checkActiveStockLocationDeliverySchemeAndDay(long uniqueItemID, ActiveStockLocation location) throws ServerArchipelException {
		long routeID = DbUtils.queryLong(-1L, "select nvl(OCCUPYINGROUTE_ID, -1) from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?", location.getID());
		return routeID <= 0 || DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMROUTE where UNIQUEITEM_ID = ? and PLANNEDOUTROUTE_ID = ?",
				uniqueItemID, routeID) > 0;
	}

	/** Records the item taken from the active stock location for the delivery (detail 1 = delivered). */
	public void setActiveStockOutscanDelivery(ActiveStockDelivery delivery, ActiveStockLocation location, ActiveStockDeliveryDetail detail)
			throws ServerArchipelException {
		detail.setActiveStockDelivery(delivery);
		detail.setActiveStockLocation(location);
		detail.setDetailInfo(1);
		if (detail.getID() > 0) {
			pdActiveStockDeliveryDetail.store(detail);
		} else {
			pdActiveStockDeliveryDetail.create(detail);
		}
		DbUtils.update("update ACTIVESTOCKDELIVERY set QUANTITYDELIVERED = nvl(QUANTITYDELIVERED, 0) + 1 where ACTIVESTOCKDELIVERY_ID = ?", delivery.getID());
	}

	/** An item that should lie on the active stock and is not found there leaves its location. */
	public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set ACTIVESTOCKLOCATION_ID = null where UNIQUEITEM_ID = ?", uniqueItemID);
		DbUtils.update("update UNIQUEITEMNONPOOL set ACTIVESTOCKLOCATION_ID = null where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** The items on the active stock locations that the route control's route occupies leave them, and the locations are freed. */
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException {
		long routeID = DbUtils.queryLong(-1L, "select ROUTE_ID from ROUTECONTROL where ROUTECONTROL_ID = ?", routeControlID);
		DbUtils.update("update UNIQUEITEM set ACTIVESTOCKLOCATION_ID = null where ACTIVESTOCKLOCATION_ID in"
				+ " (select ACTIVESTOCKLOCATION_ID from ACTIVESTOCKLOCATION where OCCUPYINGROUTE_ID = ?)", routeID);
		DbUtils.update("update ACTIVESTOCKLOCATION set OCCUPYINGROUTE_ID = null where OCCUPYINGROUTE_ID = ?", routeID);
	}

	/** The container of the current scan is scanned in as ScanService does it (CONTAINERSCAN, stay 2/10), with its tare weight when one is given. */
	public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException {
		if (!(scanModeObject instanceof obvatia.bl.delivery.Container scanned)) {
			return;
		}
		obvatia.bl.delivery.Container container = new obvatia.bl.delivery.Container(scanned.getID());
		obvatia.bl.Main.getBean(obvatia.dal.delivery.PDContainer.class).loadInfo(container);
		obvatia.bl.Main.getBean(ScanService.class).processContainerInScan(transactionTypeID, tareWeight > 0 ? tareWeight : container.getTareWeight(), container);
	}

	/** The planned outgoing route of the item becomes the route it goes out on (UNIQUEITEMROUTE). */
	public void setOutgoingRouteAsPlannedOutRoute(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMROUTE set LASTOUTROUTE_ID = PLANNEDOUTROUTE_ID, LASTOUTSTOP_ID = PLANNEDOUTSTOP_ID, LASTOUTDATE = PLANNEDOUTDATE"
				+ " where UNIQUEITEM_ID = ? and PLANNEDOUTROUTE_ID is not null", uniqueItemID);
	}

	// ---- residual values

	private ReturnToStockService returnToStockService() {
		return obvatia.bl.Main.getBean(ReturnToStockService.class);
	}

	/** The percentage that the scheme leaves of the item at its age on the date (100 when new; 0 past the scheme's range). */
	private double residualPercentage(obvatia.bl.customer.ResidualValueScheme rvs, UniqueItem ui, java.util.Date date) {
		int age = returnToStockService().getItemAgeAtDate(rvs, ui, date == null ? null : new Date(date.getTime()));
		if (age == 0) {
			return 100.0;
		}
		obvatia.bl.customer.ResValSchemeDefinition def = rvs.getProperDefinition(age);
		if (def != null) {
			return def.getCalculatedValue(age);
		}
		return rvs.getMaxResidualValueSchemeRange() > 0 && age > rvs.getMaxResidualValueSchemeRange() ? 0.0 : 100.0;
	}

	/**
	 * The residual value of the item on the date: [0] its norm lifetime (the scheme's calculation
	 * weeks, Integer), [1] the percentage (Double), [2] the customer's product line (with the scheme).
	 */
	public List<Object> determineResidualValue(UniqueItem ui, obvatia.bl.garment.ReasonCode reasonCode, java.util.Date date) throws ServerArchipelException {
		List<Object> result = new ArrayList<>();
		obvatia.bl.customer.ProductListPerCustomer plpc = returnToStockService().determinePLPCForResidual(ui,
				returnToStockService().determineCustomerID(ui));
		obvatia.bl.customer.ResidualValueScheme rvs = returnToStockService().determineResidualValueScheme(reasonCode, plpc);
		result.add(Integer.valueOf(rvs == null ? 0 : rvs.getCalculationWeeks()));
		result.add(Double.valueOf(rvs == null ? 100.0 : residualPercentage(rvs, ui, date)));
		result.add(plpc);
		return result;
	}

	public List<Object> determineResidualValue(UniqueItem ui, java.util.Date date) throws ServerArchipelException {
		return determineResidualValue(ui, null, date);
	}

	/** The replacement price of the item on the date, by its customer's product line and scheme. */
	public double getReplacementPriceForUI(UniqueItem ui, java.util.Date date) throws ServerArchipelException {
		obvatia.bl.customer.ProductListPerCustomer plpc = returnToStockService().determinePLPCForResidual(ui,
				returnToStockService().determineCustomerID(ui));
		return returnToStockService().determineReplacementPrice(ui, plpc, returnToStockService().determineResidualValueScheme(null, plpc),
				date == null ? null : new Date(date.getTime()));
	}

	/** [0] the weeks in use since the last issue, [1] the residual percentage now, [2] the residual amount of the replacement price. */
	public List<Double> calculateResidualValueActualWeeksInUse(obvatia.bl.customer.ResidualValueScheme rvs, UniqueItem ui, double replacementPrice,
			obvatia.bl.customer.ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
		return calculateResidualValueForDate(rvs, ui, replacementPrice, loadResidualValueHistory, Date.valueOf(LocalDate.now()));
	}

	/** As above, on the date. */
	public List<Double> calculateResidualValueForDate(obvatia.bl.customer.ResidualValueScheme rvs, UniqueItem ui, double replacementPrice,
			boolean hasResidualValueHistory, java.util.Date date) throws ServerArchipelException {
		int weeks = returnToStockService().getItemAgeAtDate(rvs, ui, new Date(date.getTime()));
		double percentage = residualPercentage(rvs, ui, date);
		List<Double> result = new ArrayList<>();
		result.add(Double.valueOf(weeks));
		result.add(Double.valueOf(percentage));
		result.add(Double.valueOf(replacementPrice * percentage / 100.0));
		return result;
	}

	// ---- rag, return to stock and stock corrections

	/**
	 * Rags the item: a RAGGEDITEM row with its ID codes, product, size, related customer (else its customer, whose ragged items the
	 * replacement of a ragged garment looks up) and wearer, an out of circulation history line of the rag reason (with reason code) and a
	 * scan (status UI/40); the item itself goes (putting it back on stock makes it anew from the rag), so its wearer inventory has one less
	 * in circulation.
	 */
	private void ragUniqueItem(UniqueItem ui, RagReason ragReason, obvatia.bl.garment.ReasonCode reason, double residualValue) throws ServerArchipelException {
		changeStatus(ui, "40");
		RaggedItem ragged = new RaggedItem();
		ragged.setBusinessUnit(ui.getBusinessUnit() != null ? ui.getBusinessUnit() : session().getCurrentBusinessUnit());
		ragged.setPrimaryID(ui.getPrimaryID());
		ragged.setSecondaryID(ui.getSecondaryID());
		ragged.setProductLink(ui.getProduct() == null ? null : new obvatia.bl.product.ProductLink(ui.getProduct().getID()));
		ragged.setSizeDefinitionLink(ui.getSizeDefinition() == null ? null : new obvatia.bl.product.SizeDefinitionLink(ui.getSizeDefinition().getID()));
		ragged.setRelatedCustomer(ui.getRelatedCustomer() != null ? ui.getRelatedCustomer() : ui.getCustomer());
		if (ui instanceof UniqueItemNonPool uinp) {
			ragged.setWearerEmployment(uinp.getWearerEmployment());
		}
		ragged.setResValueCharged(residualValue);
		long raggedID = pdRaggedItem.create(ragged);
		DbUtils.update("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, UNIQUEITEM_ID, RAGGEDITEM_ID, PRIMARYID, RAGREASON_ID, REASONCODE_ID,"
				+ " OUTOFCIRCDATE, QUANTITY, RESIDUALVALUE, PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMEROWNED)"
				+ " values (SEQ_OUTOFCIRCULATIONHISTORY.nextval, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?)", ui.getID(), raggedID, ui.getPrimaryID(),
				DbUtils.idOf(ragReason), DbUtils.idOf(reason), new Timestamp(System.currentTimeMillis()), residualValue, currentBusinessUnitID(),
				DbUtils.idOf(ui.getProduct()), DbUtils.idOf(ui.getSizeDefinition()), ui.isCustomerOwned() ? "Y" : "N");
		bookScan(ui, 40L, -1L, null);
		leaveWearerInventoryCirculation(ui);
		removeUniqueItemRows(ui.getID());
	}

	/** The wearer inventory of the item (while it is still on it) has one garment less in circulation. */
	private void leaveWearerInventoryCirculation(UniqueItem ui) throws ServerArchipelException {
		DbUtils.update("update WEARERINVENTORY set CIRCINVENTORY = greatest(nvl(CIRCINVENTORY, 0) - 1, 0) where WEARERINVENTORY_ID ="
				+ " (select WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?)", ui.getID());
	}

	/** Rags an item from stock; with modified stock it leaves its stock room location's count. */
	public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem ui, RagReason ragReason, boolean modifiedStock, boolean correction,
			obvatia.bl.garment.ReasonCode reason) throws ServerArchipelException {
		ragUniqueItem(ui, ragReason, reason, 0.0);
		if (modifiedStock) {
			DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = null where UNIQUEITEM_ID = ?", ui.getID());
		}
	}

	/** The stock correction's rag of the item. */
	public void ragUniqueItemFromStockCorrection(UniqueItem ui, RagReason ragReason, boolean modifiedStock, obvatia.bl.garment.ReasonCode reason)
			throws ServerArchipelException {
		ragUniqueItemFromStock(false, ui, ragReason, modifiedStock, true, reason);
	}

	/** Adds the quantity (negative: takes it) to the non-unique stock of the reservation per grade and location. */
	private void addNonUniqueStock(long stockResGradeID, long locationID, int quantity) throws ServerArchipelException {
		DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ?", quantity,
				stockResGradeID);
		if (DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
				quantity, stockResGradeID, locationID) == 0) {
			DbUtils.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE)"
					+ " values (SEQ_STOCKQUANTITY.nextval, ?, ?, ?)", stockResGradeID, locationID, quantity);
		}
	}

	/** The stock reservation per grade of the stock definition (stock room, product, size, customer, owned) and grade, made when missing. */
	private long stockResGradeID(long stockRoomID, long productID, long sizeID, long customerID, boolean customerOwned, long gradeID)
			throws ServerArchipelException {
		String where = " from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?"
				+ " and nvl(CUSTOMER_LINK_ID, -1) = ? and nvl(CUSTOMEROWNED, 'N') = ?";
		Object[] key = { stockRoomID, productID, sizeID, customerID > 0 ? customerID : -1L, customerOwned ? "Y" : "N" };
		long sdpiID = DbUtils.queryLong(-1L, "select min(STOCKDEFINITIONPERITEM_ID)" + where, key);
		if (sdpiID <= 0) {
			DbUtils.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,"
					+ " CUSTOMER_LINK_ID, CUSTOMEROWNED) values (SEQ_STOCKDEFINITIONPERITEM.nextval, ?, ?, ?, ?, ?)", stockRoomID, productID, sizeID,
					customerID > 0 ? Long.valueOf(customerID) : null, customerOwned ? "Y" : "N");
			sdpiID = DbUtils.queryLong(-1L, "select min(STOCKDEFINITIONPERITEM_ID)" + where, key);
		}
		long srgID = DbUtils.queryLong(-1L, "select min(STOCKRESERVATIONPERGRADE_ID) from STOCKRESERVATIONPERGRADE where STOCKDEFINITIONPERITEM_ID = ?"
				+ " and QUALITYGRADE_ID = ?", sdpiID, gradeID);
		if (srgID <= 0) {
			DbUtils.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE)"
					+ " values (SEQ_STOCKRESERVATIONPERGRADE.nextval, ?, ?, 0)", sdpiID, gradeID);
			srgID = DbUtils.queryLong(-1L, "select min(STOCKRESERVATIONPERGRADE_ID) from STOCKRESERVATIONPERGRADE where STOCKDEFINITIONPERITEM_ID = ?"
					+ " and QUALITYGRADE_ID = ?", sdpiID, gradeID);
		}
		return srgID;
	}

	/**
	 * Rags a quantity of non-unique stock: it leaves the stock reservation (stockResGradeID, or the one
	 * of stock room, product, size, customer and grade) on the location, with an out of circulation
	 * history line of the rag reason.
	 */
	public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID, long productID, long supplierID, long sizeID,
			long gradeID, long ragReasonID, int quantity, long reasonCodeID, long locationID, long stockResGradeID) throws ServerArchipelException {
		long srgID = stockResGradeID > 0 ? stockResGradeID : stockResGradeID(stockRoomID, productID, sizeID, customerID, customerOwned, gradeID);
		addNonUniqueStock(srgID, locationID, -quantity);
		DbUtils.update("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, RAGREASON_ID, REASONCODE_ID, OUTOFCIRCDATE, QUANTITY,"
				+ " PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUALITYGRADE_ID, STOCKROOM_ID)"
				+ " values (SEQ_OUTOFCIRCULATIONHISTORY.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", ragReasonID > 0 ? Long.valueOf(ragReasonID) : null,
				reasonCodeID > 0 ? Long.valueOf(reasonCodeID) : null, new Timestamp(System.currentTimeMillis()), quantity, currentBusinessUnitID(), productID,
				sizeID, customerID > 0 ? Long.valueOf(customerID) : null, customerOwned ? "Y" : "N", gradeID > 0 ? Long.valueOf(gradeID) : null, stockRoomID);
	}

	/** Rags the wearer's non-unique items: one out of circulation line per item, and the items go. */
	public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragReason, boolean fromStock, int origin) throws ServerArchipelException {
		for (NonUniqueItem item : dto.getNonUniqueItems()) {
			DbUtils.update("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, RAGREASON_ID, OUTOFCIRCDATE, QUANTITY, ORIGIN,"
					+ " PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID) values (SEQ_OUTOFCIRCULATIONHISTORY.nextval, ?, ?, 1, ?, ?, ?, ?)",
					DbUtils.idOf(ragReason), new Timestamp(System.currentTimeMillis()), origin, currentBusinessUnitID(),
					DbUtils.idOf(item.getWearerInventory().getProduct()), DbUtils.idOf(item.getWearerInventory().getSizeDefinition()));
			DbUtils.update("delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?", item.getID());
		}
	}

	/**
	 * The wearer's unique item goes back to stock: status UI/10 and stay 1/10, into the stock room location of its
	 * fixed info, it leaves the wearer (one less in its inventory's circulation), and the out of circulation is booked with its origin.
	 */
	public void returnToStockUniqueItem(ReturnToStockUIPO dto, int oochOrigin) throws ServerArchipelException {
		UniqueItem ui = dto.getUniqueItem();
		changeStatus(ui, "10");
		if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ? where UNIQUEITEM_ID = ?", ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), ui.getID());
		}
		leaveWearerInventoryCirculation(ui);
		DbUtils.update("update UNIQUEITEMNONPOOL set WEAREREMPLOYMENT_ID = null, WEARERINVENTORY_ID = null where UNIQUEITEM_ID = ?", ui.getID());
		DbUtils.update("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, UNIQUEITEM_ID, PRIMARYID, OUTOFCIRCDATE, QUANTITY, ORIGIN,"
				+ " PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID) values (SEQ_OUTOFCIRCULATIONHISTORY.nextval, ?, ?, ?, 1, ?, ?, ?, ?)",
				ui.getID(), ui.getPrimaryID(), new Timestamp(System.currentTimeMillis()), oochOrigin, currentBusinessUnitID(), DbUtils.idOf(ui.getProduct()),
				DbUtils.idOf(ui.getSizeDefinition()));
		bookScan(ui, 18L, stayID(1, 10), null);
	}

	/** The wearer's non-unique items go back to stock (they leave the wearer). */
	public void returnToStockNonUniqueItem(ReturnToStockNonUIPO dto) throws ServerArchipelException {
		for (NonUniqueItem item : dto.getNonUniqueItems()) {
			DbUtils.update("delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?", item.getID());
		}
	}

	/**
	 * The returned non-unique quantity is added to the stock of the customer's distribution point
	 * product line (plpdId) in the session's business unit's first stock room, with a receive in
	 * stock history line of the transaction type and remark.
	 */
	public void updateStockQuantityForReturnToStockNonUnique(ReturnToStockNonUIPO dto, long transactionTypeID, long customerID, String remark, long plpdID)
			throws ServerArchipelException {
		NonUniqueItem first = dto.getNonUniqueItems() == null || dto.getNonUniqueItems().isEmpty() ? null : dto.getNonUniqueItems().get(0);
		if (first == null) {
			return;
		}
		long stockRoomID = DbUtils.queryLong(-1L, "select min(STOCKROOM_ID) from STOCKROOM where MANAGEDBYBU_ID = ?", currentBusinessUnitID());
		long productID = idOrNone(first.getWearerInventory().getProduct());
		long sizeID = idOrNone(first.getWearerInventory().getSizeDefinition());
		long srgID = stockResGradeID(stockRoomID, productID, sizeID, customerID, false, -1L);
		long locationID = DbUtils.queryLong(-1L, "select min(STOCKROOMLOCATION_ID) from STOCKROOMLOCATION where STOCKROOM_ID = ?", stockRoomID);
		int quantity = dto.getQuantity() > 0 ? dto.getQuantity() : dto.getNonUniqueItems().size();
		addNonUniqueStock(srgID, locationID, quantity);
		DbUtils.update("insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, STOCKROOMLOCATION_ID,"
				+ " RECEPTIONTIMESTAMP, BUSINESSUNIT_ID, STOCKROOM_ID, CUSTOMER_ID, SUPPLIERDELNOTENUMBER) values (SEQ_RECEIVEINSTOCKHISTORY.nextval,"
				+ " ?, ?, ?, ?, ?, ?, ?, ?, ?)", productID, sizeID, quantity, locationID, new Timestamp(System.currentTimeMillis()), currentBusinessUnitID(),
				stockRoomID, customerID, remark);
	}

	/** The pool item back on its stock room location: one more on the location's count, scanned with the transaction type. */
	public void updateStockQuantityForReturnToStock(UniqueItem ui, long transactionTypeID) throws ServerArchipelException {
		StockRoomLocation location = ui.getUniqueItemFixedInfo() == null ? null : ui.getUniqueItemFixedInfo().getStockRoomLocation();
		if (location != null) {
			DbUtils.update("update STOCKQUANTITY set QTYCOUNTED = nvl(QTYCOUNTED, 0) + 1 where STOCKROOMLOCATION_ID = ?"
					+ " and STOCKQUANTITY_ID = (select min(STOCKQUANTITY_ID) from STOCKQUANTITY where STOCKROOMLOCATION_ID = ?)", location.getID(), location.getID());
		}
		bookScan(ui, transactionTypeID, -1L, null);
	}

	/**
	 * Whether the ID code may be corrected into the stock location: 0 when no item has it (a new item),
	 * 1 when an item of the product and size is there already, 2 when the item is of another product
	 * or size, 3 when it is not in stock.
	 */
	public CheckUniqueItemValue checkIDCodeForCorrectionUnique(String idCode, long productID, long sizeID, long gradeID, int stockType,
			long stockRoomLocationID) throws ServerArchipelException {
		CheckUniqueItemValue value = new CheckUniqueItemValue();
		long id = pdUniqueItem.getUniqueItemID(idCode);
		if (id <= 0) {
			value.setValue(0);
			return value;
		}
		UniqueItem ui = getCurrentUniqueItem(id);
		if (idOrNone(ui.getProduct()) != productID || idOrNone(ui.getSizeDefinition()) != sizeID) {
			value.setValue(2);
		} else if (ui.getStatus() == null || ui.getStatus().getID() != uiStatusID("10")) {
			value.setValue(3);
		} else {
			value.setValue(1);
		}
		return value;
	}

	/** The stock correction of the item: in stock (UI/10), on the current stock room location when it changes location. */
	public void processStockCorrectionUnique(long uniqueItemID, boolean changeLocation, obvatia.bl.garment.ReasonCode reason) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		changeStatus(ui, "10");
		if (changeLocation && currentStockRoomLocation != null) {
			DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ?, REASONCODE_ID = ? where UNIQUEITEM_ID = ?", currentStockRoomLocation.getID(),
					DbUtils.idOf(reason), uniqueItemID);
		}
		bookScan(ui, 17L, -1L, null);
	}

	/** The deposit stock location (UNIQUEITEMFIXEDINFO's stock room location of the code) of the item. */
	public void updateUniqueItemDepositStockLocation(long uniqueItemID, String depositStockScanLocation) throws ServerArchipelException {
		long locationID = DbUtils.queryLong(-1L, "select min(STOCKROOMLOCATION_ID) from STOCKROOMLOCATION where LOCATIONCODE = ?", depositStockScanLocation);
		if (locationID <= 0) {
			throw new ScanException(depositStockScanLocation);
		}
		DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ? where UNIQUEITEM_ID = ?", locationID, uniqueItemID);
	}

	/**
	 * The rag batch: the items that the selection finds (UNIQUEITEM conditions) in one of the stays are
	 * ragged with the ragged status; the progress counts them.
	 */
	public void ragItemsInBatch(obvatia.callback.CallbackObject progress, obvatia.util.SelectionCriteria sc, int logDestination, long logProcessJobID,
			List<obvatia.bl.garment.Stay> stays) throws ServerArchipelException {
		obvatia.util.ProxyCallbackProgressListener pl = new obvatia.util.ProxyCallbackProgressListener(progress);
		pl.startProcess();
		List<UniqueItem> items = new ArrayList<>();
		for (UniqueItem ui : pdUniqueItem.getCollection(sc)) {
			for (obvatia.bl.garment.Stay stay : stays) {
				if (ui.getStay() != null && ui.getStay().getID() == stay.getID()) {
					items.add(ui);
					break;
				}
			}
		}
		pl.setNoOfUnitsBar(items.size());
		for (UniqueItem ui : items) {
			if (pl.isProcessCancelled()) {
				break;
			}
			ragUniqueItem(ui, null, null, 0.0);
			pl.incrementBar();
		}
		pl.endProcess(session());
	}

	// ---- issue to wearers

	/** ISSUEHISTORY.ISSUESTATUS: 0 to be invoiced, 1 free of charge, 2 exchange charge. */
	private static final int ISSUE_TO_INVOICE = 0;
	private static final int ISSUE_FREE_OF_CHARGE = 1;
	private static final int ISSUE_EXCHANGE_CHARGE = 2;

	@Autowired
	private obvatia.dal.scan.PDUniqueItemEmblem pdUniqueItemEmblem;
	@Autowired
	private obvatia.dal.delivery.PDBagTag pdBagTag;

	/** The date the issue counts from: today when the rent starts at the issue (1), else the delivery date. */
	private static Date issueDate(int startRentFrom, Date deliveryDate) {
		return startRentFrom == 1 || deliveryDate == null ? new Date(System.currentTimeMillis()) : deliveryDate;
	}

	/**
	 * Issues the unique item (or a new one with a generated ID code when none is given) to the wearer:
	 * the wearer inventory's product, size and finishing method, in circulation (UI/20) in the process
	 * business unit, customer owned and related as asked; its fixed info gets the issue dates, end of
	 * full rent, reason code and grades; the issue history of an item from stock or of a work order line is booked
	 * (free of charge as asked) and the missing flag put when asked. The labels are printed by the caller's print queues: none here.
	 */
	public List<obvatia.bl.applicationaccess.IPrintQueue> issueNonPoolUniqueItem(boolean directWO, obvatia.bl.garment.WearerInventory wi,
			obvatia.bl.product.Product product, obvatia.bl.product.SizeDefinition size, obvatia.bl.product.FinishingMethod fm,
			obvatia.bl.garment.WearerEmployment we, long workOrderID, obvatia.bl.plant.BusinessUnit processBU, Date deliveryDate, Route route,
			int startRentFrom, Date startDateFullRent, Date endDateFullRent, obvatia.bl.garment.ReasonCode reasonCode, Date flagStartDate,
			obvatia.bl.product.Supplier supplier, obvatia.bl.customer.Currency currency, Customer relatedCustomer, boolean itemWillBeSold,
			boolean itemFreeOfCharge, obvatia.bl.garment.QualityGrade qualityGrade, obvatia.bl.garment.QualityGrade requestedGrade, int garmSeqNo,
			boolean createIssueHistory, UniqueItemNonPool uniqueItem, List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems,
			long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean fromUniqueStock,
			boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark,
			obvatia.bl.product.SubstituteProduct substProduct, obvatia.bl.product.SubstituteSize substSize, obvatia.bl.garment.WorkOrderLine workOrderLine,
			boolean issueCustomerOwned, boolean updateProductSize, boolean calledFromDirectIssue, List<UniqueItemFlag> uiFlagMissingModifications,
			int optionSelected, long stopID, obvatia.dto.TwoNumbersDTO dtoPhaseInQty, List<obvatia.bl.garment.QualityGrade> cachedQG)
			throws ServerArchipelException {
		return issueNonPoolUniqueItem(directWO, wi, product, size, fm, we, workOrderID, processBU, deliveryDate, route, startRentFrom, startDateFullRent,
				endDateFullRent, reasonCode, flagStartDate, supplier, currency, relatedCustomer, itemWillBeSold, itemFreeOfCharge, qualityGrade,
				requestedGrade, garmSeqNo, createIssueHistory, uniqueItem, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID,
				nameLabelPrinterID, fromUniqueStock, false, null, issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark,
				substProduct, substSize, workOrderLine, issueCustomerOwned, updateProductSize, calledFromDirectIssue, uiFlagMissingModifications,
				optionSelected, stopID, dtoPhaseInQty, null, cachedQG);
	}

	/** As above, for the direct work order (received from a purchase order line, priced by the customer's product line). */
	public List<obvatia.bl.applicationaccess.IPrintQueue> issueNonPoolUniqueItem(boolean directWO, obvatia.bl.garment.WearerInventory wi,
			obvatia.bl.product.Product product, obvatia.bl.product.SizeDefinition size, obvatia.bl.product.FinishingMethod fm,
			obvatia.bl.garment.WearerEmployment we, long workOrderID, obvatia.bl.plant.BusinessUnit processBU, Date deliveryDate, Route route,
			int startRentFrom, Date startDateFullRent, Date endDateFullRent, obvatia.bl.garment.ReasonCode reasonCode, Date flagStartDate,
			obvatia.bl.product.Supplier supplier, obvatia.bl.customer.Currency currency, Customer relatedCustomer, boolean itemWillBeSold,
			boolean itemFreeOfCharge, obvatia.bl.garment.QualityGrade qualityGrade, obvatia.bl.garment.QualityGrade requestedGrade, int garmSeqNo,
			boolean createIssueHistory, UniqueItemNonPool uniqueItem, List<UniqueItemModification> modifications, List<?> emblems,
			long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean fromUniqueStock,
			boolean calledFromReceiveItemsFromPO, obvatia.bl.garment.PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark,
			obvatia.bl.product.SubstituteProduct substProduct, obvatia.bl.product.SubstituteSize substSize, obvatia.bl.garment.WorkOrderLine workOrderLine,
			boolean issueCustomerOwned, boolean updateProductSize, boolean calledFromDirectIssue, List<UniqueItemFlag> uiFlagMissingModifications,
			int optionSelected, long stopID, obvatia.dto.TwoNumbersDTO dtoPhaseInQty, obvatia.bl.customer.ProductListPerCustomer plpc, List<?> cachedQG)
			throws ServerArchipelException {
		UniqueItemNonPool ui = uniqueItem != null ? uniqueItem : new UniqueItemNonPool();
		boolean isNew = ui.getID() <= 0;
		if (isNew && ui.getPrimaryID() == null) {
			ui.setPrimaryID(obvatia.bl.Main.getBean(ScanService.class).generateIdCode(1));
		}
		ui.setWearerInventory(wi);
		ui.setWearerEmployment(we);
		if (isNew || updateProductSize) {
			ui.setProduct(product);
			ui.setSizeDefinition(size);
			ui.setFinishingMethod(fm);
		} else if (ui.getFinishingMethod() == null) { // an item from stock has none: the wearer's, which the scans read
			ui.setFinishingMethod(fm);
		}
		ui.setBusinessUnit(processBU);
		ui.setRelatedCustomer(relatedCustomer);
		ui.setCustomerOwned(issueCustomerOwned);
		ui.setStartRentFrom(startRentFrom);
		ui.setGarmentSequenceNumber(garmSeqNo);
		ui.setPoolItem(2); // a wearer's (non-pool) item, as the scans read it
		ui.setStatus(new obvatia.bl.delivery.Status(uiStatusID("20")));
		ui.getStatus().setCode("20");
		ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		if (ui.getStay() == null) { // a new item is, as one from stock, in stock (1/10) until its out-scan; the scans read its stay
			ui.setStay(new obvatia.bl.garment.Stay(stayID(1, 10)));
		}
		if (replacementPrice > 0) {
			ui.setReplacementPrice(replacementPrice);
		}
		long id;
		if (isNew) {
			id = pdUniqueItem.create(ui);
			DbUtils.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, SUPPLIER_ID, CURRENCY_ID, PURCHASEDATE) values (?, ?, ?, ?)", id,
					DbUtils.idOf(supplier), DbUtils.idOf(currency), new Timestamp(System.currentTimeMillis()));
		} else {
			id = ui.getID();
			pdUniqueItem.store(ui);
		}
		// a new item's wearer row is created with it; one from stock that no wearer had yet gets its row
		if (!isNew && DbUtils.update("update UNIQUEITEMNONPOOL set WEAREREMPLOYMENT_ID = ?, WEARERINVENTORY_ID = ?, GARMENTSEQUENCENUMBER = ? where UNIQUEITEM_ID = ?",
				DbUtils.idOf(we), DbUtils.idOf(wi), garmSeqNo, id) == 0) {
			DbUtils.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, GARMENTSEQUENCENUMBER) values (?, ?, ?, ?)",
					id, DbUtils.idOf(we), DbUtils.idOf(wi), garmSeqNo);
		}
		Date issueDate = issueDate(startRentFrom, deliveryDate);
		DbUtils.update("update UNIQUEITEMFIXEDINFO set FIRSTISSUEDATE = nvl(FIRSTISSUEDATE, ?), LASTISSUEDATE = ?, ENDDATEFULLRENT = ?,"
				+ " REASONCODE_ID = ?, QUALITYGRADE_ID = ?, NUMBEROFISSUES = nvl(NUMBEROFISSUES, 0) + 1, TEMPORARYID = ? where UNIQUEITEM_ID = ?",
				new Timestamp(issueDate.getTime()), issueDate, endDateFullRent, DbUtils.idOf(reasonCode), DbUtils.idOf(qualityGrade),
				ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().isTemporaryID() ? "Y" : "N", id);
		// one issue history per item: ScanMgr books that of the new items it issues without a work order itself (its loop over the
		// generated items); the item from unique stock, and each item of a work order line (issued with true here), gets it here
		if (fromUniqueStock) {
			IssueHistory ih = ui.makeIssueHistory(session().toUserSession(), issueDate, we.getWearer() == null ? null : we.getWearer().getCustomer(),
					idOrNone(qualityGrade), itemFreeOfCharge);
			ih.setProcessBusinessUnit(processBU);
			ih.setDistributionPoint(we.getDistributionPoint());
			ih.setCurrency(currency);
			ih.setIssueStatus(itemFreeOfCharge ? ISSUE_FREE_OF_CHARGE : ISSUE_TO_INVOICE);
			if (workOrderID > 0) {
				ih.setWorkOrder(new obvatia.bl.garment.WorkOrder(workOrderID));
			}
			postIssueHistoryStatusToFreeOfCharge(ih, processBU, ui, we, 1);
			setIssueHistoryExchangeChargeStatus(ih, workOrderID, we);
			createIssueHistory(ih);
		}
		if (putMissingFlag) {
			long flagID = pdAutomaticFlag.getFlagIDForEventType(MISSING_EVENT);
			if (flagID > 0) {
				DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM) values (?, ?, ?, ?)", id, flagID,
						missingFlagDate != null ? missingFlagDate : flagStartDate, missingFlagRemark);
			}
		}
		return new ArrayList<>();
	}

	/** AUTOMATICFLAG.EVENT of the flag for issued items still to be delivered (missing). */
	private static final int MISSING_EVENT = 2;

	/**
	 * Issues non-unique items to the wearer: one NONUNIQUEITEM row each (the wearer inventory, the
	 * issue date and reason code, charged or not), with the missing flag when asked. No labels here.
	 */
	public List<obvatia.bl.applicationaccess.IPrintQueue> issueNonPoolNonUniqueItem(obvatia.bl.garment.WearerInventory wi,
			obvatia.bl.garment.WearerEmployment we, Date startDateFullRent, Date flagStartDate, obvatia.bl.garment.ReasonCode reasonCode,
			boolean itemFreeOfCharge, int garmSeqNo, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
			boolean putMissingFlag, Date missingFlagDate, obvatia.bl.product.SubstituteProduct substProduct, obvatia.bl.product.SubstituteSize substSize,
			long workOrderLineID) throws ServerArchipelException {
		long flagID = putMissingFlag ? pdAutomaticFlag.getFlagIDForEventType(MISSING_EVENT) : -1L;
		DbUtils.update("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, ISSUEDATE, REASONCODE_ID, FLAG_ID, FLAGSTARTDATE, CHARGEDFORLOSS)"
				+ " values (SEQ_NONUNIQUEITEM.nextval, ?, ?, ?, ?, ?, 'N')", wi.getID(),
				new Timestamp(startDateFullRent != null ? startDateFullRent.getTime() : System.currentTimeMillis()), DbUtils.idOf(reasonCode),
				flagID > 0 ? Long.valueOf(flagID) : null, flagID > 0 && missingFlagDate != null ? new Timestamp(missingFlagDate.getTime()) : null);
		return new ArrayList<>();
	}

	/**
	 * The issue becomes free of charge (status 1) while the wearer inventory still has free quantity
	 * (its FREEOFCHARGEQTY above what is issued free already).
	 */
	public void postIssueHistoryStatusToFreeOfCharge(IssueHistory ih, obvatia.bl.plant.BusinessUnit processBU, UniqueItemNonPool ui,
			obvatia.bl.garment.WearerEmployment we, int quantity) throws ServerArchipelException {
		ih.setProcessBusinessUnit(processBU);
		long free = DbUtils.queryLong(0L, "select nvl(max(WI.FREEOFCHARGEQTY), 0) - (select count(*) from ISSUEHISTORY IH where IH.WEAREREMPLOYMENT_ID = ?"
				+ " and IH.PRODUCT_ID = ? and IH.ISSUESTATUS = ?) from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ?",
				idOrNone(we), idOrNone(ih.getProduct()), ISSUE_FREE_OF_CHARGE, idOrNone(we), idOrNone(ih.getProduct()));
		if (free >= Math.max(quantity, 1)) {
			ih.setIssueStatus(ISSUE_FREE_OF_CHARGE);
		}
	}

	/** The preparation or emblem charge is on the wearer's first invoice only: once an issue of the wearer was invoiced, the issue is free. */
	public void postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(IssueHistory ih, obvatia.bl.plant.BusinessUnit processBU,
			UniqueItemNonPool ui, obvatia.bl.garment.WearerEmployment we) throws ServerArchipelException {
		ih.setProcessBusinessUnit(processBU);
		if (DbUtils.queryLong(0L, "select count(*) from ISSUEHISTORY where WEAREREMPLOYMENT_ID = ? and nvl(INVOICEHEADERID, 0) > 0", idOrNone(we)) > 0) {
			ih.setIssueStatus(ISSUE_FREE_OF_CHARGE);
		}
	}

	/** An issue by an exchange work order is charged as exchange (status 2) unless it is free already. */
	public void setIssueHistoryExchangeChargeStatus(IssueHistory ih, long workOrderID, obvatia.bl.garment.WearerEmployment we) throws ServerArchipelException {
		if (ih.getIssueStatus() != ISSUE_FREE_OF_CHARGE && DbUtils.queryLong(0L, "select count(*) from WORKORDER where WORKORDER_ID = ? and WORKORDERTYPE = ?",
				workOrderID, EXCHANGE_WORK_ORDER) > 0) {
			ih.setIssueStatus(ISSUE_EXCHANGE_CHARGE);
		}
	}

	/** WORKORDER.WORKORDERTYPE of an exchange. */
	private static final int EXCHANGE_WORK_ORDER = 2;

	/** The status of the emblem history: free of charge for a free item, else to be invoiced. */
	public int computeEmblemHistoryStatus(boolean itemFreeOfCharge, Customer customer) {
		return itemFreeOfCharge ? ISSUE_FREE_OF_CHARGE : ISSUE_TO_INVOICE;
	}

	/**
	 * Attaches the emblems to the item (or, without an item, books them on the issue only): each is
	 * stored with today's attach date, and, when charged (status 0), counted in EMBLEMHISTORY for the
	 * customer and business unit (and the work order line, when issued for one).
	 */
	public void updateUIEmblems(List<UniqueItemEmblem> emblems, UniqueItem ui, obvatia.bl.product.Product product, IssueHistory ih, Customer customer,
			obvatia.bl.customer.DistributionPoint dp, obvatia.bl.garment.WearerEmployment we, obvatia.bl.garment.ReasonCode reasonCode, int status,
			int quantity, long workOrderLineID) throws ServerArchipelException {
		if (emblems == null) {
			return;
		}
		for (UniqueItemEmblem emblem : emblems) {
			if (ui != null) {
				emblem.setAttachDate(new Date(System.currentTimeMillis()));
				long id = emblem.getID() > 0 ? emblem.getID() : pdUniqueItemEmblem.create(emblem);
				if (emblem.getID() > 0) {
					pdUniqueItemEmblem.store(emblem);
				}
				DbUtils.update("update UNIQUEITEMEMBLEM set UNIQUEITEM_ID = ? where UNIQUEITEMEMBLEM_ID = ?", ui.getID(), id);
			}
			if (status == ISSUE_TO_INVOICE) {
				DbUtils.update("insert into EMBLEMHISTORY (EMBLEMHISTORY_ID, CUSTOMER_ID, BUSINESSUNIT_ID, WORKORDERLINE_ID) values (SEQ_EMBLEMHISTORY.nextval, ?, ?, ?)",
						DbUtils.idOf(customer), currentBusinessUnitID(), workOrderLineID > 0 ? workOrderLineID : null);
			}
		}
	}

	/** Books the sale of garments to the customer (GARMENTSALESHISTORY), at the price, on the work order of the line when there is one. */
	public void createGarmentSalesHistory(obvatia.bl.garment.WorkOrder workOrder, Customer customer, obvatia.bl.customer.Department department,
			obvatia.bl.customer.DistributionPoint dp, obvatia.bl.garment.WearerEmployment we, obvatia.bl.product.Product product,
			obvatia.bl.product.SizeDefinition size, obvatia.bl.garment.QualityGrade grade, boolean customerRelated, int quantity, double price,
			obvatia.bl.garment.StockRoom stockRoom, obvatia.bl.garment.WorkOrderLine workOrderLine, int origin, obvatia.bl.garment.ReasonCode reasonCode)
			throws ServerArchipelException {
		Long workOrderID = workOrder != null ? DbUtils.idOf(workOrder)
				: workOrderLine != null && workOrderLine.getWorkOrder() != null ? DbUtils.idOf(workOrderLine.getWorkOrder()) : null;
		double salesPrice = price > 0 || workOrderLine == null ? price : workOrderLine.getSalesPrice();
		DbUtils.update("insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, WORKORDER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY,"
				+ " SALESPRICE, SALESDATE) values (SEQ_GARMENTSALESHISTORY.nextval, ?, ?, ?, ?, ?, ?, ?)", workOrderID, DbUtils.idOf(customer),
				DbUtils.idOf(product), DbUtils.idOf(size), quantity, salesPrice, new Date(System.currentTimeMillis()));
	}

	/** The fabric charges of the product in the stock room: [0] the number of charges, [1] the first charge's ID (-1: none). */
	public long[] checkFabricChargesForIssue(long productID, long stockRoomID) throws ServerArchipelException {
		long count = DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFABRICCHARGE F join UNIQUEITEM UI on UI.UNIQUEITEM_ID = F.UNIQUEITEM_ID"
				+ " where UI.PRODUCT_ID = ? and nvl(F.RAGGED, 'N') = 'N'", productID);
		long first = DbUtils.queryLong(-1L, "select min(F.FABRICCHARGE_ID) from UNIQUEITEMFABRICCHARGE F join UNIQUEITEM UI on UI.UNIQUEITEM_ID = F.UNIQUEITEM_ID"
				+ " where UI.PRODUCT_ID = ? and nvl(F.RAGGED, 'N') = 'N'", productID);
		return new long[] { count, first };
	}

	// ---- bundles

	@Autowired
	private obvatia.dal.scan.PDUniqueBundle pdUniqueBundle;

	/** A new bundle with the ID code in the session's business unit, holding at most maxQuantity items; it becomes the current bundle. */
	public UniqueBundle createBundle(String idCode, int maxQuantity) throws ServerArchipelException {
		UniqueBundle bundle = new UniqueBundle();
		bundle.setPrimaryID(idCode);
		bundle.setBusinessUnit(session().getCurrentBusinessUnit());
		bundle.setCreationDate(new Date(System.currentTimeMillis()));
		bundle.setMaxQuantity(maxQuantity);
		bundle.setQuantity(0);
		pdUniqueBundle.create(bundle);
		currentUniqueBundle = bundle;
		maxQuantityUniqueBundle = maxQuantity;
		return bundle;
	}

	/** Adds the scanned item to the current bundle; a full bundle (maxQuantity) is closed. */
	public void processUniqueBundle(long uniqueItemID, List<?> scanFlags, boolean accept, int maxQuantity, long customerID) throws ServerArchipelException {
		if (currentUniqueBundle == null) {
			throw new ScanException("No bundle");
		}
		addToBundle(currentUniqueBundle.getID(), uniqueItemID);
		storeScanFlags(uniqueItemID, scanFlags);
		int quantity = (int) DbUtils.queryLong(0L, "select nvl(QUANTITY, 0) from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?", currentUniqueBundle.getID());
		if (quantity >= (maxQuantity > 0 ? maxQuantity : maxQuantityUniqueBundle) && maxQuantityUniqueBundle > 0) {
			currentUniqueBundle = null;
		}
	}

	private void addToBundle(long bundleID, long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = ? where UNIQUEITEM_ID = ?", bundleID, uniqueItemID);
		DbUtils.update("insert into UNIQUEBUNDLEITEMLINK (UNIQUEBUNDLEITEMLINK_ID, UNIQUEBUNDLE_ID, UNIQUEITEM_LINK_ID, BUNDLESCANDATE)"
				+ " values (SEQ_UNIQUEBUNDLEITEMLINK.nextval, ?, ?, ?)", bundleID, uniqueItemID, new Timestamp(System.currentTimeMillis()));
		DbUtils.update("update UNIQUEBUNDLE set QUANTITY = nvl(QUANTITY, 0) + 1 where UNIQUEBUNDLE_ID = ?", bundleID);
	}

	/**
	 * Makes nrBundles bundles of the customer's product, size and finishing method (the ID code given,
	 * or generated, package type 4), filled with up to maxQuantity of the sort box contents' items
	 * each; the items leave the sort box. Answers the bundles' ID codes.
	 */
	public List<String> createBundles(String idCode, boolean generate, int nrBundles, long customerID, long productID, long sizeID, long fmID, int qty,
			int maxQuantity, List<BundleSortBoxContents> contents) throws ServerArchipelException {
		List<String> codes = new ArrayList<>();
		int next = 0;
		for (int b = 0; b < Math.max(nrBundles, 1); b++) {
			String code = generate || idCode == null || idCode.isEmpty() ? obvatia.bl.Main.getBean(ScanService.class).generateIdCode(4) : idCode;
			UniqueBundle bundle = createBundle(code, maxQuantity);
			DbUtils.update("update UNIQUEBUNDLE set CUSTOMER_LINK_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?"
					+ " where UNIQUEBUNDLE_ID = ?", customerID > 0 ? Long.valueOf(customerID) : null, productID, sizeID, fmID > 0 ? Long.valueOf(fmID) : null,
					bundle.getID());
			for (int n = 0; contents != null && n < maxQuantity && next < contents.size(); n++, next++) {
				long uniqueItemID = contents.get(next).getID();
				addToBundle(bundle.getID(), uniqueItemID);
				DbUtils.update("delete from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
			}
			codes.add(code);
		}
		DbUtils.update("update BUNDLESORTBOX set NUMBEROFITEMS = (select count(*) from BUNDLESORTBOXCONTENTS C where C.BUNDLESORTBOX_ID = BUNDLESORTBOX.BUNDLESORTBOX_ID)"
				+ " where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeID);
		currentUniqueBundle = null;
		return codes;
	}

	/** The item scanned for the bundle sort: it goes into the sort box of its customer, product and size (made when missing). */
	public UniqueItem processBundleSortScan(long uniqueItemID) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		putInSortBox(ui.getCustomer() == null ? -1L : ui.getCustomer().getID(), idOrNone(ui.getProduct()), idOrNone(ui.getSizeDefinition()), uniqueItemID);
		return ui;
	}

	private void putInSortBox(long customerID, long productID, long sizeID, long uniqueItemID) throws ServerArchipelException {
		String where = " from BUNDLESORTBOX where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and nvl(CUSTOMER_ID, -1) = ?";
		long boxID = DbUtils.queryLong(-1L, "select min(BUNDLESORTBOX_ID)" + where, productID, sizeID, customerID);
		if (boxID <= 0) {
			DbUtils.update("insert into BUNDLESORTBOX (BUNDLESORTBOX_ID, NUMBEROFITEMS, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID) values"
					+ " (SEQ_BUNDLESORTBOX.nextval, 0, ?, ?, ?)", productID, sizeID, customerID > 0 ? Long.valueOf(customerID) : null);
			boxID = DbUtils.queryLong(-1L, "select min(BUNDLESORTBOX_ID)" + where, productID, sizeID, customerID);
		}
		DbUtils.update("insert into BUNDLESORTBOXCONTENTS (BUNDLESORTBOX_ID, UNIQUEITEM_ID) values (?, ?)", boxID, uniqueItemID);
		DbUtils.update("update BUNDLESORTBOX set NUMBEROFITEMS = nvl(NUMBEROFITEMS, 0) + 1 where BUNDLESORTBOX_ID = ?", boxID);
	}

	/**
	 * Issues new pool items for the bundle sort: qty items of the product and size (ID codes from the
	 * primary ID on, numbered, or generated when it is empty), in circulation for the customer, put into
	 * the sort box. Answers the number of items made.
	 */
	public int issueItemsForBundleSortScan(int qty, String primaryID, long productID, long sizeID, int poolType, long customerID, int qualityGradeType,
			long reasonCodeID, boolean printLabels, long bundleSortBoxID) throws ServerArchipelException {
		for (int i = 0; i < qty; i++) {
			UniqueItemPool ui = new UniqueItemPool();
			ui.setPrimaryID(primaryID == null || primaryID.isEmpty() ? obvatia.bl.Main.getBean(ScanService.class).generateIdCode(1)
					: qty == 1 ? primaryID : primaryID + "-" + (i + 1));
			ui.setProduct(new obvatia.bl.product.Product(productID));
			ui.setSizeDefinition(new obvatia.bl.product.SizeDefinition(sizeID));
			ui.setPoolItem(1);
			ui.setBusinessUnit(session().getCurrentBusinessUnit());
			ui.setRelatedCustomer(customerID > 0 ? new Customer(customerID) : null);
			ui.setStatus(new obvatia.bl.delivery.Status(uiStatusID("20")));
			long id = pdUniqueItem.create(ui);
			DbUtils.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, REASONCODE_ID, FIRSTISSUEDATE) values (?, ?, ?)", id,
					reasonCodeID > 0 ? Long.valueOf(reasonCodeID) : null, new Timestamp(System.currentTimeMillis()));
			putInSortBox(customerID, productID, sizeID, id);
		}
		return qty;
	}

	/** The bundle with the ID code in the business unit for a pool outscan: it must not be out-scanned yet, and belong to the customer when it is related. */
	public UniqueBundle getUniqueBundleForPoolOutScan(long businessUnitID, String idCode, long customerID) throws ServerArchipelException {
		UniqueBundle bundle = pdUniqueBundle.getUniqueBundleIDCode(businessUnitID, idCode);
		if (bundle == null) {
			throw new ScanException(idCode);
		}
		if (bundle.getOutscanDate() != null) {
			throw new ScanException(idCode + ": out-scanned already");
		}
		if (customerID > 0 && !pdUniqueBundle.isCustomerRelatedBundle(bundle, customerID) && bundle.getCustomer() != null
				&& bundle.getCustomer().getID() > 0 && bundle.getCustomer().getID() != customerID) {
			throw new ScanException(idCode + ": other customer");
		}
		currentUniqueBundle = bundle;
		return bundle;
	}

	/** As above; a bundle whose items still lie in the production buffer zone (UNIQUEITEMBUFFERINFO without exit) is refused. */
	public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(long businessUnitID, String idCode, long customerID) throws ServerArchipelException {
		UniqueBundle bundle = getUniqueBundleForPoolOutScan(businessUnitID, idCode, customerID);
		if (DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMBUFFERINFO B join UNIQUEITEM UI on UI.UNIQUEITEM_ID = B.UNIQUEITEM_ID"
				+ " where UI.CURRENTUNIQUEBUNDLE_ID = ? and B.EXITTIMESTAMP is null", bundle.getID()) > 0) {
			throw new ScanException(idCode + ": in buffer zone");
		}
		return bundle;
	}

	/** Out-scans the current bundle (see below). */
	public List<Long> processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException {
		if (currentUniqueBundle == null) {
			throw new ScanException("No bundle");
		}
		return processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged, currentUniqueBundle.getID());
	}

	/** Out-scans every item of the bundle on the packing note line; the bundle gets its outscan date and the note's number. Answers the items' IDs. */
	public List<Long> processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged, long uniqueBundleID)
			throws ServerArchipelException {
		List<Long> ids = DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where CURRENTUNIQUEBUNDLE_ID = ?", uniqueBundleID);
		long pnID = pnl.getPackingNote() == null ? -1L : pnl.getPackingNote().getID();
		for (long id : ids) {
			processOutScanOnDeliveryNote(id, null, true, customerID, pnl, statusChanged, pnID);
		}
		DbUtils.update("update UNIQUEBUNDLE set OUTSCANDATE = ?, DELIVERYNOTENUMBER = (select max(NOTENUMBER) from PACKINGNOTE where PACKINGNOTE_ID = ?)"
				+ " where UNIQUEBUNDLE_ID = ?", new Date(System.currentTimeMillis()), pnID, uniqueBundleID);
		return ids;
	}

	// ---- outscans on delivery notes

	public Map<Long, List<PrintQueue>> processOutScanOnDeliveryNote(long uniqueItemID, List<?> scanFlags, boolean accept, long customerID, PackingNoteLine pnl,
			boolean statusChanged, long packingNoteID) throws ServerArchipelException {
		return processOutScanOnDeliveryNote(uniqueItemID, scanFlags, accept, customerID, pnl, statusChanged, TT_OUTSCAN, true, null, null, null, null,
				packingNoteID, false);
	}

	public Map<Long, List<PrintQueue>> processOutScanOnDeliveryNote(long uniqueItemID, List<?> scanFlags, boolean accept, long customerID, PackingNoteLine pnl,
			boolean statusChanged, long transactionTypeID, boolean updateDeliveredAmount, Route route, Date deliveryDate, String batchNumber,
			obvatia.bl.customer.DistributionPoint distributionPoint, long packingNoteID) throws ServerArchipelException {
		return processOutScanOnDeliveryNote(uniqueItemID, scanFlags, accept, customerID, pnl, statusChanged, transactionTypeID, updateDeliveredAmount, route,
				deliveryDate, batchNumber, distributionPoint, packingNoteID, false);
	}

	/**
	 * Out-scans the item on the packing note line: stay 1/20, in circulation when the status changed,
	 * a delivery scan (DELIVERYSCAN) on the note for the customer and the line's product, and one more
	 * delivered on the line when asked; with setPutUpType the line takes the product's put-up type.
	 * Answers the packing note line's ID with the labels to print (none here).
	 */
	public Map<Long, List<PrintQueue>> processOutScanOnDeliveryNote(long uniqueItemID, List<?> scanFlags, boolean accept, long customerID, PackingNoteLine pnl,
			boolean statusChanged, long transactionTypeID, boolean updateDeliveredAmount, Route route, Date deliveryDate, String batchNumber,
			obvatia.bl.customer.DistributionPoint distributionPoint, long packingNoteID, boolean setPutUpType) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		if (batchNumber != null) {
			currentBatchNumber = batchNumber;
		}
		if (statusChanged) {
			changeStatus(ui, "20");
		}
		bookScan(ui, transactionTypeID, stayID(1, 20), "LASTOUTSCANDATE");
		storeScanFlags(uniqueItemID, scanFlags);
		DbUtils.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PACKINGNOTE_ID,"
				+ " PLANNEDDELIVERYDATE, PRODUCT_LINK_ID, UNIQUEITEM_LINK_ID) values (SEQ_DELIVERYSCAN.nextval, ?, ?, ?, ?, ?, ?, ?)", currentBusinessUnitID(),
				customerID > 0 ? Long.valueOf(customerID) : null, DbUtils.idOf(distributionPoint), packingNoteID > 0 ? Long.valueOf(packingNoteID) : null,
				deliveryDate != null ? deliveryDate : lotDeliveryDate, pnl == null ? DbUtils.idOf(ui.getProduct()) : DbUtils.idOf(pnl.getProduct()), uniqueItemID);
		Map<Long, List<PrintQueue>> result = new LinkedHashMap<>();
		if (pnl != null) {
			if (updateDeliveredAmount) {
				DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = nvl(DELIVEREDAMOUNT, 0) + 1 where PACKINGNOTELINE_ID = ?", pnl.getID());
			}
			if (setPutUpType) {
				DbUtils.update("update PACKINGNOTELINE set PUTUPTYPE = (select PUTUPTYPE from PRODUCT where PRODUCT_ID = ?) where PACKINGNOTELINE_ID = ?",
						idOrNone(pnl.getProduct()), pnl.getID());
			}
			result.put(pnl.getID(), new ArrayList<>());
		}
		return result;
	}

	/** The pool item out-scanned from the scans and counts for the customer's distribution point on the date, with the new finishing method. */
	public void processOutScanFromScansAndCounts(long uniqueItemID, long newFinishingMethodID, long customerID, Date referenceDate, long distributionPointID,
			List<?> scanFlags) throws ServerArchipelException {
		if (newFinishingMethodID > 0) {
			DbUtils.update("update UNIQUEITEM set FINISHINGMETHOD_ID = ? where UNIQUEITEM_ID = ?", newFinishingMethodID, uniqueItemID);
		}
		poolOutscan(uniqueItemID, customerID, distributionPointID, referenceDate, scanFlags);
	}

	/** The pool item out-scanned for the outscan sort batch's distribution point and delivery date. */
	public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch info, List<?> scanFlags) throws ServerArchipelException {
		obvatia.bl.customer.DistributionPoint dp = info.getDistributionPointInfo();
		poolOutscan(info.getID(), -1L, idOrNone(dp), obvatia.util.ABSDateUtils.fromLongToDate(info.getDeliveryDate()), scanFlags);
	}

	/** The pool item out-scanned from the cleanroom batch; with the status update, the batch (CLEANROOMBATCH) is closed (status 2). */
	public void processPoolOutscanFromCleanroomBatch(String cleanRoomBatchNumber, long cleanroomBatchID, long uniqueItemID, long customerID, long departmentID,
			long distributionPointID, List<?> scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus)
			throws ServerArchipelException {
		currentBatchNumber = cleanRoomBatchNumber;
		poolOutscan(uniqueItemID, customerID, distributionPointID, lotDeliveryDate, scanFlags);
		if (updateCleanroomBatchStatus && cleanroomBatchID > 0) {
			DbUtils.update("update CLEANROOMBATCH set BATCHSTATUS = 2 where CLEANROOMBATCH_ID = ?", cleanroomBatchID);
		}
	}

	/** Out-scans the pool item to the distribution point: stay 1/20, in circulation, planned delivery on the date, a delivery scan without note. */
	private void poolOutscan(long uniqueItemID, long customerID, long distributionPointID, Date deliveryDate, List<?> scanFlags) throws ServerArchipelException {
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		changeStatus(ui, "20");
		bookScan(ui, TT_OUTSCAN, stayID(1, 20), "LASTOUTSCANDATE");
		DbUtils.update("update UNIQUEITEM set DISTRIBUTIONPOINT_ID = ?, PLANNEDDELIVERYDATE = ? where UNIQUEITEM_ID = ?",
				distributionPointID > 0 ? Long.valueOf(distributionPointID) : null, deliveryDate, uniqueItemID);
		DbUtils.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PLANNEDDELIVERYDATE,"
				+ " PRODUCT_LINK_ID, UNIQUEITEM_LINK_ID) values (SEQ_DELIVERYSCAN.nextval, ?, ?, ?, ?, ?, ?)", currentBusinessUnitID(),
				customerID > 0 ? Long.valueOf(customerID) : null, distributionPointID > 0 ? Long.valueOf(distributionPointID) : null, deliveryDate,
				DbUtils.idOf(ui.getProduct()), uniqueItemID);
		storeScanFlags(uniqueItemID, scanFlags);
	}

	/** The outstanding delivery scans (no packing note yet) of the route control's route are linked to it. */
	public void relinkOutStandingDelScans(obvatia.bl.billing.RouteControl routeControl) throws ServerArchipelException {
		DbUtils.update("update DELIVERYSCAN set ROUTECONTROL_ID = ? where PACKINGNOTE_ID is null and ROUTECONTROL_ID is null and UNIQUEITEM_LINK_ID in"
				+ " (select UNIQUEITEM_ID from UNIQUEITEMROUTE where PLANNEDOUTROUTE_ID = (select ROUTE_ID from ROUTECONTROL where ROUTECONTROL_ID = ?))",
				routeControl.getID(), routeControl.getID());
	}

	/** Takes the item back from the bulk put-up of the route: its active stock delivery counts one less, and its outscan is undone. */
	public void cancelOutscanBulkPutUpByRoute(long activeStockDeliveryID, String primaryID, long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update ACTIVESTOCKDELIVERY set QUANTITYDELIVERED = nvl(QUANTITYDELIVERED, 0) - 1 where ACTIVESTOCKDELIVERY_ID = ?"
				+ " and nvl(QUANTITYDELIVERED, 0) > 0", activeStockDeliveryID);
		DbUtils.update("delete from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERY_ID = ? and UNIQUEID = ?", activeStockDeliveryID, primaryID);
		undoOutscanSortBatch(primaryID, 0);
	}

	// ---- chips, bag tags, offline scans, customers, credit returns and stock receptions

	/** Mode 1 adds the code as a secondary ID code of the item, any other mode makes it the item's chip (UHF) code. */
	public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException {
		if (mode == 1) {
			pdUniqueItem.addSecondaryID(uniqueItemID, newChipCode, null, currentBusinessUnitID());
		} else {
			DbUtils.update("update UNIQUEITEM set UHFCODE = ? where UNIQUEITEM_ID = ?", newChipCode, uniqueItemID);
		}
	}

	/** The item with the chip or ID code, scanned into the wearer's issue bag, is issued to the wearer inventory (in circulation). */
	public void processChipCodeForIssuebagContentsScan(String idCode, obvatia.bl.garment.WearerInventory wi) throws ServerArchipelException {
		long id = pdUniqueItem.validateChipCodeForIssuebagContentsScan(currentBusinessUnitID(), idCode);
		if (id <= 0) {
			throw new ScanException(idCode);
		}
		DbUtils.update("update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = ?, WEAREREMPLOYMENT_ID = ? where UNIQUEITEM_ID = ?", wi.getID(),
				DbUtils.idOf(wi.getWearerEmployment()), id);
		changeStatus(getCurrentUniqueItem(id), "20");
	}

	/** The bag tag with the ID code for the receive scan; one planned for another pick-up date or route is refused. */
	public BagTagScanInfo getBagTagInfoForScan(String idCode, Date pickUpDate, Route pickUpRoute) throws ServerArchipelException {
		BagTagScanInfo info = pdBagTag.getBagTagScanInfo(idCode);
		if (info == null) {
			throw new ScanException(idCode);
		}
		if (pickUpRoute != null && DbUtils.queryLong(0L, "select count(*) from BAGTAG where PRIMARYID = ? and ROUTE_ID is not null and ROUTE_ID <> ?", idCode,
				pickUpRoute.getID()) > 0) {
			throw new ScanException(idCode + ": other route");
		}
		if (pickUpDate != null && DbUtils.queryLong(0L, "select count(*) from BAGTAG where PRIMARYID = ? and PLANNEDDELIVERYDATE is not null"
				+ " and PLANNEDDELIVERYDATE <> ?", idCode, pickUpDate) > 0) {
			throw new ScanException(idCode + ": other date");
		}
		return info;
	}

	public void processReceiveScanBagTag(BagTagScanInfo bagTag) throws ServerArchipelException {
		pdBagTag.processScanBagTag(bagTag);
	}

	/**
	 * The scans that a scanner made offline: a line is "ID code;scan type" (1 inscan, 2 outscan, other
	 * types as their own transaction; without type an inscan). Unknown ID codes are reported.
	 */
	public void processOfflineScan(obvatia.callback.CallbackObject pl, List<String> allLines) throws ServerArchipelException {
		obvatia.util.ProxyCallbackProgressListener progress = new obvatia.util.ProxyCallbackProgressListener(pl);
		progress.startProcess();
		progress.setNoOfUnitsBar(allLines.size());
		for (String line : allLines) {
			String[] fields = line.trim().split("[;,]");
			if (fields[0].isEmpty()) {
				continue;
			}
			try {
				UniqueItem ui = getUniqueItemByIDCode(currentBusinessUnitID(), fields[0].trim(), true);
				int scanType = fields.length > 1 && !fields[1].isBlank() ? Integer.parseInt(fields[1].trim()) : 1;
				processScan(ui.getID(), null, scanType, true, null, null, -1, -1, -1, -1, null, -1, null, -1, null, null, 0, -1, -1, -1);
			} catch (NoDataFoundException | NumberFormatException e) {
				progress.setErrorMessage(line);
			}
			progress.incrementBar();
		}
		progress.endProcess(session());
	}

	/** The item goes to the customer: for a time into the customer's pool (UNIQUEITEMCLIENTPOOL), else as its customer. */
	public void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary) throws ServerArchipelException {
		if (temporary) {
			DbUtils.update("delete from UNIQUEITEMCLIENTPOOL where UNIQUEITEM_ID = ?", uniqueItemID);
			DbUtils.update("insert into UNIQUEITEMCLIENTPOOL (UNIQUEITEM_ID, CUSTOMER_ID) values (?, ?)", uniqueItemID, customerID);
		} else {
			DbUtils.update("update UNIQUEITEM set CUSTOMER_ID = ? where UNIQUEITEM_ID = ?", customerID, uniqueItemID);
		}
	}

	/** The ragged item that the last lookup found (an ID code of a ragged item in the session's business unit). */
	private RaggedItem currentRaggedItem;

	/** Makes the ragged item that the last scan found a pool item in stock again (UI/10, stay 1/10); the rag goes. */
	public void createUniqueItemFromRag() throws ServerArchipelException {
		if (currentRaggedItem == null) {
			throw new ScanException("No ragged item");
		}
		UniqueItemPool ui = currentRaggedItem.makeUniqueItem(new obvatia.bl.delivery.Status(uiStatusID("10")), new obvatia.bl.delivery.Status(uiStatusID("40")),
				new obvatia.bl.garment.Stay(stayID(1, 10)), session().getCurrentBusinessUnit());
		long id = pdUniqueItem.create(ui);
		if (currentRaggedItem.getSecondaryID() != null) {
			pdUniqueItem.addSecondaryID(id, currentRaggedItem.getSecondaryID(), currentRaggedItem.getPrimaryID(), currentBusinessUnitID());
		}
		pdUniqueItem.updateUniqueItemLinkOnRag(id);
		pdRaggedItem.remove(currentRaggedItem.getID());
		bookScan(ui, 13L, -1L, null);
		currentRaggedItem = null;
	}

	/** The item to return on the credit work order: of the product and size of the order's line. */
	public PersistentObject getUniqueItemForReturnCreditItems(String idCode, long productID, long sizeID, long workOrderID) throws ServerArchipelException {
		UniqueItem ui = requireItem(currentBusinessUnitID(), idCode);
		if (idOrNone(ui.getProduct()) != productID || sizeID > 0 && idOrNone(ui.getSizeDefinition()) != sizeID) {
			throw new ScanException(idCode + ": other product or size");
		}
		return ui;
	}

	/**
	 * Returns items on the credit work order: the unique item is ragged (with the reason) or back in
	 * stock on the location (UI/10), or the non-unique quantity is added to the stock; the line counts
	 * them filled, and the order's status becomes in progress (WO/20) or completed (WO/30) as asked.
	 */
	public void returnCreditItems(UniqueItem ui, long workOrderID, boolean updateStatusToInProgress, boolean updateStatusToCompleted, long workOrderLineID,
			int qtyReturned, boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, obvatia.bl.garment.QualityGrade grade, boolean rag,
			RagReason ragReason) throws ServerArchipelException {
		if (unique && ui != null) {
			if (rag) {
				ragUniqueItem(ui, ragReason, null, 0.0);
			} else {
				changeStatus(ui, "10");
				DbUtils.update("update UNIQUEITEMNONPOOL set WEAREREMPLOYMENT_ID = null, WEARERINVENTORY_ID = null where UNIQUEITEM_ID = ?", ui.getID());
				DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ?, QUALITYGRADE_ID = ? where UNIQUEITEM_ID = ?", DbUtils.idOf(srl),
						DbUtils.idOf(grade), ui.getID());
				bookScan(ui, 18L, -1L, null);
			}
		} else if (!rag && srl != null) {
			long stockRoomID = DbUtils.queryLong(-1L, "select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", srl.getID());
			long productID = DbUtils.queryLong(-1L, "select PRODUCT_LINK_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
			long customerID = customerRelated ? DbUtils.queryLong(-1L, "select CUSTOMER_LINK_ID from WORKORDER where WORKORDER_ID = ?", workOrderID) : -1L;
			addNonUniqueStock(stockResGradeID(stockRoomID, productID, sizeID, customerID, false, idOrNone(grade)), srl.getID(), qtyReturned);
		}
		DbUtils.update("update WORKORDERLINE set QUANTITYFILLED = nvl(QUANTITYFILLED, 0) + ? where WORKORDERLINE_ID = ?", unique ? 1 : qtyReturned, workOrderLineID);
		if (updateStatusToInProgress || updateStatusToCompleted) {
			DbUtils.update("update WORKORDER set STATUS_ID = ? where WORKORDER_ID = ?",
					appServerCache.getStatusID("WO", updateStatusToCompleted ? "30" : "20", locale()), workOrderID);
		}
	}

	/** The dismounted unique item is received in stock (UI/10) with the grade, leaving its wearer; the order line counts it. */
	public void receiveItemsFromDismountingOrderUnique(UniqueItem ui, int normLifeTime, obvatia.bl.garment.WorkOrder workOrder, long workOrderLineID,
			long qualityGradeID, boolean customerRelated) throws ServerArchipelException {
		changeStatus(ui, "10");
		DbUtils.update("update UNIQUEITEMNONPOOL set WEAREREMPLOYMENT_ID = null, WEARERINVENTORY_ID = null where UNIQUEITEM_ID = ?", ui.getID());
		DbUtils.update("update UNIQUEITEMFIXEDINFO set QUALITYGRADE_ID = ? where UNIQUEITEM_ID = ?", qualityGradeID > 0 ? Long.valueOf(qualityGradeID) : null,
				ui.getID());
		if (!customerRelated) {
			DbUtils.update("update UNIQUEITEM set RELATEDCUSTOMER_ID = null where UNIQUEITEM_ID = ?", ui.getID());
		}
		DbUtils.update("update WORKORDERLINE set QUANTITYFILLED = nvl(QUANTITYFILLED, 0) + 1 where WORKORDERLINE_ID = ?", workOrderLineID);
		bookScan(ui, 18L, -1L, null);
	}

	/** The dismounted non-unique quantity is received on the first stock room location given; the order line counts it. */
	public void receiveItemsFromDismountingOrderNonUnique(obvatia.bl.garment.WorkOrder workOrder, obvatia.bl.garment.WorkOrderLine workOrderLine,
			int normLifeTime, boolean customerRelated, obvatia.bl.garment.ReasonCode reasonCode, long qualityGradeID, List<StockRoomLocation> locations,
			int quantity) throws ServerArchipelException {
		if (locations != null && !locations.isEmpty()) {
			long locationID = locations.get(0).getID();
			long stockRoomID = DbUtils.queryLong(-1L, "select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", locationID);
			long customerID = customerRelated ? DbUtils.queryLong(-1L, "select CUSTOMER_LINK_ID from WORKORDER where WORKORDER_ID = ?", workOrder.getID()) : -1L;
			addNonUniqueStock(stockResGradeID(stockRoomID, idOrNone(workOrderLine.getProduct()), idOrNone(workOrderLine.getSizeDefinition()), customerID, false,
					qualityGradeID), locationID, quantity);
		}
		DbUtils.update("update WORKORDERLINE set QUANTITYFILLED = nvl(QUANTITYFILLED, 0) + ? where WORKORDERLINE_ID = ?", quantity, workOrderLine.getID());
	}

	/** The OR pack is scanned in for the web order line (transaction given), with the web user's reference as batch number. */
	public void registerInscanORPack(UniqueItem ui, int transactionTypeID, obvatia.bl.product.WebOrderLine webOrderLine, String webReference)
			throws ServerArchipelException {
		currentBatchNumber = webReference;
		bookScan(ui, transactionTypeID, stayID(1, 30), "LASTINSCANDATE");
		DbUtils.update("update WEBORDERLINE set STATUS = 1 where WEBORDERLINE_ID = ?", webOrderLine.getID());
	}

	/** Undoes the reception of the unique item from the purchase order: the item goes, and the line counts it no longer. */
	public void undoStockReceptionUnique(UniqueItem ui, obvatia.bl.garment.ReceiveInStockHistory history, obvatia.bl.garment.PurchaseOrderLine line)
			throws ServerArchipelException {
		removeUniqueItemRows(ui.getID());
		DbUtils.update("delete from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?", history.getID());
		DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) - 1 where PURCHASEORDERLINE_ID = ?", line.getID());
	}

	/**
	 * Undoes the reception of the non-unique quantity: it leaves the stock of the history's stock room on its location (with no location, as the
	 * reception counted it, only the reservation), and the line counts it no longer.
	 */
	public void undoStockReceptionNonUnique(obvatia.bl.garment.ReceiveInStockHistory history, obvatia.bl.garment.PurchaseOrderLine line,
			long stockTransferHeaderID, long stockTransferLineID, int quantity) throws ServerArchipelException {
		long stockRoomID = history.getStockRoom() != null ? history.getStockRoom().getID()
				: DbUtils.queryLong(-1L, "select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", history.getStockRoomLocationID());
		long srgID = stockResGradeID(stockRoomID, idOrNone(history.getProduct()), idOrNone(history.getSizeDefinition()),
				history.getCustomer() == null ? -1L : history.getCustomer().getID(), history.isCustomerOwned(), idOrNone(history.getQualityGrade()));
		if (history.getStockRoomLocationID() > 0) {
			addNonUniqueStock(srgID, history.getStockRoomLocationID(), -quantity);
		} else {
			DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) - ? where STOCKRESERVATIONPERGRADE_ID = ?", quantity, srgID);
		}
		DbUtils.update("delete from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?", history.getID());
		if (line != null) {
			DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) - ? where PURCHASEORDERLINE_ID = ?", quantity, line.getID());
		}
	}

	/** Deletes the item with its own rows (ID codes, fixed info, flags, routes, non-pool info). */
	private void removeUniqueItemRows(long uniqueItemID) throws ServerArchipelException {
		for (String table : new String[] { "SECONDARYUNIQUEITEM", "UNIQUEITEMFIXEDINFO", "UNIQUEITEMFLAG", "UNIQUEITEMROUTE", "UNIQUEITEMNONPOOL", "UNIQUEITEM" }) {
			DbUtils.update("delete from " + table + " where UNIQUEITEM_ID = ?", uniqueItemID);
		}
	}

	/**
	 * Confirms the picking on the pick list line location: the quantity is added to what is picked
	 * (a scanned unique item leaves the stock to the picked ones, status UI/80 picked).
	 */
	public void processConfirmPicking(boolean pickedWithDifferences, String idCode, long quantity, long pickListID, long pickListLineID,
			long pickListLineLocationID, boolean automatic) throws ServerArchipelException {
		DbUtils.update("update PICKLISTLINELOCATION set QTYPICKED = nvl(QTYPICKED, 0) + ? where PICKLISTLINELOCATION_ID = ?", quantity, pickListLineLocationID);
		if (!automatic && idCode != null && !idCode.isEmpty()) {
			UniqueItem ui = getUniqueItemForPickingScan(currentBusinessUnitID(), idCode, pickListID);
			changeStatus(ui, "80");
		}
	}

	// ---- sorting colours of the batch job

	private final List<obvatia.bl.product.SortingColor> sortingColors = new ArrayList<>();
	private final Map<Long, obvatia.bl.product.SortingColor> sortingColorPerDepartment = new java.util.HashMap<>();
	private long sortingColorsBatchJobID = -1L;

	/** The colours handed out belong to the session's batch job: another batch job starts with none. */
	public void synchronizeSortingColorsForBatchJob() {
		long batchJobID = session() == null || session().getCurrentBatchJob() == null ? -1L : session().getCurrentBatchJob().getID();
		if (batchJobID != sortingColorsBatchJobID) {
			sortingColors.clear();
			sortingColorPerDepartment.clear();
			sortingColorsBatchJobID = batchJobID;
		}
	}

	/** The colour handed out last, or null. */
	public obvatia.bl.product.SortingColor getLastSortingColor() {
		return sortingColors.isEmpty() ? null : sortingColors.get(sortingColors.size() - 1);
	}

	/** The department's colour, or the last one handed out. */
	public obvatia.bl.product.SortingColor getLastSortingColor(obvatia.bl.customer.Department department) {
		obvatia.bl.product.SortingColor color = department == null ? null : sortingColorPerDepartment.get(department.getID());
		return color != null ? color : getLastSortingColor();
	}

	/** The colour is free again. */
	public void releaseColor(obvatia.bl.product.SortingColor color) {
		sortingColors.remove(color);
		sortingColorPerDepartment.values().removeIf(c -> c == color);
	}
}
