/*
 * Holds one general log message with its type, source and priority as set by callers, the plant it
 * concerns, and a count of how often it occurred. The stack trace is kept in a separate
 * AbsLogStackTrace object that also points back to this message. The two links are set on each
 * side separately.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A message of the server's general log: its type, source, priority, plant, how often it occurred, and the stack trace of its error.
 */
public class AbsLog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int logType;
	private String logSource;
	private int priority;
	private String message;
	private Plant plant;
	/**
	 * A long count with no bounds check; it is 0 on a new object.
	 */
	private long noOfOccurencies;
	/**
	 * Null when the message has no stack trace.
	 */
	private AbsLogStackTrace absLogStackTrace;

	public AbsLog() {
	}

	public AbsLog(long id) {
		super(id);
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public String getLogSource() {
		return logSource;
	}

	public void setLogSource(String logSource) {
		this.logSource = logSource;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public long getNoOfOccurencies() {
		return noOfOccurencies;
	}

	public void setNoOfOccurencies(long noOfOccurencies) {
		this.noOfOccurencies = noOfOccurencies;
	}

	public AbsLogStackTrace getAbsLogStackTrace() {
		return absLogStackTrace;
	}

	public void setAbsLogStackTrace(AbsLogStackTrace absLogStackTrace) {
		this.absLogStackTrace = absLogStackTrace;
	}
}
