/*
 * Ties a unique residential item to the delivery note line it was scanned out on and the one it
 * was scanned in on. The same item can therefore be followed from its outgoing note to its
 * returning note.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteLineScan extends PersistentObject {

	public ClientDeliveryNoteLineScan() {
	}

	public ClientDeliveryNoteLineScan(long id) {
		super(id);
	}

	private UniqueResidentialItem uniqueResidentialItem;
	/**
	 * Out- and in-scan lines are separate references and may be different lines, on different
	 * notes.
	 */
	private ClientDeliveryNoteLine outscanClientDeliveryNoteLine;
	private ClientDeliveryNoteLine inscanClientDeliveryNoteLine;

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public ClientDeliveryNoteLine getOutscanClientDeliveryNoteLine() {
		return outscanClientDeliveryNoteLine;
	}

	public void setOutscanClientDeliveryNoteLine(ClientDeliveryNoteLine outscanClientDeliveryNoteLine) {
		this.outscanClientDeliveryNoteLine = outscanClientDeliveryNoteLine;
	}

	public ClientDeliveryNoteLine getInscanClientDeliveryNoteLine() {
		return inscanClientDeliveryNoteLine;
	}

	public void setInscanClientDeliveryNoteLine(ClientDeliveryNoteLine inscanClientDeliveryNoteLine) {
		this.inscanClientDeliveryNoteLine = inscanClientDeliveryNoteLine;
	}
}
