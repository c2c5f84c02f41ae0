/*
 * A serializable class with only a serial version and no fields.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOStatement implements Serializable {

	private static final long serialVersionUID = 1L;
}
