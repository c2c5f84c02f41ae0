/*
 * Service bean that marks OR packs as recalled. It must first be set up through initialize and,
 * for a whole run, setIsRecallSterilizationRun and setSterilizationRun. recallPacks then walks the
 * pack list inside a progress bar, updates each pack's recall columns and status in the database,
 * and mirrors the values on the returned objects. As a prototype bean, each instance holds one
 * recall's state and is reused by nothing else.
 */
package obvatia.bl.ors;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Recalls OR packs: each pack gets the recall employee, time and reason and the status OR/70 (recalled); a run-level recall also stores the
 * recall employee, reason and report flag on the sterilization run. The mail flags are kept for the caller; no mail is sent here.
 */
@Service
@Scope("prototype")
public class RecallPacksExecutor implements MethodObject {

	/**
	 * Read once, when the bean is created, so it is the session current at that moment, not at the
	 * time of the call.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDUniqueItem pdUniqueItem;
	private AppServerCache appServerCache;
	private CallbackObject co;
	private ArrayList<?> packs;
	private Employee employee;
	private ReasonCode reasonCode;
	private boolean sendMailWETransport;
	private boolean sendMailOrderingDepartment;
	private boolean isRecallSterilizationRun;
	private SterilizationRun sterilizationRun;

	/** Must be called before recallPacks. The packs are UniqueORPack objects or their IDs (Long). */
	public void initialize(CallbackObject co, ArrayList<?> packs, Employee employee, ReasonCode reasonCode, boolean sendMailWETransport,
			boolean sendMailOrderingDepartment) {
		this.co = co;
		this.packs = packs;
		this.employee = employee;
		this.reasonCode = reasonCode;
		this.sendMailWETransport = sendMailWETransport;
		this.sendMailOrderingDepartment = sendMailOrderingDepartment;
	}

	public void setIsRecallSterilizationRun(boolean isRecallSterilizationRun) {
		this.isRecallSterilizationRun = isRecallSterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	/** Recalls the packs (stops at a cancel of the progress); returns the recalled packs. */
	public ArrayList<UniqueORPack> recallPacks() throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
		ArrayList<UniqueORPack> recalled = new ArrayList<>();
		// The status ID is looked up once before the loop and reused for every pack.
		long recalledStatusID = appServerCache.getStatusID("OR", "70", session.getLocale());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// IDs of zero or less become null, so an employee with ID 0 is written as a NULL column,
		// not 0.
		Long employeeID = employee != null && employee.getID() > 0 ? employee.getID() : null;
		// The reason code follows the same rule: an ID of zero or less becomes null.
		Long reasonCodeID = reasonCode != null && reasonCode.getID() > 0 ? reasonCode.getID() : null;
		try {
			proxyPL.startProcess();
			// A null list is treated as empty: the bar gets 0 units and the loop runs no passes.
			proxyPL.setNoOfUnitsBar(packs == null ? 0 : packs.size());
			for (Object p : packs == null ? new ArrayList<>() : packs) {
				// Checked before each pack, so packs already handled stay recalled in the database
				// and are in the returned list.
				if (proxyPL.isProcessCancelled()) {
					break;
				}
				// Any Number, not just Long, is turned into a new UniqueORPack that carries only
				// the ID; other element types throw ClassCastException.
				UniqueORPack pack = p instanceof UniqueORPack ? (UniqueORPack) p : new UniqueORPack(((Number) p).longValue());
				// Every pack in one call gets the same timestamp, taken once before the loop.
				DbUtils.update("update UNIQUEORPACK set RECALLEMPLOYEE_ID = ?, RECALLTIMESTAMP = ?, REASONECODE_ID = ? where UNIQUEITEM_ID = ?", employeeID, now,
						reasonCodeID, pack.getID());
				pdUniqueItem.updateStatusTo(pack.getID(), recalledStatusID);
				pack.setRecallEmployee(employee);
				pack.setRecallTimestamp(now);
				pack.setReasoneCode(reasonCode);
				recalled.add(pack);
				proxyPL.incrementBar();
			}
			// Runs after the loop even if it stopped on a cancel, so the run can be marked while
			// some packs were not recalled.
			if (isRecallSterilizationRun && sterilizationRun != null) {
				// The report flag is written as "Y" or "N" from the run object's current value;
				// the run object's own recall fields are not changed in memory.
				DbUtils.update("update STERILIZATIONRUN set RECALLEMPLOYEE_ID = ?, RECALLREASONCODE_ID = ?, RECALLREPORTPRINTED = ? where STERILIZATIONRUN_ID = ?",
						employeeID, reasonCodeID, sterilizationRun.isRecallReportPrinted() ? "Y" : "N", sterilizationRun.getID());
			}
		} finally {
			// In finally, so the progress bar is closed even when a database update throws.
			proxyPL.endProcess(session);
		}
		return recalled;
	}
}
