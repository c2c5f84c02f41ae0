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

	private static Session session() {
		return ServerSessionMgr.getCurrentSession();
	}

	/** The scan procedures of each session, kept while the session lives. */
	private final Map<Session, ScanProcedures> scanProceduresPerSession = Collections.synchronizedMap(new WeakHashMap<>());

	/** The scan procedures of the current session (its scan state), created and initialised on first use. */
	public ScanProcedures getScanProcedures() throws ServerArchipelException {
		return scanProceduresPerSession.computeIfAbsent(session(), s -> {
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			return scanProcedures;
		});
	}

	/**
	 * The next free ID code of the package type (4 bundles, 3 containers, else unique items) in the range
	 * of the current business unit's generating configuration, zero-padded to its length.
	 */
	public String generateIdCode(int packageType) throws ServerArchipelException {
		return nextIdCodes(pdUniqueIdConfiguration.getGenerateConfiguration(packageType), packageType, 1).get(0);
	}

	/** As generateIdCode, in the range of the given business unit's configuration. */
	public String generateIdCodeBU(int packageType, long businessUnitID, String businessUnitCode) throws ServerArchipelException {
		return nextIdCodes(pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID), packageType, 1).get(0);
	}

	/** The next free container ID code (package type 3). */
	public String generateContainerIdCode(int packageType) throws ServerArchipelException {
		return generateIdCode(packageType);
	}

	/** The next free container ID codes, one after the other. */
	public List<String> generateContainerIdCodeArray(int packageType, int numberOfContainers) throws ServerArchipelException {
		return nextIdCodes(pdUniqueIdConfiguration.getGenerateConfiguration(packageType), packageType, numberOfContainers);
	}

	/** The next count free numbers of the configuration's range, above the highest code in use of that length. */
	private List<String> nextIdCodes(UniqueIdConfiguration configuration, int packageType, int count) throws ServerArchipelException {
		if (configuration == null) {
			throw new ServerArchipelException("No ID code configuration generates codes for package type " + packageType);
		}
		pdUniqueIdConfiguration.load(configuration);
		String table = packageType == 4 ? "UNIQUEBUNDLE" : packageType == 3 ? "CONTAINER" : "UNIQUEITEM";
		long next = Math.max(configuration.getMinimumRange(),
				DbUtils.queryLong(configuration.getMinimumRange() - 1, "select max(N) from (select case when regexp_like(PRIMARYID, '^[0-9]+$') then cast(PRIMARYID as NUMBER(19)) end N from "
						+ table + " where length(PRIMARYID) = ?) where N between ? and ?", configuration.getLength(), configuration.getMinimumRange(), configuration.getMaximumRange()) + 1);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < count; i++, next++) {
			if (configuration.getMaximumRange() > 0 && next > configuration.getMaximumRange()) {
				throw new ServerArchipelException("The ID code range of package type " + packageType + " is used up");
			}
			StringBuilder code = new StringBuilder(String.valueOf(next));
			while (code.length() < configuration.getLength()) {
				code.insert(0, '0');
			}
			codes.add(code.toString());
		}
		return codes;
	}

	/** The next garment sequence number of the wearer inventory (1 for its first item). */
	public int getNextSequenceWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select max(GARMENTSEQUENCENUMBER) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?", wearerInventoryID) + 1;
	}

	/** The next clean-room batch number of the current business unit (sequence SEQ_CLEANROOMBATCHNR_<business unit code>). */
	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		return pdScan.getSequenceNextVal("SEQ_CLEANROOMBATCHNR_" + session().getCurrentBusinessUnit().getCode());
	}

	/**
	 * Whether an item has the ID code (primary or secondary): in the business unit, or in any one when
	 * considerOverAllDBSetting is true and the database setting makes ID codes unique over all.
	 */
	public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
		if (considerOverAllDBSetting && Main.getBean(DatabaseSettingsCache.class).isDatabaseSettingsOverAllUniqueGarmentID()) {
			return pdUniqueItem.getUniqueItemID(idCode) > 0;
		}
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where BUSINESSUNIT_ID = ? and (PRIMARYID = ?"
				+ " or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))", businessUnitID, idCode, idCode) > 0;
	}

	/** Records a scan of the item with the transaction type (17: image capture) at the current workstation. */
	public Scan createScanForImageCapture(long uniqueItemID, long transactionTypeID) throws ServerArchipelException {
		UniqueItem ui = Main.getBean(UniqueItemLoadService.class).getUniqueItem(uniqueItemID, false, false);
		Scan scan = new Scan();
		scan.setPrimaryID(ui.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
		scan.setBusinessUnit(session().getCurrentBusinessUnit());
		scan.setScanStation(session().getWorkstationCode());
		scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		scan.setStay(ui.getStay());
		scan.setPrevStay(ui.getPrevStay());
		scan.setTransactionType(new TransactionType(transactionTypeID));
		pdScan.create(scan);
		return scan;
	}

	/** Registers the container as scanned in with the transaction type and stores its new tare weight. */
	public void processContainerInScan(long transactionTypeID, double tareWeight, Container container) throws ServerArchipelException {
		container.setTareWeight(tareWeight);
		pdContainer.store(container);
		createContainerScan(container, transactionTypeID);
	}

	/** Registers a checkpoint scan (transaction type 513) of the container. */
	public void processContainerCheckpointScan(Container container) throws ServerArchipelException {
		createContainerScan(container, 513L);
	}

	/** Registers the disinfection (transaction type 514) of the container. */
	public void processContainerDisinfection(Container container) throws ServerArchipelException {
		createContainerScan(container, 514L);
	}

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
		for (RepairHistory rh : repairHistories) {
			rh.setStatus(1);
			if (rh.getID() > 0) {
				pdRepairHistory.store(rh);
			} else {
				pdRepairHistory.create(rh);
			}
		}
	}

	/** Creates the bundle: a generated ID code (package type 4) when it has none, the current business unit and today. */
	public UniqueBundle createUniqueBundle(UniqueBundle uniqueBundle) throws ServerArchipelException {
		if (uniqueBundle.getPrimaryID() == null || uniqueBundle.getPrimaryID().isEmpty()) {
			uniqueBundle.setPrimaryID(generateIdCode(4));
		}
		if (uniqueBundle.getBusinessUnit() == null) {
			uniqueBundle.setBusinessUnit(session().getCurrentBusinessUnit());
		}
		uniqueBundle.setCreationDate(Date.valueOf(LocalDate.now()));
		pdUniqueBundle.create(uniqueBundle);
		return uniqueBundle;
	}

	/** Creates the number of bundles like the given one, each with its own generated ID code. */
	public List<UniqueBundle> createUniqueBundles(UniqueBundle template, int numberOfBundles) throws ServerArchipelException {
		List<UniqueBundle> bundles = new ArrayList<>();
		for (int i = 0; i < numberOfBundles; i++) {
			UniqueBundle bundle = (UniqueBundle) template.makeCopy();
			bundle.setID(0);
			bundle.setPrimaryID(null);
			bundles.add(createUniqueBundle(bundle));
		}
		return bundles;
	}

	/** Moves the item into the stock room stay with the stock room status. */
	public void processStockroomActionForUniqueItem(long uniqueItemID, long stayStockroomID, long statusStockroomID) throws ServerArchipelException {
		pdUniqueItem.updateStayStatus(uniqueItemID, stayStockroomID, false);
		pdUniqueItem.updateStatusTo(uniqueItemID, statusStockroomID);
	}

	/** The screen template of the dialog for the current user, or else for the user's group; null when neither has one. */
	public ScreenTemplate getScreenComponentsForDialogCode(String dialogCode) throws ServerArchipelException {
		long dialogID = DbUtils.queryLong(-1L, "select DIALOG_ID from DIALOGS where CODE = ?", dialogCode);
		ScreenTemplate template = pdScreenTemplate.getScreenComponentsForSystemUserByDialogCode(session().getSysUserProfile().getID(), dialogID);
		if (template == null && session().getSysUserProfile().getUserGroup() != null) {
			template = pdScreenTemplate.getScreenComponentsForUserGroupByDialogCode(session().getSysUserProfile().getUserGroup().getID(), dialogID);
		}
		return template;
	}

	/** The number of the wearer inventory's items per kind of flag: with a decrease or with a replacement flag. */
	public Map<DTOItemWithFlag.ItemFlagType, Integer> countItemsWithFlags(long wearerInventoryID) throws ServerArchipelException {
		Map<DTOItemWithFlag.ItemFlagType, Integer> counts = new EnumMap<>(DTOItemWithFlag.ItemFlagType.class);
		counts.put(DTOItemWithFlag.ItemFlagType.DECREASE, countFlagged(wearerInventoryID, 7));
		counts.put(DTOItemWithFlag.ItemFlagType.REPLACEMENT, countFlagged(wearerInventoryID, 4));
		return counts;
	}

	/** The wearer inventory's items that carry the flag of the automatic flag event (4 replacement, 7 decrease). */
	private int countFlagged(long wearerInventoryID, int automaticFlagEvent) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF where UINP.WEARERINVENTORY_ID = ?"
				+ " and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UIF.FLAG_ID = AF.FLAG_ID and AF.EVENT = ?", wearerInventoryID, automaticFlagEvent);
	}

	/**
	 * Adds the items of the ID code to the multi-read batch: the item itself, or all items of the
	 * (non-virtual) bundle with that code; false when the code is unknown.
	 */
	public boolean createMultiReadScanBatchContentsForNonVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode, String containerPrimaryID)
			throws ServerArchipelException {
		List<Long> itemIDs = DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where CURRENTUNIQUEBUNDLE_ID = (select UNIQUEBUNDLE_ID from UNIQUEBUNDLE where PRIMARYID = ?)", idCode);
		if (itemIDs.isEmpty()) {
			long itemID = pdUniqueItem.getUniqueItemID(idCode);
			if (itemID > 0) {
				itemIDs = List.of(itemID);
			}
		}
		for (Long itemID : itemIDs) {
			DbUtils.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, CONTAINERPRIMARYID)"
					+ " values (?, ?, ?, ?, ?, ?)", pdScan.getTableNextID("MULTIREADSCANBATCHCONTENTS"), multiReadScanBatchID, subBatchNumber, idCode, itemID, containerPrimaryID);
		}
		return !itemIDs.isEmpty();
	}

	/** Adds the container with the ID code to the multi-read batch; false when no container has that code. */
	public boolean createMultiReadScanBatchContentKnt(long multiReadScanBatchID, int subBatchNumber, String idCode) {
		try {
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
		Date deliveryDate = new Date(plannedDeliveryDate.getTime());
		if (batchJobContent.getID() <= 0) {
			batchJobContent.setID(0);
			batchJobContent.setBatchJob(session().getCurrentBatchJob());
			batchJobContent.setDepartment(new Department(departmentID));
			batchJobContent.setPlannedDeliveryDate(deliveryDate);
		}
		batchJobContent.setStatus(new Status(2));
		if (batchJobContent.getID() > 0) {
			pdBatchJobContent.store(batchJobContent);
		} else {
			pdBatchJobContent.create(batchJobContent);
		}
		long cplID = DbUtils.queryLong(-1L, "select min(CUSTOMERPROCESSLIST_ID) from CUSTOMERPROCESSLIST where DEPARTMENT_ID = ? and PLANNEDDELIVERYDATE = ?", departmentID, deliveryDate);
		CustomerProcessList cpl = new CustomerProcessList(cplID);
		if (cplID < 0) {
			cpl.setDepartment(new Department(departmentID));
			cpl.setPlannedDeliveryDate(deliveryDate);
			pdCustomerProcessList.create(cpl);
		}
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
		if (!(found instanceof UniqueItem)) {
			return duplicates;
		}
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? and BUSINESSUNIT_ID = ? order by IDCODESEQUENCENUMBER, UNIQUEITEM_ID",
				idCode, session().getCurrentBusinessUnit().getID())) {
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
		return DbUtils.queryLong(-1L, "select min(LABELPRINTER_ID) from LABELPRINTERCONFIG where LABELLAYOUT_ID = ? and WORKSTATION_ID = ?", labelLayoutID,
				session().getWorkstationID());
	}

	/** The unique item with the id, loaded with its non-pool and fixed info. */
	public PersistentObject getUniqueItemOnTrans(long uniqueItemID) throws ServerArchipelException {
		return Main.getBean(UniqueItemLoadService.class).getUniqueItem(uniqueItemID);
	}

	/**
	 * The item with the ID code (primary or secondary): of the current business unit unless ID codes are unique over all data
	 * (or isAmm, the check over all units); loaded with its details when loadAll. An unknown code that was ragged gives the
	 * ragged item of the business unit; null when the code is not known at all.
	 */
	public PersistentObject getUniqueItem(String idCode, boolean isAmm, boolean internalBU, boolean loadAll, boolean checkRagged, boolean forBatchJobAndInternalCalc)
			throws ServerArchipelException {
		boolean overall = isAmm || Main.getBean(DatabaseSettingsCache.class).isDatabaseSettingsOverAllUniqueGarmentID();
		long itemID = pdUniqueItem.getUniqueItemID(idCode, !overall);
		if (itemID > 0) {
			return Main.getBean(UniqueItemLoadService.class).getUniqueItem(itemID, loadAll, loadAll);
		}
		return checkRagged ? Main.getBean(obvatia.dal.scan.PDRaggedItem.class).getRaggedItem(idCode, session().getCurrentBusinessUnit().getID()) : null;
	}

	public PersistentObject getUniqueItem(String idCode, boolean isAmm, boolean internalBU, boolean loadAll) throws ServerArchipelException {
		return getUniqueItem(idCode, isAmm, internalBU, loadAll, true, false);
	}

	/** The item with the ID code for a treatment scan. */
	public PersistentObject getUniqueItemForTS(String idCode, boolean loadAll, boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		return getUniqueItem(idCode, false, false, loadAll, true, forBatchJobAndInternalCalc);
	}

	/** The item with the ID code for an issue (no ragged items). */
	public PersistentObject getUniqueItemForIssue(String idCode) throws ServerArchipelException {
		return getUniqueItem(idCode, false, false, true, false, false);
	}

	/** The item with the ID code for the unique item form, with the other items of the business unit that share its primary ID code. */
	public obvatia.dto.scan.DTOUniqueItemDuplicateIDs getUniqueItemForUniqueItemForm(String idCode, boolean isAmm) throws ServerArchipelException {
		obvatia.dto.scan.DTOUniqueItemDuplicateIDs dto = new obvatia.dto.scan.DTOUniqueItemDuplicateIDs();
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
		List<Object[]> rows = DbUtils.queryRows("select BU.CODE, BU.DESCRIPTION from UNIQUEITEM UI, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID and UI.UNIQUEITEM_ID = ?",
				pdUniqueItem.getUniqueItemID(idCode));
		return rows.isEmpty() ? null : rows.get(0)[0] + " - " + rows.get(0)[1];
	}

	/** The distribution point of the item with the ID code (primary or secondary), null when it has none. */
	public obvatia.bl.customer.DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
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
		return Main.getBean(obvatia.dal.customer.PDProductListPerCustomer.class).getProductListPerCustomer(new java.util.Date(date > 0 ? date : System.currentTimeMillis()),
				customerID, productID, sizeID, finishingMethodID);
	}

	public obvatia.bl.customer.ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {
		return getProductListPerCustomerForCPL(customerID, productID, sizeID, finishingMethodID, date);
	}

	/** The billing method of the product line (PRODUCTLISTPERCUSTOMER.BILLINGMETHOD), 0 when it has none. */
	public int getBillingMethod(long plpcID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select BILLINGMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
	}

	/** The stock room with the highest priority for the current business unit. */
	public obvatia.bl.garment.StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
		return Main.getBean(obvatia.dal.garment.PDStockRoom.class).getStockRoomWithHighestPriorityForBusinessUnit(session().getCurrentBusinessUnit().getID());
	}

	/** Gives the item the chip (UHF) code. */
	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String chipCode) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set UHFCODE = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", chipCode, new Timestamp(System.currentTimeMillis()), uniqueItem.getID());
	}

	/** The automatic flags that put the flag no longer put one. */
	public void unlinkFlagIDFromAutomaticFlags(long flagID) throws ServerArchipelException {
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
		if (create && pd.loadProductsForOutscanBulkByRoute(routeControlID).isEmpty()) {
			for (Object[] r : DbUtils.queryRows("select S.STOPNUMBER, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, PLPC.CUSTOMER_ID, sum(SDL.AMOUNT)"
					+ " from STOP S, DISTRIBUTIONPOINT DP, STANDARDDELIVERY SD, STANDARDDELIVERYLINE SDL, PRODUCTLISTPERCUSTOMER PLPC where S.ROUTECONTROL_ID = ?"
					+ " and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID and SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID"
					+ " and PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > current_date)"
					+ " group by S.STOPNUMBER, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, PLPC.CUSTOMER_ID order by 1", routeControlID)) {
				obvatia.bl.scan.ActiveStockDelivery asd = new obvatia.bl.scan.ActiveStockDelivery();
				asd.setRouteControl(new obvatia.bl.billing.RouteControl(routeControlID));
				asd.setBusinessUnit(session().getCurrentBusinessUnit());
				asd.setStopNumber((int) DbUtils.asLong(r[0]));
				asd.setProduct(new obvatia.bl.product.Product(DbUtils.asLong(r[1])));
				asd.setSizeDefinition(r[2] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(r[2])));
				asd.setFinishingMethod(r[3] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(r[3])));
				asd.setRelatedCustomer(r[4] == null ? null : new obvatia.bl.customer.Customer(DbUtils.asLong(r[4])));
				asd.setQuantityRequested((int) DbUtils.asLong(r[5]));
				asd.setDeliverFrom(1);
				pd.create(asd);
			}
		}
		return pd.loadProductsForOutscanBulkByRoute(routeControlID);
	}

	/** A new ID code of the package type in the range of the business unit with the code (the current one when the code is not known). */
	public String generateIdCode(int packageType, String businessUnitCode) throws ServerArchipelException {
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
		long id = DbUtils.queryLong(-1L, "select max(TS.TREATMENTSCAN_ID) from TREATMENTSCAN TS, SCAN S, CLEANROOMBATCHCONTENT C, CLEANROOMBATCH B where S.SCAN_ID = TS.SCAN_ID"
				+ " and C.UNIQUEITEM_ID = S.UNIQUEITEM_LINK_ID and C.CLEANROOMBATCH_ID = ? and B.CLEANROOMBATCH_ID = C.CLEANROOMBATCH_ID and TS.TREATMENTTYPE_ID = B.TREATMENTTYPE_ID",
				batch.getID());
		return id > 0 ? Main.getBean(obvatia.dal.scan.PDTreatmentScan.class).getTreatmentScan(id) : null;
	}

	/** The ID code as stored as primary ID: the primary ID of the item that has the code as primary or secondary ID, else the code itself. */
	public String getPrimaryIDForCode(String idCode, int purchaseOrderType, boolean poolUniqueItem) throws ServerArchipelException {
		String primaryID = pdUniqueItem.getPrimaryOrSecondaryID(pdUniqueItem.getUniqueItemID(idCode), false);
		return primaryID != null ? primaryID : idCode;
	}

	/** The work order of the stock transfer (push order) that the item is on: the given one when workOrderID > 0; null when the item is on none. */
	public obvatia.bl.garment.WorkOrder checkPushOrder(long uniqueItemID, long workOrderID) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1L, "select max(STH.WORKORDER_ID) from STOCKTRANSFERHEADER STH, STOCKTRANSFERUNIQUEITEM STUI where STUI.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID"
				+ " and STUI.UNIQUEITEM_ID = ? and (? <= 0 or STH.WORKORDER_ID = ?)", uniqueItemID, workOrderID, workOrderID);
		return id > 0 ? new obvatia.bl.garment.WorkOrder(id) : null;
	}

	/** Whether the item with the ID code is on the stock transfer. */
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderID, String idCode, boolean accepted) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERHEADER_ID = ? and UNIQUEITEM_ID = ?", stockTransferHeaderID,
				pdUniqueItem.getUniqueItemID(idCode)) > 0;
	}

	/** The work order lines of the criteria. */
	public List<obvatia.bl.garment.WorkOrderLine> getAllWorkOrderLineForIssueSDO(obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
		return Main.getBean(obvatia.dal.garment.PDWorkOrderLine.class).getCollection(sc);
	}

	/** The contents of the ragged OR pack go to the new pack. */
	public void transferUniqueORPackRagContentToUniqueContent(long raggedPackID, long newPackID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = ? where CURRENTUNIQUEBUNDLE_ID = ?", newPackID, raggedPackID);
	}

	/** The item's cleanroom batch content rows now name the ragged item that it became. */
	public void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, RaggedItem raggedItem) throws ServerArchipelException {
		DbUtils.update("update CLEANROOMBATCHCONTENT set UNIQUEITEM_ID = ? where UNIQUEITEM_ID = ?", raggedItem.getID(), uniqueItemID);
	}

	/** The packing notes that share the parent (bulk) packing note of the packing note with the number. */
	public List<obvatia.bl.delivery.PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long childNoteNumber) throws ServerArchipelException {
		List<obvatia.bl.delivery.PackingNote> result = new ArrayList<>();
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
		DbUtils.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID) values (?, ?, ?, ?, ?)",
				pdScan.getTableNextID("MULTIREADSCANBATCHCONTENTS"), multiReadScanBatchID, subBatchNumber, idCode, itemID);
		return true;
	}

	/** Runs the stack check of the batch again after a packing note error, with the confirmed stack size; the check's result. */
	public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int confirmedStackSize, long packingNoteID) throws ServerArchipelException {
		return (int) Main.getBean(obvatia.dal.scan.PDMultiReadScanBatch.class).doStackCheckProcessing(multiReadScanBatchID, confirmedStackSize, 0);
	}

	/** Puts the flag (with the free text, from today) on the pool items of a fabric charge, or takes it off them. */
	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException {
		obvatia.dal.scan.PDUniqueItemFlag pdFlag = Main.getBean(obvatia.dal.scan.PDUniqueItemFlag.class);
		for (UniqueItemPool ui : uniqueItems) {
			if (!putFlag) {
				pdFlag.removeUniqueItemFlagForFlag(ui.getID(), flagID);
			} else if (!pdFlag.existsFlagForUniqueItem(flagID, ui.getID())) {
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
			if (!pdFlag.existsFlagForUniqueItem(flag.getID(), ui.getID())) {
				UniqueItemFlag uif = new UniqueItemFlag(flag, Date.valueOf(LocalDate.now()), freeText);
				uif.setUniqueItemID(ui.getID());
				pdFlag.create(uif);
			}
		}
	}

	/** The emblem comes off the item: it is marked detached (returned to stock unless the item is ragged) with the rag reason's return reason kept. */
	public void detachUniqueEmblem(UniqueItem uniqueItem, UniqueItemEmblem emblem, RagReason ragReason) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMEMBLEM set DETACH = 'Y', RETURNTOSTOCK = ?, RETURNREASON_ID = ? where UNIQUEITEMEMBLEM_ID = ?", ragReason == null ? "Y" : "N",
				DbUtils.idOf(emblem.getReturnReason()), emblem.getID());
	}

	/** The ragged item is ragged for good: its record keeps the rag, the item it came from is gone. */
	public void ragRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException {
		DbUtils.update("delete from UNIQUEITEM where UNIQUEITEM_ID = ?", raggedItem.getID());
		DbUtils.update("delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?", raggedItem.getID());
	}

	/** A scan of the item (transaction type 0) records that its transaction was cancelled. */
	public void createNewTransactionWithStatusCancelled(UniqueItem uniqueItem, obvatia.bl.garment.ReasonCode reasonCode) throws ServerArchipelException {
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
		long id = Main.getBean(obvatia.dal.scan.PDDeliveryScan.class).create(ds);
		DbUtils.update("update DELIVERYSCAN set PACKINGNOTE_ID = ?, CUSTOMER_LINK_ID = ? where DELIVERYSCAN_ID = ?", packingNote.getID(), customerID, id);
	}

	/** The item is scanned out for the stock room shipping of the work order (a delivery scan not on a note yet); the delivery scan id. */
	public long processStockroomShippingScan(UniqueItem uniqueItem, obvatia.bl.applicationaccess.Workstation workstation, long workOrderID) throws ServerArchipelException {
		obvatia.bl.scan.DeliveryScan ds = new obvatia.bl.scan.DeliveryScan();
		ds.setBusinessUnit(session().getCurrentBusinessUnit());
		ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		ds.setProductLink(uniqueItem.getProduct() == null ? null : new obvatia.bl.product.ProductLink(uniqueItem.getProduct().getID()));
		ds.setPlannedDeliveryDate(new java.util.Date());
		return Main.getBean(obvatia.dal.scan.PDDeliveryScan.class).create(ds);
	}

	/** The work order's items scanned for stock room shipping in the business unit leave the stock: their last outscan is now. */
	public void registerOutscanForStockroomShippingScan(long workOrderID, long businessUnitID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.update("update UNIQUEITEM set LASTOUTSCANDATE = ?, LASTSCANDATE = ? where REPLACEMENTWORKORDER_ID = ? and UNIQUEITEM_ID in (select UNIQUEITEM_LINK_ID from DELIVERYSCAN"
				+ " where BUSINESSUNIT_ID = ? and PACKINGNOTE_ID is null)", now, now, workOrderID, businessUnitID);
	}

	/** Undoes the outscan of the item with the ID code (the scan procedures' undo); the procedures' result. */
	public int undoOutscanSortBatch(String idCode, int outScanNoDelivery) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(idCode, outScanNoDelivery);
	}

	/** As above, for the item of the undo row. */
	public int undoOutscanSortBatch(String idCode, int outScanNoDelivery, obvatia.dto.scan.DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(dto != null && dto.getPrimaryID() != null ? dto.getPrimaryID() : idCode, outScanNoDelivery);
	}

	/** A new open cleanroom batch with the number, for the treatment type. */
	public obvatia.bl.ors.CleanroomBatch createNewCleanroomBatchForTreatmentScan(obvatia.bl.plant.PlantDepartment plantDepartment, obvatia.bl.applicationaccess.Workstation workstation,
			String remark, obvatia.bl.product.TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException {
		obvatia.bl.ors.CleanroomBatch batch = new obvatia.bl.ors.CleanroomBatch();
		batch.setBatchStatus(0);
		batch.setTreatmentType(treatmentType);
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
		pdCleanroomBatch().load(batch);
		obvatia.bl.ors.CleanroomBatch clone = new obvatia.bl.ors.CleanroomBatch();
		clone.setTreatmentType(batch.getTreatmentType());
		clone.setRepairBatch(batch.isRepairBatch());
		cloneCleanroomBatchFromRejected(batch, clone);
	}

	/** Creates the clone of the (rejected) batch with a new number when it has none, linked to it, with the batch's items in it; the clone's id. */
	public long cloneCleanroomBatchFromRejected(obvatia.bl.ors.CleanroomBatch batch, obvatia.bl.ors.CleanroomBatch clone) throws ServerArchipelException {
		clone.setBatchStatus(0);
		if (clone.getCleanRoomBatchNumber() <= 0) {
			clone.setCleanRoomBatchNumber(getNextCleanroomBatchNumber());
		}
		long cloneID = pdCleanroomBatch().create(clone);
		DbUtils.update("update CLEANROOMBATCH set CLONEDFROM_ID = ? where CLEANROOMBATCH_ID = ?", batch.getID(), cloneID);
		for (Long itemID : DbUtils.queryLongs("select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? order by CLEANROOMBATCHCONTENT_ID", batch.getID())) {
			DbUtils.update("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, OUTSCANNED, TIMESTAMP) values (?, ?, ?, 'N', ?)",
					pdScan.getTableNextID("CLEANROOMBATCHCONTENT"), cloneID, itemID, new Timestamp(System.currentTimeMillis()));
		}
		return cloneID;
	}

	/** Every item of the batch gets a treatment scan of the batch's treatment type (with the characteristics of the first given when storeCharacteristics). */
	public void addTreatmentScanAndCharacteristics(obvatia.bl.ors.CleanroomBatch batch, List<TreatmentScan> characteristics, boolean storeCharacteristics) throws ServerArchipelException {
		pdCleanroomBatch().load(batch);
		for (Long itemID : DbUtils.queryLongs("select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? order by CLEANROOMBATCHCONTENT_ID", batch.getID())) {
			Scan scan = Main.getBean(UniqueItemLoadService.class).getUniqueItem(itemID).makeScan(session().toUserSession(), 0);
			scan.setTreatmentType(batch.getTreatmentType());
			pdScan.create(scan);
			TreatmentScan ts = new TreatmentScan();
			ts.setScan(scan);
			ts.setTreatmentType(batch.getTreatmentType());
			ts.setTreatmentDate(new Timestamp(System.currentTimeMillis()));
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
		if (idCode == null || !idCode.matches("\\d{1,18}")) {
			return false;
		}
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
			if (rows.isEmpty() || rows.get(0)[0] == null || DbUtils.asLong(rows.get(0)[1]) <= 0) {
				return Math.round(uniqueItem.getReplacementPrice());
			}
			long weeks = (date.getTime() - ((java.util.Date) rows.get(0)[0]).getTime()) / (7L * 24 * 3600 * 1000);
			double value = uniqueItem.getReplacementPrice() * (1 - (double) weeks / DbUtils.asLong(rows.get(0)[1]));
			return Math.max(0, Math.round(value));
		} catch (ServerArchipelException e) {
			// The caller declares no exception.
			throw new IllegalStateException(e);
		}
	}

	/** Whether the automatic flag's flag options are to be adjusted: its flag has options of its own. */
	public boolean shouldAdjustFlagOptionsForAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
		return automaticFlag != null && DbUtils.queryLong(0L, "select count(*) from FLAGOPTIONS where FLAG_ID = (select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?)",
				automaticFlag.getID()) > 0;
	}

	/** The stack check contents of the batch (the entity carries the batch; its lines are read by the batch contents PD). */
	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiReadScanBatchID, int subBatchNumber, boolean grouped) {
		return new MultiReadStackCheckStackGroupedContents(multiReadScanBatchID);
	}
}
