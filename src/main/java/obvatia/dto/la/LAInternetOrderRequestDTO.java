package obvatia.dto.la;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA internet order request. */
@Getter
@Setter
public class LAInternetOrderRequestDTO {
}
