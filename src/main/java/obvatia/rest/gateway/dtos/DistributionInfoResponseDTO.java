package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: distribution info response. */
@Getter
@Setter
public class DistributionInfoResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

}
