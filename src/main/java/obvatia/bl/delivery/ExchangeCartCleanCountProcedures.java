/*
 * Looks up the cycle lines of exchange carts by container and customer. Each line's ID is wrapped
 * in a MultiReadExchangeCartCleanReturn for the clean-return scan.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** The clean count of an exchange cart: the products of the cart's cycle (EXCHANGECARTCYCLE) for a clean return. */
@Service
public class ExchangeCartCleanCountProcedures extends GenericService {

	/** One row per product of the active exchange cart of the container at the customer (its cycle line's ID). */
	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerId, long customerId) throws ServerArchipelException {
		// No matching active cart yields an empty list, not an error.
		List<MultiReadExchangeCartCleanReturn> result = new ArrayList<>();
		// Rows come back in EXCHANGECARTCYCLE_ID order. A null ACTIVE counts as 'Y'. If several
		// active carts share the container and customer, their lines are returned together in one
		// list.
		for (long id : DbUtils.queryLongs("select ECC.EXCHANGECARTCYCLE_ID from EXCHANGECARTCYCLE ECC, EXCHANGECART EC where EC.EXCHANGECART_ID = ECC.EXCHANGECART_ID"
				+ " and EC.CONTAINER_ID = ? and EC.CUSTOMER_ID = ? and nvl(EC.ACTIVE, 'Y') = 'Y' order by ECC.EXCHANGECARTCYCLE_ID", containerId, customerId)) {
			result.add(new MultiReadExchangeCartCleanReturn(id));
		}
		return result;
	}
}
