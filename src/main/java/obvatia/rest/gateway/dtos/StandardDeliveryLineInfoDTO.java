/*
 * Identifies a standard delivery line by the nested product per distribution point key, the
 * delivery scheme code, an active date held as a nullable Long, and a season code.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: standard delivery line info. */
@Getter
@Setter
public class StandardDeliveryLineInfoDTO {
	private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;
	private String deliverySchemeCode;
	private Long dateActive;
	private String seasonCode;
}
