/*
 * Declares a Serializable type with no fields beyond its version ID.
 */
package obvatia.dto.ws.freedompay;

import java.io.Serializable;

public class ResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
