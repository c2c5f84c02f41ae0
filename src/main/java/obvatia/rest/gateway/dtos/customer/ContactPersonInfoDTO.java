/*
 * A contact person by number, with name, function code, active flag, contact channels, and whether
 * invoices and statements go to them.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: contact person info. */
@Getter
@Setter
public class ContactPersonInfoDTO {
	private long contactPersonNumber;
	private String name;
	private String contactPersonFunctionCode;
	private boolean active;
	private String email;
	private String phone;
	private String mobilePhone;
	private String fax;
	private boolean invoiceContactPerson;
	private boolean statementContactPerson;
}
