package obvatia.dal.product;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class ProductInServiceTableHelper {

	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		//BODY dynamicGetCollection
		throw new UnsupportedOperationException("ProductInServiceTableHelper.dynamicGetCollection");
	}

	public boolean existsWeeklyRevenue() throws ServerArchipelException {
		//BODY existsWeeklyRevenue
		throw new UnsupportedOperationException("ProductInServiceTableHelper.existsWeeklyRevenue");
	}
}
