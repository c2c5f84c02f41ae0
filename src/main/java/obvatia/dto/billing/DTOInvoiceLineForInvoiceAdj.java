/*
 * Declares nothing but its serial version, so it carries no values.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOInvoiceLineForInvoiceAdj implements Serializable {

	private static final long serialVersionUID = 1L;
}
