/*
 * An image record: code, description, name and the image content itself, carried as a string.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: image type. */
@Getter
@Setter
public class ImageTypeDTO {
	private String imageCode;
	private String imageDescription;
	private String imageName;
	private String image;
}
