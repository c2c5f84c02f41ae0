/*
 * Prototype-scoped Spring bean, so every job gets its own instance and its own arguments.
 * cancelPacks walks the rows with a progress bar and hands each row to cancelPack through
 * runThroughProxy rather than a plain self-call, so the per-pack transaction annotation on
 * cancelPack can take effect.
 */
package obvatia.bl.ors;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Cancels OR packs: each row of ids is [unique item ID, charge number (optional)]; the pack gets the reason, employee, time, charge number and
 * cancel mode, and its unique item the status OR/60 (cancelled). A cancel of the progress stops with a ProcessCancelledException.
 */
@Service
@Scope("prototype")
public class CancelPacksJob implements MethodObject {

	/**
	 * Read when the job is constructed, so it is the session of the constructing thread; its
	 * locale drives the status lookup and endProcess receives it.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDUniqueORPack pdUniqueORPack;
	private PDUniqueItem pdUniqueItem;
	private AppServerCache appServerCache;
	private CallbackObject co;
	private List<List<Object>> ids;
	private long reasonCodeID;
	private long employeeID;
	private int cancelMode;

	/** Must be called before cancelPacks. */
	public void initialize(CallbackObject co, List<List<Object>> ids, long reasonCodeID, long employeeID, int cancelMode) {
		this.co = co;
		this.ids = ids;
		this.reasonCodeID = reasonCodeID;
		this.employeeID = employeeID;
		this.cancelMode = cancelMode;
	}

	public void cancelPacks() throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
		// Looked up once before the try, so a failing lookup throws before startProcess and
		// endProcess is never reached.
		long cancelledStatusID = appServerCache.getStatusID("OR", "60", session.getLocale());
		try {
			proxyPL.startProcess();
			// A null ids list counts as zero units, and the loop then runs over an empty list
			// instead.
			proxyPL.setNoOfUnitsBar(ids == null ? 0 : ids.size());
			for (List<Object> row : ids == null ? List.<List<Object>>of() : ids) {
				if (proxyPL.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				// Element 0 must be a Number, e.g. Long 42 gives 42; element 1 becomes text only
				// when present and non-null, so [42] and [42, null] pass null while [42, 7] passes
				// "7".
				runThroughProxy(this).cancelPack(((Number) row.get(0)).longValue(), row.size() > 1 && row.get(1) != null ? String.valueOf(row.get(1)) : null,
						cancelledStatusID);
				proxyPL.incrementBar();
			}
		} finally {
			// Runs whether the loop finishes, is cancelled or fails.
			proxyPL.endProcess(session);
		}
	}

	/** One pack in its own transaction, so the packs cancelled before a stop stay cancelled. */
	@AbsTransactional(doCommit = true)
	public void cancelPack(long uniqueItemID, String chargeNumber, long cancelledStatusID) throws ServerArchipelException {
		pdUniqueORPack.cancelPack(uniqueItemID, reasonCodeID, employeeID, chargeNumber, cancelMode);
		pdUniqueItem.updateStatusTo(uniqueItemID, cancelledStatusID);
	}
}
