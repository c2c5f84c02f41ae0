package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add sales note request. */
@Getter
@Setter
public class AddSalesNoteRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private String stockroomCode;
	private String creationBusinessUnitCode;
	private Long departmentNumber;
	private Long consumptionPointNumber;
	private String reasonCode;
	private long salesEmployeeNumber;
	private Date orderDate;
	private Integer routeNumber;
	private Integer deliverFrom;
	private Boolean directInvoice;
	private Boolean allowPhasedDelivery;
	private String referenceNumber;
	private Date requestedDeliveryDate;
	private String priorityCode;
	private String workOrderLines;
	private String remark;
}
