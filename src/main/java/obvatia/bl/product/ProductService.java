package obvatia.bl.product;

import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Service;

@Service
public class ProductService {

	public void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException {
		//BODY updateAutosoilForPLPC
		throw new UnsupportedOperationException("ProductService.updateAutosoilForPLPC");
	}
}
