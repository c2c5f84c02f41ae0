package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: pack contents type. */
@Getter
@Setter
public class PackContentsTypeDTO {
}
