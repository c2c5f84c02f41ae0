/*
 * Inactivates a customer, given its number and the inactive date as java.sql.Date.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: inactivate customer request. */
@Getter
@Setter
public class InactivateCustomerRequestDTO {
	private long customerNumber;
	private Date inactiveDate;
}
