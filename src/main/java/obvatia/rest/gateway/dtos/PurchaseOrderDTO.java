package obvatia.rest.gateway.dtos;

import java.sql.Date;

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
	private Date orderDate;
	private String statusCode;
	private String statusDescription;
	private Date approvalDate;
	private String approvalUserName;
	private Date confirmedDate;
	private String confirmedUserName;
	private Date cancelledDate;
	private String cancelledUserName;
	private Date firstReceivingDate;
	private Date lastReceivingDate;
	private int origin;
	private int purchaseOrderType;
	private String remark;
	private String currencyCode;
	private String stockroomDescription;
	private long requestedDate;
}
