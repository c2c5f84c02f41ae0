/*
 * Answers queries about the customer's clients that have rows in CLIENTPRODFINISHINGMETHOD, a
 * per-product finishing method filter. It finds the lowest such client number, lists the other
 * such clients, and counts the filter rows of one product and finishing method pair across the
 * customer.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.pwb.Client;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDClientProdFinishingMethod {

	public long getClientWithProductFinishingMethodFilter(long customerID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select min(C.CLIENTNUMBER) from CLIENT C where C.CUSTOMER_ID = ? and exists (select 1 from CLIENTPRODFINISHINGMETHOD CPF where CPF.CLIENT_ID = C.CLIENT_ID)",
				customerID);
	}

	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID) throws ServerArchipelException {
		// The customer's clients (other than clientID) that have a product and finishing method filter.
		List<Client> result = new ArrayList<>();
		// The result is in client number order.
		for (Object[] row : DbUtils.queryRows("select C.CLIENT_ID, C.NAME, C.CLIENTNUMBER from CLIENT C where C.CUSTOMER_ID = ? and C.CLIENT_ID <> ? "
				+ "and exists (select 1 from CLIENTPRODFINISHINGMETHOD CPF where CPF.CLIENT_ID = C.CLIENT_ID) order by C.CLIENTNUMBER", customerID, clientID)) {
			// The ID is read through Number because its Java type depends on the driver; a NULL
			// client number becomes 0.
			Client c = new Client(((Number) row[0]).longValue());
			c.setName((String) row[1]);
			c.setClientNumber(row[2] == null ? 0 : ((Number) row[2]).longValue());
			result.add(c);
		}
		return result;
	}

	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
		// The count is narrowed to int for the caller.
		return (int) DbUtils.queryLong(0, "select count(*) from CLIENTPRODFINISHINGMETHOD CPF join CLIENT C on C.CLIENT_ID = CPF.CLIENT_ID where C.CUSTOMER_ID = ? "
				+ "and CPF.PRODUCT_ID = ? and CPF.FINISHINGMETHOD_ID = ?", customerID, productID, finishingMethodID);
	}
}
