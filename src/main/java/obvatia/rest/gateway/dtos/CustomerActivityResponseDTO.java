/*
 * Reports one customer activity. Unlike CustomerActivityRequestDTO, every number and flag is
 * primitive, so the answer always carries them all, as 0 or false when unset.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: customer activity response. */
@Getter
@Setter
public class CustomerActivityResponseDTO {
	private String activityCode;
	private String processBusinessUnitCode;
	private String invoiceBusinessUnitCode;
	private boolean finalInvoiceCreated;
	private int invoiceFrequencyNumber;
	private boolean separateInvoice;
	private boolean includeNotActivityRelCharges;
	private long cutOffDate;
}
