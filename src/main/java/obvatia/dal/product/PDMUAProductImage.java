package obvatia.dal.product;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import org.springframework.stereotype.Repository;

@Repository
public class PDMUAProductImage {

	public InternalImage getImage(long productID) throws ServerArchipelException {
		//BODY getImage
		throw new UnsupportedOperationException("PDMUAProductImage.getImage");
	}
}
