/*
 * Keys of a pack content line to delete: the pack's product code plus the contents product, size
 * and fin method codes.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: delete pack content type. */
@Getter
@Setter
public class DeletePackContentTypeDTO {
	private String contentsProductCode;
	private String productCode;
	private String contentsSizeCode;
	private String contentsFinMethodCode;
}
