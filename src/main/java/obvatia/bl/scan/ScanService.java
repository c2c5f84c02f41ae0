/*
 * Serves the scanning jobs, doing most database work in direct SQL through DbUtils and the PD
 * beans, with the current server session supplying business unit, workstation, user and locale.
 * Per-session scan state lives in a ScanProcedures object that getScanProcedures creates on first
 * use. The issue, rag and return steps register items there and later steps read them back, so
 * those calls must come from the same session. ID codes come from a range configuration: the
 * highest numeric code in use plus one. The stock engine near the end takes quantities off
 * reservations per grade and their locations, releases work order line reservations and fills
 * lines, and the issue methods combine these steps in a fixed order.
 */
package obvatia.bl.scan;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.Status;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDScreenTemplate;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.session.ServerSessionMgr;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The scanning jobs that the REST controllers, the processing services and ScanMgr hand on. */
@Service
public class ScanService {

	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private PDScan pdScan;
	@Autowired
	private PDUniqueBundle pdUniqueBundle;
	@Autowired
	private PDRepairHistory pdRepairHistory;
	@Autowired
	private PDContainer pdContainer;
	@Autowired
	private PDContainerScan pdContainerScan;
	@Autowired
	private PDScreenTemplate pdScreenTemplate;
	@Autowired
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	@Autowired
	private PDBatchJobContent pdBatchJobContent;
	@Autowired
	private PDCustomerProcessList pdCustomerProcessList;
	@Autowired
	private PDCustomerProcessListDetail pdCustomerProcessListDetail;

	/**
	 * The session is read afresh on every call, so this singleton holds no session-bound state
	 * apart from the per-session procedures map.
	 */
	private static Session session() {
		return ServerSessionMgr.getCurrentSession();
	}

	/** The scan procedures of each session, kept while the session lives. */
	private final Map<Session, ScanProcedures> scanProceduresPerSession = Collections.synchronizedMap(new WeakHashMap<>());

	/** The scan procedures of the current session (its scan state), created and initialised on first use. */
	public ScanProcedures getScanProcedures() {
		// On a synchronized map, computeIfAbsent runs under the map's lock, so two concurrent
		// requests of one session get the same ScanProcedures. The WeakHashMap underneath lets the
		// entry go once the Session key is no longer referenced elsewhere. The new procedures are
		// initialised with no plant process.
		return scanProceduresPerSession.computeIfAbsent(session(), s -> {
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			return scanProcedures;
		});
	}

	/**
	 * The next free ID code of the package type (4 bundles, 3 containers, 5 residential items, else unique items) in the range
	 * of the current business unit's generating configuration, zero-padded to its length.
	 */
	public String generateIdCode(int packageType) throws ServerArchipelException {
		// Every generator asks nextIdCodes for a list and takes its single element, so range,
		// padding and the used-up check live in one place.
		return nextIdCodes(pdUniqueIdConfiguration.getGenerateConfiguration(packageType), packageType, 1).get(0);
	}

	/** As generateIdCode, in the range of the given business unit's configuration. */
	public String generateIdCodeBU(int packageType, long businessUnitID, String businessUnitCode) throws ServerArchipelException {
		// Only the configuration lookup differs from generateIdCode. It uses the given business
		// unit id, and range and padding then follow nextIdCodes exactly as for the current unit.
		return nextIdCodes(pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID), packageType, 1).get(0);
	}

	/** The next free container ID code (package type 3). */
	public String generateContainerIdCode(int packageType) throws ServerArchipelException {
		return generateIdCode(packageType);
	}

	/** The next free container ID codes, one after the other. */
	public List<String> generateContainerIdCodeArray(int packageType, int numberOfContainers) throws ServerArchipelException {
		// One query fixes the start and the codes follow one after the other. For example, 3
		// containers after a highest code of 000122 at length 6 give 000123, 000124 and 000125.
		return nextIdCodes(pdUniqueIdConfiguration.getGenerateConfiguration(packageType), packageType, numberOfContainers);
	}

	/** A range bound as stored (digits; empty: none, 0). */
	private static long rangeValue(String bound) {
		// A blank or null bound gives 0, and for the maximum, 0 means unlimited in nextIdCodes.
		// Text that is not a number makes parseLong throw NumberFormatException.
		return bound == null || bound.isBlank() ? 0 : Long.parseLong(bound.trim());
	}

	/** The next count free numbers of the configuration's range, above the highest code in use of that length. */
	private List<String> nextIdCodes(UniqueIdConfiguration configuration, int packageType, int count) throws ServerArchipelException {
		// Without a configuration there is no range or length to work from, so nothing can be
		// generated.
		if (configuration == null) {
			throw new ServerArchipelException("No ID code configuration generates codes for package type " + packageType);
		}
		// The configuration is loaded before its range and length are read below.
		pdUniqueIdConfiguration.load(configuration);
		// The package type picks the table whose PRIMARYID values are searched. Any type other
		// than 3, 4 and 5 uses UNIQUEITEM.
		String table = packageType == 4 ? "UNIQUEBUNDLE" : packageType == 3 ? "CONTAINER" : packageType == 5 ? "UNIQUERESIDENTIALITEM" : "UNIQUEITEM";
		long minimum = rangeValue(configuration.getMinimumRange());
		long maximum = rangeValue(configuration.getMaximumRange());
		// The query keeps only all-digit PRIMARYIDs of exactly the configured length, casts them
		// to numbers and takes the highest inside the range, with Long.MAX_VALUE standing in for
		// no maximum. With no match, queryLong returns the default minimum - 1, so next becomes
		// minimum. For example, range 1000-1999 at length 6 with 001042 as highest gives next
		// 1043. Codes of other lengths, such as 1042 at length 4, do not count.
		long next = Math.max(minimum,
				DbUtils.queryLong(minimum - 1, "select max(N) from (select case when regexp_like(PRIMARYID, '^[0-9]+$') then cast(PRIMARYID as NUMBER(19)) end N from "
						+ table + " where length(PRIMARYID) = ?) where N between ? and ?", configuration.getLength(), minimum, maximum > 0 ? maximum : Long.MAX_VALUE) + 1);
		List<String> codes = new ArrayList<>();
		// next rises by one with each code, so the codes returned are consecutive.
		for (int i = 0; i < count; i++, next++) {
			// The range is checked for each code. A request that would cross the maximum therefore
			// fails as a whole and returns no codes, even when its first codes still fit.
			if (maximum > 0 && next > maximum) {
				throw new ServerArchipelException("The ID code range of package type " + packageType + " is used up");
			}
			StringBuilder code = new StringBuilder(String.valueOf(next));
			// The number is zero-padded on the left to the configured length, so 1043 at length 6
			// becomes 001043. A number already as long or longer is left as it is.
			while (code.length() < configuration.getLength()) {
				code.insert(0, '0');
			}
			codes.add(code.toString());
		}
		return codes;
	}

	/** The next garment sequence number of the wearer inventory (1 for its first item). */
	public int getNextSequenceWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		// For an inventory without items, max is null and queryLong gives the default 0, so the
		// first item gets 1. Otherwise the result is the highest number plus one, so numbers 1, 2
		// and 5 give 6.
		return (int) DbUtils.queryLong(0L, "select max(GARMENTSEQUENCENUMBER) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?", wearerInventoryID) + 1;
	}

	/** The next clean-room batch number of the current business unit (sequence SEQ_CLEANROOMBATCHNR_<business unit code>). */
	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		// The sequence name carries the business unit code, so each unit numbers its clean-room
		// batches on its own.
		return pdScan.getSequenceNextVal("SEQ_CLEANROOMBATCHNR_" + session().getCurrentBusinessUnit().getCode());
	}

	/**
	 * Whether an item has the ID code (primary or secondary): in the business unit (in any one for -1), or in any one when
	 * considerOverAllDBSetting is true and the database setting makes ID codes unique over all.
	 */
	public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
		// The over-all branch uses pdUniqueItem's lookup instead of the query below, so the
		// business unit argument plays no part there.
		if (considerOverAllDBSetting && Main.getBean(DatabaseSettingsCache.class).isDatabaseSettingsOverAllUniqueGarmentID()) {
			return pdUniqueItem.getUniqueItemID(idCode) > 0;
		}
		// The '? = -1 or' term lets one statement serve both cases: with -1 every unit matches,
		// otherwise only the given BUSINESSUNIT_ID. The subquery adds items that carry the code as
		// a secondary ID.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where (? = -1 or BUSINESSUNIT_ID = ?) and (PRIMARYID = ?"
				+ " or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))", businessUnitID, businessUnitID, idCode, idCode) > 0;
	}

	/** Records a scan of the item with the transaction type (17: image capture) at the current workstation. */
	public Scan createScanForImageCapture(long uniqueItemID, long transactionTypeID) throws ServerArchipelException {
		// The item is loaded only to copy its primary ID and its current and previous stay onto
		// the scan; the item itself is not changed.
		UniqueItem ui = Main.getBean(UniqueItemLoadService.class).getUniqueItem(uniqueItemID, false, false);
		Scan scan = new Scan();
		scan.setPrimaryID(ui.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
		scan.setBusinessUnit(session().getCurrentBusinessUnit());
		scan.setScanStation(session().getWorkstationCode());
		// The scan takes the application server's clock, not a time supplied by the client.
		scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		scan.setStay(ui.getStay());
		scan.setPrevStay(ui.getPrevStay());
		scan.setTransactionType(new TransactionType(transactionTypeID));
		// The scan object passed to create is the one returned to the caller.
		pdScan.create(scan);
		return scan;
	}

	/** Registers the container as scanned in with the transaction type and stores its new tare weight. */
	public void processContainerInScan(long transactionTypeID, double tareWeight, Container container) throws ServerArchipelException {
		// The container is changed in memory and stored once, so the tare weight, the stays and
		// both dates reach the database together.
		container.setTareWeight(tareWeight);
		// One timestamp serves both the stay change and the last in-scan date, so the two match
		// exactly.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// This must run before setStay, or the previous stay would receive the new stay instead of
		// the old one.
		container.setPrevStay(container.getStay());
		// The stay id comes from the server cache for the keys 2 and 10 in the session's locale.
		container.setStay(new Stay(Main.getBean(obvatia.bl.session.AppServerCache.class).getStayID(2, 10, session().getLocale())));
		container.setStayChangeDate(now);
		container.setLastInScanDate(now);
		pdContainer.store(container);
		// The scan row is made after the store and copies the container's stay, so it records the
		// new stay.
		createContainerScan(container, transactionTypeID);
	}

	/** Registers a checkpoint scan (transaction type 513) of the container. */
	public void processContainerCheckpointScan(Container container) throws ServerArchipelException {
		createContainerScan(container, 513L);
	}

	/** Registers the disinfection (transaction type 514) of the container and counts it (NUMBEROFDESINFECTIONS, which the retare flagging reads). */
	public void processContainerDisinfection(Container container) throws ServerArchipelException {
		// The count is raised in the database only, so a Container object the caller holds keeps
		// its old count. nvl makes a null count start at 1.
		obvatia.dal.DbUtils.update("update CONTAINER set NUMBEROFDESINFECTIONS = nvl(NUMBEROFDESINFECTIONS, 0) + 1 where CONTAINER_ID = ?", container.getID());
		createContainerScan(container, 514L);
	}

	/**
	 * Shared by the in-scan, checkpoint and disinfection paths. The scan copies stay and
	 * distribution point from the container as it is at call time, and takes business unit and
	 * workstation from the current session.
	 */
	private void createContainerScan(Container container, long transactionTypeID) throws ServerArchipelException {
		ContainerScan cs = new ContainerScan();
		cs.setContainer(container);
		cs.setStay(container.getStay());
		cs.setDistributionPoint(container.getDistributionPoint());
		cs.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cs.setTransactionTypeID(transactionTypeID);
		cs.setBusinessUnit(session().getCurrentBusinessUnit());
		cs.setWorkstation(session().getWorkstation());
		pdContainerScan.create(cs);
	}

	/** Confirms the variable charges: each repair history becomes confirmed (status 1) and is stored. */
	public void confirmVariableCharges(List<RepairHistory> repairHistories) throws ServerArchipelException {
		// Every history gets status 1 first. Rows with an id are updated and the others inserted,
		// so the list may mix stored and new charges.
		for (RepairHistory rh : repairHistories) {
			rh.setStatus(1);
			if (rh.getID() > 0) {
				pdRepairHistory.store(rh);
			} else {
				pdRepairHistory.create(rh);
			}
		}
	}

	/**
	 * Creates the bundle as the bundle assembly does (a generated ID code, the current business unit, today, the bundle stay and
	 * the expiration date of UNIQUEBUNDLEEXPDAYS), in the status of its reason code.
	 */
	public UniqueBundle createUniqueBundle(UniqueBundle uniqueBundle) throws ServerArchipelException {
		// The assembly fills the passed bundle in place, which is why the same object comes back.
		Main.getBean(obvatia.bl.scan.bundle.UniqueBundleAssemblyProcessing.class).createUniqueBundle(uniqueBundle);
		return uniqueBundle;
	}

	/** Creates the number of bundles like the given one, each with its own generated ID code. */
	public List<UniqueBundle> createUniqueBundles(UniqueBundle template, int numberOfBundles) throws ServerArchipelException {
		List<UniqueBundle> bundles = new ArrayList<>();
		for (int i = 0; i < numberOfBundles; i++) {
			// Id and primary ID are cleared on each copy, so the assembly inserts a new row with a
			// freshly generated code instead of reusing the template's.
			UniqueBundle bundle = (UniqueBundle) template.makeCopy();
			bundle.setID(0);
			bundle.setPrimaryID(null);
			bundles.add(createUniqueBundle(bundle));
		}
		return bundles;
	}

	/**
	 * Moves the item into the stock room stay with the stock room status and puts it back on stock as ScanMgr.putRagItemBackOnStock
	 * does: its scan (transaction type 13), with the MAG module its count on its stock room location when its product records passive
	 * stock, and the undo of its residual value history.
	 */
	public void processStockroomActionForUniqueItem(long uniqueItemID, long stayStockroomID, long statusStockroomID) throws ServerArchipelException {
		UniqueItem ui = Main.getBean(UniqueItemLoadService.class).getUniqueItem(uniqueItemID, false, false);
		// The database is updated first, stay and then status, and the loaded object is then
		// brought into line. That way makeScan below records the stock room stay and status, with
		// the old stay as previous.
		pdUniqueItem.updateStayStatus(uniqueItemID, stayStockroomID, false);
		pdUniqueItem.updateStatusTo(uniqueItemID, statusStockroomID);
		// The old stay must be copied to previous before setStay overwrites it.
		ui.setPrevStay(ui.getStay());
		ui.setStay(new Stay(stayStockroomID));
		ui.setStatus(new obvatia.bl.delivery.Status(statusStockroomID));
		// The scan is built from the updated object, so it carries the new stay and status.
		pdScan.create(ui.makeScan(session().toUserSession(), 13L));
		// The passive stock count changes only with the MAG module, and only when the product,
		// after loadInfo, records passive stock.
		if (hasModule(obvatia.bl.ABSModules.MAG)) {
			Main.getBean(obvatia.dal.product.PDProduct.class).loadInfo(ui.getProduct());
			if (ui.getProduct().isRecordPassiveStock()) {
				getScanProcedures().updateStockQuantityForReturnToStock(ui, 13L);
			}
		}
		// Without a customer there is no product line, and plpc stays null. A missing finishing
		// method is looked up as -1.
		obvatia.bl.customer.ProductListPerCustomer plpc = ui.getCustomer() == null ? null
				: Main.getBean(obvatia.dal.customer.PDProductListPerCustomer.class).getProductListPerCustomerForResValue(new java.util.Date(),
						ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(),
						ui.getFinishingMethod() == null ? -1 : ui.getFinishingMethod().getID());
		// The residual value step gets origin 7, an empty residual value and 0 weeks. The method
		// below throws when the residual value history module is on and does nothing otherwise.
		undoRagResidualValueHistory(ui, plpc, null, 7, new obvatia.dto.ResidualValueAmtPerc(), 0, ui.getResidualValueAmount());
	}

	/** The screen template of the dialog for the current user, or else for the user's group; null when neither has one. */
	public ScreenTemplate getScreenComponentsForDialogCode(String dialogCode) throws ServerArchipelException {
		// An unknown dialog code gives -1, which is passed on as the dialog id.
		long dialogID = DbUtils.queryLong(-1L, "select DIALOG_ID from DIALOGS where CODE = ?", dialogCode);
		ScreenTemplate template = pdScreenTemplate.getScreenComponentsForSystemUserByDialogCode(session().getSysUserProfile().getID(), dialogID);
		// The user's own template wins. The group's template is tried only when the user has none
		// and belongs to a group; otherwise null comes back.
		if (template == null && session().getSysUserProfile().getUserGroup() != null) {
			template = pdScreenTemplate.getScreenComponentsForUserGroupByDialogCode(session().getSysUserProfile().getUserGroup().getID(), dialogID);
		}
		return template;
	}

	/** The number of the wearer inventory's items per kind of flag: with a decrease or with a replacement flag. */
	public Map<DTOItemWithFlag.ItemFlagType, Integer> countItemsWithFlags(long wearerInventoryID) throws ServerArchipelException {
		// Both kinds are always present in the map, with 0 when no item carries that flag.
		Map<DTOItemWithFlag.ItemFlagType, Integer> counts = new EnumMap<>(DTOItemWithFlag.ItemFlagType.class);
		counts.put(DTOItemWithFlag.ItemFlagType.DECREASE, countFlagged(wearerInventoryID, 7));
		counts.put(DTOItemWithFlag.ItemFlagType.REPLACEMENT, countFlagged(wearerInventoryID, 4));
		return counts;
	}

	/** The wearer inventory's items that carry the flag of the automatic flag event (4 replacement, 7 decrease). */
	private int countFlagged(long wearerInventoryID, int automaticFlagEvent) throws ServerArchipelException {
		// The count is of joined rows, not distinct items: an item with two flags of that event
		// counts twice.
		return (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF where UINP.WEARERINVENTORY_ID = ?"
				+ " and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UIF.FLAG_ID = AF.FLAG_ID and AF.EVENT = ?", wearerInventoryID, automaticFlagEvent);
	}

	/**
	 * Adds the items of the ID code to the multi-read batch: the item itself, or all items of the
	 * (non-virtual) bundle with that code; false when the code is unknown.
	 */
	public boolean createMultiReadScanBatchContentsForNonVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode, String containerPrimaryID)
			throws ServerArchipelException {
		// The bundle comes first: the subquery gives the id of the bundle with that primary ID,
		// and every item currently in it is returned. When the code is no bundle, or the bundle is
		// empty, the code is looked up as an item instead.
		List<Long> itemIDs = DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where CURRENTUNIQUEBUNDLE_ID = (select UNIQUEBUNDLE_ID from UNIQUEBUNDLE where PRIMARYID = ?)", idCode);
		if (itemIDs.isEmpty()) {
			long itemID = pdUniqueItem.getUniqueItemID(idCode);
			// An unknown code gives no positive id, so the list stays empty and nothing is
			// inserted.
			if (itemID > 0) {
				itemIDs = List.of(itemID);
			}
		}
		for (Long itemID : itemIDs) {
			// One row goes in per item, all carrying the scanned code (the bundle's code for its
			// members) and the container's primary ID. Each row takes its id from getTableNextID.
			DbUtils.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, CONTAINERPRIMARYID)"
					+ " values (?, ?, ?, ?, ?, ?)", pdScan.getTableNextID("MULTIREADSCANBATCHCONTENTS"), multiReadScanBatchID, subBatchNumber, idCode, itemID, containerPrimaryID);
		}
		return !itemIDs.isEmpty();
	}

	/** Adds the container with the ID code to the multi-read batch; false when no container has that code. */
	public boolean createMultiReadScanBatchContentKnt(long multiReadScanBatchID, int subBatchNumber, String idCode) {
		try {
			// Container ids are never negative, so the default -1 can only mean no container has
			// the code.
			long containerID = DbUtils.queryLong(-1L, "select CONTAINER_ID from CONTAINER where PRIMARYID = ?", idCode);
			if (containerID < 0) {
				return false;
			}
			DbUtils.update("insert into MULTIREADSCANBATCHCONTKNT (MULTIREADSCANBATCHCONTKNT_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, CONTAINER_ID) values (?, ?, ?, ?, ?)",
					pdScan.getTableNextID("MULTIREADSCANBATCHCONTKNT"), multiReadScanBatchID, subBatchNumber, idCode, containerID);
			return true;
		} catch (ServerArchipelException e) {
			// A failure goes up to the caller, which does not catch it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Puts the department's pool outscan into the session's batch job: a new content (when the given
	 * one has no id) for the department and planned delivery date, in progress (status 2), and its
	 * detail on the department's customer process list of that date (created when there is none).
	 */
	public void createBatchJobContentAndCplFromOutscanSortBatch(BatchJobContent batchJobContent, long departmentID, java.util.Date plannedDeliveryDate)
			throws ServerArchipelException {
		// The same java.sql.Date value is used for the content, the list lookup and the new list,
		// so all three match.
		Date deliveryDate = new Date(plannedDeliveryDate.getTime());
		// A new content (id 0 or below) gets the session's current batch job, the department and
		// the date. setID(0) turns a negative id into 0. A stored content keeps its fields and
		// only gets status 2.
		if (batchJobContent.getID() <= 0) {
			batchJobContent.setID(0);
			batchJobContent.setBatchJob(session().getCurrentBatchJob());
			batchJobContent.setDepartment(new Department(departmentID));
			batchJobContent.setPlannedDeliveryDate(deliveryDate);
		}
		batchJobContent.setStatus(2);
		// A stored content is updated and a new one inserted.
		if (batchJobContent.getID() > 0) {
			pdBatchJobContent.store(batchJobContent);
		} else {
			pdBatchJobContent.create(batchJobContent);
		}
		// min() picks the lowest id when the department has several lists for that date. No match
		// gives -1, which leads to creating a list.
		long cplID = DbUtils.queryLong(-1L, "select min(CUSTOMERPROCESSLIST_ID) from CUSTOMERPROCESSLIST where DEPARTMENT_ID = ? and PLANNEDDELIVERYDATE = ?", departmentID, deliveryDate);
		// One object serves both as a reference to the found list and as the new list to create.
		CustomerProcessList cpl = new CustomerProcessList(cplID);
		if (cplID < 0) {
			cpl.setDepartment(new Department(departmentID));
			cpl.setPlannedDeliveryDate(deliveryDate);
			pdCustomerProcessList.create(cpl);
		}
		// The detail is added only when none links this list and content, so repeating the call
		// for the same department and date adds no duplicate.
		if (DbUtils.queryLong(0L, "select count(*) from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLIST_ID = ? and BATCHJOBCONTENT_ID = ?", cpl.getID(), batchJobContent.getID()) == 0) {
			CustomerProcessListDetail detail = new CustomerProcessListDetail();
			detail.setCustomerProcessList(cpl);
			detail.setBatchJobContent(batchJobContent);
			pdCustomerProcessListDetail.create(detail);
		}
	}

	/**
	 * The items of the current business unit that share the ID code as primary ID (duplicates), in
	 * their sequence; the found object stands for its own row. Empty when what was found is no unique item.
	 */
	public List<UniqueItem> getUniqueItemDuplicatesList(String idCode, PersistentObject found) throws ServerArchipelException {
		List<UniqueItem> duplicates = new ArrayList<>();
		// instanceof is false for null as well, so a null or any other found object gives an empty
		// list.
		if (!(found instanceof UniqueItem)) {
			return duplicates;
		}
		// The list is ordered by IDCODESEQUENCENUMBER and then by id, and it includes the found
		// item at its own position in that order.
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? and BUSINESSUNIT_ID = ? order by IDCODESEQUENCENUMBER, UNIQUEITEM_ID",
				idCode, session().getCurrentBusinessUnit().getID())) {
			// The Long id is unboxed for ==, so values are compared. The found object is reused
			// for its own row rather than loaded again, which keeps whatever state the caller has
			// on it.
			duplicates.add(id == found.getID() ? (UniqueItem) found : Main.getBean(UniqueItemLoadService.class).getUniqueItem(id, false, false));
		}
		return duplicates;
	}

	/**
	 * Adds an item that an unattended reader (a UHF concentrator) read to the batch: with the unique
	 * item of its ID code when one has it, else with the ID code alone, for the batch procedure to reject.
	 */
	public void createMultiReadScanBatchUnattended(long multiReadScanBatchID, int subBatchNumber, UniqueItemDTO item) {
		try {
			// An unknown code gives no positive id and is written as null, so the row still
			// records the code for the batch procedure.
			long itemID = pdUniqueItem.getUniqueItemID(item.getIdCode());
			DbUtils.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID) values (?, ?, ?, ?, ?)",
					pdScan.getTableNextID("MULTIREADSCANBATCHCONTENTS"), multiReadScanBatchID, subBatchNumber, item.getIdCode(), itemID > 0 ? itemID : null);
		} catch (ServerArchipelException e) {
			// An item that cannot be stored is left out of the batch; the others go on.
			ExceptionHandlerServer.handleWithLogOnly(e, "Multi-read batch " + multiReadScanBatchID + ": " + item.getIdCode() + " not stored");
		}
	}

	/** The label printer that the workstation prints labels of the layout on (LABELPRINTERCONFIG), loaded; null when none is set up. */
	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException {
		// min() picks the lowest printer id when several are configured. No row gives the default
		// -1.
		long labelPrinterID = DbUtils.queryLong(-1L, "select min(LABELPRINTER_ID) from LABELPRINTERCONFIG where LABELLAYOUT_ID = ? and WORKSTATION_ID = ?", labelLayoutID, workstationID);
		if (labelPrinterID <= 0) {
			return null;
		}
		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		Main.getBean(PDLabelPrinter.class).load(labelPrinter);
		return labelPrinter;
	}

	/** The id of the label printer that the current workstation prints labels of the layout on, -1 when none is set up. */
	public long getConfiguredLabelPrinterID(long labelLayoutID) throws ServerArchipelException {
		// This is the same query as getConfiguredLabelPrinter, for the session's workstation, and
		// it does not load the printer.
		return DbUtils.queryLong(-1L, "select min(LABELPRINTER_ID) from LABELPRINTERCONFIG where LABELLAYOUT_ID = ? and WORKSTATION_ID = ?", labelLayoutID,
				session().getWorkstationID());
	}

	/** The unique item with the id, loaded with its non-pool and fixed info. */
	public PersistentObject getUniqueItemOnTrans(long uniqueItemID) throws ServerArchipelException {
		// The one-argument load of UniqueItemLoadService decides which details come with the item.
		return Main.getBean(UniqueItemLoadService.class).getUniqueItem(uniqueItemID);
	}

	/**
	 * The item with the ID code (primary or secondary): of the current business unit unless ID codes are unique over all data
	 * (or isAmm, the check over all units); loaded with its details when loadAll. An unknown code that was ragged gives the
	 * ragged item of the business unit; null when the code is not known at all.
	 */
	public PersistentObject getUniqueItem(String idCode, boolean isAmm, boolean internalBU, boolean loadAll, boolean checkRagged, boolean forBatchJobAndInternalCalc)
			throws ServerArchipelException {
		// isAmm forces the lookup over all units, whatever the database setting says. The negated
		// flag asks getUniqueItemID to stay within the current business unit.
		boolean overall = isAmm || Main.getBean(DatabaseSettingsCache.class).isDatabaseSettingsOverAllUniqueGarmentID();
		long itemID = pdUniqueItem.getUniqueItemID(idCode, !overall);
		if (itemID > 0) {
			// loadAll is passed for both load flags, so details are loaded either all or not at
			// all.
			return Main.getBean(UniqueItemLoadService.class).getUniqueItem(itemID, loadAll, loadAll);
		}
		// Only an unknown code reaches the ragged lookup, which always searches the current
		// business unit, even when isAmm is set. With checkRagged false the result is null.
		return checkRagged ? Main.getBean(obvatia.dal.scan.PDRaggedItem.class).getRaggedItem(idCode, session().getCurrentBusinessUnit().getID()) : null;
	}

	public PersistentObject getUniqueItem(String idCode, boolean isAmm, boolean internalBU, boolean loadAll) throws ServerArchipelException {
		// Defaults: ragged items are checked, and forBatchJobAndInternalCalc is false.
		return getUniqueItem(idCode, isAmm, internalBU, loadAll, true, false);
	}

	/** The item with the ID code for a treatment scan. */
	public PersistentObject getUniqueItemForTS(String idCode, boolean loadAll, boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		// isAmm is false here, so the unit rule follows the database setting alone.
		return getUniqueItem(idCode, false, false, loadAll, true, forBatchJobAndInternalCalc);
	}

	/** The ID of the item with the ID code (primary or secondary) of the current business unit, of any unit when ID codes are unique over all; else -1. */
	private long uniqueItemIDOfUnit(String idCode) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemID(idCode, !Main.getBean(DatabaseSettingsCache.class).isDatabaseSettingsOverAllUniqueGarmentID());
	}

	/**
	 * The item with the ID code for an issue to a wearer (no ragged items; NoDataFoundException when no item of the business unit, of any unit when
	 * ID codes are unique over all business units, has the code, as the client's lookup ScanMgr.getUniqueItemForIssue answers in a unit): loaded as a non-pool
	 * item (see UniqueItemLoadService) and registered with the scan procedures, where the issue's later steps find it.
	 */
	public PersistentObject getUniqueItemForIssue(String idCode) throws ServerArchipelException {
		long itemID = uniqueItemIDOfUnit(idCode);
		// Unlike getUniqueItem there is no ragged fallback: an id of zero or below throws.
		if (itemID <= 0) {
			throw new NoDataFoundException(idCode);
		}
		UniqueItem ui = Main.getBean(UniqueItemLoadService.class).getUniqueItem(itemID, true, true, true);
		// The registration goes to this session's ScanProcedures only, so the later steps must run
		// in the same session.
		getScanProcedures().addUI(ui);
		return ui;
	}

	/** The item with the ID code for the unique item form, with the other items of the business unit that share its primary ID code. */
	public obvatia.dto.scan.DTOUniqueItemDuplicateIDs getUniqueItemForUniqueItemForm(String idCode, boolean isAmm) throws ServerArchipelException {
		obvatia.dto.scan.DTOUniqueItemDuplicateIDs dto = new obvatia.dto.scan.DTOUniqueItemDuplicateIDs();
		// The item is fully loaded, with the ragged fallback. When the code turns out to be
		// ragged, the duplicates list comes back empty.
		PersistentObject found = getUniqueItem(idCode, isAmm, false, true, true, false);
		dto.setObj(found);
		dto.setUiList(getUniqueItemDuplicatesList(idCode, found));
		return dto;
	}

	private static boolean hasModule(obvatia.bl.ABSModules module) {
		return Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).hasModule(module);
	}

	public boolean hasAdvancedPurchasing() {
		return hasModule(obvatia.bl.ABSModules.ADVANCEDPURCHASING);
	}

	/** The business unit of the item with the ID code, as "code - description"; null when the code is unknown. */
	public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException {
		// An unknown code's id matches no row, so the list is empty and null is returned.
		List<Object[]> rows = DbUtils.queryRows("select BU.CODE, BU.DESCRIPTION from UNIQUEITEM UI, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID and UI.UNIQUEITEM_ID = ?",
				pdUniqueItem.getUniqueItemID(idCode));
		// Only the first row is used; code A1 with description Main gives "A1 - Main".
		return rows.isEmpty() ? null : rows.get(0)[0] + " - " + rows.get(0)[1];
	}

	/** The distribution point of the item with the ID code (primary or secondary), null when it has none. */
	public obvatia.bl.customer.DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
		// An unknown code and an item without a distribution point both give -1 here, and so null.
		long dpID = DbUtils.queryLong(-1L, "select DISTRIBUTIONPOINT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", pdUniqueItem.getUniqueItemID(idCode));
		if (dpID <= 0) {
			return null;
		}
		obvatia.bl.customer.DistributionPoint dp = new obvatia.bl.customer.DistributionPoint(dpID);
		Main.getBean(obvatia.dal.customer.PDDistributionPoint.class).loadInfo(dp);
		return dp;
	}

	/** The treatment types (all are active: the table has no end date). */
	public List<obvatia.bl.product.TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException {
		return Main.getBean(obvatia.dal.product.PDTreatmentType.class).getCollection(new obvatia.util.SelectionCriteria());
	}

	public List<obvatia.bl.ors.CleanroomBatch> getAllCleanroomBatches(obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
		return Main.getBean(obvatia.dal.ors.PDCleanroomBatch.class).getCollection(sc);
	}

	public List<obvatia.bl.ors.CleanroomBatchContent> getCleanroomBatchContents(obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
		return Main.getBean(obvatia.dal.ors.PDCleanroomBatchContent.class).getCollection(sc);
	}

	/** The customer's product line of the product, size and finishing method valid on the date (millis). */
	public obvatia.bl.customer.ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {
		// A date of 0 or below means now.
		return Main.getBean(obvatia.dal.customer.PDProductListPerCustomer.class).getProductListPerCustomer(new java.util.Date(date > 0 ? date : System.currentTimeMillis()),
				customerID, productID, sizeID, finishingMethodID);
	}

	public obvatia.bl.customer.ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {
		return getProductListPerCustomerForCPL(customerID, productID, sizeID, finishingMethodID, date);
	}

	/** The billing method of the product line (PRODUCTLISTPERCUSTOMER.BILLINGMETHOD), 0 when it has none. */
	public int getBillingMethod(long plpcID) throws ServerArchipelException {
		// A missing row or a null billing method gives the default 0.
		return (int) DbUtils.queryLong(0L, "select BILLINGMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
	}

	/** The stock room with the highest priority for the current business unit. */
	public obvatia.bl.garment.StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
		return Main.getBean(obvatia.dal.garment.PDStockRoom.class).getStockRoomWithHighestPriorityForBusinessUnit(session().getCurrentBusinessUnit().getID());
	}

	/** Gives the item the chip (UHF) code. */
	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String chipCode) throws ServerArchipelException {
		// Only the UHF code and the timestamp change in the database; the UniqueItem object the
		// caller holds is left as it was.
		DbUtils.update("update UNIQUEITEM set UHFCODE = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", chipCode, new Timestamp(System.currentTimeMillis()), uniqueItem.getID());
	}

	/** The automatic flags that put the flag no longer put one. */
	public void unlinkFlagIDFromAutomaticFlags(long flagID) throws ServerArchipelException {
		// The update has no business unit filter, so it reaches every automatic flag that names
		// the flag.
		DbUtils.update("update AUTOMATICFLAG set FLAG_ID = null where FLAG_ID = ?", flagID);
	}

	/** A new ID code of the package type from the database's generating configuration. */
	public String generateIdCodeDatabase(int packageType) throws ServerArchipelException {
		return generateIdCode(packageType);
	}

	/** A new ID code for a reject bag (laundry bag package type 3). */
	public String generateIdCodeForRejectBag() throws ServerArchipelException {
		return generateIdCode(3);
	}

	/** The emblems of the item that are still to be attached (not attached yet) for the work order line. */
	public List<UniqueItemEmblem> getUniqueIemEmblemsToAttachWOL(long workOrderLineID, long uniqueItemID) throws ServerArchipelException {
		List<UniqueItemEmblem> result = new ArrayList<>();
		// The emblems come in id order, and each is loaded with its own loadInfo call.
		for (Long id : DbUtils.queryLongs("select UNIQUEITEMEMBLEM_ID from UNIQUEITEMEMBLEM where UNIQUEITEM_ID = ? and WOEMBLEMLINEID = ? and ATTACHDATE is null"
				+ " order by UNIQUEITEMEMBLEM_ID", uniqueItemID, workOrderLineID)) {
			UniqueItemEmblem emblem = new UniqueItemEmblem(id);
			Main.getBean(obvatia.dal.scan.PDUniqueItemEmblem.class).loadInfo(emblem);
			result.add(emblem);
		}
		return result;
	}

	/** The result of the multi-read procedure of the sub-batch; the caller sets its result code. */
	public obvatia.rest.client.dtos.MultireadProcedureResultDTO extractMultireadInscanProcedureResults(long multiReadScanBatchID, int subBatchNumber) {
		return new obvatia.rest.client.dtos.MultireadProcedureResultDTO();
	}

	/** The stored box label quantities. */
	public void saveNewQuantitiesForBoxLabels(List<obvatia.bl.delivery.PackingNoteBoxQuantity> list) throws ServerArchipelException {
		for (obvatia.bl.delivery.PackingNoteBoxQuantity quantity : list) {
			Main.getBean(obvatia.dal.delivery.PDPackingNoteBoxQuantity.class).store(quantity);
		}
	}

	/**
	 * The active stock deliveries of the route control, made (when create, and none exist yet) from the standard deliveries of its stops' delivery points:
	 * a line per stop, product, size and finishing method with the standard quantity requested, delivered from the active stock (1).
	 */
	public List<obvatia.bl.scan.ActiveStockDelivery> generateActiveStockDelivery(long routeControlID, boolean create) throws ServerArchipelException {
		obvatia.dal.scan.PDActiveStockDelivery pd = Main.getBean(obvatia.dal.scan.PDActiveStockDelivery.class);
		// Generation runs only when create is true and the route control has no active stock
		// deliveries yet, so a repeated call returns the existing ones instead of adding more.
		if (create && pd.loadProductsForOutscanBulkByRoute(routeControlID).isEmpty()) {
			// The query sums the standard delivery amounts per stop and product line key, counting
			// only lines not yet inactive. For example, two delivery points on stop 3 wanting 10
			// and 5 of one product and size give one row of 15. Rows are sorted by stop number.
			for (Object[] r : DbUtils.queryRows("select S.STOPNUMBER, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, PLPC.CUSTOMER_ID, sum(SDL.AMOUNT)"
					+ " from STOP S, DISTRIBUTIONPOINT DP, STANDARDDELIVERY SD, STANDARDDELIVERYLINE SDL, PRODUCTLISTPERCUSTOMER PLPC where S.ROUTECONTROL_ID = ?"
					+ " and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID and SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID"
					+ " and PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > current_date)"
					+ " group by S.STOPNUMBER, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, PLPC.CUSTOMER_ID order by 1", routeControlID)) {
				obvatia.bl.scan.ActiveStockDelivery asd = new obvatia.bl.scan.ActiveStockDelivery();
				asd.setRouteControl(new obvatia.bl.billing.RouteControl(routeControlID));
				asd.setBusinessUnit(session().getCurrentBusinessUnit());
				// asLong converts the numeric column value; the stop number and the summed amount
				// are cast to int.
				asd.setStopNumber((int) DbUtils.asLong(r[0]));
				asd.setProduct(new obvatia.bl.product.Product(DbUtils.asLong(r[1])));
				// Size, finishing method and customer may be null in the row, and then the field
				// stays null.
				asd.setSizeDefinition(r[2] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(r[2])));
				asd.setFinishingMethod(r[3] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(r[3])));
				asd.setRelatedCustomer(r[4] == null ? null : new obvatia.bl.customer.Customer(DbUtils.asLong(r[4])));
				asd.setQuantityRequested((int) DbUtils.asLong(r[5]));
				asd.setDeliverFrom(1);
				pd.create(asd);
			}
		}
		// The deliveries are read again after the creates, so the result comes from the database
		// either way.
		return pd.loadProductsForOutscanBulkByRoute(routeControlID);
	}

	/** A new ID code of the package type in the range of the business unit with the code (the current one when the code is not known). */
	public String generateIdCode(int packageType, String businessUnitCode) throws ServerArchipelException {
		// An unknown business unit code gives -1, and the current unit's configuration is used
		// instead of failing.
		long buID = DbUtils.queryLong(-1L, "select min(BUSINESSUNIT_ID) from BUSINESSUNIT where CODE = ?", businessUnitCode);
		return buID > 0 ? generateIdCodeBU(packageType, buID, businessUnitCode) : generateIdCode(packageType);
	}

	private static obvatia.dal.ors.PDCleanroomBatch pdCleanroomBatch() {
		return Main.getBean(obvatia.dal.ors.PDCleanroomBatch.class);
	}

	/** Closes the cleanroom batch with the status (as the ORS service closes it). */
	public void closeCleanroomBatch(obvatia.bl.ors.CleanroomBatch batch, int status, long timestamp) throws ServerArchipelException {
		Main.getBean(obvatia.bl.ors.OrsService.class).closeCleanroomBatch(batch, status);
	}

	/** The cleanroom batch is completed, with its wash cycle number. */
	public void completeCleanroomBatch(long cleanroomBatchID, String washCycleNumber) throws ServerArchipelException {
		// Status, completion date and wash cycle number are each written by a separate PD call, in
		// that order.
		pdCleanroomBatch().updateCleanroomBatchStatusToCompleted(new ArrayList<>(List.of(cleanroomBatchID)));
		pdCleanroomBatch().setCompletionDate(new obvatia.bl.ors.CleanroomBatch(cleanroomBatchID));
		pdCleanroomBatch().storeWashCycleNumber(cleanroomBatchID, washCycleNumber);
	}

	/** Rejects the cleanroom batch (as the ORS service rejects it, without a cart). */
	public void rejectCleanroomBatch(obvatia.bl.ors.CleanroomBatch batch) throws ServerArchipelException {
		Main.getBean(obvatia.bl.ors.OrsService.class).rejectAndUpdateCleanroomBatch(batch, -1L);
	}

	/** The latest treatment scan of the batch's items of the batch's treatment type, null when there is none. */
	public TreatmentScan findTreatmentScanForCleanroomBatch(obvatia.bl.ors.CleanroomBatch batch) throws ServerArchipelException {
		// max() returns the newest treatment scan, of the batch's treatment type, among the items
		// in the batch. Scans of those items made outside this batch also count. No match gives -1
		// and so null.
		long id = DbUtils.queryLong(-1L, "select max(TS.TREATMENTSCAN_ID) from TREATMENTSCAN TS, SCAN S, CLEANROOMBATCHCONTENT C, CLEANROOMBATCH B where S.SCAN_ID = TS.SCAN_ID"
				+ " and C.UNIQUEITEM_ID = S.UNIQUEITEM_LINK_ID and C.CLEANROOMBATCH_ID = ? and B.CLEANROOMBATCH_ID = C.CLEANROOMBATCH_ID and TS.TREATMENTTYPE_ID = B.TREATMENTTYPE_ID",
				batch.getID());
		return id > 0 ? Main.getBean(obvatia.dal.scan.PDTreatmentScan.class).getTreatmentScan(id) : null;
	}

	/** The ID code as stored as primary ID: the primary ID of the item (of the current business unit unless ID codes are unique over all) that has the code as primary or secondary ID, else the code itself. */
	public String getPrimaryIDForCode(String idCode, int purchaseOrderType, boolean poolUniqueItem) throws ServerArchipelException {
		// When the lookup gives no primary ID, the code itself comes back unchanged.
		String primaryID = pdUniqueItem.getPrimaryOrSecondaryID(uniqueItemIDOfUnit(idCode), false);
		return primaryID != null ? primaryID : idCode;
	}

	/** The work order of the stock transfer (push order) that the item is on: the given one when workOrderID > 0; null when the item is on none. */
	public obvatia.bl.garment.WorkOrder checkPushOrder(long uniqueItemID, long workOrderID) throws ServerArchipelException {
		// '? <= 0 or' lets one query serve both modes: without a work order any stock transfer of
		// the item counts, with one only that order's. max() picks the highest work order id when
		// several match.
		long id = DbUtils.queryLong(-1L, "select max(STH.WORKORDER_ID) from STOCKTRANSFERHEADER STH, STOCKTRANSFERUNIQUEITEM STUI where STUI.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID"
				+ " and STUI.UNIQUEITEM_ID = ? and (? <= 0 or STH.WORKORDER_ID = ?)", uniqueItemID, workOrderID, workOrderID);
		return id > 0 ? new obvatia.bl.garment.WorkOrder(id) : null;
	}

	/** Whether the item with the ID code is on the stock transfer. */
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderID, String idCode, boolean accepted) throws ServerArchipelException {
		// An unknown code matches no row and gives false.
		return DbUtils.queryLong(0L, "select count(*) from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERHEADER_ID = ? and UNIQUEITEM_ID = ?", stockTransferHeaderID,
				pdUniqueItem.getUniqueItemID(idCode)) > 0;
	}

	/** The work order lines of the criteria. */
	public List<obvatia.bl.garment.WorkOrderLine> getAllWorkOrderLineForIssueSDO(obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
		return Main.getBean(obvatia.dal.garment.PDWorkOrderLine.class).getCollection(sc);
	}

	/** The contents of the ragged OR pack go to the new pack. */
	public void transferUniqueORPackRagContentToUniqueContent(long raggedPackID, long newPackID) throws ServerArchipelException {
		// One statement moves every item of the ragged pack to the new pack; the pack rows
		// themselves do not change.
		DbUtils.update("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = ? where CURRENTUNIQUEBUNDLE_ID = ?", newPackID, raggedPackID);
	}

	/** The item's cleanroom batch content rows now name the ragged item that it became. */
	public void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, RaggedItem raggedItem) throws ServerArchipelException {
		// Every content row of the item, whatever its batch, now holds the ragged item's id.
		DbUtils.update("update CLEANROOMBATCHCONTENT set UNIQUEITEM_ID = ? where UNIQUEITEM_ID = ?", raggedItem.getID(), uniqueItemID);
	}

	/** The packing notes that share the parent (bulk) packing note of the packing note with the number. */
	public List<obvatia.bl.delivery.PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long childNoteNumber) throws ServerArchipelException {
		List<obvatia.bl.delivery.PackingNote> result = new ArrayList<>();
		// The subquery finds the parent of the note with that number, and every note with that
		// parent is returned, the given note included, in note number order. A note without a
		// parent gives an empty list, because a null in the subquery matches nothing with IN.
		for (Long id : DbUtils.queryLongs("select PACKINGNOTE_ID from PACKINGNOTE where PARENTPACKINGNOTE_ID in (select PARENTPACKINGNOTE_ID from PACKINGNOTE where NOTENUMBER = ?)"
				+ " order by NOTENUMBER", childNoteNumber)) {
			obvatia.bl.delivery.PackingNote pn = new obvatia.bl.delivery.PackingNote(id);
			Main.getBean(obvatia.dal.delivery.PDPackingNote.class).loadInfo(pn);
			result.add(pn);
		}
		return result;
	}

	/** Adds the item of the ID code (a virtual bundle holds its items one by one) to the multi-read batch; false when the code is unknown. */
	public boolean createMultiReadScanBatchContentsForVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode) throws ServerArchipelException {
		long itemID = pdUniqueItem.getUniqueItemID(idCode);
		if (itemID <= 0) {
			return false;
		}
		// The item is inserted without a container, one row for the code.
		DbUtils.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID) values (?, ?, ?, ?, ?)",
				pdScan.getTableNextID("MULTIREADSCANBATCHCONTENTS"), multiReadScanBatchID, subBatchNumber, idCode, itemID);
		return true;
	}

	/** Runs the stack check of the batch again after a packing note error, with the confirmed stack size; the check's result. */
	public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int confirmedStackSize, long packingNoteID) throws ServerArchipelException {
		// The confirmed stack size goes on with a fixed third argument of 0, and the long result
		// is cast to int.
		return (int) Main.getBean(obvatia.dal.scan.PDMultiReadScanBatch.class).doStackCheckProcessing(multiReadScanBatchID, confirmedStackSize, 0);
	}

	/** Puts the flag (with the free text, from today) on the pool items of a fabric charge, or takes it off them. */
	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException {
		obvatia.dal.scan.PDUniqueItemFlag pdFlag = Main.getBean(obvatia.dal.scan.PDUniqueItemFlag.class);
		for (UniqueItemPool ui : uniqueItems) {
			// With putFlag false the flag is removed from each item. With true it is added only
			// where it is missing, so repeated calls never duplicate a flag.
			if (!putFlag) {
				pdFlag.removeUniqueItemFlagForFlag(ui.getID(), flagID);
			} else if (!pdFlag.existsFlagForUniqueItem(flagID, ui.getID())) {
				// The flag starts on the server's current date.
				UniqueItemFlag flag = new UniqueItemFlag(new obvatia.bl.garment.Flag(flagID), Date.valueOf(LocalDate.now()), freeText);
				flag.setUniqueItemID(ui.getID());
				pdFlag.create(flag);
			}
		}
	}

	/** Puts the flag (with the free text, from today) on the items that do not carry it yet. */
	public void processAssignFlag(obvatia.bl.garment.Flag flag, String freeText, List<UniqueItem> uniqueItems, obvatia.bl.ors.CleanroomBatch cleanroomBatch)
			throws ServerArchipelException {
		obvatia.dal.scan.PDUniqueItemFlag pdFlag = Main.getBean(obvatia.dal.scan.PDUniqueItemFlag.class);
		for (UniqueItem ui : uniqueItems) {
			// The same guard as above keeps an item from getting the flag twice.
			if (!pdFlag.existsFlagForUniqueItem(flag.getID(), ui.getID())) {
				UniqueItemFlag uif = new UniqueItemFlag(flag, Date.valueOf(LocalDate.now()), freeText);
				uif.setUniqueItemID(ui.getID());
				pdFlag.create(uif);
			}
		}
	}

	/** The emblem comes off the item: it is marked detached (returned to stock unless the item is ragged) with the rag reason's return reason kept. */
	public void detachUniqueEmblem(UniqueItem uniqueItem, UniqueItemEmblem emblem, RagReason ragReason) throws ServerArchipelException {
		// RETURNTOSTOCK is 'Y' only when there is no rag reason. The return reason id is read from
		// the emblem, not from the rag reason.
		DbUtils.update("update UNIQUEITEMEMBLEM set DETACH = 'Y', RETURNTOSTOCK = ?, RETURNREASON_ID = ? where UNIQUEITEMEMBLEM_ID = ?", ragReason == null ? "Y" : "N",
				DbUtils.idOf(emblem.getReturnReason()), emblem.getID());
	}

	/** The ragged item is ragged for good: its record keeps the rag, the item it came from is gone. */
	public void ragRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException {
		// Both deletes use the ragged item's id as UNIQUEITEM_ID, first for the item row and then
		// for its non-pool row.
		DbUtils.update("delete from UNIQUEITEM where UNIQUEITEM_ID = ?", raggedItem.getID());
		DbUtils.update("delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?", raggedItem.getID());
	}

	/** A scan of the item (transaction type 0) records that its transaction was cancelled. */
	public void createNewTransactionWithStatusCancelled(UniqueItem uniqueItem, obvatia.bl.garment.ReasonCode reasonCode) throws ServerArchipelException {
		// makeScan builds the scan from the item and the session's user session with transaction
		// type 0. The reason code is the only field added here.
		Scan scan = uniqueItem.makeScan(session().toUserSession(), 0);
		scan.setReasonCode(reasonCode);
		pdScan.create(scan);
	}

	/** The delivery scan of the item for the cleanroom packing onto the packing note of the customer. */
	public void createEnhancedCleanroomPackingDeliveryScan(obvatia.bl.delivery.PackingNote packingNote, String batchNumber, UniqueItem uniqueItem, long customerID)
			throws ServerArchipelException {
		obvatia.bl.scan.DeliveryScan ds = new obvatia.bl.scan.DeliveryScan();
		ds.setBusinessUnit(session().getCurrentBusinessUnit());
		ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		ds.setProductLink(uniqueItem.getProduct() == null ? null : new obvatia.bl.product.ProductLink(uniqueItem.getProduct().getID()));
		ds.setPlannedDeliveryDate(packingNote.getDeliveryDate());
		// create returns the new row's id. PACKINGNOTE_ID and CUSTOMER_LINK_ID are then set by a
		// direct update on that id, not through the DeliveryScan object.
		long id = Main.getBean(obvatia.dal.scan.PDDeliveryScan.class).create(ds);
		DbUtils.update("update DELIVERYSCAN set PACKINGNOTE_ID = ?, CUSTOMER_LINK_ID = ? where DELIVERYSCAN_ID = ?", packingNote.getID(), customerID, id);
	}

	/** The item is scanned out for the stock room shipping of the work order (a delivery scan not on a note yet); the delivery scan id. */
	public long processStockroomShippingScan(UniqueItem uniqueItem, obvatia.bl.applicationaccess.Workstation workstation, long workOrderID) throws ServerArchipelException {
		obvatia.bl.scan.DeliveryScan ds = new obvatia.bl.scan.DeliveryScan();
		ds.setBusinessUnit(session().getCurrentBusinessUnit());
		ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		ds.setProductLink(uniqueItem.getProduct() == null ? null : new obvatia.bl.product.ProductLink(uniqueItem.getProduct().getID()));
		// The planned date is today and no packing note is set, which is the condition
		// registerOutscanForStockroomShippingScan selects on.
		ds.setPlannedDeliveryDate(new java.util.Date());
		return Main.getBean(obvatia.dal.scan.PDDeliveryScan.class).create(ds);
	}

	/** The work order's items scanned for stock room shipping in the business unit leave the stock: their last outscan is now. */
	public void registerOutscanForStockroomShippingScan(long workOrderID, long businessUnitID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// An item qualifies by its REPLACEMENTWORKORDER_ID and by having a delivery scan of the
		// unit without a packing note. The subquery does not filter by work order, so any such
		// open scan of the unit counts. Both dates get the same time.
		DbUtils.update("update UNIQUEITEM set LASTOUTSCANDATE = ?, LASTSCANDATE = ? where REPLACEMENTWORKORDER_ID = ? and UNIQUEITEM_ID in (select UNIQUEITEM_LINK_ID from DELIVERYSCAN"
				+ " where BUSINESSUNIT_ID = ? and PACKINGNOTE_ID is null)", now, now, workOrderID, businessUnitID);
	}

	/** Undoes the outscan of the item with the ID code (the scan procedures' undo); the procedures' result. */
	public int undoOutscanSortBatch(String idCode, int outScanNoDelivery) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(idCode, outScanNoDelivery);
	}

	/** As above, for the item of the undo row. */
	public int undoOutscanSortBatch(String idCode, int outScanNoDelivery, obvatia.dto.scan.DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
		// The undo row's primary ID wins over the typed code when it has one.
		return getScanProcedures().undoOutscanSortBatch(dto != null && dto.getPrimaryID() != null ? dto.getPrimaryID() : idCode, outScanNoDelivery);
	}

	/** A new open cleanroom batch with the number, for the treatment type. */
	public obvatia.bl.ors.CleanroomBatch createNewCleanroomBatchForTreatmentScan(obvatia.bl.plant.PlantDepartment plantDepartment, obvatia.bl.applicationaccess.Workstation workstation,
			String remark, obvatia.bl.product.TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException {
		obvatia.bl.ors.CleanroomBatch batch = new obvatia.bl.ors.CleanroomBatch();
		batch.setBatchStatus(0);
		batch.setTreatmentType(treatmentType);
		// A number of 0 or below draws the next number from the unit's sequence.
		batch.setCleanRoomBatchNumber(cleanroomBatchNumber > 0 ? cleanroomBatchNumber : getNextCleanroomBatchNumber());
		pdCleanroomBatch().create(batch);
		return batch;
	}

	/** Whether a batch was cloned from the batch (CLEANROOMBATCH.CLONEDFROM_ID). */
	public boolean hasClone(obvatia.bl.ors.CleanroomBatch batch) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from CLEANROOMBATCH where CLONEDFROM_ID = ?", batch.getID()) > 0;
	}

	/** A new open batch cloned from the batch: its treatment type and repair kind, a new number, and its items. */
	public void cloneBatch(obvatia.bl.ors.CleanroomBatch batch) throws ServerArchipelException {
		// The batch is loaded first, so its treatment type and repair flag are read from the
		// database rather than from the caller's object.
		pdCleanroomBatch().load(batch);
		obvatia.bl.ors.CleanroomBatch clone = new obvatia.bl.ors.CleanroomBatch();
		clone.setTreatmentType(batch.getTreatmentType());
		clone.setRepairBatch(batch.isRepairBatch());
		cloneCleanroomBatchFromRejected(batch, clone);
	}

	/** Creates the clone of the (rejected) batch with a new number when it has none, linked to it, with the batch's items in it; the clone's id. */
	public long cloneCleanroomBatchFromRejected(obvatia.bl.ors.CleanroomBatch batch, obvatia.bl.ors.CleanroomBatch clone) throws ServerArchipelException {
		// The clone always starts open, with status 0.
		clone.setBatchStatus(0);
		if (clone.getCleanRoomBatchNumber() <= 0) {
			clone.setCleanRoomBatchNumber(getNextCleanroomBatchNumber());
		}
		// CLONEDFROM_ID is written by a separate update on the id that create returned.
		long cloneID = pdCleanroomBatch().create(clone);
		DbUtils.update("update CLEANROOMBATCH set CLONEDFROM_ID = ? where CLEANROOMBATCH_ID = ?", batch.getID(), cloneID);
		// Items are copied in the original's content order, each marked not out-scanned and given
		// a fresh timestamp.
		for (Long itemID : DbUtils.queryLongs("select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? order by CLEANROOMBATCHCONTENT_ID", batch.getID())) {
			DbUtils.update("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, OUTSCANNED, TIMESTAMP) values (?, ?, ?, 'N', ?)",
					pdScan.getTableNextID("CLEANROOMBATCHCONTENT"), cloneID, itemID, new Timestamp(System.currentTimeMillis()));
		}
		return cloneID;
	}

	/** Every item of the batch gets a treatment scan of the batch's treatment type (with the characteristics of the first given when storeCharacteristics). */
	public void addTreatmentScanAndCharacteristics(obvatia.bl.ors.CleanroomBatch batch, List<TreatmentScan> characteristics, boolean storeCharacteristics) throws ServerArchipelException {
		// The batch is loaded so its treatment type is known before the scans are made.
		pdCleanroomBatch().load(batch);
		for (Long itemID : DbUtils.queryLongs("select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? order by CLEANROOMBATCHCONTENT_ID", batch.getID())) {
			// Each item is loaded and gets a type-0 scan that carries the batch's treatment type.
			// The TreatmentScan is then built on that scan.
			Scan scan = Main.getBean(UniqueItemLoadService.class).getUniqueItem(itemID).makeScan(session().toUserSession(), 0);
			scan.setTreatmentType(batch.getTreatmentType());
			pdScan.create(scan);
			TreatmentScan ts = new TreatmentScan();
			ts.setScan(scan);
			ts.setTreatmentType(batch.getTreatmentType());
			ts.setTreatmentDate(new Timestamp(System.currentTimeMillis()));
			// Only the first characteristics entry is used, and the same notes and characteristics
			// go onto every item's treatment scan.
			if (storeCharacteristics && characteristics != null && !characteristics.isEmpty()) {
				ts.setNotes(characteristics.get(0).getNotes());
				ts.setAllTreatmentScanCharacteristics(characteristics.get(0).getAllTreatmentScanCharacteristics());
			}
			Main.getBean(obvatia.dal.scan.PDTreatmentScan.class).create(ts);
		}
	}

	/**
	 * Whether the ID code of the package type is to be stored as secondary ID in the business unit: it lies in the range of a
	 * configuration of the unit for secondary ID codes (PRIMARYID 'N').
	 */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String idCode) throws ServerArchipelException {
		// Only 1 to 18 digits pass, so parseLong below cannot overflow: 18 digits always fit in a
		// long, while 19 might not.
		if (idCode == null || !idCode.matches("\\d{1,18}")) {
			return false;
		}
		// Only configurations of this unit marked PRIMARYID 'N' count, and the bounds are
		// inclusive.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEIDCONFIGURATION where PACKAGETYPE = ? and PRIMARYID = 'N' and BUSINESSUNIT_ID = ? and ? between MINIMUMRANGE and MAXIMUMRANGE",
				packageType, businessUnitID, Long.parseLong(idCode)) > 0;
	}

	/** As above; the plant code names the plant of the code's range and is not needed for the check. */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String idCode, String plantCode) throws ServerArchipelException {
		return isAssignIDCodeToSecondary(businessUnitID, packageType, idCode);
	}

	/**
	 * The residual value of the item on the date with linear depreciation: its replacement price, less an equal part for every
	 * week since its first issue over the calculation weeks of the residual value scheme of its product line (the item's PLPC); rounded, never below 0.
	 */
	public long getResidualValueWithLinearDepreciation(UniqueItem uniqueItem, java.util.Date date) {
		try {
			List<Object[]> rows = DbUtils.queryRows("select FI.FIRSTISSUEDATE, RVS.CALCULATIONWEEKS from UNIQUEITEM UI left join UNIQUEITEMFIXEDINFO FI on FI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
					+ " left join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = UI.PLPC_ID left join RESIDUALVALUESCHEME RVS"
					+ " on RVS.RESIDUALVALUESCHEME_ID = PLPC.RESIDUALVALUESCHEME_ID where UI.UNIQUEITEM_ID = ?", uniqueItem.getID());
			// Without a first issue date, or with calculation weeks of 0 or below, the full
			// replacement price is returned, rounded.
			if (rows.isEmpty() || rows.get(0)[0] == null || DbUtils.asLong(rows.get(0)[1]) <= 0) {
				return Math.round(uniqueItem.getReplacementPrice());
			}
			// The millisecond difference is divided by one week and truncated to whole weeks. For
			// example, 52 weeks with 104 calculation weeks and a price of 200 gives 200 * (1 -
			// 52/104) = 100.
			long weeks = (date.getTime() - ((java.util.Date) rows.get(0)[0]).getTime()) / (7L * 24 * 3600 * 1000);
			double value = uniqueItem.getReplacementPrice() * (1 - (double) weeks / DbUtils.asLong(rows.get(0)[1]));
			// Past the scheme's weeks the value would turn negative; it is held at 0.
			return Math.max(0, Math.round(value));
		} catch (ServerArchipelException e) {
			// The caller declares no exception.
			throw new IllegalStateException(e);
		}
	}

	/** Whether the automatic flag's flag options are to be adjusted: its flag has options of its own. */
	public boolean shouldAdjustFlagOptionsForAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
		// A null automatic flag gives false without a query. The subquery selects by
		// AUTOMATICFLAG_ID and so yields that flag's FLAG_ID.
		return automaticFlag != null && DbUtils.queryLong(0L, "select count(*) from FLAGOPTIONS where FLAG_ID = (select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?)",
				automaticFlag.getID()) > 0;
	}

	/** The stack check contents of the batch (the entity carries the batch; its lines are read by the batch contents PD). */
	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiReadScanBatchID, int subBatchNumber, boolean grouped) {
		return new MultiReadStackCheckStackGroupedContents(multiReadScanBatchID);
	}

	/** The item made again of a ragged item keeps what was charged for it as its residual value amount. */
	public void makeResidualValueForUniqueItem(UniqueItemPool uniqueItem, RaggedItem raggedItem) {
		uniqueItem.setResidualValueAmount(raggedItem.getResValueCharged());
	}

	/** Stores the item and its stock information (its fixed info: stock room location, grade). */
	public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		pdUniqueItem.store(uniqueItem);
		// The fixed info is stored only when present; otherwise only the item row is written.
		if (uniqueItem.getUniqueItemFixedInfo() != null) {
			Main.getBean(obvatia.dal.scan.PDUniqueItemFixedInfo.class).store(uniqueItem.getUniqueItemFixedInfo());
		}
	}

	/** Stores the out-of-circulation lines of the customer as edited. */
	public void updateOutOfCirculationHistoryPerCustomer(List<obvatia.forms.scan.OutOfCirculationHistoryPerCustomer> lines) throws ServerArchipelException {
		for (obvatia.forms.scan.OutOfCirculationHistoryPerCustomer line : lines) {
			Main.getBean(obvatia.dal.scan.PDOutOfCirculationHistory.class).store(line);
		}
	}

	/** The residual value charges of the lines not invoiced yet are forgiven: their amount becomes 0. */
	public void forgiveResValCharge(List<obvatia.forms.scan.OutOfCirculationHistoryPerCustomer> lines) {
		try {
			for (obvatia.forms.scan.OutOfCirculationHistoryPerCustomer line : lines) {
				// Lines already on an invoice are passed over by the where clause, without an
				// error, and the objects in the list keep their amounts.
				DbUtils.update("update OUTOFCIRCULATIONHISTORY set AMOUNT = 0 where OUTOFCIRCULATIONHISTORY_ID = ? and INVOICEHEADER_ID is null", line.getID());
			}
		} catch (ServerArchipelException e) {
			// The caller declares no exception.
			throw new IllegalStateException(e);
		}
	}

	// ---- The stock and issue engine that ScanMgr, IssueStockDeliveryProcessing and the imports hand on ----

	/** With the module, outscan undo and no-delivery scans record a no-delivery reason. */
	public boolean hasModuleNoDeliveryReasons() {
		return hasModule(obvatia.bl.ABSModules.NODELIVERYREASONS);
	}

	/** The scan of the item of the current session's scan state (in the caller's transaction). */
	public List<obvatia.bl.applicationaccess.PrintQueue> processScanWithinTrans(long uniqueItemID, List<?> scanFlags, int scanType, boolean accept,
			String cleanroomBatchNumber, long inscanDate, long qualityTestTypeID, long pickListID, long outscanDate, long outgoingRouteID,
			long outgoingRouteDate, long outgoingStopID, obvatia.bl.ors.CleanroomBatch cleanroomBatch, String container, double productWeight,
			long sterilizationDate, long dpForPool, long deliveryLoadID) throws ServerArchipelException {
		// toDate turns the long dates into java.sql.Date, with 0 or below meaning none. Two
		// arguments go in as -1, and sterilizationDate stays a long.
		return getScanProcedures().processScan(uniqueItemID, scanFlags, scanType, accept, cleanroomBatchNumber, toDate(inscanDate), qualityTestTypeID,
				pickListID, -1L, -1L, toDate(outscanDate), outgoingRouteID, toDate(outgoingRouteDate), outgoingStopID, cleanroomBatch, container,
				productWeight, sterilizationDate, dpForPool, deliveryLoadID);
	}

	private static Date toDate(long value) {
		// Any value of 0 or below means no date.
		return value > 0 ? obvatia.util.ABSDateUtils.fromLongToDate(value) : null;
	}

	/** The cleanroom pack-out scan: the item is in-scanned into the cleanroom batch. */
	public void processCleanroomPackoutScanWithinTrans(UniqueItem uniqueItem, List<?> scanFlags, boolean accept, String batchNumber)
			throws ServerArchipelException {
		// The item is registered with this session's ScanProcedures before the in-scan runs there.
		getScanProcedures().addUI(uniqueItem);
		getScanProcedures().processInScan(uniqueItem, scanFlags, accept, batchNumber, null, false, null, null, 0.0);
	}

	/** The return-to-stock record of the DTO's item, its standard location and default stock room set. */
	public ReturnToStockUIPO fillReturnToStockUiPoFromDTO(obvatia.dto.scan.DTOUniqueItemReturnToStock dto, long reasonCodeID, int newStatusCode,
			boolean createGarmentBudgetTrans) throws ServerArchipelException {
		UniqueItem ui = dto.getUniqueItem();
		// Without fixed info neither location nor reason is set. The reason is replaced only for a
		// positive id.
		if (ui.getUniqueItemFixedInfo() != null) {
			ui.getUniqueItemFixedInfo().setStockRoomLocation(dto.getStandardLocation());
			if (reasonCodeID > 0) {
				ui.getUniqueItemFixedInfo().setReasonCode(new obvatia.bl.garment.ReasonCode(reasonCodeID));
			}
		}
		ReturnToStockUIPO uipo = new ReturnToStockUIPO();
		uipo.setUniqueItem(ui);
		uipo.setPLPC(dto.getResidualPlpc());
		return uipo;
	}

	/** The return-to-stock (rag) record of the item with its reason, size and previous quality grade. */
	public ReturnToStockUIPO fillReturnToStockUiPo(obvatia.bl.garment.ReasonCode reasonCode, int normLifeTime, double calculatedPercentage,
			boolean createGarmentBudgetTrans, UniqueItem uniqueItem, obvatia.bl.product.SizeDefinition size, obvatia.bl.garment.QualityGrade prevQuality) {
		// The size is always set; reason and previous grade only when the item has fixed info. The
		// passed item is changed in place and wrapped.
		uniqueItem.setSizeDefinition(size);
		if (uniqueItem.getUniqueItemFixedInfo() != null) {
			uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(prevQuality);
		}
		ReturnToStockUIPO uipo = new ReturnToStockUIPO();
		uipo.setUniqueItem(uniqueItem);
		return uipo;
	}

	/** Rags the record's item with the rag reason (origin: 1 MBYO check, 2 batch/outscan sort, 4 single rag). */
	public void ragUniqueItemOnTrans(ReturnToStockUIPO dto, RagReason ragReason, int origin) throws ServerArchipelException {
		UniqueItem ui = dto.getUniqueItem();
		// The first flag is true only for origin 2. The reason code comes from the fixed info when
		// there is any.
		getScanProcedures().addUI(ui);
		getScanProcedures().ragUniqueItemFromStock(origin == 2, ui, ragReason, false, false,
				ui.getUniqueItemFixedInfo() == null ? null : ui.getUniqueItemFixedInfo().getReasonCode());
	}

	/** Adds the quantity to the filled quantity of the work order line. */
	private static void addFilledQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		// nvl lets an empty filled quantity start from 0.
		DbUtils.update("update WORKORDERLINE set QUANTITYFILLED = nvl(QUANTITYFILLED, 0) + ? where WORKORDERLINE_ID = ?", quantity, workOrderLineID);
	}

	/**
	 * Takes the quantity off the non-unique stock of the reservation per grade, from its locations that hold it (most first; what they do not
	 * hold off the reservation only), and off its ordered quantity when reserved.
	 */
	private static void takeNonUniqueStock(long stockResGradeID, long quantity, boolean reserved) throws ServerArchipelException {
		// Locations are drained largest first. For example, 7 wanted from locations holding 5, 4
		// and 2 takes 5 and then 2 from the 4, leaving 2 there and nothing left to take.
		long toTake = quantity;
		for (Object[] location : DbUtils.queryRows("select STOCKROOMLOCATION_ID, QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?"
				+ " and QTYNONUNIQUE > 0 order by QTYNONUNIQUE desc", stockResGradeID)) {
			long qty = Math.min(toTake, DbUtils.asLong(location[1]));
			// The loop stops once everything is taken, so later locations are left untouched.
			if (qty <= 0) {
				break;
			}
			Main.getBean(obvatia.dal.garment.PDStockQuantity.class).decreaseQtyUniqueOrNotUnique(stockResGradeID, DbUtils.asLong(location[0]), qty, false);
			toTake -= qty;
		}
		// Only the remainder that the locations did not hold comes off the reservation here; when
		// the locations covered it all, this subtracts 0.
		DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) - ? where STOCKRESERVATIONPERGRADE_ID = ?", toTake,
				stockResGradeID);
		if (reserved) {
			// The ordered quantity drops by the full quantity, not only the remainder, and never
			// below 0.
			DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUEORDERED = greatest(nvl(QTYNONUNIQUEORDERED, 0) - ?, 0)"
					+ " where STOCKRESERVATIONPERGRADE_ID = ?", quantity, stockResGradeID);
		}
	}

	/**
	 * The issued quantity is no longer reserved for the work order line: off its reservations (non-unique items: those of non-unique stock, stock
	 * type 1), first those on the stock it was taken from (takenFrom), then newest first (removed when used up), and their stock's reserved
	 * quantity of their stock type.
	 */
	private static void releaseReservation(long workOrderLineID, long quantity, boolean unique, List<Long> takenFrom) throws ServerArchipelException {
		long toRelease = quantity;
		// Reservations of stock type 1 always qualify, others only when unique is true. They come
		// newest first by SEQUENCENUMBER.
		List<Object[]> reservations = DbUtils.queryRows("select WORKORDERLINERESERVATION_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, STOCKTYPE from WORKORDERLINERESERVATION"
				+ " where WORKORDERLINE_ID = ? and (STOCKTYPE = 1 or ? = 'Y') and QUANTITY > 0 order by SEQUENCENUMBER desc", workOrderLineID, unique ? "Y" : "N");
		// This is a stable sort on a boolean key in which false sorts first, so the reservations
		// on the stock actually taken from lead, and each group keeps its newest-first order. For
		// example, takenFrom [12] with reservations on 10, 12 and 11 gives 12, 10, 11.
		reservations.sort(java.util.Comparator.comparing(wolr -> !takenFrom.contains(DbUtils.asLong(wolr[1]))));
		for (Object[] wolr : reservations) {
			long qty = Math.min(toRelease, DbUtils.asLong(wolr[2]));
			if (qty <= 0) {
				break;
			}
			// A reservation larger than what is left is reduced, and one used up exactly is
			// deleted. Releasing 3 from reservations of 2 and 5 deletes the first and cuts the
			// second to 4.
			if (qty < DbUtils.asLong(wolr[2])) {
				DbUtils.update("update WORKORDERLINERESERVATION set QUANTITY = QUANTITY - ? where WORKORDERLINERESERVATION_ID = ?", qty, wolr[0]);
			} else {
				DbUtils.update("delete from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?", wolr[0]);
			}
			// Stock types 2 and 3 map to the unique reserved columns and all other types to the
			// non-unique one. The column name is always one of these three fixed names.
			String column = DbUtils.asLong(wolr[3]) == 2 ? "QTYUNIQUERESERVED" : DbUtils.asLong(wolr[3]) == 3 ? "QTYUNIQUEWITHMODIFRESERVED" : "QTYNONUNIQUERESERVED";
			// greatest keeps the reserved quantity from going below 0.
			DbUtils.update("update STOCKRESERVATIONPERGRADE set " + column + " = greatest(nvl(" + column + ", 0) - ?, 0)"
					+ " where STOCKRESERVATIONPERGRADE_ID = ?", qty, wolr[1]);
			toRelease -= qty;
		}
	}

	/** The reservation per grade that holds non-unique stock of the product, size and grade (stock room given: only there), or -1. */
	private static long nonUniqueStockResGradeID(long stockRoomID, long productID, long sizeID, long gradeID, long quantity) throws ServerArchipelException {
		// A stock room of 0 or below searches all rooms. Only reservations holding at least the
		// whole quantity qualify, and min() picks the lowest id among them.
		return DbUtils.queryLong(-1L, "select min(s.STOCKRESERVATIONPERGRADE_ID) from STOCKRESERVATIONPERGRADE s join STOCKDEFINITIONPERITEM d"
				+ " on d.STOCKDEFINITIONPERITEM_ID = s.STOCKDEFINITIONPERITEM_ID where d.PRODUCT_LINK_ID = ? and d.SIZEDEFINITION_LINK_ID = ?"
				+ " and s.QUALITYGRADE_ID = ? and (? <= 0 or d.STOCKROOM_ID = ?) and nvl(s.QTYNONUNIQUE, 0) >= ?", productID, sizeID, gradeID, stockRoomID,
				stockRoomID, quantity);
	}

	/**
	 * Takes the non-unique quantity of the work order line (its product and size, in the grade) off the stock: of the line's own non-unique
	 * reservations, else of the work order's processing stock room or the stock rooms that serve its business unit (in the order the reservation
	 * takes them); the reservation per grade it is taken from.
	 */
	private static long takeNonUniqueStockForLine(long workOrderLineID, long gradeID, int quantity) throws ServerArchipelException {
		// The line's product and size are read by two separate queries.
		long productID = DbUtils.queryLong(-1L, "select PRODUCT_LINK_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
		long sizeID = DbUtils.queryLong(-1L, "select SIZEDEFINITION_LINK_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
		// The first choice is a non-unique (type 1) reservation of the line itself that holds
		// enough of the grade.
		long srgID = DbUtils.queryLong(-1L, "select min(s.STOCKRESERVATIONPERGRADE_ID) from WORKORDERLINERESERVATION r join STOCKRESERVATIONPERGRADE s"
				+ " on s.STOCKRESERVATIONPERGRADE_ID = r.STOCKRESERVATIONPERGRADE_ID join STOCKDEFINITIONPERITEM d on d.STOCKDEFINITIONPERITEM_ID = s.STOCKDEFINITIONPERITEM_ID"
				+ " where r.WORKORDERLINE_ID = ? and r.STOCKTYPE = 1 and d.PRODUCT_LINK_ID = ? and d.SIZEDEFINITION_LINK_ID = ? and s.QUALITYGRADE_ID = ?"
				+ " and nvl(s.QTYNONUNIQUE, 0) >= ?", workOrderLineID, productID, sizeID, gradeID, quantity);
		if (srgID <= 0) {
			obvatia.bl.garment.WorkOrderLine line = new obvatia.bl.garment.WorkOrderLine(workOrderLineID);
			Main.getBean(obvatia.dal.garment.PDWorkOrderLine.class).loadInfo(line);
			Main.getBean(obvatia.dal.garment.PDWorkOrder.class).loadInfo(line.getWorkOrder());
			// The rooms that serve the order's reservations are collected, and the processing
			// stock room is put in front so it is tried first.
			List<Long> rooms = new ArrayList<>(Main.getBean(obvatia.dal.garment.ReserveProductSizeGradeOnStock.class)
					.getStockroomsForReservations(line.getWorkOrder(), line).stream().map(PersistentObject::getID).toList());
			if (line.getWorkOrder().getProcessingStockRoom() != null) {
				rooms.add(0, line.getWorkOrder().getProcessingStockRoom().getID());
			}
			for (long room : rooms) {
				// srgID keeps the first room's reservation with enough stock. When no room has
				// one, it stays at or below zero.
				if ((srgID = nonUniqueStockResGradeID(room, productID, sizeID, gradeID, quantity)) > 0) {
					break;
				}
			}
		}
		if (srgID <= 0) {
			// The quantity is never split across reservations: a single reservation must hold it
			// all, or the issue is refused.
			throw new ServerArchipelException("Not enough stock for work order line " + workOrderLineID);
		}
		// reserved is false, so the ordered quantity stays as it is.
		takeNonUniqueStock(srgID, quantity, false);
		return srgID;
	}

	/** The item leaves its stock room location; the reservations per grade that held it there (its stock room, product, size and grade). */
	private static List<Long> takeUniqueItemFromStock(UniqueItem uniqueItem) throws ServerArchipelException {
		UniqueItemFixedInfo info = uniqueItem.getUniqueItemFixedInfo();
		// Without fixed info there is no location and the list is empty. Otherwise the query goes
		// from the item's location to its stock room and finds that room's reservations per grade
		// for the item's product, size and grade.
		List<Long> stock = info == null ? List.of() : DbUtils.queryRows("select srg.STOCKRESERVATIONPERGRADE_ID from STOCKROOMLOCATION srl, STOCKDEFINITIONPERITEM sdi,"
				+ " STOCKRESERVATIONPERGRADE srg where srl.STOCKROOMLOCATION_ID = ? and sdi.STOCKROOM_ID = srl.STOCKROOM_ID and sdi.PRODUCT_LINK_ID = ?"
				+ " and sdi.SIZEDEFINITION_LINK_ID = ? and srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID and srg.QUALITYGRADE_ID = ?",
				DbUtils.idOf(info.getStockRoomLocation()), DbUtils.idOf(uniqueItem.getProduct()), DbUtils.idOf(uniqueItem.getSizeDefinition()),
				DbUtils.idOf(info.getQualityGrade())).stream().map(row -> DbUtils.asLong(row[0])).toList();
		// The location is cleared in the database even when the object has no fixed info; the
		// object's location is cleared too when present.
		DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = null where UNIQUEITEM_ID = ?", uniqueItem.getID());
		if (uniqueItem.getUniqueItemFixedInfo() != null) {
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
		}
		return stock;
	}

	/** Receiving against a purchase order: the line's received quantity grows by the quantity. */
	public void updateStockAndPurchaseOrderInfo(boolean direct, obvatia.bl.garment.WorkOrderLine workOrderLine, int quantity, long qualityGradeID)
			throws ServerArchipelException {
		// Only the purchase order line's received quantity changes, and only when the work order
		// line has one.
		if (workOrderLine.getPurchaseOrderLine() != null) {
			DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) + ? where PURCHASEORDERLINE_ID = ?", quantity,
					workOrderLine.getPurchaseOrderLine().getID());
		}
	}

	/** A unique item issued on a work order line leaves the stock and one of the line's reservations (first one on its stock); the line is filled by one (its purchase order line is counted by updateStockAndPurchaseOrderInfo). */
	public void updateUniqueStockWO(UniqueItem uniqueItem, obvatia.bl.product.SizeDefinition unfinishedSDef, boolean fromModifiedStock, long oldQualityGradeID,
			long workOrderLineID, boolean oldCustomerOwned, obvatia.bl.customer.Customer oldCustomerRelated, long qualityGradeID, long workOrderID,
			boolean calledFromReceiveItemsFromPO, obvatia.bl.product.SubstituteProduct substProduct, long reasonCodeID, long purchaseOrderLineID,
			boolean isSales, obvatia.bl.product.Product oldProduct, boolean isWorkOrderLineLinkedToPickList, boolean fromPLBasedIssue,
			String referenceImmediateIssue) throws ServerArchipelException {
		// The line is filled first. takeUniqueItemFromStock runs while the arguments are
		// evaluated, so the item's reservations are read before its location is cleared.
		addFilledQuantity(workOrderLineID, 1);
		releaseReservation(workOrderLineID, 1, true, takeUniqueItemFromStock(uniqueItem));
	}

	/** A unique item issued without a work order leaves the stock. */
	public void updateUniqueStockNoWO(UniqueItemNonPool uniqueItem, obvatia.bl.product.SizeDefinition unfinishedSDef, boolean fromModifiedStock,
			long oldQualityGradeID, boolean oldCustomerOwned, obvatia.bl.customer.Customer oldCustomerRelated, long reasonCodeID,
			obvatia.bl.product.Product oldProduct, boolean isSales) throws ServerArchipelException {
		takeUniqueItemFromStock(uniqueItem);
	}

	/** Non-unique items issued on a work order line: the line is filled, and (updateStock) the quantity leaves the stock of the grade. */
	public void updateNonUniqueStockWO(int quantity, long workOrderLineID, long workOrderID, boolean oldCustomerOwned, boolean calledFromReceiveItemsFromPO,
			long reasonCodeID, long purchaseOrderLineID, boolean updateStock, int origin, long qualityGradeID, boolean fromPLBasedIssue,
			String referenceImmediateIssue) throws ServerArchipelException {
		addFilledQuantity(workOrderLineID, quantity);
		long srgID = -1;
		// Stock is taken only when updateStock is set and the issue does not come from a purchase
		// order receipt. Otherwise srgID stays -1, which matches no reservation, and the release
		// follows the newest-first order alone.
		if (updateStock && !calledFromReceiveItemsFromPO) {
			srgID = takeNonUniqueStockForLine(workOrderLineID, qualityGradeID, quantity);
		}
		releaseReservation(workOrderLineID, quantity, false, List.of(srgID));
	}

	/** As updateNonUniqueStockWO, the quantities taken from the given reservations (their ordered quantity released). */
	public void updateNonUniqueStockWOAndReservations(int quantity, long workOrderLineID, long workOrderID, boolean oldCustomerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID, List<obvatia.bl.garment.StockReservationPerGrade> reservations,
			boolean updateStock, int origin, boolean fromPLBasedIssue, String referenceImmediateIssue) throws ServerArchipelException {
		addFilledQuantity(workOrderLineID, quantity);
		// The release comes first and prefers the given reservations. Each given reservation then
		// gives up its own ordered quantity, not the quantity argument.
		releaseReservation(workOrderLineID, quantity, false, reservations.stream().map(PersistentObject::getID).toList());
		if (updateStock) {
			for (obvatia.bl.garment.StockReservationPerGrade reservation : reservations) {
				takeNonUniqueStock(reservation.getID(), reservation.getQtyNonUniqueOrdered(), true);
			}
		}
	}

	/** Non-unique items issued without a work order: the reservations' quantities leave the stock. */
	public void updateNonUniqueStockNoWO(List<obvatia.bl.garment.StockReservationPerGrade> reservations, boolean oldCustomerOwned, long reasonCodeID,
			boolean isSales) throws ServerArchipelException {
		updateNonUniqueStockNoWO(reservations, oldCustomerOwned, reasonCodeID, isSales, null);
	}

	public void updateNonUniqueStockNoWO(List<obvatia.bl.garment.StockReservationPerGrade> reservations, boolean oldCustomerOwned, long reasonCodeID,
			boolean isSales, obvatia.bl.garment.WearerInventory wearerInventory) throws ServerArchipelException {
		// A null list changes nothing.
		if (reservations == null) {
			return;
		}
		for (obvatia.bl.garment.StockReservationPerGrade reservation : reservations) {
			// Each reservation's QTYNONUNIQUEORDERED is both the quantity taken from stock and the
			// quantity released from ordered.
			takeNonUniqueStock(reservation.getID(), reservation.getQtyNonUniqueOrdered(), true);
		}
	}

	/**
	 * Picking-list based issue: the picked quantity leaves the stock room (unique: the item leaves its location; non-unique: where the stock room
	 * registers picking for stock deliveries, as the issue itself then takes none, off the stock (reservation per grade) held at the line's picked locations, else the room's).
	 */
	public void createStockCorrectionsForPL(obvatia.bl.garment.PickListLine pll, int quantity, long reasonCodeID, boolean hasHtsStockTransactions,
			UniqueItem oldUniqueItem, long stockRoomID, long qualityGradeID, boolean fromModifiedStock, int reference) throws ServerArchipelException {
		// A unique item comes first. The non-unique correction runs only for a pick list line in a
		// room that registers picking for stock deliveries; otherwise nothing changes.
		if (oldUniqueItem != null) {
			takeUniqueItemFromStock(oldUniqueItem);
		} else if (pll != null && DbUtils.queryLong(0L, "select count(*) from STOCKROOM where STOCKROOM_ID = ? and REGISTERPICKINGFORSTOCKDELIVER = 'Y'",
				stockRoomID) > 0) {
			// A reservation held at one of the line's locations with a picked quantity is
			// preferred; if there is none, any of the room's reservations with enough stock is
			// used.
			long srgID = DbUtils.queryLong(-1L, "select min(s.STOCKRESERVATIONPERGRADE_ID) from PICKLISTLINELOCATION l join STOCKQUANTITY q on q.STOCKROOMLOCATION_ID"
					+ " = l.STOCKROOMLOCATION_ID join STOCKRESERVATIONPERGRADE s on s.STOCKRESERVATIONPERGRADE_ID = q.STOCKRESERVATIONPERGRADE_ID join STOCKDEFINITIONPERITEM d"
					+ " on d.STOCKDEFINITIONPERITEM_ID = s.STOCKDEFINITIONPERITEM_ID where l.PICKLISTLINE_ID = ? and nvl(l.QTYPICKED, 0) > 0 and d.PRODUCT_LINK_ID = ?"
					+ " and d.SIZEDEFINITION_LINK_ID = ? and s.QUALITYGRADE_ID = ? and nvl(s.QTYNONUNIQUE, 0) >= ?", pll.getID(), pll.getProductID(),
					pll.getSizeDefinitionID(), qualityGradeID, quantity);
			if (srgID <= 0) {
				srgID = nonUniqueStockResGradeID(stockRoomID, pll.getProductID(), pll.getSizeDefinitionID(), qualityGradeID, quantity);
			}
			if (srgID <= 0) {
				throw new ServerArchipelException("Not enough stock for pick list line " + pll.getID());
			}
			takeNonUniqueStock(srgID, quantity, false);
		}
	}

	/** The stock transfer of the work order (made when missing) gets the issued unique item. */
	public void createOrStoreStockTransferObjects(obvatia.bl.garment.WorkOrderLine workOrderLine, long qualityGradeID, String uiPrimaryID, int quantity,
			long uniqueItemID, List<obvatia.bl.garment.StockReservationPerGrade> reservations, boolean issueFromBackOrders) throws ServerArchipelException {
		// Without a work order, the header is looked up and created with WORKORDER_ID -1.
		long workOrderID = workOrderLine.getWorkOrder() != null ? workOrderLine.getWorkOrder().getID() : -1L;
		// The header is looked up, inserted with a sequence id, then looked up again to learn that
		// id. min() keeps the choice stable when several headers exist.
		long headerID = DbUtils.queryLong(-1L, "select min(STOCKTRANSFERHEADER_ID) from STOCKTRANSFERHEADER where WORKORDER_ID = ?", workOrderID);
		if (headerID <= 0) {
			DbUtils.update("insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, WORKORDER_ID, STATUS, TRANSFERDATE)"
					+ " values (SEQ_STOCKTRANSFERHEADER.nextval, ?, 0, ?)", workOrderID, new Timestamp(System.currentTimeMillis()));
			headerID = DbUtils.queryLong(-1L, "select min(STOCKTRANSFERHEADER_ID) from STOCKTRANSFERHEADER where WORKORDER_ID = ?", workOrderID);
		}
		// A non-unique issue only makes sure the header exists.
		if (uniqueItemID > 0) {
			DbUtils.update("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, UNIQUEITEM_ID)"
					+ " values (SEQ_STOCKTRANSFERUNIQUEITEM.nextval, ?, ?)", headerID, uniqueItemID);
		}
	}

	/** The stock issue of a delivery work order (IssueStockDeliveryProcessing). */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, obvatia.bl.product.SubstituteProduct substProduct, List<obvatia.bl.garment.StockReservationPerGrade> reservations,
			boolean isGeneratedQty, long pickListId, long pickListLineOriginId, obvatia.bl.garment.PickListLine pll, int reference,
			String referenceImmediateIssue) throws ServerArchipelException {
		// issueFromBackOrders defaults to false.
		return issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode, quantity, calledFromReceiveItemsFromPO, substProduct,
				reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, false);
	}

	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, obvatia.bl.product.SubstituteProduct substProduct, List<obvatia.bl.garment.StockReservationPerGrade> reservations,
			boolean isGeneratedQty, long pickListId, long pickListLineOriginId, obvatia.bl.garment.PickListLine pll, int reference,
			String referenceImmediateIssue, boolean issueFromBackOrders) throws ServerArchipelException {
		return Main.getBean(IssueStockDeliveryProcessing.class).issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode,
				quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference,
				referenceImmediateIssue, issueFromBackOrders);
	}

	/** The ID code is checked for the stock issue of the work order line: the item must be in stock, of the line's product and size. */
	public MultiReadDirectIssuePoolBatchContents validateUniqueItemForIssueFromStock(long workOrderLineID, long workOrderID, String idCode,
			UniqueItem uniqueItem, obvatia.bl.customer.Customer customer) throws ServerArchipelException {
		MultiReadDirectIssuePoolBatchContents result = new MultiReadDirectIssuePoolBatchContents();
		result.setIDCode(idCode);
		String error = null;
		// The checks run in order and only the first failure is reported: unknown code, then no
		// stock room location, then a product or size that differs from the line's.
		if (uniqueItem == null) {
			error = "Unknown ID code " + idCode;
		} else if (uniqueItem.getUniqueItemFixedInfo() == null || uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			error = "Item " + idCode + " is not in stock";
		} else if (DbUtils.queryLong(0, "select count(*) from WORKORDERLINE where WORKORDERLINE_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?",
				workOrderLineID, DbUtils.idOf(uniqueItem.getProduct()), DbUtils.idOf(uniqueItem.getSizeDefinition())) == 0) {
			error = "Item " + idCode + " does not match the product and size of the work order line";
		}
		result.setValidatedOK(error == null);
		result.setErrorMessage(error);
		return result;
	}

	/**
	 * The ID code is checked for receiving against a purchase order: unique lines need a new, unknown ID code, but for those of an internal order
	 * (type 1), which receive only an item that a stock delivery sent and that is not received yet (UI status 35, as the stock delivery leaves it).
	 */
	public MultiReadDirectIssuePoolBatchContents validateUniqueItemForReceiveItemsFromPOMultiRead(String idCode, int purchaseOrderType,
			boolean isPolUniqueItem, long purchaseOrderID) throws ServerArchipelException {
		MultiReadDirectIssuePoolBatchContents result = new MultiReadDirectIssuePoolBatchContents();
		result.setIDCode(idCode);
		String error = null;
		// A blank code fails first. On orders other than type 1, a unique line's code must not
		// exist yet, checked with the over-all setting. On type 1, the item of this unit must have
		// the UI status 35 that the cache gives for the session's locale.
		if (idCode == null || idCode.isBlank()) {
			error = "No ID code";
		} else if (isPolUniqueItem && purchaseOrderType != 1 && uniqueItemExists(idCode, session().getCurrentBusinessUnit().getID(), true)) {
			error = "ID code " + idCode + " already exists";
		} else if (isPolUniqueItem && purchaseOrderType == 1 && DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and STATUS_ID = ?",
				uniqueItemIDOfUnit(idCode), Main.getBean(obvatia.bl.session.AppServerCache.class).getStatusID("UI", "35", session().getLocale())) == 0) {
			error = "Item " + idCode + " was not sent by a stock delivery or is received already";
		}
		result.setValidatedOK(error == null);
		result.setErrorMessage(error);
		return result;
	}

	/** The replacement price (price type 3) of the customer's product line for the product, size and finishing method on the date. */
	public double determinePriceForResValueWearerReport(long customerID, obvatia.bl.product.Product product, obvatia.bl.product.SizeDefinition size,
			obvatia.bl.product.FinishingMethod finishingMethod, long date, boolean currentPrice) throws ServerArchipelException {
		// A missing product, size or finishing method goes in as -1, and a date of 0 means now.
		obvatia.bl.customer.ProductListPerCustomer plpc = getProductListPerCustomer(customerID, product == null ? -1L : product.getID(),
				size == null ? -1L : size.getID(), finishingMethod == null ? -1L : finishingMethod.getID(), date);
		// Without a product line the price is 0.
		return plpc == null ? 0 : plpc.getCurrentPriceValue(3);
	}

	/** The scan info of the ID code for the delivery note scan (the current business unit's item). */
	public UniqueItemScanInfo validateDeliveryNote_UniqueItemWithinTrans(String idCode, long customerID, long debtorID, long masterAccountID,
			int customerRelatedTo, long packingNoteID, int type) throws ServerArchipelException {
		// The code is looked up through this session's ScanProcedures with the given type.
		return getScanProcedures().getUniqueItemInfoForScan(idCode, type);
	}

	/** The delivery note checks of the scanned item: [belongs to the customer, its product (and finishing method) is on the note]. */
	public List<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, obvatia.bl.customer.Customer customer, obvatia.bl.delivery.PackingNote packingNote,
			boolean useFinishingMethod) throws ServerArchipelException {
		List<Boolean> result = new ArrayList<>();
		// Index 0 is also true when no customer is given. Index 1 is true when some delivery scan
		// on this note is of an item with the same product, and the same finishing method when
		// asked.
		result.add(customer == null || uisi.getCustomerID() == customer.getID());
		// The argument array matches the placeholders: three with the finishing method clause, two
		// without it.
		result.add(DbUtils.queryLong(0, "select count(*) from DELIVERYSCAN d join UNIQUEITEM u on u.UNIQUEITEM_ID = d.UNIQUEITEM_LINK_ID"
				+ " where d.PACKINGNOTE_ID = ? and u.PRODUCT_ID = ?" + (useFinishingMethod ? " and u.FINISHINGMETHOD_ID = ?" : ""),
				useFinishingMethod ? new Object[] { packingNote.getID(), uisi.getProductID(), uisi.getFinishingMethodID() }
						: new Object[] { packingNote.getID(), uisi.getProductID() }) > 0);
		return result;
	}

	/** The sorting rules of the source plant are copied to the current business unit's plant. */
	public void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException {
		// The target plant is the current business unit's plant.
		long plantID = DbUtils.queryLong(-1L, "select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", session().getCurrentBusinessUnit().getID());
		// One row is inserted per source rule, with a new sequence id, the current user and time,
		// and the target plant.
		DbUtils.update("insert into SORTINGRULE (SORTINGRULE_ID, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID) select SEQ_SORTINGRULE.nextval, ?, ?, ?"
				+ " from SORTINGRULE where PLANT_ID = ?", session().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()), plantID, sourcePlantID);
	}

	private static ServerArchipelException notInThisBuild(String job) {
		// The same text goes to both message arguments.
		return new ServerArchipelException(job + " is not available in this build", job + " is not available in this build");
	}

	// Of the engine steps below, those that are not available refuse with a message (notInThisBuild).

	public List<Object> issuePoolItem(boolean checkBudget, boolean isUniqueItem, boolean isDirectIssue, boolean isGenerate, int quantity, long workOrderID,
			long workOrderLineID, long customerID, long productID, long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID,
			long issuedQualityGradeID, String primaryID, long codeLabelLayoutID, List<UniqueItemEmblem> emblemTemplateLines, long lendDateFullRent,
			boolean isCustomerOwnedStock, boolean isCustomerRelatedStock, long uniqueItemID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark, boolean itemWillBeSold,
			List<obvatia.bl.garment.StockReservationPerGrade> reservations, int quantDirect, boolean fromUniqueStock, obvatia.bl.garment.WorkOrder workOrder,
			obvatia.bl.garment.WorkOrderLine workOrderLine, long pickListId, long pickListLineOriginId, boolean isWorkOrderLineLinkedToPickList,
			obvatia.bl.garment.PickListLine pll, int reference, long purchaseOrderLineId, String secondaryID, String referenceImmediateIssue,
			long[] fabricCharges) throws ServerArchipelException {
		// unique: each item (new with a generated or the given ID code, or the one taken from unique stock) is issued into circulation
		// for the customer and fills the work order line; non-unique: the quantity fills the line and leaves the stock
		List<Object> valuesToReturn = new ArrayList<>();
		// The object arguments win over the id arguments when given.
		long lineID = workOrderLine != null ? workOrderLine.getID() : workOrderLineID;
		long orderID = workOrder != null ? workOrder.getID() : workOrderID;
		// A pick-list based issue needs both a pick list id and an origin line id.
		boolean fromPLBasedIssue = pickListId > 0 && pickListLineOriginId > 0;
		// For non-unique goods, given reservations are used when there are any; otherwise the
		// line's own stock lookup runs. Both ways fill the line.
		if (!isUniqueItem) {
			if (reservations != null && !reservations.isEmpty()) {
				updateNonUniqueStockWOAndReservations(quantity, lineID, orderID, isCustomerOwnedStock, calledFromReceiveItemsFromPO, reasonCodeID,
						purchaseOrderLineId, reservations, true, 0, fromPLBasedIssue, referenceImmediateIssue);
			} else {
				updateNonUniqueStockWO(quantity, lineID, orderID, isCustomerOwnedStock, calledFromReceiveItemsFromPO, reasonCodeID, purchaseOrderLineId, true, 0,
						issuedQualityGradeID, fromPLBasedIssue, referenceImmediateIssue);
			}
		} else {
			// The in-circulation status id is read once from the cache, for UI status 20 in the
			// session's locale.
			long inCirculation = Main.getBean(obvatia.bl.session.AppServerCache.class).getStatusID("UI", "20", session().getLocale());
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// A given primary ID means exactly one item, whatever the quantity says.
			if (primaryID != null && !"".equals(primaryID)) {
				quantity = 1;
			}
			for (int i = 0; i < quantity; i++) {
				// From unique stock, and when not generating, the item is the given id or the one
				// found by the code. Otherwise -1 leads to creating a new item.
				long itemID = fromUniqueStock && !isGenerate ? (uniqueItemID > 0 ? uniqueItemID : uniqueItemIDOfUnit(primaryID)) : -1L;
				if (itemID <= 0 && fromUniqueStock && !isGenerate) { // from unique stock the item must exist
					throw new ServerArchipelException("Unknown item " + primaryID);
				}
				UniqueItemPool item = new UniqueItemPool(itemID);
				if (itemID > 0) { // it leaves its stock and one of the line's reservations (first one on its stock, read before its grade changes)
					releaseReservation(lineID, 1, true, takeUniqueItemFromStock(Main.getBean(UniqueItemLoadService.class).getUniqueItem(itemID)));
					// The customer fields stay null without a positive customer id, and the
					// related customer is set only for customer-related stock.
					DbUtils.update("update UNIQUEITEM set CUSTOMER_ID = ?, RELATEDCUSTOMER_ID = ?, STATUS_ID = ?, STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?",
							customerID > 0 ? Long.valueOf(customerID) : null, isCustomerRelatedStock && customerID > 0 ? Long.valueOf(customerID) : null,
							inCirculation, now, itemID);
					// nvl(?, QUALITYGRADE_ID) keeps the current grade when no issued grade is
					// given. The issue count grows by one.
					DbUtils.update("update UNIQUEITEMFIXEDINFO set LASTISSUEDATE = ?, NUMBEROFISSUES = nvl(NUMBEROFISSUES, 0) + 1, ISSUEDBYWORKORDER_ID = ?,"
							+ " QUALITYGRADE_ID = nvl(?, QUALITYGRADE_ID) where UNIQUEITEM_ID = ?", now, orderID > 0 ? Long.valueOf(orderID) : null,
							issuedQualityGradeID > 0 ? Long.valueOf(issuedQualityGradeID) : null, itemID);
				} else {
					// A new item gets the given primary ID, or else a generated code of package
					// type 1.
					item.setPrimaryID(primaryID != null && !"".equals(primaryID) ? primaryID : generateIdCode(1));
					item.setProduct(new obvatia.bl.product.Product(productID));
					item.setSizeDefinition(new obvatia.bl.product.SizeDefinition(sizeDefID));
					item.setFinishingMethod(finMethodID > 0 ? new obvatia.bl.product.FinishingMethod(finMethodID) : null);
					item.setPoolItem(1);
					item.setBusinessUnit(session().getCurrentBusinessUnit());
					item.setCustomer(customerID > 0 ? new obvatia.bl.customer.Customer(customerID) : null);
					item.setCustomerOwned(isCustomerOwnedStock || itemWillBeSold);
					item.setRelatedCustomer(isCustomerRelatedStock && customerID > 0 ? new obvatia.bl.customer.Customer(customerID) : null);
					item.setReplacementPrice(replacementPrice);
					item.setStatus(new Status(inCirculation));
					// create gives the new id, which the fixed info row uses. That row starts with
					// one issue and first and last issue dates of now.
					itemID = pdUniqueItem.create(item);
					DbUtils.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, REASONCODE_ID, QUALITYGRADE_ID, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES,"
							+ " ISSUEDBYWORKORDER_ID) values (?, ?, ?, ?, ?, 1, ?)", itemID, reasonCodeID > 0 ? Long.valueOf(reasonCodeID) : null,
							issuedQualityGradeID > 0 ? Long.valueOf(issuedQualityGradeID) : null, now, now, orderID > 0 ? Long.valueOf(orderID) : null);
				}
				// Each item, taken from stock or new, fills one unit of the line.
				addFilledQuantity(lineID, 1);
				valuesToReturn.add(item);
			}
		}
		// quantity is 1 here when a primary ID was given, so the received count matches the items
		// issued.
		if (calledFromReceiveItemsFromPO && purchaseOrderLineId > 0) {
			DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) + ? where PURCHASEORDERLINE_ID = ?", quantity, purchaseOrderLineId);
		}
		if (orderID > 0) {
			// The order status is recomputed after all of its lines have changed.
			Main.getBean(obvatia.dal.garment.PDWorkOrder.class).updateWorkOrderStatus(orderID);
		}
		return valuesToReturn;
	}

	public List<obvatia.bl.applicationaccess.IPrintQueue> issueNonPoolItemDirect(int origin, Date deliveryDate, long routeID, long wearerInventoryID,
			long processBusinessUnitID, boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, int startRentFrom,
			Date startDateFullRent, Date endDateFullRent, Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated,
			boolean outscanDelivery, String idCode, int quantity, List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems,
			long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, Date missingFlagDate,
			String missingFlagRemark, obvatia.bl.product.SubstituteProduct substProduct, obvatia.bl.product.SubstituteSize substSize,
			List<obvatia.bl.garment.StockReservationPerGrade> reservations, List<UniqueItemFlag> uiFlagMissingModifications, long wearerEmploymentID,
			long customerID, long plpcID, String secondaryIDCode, long stopID, obvatia.dto.TwoNumbersDTO dtoPhaseInQty) throws ServerArchipelException {
		// a direct issue is the issue from stock of new items (none taken from unique stock, all of stock type 0)
		int count = idCode != null && !"".equals(idCode) ? 1 : Math.max(quantity, 0);
		// The dates go on as long values, and the stock type list holds one 0 per item issued.
		return Main.getBean(ScanMgr.class).issueNonPoolItemFromStock(obvatia.util.ABSDateUtils.fromDateToLong(deliveryDate), routeID, wearerInventoryID,
				processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom, obvatia.util.ABSDateUtils.fromDateToLong(startDateFullRent),
				obvatia.util.ABSDateUtils.fromDateToLong(endDateFullRent), obvatia.util.ABSDateUtils.fromDateToLong(flagStartDate), itemFreeOfCharge, itemWillBeSold, customerRelated,
				outscanDelivery, false, Collections.nCopies(count, 0), idCode, quantity, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID,
				reservations, issueAsLeaseItem, replacementPrice, putMissingFlag, obvatia.util.ABSDateUtils.fromDateToLong(missingFlagDate), missingFlagRemark, substProduct,
				substSize, false, true, uiFlagMissingModifications, wearerEmploymentID, customerID, plpcID, stopID, dtoPhaseInQty, secondaryIDCode);
	}

	/**
	 * The budget value of one garment of the customer's product line (0 when it has none); when the customer keeps wearer garment
	 * budgets, the wearer's budget of today must cover the quantity's value, else the issue is refused.
	 */
	public int validateWearerGarmentBudget(long wearerEmploymentID, long customerID, long plpcID, int quantity) throws ServerArchipelException {
		// nvl turns a missing budget value into 0, and a missing line also gives 0.
		List<Object[]> rows = DbUtils.queryRows("select nvl(WEARERGARMENTSBUDGETVALUE, 0) from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
		int value = rows.isEmpty() ? 0 : (int) Math.round(DbUtils.asDouble(rows.get(0)[0]));
		// The check runs only for a positive value and a customer that uses wearer budgets.
		// Element 2 of the wearer's actual budget for today is what is compared.
		if (value > 0 && DbUtils.queryLong(0L, "select count(*) from CUSTOMER where CUSTOMER_ID = ? and USEWEARERGARMENTSBUDGET = 'Y'", customerID) > 0) {
			Date today = new Date(System.currentTimeMillis());
			long budget = Main.getBean(obvatia.dal.garment.PDWearerEmployment.class).getWearerActualBudget(wearerEmploymentID, today, today)[2];
			// The long cast keeps value * quantity from overflowing an int. For example, a value
			// of 25 and a quantity of 4 need a budget of at least 100.
			if (budget < (long) value * quantity) {
				throw new ServerArchipelException("The garment budget of the wearer (" + budget + ") does not cover " + quantity + " x " + value,
						"The garment budget of the wearer does not cover the issue");
			}
		}
		return value;
	}

	public void updateMbyoChargeAfterDate(long workOrderID, obvatia.bl.garment.WorkOrderLine workOrderLine) throws ServerArchipelException {
		// buy-out (MBYO) charges are made and invoiced only with the merchandise buy-out module; without it there is none to update
		if (hasModule(obvatia.bl.ABSModules.MERCHANDISEBUYOUTCHARGE)) {
			throw notInThisBuild("The MBYO charge update");
		}
	}

	public List<Object> issueNonPoolItemFromStockWO(long ldeliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, long workOrderID,
			long wearerEmploymentID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID,
			int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold,
			boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock, List<Integer> typeOfStock, String idCode, int quantity,
			List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems, long codeLabelLayoutID, long nameLabelLayoutID,
			boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long lmissingFlagDate,
			String missingFlagRemark, obvatia.bl.product.SubstituteProduct substProduct, obvatia.bl.product.SubstituteSize substSize,
			List<obvatia.bl.garment.StockReservationPerGrade> reservations, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue,
			int quantDirect, long uniqueItemToBeReplacedId, List<UniqueItemFlag> uiFlagMissingModifications, int optionSelected, long pickListId,
			long pickListLineOriginId, obvatia.dto.TwoNumbersDTO dtoPhaseInQty, String secondaryIDCode, long stopID,
			boolean isWorkOrderLineLinkedToPickList) throws ServerArchipelException {
		// The last four arguments default to no purchase order line, no pick list line, reference
		// 0 and no immediate issue reference.
		return issueNonPoolItemFromStockWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID, workOrderID, wearerEmploymentID,
				processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom, lstartDateFullRent, lendDateFullRent,
				lflagStartDate, itemFreeOfCharge, itemWillBeSold, customerRelated, outscanDelivery, fromUniqueStock, typeOfStock, idCode, quantity,
				modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO, issueAsLeaseItem, replacementPrice,
				putMissingFlag, lmissingFlagDate, missingFlagRemark, substProduct, substSize, reservations, updateUniqueItemsProductSize,
				calledFromDirectIssue, quantDirect, uniqueItemToBeReplacedId, uiFlagMissingModifications, optionSelected, pickListId,
				pickListLineOriginId, dtoPhaseInQty, secondaryIDCode, stopID, isWorkOrderLineLinkedToPickList, -1L, null, 0, null);
	}

	public List<Object> issueNonPoolItemFromStockWO(long ldeliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, long workOrderID,
			long wearerEmploymentID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID,
			int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold,
			boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock, List<Integer> typeOfStock, String idCode, int quantity,
			List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems, long codeLabelLayoutID, long nameLabelLayoutID,
			boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long lmissingFlagDate,
			String missingFlagRemark, obvatia.bl.product.SubstituteProduct substProduct, obvatia.bl.product.SubstituteSize substSize,
			List<obvatia.bl.garment.StockReservationPerGrade> reservations, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue,
			int quantDirect, long uniqueItemToBeReplacedId, List<UniqueItemFlag> uiFlagMissingModifications, int optionSelected, long pickListId,
			long pickListLineOriginId, obvatia.dto.TwoNumbersDTO dtoPhaseInQty, String secondaryIDCode, long stopID,
			boolean isWorkOrderLineLinkedToPickList, long purchaseOrderLineID, obvatia.bl.garment.PickListLine pll, int reference,
			String referenceImmediateIssue) throws ServerArchipelException {
		// the work order's direct issue (from unique stock: of the scanned item), then, as in the issue from stock without a work order,
		// the issued garments leave the passive stock of the product (or substitute) that records it (a non-unique substitute's reservations
		// the direct issue takes itself); element 0 is the order's new status
		if (issueUnique && fromUniqueStock) { // the scanned item, registered as the direct issue takes it
			getUniqueItemForIssue(idCode);
		}
		List<Object> result = Main.getBean(ScanMgr.class).issueNonPoolItemDirectWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID, workOrderID,
				wearerEmploymentID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom, lstartDateFullRent,
				lendDateFullRent, lflagStartDate, itemFreeOfCharge, itemWillBeSold, customerRelated, outscanDelivery, idCode, quantity, modifications, emblems,
				codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO, issueAsLeaseItem, replacementPrice, putMissingFlag, lmissingFlagDate,
				missingFlagRemark, substProduct, substSize, reservations, fromUniqueStock, uniqueItemToBeReplacedId, uiFlagMissingModifications, optionSelected,
				pickListId, pickListLineOriginId, secondaryIDCode, stopID, dtoPhaseInQty, referenceImmediateIssue);
		// The passive stock check uses the substitute product when there is one, else the line's
		// product.
		long productID = substProduct != null ? substProduct.getProduct().getID()
				: DbUtils.queryLong(-1L, "select PRODUCT_LINK_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
		if (DbUtils.queryLong(0L, "select count(*) from PRODUCT where PRODUCT_ID = ? and RECORDPASSIVESTOCK = 'Y'", productID) > 0) {
			if (fromUniqueStock) {
				// The item is taken by its code from this session's ScanProcedures.
				releaseReservation(workOrderLineID, 1, true, takeUniqueItemFromStock(getScanProcedures().getCurrentUniqueItem(idCode)));
			} else if (substProduct == null) {
				updateNonUniqueStockNoWO(reservations, false, reasonCodeID, itemWillBeSold);
			}
		}
		return result;
	}

	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID,
			List<obvatia.bl.garment.StockReservationPerGrade> reservations, List<UniqueItemEmblem> emblems, boolean putMissingFlag, long missingFlagDate,
			String missingFlagRemark, boolean calledFromReceiveItemsFromPO, int quantityDirect, long pickListId, long pickListLineOriginId)
			throws ServerArchipelException {
		return issueSalesItem(workOrderLineID, processBusinessUnitID, idCode, quantity, ragReasonID, reservations, emblems, putMissingFlag, missingFlagDate,
				missingFlagRemark, calledFromReceiveItemsFromPO, quantityDirect, pickListId, pickListLineOriginId, -1L, null);
	}

	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID,
			List<obvatia.bl.garment.StockReservationPerGrade> reservations, List<UniqueItemEmblem> emblems, boolean putMissingFlag, long missingFlagDate,
			String missingFlagRemark, boolean calledFromReceiveItemsFromPO, int quantityDirect, long pickListId, long pickListLineOriginId,
			long purchaseOrderLineID, String referenceImmediateIssue) throws ServerArchipelException {
		int issued;
		// There are three cases in order: an ID code sells that one item; given reservations give
		// up their ordered quantities; otherwise the line's requested grade is taken from stock,
		// unless the goods come from a purchase order receipt.
		if (idCode != null && !idCode.isEmpty()) {
			// A sold item leaves the stock and the circulation (with the rag reason given) as the customer's own.
			UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(idCode);
			// The item is marked customer-owned before it is ragged.
			DbUtils.update("update UNIQUEITEM set CUSTOMEROWNED = 'Y' where UNIQUEITEM_ID = ?", uniqueItem.getID());
			getScanProcedures().ragUniqueItemFromStock(false, uniqueItem, ragReasonID > 0 ? new RagReason(ragReasonID) : null, true, false, null);
			issued = 1;
		} else if (reservations != null && !reservations.isEmpty()) {
			updateNonUniqueStockNoWO(reservations, false, -1L, true);
			issued = quantity;
		} else {
			// goods received from the purchase order are issued without passing the stock
			if (!calledFromReceiveItemsFromPO) {
				takeNonUniqueStockForLine(workOrderLineID,
						DbUtils.queryLong(-1L, "select REQUESTEDGRADE_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID), quantity);
			}
			issued = quantity;
		}
		// issued is 1 for a single item, otherwise the quantity.
		addFilledQuantity(workOrderLineID, issued);
		if (calledFromReceiveItemsFromPO && purchaseOrderLineID > 0) {
			DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) + ? where PURCHASEORDERLINE_ID = ?", issued,
					purchaseOrderLineID);
		}
		// The line id is returned whichever path was taken.
		return workOrderLineID;
	}

	public void buyOut(obvatia.util.ProxyCallbackProgressListener progress, obvatia.bl.customer.ProductListPerCustomer plpc,
			obvatia.bl.garment.WearerInventory wearerInventory) throws ServerArchipelException {
		// the lease buy-out: the wearers' garments of the customer's product line (or of the one wearer inventory) that the customer does not own
		// yet become its own, each with a merchandise buy-out of today that the customer's next invoice charges (MBYO_UNIQUE/NONUNIQUE_GARMENTS)
		Date today = Date.valueOf(LocalDate.now());
		// With a product line, the customer's non-pool items of its product, size and finishing
		// method are selected, with nvl mapping a missing method to -1 on both sides. Otherwise
		// the wearer inventory's items are selected. Either way, only items not yet customer-owned
		// are included.
		List<Object[]> items = plpc != null
				? DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.CUSTOMER_ID from UNIQUEITEM UI join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
						+ " where UI.CUSTOMER_ID = ? and UI.PRODUCT_ID = ? and UI.SIZEDEFINITION_ID = ? and nvl(UI.FINISHINGMETHOD_ID, -1) = ?"
						+ " and nvl(UI.CUSTOMEROWNED, 'N') = 'N'", plpc.getCustomerID(), DbUtils.idOf(plpc.getProduct()), DbUtils.idOf(plpc.getSizeDefinition()),
						plpc.getFinishingMethod() == null ? -1L : plpc.getFinishingMethod().getID())
				: DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.CUSTOMER_ID from UNIQUEITEM UI join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
						+ " where N.WEARERINVENTORY_ID = ? and nvl(UI.CUSTOMEROWNED, 'N') = 'N'", wearerInventory.getID());
		for (Object[] item : items) {
			// Each item gets an uninvoiced buy-out row dated today and then becomes
			// customer-owned, so a second run does not select it again.
			DbUtils.update("insert into UNIQUEITEMMBYO (UNIQUEITEMMBYO_ID, UNIQUEITEM_ID, CUSTOMER_ID, MBYODATE, INVOICED) values (?, ?, ?, ?, 'N')",
					pdScan.getTableNextID("UNIQUEITEMMBYO"), item[0], item[1], today);
			DbUtils.update("update UNIQUEITEM set CUSTOMEROWNED = 'Y' where UNIQUEITEM_ID = ?", item[0]);
		}
		// Non-unique items are handled only for a wearer inventory. The not-exists guard skips
		// those already bought out.
		if (wearerInventory != null) {
			for (Object[] item : DbUtils.queryRows("select NUI.NONUNIQUEITEM_ID, W.CUSTOMER_ID from NONUNIQUEITEM NUI, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W"
					+ " where NUI.WEARERINVENTORY_ID = ? and WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
					+ " and W.WEARER_ID = WE.WEARER_ID and not exists (select 1 from NONUNIQUEITEMMBYO M where M.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID)",
					wearerInventory.getID())) {
				DbUtils.update("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEMMBYO_ID, NONUNIQUEITEM_ID, CUSTOMER_ID, MBYODATE, INVOICED) values (?, ?, ?, ?, 'N')",
						pdScan.getTableNextID("NONUNIQUEITEMMBYO"), item[0], item[1], today);
			}
		}
	}

	public List<DeliveryScan> generateDeliveryScanForOutScanWorkOrdersInBatch(obvatia.util.ProxyCallbackProgressListener progress,
			List<UniqueItemNonPool> items, Date deliveryDate) throws ServerArchipelException {
		// each item that the work orders' outscan sent to its wearer gets a delivery scan (not on a note yet) for the delivery date
		progress.setNoOfUnitsBar(items.size());
		List<DeliveryScan> result = new ArrayList<>();
		for (UniqueItemNonPool item : items) {
			DeliveryScan ds = new DeliveryScan();
			ds.setBusinessUnit(session().getCurrentBusinessUnit());
			ds.setUniqueItemLink(new UniqueItemLink(item.getID()));
			ds.setProductLink(item.getProduct() == null ? null : new obvatia.bl.product.ProductLink(item.getProduct().getID()));
			ds.setWearerEmploymentLink(item.getWearerEmployment() == null ? null : new obvatia.bl.garment.WearerEmploymentLink(item.getWearerEmployment().getID()));
			ds.setPlannedDeliveryDate(deliveryDate);
			// The id from create is set on the object, so the caller gets stored scans.
			ds.setID(Main.getBean(obvatia.dal.scan.PDDeliveryScan.class).create(ds));
			result.add(ds);
			progress.incrementBar();
		}
		return result;
	}

	public void undoRagResidualValueHistory(UniqueItem uniqueItem, obvatia.bl.customer.ProductListPerCustomer plpc, RaggedItem raggedItem, int origin,
			obvatia.dto.ResidualValueAmtPerc residualValue, int weeks, double resValueCharged) throws ServerArchipelException {
		// residual values are kept in a history only with the residual value history module; without it there is none to undo
		if (hasModule(obvatia.bl.ABSModules.RESIDUALVALUEHISTORY)) {
			throw notInThisBuild("The undo of the rag's residual value history");
		}
	}

	public boolean moveUniqueItems(obvatia.callback.CallbackObject progress, List<Long> uniqueItems, long sourceWearerInventoryID, long destCustomerID,
			long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseDestMaxInventory, boolean decreaseSourceMaxInventory,
			boolean makeSourceInventoryInactive, boolean makeCustomerOwned, long reasonCodeID, long flagID,
			List<obvatia.bl.garment.WorkOrderLine> pendingWorkorders) throws ServerArchipelException {
		obvatia.util.ProxyCallbackProgressListener progressListener = new obvatia.util.ProxyCallbackProgressListener(progress);
		progressListener.setNoOfUnitsBar(uniqueItems.size());
		// The source's product and size also define the destination inventory that is found or
		// created.
		List<Object[]> source = DbUtils.queryRows("select PRODUCT_ID, SIZEDEFINITION_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?", sourceWearerInventoryID);
		// With no source inventory or no items, nothing is moved and false is returned.
		if (source.isEmpty() || uniqueItems.isEmpty()) {
			return false;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long sysUserID = session().getSysUserProfile().getID();
		// the destination inventory: the one given, else the employment's of the product, size and finishing method (made when missing)
		long destInventoryID = destWearerInventoryID > 0 ? destWearerInventoryID
				: DbUtils.queryLong(-1L, "select min(WEARERINVENTORY_ID) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
						+ " and nvl(FINISHINGMETHOD_ID, -1) = ? and (DATEINACTIVE is null or DATEINACTIVE > current_date)", destEmploymentID, source.get(0)[0], source.get(0)[1],
						destFinMethodID > 0 ? destFinMethodID : -1L);
		if (destInventoryID <= 0) {
			// A new destination inventory starts with maximum and circulation at 0 and stays
			// active from today to the maximum date; its counts are raised after the move below.
			destInventoryID = pdScan.getTableNextID("WEARERINVENTORY");
			DbUtils.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
					+ " CIRCINVENTORY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?)", destInventoryID, destEmploymentID,
					source.get(0)[0], source.get(0)[1], destFinMethodID > 0 ? destFinMethodID : null, Date.valueOf(LocalDate.now()),
					obvatia.util.ABSDateUtils.getABSMaxDate(), sysUserID, now);
		}
		// Every id in the list counts as moved for the inventory totals.
		int moved = uniqueItems.size();
		for (Long uniqueItemID : uniqueItems) {
			DbUtils.update("update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
					destInventoryID, destEmploymentID, sysUserID, now, uniqueItemID);
			// nvl(?, FINISHINGMETHOD_ID) keeps the finishing method when none is given.
			// CUSTOMEROWNED is only ever set to 'Y' here, never cleared.
			DbUtils.update("update UNIQUEITEM set CUSTOMER_ID = ?, FINISHINGMETHOD_ID = nvl(?, FINISHINGMETHOD_ID), CUSTOMEROWNED = case when ? = 'Y' then 'Y'"
					+ " else CUSTOMEROWNED end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", destCustomerID, destFinMethodID > 0 ? destFinMethodID : null,
					makeCustomerOwned ? "Y" : "N", sysUserID, now, uniqueItemID);
			// The flag is added only where it is missing.
			if (flagID > 0 && !Main.getBean(obvatia.dal.scan.PDUniqueItemFlag.class).existsFlagForUniqueItem(flagID, uniqueItemID)) {
				UniqueItemFlag flag = new UniqueItemFlag(new obvatia.bl.garment.Flag(flagID), Date.valueOf(LocalDate.now()), null);
				flag.setUniqueItemID(uniqueItemID);
				Main.getBean(obvatia.dal.scan.PDUniqueItemFlag.class).create(flag);
			}
			progressListener.incrementBar();
		}
		// the items leave the source inventory's circulation for the destination's, with their maximum when asked
		DbUtils.update("update WEARERINVENTORY set CIRCINVENTORY = greatest(nvl(CIRCINVENTORY, 0) - ?, 0), MAXINVENTORY = case when ? = 'Y' then"
				+ " greatest(nvl(MAXINVENTORY, 0) - ?, 0) else MAXINVENTORY end, DATEINACTIVE = case when ? = 'Y' then current_date else DATEINACTIVE end,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", moved, decreaseSourceMaxInventory ? "Y" : "N", moved,
				makeSourceInventoryInactive ? "Y" : "N", sysUserID, now, sourceWearerInventoryID);
		// The destination gains what the source lost. For example, moving 3 items from a source
		// with circulation 5 leaves 2 there and adds 3 at the destination, and the same happens to
		// the maximums when asked.
		DbUtils.update("update WEARERINVENTORY set CIRCINVENTORY = nvl(CIRCINVENTORY, 0) + ?, MAXINVENTORY = case when ? = 'Y' then nvl(MAXINVENTORY, 0) + ?"
				+ " else MAXINVENTORY end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", moved, increaseDestMaxInventory ? "Y" : "N", moved,
				sysUserID, now, destInventoryID);
		// the moved items fill the destination's pending work order lines of the product (in their order)
		int left = moved;
		for (obvatia.bl.garment.WorkOrderLine wol : pendingWorkorders == null ? new ArrayList<obvatia.bl.garment.WorkOrderLine>() : pendingWorkorders) {
			// The open quantity is ordered minus filled minus cancelled; for example, 10 ordered,
			// 6 filled and 1 cancelled leave 3.
			long open = DbUtils.queryLong(0L, "select nvl(QUANTITYORDERED, 0) - nvl(QUANTITYFILLED, 0) - nvl(QUANTITYCANCELLED, 0) from WORKORDERLINE where WORKORDERLINE_ID = ?",
					wol.getID());
			// Lines are filled in list order until the moved count runs out, and a line with
			// nothing open is skipped.
			int filled = (int) Math.min(open, left);
			if (filled > 0) {
				addFilledQuantity(wol.getID(), filled);
				left -= filled;
			}
		}
		return true;
	}

	/**
	 * The items scanned for a push order leave the stock room and go with its stock transfer; each fills the order's line of its product and size.
	 * When the order is complete, its open quantities are cancelled and its status follows its lines.
	 */
	public void issuePushOrderProcessing(List<UniqueItem> scannedItems, obvatia.bl.garment.WorkOrder workOrder,
			obvatia.bl.garment.StockTransferHeader stockTransferHeader, boolean complete) throws ServerArchipelException {
		for (UniqueItem item : scannedItems) {
			takeUniqueItemFromStock(item);
			// Each row's id is drawn from the sequence by a separate select before the insert.
			DbUtils.update("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, UNIQUEITEM_ID) values (?, ?, ?)",
					DbUtils.queryLong(-1, "select SEQ_STOCKTRANSFERUNIQUEITEM.nextval from DUAL"), stockTransferHeader.getID(), item.getID());
			// min() takes the first line of the item's product and size. An item without a
			// matching line fills nothing.
			long lineID = DbUtils.queryLong(-1L, "select min(WOL.WORKORDERLINE_ID) from WORKORDERLINE WOL, UNIQUEITEM UI where WOL.WORKORDER_ID = ?"
					+ " and UI.UNIQUEITEM_ID = ? and WOL.PRODUCT_LINK_ID = UI.PRODUCT_ID and WOL.SIZEDEFINITION_LINK_ID = UI.SIZEDEFINITION_ID", workOrder.getID(), item.getID());
			if (lineID > 0) {
				addFilledQuantity(lineID, 1);
			}
		}
		if (complete) {
			// Completing the order cancels whatever is still unfilled on each of its lines, and
			// never a negative amount.
			DbUtils.update("update WORKORDERLINE set QUANTITYCANCELLED = greatest(nvl(QUANTITYORDERED, 0) - nvl(QUANTITYFILLED, 0), 0) where WORKORDER_ID = ?",
					workOrder.getID());
		}
		Main.getBean(obvatia.dal.garment.PDWorkOrder.class).updateWorkOrderStatus(workOrder.getID());
	}

	public List<obvatia.dto.scan.DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters,
			obvatia.callback.CallbackObject progress) throws ServerArchipelException {
		throw notInThisBuild("The missing items report");
	}

	/**
	 * The ID code check of receive in stock when ID codes are unique per business unit: an item of the business unit
	 * (or one already in the stock room) with the ID code refuses it; items of other business units do not count.
	 */
	public void validateIDCodeForReceiveItemsInStock(long stockRoomID, long businessUnitID, String primaryID,
			MultiReadDirectIssuePoolBatchContents batchContents, List<UniqueItem> uniqueItems) throws ServerArchipelException {
		for (UniqueItem ui : uniqueItems) {
			// && binds tighter than ||, so an item of this unit refuses at once. Otherwise an item
			// already at a location of the stock room refuses. The first refusal sets the message
			// key and ends the check.
			if (ui.getBusinessUnit() != null && ui.getBusinessUnit().getID() == businessUnitID || DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFIXEDINFO F, STOCKROOMLOCATION L"
					+ " where F.UNIQUEITEM_ID = ? and L.STOCKROOMLOCATION_ID = F.STOCKROOMLOCATION_ID and L.STOCKROOM_ID = ?", ui.getID(), stockRoomID) > 0) {
				batchContents.setValidatedOK(false);
				batchContents.setErrorMessage("msgIDCodeAlreadyExists");
				return;
			}
		}
	}

	/** The item the route returned goes back to stock, and the route transaction counts one more item processed (NUMBERVALUE3). */
	public void toStockFromRouteReturns(UniqueItemNonPool uniqueItem, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException {
		ReturnToStockUIPO uipo = new ReturnToStockUIPO();
		uipo.setUniqueItem(uniqueItem);
		// This session's ScanProcedures does the return with 2 as its second argument. The route
		// count rises afterwards, and only for a positive route transaction id.
		getScanProcedures().returnToStockUniqueItem(uipo, 2);
		if (routeTransactionID > 0) {
			DbUtils.update("update ROUTETRANSACTION set NUMBERVALUE3 = nvl(NUMBERVALUE3, 0) + 1 where ROUTETRANSACTION_ID = ?", routeTransactionID);
		}
	}

	public void swapSortingRulePriority(obvatia.bl.scan.tubsorting.SortingRule source, obvatia.bl.scan.tubsorting.SortingRule destination)
			throws ServerArchipelException {
		// a rule's priority is its place in the plant's order of rules (SortingTubCalculator tries them by ID): the two rules trade their
		// components and their tubs, so that each rule's sorting moves to the other's place
		for (String table : new String[] { "SORTINGRULECOMPONENT", "SORTTUB" }) {
			// One statement swaps the owners, so no interim rule id is needed. For example, with
			// source 5 and destination 8, rows of 5 get 8 and rows of 8 get 5.
			DbUtils.update("update " + table + " set SORTINGRULE_ID = case when SORTINGRULE_ID = ? then ? else ? end where SORTINGRULE_ID in (?, ?)",
					source.getID(), destination.getID(), source.getID(), source.getID(), destination.getID());
		}
	}

	public List<obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID)
			throws ServerArchipelException {
		throw notInThisBuild("The sort tub contents");
	}

	public void processReleaseSortTubWithSterilizationDate(List<obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO> contents, long sortTubID,
			String remark, long machineCompartmentID, long washingProcessID) throws ServerArchipelException {
		throw notInThisBuild("The sort tub release");
	}

	public void updateStockTranferObjectsIssuePO(boolean forUnique, boolean isGenerate, String uiPrimaryID, long productID, long sizeID, long qualityGradeID,
			long customerID, int quantity, long purchaseOrderHeaderID) throws ServerArchipelException {
		// what is issued for an internal purchase order travels to the ordering stock room with the order's open stock transfer (made when
		// missing, under the order's number); a unique item is registered on it
		List<Object[]> po = DbUtils.queryRows("select PURCHASEORDERNUMBER, STOCKROOM_ID from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?", purchaseOrderHeaderID);
		// When no order has the id, nothing happens.
		if (po.isEmpty()) {
			return;
		}
		// An open transfer has status 0 or null and is matched by the order number as reference
		// and by the ordering stock room.
		String openTransfer = "select min(STOCKTRANSFERHEADER_ID) from STOCKTRANSFERHEADER where REFERENCENUMBER = ? and TOSTOCKROOM_ID = ? and nvl(STATUS, 0) = 0";
		long headerID = DbUtils.queryLong(-1L, openTransfer, po.get(0)[0], po.get(0)[1]);
		if (headerID <= 0) {
			DbUtils.update("insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, REFERENCENUMBER, TOSTOCKROOM_ID, STATUS, TRANSFERDATE)"
					+ " values (SEQ_STOCKTRANSFERHEADER.nextval, ?, ?, 0, ?)", po.get(0)[0], po.get(0)[1], new Timestamp(System.currentTimeMillis()));
			headerID = DbUtils.queryLong(-1L, openTransfer, po.get(0)[0], po.get(0)[1]);
		}
		// The unique item is found by primary ID across all units, lowest id first. A non-unique
		// issue only makes sure the header exists.
		long uniqueItemID = forUnique && uiPrimaryID != null ? DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where PRIMARYID = ?", uiPrimaryID) : -1L;
		if (uniqueItemID > 0) {
			DbUtils.update("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, UNIQUEITEM_ID) values"
					+ " (SEQ_STOCKTRANSFERUNIQUEITEM.nextval, ?, ?)", headerID, uniqueItemID);
		}
	}

	/** The single-read scan of a bundle for a packing note: the bundle must be the packing note customer's (when it has a customer). */
	public obvatia.rest.client.dtos.SingleReadUniqueBundleDTO buildSingleReadUniqueBundle(UniqueBundle uniqueBundle, long packingNoteCustomerID)
			throws ServerArchipelException {
		// The scan is refused only when both sides have a customer and they differ. A bundle
		// without a customer, or a note customer of 0 or below, passes.
		if (packingNoteCustomerID > 0 && uniqueBundle.getCustomer() != null && uniqueBundle.getCustomer().getID() != packingNoteCustomerID) {
			throw new ServerArchipelException("Bundle " + uniqueBundle.getPrimaryID() + " belongs to another customer",
					"Bundle " + uniqueBundle.getPrimaryID() + " belongs to another customer");
		}
		return new obvatia.rest.client.dtos.SingleReadUniqueBundleDTO();
	}
}
