/*
 * A product group with its tax group and one turnover group code for each of rent, wash,
 * replacement, sales, loss, advance, corrections and wash COG. Its flags are nullable Booleans, so
 * each can be absent rather than false.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: product group. */
@Getter
@Setter
public class ProductGroupDTO {
	private String code;
	private String description;
	private Boolean active;
	private String activityCode;
	private String taxGroupCode;
	private String rentTurnoverGroupCode;
	private String washTurnoverGroupCode;
	private String replacementTurnoverGroupCode;
	private String salesTurnoverGroupCode;
	private String lossTurnoverGroupCode;
	private String advanceTurnoverGroupCode;
	private String correctionsTurnoverGroupCode;
	private String washCOGTurnoverGroupCode;
	private Boolean excludeCorrShortages;
	private Boolean excludeCorrOrderDeliveries;
	private String legacyCode;
}
