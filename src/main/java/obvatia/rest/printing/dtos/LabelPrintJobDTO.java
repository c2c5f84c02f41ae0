/*
 * Holds a single long, the print queue ID, which is 0 until set; it does not extend LPSBasicDTO.
 */
package obvatia.rest.printing.dtos;

/**
 * Request of the label printing service for the label file of a print queue.
 */
public class LabelPrintJobDTO {

	private long printQueueID;

	public long getPrintQueueID() {
		return printQueueID;
	}

	public void setPrintQueueID(long printQueueID) {
		this.printQueueID = printQueueID;
	}
}
