package obvatia.dto.ra;

import java.io.Serializable;

public class RouteTransactionForCountDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
