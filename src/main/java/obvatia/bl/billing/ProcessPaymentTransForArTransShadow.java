/*
 * Applies a payment collected on a route transaction to one open debit AR row of its invoice, in
 * two steps: a read of the open debits for the invoice header, then one update of that row. The
 * update sets the row's open amount, applied amount, open flag and timestamp. Nothing is kept
 * between calls. A missing invoice or a missing open debit ends the call early with a message and
 * writes nothing.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Applies a payment that the driver collected (route transaction type 752) to the open AR transaction of
 * the invoice that it names.
 */
@Service
public class ProcessPaymentTransForArTransShadow implements MethodObject, IABSInjectable {

	/** Books the payment (the transaction's second amount) against the invoice's open debit; "" when done, else the error message. */
	public String processApplyPaymentTrans(RouteTransaction routeTrans) throws ServerArchipelException {
		if (routeTrans.getInvoiceHeader() == null) {
			return "No invoice for the payment of route transaction " + routeTrans.getID();
		}
		// Only debits still flagged open are read, so a fully paid invoice falls into the empty
		// case below.
		List<Object[]> open = DbUtils.queryRows("select ARTRANSACTION_ID, AMOUNTOPEN from ARTRANSACTION where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D' and ISOPEN_YN = 'Y'",
				routeTrans.getInvoiceHeader().getID());
		if (open.isEmpty()) {
			return "No open amount for the invoice of route transaction " + routeTrans.getID();
		}
		// The payment is capped at the row's open amount: 120 against 100 open books 100 and
		// closes the row, and the other 20 is not booked here, while 40 against 100 leaves 60
		// open. When several rows match, only the first row returned is used.
		double amount = Math.min(routeTrans.getDoubleValue2(), DbUtils.asDouble(open.get(0)[1]));
		DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = AMOUNTOPEN - ?, TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + ?,"
				+ " ISOPEN_YN = case when AMOUNTOPEN - ? <= 0.005 then 'N' else 'Y' end, TIMESTAMP = ? where ARTRANSACTION_ID = ?",
				amount, amount, amount, new Timestamp(System.currentTimeMillis()), open.get(0)[0]);
		return "";
	}
}
