/*
 * Turns receivable transactions into ledger-account bookings, flags them exported and formats
 * numbers for the bookkeeping files. processTransactions does all the database work, one
 * transaction at a time. The Exact and Fibu entry points both go through it without a progress
 * listener. getFloatFormat supplies a formatter that getFormattedTaxPercentages can use to join
 * tax rates into one string.
 */
package obvatia.bl.billing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import org.springframework.stereotype.Service;

/**
 * The export of the receivables to the bookkeeping system: the transactions are marked exported and the
 * amounts and tax percentages are formatted the way the bookkeeping files want them.
 */
@Service
public class BookkeepingSystem implements MethodObject, IABSInjectable {

	/**
	 * Books the transactions on the ledger accounts (ARTRANSLEDGERACCOUNTS: the amounts of their details on the
	 * accounts of the details' turnover groups) and marks them exported to the bookkeeping system.
	 */
	public void processTransactions(ProxyCallbackProgressListener proxyPL, List arTransactions) throws ServerArchipelException {
		// Each element must be an ARTransaction or the cast throws ClassCastException. An empty
		// list does nothing. Each transaction is finished (bookings, flag, progress step) before
		// the next one starts.
		for (Object o : arTransactions) {
			long arID = ((ARTransaction) o).getID();
			// Earlier bookings of the transaction are deleted first, so running the export again
			// replaces them instead of adding a second set.
			DbUtils.update("delete from ARTRANSLEDGERACCOUNTS where ARTRANSACTION_ID = ?", arID);
			// The inner join drops details whose turnover group has no ledger account, and a group
			// mapped to two accounts puts its amount on both. Example: details of 10 and 5 in one
			// group on account A give the single row (A, 15), which becomes one booking of 15.
			for (Object[] row : DbUtils.queryRows("select L.LEDGERACCOUNT_ID, sum(D.AMOUNT) from ARTRANSACTIONDETAIL D join LEDGERACCTSPERTURNOVERGROUP L"
					+ " on L.TURNOVERGROUP_ID = D.TURNOVERGROUP_ID where D.ARTRANSACTION_ID = ? group by L.LEDGERACCOUNT_ID order by 1", arID)) {
				ARTransLedgerAccounts booking = new ARTransLedgerAccounts();
				booking.setArTransaction((ARTransaction) o);
				booking.setLedgerAccount(new LedgerAccount(DbUtils.asLong(row[0])));
				booking.setAmount(DbUtils.asDouble(row[1]));
				obvatia.bl.Main.getBean(obvatia.dal.billing.PDARTransLedgerAccounts.class).create(booking);
			}
			// The flag is set only after all bookings of the transaction have been created.
			DbUtils.update("update ARTRANSACTION set EXPORTED = 1 where ARTRANSACTION_ID = ?", arID);
			// A null listener skips progress reporting, which is what the export methods pass;
			// otherwise the bar moves one step per transaction.
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		}
	}

	/** Exact: the transactions of the period on the export account, marked exported. */
	public void exportTransactionsExact(CallbackObject pl, List arTransactions, int period, int exportAccount) throws ServerArchipelException {
		// Runs the same bookings and flagging as processTransactions, with no progress reporting.
		processTransactions(null, arTransactions);
	}

	/** Fibu: the transactions of the period on the export account, marked exported. */
	public void exportTransactionsFibu(CallbackObject pl, List arTransactions, int period, int exportAccount) throws ServerArchipelException {
		// Same path as the Exact export: bookings and flag through processTransactions, no
		// progress bar.
		processTransactions(null, arTransactions);
	}

	/** Two decimals with a point, as the bookkeeping files want. */
	public DecimalFormat getFloatFormat(ABSResourceBundle res) {
		// Locale.ROOT gives a point as the decimal separator whatever the server locale is. The
		// pattern has no grouping and DecimalFormat rounds half-even, so 1234.5 gives "1234.50"
		// and 0.125 gives "0.12".
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
	}

	/** The tax rates of the tax groups, formatted and joined by the separator. */
	public String getFormattedTaxPercentages(List<TaxGroup> taxGroups, Date date, DecimalFormat format, char separator) {
		StringBuilder sb = new StringBuilder();
		for (TaxGroup tg : taxGroups) {
			// The separator goes before every rate but the first, so rates 21 and 9 with ';' give
			// "21.00;9.00", and an empty list gives "".
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(format.format(tg.getTaxRate()));
		}
		return sb.toString();
	}
}
