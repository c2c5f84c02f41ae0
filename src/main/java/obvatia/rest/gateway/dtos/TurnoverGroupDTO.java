/*
 * A turnover group by code, with its description, active flag, and its tax group, legacy and sales
 * journal group codes.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: turnover group. */
@Getter
@Setter
public class TurnoverGroupDTO {
	private String code;
	private String description;
	private boolean active;
	private String taxGroupCode;
	private String legacyCode;
	private String salesJournalGroupCode;
}
