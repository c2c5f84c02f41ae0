package obvatia.bl.plant;

import java.io.Serializable;

public class FlexibleStorageCleanroomBatch implements Serializable {

	private static final long serialVersionUID = 1L;


}
