/*
 * Answers whether a customer already has a rent price in CUSTOMERRENTPRICE for one exact
 * combination of product, size, finishing method, changes per week and maximum inventory.
 */
package obvatia.dal.price;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Rent prices that depend on the changes per week and the maximum inventory (CUSTOMERRENTPRICE). */
@Repository
public class PricePerChangesPerWeekAndMaxInventoryPDHelper {

	/** True when the customer has a rent price of the product, size and finishing method for the changes per week and maximum. */
	public boolean existsRentPriceForCPWMax(int changesPerWeek, int maxInventory, long customerID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		// Any count above zero, duplicates included, gives true. The markers take the customer
		// first, although the method receives it third.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERRENTPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and FINISHINGMETHOD_ID = ? and CHANGESPERWEEK = ? and MAXINVENTORY = ?", customerID, productID, sizeID, finishingMethodID,
				changesPerWeek, maxInventory) > 0;
	}
}
