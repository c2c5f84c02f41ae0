package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDRouteControl pdRouteControl;

	private PDBagTag pdBagTag;

	private PDUniqueBundle pdUniqueBundle;

	private PDContainerRent pdContainerRent;
	
	private PDContainerCharge pdContainerCharge;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@AbsTransactional(doCommit = true)
	public long updatePackingNote(PersistentObject obj, boolean updateRouteControl)
			throws ServerArchipelException {
		PackingNote pn = (PackingNote) obj;
		Date prevDeliveryDate = pdPackingNote.getDeliveryDate(pn.getID());
		long prevRouteID = pdPackingNote.getRouteID(pn.getID());
		long prevDeliveryPointID = pdPackingNote.getDeliveryPointID(pn.getID());
		long routeID = pn.getRoute() == null ? 0 : pn.getRoute().getID();

		// Only a change of delivery date, route or delivery point moves the note to another stop,
		// so unchanged notes skip the route control work. A note without a route counts as route
		// 0.
		if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0 || prevRouteID != routeID
				|| prevDeliveryPointID != pn.getDeliveryPoint().getID()) {

			deliveryService.updateStopAndRouteControl(pn);

			// The route control the note used to belong to is recalculated so it no longer counts
			// this note; new notes (ID 0) and notes that had no route have no previous route
			// control.
			if (prevRouteID > 0 && pn.getID() > 0) {
				RouteControl rcPrev = pdRouteControl.getRouteControlForRouteAndDate(prevRouteID, prevDeliveryDate);
				if (rcPrev != null) {
					ArrayList<Long> rcForUpd = new ArrayList<Long>();
					rcForUpd.add(Long.valueOf(rcPrev.getID()));
					pdRouteControl.updatePackingStatusAfterPNProcessing(rcForUpd, pn.getID());
				}
			}
		}

		if (pn.getNoteNumber() <= 0) {
	        // With the internal calculation module, a note that gets its first number also gets
	        // stop and route control set, even when date, route and point did not change.
	        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) { 
	        	deliveryService.updateStopAndRouteControl(pn);
			}
			 long noteNumber = pdPackingNote.getNoteNumber(pn.getProcessBU().getCode());
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
				// The bag tag key is the note number followed by "00", so the tag stored under the
				// old number is loaded and saved again under the new one; e.g. note 0 gives key
				// "000", new number 5123 gives "512300".
				BagTag bagTag = (BagTag) getBagTag(pn.getNoteNumber() + "00");
				pdBagTag.loadInfo(bagTag);
				bagTag.setPrimaryID(noteNumber + "00");
				pdBagTag.store(bagTag);
			}
			// This must run before setNoteNumber, since it still needs the old number to find the
			// bundles to move.
			pdUniqueBundle.updateDeliveryNoteNumberOnUniqueBundles(pn.getNoteNumber(), noteNumber);
			pn.setNoteNumber(noteNumber);
		} else {
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
				if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
					pdBagTag.updateBagTagsDeliveryDate(pn);
				}
			}
		}

		// A note with no process business unit takes the session's current unit before it is
		// stored.
		if (pn.getProcessBU() == null) {
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}
		if (pn.getOrigin() == 16) {
			pdPackingNote.updateLinkedNotes(pn);
		}
		deliveryService.loadNoChargeGDDeliveryForPool(pn.getAllPackingNoteLines());
		pdPackingNote.store(pn);

		/* multi customer packingnote */
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)) {
			// The lines are copied onto the bulk note only when it has no line yet for the same
			// product and size, so saving a customer note again does not duplicate bulk lines.
			// Notes of origin 16 are left out here because their linked notes were updated before
			// store.
			if (pn.getBulkPackingNoteID() > 0 && pn.getOrigin() != 16) {
				List<PackingNoteLine> lines = pn.getAllPackingNoteLines();
				for (PackingNoteLine pnl : lines) {
					PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
					pnlCopy.setPackingNote(new PackingNote(pn.getBulkPackingNoteID()));
					long pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getBulkPackingNoteID(), pnl.getProduct().getID(),
							pnl.getSizeDefinition().getID());
					if (pnlID < 1) {
						pdPackingNoteLine.create(pnlCopy);
					}
				}
				pdPackingNote.updateCustomerPN(pn);
			}
		}

		// Packing status is recalculated only for notes in status 20 or 40, and only when the
		// caller asks for it.
		if (updateRouteControl && pn.getRouteControl() != null && pn.getStatus() != null
				&& ("40".equals(pn.getStatus().getCode())
						|| "20".equals(pn.getStatus().getCode()))) {
			pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
		}
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
			// Container rent and delivery charges follow the note's delivery date, so they are
			// moved only when that date changed; the previous date identifies the records to move.
			if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
				if(pn.getAllPNContainers() != null && !pn.getAllPNContainers().isEmpty()) {
					// Containers without a container object are skipped, and nothing is updated
					// when none is left.
					List<PackingNoteContainer> packingNoteContainer = pn.getAllPNContainers().stream().filter(p -> p.getContainer() != null).collect(Collectors.toList());
					List<Long> packingNoteContainerIDList = packingNoteContainer.stream().map(PackingNoteContainer::getContainer).map(PersistentObject::getID)
							.collect(Collectors.toList());
					if(!packingNoteContainerIDList.isEmpty()) {
						pdContainerRent.updateContainerRentDeliveryDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate, pn.getDistributionPoint().getID());
						pdContainerCharge.updateContainerDeliveryChargeCreatedDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate,pn.getDistributionPoint().getID());
				    }
				  }
			}
		}

		// Returns the note number, which may have just been assigned above.
		return pn.getNoteNumber();
	}

	/**
	 * Cancels every packing note that matches the selection, one note at a time, and reports
	 * progress and errors through the callback. A note that fails is reported and skipped, and the
	 * others are still cancelled. selectionOn 1 to 4 picks which extra range applies; -1 for a
	 * route, customer or distribution point limit and 0 for a note number limit mean no limit.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate,
			String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo,
			long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode,
			boolean bStandardPN, boolean bCleanReturnNotes, boolean bDeliveryNotesInPrg, boolean restoreDV,
			long businessunitID) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		java.sql.Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		List<PackingNote> packingNotes = null;
		int nrRecords = 0;
		try {
			proxyPL.startProcess();
			// Start message
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Canceling"));
			proxyPL.setMessage(" ");
			// main part
			List<RouteControl> routeControls = new ArrayList<>();
			// This block only writes the chosen selection to the progress log. The real filter is
			// built further down.
			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				if (minRouteNo != -1L) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1L) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}

			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}

				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);

				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1L) {
					proxyPL.setMessage(
							getResourceBundle().getString(" proxyPL_Message16") + " " + String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1L) {
					proxyPL.setMessage(
							getResourceBundle().getString(" proxyPL_Message17") + " " + String.valueOf(maxDistributionPointNo));
				}
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}

			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			if (bStandardPN) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message23"));
			}
			if (bCleanReturnNotes) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message24"));
			}
			if (bDeliveryNotesInPrg) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message25_1"));
			}
			if (!restoreDV) {

				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message26"));
			} else {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message27"));
			}

			proxyPL.setMessage(" ");

			// selection criteria for the packing notes to cancel
			SelectionCriteria sc = new SelectionCriteria();

			// Without a maximum date only notes for the exact delivery date are cancelled;
			// otherwise the range includes both dates.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate,
						9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate,
						9);
			}

			if (minNoteNo != 0) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo),
						9);
			}

			if (maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo),
						9);
			}

			// Status filter: in progress only gives status 20, standard or clean return only gives
			// status 10, and both together give the range 10 to 20. If all three flags are off,
			// the status is not filtered.
			if (bDeliveryNotesInPrg && !bStandardPN && !bCleanReturnNotes) {
				sc.addCondition("statuscode", 1, "20",
						9);
			}

			if ((bStandardPN || bCleanReturnNotes) && !bDeliveryNotesInPrg) {
				sc.addCondition("statuscode", 1, "10",
						9);
			}

			if (bDeliveryNotesInPrg && (bStandardPN || bCleanReturnNotes)) {
				sc.addCondition("statuscode", 4, "10",
						9);
				sc.addCondition("statuscode", 5,
						"20", 9);
			}

			// If both standard and clean return notes are chosen, the clean return flag is not
			// filtered.
			if (!bCleanReturnNotes && bStandardPN) {
				sc.addCondition("cleanreturn", 1, "N",
						9);
			}

			if (bCleanReturnNotes && !bStandardPN) {
				sc.addCondition("cleanreturn", 1, "Y",
						9);
			}

			sc.addCondition("statustype", 1, "PN", 9);

			if (selectionOn == 2) {
				if (minRouteNo != -1L) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo),
							9);
				}

				if (maxRouteNo != -1L) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo),
							9);
				}
			}

			if (selectionOn == 3) {
				if (minCustomerNo != -1L) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}

				if (maxCustomerNo != -1L) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				}

				if (minDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 4,
							Long.valueOf(minDistributionPointNo), 9);
				}

				if (maxDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 5,
							Long.valueOf(maxDistributionPointNo), 9);
				}
			}

			// Any failure to load the notes or to find status 40 stops the run before anything is
			// cancelled.
			long statusId = 0;
			try {
				packingNotes = pdPackingNote.getCollectionForCancel(sc, true);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}
			try {
				statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE",
						"PN", "CODE", "40");
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message101"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}

			if (packingNotes == null || packingNotes.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
				proxyPL.endProcess(getSession());
				return;
			}

			StringBuilder result = new StringBuilder("-");

			// Builds a 90 character separator line for the progress log.
			while (result.length() < 90) {
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "-" });
			}
			String line = result.toString();

			proxyPL.setMessage(line);
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message103"));
			proxyPL.setMessage(line);

			Iterator<PackingNote> it = packingNotes.iterator();
			while (it.hasNext()) {
				PackingNote pn = it.next();
				List pnlArray = pdPackingNoteLine.loadAll(pn.getID());
				try {
					boolean isPNAlreadyInvoiced = false;
					// Notes with any invoiced line are reported and skipped. Notes that fail
					// checkPackingNote are skipped without a message.
					if (pnlArray != null && !pnlArray.isEmpty()) {
						isPNAlreadyInvoiced = Main.getBean(DeliveryNoteCancelLinesProcessing.class)
								.existsAnyPackingNoteLineInvoiced(pnlArray);
					}
					if (isPNAlreadyInvoiced) {
						proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber()
								+ " " + getResourceBundle().getString("msgPackingnote_already_invoiced"));
					}
					if (isPNAlreadyInvoiced || !deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,
							minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID)) {
						continue;
					}
					// A note that is open on another workstation is not touched. This check
					// applies only when both the note's workstation and the session workstation
					// are known.
					if (pn.getInProcessAtWorkStation() != null && getSession().getWorkstation() != null
							&& pn.getInProcessAtWorkStation().getID() != getSession().getWorkstationID()) {
						proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber()
								+ " " + getResourceBundle().getString("msgPNProcessByAnotherWS"));
						continue;
					}

				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					continue;
				}
				try {


					Main.getBean(DeliveryNoteCanceller.class).cancel(proxyPL, pn, statusId, restoreDV);
					if (pnlArray != null) {
						Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pnlArray);
					}
					// Route controls are collected without duplicates and recalculated once after
					// the loop instead of once per note.
					if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
						routeControls.add(pn.getRouteControl());
					}
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancell") + " " + pn.getNoteNumber());
					ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancell"));
				}
				// The count includes notes whose cancellation failed. Skipped notes are not
				// counted.
				nrRecords++;
			}
			for (RouteControl rc : routeControls) {
				pdRouteControl.updateRouteControlPackingStatus(rc);
			}

			proxyPL.setMessage(line);
			proxyPL.setMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_Message111"));

		} catch (ProcessCancelledException pce) {
			proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

}
