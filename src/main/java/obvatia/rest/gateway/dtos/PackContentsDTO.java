/*
 * One line of a pack's contents: contents product, size and fin method codes, a primitive quantity
 * defaulting to 0, a location and a remark.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: pack contents. */
@Getter
@Setter
public class PackContentsDTO {
	private String contentsProductCode;
	private String contentsSizeCode;
	private String contentsFinMethodCode;
	private int quantity;
	private String location;
	private String remark;
}
