package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: PAL basic request. */
@Getter
@Setter
public class PALBasicRequestDTO {
}
