/*
 * Hostname, port and protocol of the LPS connection, filled through Lombok setters.
 */
package obvatia.dto.eca;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: LPS settings. */
@Getter
@Setter
public class LPSSettingsDTO {
	private String hostname;
	private int port;
	private String protocol;
}
