/*
 * Printable note header with its lines. The consumption point and department numbers are boxed
 * Long, so they can be null, while the other numbers default to zero.
 */
package obvatia.dto.eca;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: ECA print note. */
@Getter
@Setter
public class ECAPrintNoteDTO {
	private String customerName;
	private String departmentDescription;
	private String consumptionPointDescription;
	private long packingNoteNumber;
	private Long consumptionPointNumber;
	private Long departmentNumber;
	private long customerNumber;
	private long deliveryDate;
	private List<ECANoteLineDTO> noteLines;
}
