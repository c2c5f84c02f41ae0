package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: sales note. */
@Getter
@Setter
public class SalesNoteDTO {
	private String referenceNumber;
	private String remark;
}
