package obvatia.dto.tla.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA truck loading info request. */
@Getter
@Setter
public class TLATruckLoadingInfoRequestDTO {
}
