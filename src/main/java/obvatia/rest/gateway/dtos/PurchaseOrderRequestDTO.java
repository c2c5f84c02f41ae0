package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: purchase order request. */
@Getter
@Setter
public class PurchaseOrderRequestDTO {
	private long purchaseOrderNumber;
	private String businessUnitCode;
	private Date approvalDate;
	private long supplierNumber;
}
