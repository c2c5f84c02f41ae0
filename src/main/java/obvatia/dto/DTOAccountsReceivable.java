/*
 * A serializable type with no fields or methods of its own.
 */
package obvatia.dto;

import java.io.Serializable;

public class DTOAccountsReceivable implements Serializable {

	private static final long serialVersionUID = 1L;
}
