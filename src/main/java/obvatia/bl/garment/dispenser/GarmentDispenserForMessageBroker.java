/*
 * Serializable value object with only getters, setters and the implicit no-argument constructor,
 * so every field starts as null or zero until it is set.
 */
package obvatia.bl.garment.dispenser;

import java.io.Serializable;

/** A garment dispenser as the message broker of the dispensers knows it: code, interface and where it stands. */
public class GarmentDispenserForMessageBroker implements Serializable {

	/**
	 * A fixed serialVersionUID; Java serialization rejects a stream whose stored value differs
	 * from this one.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private int interfaceType;
	private int sequenceNumber;
	/**
	 * The delivery point is carried as a code string and the customer as a number, not as objects,
	 * so the instance serializes without needing other domain types.
	 */
	private String deliveryPointCode;
	private long customerNumber;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(int interfaceType) {
		this.interfaceType = interfaceType;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
}
