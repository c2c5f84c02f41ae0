package obvatia.bl.product;

import java.io.Serializable;

public class LinkedProductDTO implements Serializable {

	private static final long serialVersionUID = 1L;


}
