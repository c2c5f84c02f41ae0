/*
 * One printed note line: product, size, sequence number and amount to deliver, with Lombok
 * accessors.
 */
package obvatia.dto.eca;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: ECA note line. */
@Getter
@Setter
public class ECANoteLineDTO {
	private String productDescription;
	private long sequenceNumber;
	private String sizeDescription;
	private int toBeDeliveredAmount;
}
