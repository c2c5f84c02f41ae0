/*
 * Holds, for one label, the print queue ID, the unique item ID, its ID code and a copy count; with
 * only the default constructor, every field starts at 0 or null until it is set.
 */
package obvatia.dto;

/** A label to print: the print queue and the data of the item it is for. */
public class DTOPrintQueue {

	private long printQueueID;
	private long uniqueItemID;
	private String idCode;
	private int copies;

	public long getPrintQueueID() {
		return printQueueID;
	}

	public void setPrintQueueID(final long printQueueID) {
		this.printQueueID = printQueueID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(final String idCode) {
		this.idCode = idCode;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(final int copies) {
		this.copies = copies;
	}
}
