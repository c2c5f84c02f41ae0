package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: confirm purchase order request. */
@Getter
@Setter
public class ConfirmPurchaseOrderRequestDTO {
	private long purchaseOrderNumber;
	private String businessUnitCode;
	private Date confirmationDate;
	private String remark;
}
