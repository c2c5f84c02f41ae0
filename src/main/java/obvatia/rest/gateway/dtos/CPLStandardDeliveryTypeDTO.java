package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: CPL standard delivery type. */
@Getter
@Setter
public class CPLStandardDeliveryTypeDTO {
}
