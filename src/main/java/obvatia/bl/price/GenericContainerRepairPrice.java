/*
 * Base for container repair prices, adding a container repair type and a per-minute rate to
 * GenericPrice; GeneralContainerRepPrice extends it without change.
 */
package obvatia.bl.price;

import obvatia.bl.scan.ContainerRepairType;

/**
 * A container repair price: per repair type, fixed and per minute.
 */
public class GenericContainerRepairPrice extends GenericPrice {

	private ContainerRepairType containerRepairType;
	/**
	 * Stored as a double alongside the inherited price; it defaults to 0.0 until set.
	 */
	private double pricePerMinute;

	public GenericContainerRepairPrice() {
	}

	public GenericContainerRepairPrice(long id) {
		super(id);
	}

	public ContainerRepairType getContainerRepairType() {
		return containerRepairType;
	}

	public void setContainerRepairType(ContainerRepairType containerRepairType) {
		this.containerRepairType = containerRepairType;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

}
