/*
 * Builds the check-in screen list by asking the PDRouteTransaction bean, fetched from Main on each
 * call, for the route transactions that match the criteria.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Reads the service route transactions for the check-in screen of the web portal.
 */
@Repository
public class PDRouteTransactionForWebX {

	/** The service transactions (route transactions of category service) that match the criteria. */
	public List<DTOServiceRouteTransaction> getServiceTransactionsForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException {
		List<DTOServiceRouteTransaction> result = new ArrayList<>();
		PDRouteTransaction pdRouteTransaction = Main.getBean(PDRouteTransaction.class);
		// The list has one entry per returned transaction, in the order getCollection gives them.
		for (RouteTransaction rt : pdRouteTransaction.getCollection(sc)) {
			// The DTO carries no fields yet: one per matching transaction.
			result.add(new DTOServiceRouteTransaction());
		}
		// No matching transaction gives an empty list, never null.
		return result;
	}
}
