/*
 * The master runs this Runnable on its own thread, and every 30 s it walks the master's
 * running-process map. Each remote server that runs one of those processes is asked for a
 * heartbeat, and the reply is stored through updateHeartBeat. Each process's
 * LoadBalancerTimestampObject is then updated or dropped according to that reply. When a server
 * stays silent for longer than 90 s, its process is passed to master.startProcess with
 * startedFromClient set to true.
 */
package obvatia.loadbalancer;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;

/**
 * The master's watch over the processes it handed out: it asks each executing server for its
 * heartbeat; a process that its server no longer reports has ended and is dropped, and the
 * processes of a server that stops answering are started again on another server of the cluster.
 */
public class MonitorSlaveForProcessExecution implements Runnable {

	/** Time of a process that no heartbeat has reported yet. */
	public static final Timestamp MIN_TIMESTAMP = new Timestamp(0);
	/**
	 * The pause between rounds. FAILOVER_MILLI_SECONDS is three of these, 90 000 ms, so a silent
	 * server gets about three rounds before failover.
	 */
	public static final int WAIT_MILLI_SECONDS = 30000;
	/** A server that has not answered for this long has failed. */
	public static final int FAILOVER_MILLI_SECONDS = 3 * WAIT_MILLI_SECONDS;

	private final IMasterAppServer master;
	private final Object monitor = new Object();
	/**
	 * Read and written only while holding monitor, so it needs no volatile.
	 */
	private boolean shouldStop;

	public MonitorSlaveForProcessExecution(IMasterAppServer master) {
		this.master = master;
	}

	@Override
	public void run() {
		// Holds the monitor for the loop. wait releases it so that stop can get in and notify.
		synchronized (monitor) {
			while (!shouldStop) {
				try {
					checkRunningProcesses();
				} catch (Exception e) {
					// A failure in one round is logged and the loop carries on.
					master.log(e);
				}
				try {
					monitor.wait(WAIT_MILLI_SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and ends the watch.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	void checkRunningProcesses() {
		// The live concurrent map. Its iteration tolerates entries being removed during the loop
		// without ConcurrentModificationException.
		Map<FailOverProcess, LoadBalancerTimestampObject> running = master.getRunningProcesses();
		if (running == null) {
			return;
		}
		// One clock reading per round, so every entry is judged against the same time.
		long now = System.currentTimeMillis();
		// Per-round cache, so a server running several processes is asked only once.
		// HashMap.computeIfAbsent stores no null result, so a server that does not answer is asked
		// again for each of its processes.
		Map<Long, IHeartBeat> heartBeats = new HashMap<>();
		for (Map.Entry<FailOverProcess, LoadBalancerTimestampObject> e : running.entrySet()) {
			FailOverProcess process = e.getKey();
			LoadBalancerTimestampObject seen = e.getValue();
			ApplicationServer server = process.getApplicationServer();
			// A process with no server is skipped as well and stays in the map.
			if (server == null || server.getID() == master.getActualApplicationServerId()) {
				continue; // runs on the master itself: its executor ends it
			}
			IHeartBeat hb = heartBeats.computeIfAbsent(server.getID(), id -> {
				// Sends the master's own heartbeat to the server and records the reply, which may
				// be null, under the server's ID.
				IHeartBeat h = master.retrieveSlaveHeartBeat(master.fillHeartBeat(null), server);
				master.updateHeartBeat(id, h);
				return h;
			});
			if (hb != null && hb.getStatus() != null) {
				// Matched by process ID. Statuses that carry no process are ignored.
				boolean reported = hb.getStatus().getPlantProcessStatuses().stream()
						.anyMatch(s -> s.getPlantProcess() != null && s.getPlantProcess().getID() == process.getID());
				if (reported) {
					seen.setTimestamp(new Timestamp(now));
					seen.setConfirmed(true);
				} else if (seen.isConfirmed() || (!seen.getTimestamp().equals(MIN_TIMESTAMP) && now - seen.getTimestamp().getTime() > FAILOVER_MILLI_SECONDS)) {
					master.removeProcessForMonitoring(process); // ended on its server
				} else if (seen.getTimestamp().equals(MIN_TIMESTAMP)) {
					seen.setTimestamp(new Timestamp(now));
				}
			} else {
				// No heartbeat: the first miss starts the clock.
				if (seen.getTimestamp().equals(MIN_TIMESTAMP)) {
					seen.setTimestamp(new Timestamp(now));
				} else if (now - seen.getTimestamp().getTime() > FAILOVER_MILLI_SECONDS) {
					master.log("Server " + server.getID() + " does not answer: process " + process.getID() + " is started again");
					// Removed first, so a restart that throws below leaves the process unmonitored
					// rather than retried in the next round.
					master.removeProcessForMonitoring(process);
					if (process.getPlantProcess() != null) {
						try {
							// true marks the start as coming from a client, which for
							// LoadBalancerSlave.startProcess means the process is not rescheduled.
							master.startProcess(process.getPlantProcess(), true);
						} catch (Exception ex) {
							master.log(ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Wakes a waiting run loop at once. A round already in progress finishes first, because run
	 * holds the monitor whenever it is not waiting.
	 */
	public void stop() {
		synchronized (monitor) {
			shouldStop = true;
			monitor.notifyAll();
		}
	}
}
