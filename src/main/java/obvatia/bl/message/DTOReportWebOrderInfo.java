package obvatia.bl.message;

import java.io.Serializable;

public class DTOReportWebOrderInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
