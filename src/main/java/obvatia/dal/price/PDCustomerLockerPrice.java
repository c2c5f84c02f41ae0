/*
 * Removes every CUSTOMERLOCKERPRICE row of one price kind for one locker management in a single
 * delete. The repository keeps no state, and rows of other kinds are left untouched.
 */
package obvatia.dal.price;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The rent (PRICEKIND 1) and service (2) prices of a customer's locker management (CUSTOMERLOCKERPRICE). */
@Repository
public class PDCustomerLockerPrice {

	/** Deletes all prices of the kind of the locker management. */
	public void deleteAllPrices(long customerLockerManagementID, int priceKind) throws ServerArchipelException {
		DbUtils.update("delete from CUSTOMERLOCKERPRICE where CUSTOMERLOCKERMANAGEMENT_ID = ? and PRICEKIND = ?", customerLockerManagementID,
				priceKind);
	}
}
