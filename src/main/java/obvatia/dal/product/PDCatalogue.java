package obvatia.dal.product;

import java.util.List;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCatalogue {

	public List<Product> getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {
		//BODY getAllProductsByCatalogue
		throw new UnsupportedOperationException("PDCatalogue.getAllProductsByCatalogue");
	}
}
