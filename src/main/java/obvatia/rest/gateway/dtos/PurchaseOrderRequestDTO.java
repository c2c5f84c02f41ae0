/*
 * Purchase order request keys: number, business unit, approval date and supplier, each a nullable
 * wrapper, so any key can be absent.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: purchase order request. */
@Getter
@Setter
public class PurchaseOrderRequestDTO {
	private Long purchaseOrderNumber;
	private String businessUnitCode;
	private Long approvalDate;
	private Long supplierNumber;
}
