package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: modify flex field. */
@Getter
@Setter
public class ModifyFlexFieldDTO {
}
