package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: billing comment type. */
@Getter
@Setter
public class BillingCommentTypeDTO {
	private int type;
	private Date startDate;
	private Date endDate;
	private String description;
}
