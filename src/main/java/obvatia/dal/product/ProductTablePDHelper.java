package obvatia.dal.product;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class ProductTablePDHelper {

	public List dynamicGetCollectionForSearchField(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, List<Integer> allowedTypesOfMerchandize, List<Integer> allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {
		//BODY dynamicGetCollectionForSearchField
		throw new UnsupportedOperationException("ProductTablePDHelper.dynamicGetCollectionForSearchField");
	}
}
