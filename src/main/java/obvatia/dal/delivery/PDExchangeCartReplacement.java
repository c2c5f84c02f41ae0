/*
 * Answers two lookups on EXCHANGECARTREPLACEMENT with plain queries through DbUtils; it keeps no
 * statements and maps no objects.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The replacements of exchange carts by other containers (table EXCHANGECARTREPLACEMENT). */
@Repository
public class PDExchangeCartReplacement {

	/** The ID of the replacement of the container's exchange cart in the state (0 open, 2 replaced ...), or -1. */
	public long getExchangeCartReplacement(long containerID, int state) throws ServerArchipelException {
		// max picks the highest replacement ID when the container's carts have several in the
		// state; the join runs through EXCHANGECART because replacements refer to carts, not
		// containers.
		return DbUtils.queryLong(-1, "select max(ECR.EXCHANGECARTREPLACEMENT_ID) from EXCHANGECARTREPLACEMENT ECR, EXCHANGECART EC"
				+ " where EC.EXCHANGECART_ID = ECR.EXCHANGECART_ID and EC.CONTAINER_ID = ? and ECR.STATE = ?", containerID, state);
	}

	/** The primary ID of the container that replaces the exchange cart, or null. */
	public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException {
		// Sorting by replacement ID descending puts the latest replacement first, and only that
		// row's primary ID is used.
		java.util.List<Object[]> rows = DbUtils.queryRows("select C.PRIMARYID from EXCHANGECARTREPLACEMENT ECR, CONTAINER C"
				+ " where C.CONTAINER_ID = ECR.REPLACINGCONTAINER_ID and ECR.EXCHANGECART_ID = ? order by ECR.EXCHANGECARTREPLACEMENT_ID desc", exchangeCartID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}
}
