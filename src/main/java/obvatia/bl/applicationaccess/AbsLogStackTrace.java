/*
 * Holds the stack trace text of one AbsLog message and points back to it. AbsLog also points to
 * this object, and each link is set on its own side.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * The stack trace of the error of a general log message; kept by the id of its log message.
 */
public class AbsLogStackTrace extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private AbsLog absLog;
	/**
	 * The whole trace as one string; null until set.
	 */
	private String stackTrace;

	public AbsLogStackTrace() {
	}

	public AbsLogStackTrace(long id) {
		super(id);
	}

	public AbsLog getAbsLog() {
		return absLog;
	}

	public void setAbsLog(AbsLog absLog) {
		this.absLog = absLog;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
