package obvatia.dto.pwb;

import java.io.Serializable;

public class DTODelayedBatch implements Serializable {

	private static final long serialVersionUID = 1L;


}
