/*
 * Holds one garment dispenser as a persistent object: a code, a description, an interface number,
 * a sequence number and the delivery point it serves, with plain getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;

public class GarmentDispenser extends PersistentObject {

	private String code;
	private String description;
	/**
	 * A plain int interface number; the uploader classes in this package are built with the
	 * numbers 1 to 6.
	 */
	private int interfaceI;
	/**
	 * A byte, so only values from -128 to 127 fit; the setter takes a byte, so callers must cast
	 * wider values.
	 */
	private byte sequenceNumber;

	public GarmentDispenser() {
		super();
	}

	public GarmentDispenser(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getInterfaceI() {
		return interfaceI;
	}

	public void setInterfaceI(final int interfaceI) {
		this.interfaceI = interfaceI;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Declared after the other accessors but persisted like the other fields; null until it is
	 * set.
	 */
	private DeliveryPoint deliveryPoint;

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(final DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
}
