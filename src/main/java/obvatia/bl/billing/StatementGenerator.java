/*
 * Works in two steps that share the ARTRANSACTION and FINANCECHARGE tables. First, finance charges
 * are created for overdue open debits. Later, statement generation gathers each customer's open
 * transactions plus the finance charges not yet linked to an invoice header. createStatement
 * inserts the header row directly, adds lines through the statement-line delegate, links each
 * finance charge to the statement and writes the total at the end.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDStatementLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import org.springframework.stereotype.Service;

/**
 * Generates the finance charges on overdue receivables and the statements of the bill-to customers: a
 * statement is an invoice header of document type 2 whose lines list the customer's open items.
 */
@Service
public class StatementGenerator implements MethodObject, IABSInjectable {

	/** Days after which an open debit is overdue for finance charges. */
	private static final int OVERDUE_DAYS = 30;

	private PDFinanceCharge pdFinanceCharge;
	private PDStatementLine pdStatementLine;

	/**
	 * Charges FINANCECHARGEPERCENTAGE percent on the open debits of each bill-to customer that are overdue
	 * at the cut-off date. Returns the number of finance charges made.
	 */
	public int generateFinanceChargesOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, Date cutOffDate) throws ServerArchipelException {
		Float percentage = getFloatSettingValue("FINANCECHARGEPERCENTAGE");
		// A missing or non-positive percentage, or a null cut-off date, makes the run do nothing
		// and return 0.
		if (percentage == null || percentage <= 0 || cutOffDate == null) {
			return 0;
		}
		// Example: a cut-off of 31 March gives 1 March, and only transactions dated strictly
		// before 1 March count as overdue.
		java.sql.Date overdueBefore = java.sql.Date.valueOf(new java.sql.Date(cutOffDate.getTime()).toLocalDate().minusDays(OVERDUE_DAYS));
		int count = 0;
		// Makes one charge per bill-to customer on the summed open amount of its overdue debits;
		// credits are not netted against it.
		for (Object[] row : DbUtils.queryRows("select BILLTOCUSTOMERLINK_ID, sum(AMOUNTOPEN) from ARTRANSACTION where DEBITCREDIT = 'D' and ISOPEN_YN = 'Y'"
				+ " and AMOUNTOPEN > 0 and ARTRANSACTIONDATE < ? group by BILLTOCUSTOMERLINK_ID order by BILLTOCUSTOMERLINK_ID", overdueBefore)) {
			double overdue = DbUtils.asDouble(row[1]);
			FinanceCharge fc = new FinanceCharge();
			fc.setCustomer(new Customer(DbUtils.asLong(row[0])));
			fc.setCutOffDate(cutOffDate);
			fc.setOverdueAmount(overdue);
			// Rounds to cents: an overdue amount of 1234.56 at 1.5 percent gives round(1851.84) =
			// 1852, and dividing by 100 gives 18.52.
			fc.setAmount(Math.round(overdue * percentage) / 100d);
			pdFinanceCharge.create(fc);
			count++;
		}
		if (proxyPL != null) {
			proxyPL.setMessage(count + " finance charges generated");
		}
		return count;
	}

	/**
	 * Makes a statement for each bill-to customer in the filter's number range that has open items: its
	 * lines are the open AR transactions and the outstanding finance charges, which the statement takes.
	 * Returns the IDs of the statements.
	 */
	public List<Long> generateStatementsOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, DTOGenerateStatementsDlgFilter filter, long layoutID, int origin)
			throws ServerArchipelException {
		Date statementDate = filter.getStatementDate() != null ? filter.getStatementDate() : new Date();
		// A maximum customer number of 0 or less means there is no upper bound.
		long maxCustomerNo = filter.getMaxCustomerNo() > 0 ? filter.getMaxCustomerNo() : Long.MAX_VALUE;
		List<Long> statements = new ArrayList<>();
		// A customer qualifies with any open transaction, debit or credit, or with an unlinked
		// finance charge. Sort option 1 orders by name; any other value orders by customer number.
		for (Long customerID : DbUtils.queryLongs("select C.CUSTOMER_ID from CUSTOMER C where C.CUSTOMERNUMBER between ? and ? and (exists (select 1 from ARTRANSACTION A"
				+ " where A.BILLTOCUSTOMERLINK_ID = C.CUSTOMER_ID and A.ISOPEN_YN = 'Y') or exists (select 1 from FINANCECHARGE F where F.CUSTOMER_ID = C.CUSTOMER_ID"
				+ " and F.INVOICEHEADER_ID is null)) order by " + (filter.getSortOn() == 1 ? "C.NAME" : "C.CUSTOMERNUMBER"), filter.getMinCustomerNo(), maxCustomerNo)) {
			statements.add(createStatement(customerID, statementDate, filter.getBusinessUnitID()));
		}
		if (proxyPL != null) {
			proxyPL.setMessage(statements.size() + " statements generated");
		}
		return statements;
	}

	private long createStatement(long customerID, Date statementDate, long businessUnitID) throws ServerArchipelException {
		long statementID;
		long statementNumber;
		try {
			// The header ID and the statement number come from separate sources; an SQLException
			// from either is wrapped in a ServerArchipelException.
			statementID = pdStatementLine.getTableNextID(Transaction.getConnection(), "INVOICEHEADER");
			statementNumber = pdStatementLine.getSequenceNextVal(Transaction.getConnection(), "SEQ_STATEMENTNUMBER");
		} catch (java.sql.SQLException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		// Bill-to and debtor are both set to the customer; a business unit ID of 0 or less is
		// stored as null.
		DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, DEBTOR_ID, INVOICEBUSINESSUNIT_ID,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 2, ?, ?, ?, ?, ?, ?)", statementID, statementNumber, new java.sql.Date(statementDate.getTime()), customerID, customerID,
				businessUnitID > 0 ? businessUnitID : null, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()));
		InvoiceHeader statement = new InvoiceHeader(statementID);
		int lineNumber = 1;
		double total = 0;
		for (Object[] row : DbUtils.queryRows("select A.ARTRANSACTION_ID, A.INVOICENUMBER, A.ARTRANSACTIONDATE, A.AMOUNT, A.AMOUNTOPEN, A.DEBITCREDIT from ARTRANSACTION A"
				+ " where A.BILLTOCUSTOMERLINK_ID = ? and A.ISOPEN_YN = 'Y' order by A.ARTRANSACTIONDATE, A.ARTRANSACTION_ID", customerID)) {
			// Credits are negated so the total nets them: an open debit of 100 and an open credit
			// of 30 give a total of 70.
			double sign = "C".equals(row[5]) ? -1 : 1;
			StatementLine line = new StatementLine();
			line.setStatementHeader(statement);
			line.setArTransaction(new ARTransaction(DbUtils.asLong(row[0])));
			line.setLineNumber(lineNumber++);
			line.setInvoiceNumber(DbUtils.asLong(row[1]));
			line.setInvoiceDate((Date) row[2]);
			line.setAmount(sign * DbUtils.asDouble(row[3]));
			line.setOpenAmount(sign * DbUtils.asDouble(row[4]));
			total += line.getOpenAmount();
			pdStatementLine.create(line);
		}
		// Finance charges follow the transactions and continue their line numbering.
		for (FinanceCharge fc : pdFinanceCharge.getOutstandingFinanceCharges(customerID)) {
			StatementLine line = new StatementLine();
			line.setStatementHeader(statement);
			line.setLineNumber(lineNumber++);
			line.setDescription("Finance charge");
			line.setInvoiceDate(fc.getCutOffDate());
			line.setAmount(fc.getAmount());
			line.setOpenAmount(fc.getAmount());
			total += fc.getAmount();
			pdStatementLine.create(line);
			// Linking the charge to this statement sets INVOICEHEADER_ID, so the customer query of
			// a later run no longer counts it as outstanding.
			DbUtils.update("update FINANCECHARGE set INVOICEHEADER_ID = ? where FINANCECHARGE_ID = ?", statementID, fc.getID());
		}
		// The total is written last, after all lines exist, and the same value goes to both amount
		// columns.
		DbUtils.update("update INVOICEHEADER set TOTALAMOUNTEXCLVAT = ?, PAYTHISAMOUNT = ? where INVOICEHEADER_ID = ?", total, total, statementID);
		return statementID;
	}
}
