package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: pallogin request. */
@Getter
@Setter
public class PALLoginRequestDTO {
}
