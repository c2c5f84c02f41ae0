/*
 * The final fields, together with Lombok's equals and hashCode over both IDs, let it serve as a
 * HashSet or HashMap key.
 */
package obvatia.dto.eca;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A product and size counted on an exchange cart; equal by both IDs, so a count's sizes can be made distinct. */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class ECAProductSizeDTO {
	private final long productID;
	private final long sizeDefinitionID;
}
