/*
 * Wraps a scheduled process log file and an optional caller progress object. Every line goes
 * through write, which does nothing without a log file. A failure to add a line is only logged and
 * never rethrown. Errors, and messages on request, are also shown to the caller.
 */
package obvatia.bl.invgen;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * One log of an invoice run: its lines go to the log file (or the process job's log) and, for the
 * main log, to the caller's progress object.
 */
public class InvoiceLogger {

	/**
	 * May be null, and then every write and every route control setting does nothing.
	 */
	private final ScheduledProcessLogFile logProcessing;
	private final CallbackObject callbackObject;
	private final int debugLevel;
	private final long absLogProcessJobID;

	public InvoiceLogger(ScheduledProcessLogFile logProcessing, CallbackObject callbackObject, int debugLevel, long absLogProcessJobID) {
		this.logProcessing = logProcessing;
		this.callbackObject = callbackObject;
		this.debugLevel = debugLevel;
		this.absLogProcessJobID = absLogProcessJobID;
	}

	public ScheduledProcessLogFile getLogProcessing() {
		return logProcessing;
	}

	public long getAbsLogProcessJobID() {
		return absLogProcessJobID;
	}

	public int getDebugLevel() {
		return debugLevel;
	}

	public void setLoggingRouteControlId(boolean loggingRouteControlId) {
		if (logProcessing != null) {
			logProcessing.setLoggingRouteControlId(loggingRouteControlId);
		}
	}

	public void setRouteControlID(long routeControlID) {
		if (logProcessing != null) {
			logProcessing.setRouteControlID(routeControlID);
		}
	}

	/** Writes the line to the log; toCaller also shows it to the caller. */
	public void writeMessage(String message, boolean toCaller) {
		write(message, 1);
		if (toCaller && callbackObject != null) {
			callbackObject.setMessage(message);
		}
	}

	public void writeWarning(String message) {
		write(message, 2);
	}

	public void setErrorMessage(String message) {
		// Errors always go to the caller when one is present, unlike writeMessage, which needs
		// toCaller.
		write(message, 3);
		if (callbackObject != null) {
			callbackObject.setErrorMessage(message);
		}
	}

	/** Writes the line when the run's debug level reaches the given level. */
	public void writeDebugMessage(int level, String message) {
		// With debug level 2, messages at levels 1 and 2 are written and those at level 3 are
		// dropped.
		if (level <= debugLevel) {
			write(message, 1);
		}
	}

	/** Adds a line with the given priority (1 information, 2 warning, 3 error). */
	public void addLine(String message, int priority) {
		write(message, priority);
	}

	public void initLogMissingPrices() {
		// Header line of a semicolon-separated list of missing prices, written as an information
		// line.
		write("Customer;Product;Size;Finishing method;Price type", 1);
	}

	public void initLogNotProcessedNotes() {
		write("Customer;Note number;Date;Reason", 1);
	}

	public void end() {
		// A failure to close the log file is only logged, so ending never throws.
		try {
			if (logProcessing != null) {
				logProcessing.end();
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	private void write(String message, int priority) {
		if (logProcessing == null) {
			return;
		}
		try {
			logProcessing.addMessageLine(message, priority, true);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
}
