/*
 * Finds, read-only, when a purchase order was first received and by which user. It uses aggregate
 * queries over the order's stock transaction links joined to their stock transactions.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The stock transactions of the receptions of purchase orders (PURCHASEORDERSTOCKTRANSACTION). */
@Repository
public class PDPurchaseOrderStockTransaction {

	/** The time of the first reception of the purchase order, or null. */
	public Timestamp getFirstReceptionTimestampForPO(long purchaseOrderID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select min(st.TRANSACTIONTIMESTAMP) from PURCHASEORDERSTOCKTRANSACTION post, STOCKTRANSACTION st "
				+ "where st.STOCKTRANSACTION_ID = post.STOCKTRANSACTION_ID and post.PURCHASEORDERHEADER_ID = ?", purchaseOrderID);
		// min over no matching rows still returns one row holding NULL. So get(0) always exists,
		// and the result is null for an order that was never received.
		return (Timestamp) rows.get(0)[0];
	}

	/** The system user of the reception of the purchase order at that time, or -1. */
	public long getFirstReceptionSystemUserForPO(long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// The timestamp must match exactly. When several receptions share it, min picks the lowest
		// user ID.
		return DbUtils.queryLong(-1, "select min(post.SYSTEMUSER_ID) from PURCHASEORDERSTOCKTRANSACTION post, STOCKTRANSACTION st where st.STOCKTRANSACTION_ID = "
				+ "post.STOCKTRANSACTION_ID and post.PURCHASEORDERHEADER_ID = ? and st.TRANSACTIONTIMESTAMP = ?", purchaseOrderID, transactionTimestamp);
	}
}
