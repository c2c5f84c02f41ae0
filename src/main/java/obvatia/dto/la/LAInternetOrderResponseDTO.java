package obvatia.dto.la;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: LA internet order response. */
@Getter
@Setter
public class LAInternetOrderResponseDTO {
	private String errorCode;
}
