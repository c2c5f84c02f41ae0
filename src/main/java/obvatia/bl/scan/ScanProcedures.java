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
			throw new NoDataFoundException(checkRag && pdRaggedItem.isUniqueItemRagged(idCode) ? idCode + " (ragged)" : idCode);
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
		Timestamp now = new Timestamp(System.currentTimeMillis());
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
		scan.setBatchnumber(currentBatchNumber);
		pdScan.create(scan);
		return scan;
	}

	private void changeStatus(UniqueItem ui, String statusCode) throws ServerArchipelException {
		long statusID = uiStatusID(statusCode);
		DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?", statusID,
				new Timestamp(System.currentTimeMillis()), ui.getID());
		ui.setStatus(new obvatia.bl.delivery.Status(statusID));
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

	/** The container of the current scan is scanned in (CONTAINERSCAN) with its tare weight. */
	public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException {
		if (!(scanModeObject instanceof obvatia.bl.delivery.Container container)) {
			return;
		}
		DbUtils.update("insert into CONTAINERSCAN (CONTAINERSCAN_ID, BUSINESSUNIT_ID, CONTAINER_ID, TRANSACTIONTYPE_ID, SCANTIMESTAMP, SCANDATE)"
				+ " values (SEQ_CONTAINERSCAN.nextval, ?, ?, ?, ?, ?)", currentBusinessUnitID(), container.getID(), transactionTypeID,
				new Timestamp(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
		if (tareWeight > 0) {
			DbUtils.update("update CONTAINER set TAREWEIGHT = ? where CONTAINER_ID = ?", tareWeight, container.getID());
		}
	}

	/** The planned outgoing route of the item becomes the route it goes out on (UNIQUEITEMROUTE). */
	public void setOutgoingRouteAsPlannedOutRoute(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMROUTE set LASTOUTROUTE_ID = PLANNEDOUTROUTE_ID, LASTOUTSTOP_ID = PLANNEDOUTSTOP_ID, LASTOUTDATE = PLANNEDOUTDATE"
				+ " where UNIQUEITEM_ID = ? and PLANNEDOUTROUTE_ID is not null", uniqueItemID);
	}
}
