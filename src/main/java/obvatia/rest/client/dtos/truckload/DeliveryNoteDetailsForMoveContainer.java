/*
 * Describes the packing note behind a container that is being moved: the note number, customer ID
 * and name, delivery point ID and description, and two link counts. All fields are plain and
 * unchecked.
 */
package obvatia.rest.client.dtos.truckload;

/**
 * The delivery note of a container that is moved to another truck load.
 */
public class DeliveryNoteDetailsForMoveContainer {
	/**
	 * The packing note number is a long value, not a reference to a packing note object.
	 */
	private long packingNoteNumber;
	private long customerID;
	private String customerName;
	/**
	 * The delivery point ID and its description are set separately, and nothing checks that they
	 * match.
	 */
	private long deliveryPointID;
	private String deliveryPointDescription;
	/**
	 * Both counts are ints filled by the producer, not counted here; for example, 3 linked
	 * containers and 0 other packing notes are simply stored as 3 and 0.
	 */
	private int numberOfLinkedContainers;
	private int numberOfOtherLinkedPackingNotes;

	public long getPackingNoteNumber() {
		return packingNoteNumber;
	}

	public void setPackingNoteNumber(long packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public String getDeliveryPointDescription() {
		return deliveryPointDescription;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription) {
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public int getNumberOfLinkedContainers() {
		return numberOfLinkedContainers;
	}

	public void setNumberOfLinkedContainers(int numberOfLinkedContainers) {
		this.numberOfLinkedContainers = numberOfLinkedContainers;
	}

	public int getNumberOfOtherLinkedPackingNotes() {
		return numberOfOtherLinkedPackingNotes;
	}

	public void setNumberOfOtherLinkedPackingNotes(int numberOfOtherLinkedPackingNotes) {
		this.numberOfOtherLinkedPackingNotes = numberOfOtherLinkedPackingNotes;
	}
}
