/*
 * Created empty inside every CustomerInfoDTO; the legacy customer number is text, while the
 * customer number is a long.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The main data of a gateway customer: its numbers and names. */
@Getter
@Setter
public class CustomerMainInfo {
	private long customerNumber;
	private String name;
	private String legacyCustomerNumber;
	private String legalName;
	private String searchName;
}
