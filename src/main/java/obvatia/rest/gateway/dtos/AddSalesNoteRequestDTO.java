/*
 * Extends SalesNoteDTO with the header of a new sales note and its work order lines, sent to
 * SalesNoteRestService as one request.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add sales note request. */
@Getter
@Setter
public class AddSalesNoteRequestDTO extends SalesNoteDTO {
	private static final long serialVersionUID = 1L;

	private String stockroomCode;
	private String creationBusinessUnitCode;
	private Long departmentNumber;
	private Long consumptionPointNumber;
	private String reasonCode;
	private Long salesEmployeeNumber;
	/**
	 * orderDate and requestedDeliveryDate are typed as java.sql.Date, while other gateway DTOs
	 * keep dates as long numbers.
	 */
	private Date orderDate;
	private Integer routeNumber;
	private Integer deliverFrom;
	private Boolean directInvoice;
	private Boolean allowPhasedDelivery;
	private Date requestedDeliveryDate;
	private String priorityCode;
	private List<SalesNoteLineDTO> workOrderLines;
}
