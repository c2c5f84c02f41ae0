package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: flex field template. */
@Getter
@Setter
public class FlexFieldTemplateDTO {
}
