/*
 * Confirms one purchase order for a business unit; the confirmation date is a nullable Long, not a
 * date type.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: confirm purchase order request. */
@Getter
@Setter
public class ConfirmPurchaseOrderRequestDTO {
	private Long purchaseOrderNumber;
	private String businessUnitCode;
	private Long confirmationDate;
	private String remark;
}
