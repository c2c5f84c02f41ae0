/*
 * Bean describing a delivery point by code, description and active flag, and linking it to its
 * owning customer through a nested CustomerResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.DeliveryPoint;

/**
 * Resource form of DeliveryPoint.
 */
public class DeliveryPointResource extends PersistentResource<DeliveryPoint> {
	private String code;
	private String description;
	private boolean active;
	/**
	 * The customer travels as a full nested resource rather than an ID; null until set.
	 */
	private CustomerResource customer;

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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public CustomerResource getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerResource customer) {
		this.customer = customer;
	}
}
