package obvatia.dto.ga;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: GA response. */
@Getter
@Setter
public class GAResponseDTO {
	private String errorCode;
}
