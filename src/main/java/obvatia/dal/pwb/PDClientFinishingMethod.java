/*
 * Writes and queries a client's finishing method filter, the CLIENTFINISHINGMETHOD rows that link
 * a client to finishing methods. storeAll applies pending changes from a list and sends deletions
 * through removeClientFinishingMethod, and the lookup tells whether any client of a customer uses
 * such a filter.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.bl.product.FinishingMethod;
import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDClientFinishingMethod {

	public void storeAll(long clientID, List data) throws ServerArchipelException {
		// The finishing methods that the client's items may get, inserted or deleted as their DB flag says.
		for (Object o : data) {
			// Each element must be a FinishingMethod, or this cast throws a ClassCastException.
			// Flags other than 'I' and 'D' leave the row untouched.
			FinishingMethod fm = (FinishingMethod) o;
			if (fm.getDbFlag() == 'I') {
				DbUtils.update("insert into CLIENTFINISHINGMETHOD (CLIENT_ID, FINISHINGMETHOD_ID) values (?, ?)", clientID, fm.getID());
			} else if (fm.getDbFlag() == 'D') {
				removeClientFinishingMethod(clientID, fm.getID());
			}
		}
	}

	public void removeClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		DbUtils.update("delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ? and FINISHINGMETHOD_ID = ?", clientID, finishingMethodID);
	}

	public long getClientWithFinishingMethodFilter(long customerID) throws ServerArchipelException {
		// The number of the customer's first client that has a finishing method filter, or 0.
		return DbUtils.queryLong(0, "select min(C.CLIENTNUMBER) from CLIENT C where C.CUSTOMER_ID = ? and exists (select 1 from CLIENTFINISHINGMETHOD CF where CF.CLIENT_ID = C.CLIENT_ID)",
				customerID);
	}
}
