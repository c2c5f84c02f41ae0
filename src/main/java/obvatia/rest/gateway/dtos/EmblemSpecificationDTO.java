/*
 * Emblem settings of a product: a primitive type that defaults to 0, text and border colour codes
 * and a font description.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: emblem specification. */
@Getter
@Setter
public class EmblemSpecificationDTO {
	private int emblemType;
	private String textColorCode;
	private String borderColorCode;
	private String emblemFontDescription;
}
