/*
 * Update of a packing note header: the delivery date as a nullable Long, a transport article, a
 * reference number and a remark.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: packing note update request. */
@Getter
@Setter
public class PackingNoteUpdateRequestDTO {
	private Long deliveryDate;
	private String transportArticleCode;
	private String referenceNumber;
	private String remark;
}
