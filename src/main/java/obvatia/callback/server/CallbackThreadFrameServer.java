/*
 * Polls the server manager on a daemon thread and pushes only what changed into the FrameServer.
 * State, enterprise mode, version and title are compared with the previous reading, and the
 * connection counters are set on every reading. Users and plant processes are compared by session
 * ID and execution ID with what the window already shows. A failed reading shows state 5 and drops
 * the previous reading, so the next successful one repaints everything. Between readings the
 * thread waits on lock for up to five seconds, and forceUpdateFaster wakes it so the next reading
 * starts at once.
 */
package obvatia.callback.server;

import obvatia.bl.IServerMgr;
import obvatia.forms.FrameServer;
import obvatia.forms.MainUI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The thread of the server window program (MainUI) that keeps its window current: it reads the
 * state, the connections, the users and the plant processes of the remote server through the
 * server manager's bridge and shows the changes in the FrameServer. forceUpdateFaster asks for
 * the next reading at once.
 */
public class CallbackThreadFrameServer extends Thread {

	private static final Logger logger = LogManager.getLogger();
	private static final long UPDATE_MILLIS = 5000;

	private final FrameServer frameServer;
	/**
	 * lock guards updateNow, which is written both by callers of forceUpdateFaster and by this
	 * thread.
	 */
	private final Object lock = new Object();
	/**
	 * Set by forceUpdateFaster and cleared after each wait, so a request made while update is
	 * running is not lost: the next wait is skipped.
	 */
	private boolean updateNow;
	/**
	 * Session IDs already added to the window; userWorkstations keeps the workstation last shown
	 * for each one, so updateUser is called only when it differs.
	 */
	private final Set<Long> shownUsers = new HashSet<>();
	private final Map<Long, String> userWorkstations = new HashMap<>();
	/**
	 * Plant processes as last shown, by execution ID; status and end are compared with the next
	 * reading to decide on updatePlantProcess.
	 */
	private final Map<Long, CallbackStorage.PlantProcessEntry> shownProcesses = new HashMap<>();
	/**
	 * The previous reading, null before the first success and after any failure, which forces
	 * every header field to be set again.
	 */
	private ICallbackObjectServerElements lastElements;

	public CallbackThreadFrameServer(String callBackObjectServerIdentifier, FrameServer frameServer) {
		super("CallbackFrameServer-" + callBackObjectServerIdentifier);
		this.frameServer = frameServer;
		// As a daemon, this thread alone never keeps the JVM running.
		setDaemon(true);
	}

	/** Reads the server's state now instead of at the next interval. */
	public void forceUpdateFaster() {
		synchronized (lock) {
			updateNow = true;
			// notifyAll ends the run loop's timed wait early; if the thread is inside update
			// instead, the flag alone makes it skip the next wait.
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		// The loop ends only through an interrupt; an interrupt that arrives during the wait is
		// restored below so this check sees it.
		while (!isInterrupted()) {
			try {
				update(MainUI.getServerMgrProxy());
			} catch (Exception ex) {
				// The server is not reachable (yet): the window shows "Not connected" until it is.
				logger.debug("Server window update failed", ex);
				frameServer.showState(5);
				lastElements = null;
			}
			try {
				synchronized (lock) {
					// A pending request skips the wait; otherwise the thread waits up to
					// UPDATE_MILLIS and returns early on notifyAll.
					if (!updateNow) {
						lock.wait(UPDATE_MILLIS);
					}
					updateNow = false;
				}
			} catch (InterruptedException ex) {
				// Catching InterruptedException clears the thread's flag, so it is set again here
				// for the while check to end the loop.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void update(IServerMgr serverMgr) {
		ICallbackObjectServerElements e = serverMgr.getCallbackObjectServerElements();
		ICallbackObjectServerElements last = lastElements;
		// Mode and state are sent together whenever either of them changes.
		if (last == null || last.getGuiState() != e.getGuiState() || last.isEnterpriseMode() != e.isEnterpriseMode()) {
			frameServer.setEnterpriseMode(e.isEnterpriseMode());
			frameServer.showState(e.getGuiState());
		}
		if (last == null || !Objects.equals(last.getServerVersion(), e.getServerVersion())) {
			frameServer.setServerVersion(e.getServerVersion());
		}
		// Any change of host, port, database SID, user or REST port rewrites the title and the
		// user name; the password is passed as null.
		if (last == null || !Objects.equals(last.getHostName(), e.getHostName()) || last.getPortNumber() != e.getPortNumber()
				|| !Objects.equals(last.getDbSID(), e.getDbSID()) || !Objects.equals(last.getUser(), e.getUser())
				|| last.getRestPortNumber() != e.getRestPortNumber()) {
			frameServer.setTitle(e.getHostName(), e.getPortNumber(), e.getDbSID(), e.getUser(), e.getRestPortNumber());
			frameServer.setUserNamePassword(e.getUser(), null);
		}
		// Connection limits and counts are set on every pass without comparison.
		frameServer.setMaxConnectionsSingle(e.getMaxConnectionsSingle());
		frameServer.setMaxConnectionsFull(e.getMaxConnectionsFull());
		frameServer.setConnectionsSingleOpened(e.getConnectionsSingleOpened());
		frameServer.setConnectionsFullOpened(e.getConnectionsFullOpened());
		lastElements = e;

		Set<Long> users = new HashSet<>();
		for (CallbackStorage.UserEntry u : serverMgr.getConnectedUsers()) {
			users.add(u.sessionID);
			// add returns true only for a session not shown yet, so a new session is added once,
			// and a known one gets updateUser only when its workstation differs from the stored
			// one.
			if (shownUsers.add(u.sessionID)) {
				frameServer.addUser(u.userName, u.sessionID, u.singleTask, u.workstation);
			} else if (!Objects.equals(userWorkstations.get(u.sessionID), u.workstation)) {
				frameServer.updateUser(u.sessionID, u.workstation);
			}
			userWorkstations.put(u.sessionID, u.workstation);
		}
		// Iterates over a copy because entries are removed from shownUsers inside the loop;
		// removing from the set being iterated would throw ConcurrentModificationException.
		for (Long sessionID : new HashSet<>(shownUsers)) {
			if (!users.contains(sessionID)) {
				frameServer.removeUser(sessionID);
				shownUsers.remove(sessionID);
				userWorkstations.remove(sessionID);
			}
		}

		Map<Long, CallbackStorage.PlantProcessEntry> processes = new HashMap<>();
		for (CallbackStorage.PlantProcessEntry p : serverMgr.getPlantProcessEntries()) {
			processes.put(p.executionId, p);
			CallbackStorage.PlantProcessEntry shown = shownProcesses.get(p.executionId);
			if (shown == null) {
				frameServer.addPlantProcess(p.executionId, p.plant, p.description, p.start, p.end, p.status);
			} else if (shown.status != p.status || !Objects.equals(shown.end, p.end)) {
				frameServer.updatePlantProcess(p.executionId, p.end, p.status);
			}
		}
		// Removed processes are found against the old map before it is replaced; the map is not
		// changed during this loop.
		for (Long executionId : shownProcesses.keySet()) {
			if (!processes.containsKey(executionId)) {
				frameServer.removePlantProcess(executionId);
			}
		}
		// The shown map becomes exactly the current list, so each stored entry is the latest
		// reading to compare against next time.
		shownProcesses.clear();
		shownProcesses.putAll(processes);
	}
}
