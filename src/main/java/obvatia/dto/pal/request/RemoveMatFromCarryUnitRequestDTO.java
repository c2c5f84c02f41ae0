/*
 * Names the mat by its code alone; no carry unit ID is sent.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: remove mat from carry unit request. */
@Getter
@Setter
public class RemoveMatFromCarryUnitRequestDTO {
	private String matCode;
}
