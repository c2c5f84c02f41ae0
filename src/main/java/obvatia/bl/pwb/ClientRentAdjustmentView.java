package obvatia.bl.pwb;

import java.io.Serializable;

public class ClientRentAdjustmentView implements Serializable {

	private static final long serialVersionUID = 1L;


}
