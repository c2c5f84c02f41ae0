package obvatia.dto.bpa.response;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The Bulk Packing Assistant's answer to a login: the system user and its settings. */
@Getter
@Setter
public class BPASystemUserResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String systemUser;
	private String userFullName;
	private boolean leftHandedOperation;
}
