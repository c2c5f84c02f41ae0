package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDDeliveryVariations pdDeliveryVariations;

	private PDProduct pdProduct;

	private PDUnrelatedLoan pdUnrelatedLoan;

	private PDStraightEvenReturn pdStraightEvenReturn;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDDeliveryScan pdDeliveryScan;

	private PDBatchJobContent pdBatchJobContent;

	private PDUniqueItem pdUniqueItem;

	private ManualDeliveryVariationsService manualDeliveryVariationsService;

	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@AbsTransactional(doCommit = true)
	@Override
	public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress,
			boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin)
			throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		List<PackingNote> packingNotes = null;
		SelectionCriteria sc = new SelectionCriteria();
		// number = bulk id whose processing was cancelled (-999 = none), number2 = deleted count
		// starting at 0. Both are threaded through every cleanUpDeliveryNote call.
		TwoNumbersDTO information = new TwoNumbersDTO(-1, -999L, 0, "");

		try {

			proxyPL.startProcess();

			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " "
					+ this.getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " "
					+ this.getResourceBundle().getString("started_Clean_Up"));

			proxyPL.setMessage(" ");

			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message31") + " "
					+ (processed ? this.getResourceBundle().getString(" proxyPL_Message32") : "") + " "
					+ (inProgress ? this.getResourceBundle().getString(" proxyPL_Message33") : "") + " "
					+ (cancelled ? this.getResourceBundle().getString(" proxyPL_Message34") : ""));

			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);

			proxyPL.setMessage(" ");

			try {
				packingNotes = pdPackingNote.getCollectionForCleanUp(processed, inProgress, cancelled, deliveryDate,
						deleteBulk, deleteBin);
			} catch (Exception e) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message100"));
				proxyPL.endProcess(this.getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}

			if (packingNotes == null || packingNotes.isEmpty()) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message102"));
				proxyPL.endProcess(this.getSession());
				return;
			}

			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message115"));
			proxyPL.setMessage("--------------------------------------------------");

			Iterator<PackingNote> it = packingNotes.iterator();

			// -999 is the "no bulk note" sentinel used throughout this class.
			long prevBulkID = -999L;

			boolean commit = false;
			while (it.hasNext()) {

				PackingNote pn = it.next();

				// Commit if the note has no bulk note (-999), or if its bulk id differs from the
				// previous note's non-sentinel bulk id. Other notes run in the caller's
				// transaction. The first note of a bulk group directly after a standalone note
				// does not commit, because prevBulkID is -999 then.
				commit = pn.getBulkPackingNoteID() == -999L
						|| (pn.getBulkPackingNoteID() != -999L
								&& prevBulkID != -999L
								&& prevBulkID != pn.getBulkPackingNoteID());

				prevBulkID = pn.getBulkPackingNoteID();

				if (commit) {
					// Called through the proxy so the doCommit annotation on
					// cleanUpDeliveryNoteWithCommit takes effect; a plain this-call would not pass
					// through it.
					information = runThroughProxy(this).cleanUpDeliveryNoteWithCommit(pn, information, proxyPL, sc);
				} else {
					information = cleanUpDeliveryNote(pn, information, proxyPL, sc);
				}
			}

			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(information.getNumber2() + " " + this.getResourceBundle().getString(" proxyPL_Message36"));

		} catch (ProcessCancelledException pce) {
			proxyPL.setCancelledMessage(
					information.getNumber2() + " " + getResourceBundle().getString("proxyPL_CancelledMessage1"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			proxyPL.endProcess(this.getSession());
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public TwoNumbersDTO cleanUpDeliveryNoteWithCommit(PackingNote pn, TwoNumbersDTO information,
			ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException {

		return cleanUpDeliveryNote(pn, information, proxyPL, sc);
	}

	// information carries the bulk note id whose processing was cancelled (number) and the deleted count (number2)
	public TwoNumbersDTO cleanUpDeliveryNote(PackingNote pn, TwoNumbersDTO information,
			ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException {

		List<DeliveryVariations> deliveryVariations;
		// The values are copied out and a new DTO is returned, so the caller must always use the
		// returned object.
		long processCancelledForBulkID = information.getNumber();
		int deleted = (int) information.getNumber2();

		// A cancellation seen inside a bulk group lets the remaining notes of that same bulk id
		// finish. The first note of any other group then aborts the whole run.
		if (processCancelledForBulkID != -999L
				&& pn.getBulkPackingNoteID() != processCancelledForBulkID) {
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message153"));
			throw new ProcessCancelledException();
		}

		// Notes with outstanding straight-even-return records are skipped, are not counted as
		// deleted, and keep the cancellation state.
		if (pdStraightEvenReturn.checkForOutstandingRecords(pn.getID())) {
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber()
					+ " " + this.getResourceBundle().getString("proxyPL_Message144"));
			return new TwoNumbersDTO(-1, processCancelledForBulkID, deleted, "");
		}

		// Notes currently being loaded into a truck are skipped in the same way.
		if (pdPackingNote.isPackingNoteBeingLoadedInTruck(pn.getID())) {
			proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber()
					+ " " + this.getResourceBundle().getString("proxyPL_Message160"));
			return new TwoNumbersDTO(-1, processCancelledForBulkID, deleted, "");
		}

		sc.resetConditions();
		// The first pass handles variations caused by this note. The second pass, further on,
		// handles those belonging to it.
		sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);

		deliveryVariations = null;
		try {
			deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
		} catch (Exception e) {
			try {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			// A failed lookup leaves deliveryVariations null, so that pass does nothing and
			// cleanup continues.
			ExceptionHandlerServer.handle(e);
		}

		if (deliveryVariations != null) {
			Iterator<DeliveryVariations> it = deliveryVariations.iterator();
			while (it.hasNext()) {
				DeliveryVariations dv = it.next();
				// The cause-note link is cleared before the update, so the variation no longer
				// refers to the note about to be removed.
				dv.setCauseNote(null);
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv, true);
			}
		}

		sc.resetConditions();
		sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);

		deliveryVariations = null;
		try {
			deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
		} catch (Exception e) {
			try {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			ExceptionHandlerServer.handle(e);
		}

		if (deliveryVariations != null) {
			Iterator<DeliveryVariations> it = deliveryVariations.iterator();
			while (it.hasNext()) {
				DeliveryVariations dv = it.next();
				// RQA is updated while the variation still exists, then the variation is removed.
				deliveryService.updateRQA(dv.getID());
				pdDeliveryVariations.remove(dv.getID());
			}
		}

		// Straight-even-return records are updated before the note row is deleted.
		pdStraightEvenReturn.updateRecordsForDeletedPackingNote(pn.getID());

		if (pn.getBulkPackingNoteID() != -999L) {
			try {
				// The link to the bulk note is cleared before the note is removed.
				pdPackingNote.setToNullBulkPackingNote(pn);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		try {
			// Scans are removed before the note itself. A failure here is reported but does not
			// stop the delete attempt.
			pdDeliveryScan.removeAllForPackingNote(pn.getID());
		} catch (Exception e) {
			try {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			ExceptionHandlerServer.handle(e);
		}

		try {
			pdPackingNote.remove(pn.getID(), false);
			// Counted only after a successful remove. A NoDataFoundException (note already gone)
			// is ignored and not counted.
			deleted++;
			try {
				proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + pn.getDeliveryDate());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
		} catch (NoDataFoundException ne) {
			// do nothing
		} catch (Exception e) {

			try {
				proxyPL.setErrorMessage(this.getResourceBundle().getString("proxyPL_Message142") + " "
						+ pn.getNoteNumber() + " " + e.getMessage());
			} catch (ProcessCancelledException pce) {
				if (pn.getBulkPackingNoteID() == -999L) {
					throw pce;
				}
				processCancelledForBulkID = pn.getBulkPackingNoteID();
			}
			ExceptionHandlerServer.handle(e);
		}
		return new TwoNumbersDTO(-1, processCancelledForBulkID, deleted, "");
	}

	@Override
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {

		return pdPackingNote.getNextNoteNumber(noteNumber, plantDepartmentID);
	}

	@Override
	public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID)
			throws ServerArchipelException {

		Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public long calculateDeliveryDateForOutscanSortBatch(long batchID, long customerID, long departmentID)
			throws ServerArchipelException {

		Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);

		if (date == null) {
			// With no planned date on the batch, this falls back to the customer's next route-stop
			// delivery date from today.
			date = contractService.getNextDeliveryDateWithRouteStop(Date.valueOf(LocalDate.now()), customerID, -1L, 0,
					true, -1L);
		}

		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {

		Date date = pdUniqueItem.getPlannedDeliveryDate(uniqueItemID);
		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public List getDynamicCollectionForSearchField(SelectionCriteria sc, List<String> possibleStatuses,
			List<Integer> possibleOrigins) throws ServerArchipelException {
		return pdPackingNote.getDynamicCollectionForSearchField(sc, possibleStatuses, possibleOrigins);
	}

	@Override
	public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException {
		return pdPackingNote.hasLines(idPackingNote);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException {

		long id = 0;
		try {
			// Optimistic check on the parent note. A changed record is rethrown with the "locked"
			// message, keeping the original as the cause.
			pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"), ex);
		}

		PackingNoteLine pnl = (PackingNoteLine) obj;
		// Lines added here always get put-up type 1.
		pnl.setPutUpType(1);

		// Product info is loaded before the delivery-scheme lines are built from it.
		pdProduct.loadInfo(pnl.getProduct());

		deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
		deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pnl.getPackingNote());
		id = pdPackingNoteLine.create(pnl);

		// create PackingNoteLine for bulkPackingNoteID also

		if (pdPackingNote.isLinkedToCustomerPackingNote(pnl.getPackingNote().getID())) {

			// If the note is linked to a customer packing note, the line is mirrored on its bulk
			// note. When the bulk note already has a line for the same product and size, its
			// delivered quantity is updated instead of adding a duplicate.
			PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
			pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));

			long pnlID = pdPackingNoteLine.getPackingNoteLine(pnl.getPackingNote().getBulkPackingNoteID(),
					pnl.getProduct().getID(), pnl.getSizeDefinition().getID());

			if (pnlID > 0L) {
				pdPackingNoteLine.updateDeliveredQty(pnl.getDeliveredCogQty() <= 0, pnl.getDeliveredAmount(), pnlID,
						true);
			} else
				pdPackingNoteLine.create(pnlCopy);
		}

		return id;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException {

		try {
			pdPackingNote.checkTimestamp(obj.getPackingNote());
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"), ex);
		}

		pdPackingNoteLine.store(obj);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException {

		try {
			pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"), ex);
		}

		PackingNoteLine pnl = (PackingNoteLine) obj;
		PackingNote pn = pnl.getPackingNote();
		// Applies only with the customer-packing-note module, for a note that belongs to a
		// different bulk note. The line is reloaded before removal so updateCustomerPNline
		// receives full data. The original note is then set back on the line.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)
				&& pn.getBulkPackingNoteID() > 0L
				&& pn.getBulkPackingNoteID() != pn.getID()) {

			pdPackingNoteLine.loadInfo(pnl);
			pnl.setPackingNote(pn);
		}

		pdPackingNoteLine.remove(obj.getID());

		// The same condition as above, so the customer-note line is adjusted only when it was
		// loaded.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)
				&& pn.getBulkPackingNoteID() > 0L
				&& pn.getBulkPackingNoteID() != pn.getID()) {

			pdPackingNoteLine.updateCustomerPNline(pnl);
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID,
			long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract,
			Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,
			boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException {

		boolean hasInternalCalcAndOverAllUniqueID = false;
		// Passed down as a single flag; true only when the internal-calc module is present and the
		// database uses overall unique garment ids.
		hasInternalCalcAndOverAllUniqueID = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
				&& databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

		return deliveryService.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID,
				sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSDateUtils.fromLongToDate(deliveryDate),
				origin, processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA,
				correctionReasonCodeID, hasInternalCalcAndOverAllUniqueID);
	}

	@Override
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {

		return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(packingNoteLineID);
	}

	@Override
	public boolean existOtherPNNotCompleted(long packingNoteID, String pnReferenceNumber)
			throws ServerArchipelException {
		return pdPackingNote.existOtherPNNotCompleted(packingNoteID, null, pnReferenceNumber);
	}

	@Override
	public int getAllDeliveryVariationsProductSum(long date, long customerId, long departmentId, long routeId,
			long productId) throws ServerArchipelException {
		return pdDeliveryVariations.getAllDeliveryVariationsProductSum(ABSDateUtils.fromLongToDate(date), customerId,
				departmentId, routeId, productId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customerId, boolean checkLoan)
			throws ServerArchipelException {

		if (checkLoan) {

			DeliveryVariations dv = obj;

			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dv.getDeliveryDate(),
					customerId, dv.getProduct().getID(), dv.getSizeDefinition().getID(),
					dv.getFinishingMethod().getID());

			// No product-list entry for this customer, product, size and finishing on the delivery
			// date means the delivered quantity is booked as an unrelated loan. All return and
			// billed-for-loss quantities start at 0.
			if (plpc == null) {
				UnrelatedLoan ul = new UnrelatedLoan();
				ul.setCustomer(new Customer(customerId));
				ul.setProduct(dv.getProduct());
				ul.setSizeDefinition(dv.getSizeDefinition());
				ul.setStartDate(dv.getDeliveryDate());
				ul.setReferenceNumber(dv.getReference());
				ul.setDeliveredQty(dv.getAmount());
				ul.setExpectedReturnDate(dv.getEndDate());
				ul.setReturnedQty(0);
				ul.setCorrectedReturnedQty(0);
				ul.setBilledForLossQty(0);
				ul.setPackingNoteLineID(null);
				pdUnrelatedLoan.create(ul);
			}
		}
		// The variation is created whether or not a loan was recorded.
		return pdDeliveryVariations.create(obj);
	}

	@Override
	public List<DeliveryVariations> addZeroLines(CallbackObject progressBar, DTOStandardDelivery dtoStandardDelivery,
			boolean isCalledFromDashboard) throws ServerArchipelException {
		return manualDeliveryVariationsService.addZeroLines(progressBar, dtoStandardDelivery, isCalledFromDashboard);
	}

	@Override
	public List<DeliveryVariations> copyDeliveryStandard(CallbackObject progress,
			DTOStandardDelivery dtoStandardDelivery, boolean isCalledFromDashboard) throws ServerArchipelException {
		return manualDeliveryVariationsService.copyDeliveryStandards(progress, dtoStandardDelivery,
				isCalledFromDashboard);
	}

	@Override
	public List<DeliveryVariations> addAverageOrders(CallbackObject progress, ManualDeliveryVariation dtoManualDV)
			throws ServerArchipelException {
		return manualDeliveryVariationsService.addAverageOrders(progress, dtoManualDV);
	}

}
