/*
 * Carries an error code, the web user ID, a customer count and an interface version string as a
 * Lombok bean.
 */
package obvatia.dto.si;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: SI web user. */
@Getter
@Setter
public class SIWebUserDTO {
	private String errorCode;
	private long webUserID;
	private int nrOfCustomers;
	private String absInterfaceVersion;
}
