/*
 * Immutable, serializable holder of one delivery note row: the constructor sets every field once
 * and the getters only read them back, so any change needs a new instance.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.Date;

/** A delivery note of a client as the web portal lists it. */
public class DTOClientDeliveryNoteForWeb implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final long noteNumber;
	private final long batchNumber;
	/**
	 * Both Date fields keep the references passed in, not copies, so a caller that later changes
	 * such a Date also changes what the matching getter returns.
	 */
	private final Date deliveryDate;
	private final Date closingDate;
	private final int numberOfItems;

	public DTOClientDeliveryNoteForWeb(long id, long noteNumber, long batchNumber, Date deliveryDate, Date closingDate, int numberOfItems) {
		this.id = id;
		this.noteNumber = noteNumber;
		this.batchNumber = batchNumber;
		this.deliveryDate = deliveryDate;
		this.closingDate = closingDate;
		this.numberOfItems = numberOfItems;
	}

	public long getId() {
		return id;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}
}
