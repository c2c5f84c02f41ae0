/*
 * EDI data of a customer: its contact person, requisition number and accounting string, with the
 * row's IDs, a DB flag, a system user and a timestamp.
 */
package obvatia.rest.gateway.dtos.customer;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer EDI info. */
@Getter
@Setter
public class CustomerEDIInfo {
	private long customerID;
	private String DBFlag;
	private String customer;
	private long ID;
	private long systemUserID;
	private Timestamp timestamp;
	private long ediContactPersonNumber;
	private String ediContactPersonName;
	private String requisitionNumber;
	private String accountingString;
}
