package obvatia.dto.ga.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: GA scan request. */
@Getter
@Setter
public class GAScanRequestDTO {
}
