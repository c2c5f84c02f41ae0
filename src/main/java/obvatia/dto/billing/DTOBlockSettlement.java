/*
 * A serializable class with no fields or methods of its own.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOBlockSettlement implements Serializable {

	private static final long serialVersionUID = 1L;
}
