/*
 * Plain holder with two properties and their accessors; both stay null until set, and the ID comes
 * through the PersistentObject constructors.
 */
package obvatia.bl.scan;

import java.util.List;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.PersistentObject;

/** The result of one processed shuttle import line: printed queues and a warning. */
public class ImportShuttleDataDTO extends PersistentObject {

	private String warningMessage;
	private List<PrintQueue> printQueueList;

	public ImportShuttleDataDTO() {
		super();
	}

	public ImportShuttleDataDTO(final long id) {
		super(id);
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(final String warningMessage) {
		this.warningMessage = warningMessage;
	}
	public List<PrintQueue> getPrintQueueList() {
		return printQueueList;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show here.
	 */
	public void setPrintQueueList(final List<PrintQueue> printQueueList) {
		this.printQueueList = printQueueList;
	}
}
