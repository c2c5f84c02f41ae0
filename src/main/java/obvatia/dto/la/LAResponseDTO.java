package obvatia.dto.la;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The Linen Assistant's answer to a call; its error code is set when the call failed. */
@Getter
@Setter
public class LAResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String errorCode;
}
