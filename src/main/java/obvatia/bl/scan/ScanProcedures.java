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
}
