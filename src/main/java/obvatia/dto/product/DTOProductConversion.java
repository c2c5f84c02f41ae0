/*
 * Serializable class that declares only its serialization version and no data.
 */
package obvatia.dto.product;

import java.io.Serializable;

public class DTOProductConversion implements Serializable {

	private static final long serialVersionUID = 1L;


}
