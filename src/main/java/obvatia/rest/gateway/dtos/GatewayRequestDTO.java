/*
 * Base of gateway requests; it implements Serializable, and subclasses declare their own
 * serialVersionUID. customerNumber is a primitive long, so a request that never sets it carries 0
 * rather than null.
 */
package obvatia.rest.gateway.dtos;

import java.io.Serializable;

/**
 * The common part of gateway requests: the customer that the call concerns, which the request
 * logging records.
 */
public class GatewayRequestDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private long customerNumber;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
}
