/*
 * Search result row of ID, number and description; the Lombok all-args constructor takes them in
 * that field order.
 */
package obvatia.dto.eca;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: ECA live search item line. */
@Getter
@Setter
@AllArgsConstructor
public class ECALiveSearchItemLineDTO {
	private long id;
	private String number;
	private String description;
}
