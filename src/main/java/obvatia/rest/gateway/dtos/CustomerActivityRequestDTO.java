/*
 * Sets up or changes one activity of a customer. customerNumber is primitive and reads 0 when
 * omitted, while the other settings stay null.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: customer activity request. */
@Getter
@Setter
public class CustomerActivityRequestDTO {
	private long customerNumber;
	private String activityCode;
	private String processBusinessUnitCode;
	private String invoiceBusinessUnitCode;
	private Integer invoiceFrequencyNumber;
	private Boolean separateInvoice;
	private Boolean includeNotActivityRelCharges;
	private Long cutOffDate;
}
