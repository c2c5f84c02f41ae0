package obvatia.dto.billing;

import java.io.Serializable;

public class DTOInvoiceHeaderDetails implements Serializable {

	private static final long serialVersionUID = 1L;
}
