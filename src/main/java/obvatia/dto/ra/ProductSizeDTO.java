/*
 * A serializable pair of a product ID and a size-definition ID; Lombok generates the getters and
 * both constructors.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ProductSizeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long productID;
	private long sizeDefinitionID;
}
