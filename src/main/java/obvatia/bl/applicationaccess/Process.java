/*
 * Describes a kind of scheduled process with its description, log file name and an active flag.
 * PlantProcess refers to it, and its id and description show in PlantProcess.smallInfo.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A kind of scheduled process (invoicing, exports, clean-ups ...) that plants can schedule.
 */
public class Process extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;
	/**
	 * The name is stored as given; where the file is written is not decided here.
	 */
	private String logFileName;
	private boolean active;

	public Process() {
	}

	public Process(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
