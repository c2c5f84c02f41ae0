/*
 * One instruction of a standard delivery line: the line itself, plus a day number and an amount,
 * both nullable wrappers.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: standard delivery line instruction type all. */
@Getter
@Setter
public class StandardDeliveryLineInstructionTypeAllDTO {
	private StandardDeliveryLineInfoDTO standardDeliveryLine;
	private Long dayNumber;
	private Integer amount;
}
