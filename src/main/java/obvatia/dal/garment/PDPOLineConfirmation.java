/*
 * Reads supplier confirmations of purchase order lines, joining POLINECONFIRMATION with
 * PURCHASEORDERLINE to reach the order header. Nothing is written here. One method returns the
 * confirmations as DTOs; the others return the earliest or latest confirmation time of an order
 * and the user who confirmed at a given time, through two private query helpers.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DTOPOLineConfimation;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The confirmations of the purchase order lines by the suppliers (POLINECONFIRMATION). */
@Repository
public class PDPOLineConfirmation {

	/** The confirmations of the lines of the criteria's purchase order, in time order. */
	public List<DTOPOLineConfimation> getPOLineConfimationsCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException {
		// The ID is -1 when the criteria hold no purchase order header; the "? = -1" condition
		// then drops the header filter and confirmations of all orders are returned. The ID is
		// bound twice because it fills two placeholders.
		long poID = DbUtils.conditionLong(conditions, "purchaseOrderHeader", -1);
		List<DTOPOLineConfimation> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select plc.PURCHASEORDERLINE_ID, pol.PRODUCT_LINK_ID, pol.SIZEDEFINITION_LINK_ID, plc.QUANTITYCONFIRMED, plc.CONFIRMEDDATE, "
				+ "plc.TRANSACTIONTIMESTAMP, plc.SYSTEMUSER_ID from POLINECONFIRMATION plc, PURCHASEORDERLINE pol where pol.PURCHASEORDERLINE_ID = "
				+ "plc.PURCHASEORDERLINE_ID and (? = -1 or pol.PURCHASEORDERHEADER_ID = ?) order by plc.TRANSACTIONTIMESTAMP", poID, poID)) {
			DTOPOLineConfimation dto = new DTOPOLineConfimation();
			// Row values follow the select order: numeric columns go through asLong, and the two
			// timestamp columns are cast directly.
			dto.setPurchaseOrderLineID(DbUtils.asLong(row[0]));
			dto.setProductID(DbUtils.asLong(row[1]));
			dto.setSizeDefinitionID(DbUtils.asLong(row[2]));
			dto.setQuantityConfirmed(DbUtils.asLong(row[3]));
			dto.setConfirmedDate((Timestamp) row[4]);
			dto.setTransactionTimestamp((Timestamp) row[5]);
			dto.setSystemUserID(DbUtils.asLong(row[6]));
			result.add(dto);
		}
		return result;
	}

	private Timestamp confirmationTime(String function, long purchaseOrderID) throws ServerArchipelException {
		// function is put into the SQL text, and the only callers pass "min" or "max". An
		// aggregate without group by always returns one row, so get(0) exists, and its value is
		// null when the order has no confirmations.
		return (Timestamp) DbUtils.queryRows("select " + function + "(plc.TRANSACTIONTIMESTAMP) from POLINECONFIRMATION plc, PURCHASEORDERLINE pol where "
				+ "pol.PURCHASEORDERLINE_ID = plc.PURCHASEORDERLINE_ID and pol.PURCHASEORDERHEADER_ID = ?", purchaseOrderID).get(0)[0];
	}

	private long confirmationUser(long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// Only confirmations of the order at exactly that timestamp match. When several users
		// share the timestamp, the smallest SYSTEMUSER_ID is returned; -1 is given to queryLong
		// for the no-match case.
		return DbUtils.queryLong(-1, "select min(plc.SYSTEMUSER_ID) from POLINECONFIRMATION plc, PURCHASEORDERLINE pol where pol.PURCHASEORDERLINE_ID = "
				+ "plc.PURCHASEORDERLINE_ID and pol.PURCHASEORDERHEADER_ID = ? and plc.TRANSACTIONTIMESTAMP = ?", purchaseOrderID, transactionTimestamp);
	}

	public Timestamp getFirstConfirmationDate(long purchaseOrderID) throws ServerArchipelException {
		return confirmationTime("min", purchaseOrderID);
	}

	public Timestamp getLastConfirmationDate(long purchaseOrderID) throws ServerArchipelException {
		return confirmationTime("max", purchaseOrderID);
	}

	public long getFirstConfirmationSystemUser(long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// Both user getters run the same query, so which user comes back depends only on the
		// timestamp passed: use the result of getFirstConfirmationDate or getLastConfirmationDate.
		return confirmationUser(purchaseOrderID, transactionTimestamp);
	}

	public long getLastConfirmationSystemUser(long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		return confirmationUser(purchaseOrderID, transactionTimestamp);
	}
}
