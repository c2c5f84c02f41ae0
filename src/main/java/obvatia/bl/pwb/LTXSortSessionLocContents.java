/*
 * Records what fills one LTXSortSessionLocation: a client, its delivery note, room and customer
 * name. PWBProcedures.getURIforOUTSCANSORTDEVICE joins these rows by client to find the row and
 * position codes for a scanned item.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortSessionLocContents extends PersistentObject {

	public LTXSortSessionLocContents() {
	}

	public LTXSortSessionLocContents(long id) {
		super(id);
	}

	private ClientDeliveryNote clientDeliveryNote;
	private String room;
	private String customerName;
	/**
	 * The sort device lookup matches this against the scanned item's client, so a contents row
	 * without a client is never found that way.
	 */
	private Client client;
	private LTXSortSessionLocation ltxSortSessionLocation;

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public LTXSortSessionLocation getLtxSortSessionLocation() {
		return ltxSortSessionLocation;
	}

	public void setLtxSortSessionLocation(LTXSortSessionLocation ltxSortSessionLocation) {
		this.ltxSortSessionLocation = ltxSortSessionLocation;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}
}
