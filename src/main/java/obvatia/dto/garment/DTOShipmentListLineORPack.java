/*
 * Places one unique item, known by ID and ID code, on a shipment list line and in a numbered
 * transport unit. The list ID is stored beside the line ID rather than looked up.
 */
package obvatia.dto.garment;

/** An OR pack on a shipment list line. */
public class DTOShipmentListLineORPack {

	private long shipmentListLineID;
	private long shipmentListID;
	private long uniqueItemID;
	private String idCode;
	/**
	 * An int with no range check; zero is its unset default.
	 */
	private int transportUnitNo;

	public long getShipmentListLineID() {
		return shipmentListLineID;
	}

	public void setShipmentListLineID(final long shipmentListLineID) {
		this.shipmentListLineID = shipmentListLineID;
	}

	public long getShipmentListID() {
		return shipmentListID;
	}

	public void setShipmentListID(final long shipmentListID) {
		this.shipmentListID = shipmentListID;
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

	public int getTransportUnitNo() {
		return transportUnitNo;
	}

	public void setTransportUnitNo(final int transportUnitNo) {
		this.transportUnitNo = transportUnitNo;
	}
}
