/*
 * An end date change for one product and size; dateInactive is a primitive long, so it reads 0
 * when unset.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: end date change. */
@Getter
@Setter
public class EndDateChangeDTO {
	private long dateInactive;
	private String productCode;
	private String sizeCode;
}
