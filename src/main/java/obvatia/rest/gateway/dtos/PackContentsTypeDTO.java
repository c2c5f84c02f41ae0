/*
 * Same as PackContentsDTO, but also names the pack's productCode, so a single record stands alone
 * without an enclosing pack.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: pack contents type. */
@Getter
@Setter
public class PackContentsTypeDTO {
	private String productCode;
	private String contentsProductCode;
	private String contentsSizeCode;
	private String contentsFinMethodCode;
	private int quantity;
	private String location;
	private String remark;
}
