/*
 * A serializable class that declares no fields or methods of its own.
 */
package obvatia.dto.contract;

import java.io.Serializable;

public class DTOProductCompliancyStatus implements Serializable {

	private static final long serialVersionUID = 1L;
}
