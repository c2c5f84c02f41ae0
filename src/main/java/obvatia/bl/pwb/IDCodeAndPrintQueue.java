/*
 * Pairs an ID code string with a print-queue entry for a residential item, so one call can return
 * both; it is the return type of IPWBMgr.generateLabel.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class IDCodeAndPrintQueue implements Serializable {
	private String idCode;
	private obvatia.bl.applicationaccess.PrintQueueResidentialItem printQueue;


	private static final long serialVersionUID = 1L;

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public obvatia.bl.applicationaccess.PrintQueueResidentialItem getPrintQueue() {
		return printQueue;
	}

	public void setPrintQueue(obvatia.bl.applicationaccess.PrintQueueResidentialItem printQueue) {
		this.printQueue = printQueue;
	}
}
