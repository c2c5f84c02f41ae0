/*
 * Header of a sales note: a reference number and a remark, with the customer number inherited from
 * GatewayRequestDTO.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: sales note. */
@Getter
@Setter
public class SalesNoteDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private String referenceNumber;
	private String remark;
}
