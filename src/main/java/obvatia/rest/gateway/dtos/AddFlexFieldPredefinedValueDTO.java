package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: add flex field predefined value. */
@Getter
@Setter
public class AddFlexFieldPredefinedValueDTO {
}
