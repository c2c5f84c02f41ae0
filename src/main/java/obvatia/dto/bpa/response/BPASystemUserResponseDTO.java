/*
 * Carries the system user, the full name, a left-handed flag and a map of settings keyed by name,
 * on top of the basic response fields. It also implements Serializable, so it can be written out
 * whole.
 */
package obvatia.dto.bpa.response;

import java.io.Serializable;
import java.util.Map;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The Bulk Packing Assistant's answer to a login: the system user and its settings. */
@Getter
@Setter
public class BPASystemUserResponseDTO extends RestBasicResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String systemUser;
	private String userFullName;
	private boolean leftHandedOperation;
	/** The plant's settings that the app works with (BPAGROUPSEQ, BPAPACKBYSTOP). */
	private Map<String, String> systemSettings;
}
