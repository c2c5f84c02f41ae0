/*
 * Lombok generates getters and a constructor that takes all five fields in declaration order.
 * There are no setters, so no field can be reassigned after construction.
 */
package obvatia.dto.la;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An internet order (INTERNETORDER) of a distribution point, with its lines; the date as the mobile apps take it. */
@Getter
@AllArgsConstructor
public class LAInternetOrderDTO {
	private long id;
	private long distributionPointID;
	private long date;
	private int status;
	private List<LAInternetOrderLineDTO> lines;
}
