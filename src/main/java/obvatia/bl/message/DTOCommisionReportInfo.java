package obvatia.bl.message;

import java.io.Serializable;

public class DTOCommisionReportInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
