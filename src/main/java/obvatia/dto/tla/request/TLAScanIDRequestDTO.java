package obvatia.dto.tla.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: tlascan idrequest. */
@Getter
@Setter
public class TLAScanIDRequestDTO {
}
