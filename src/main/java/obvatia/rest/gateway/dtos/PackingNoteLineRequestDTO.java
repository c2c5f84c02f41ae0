/*
 * One packing note line: quantity, product, size and finishing method, location, pack instructions
 * and pack sequence, with the numbers held as nullable Integers.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: packing note line request. */
@Getter
@Setter
public class PackingNoteLineRequestDTO {
	private Integer quantity;
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
	private String location;
	private String packInstructions;
	private Integer packSequence;
}
