package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.DeliveryScansToPNProcessor;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import lombok.Setter;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	@Setter
	private PDUniqueItemNonPool pdUniqueItemNonPool;

	@Setter
	private PDCustomer pdCustomer;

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

	@Setter
	private ServerSessionMgr serverSessionMgr;

	@Setter
	private DatabaseSettingsCache databaseSettingsCache;

	@Setter
	private PDUniqueItemProcessor pdUniqueItemProcessor;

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
}
