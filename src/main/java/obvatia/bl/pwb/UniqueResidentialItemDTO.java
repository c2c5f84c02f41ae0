package obvatia.bl.pwb;

import java.io.Serializable;

public class UniqueResidentialItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;


}
