/*
 * A purchase order header: business unit, number, priority, supplier, stockroom, buyer, delivery
 * address and status, plus who approved, confirmed or cancelled it and when. Every date is a
 * primitive long, so a date that is never set reads 0 rather than null.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: purchase order. */
@Getter
@Setter
public class PurchaseOrderDTO {
	private String businessUnitCode;
	private long purchaseOrderNumber;
	private long orderPriority;
	private long supplierNumber;
	private String supplierName;
	private String stockroomCode;
	private String buyerCode;
	private String deliveryStreet;
	private String deliveryCity;
	private String deliveryZipcode;
	private long orderDate;
	private String statusCode;
	private String statusDescription;
	private long approvalDate;
	private String approvalUserName;
	private long confirmedDate;
	private String confirmedUserName;
	private long cancelledDate;
	private String cancelledUserName;
	private long firstReceivingDate;
	private long lastReceivingDate;
	private int origin;
	private int purchaseOrderType;
	private String remark;
	private String currencyCode;
	private String stockroomDescription;
	private long requestedDate;
}
