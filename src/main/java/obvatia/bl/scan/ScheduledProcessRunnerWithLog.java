/*
 * Ties the lifetime of a process log to the validate-then-execute sequence of an
 * IScheduledProcessProcessor. The two-argument runProcess creates its own log and ends it. The
 * three-argument form borrows the caller's log, so several processors can write to one log before
 * endLog. No state is kept between calls.
 */
package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Runs a scheduled process processor under a process log: the settings are validated first and the
 * processor runs only when they are valid. A log can be shared by several runs (getLog ... endLog).
 */
@Service
public class ScheduledProcessRunnerWithLog {

	/** A new log for the plant process. */
	public ScheduledProcessLogFile getLog(PlantProcess plantProcess) throws ServerArchipelException {
		// The log is not ended here; whoever takes it must pass it to endLog.
		return new ScheduledProcessLogFile(plantProcess, "");
	}

	public void endLog(ScheduledProcessLogFile log) throws ServerArchipelException {
		// A null log is ignored, so endLog can be called from cleanup code even when no log was
		// obtained.
		if (log != null) {
			log.end();
		}
	}

	/** Runs the processor under its own log, which is ended afterwards. */
	public void runProcess(PlantProcess plantProcess, IScheduledProcessProcessor processor) throws ServerArchipelException {
		ScheduledProcessLogFile log = getLog(plantProcess);
		try {
			runProcess(plantProcess, processor, log);
		} finally {
			// Runs in finally, so the log is ended even when validation or execution throws.
			endLog(log);
		}
	}

	/** Runs the processor under the given log, which stays open. */
	public void runProcess(PlantProcess plantProcess, IScheduledProcessProcessor processor, ScheduledProcessLogFile log)
			throws ServerArchipelException {
		// When validateSettings returns false, execute is skipped silently and the caller sees no
		// exception.
		if (processor.validateSettings(plantProcess, log)) {
			processor.execute(plantProcess, log);
		}
	}
}
