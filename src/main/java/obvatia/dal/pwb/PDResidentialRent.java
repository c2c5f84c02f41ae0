package obvatia.dal.pwb;

import java.sql.Date;
import java.util.List;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDResidentialRent {

	public List<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, Date date2) throws ServerArchipelException {
		//BODY loadResidentialRentForNewClient
		throw new UnsupportedOperationException("PDResidentialRent.loadResidentialRentForNewClient");
	}

	public List<Product> loadResidentialRentProducts(long customerID, Date date2) throws ServerArchipelException {
		//BODY loadResidentialRentProducts
		throw new UnsupportedOperationException("PDResidentialRent.loadResidentialRentProducts");
	}

	public List<SizeDefinition> loadResidentialRentSizeDefinitionsForProduct(long customerID, Date date2, long productID) throws ServerArchipelException {
		//BODY loadResidentialRentSizeDefinitionsForProduct
		throw new UnsupportedOperationException("PDResidentialRent.loadResidentialRentSizeDefinitionsForProduct");
	}

	public List<FinishingMethod> loadResidentialRentFinMethodsForProductAndSize(long customerID, Date date2, long productID, long sizeID) throws ServerArchipelException {
		//BODY loadResidentialRentFinMethodsForProductAndSize
		throw new UnsupportedOperationException("PDResidentialRent.loadResidentialRentFinMethodsForProductAndSize");
	}

	public boolean hasResidentialRent(long customerID, long productID, long sizeID, long fmID, boolean flag5) throws ServerArchipelException {
		//BODY hasResidentialRent
		throw new UnsupportedOperationException("PDResidentialRent.hasResidentialRent");
	}
}
