/*
 * Persists ARTransaction rows with their references to customers, invoices, remit batches,
 * currencies and business units. It also answers the billing jobs' queries over ARTRANSACTION,
 * CASHAPPLICATION and related tables. Single-row create, store and load use the constructor's SQL
 * through createOrStore and readDataIntoObject. Most finders pass a where clause and its values to
 * getTransactions, which binds them by way of selection criteria and returns fully read rows.
 * Unapplying marks CASHAPPLICATION rows and reopens both transactions by the applied amount, and
 * reversePayment builds on it.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists ARTransaction objects in ARTRANSACTION.
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> {

	public PDARTransaction() {
		TABLENAME = "ARTRANSACTION";
		TABLENAME_ID = "ARTRANSACTION_ID";
		TABLE_FIELDS = "ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, AMOUNT, ARTRANSACTIONDATE, CURRENCY_ID, DEBITCREDIT, EXCHANGERATE, EXCHANGERATEDATE, INVOICEHEADER_ID, INVOICENUMBER, ISOPEN_YN, ORIGIN, PAYMENTTYPE, REMARK, REMITBATCH_ID, ROUTE_ID, TOTALAPPLIEDAMOUNT, AGE, AMOUNTOPEN, BILLTOCUSTOMERLINK_ID, CREDITCARDTRANSACTION_ID, REMITIDENTIFICATION, CLIENTLINK_ID, DELTOCUSTOMERLINK_ID, PLANTCOUNTRYCURRENCY_ID, PROCESSED, EXPORTED, BUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		// The 31 passed to getParams is the number of columns in TABLE_FIELDS. STORE sets the 30
		// columns after the ID and takes the ID as its 31st marker.
		CREATE = "insert into ARTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(31) + ")";
		STORE = "update ARTRANSACTION set ARTRANSACTIONTYPE_ID = ?, AMOUNT = ?, ARTRANSACTIONDATE = ?, CURRENCY_ID = ?, DEBITCREDIT = ?, EXCHANGERATE = ?, EXCHANGERATEDATE = ?, INVOICEHEADER_ID = ?, INVOICENUMBER = ?, ISOPEN_YN = ?, ORIGIN = ?, PAYMENTTYPE = ?, REMARK = ?, REMITBATCH_ID = ?, ROUTE_ID = ?, TOTALAPPLIEDAMOUNT = ?, AGE = ?, AMOUNTOPEN = ?, BILLTOCUSTOMERLINK_ID = ?, CREDITCARDTRANSACTION_ID = ?, REMITIDENTIFICATION = ?, CLIENTLINK_ID = ?, DELTOCUSTOMERLINK_ID = ?, PLANTCOUNTRYCURRENCY_ID = ?, PROCESSED = ?, EXPORTED = ?, BUSINESSUNIT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTION where ARTRANSACTION_ID = ?";
		REMOVE = "delete from ARTRANSACTION where ARTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTION where ARTRANSACTION_ID = ? for update";
	}

	@Override
	public List<ARTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The whole clause built from the criteria is used; a null clause reads all rows.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ARTransaction> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<ARTransaction> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The default order by ID is added only when the clause holds no " order by " of its
			// own. getByCustomer, for one, ends its clause with an order by date and ID, which
			// would otherwise be followed by a second order by.
			String sql = "select " + TABLE_FIELDS + " from ARTRANSACTION" + (sqlWhere != null ? " where " + sqlWhere : "") + (sqlWhere != null && sqlWhere.contains(" order by ") ? "" : " order by ARTRANSACTION_ID");
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria are bound only when there is a clause, and getTransactions relies on
			// this to bind its values.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARTransaction obj = new ARTransaction(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransaction obj, int idx) throws SQLException {
		// From idx 2 this reads columns 2 to 31 and returns 32. Each reference column is read as a
		// long and then checked with wasNull, which must directly follow the getLong it refers to.
		// A SQL null therefore gives a null reference, not an object with ID 0.
		long ARTransactionTypeID = rs.getLong(idx++);
		obj.setARTransactionType(rs.wasNull() ? null : new ARTransactionType(ARTransactionTypeID));
		obj.setAmount(rs.getDouble(idx++));
		obj.setArtransactionDate(rs.getDate(idx++));
		long currencyID = rs.getLong(idx++);
		obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		obj.setDebitCredit(rs.getString(idx++));
		obj.setExchangeRate(rs.getDouble(idx++));
		obj.setExchangeRateDate(rs.getDate(idx++));
		long invoiceHeaderID = rs.getLong(idx++);
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		obj.setInvoiceNumber(rs.getLong(idx++));
		// Flags stored as text are true only for 'Y'; null or any other value reads as false.
		obj.setIsOpen_YN("Y".equals(rs.getString(idx++)));
		obj.setOrigin(rs.getInt(idx++));
		obj.setPaymenttype(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		long remitBatchID = rs.getLong(idx++);
		obj.setRemitBatch(rs.wasNull() ? null : new RemitBatch(remitBatchID));
		long routeID = rs.getLong(idx++);
		obj.setRoute(rs.wasNull() ? null : new Route(routeID));
		obj.setTotalAppliedAmount(rs.getDouble(idx++));
		obj.setAge(rs.getInt(idx++));
		obj.setAmountOpen(rs.getDouble(idx++));
		long billToCustomerLinKID = rs.getLong(idx++);
		obj.setBillToCustomerLinK(rs.wasNull() ? null : new CustomerLink(billToCustomerLinKID));
		long creditCardTransactionID = rs.getLong(idx++);
		obj.setCreditCardTransaction(rs.wasNull() ? null : new CreditCardTransaction(creditCardTransactionID));
		obj.setRemitIdentification(rs.getString(idx++));
		long clientLinkID = rs.getLong(idx++);
		obj.setClientLink(rs.wasNull() ? null : new ClientLink(clientLinkID));
		long delToCustomerLinkID = rs.getLong(idx++);
		obj.setDelToCustomerLink(rs.wasNull() ? null : new CustomerLink(delToCustomerLinkID));
		long plantCountryCurrencyID = rs.getLong(idx++);
		obj.setPlantCountryCurrency(rs.wasNull() ? null : new Currency(plantCountryCurrencyID));
		obj.setProcessed("Y".equals(rs.getString(idx++)));
		obj.setExported(rs.getInt(idx++));
		long buID = rs.getLong(idx++);
		obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
		long processBuID = rs.getLong(idx++);
		obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBuID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransaction obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransaction obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, ARTransaction obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID above zero is kept on create; otherwise the next ARTRANSACTION ID is taken and
			// set on the object before it is bound as marker 1.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ARTRANSACTION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getARTransactionType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getARTransactionType().getID());
		}
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDate(idx++, obj.getArtransactionDate());
		if (obj.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCurrency().getID());
		}
		stmt.setString(idx++, obj.getDebitCredit());
		stmt.setDouble(idx++, obj.getExchangeRate());
		stmt.setDate(idx++, obj.getExchangeRateDate());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, obj.getInvoiceNumber());
		// The boolean flags go out as 'Y' or 'N', which readDataIntoObject reads back as true and
		// false.
		stmt.setString(idx++, obj.isIsOpen_YN() ? "Y" : "N");
		stmt.setInt(idx++, obj.getOrigin());
		stmt.setInt(idx++, obj.getPaymenttype());
		stmt.setString(idx++, obj.getRemark());
		if (obj.getRemitBatch() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRemitBatch().getID());
		}
		if (obj.getRoute() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRoute().getID());
		}
		stmt.setDouble(idx++, obj.getTotalAppliedAmount());
		stmt.setInt(idx++, obj.getAge());
		stmt.setDouble(idx++, obj.getAmountOpen());
		if (obj.getBillToCustomerLinK() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBillToCustomerLinK().getID());
		}
		if (obj.getCreditCardTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCreditCardTransaction().getID());
		}
		stmt.setString(idx++, obj.getRemitIdentification());
		if (obj.getClientLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getClientLink().getID());
		}
		if (obj.getDelToCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDelToCustomerLink().getID());
		}
		if (obj.getPlantCountryCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlantCountryCurrency().getID());
		}
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getExported());
		stmt.setObject(idx++, DbUtils.idOf(obj.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(obj.getProcessBusinessUnit()));
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// The ID is bound last only for store, as marker 31 for its where clause.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws; an insert that fails throws from executeUpdate
		// itself.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object gets the user and the same stamp that were written, and only after the
		// statement succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ARTransaction obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransaction obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps property names used in selection criteria to columns; any other name gives null.
		switch (property) {
			case "ID": return "ARTRANSACTION_ID";
			case "ARTransactionType": return "ARTRANSACTIONTYPE_ID";
			case "amount": return "AMOUNT";
			case "artransactionDate": return "ARTRANSACTIONDATE";
			case "currency": return "CURRENCY_ID";
			case "debitCredit": return "DEBITCREDIT";
			case "exchangeRate": return "EXCHANGERATE";
			case "exchangeRateDate": return "EXCHANGERATEDATE";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			case "invoiceNumber": return "INVOICENUMBER";
			case "isOpen_YN": return "ISOPEN_YN";
			case "origin": return "ORIGIN";
			case "paymenttype": return "PAYMENTTYPE";
			case "remark": return "REMARK";
			case "remitBatch": return "REMITBATCH_ID";
			case "route": return "ROUTE_ID";
			case "totalAppliedAmount": return "TOTALAPPLIEDAMOUNT";
			case "age": return "AGE";
			case "amountOpen": return "AMOUNTOPEN";
			case "billToCustomerLinK": return "BILLTOCUSTOMERLINK_ID";
			case "creditCardTransaction": return "CREDITCARDTRANSACTION_ID";
			case "remitIdentification": return "REMITIDENTIFICATION";
			case "clientLink": return "CLIENTLINK_ID";
			case "delToCustomerLink": return "DELTOCUSTOMERLINK_ID";
			case "plantCountryCurrency": return "PLANTCOUNTRYCURRENCY_ID";
			case "processed": return "PROCESSED";
			case "exported": return "EXPORTED";
			default: return null;
		}
	}

	/**
	 * Carries the values as criteria conditions, one per value in the order given, so that
	 * getCollectionWhere binds them to the clause's markers. The values must match the markers in
	 * number and order, which is why some finders below pass the same value twice.
	 */
	private List<ARTransaction> getTransactions(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}

	/** The revenue (debit) transactions of the invoice, each with its invoice header loaded. */
	public ArrayList<ARTransaction> getRevenueInvoices(long invoiceHeaderID) throws ServerArchipelException {
		// Only the invoice's debit rows are returned. Each one with an invoice header has the
		// header loaded first, because loadForRevenueExport reads its customers and currency.
		ArrayList<ARTransaction> result = new ArrayList<>(getTransactions("INVOICEHEADER_ID = ? and DEBITCREDIT = 'D'", invoiceHeaderID));
		for (ARTransaction ar : result) {
			if (ar.getInvoiceHeader() != null) {
				genericLoadInfo(ar.getInvoiceHeader());
				loadForRevenueExport(ar);
			}
		}
		return result;
	}

	/** What the revenue export writes: the business units, the invoice's currency and customers, the bill-to's billing info. */
	private void loadForRevenueExport(ARTransaction ar) throws ServerArchipelException {
		obvatia.dal.plant.PDBusinessUnit pdBusinessUnit = obvatia.bl.Main.getBean(obvatia.dal.plant.PDBusinessUnit.class);
		InvoiceHeader ih = ar.getInvoiceHeader();
		obvatia.dal.customer.PDCustomer pdCustomer = obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomer.class);
		// Both customers are loaded before the business units, because the invoice customer's
		// default business unit is only known once that customer is loaded. The header must hold a
		// customer, a bill-to customer and a currency.
		for (obvatia.bl.customer.Customer c : new obvatia.bl.customer.Customer[] {ih.getCustomer(), ih.getBillToCustomer()}) {
			pdCustomer.loadInfo(c);
		}
		for (BusinessUnit bu : new BusinessUnit[] {ar.getBusinessUnit(), ar.getProcessBusinessUnit(), ih.getCustomer().getDefaultBU()}) {
			// Business units that are not set are skipped.
			if (bu != null) {
				pdBusinessUnit.loadInfo(bu);
			}
		}
		obvatia.bl.Main.getBean(obvatia.dal.customer.PDCurrency.class).loadInfo(ih.getCurrency());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, ih.getBillToCustomer().getID(), 9);
		List<obvatia.bl.customer.CustomerBillingInfo> cbi = obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomerBillingInfo.class).getCollection(sc);
		// With no billing info row, an empty CustomerBillingInfo is set, so the payment terms
		// check below always has an object; with several rows, the first is used.
		ih.getBillToCustomer().setCustomerBillingInfo(cbi.isEmpty() ? new obvatia.bl.customer.CustomerBillingInfo() : cbi.get(0));
		if (ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms() != null) {
			obvatia.bl.Main.getBean(obvatia.dal.customer.PDPaymentTerms.class).loadInfo(ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms());
		}
	}

	/** Clears the processed flag of the transactions after an export. */
	public void resetProcessedFlag(List<? extends ARTransaction> transactions) throws ServerArchipelException {
		// A null list does nothing. Each row is updated on its own, and then the object is set to
		// match.
		if (transactions == null) {
			return;
		}
		for (ARTransaction ar : transactions) {
			updateColumn("ARTRANSACTION", "PROCESSED", ar.getID(), "N");
			ar.setProcessed(false);
		}
	}

	/** Sets the exported flag of the transactions to the given export (other than the revenue export). */
	public void resetExportedFlagOther(List<? extends ARTransaction> transactions, int exported) throws ServerArchipelException {
		for (ARTransaction ar : transactions) {
			// Each row's EXPORTED column and the object are set to the same code.
			updateColumn("ARTRANSACTION", "EXPORTED", ar.getID(), Integer.valueOf(exported));
			ar.setExported(exported);
		}
	}

	/** The ID of the transaction of the invoice, -1 when it has none. */
	public long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		// Rows come ordered by ID, so when several match, the lowest ID is returned.
		List<ARTransaction> found = getTransactions("INVOICEHEADER_ID = ?", invoiceHeaderID);
		return found.isEmpty() ? -1 : found.get(0).getID();
	}

	public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
		return !getTransactions("BILLTOCUSTOMERLINK_ID = ?", customerID).isEmpty();
	}

	/** The number of the customer's transactions that are still open. */
	public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException {
		// The count comes from reading the full rows and taking the list size.
		return getTransactions("BILLTOCUSTOMERLINK_ID = ? and ISOPEN_YN = 'Y'", customerID).size();
	}

	/** Whether the customer has payments (credits) that are not fully applied. */
	public boolean hasCustomerOpenPayments(long customerID) throws ServerArchipelException {
		return !getTransactions("BILLTOCUSTOMERLINK_ID = ? and DEBITCREDIT = 'C' and ISOPEN_YN = 'Y'", customerID).isEmpty();
	}

	/** The part of the transaction's amount that applied cash does not balance: amount less the total applied. */
	public double getNotInBalanceAmount(long arTransactionID) throws ServerArchipelException {
		List<ARTransaction> found = getTransactions("ARTRANSACTION_ID = ?", arTransactionID);
		if (found.isEmpty()) {
			return 0;
		}
		// Example: an amount of 100 with 60 applied gives 40; when no row is found, the result is
		// 0.
		return found.get(0).getAmount() - found.get(0).getTotalAppliedAmount();
	}

	// ---- members that the billing jobs call (cash application, financial details, transfers)

	private static java.sql.Date sqlDate(java.util.Date d) {
		// Keeps only the millisecond value, and a null date stays null for the cast(? as date) is
		// null tests below.
		return d == null ? null : new java.sql.Date(d.getTime());
	}

	private static String idList(java.util.Collection<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			// Example: IDs 5 and 9 give "5, 9". An empty collection gives "-1", so the SQL in list
			// it fills is never empty.
			sb.append(sb.length() == 0 ? "" : ", ").append(id.longValue());
		}
		return sb.length() == 0 ? "-1" : sb.toString();
	}

	/** The cash applications of the where clause (on CASHAPPLICATION CA), with both transactions as IDs. */
	private List<obvatia.bl.billing.CashApplication> getCashApplications(String where, Object... values) throws ServerArchipelException {
		List<obvatia.bl.billing.CashApplication> result = new ArrayList<>();
		// The where clause is put into the SQL text, and its markers are bound from the values.
		// Both transactions come back holding only their IDs.
		for (Object[] row : DbUtils.queryRows("select CA.CASHAPPLICATION_ID, CA.CREDITARTRANSACTION_ID, CA.DEBITARTRANSACTION_ID, CA.AMOUNT, CA.APPLYDATE, CA.ORIGIN"
				+ " from CASHAPPLICATION CA where " + where + " order by CA.CASHAPPLICATION_ID", values)) {
			obvatia.bl.billing.CashApplication ca = new obvatia.bl.billing.CashApplication(DbUtils.asLong(row[0]));
			ca.setCreditARTransaction(new ARTransaction(DbUtils.asLong(row[1])));
			ca.setDebitARTransaction(new ARTransaction(DbUtils.asLong(row[2])));
			ca.setAmount(DbUtils.asDouble(row[3]));
			ca.setApplyDate(sqlDate((java.util.Date) row[4]));
			// The origin is narrowed to a byte, and the apply date is turned into a java.sql.Date.
			ca.setOrigin((byte) DbUtils.asLong(row[5]));
			result.add(ca);
		}
		return result;
	}

	/** Marks the statement already paid when its transactions are no longer open. */
	public void checkStatementForApply(InvoiceHeader statement) throws ServerArchipelException {
		long open = DbUtils.queryLong(0, "select count(*) from ARTRANSACTION where INVOICENUMBER in (select INVOICENUMBER from STATEMENTLINE where STATEMENTHEADER_ID = ?)"
				+ " and ISOPEN_YN = 'Y'", statement.getID());
		// This only sets the flag: with any open transaction left, the flag is left as it was and
		// never cleared.
		if (open == 0) {
			statement.setAlreadyPaid(true);
		}
	}

	/**
	 * Reads every matching row just to test whether there is one.
	 */
	public boolean existsARTransactions(SelectionCriteria sc) throws ServerArchipelException {
		return !getCollection(sc).isEmpty();
	}

	/** The payments (credits) of the transactions of the statement with the number. */
	public List<ARTransaction> findPaymentsForStatement(long statementNumber) throws ServerArchipelException {
		// Follows the statement number to its INVOICEHEADER row, then to that header's
		// STATEMENTLINE rows, the debits they list, the cash applications of those debits, and
		// finally to the applied credits.
		return getTransactions("DEBITCREDIT = 'C' and ARTRANSACTION_ID in (select CA.CREDITARTRANSACTION_ID from CASHAPPLICATION CA join STATEMENTLINE SL"
				+ " on SL.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID join INVOICEHEADER IH on IH.INVOICEHEADER_ID = SL.STATEMENTHEADER_ID where IH.INVOICENUMBER = ?)",
				statementNumber);
	}

	/** The bill-to customer of the invoice's transaction, or -1. */
	public long getARTransBillToCustID(long invoiceNumber) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select BILLTOCUSTOMERLINK_ID from ARTRANSACTION where INVOICENUMBER = ?", invoiceNumber);
	}

	public List<ARTransaction> getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The credit card transaction's AR transactions. */
	public List<ARTransaction> getARTransactionForComboBox(long creditCardTransactionID) throws ServerArchipelException {
		// The clause carries its own order by date, so no order by ID is added.
		return getTransactions("CREDITCARDTRANSACTION_ID = ? order by ARTRANSACTIONDATE", creditCardTransactionID);
	}

	public List getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, boolean allBusinessUnits, obvatia.bl.customer.Language language) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The open charges (debits) of the criteria. */
	public List<ARTransaction> getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
		List<ARTransaction> result = new ArrayList<>();
		for (ARTransaction ar : getCollection(sc)) {
			// Filters in memory after reading every row of the criteria, keeping only debits that
			// are still open.
			if ("D".equals(ar.getDebitCredit()) && ar.isIsOpen_YN()) {
				result.add(ar);
			}
		}
		return result;
	}

	/** The debits that the payment is applied to (of the remit batch, 0: any). */
	public List<ARTransaction> getAppliedDebits(long arTransactionID, long remitBatchID) throws ServerArchipelException {
		// The remit batch ID is bound twice: 0 turns off the batch filter, and any other value
		// keeps rows of that batch and rows with no batch. Applications with UNAPPLIED_YN 'Y' are
		// left out, and null counts as applied.
		return getTransactions("ARTRANSACTION_ID in (select CA.DEBITARTRANSACTION_ID from CASHAPPLICATION CA where CA.CREDITARTRANSACTION_ID = ?"
				+ " and (CA.UNAPPLIED_YN is null or CA.UNAPPLIED_YN = 'N')) and (? = 0 or REMITBATCH_ID = ? or REMITBATCH_ID is null)", arTransactionID, remitBatchID, remitBatchID);
	}

	private List<ARTransaction> getByCustomer(String debitCredit, long customerID, java.util.Date fromDate, java.util.Date toDate, boolean onlyOpen) throws ServerArchipelException {
		// Each date is bound twice, once for the null test and once for the comparison, so a null
		// from or to date leaves that end open; values go customer, from, from, to, to in marker
		// order. Example: a set from date with a null to date gives all the customer's rows of
		// that kind on or after the from date. Rows come ordered by date, then ID.
		return getTransactions("BILLTOCUSTOMERLINK_ID = ? and DEBITCREDIT = '" + debitCredit + "' and (cast(? as date) is null or ARTRANSACTIONDATE >= ?)"
				+ " and (cast(? as date) is null or ARTRANSACTIONDATE <= ?)" + (onlyOpen ? " and ISOPEN_YN = 'Y'" : "") + " order by ARTRANSACTIONDATE, ARTRANSACTION_ID",
				customerID, sqlDate(fromDate), sqlDate(fromDate), sqlDate(toDate), sqlDate(toDate));
	}

	public List<ARTransaction> getCreditARTransactions(long customerID, java.util.Date fromDate, java.util.Date toDate, boolean allBusinessUnits, boolean withApplied)
			throws ServerArchipelException {
		return getByCustomer("C", customerID, fromDate, toDate, false);
	}

	public List<ARTransaction> getDebitARTransactions(long customerID, java.util.Date fromDate, java.util.Date toDate, boolean allBusinessUnits, boolean b1, boolean b2,
			boolean b3, long webUserID) throws ServerArchipelException {
		return getByCustomer("D", customerID, fromDate, toDate, false);
	}

	public List<ARTransaction> getOpenCreditARTransactions(long customerID, boolean allBusinessUnits) throws ServerArchipelException {
		return getByCustomer("C", customerID, null, null, true);
	}

	public List<ARTransaction> getOpenDebitARTransactions(long customerID, boolean allBusinessUnits, boolean b1, boolean b2, boolean b3, long webUserID)
			throws ServerArchipelException {
		return getByCustomer("D", customerID, null, null, true);
	}

	/** The applications of credits to the debit (language: of the descriptions, not used here). */
	public List<obvatia.bl.billing.CashApplication> getCreditsForDebit(long debitARTransactionID) throws ServerArchipelException {
		// Only applications in force are returned, those with UNAPPLIED_YN null or 'N'.
		return getCashApplications("CA.DEBITARTRANSACTION_ID = ? and (CA.UNAPPLIED_YN is null or CA.UNAPPLIED_YN = 'N')", debitARTransactionID);
	}

	public List<obvatia.bl.billing.CashApplication> getCreditsForDebit(long debitARTransactionID, long languageID) throws ServerArchipelException {
		return getCreditsForDebit(debitARTransactionID);
	}

	/** The applications of the payment (credit) to debits, applied on or before the date. */
	public List<obvatia.bl.billing.CashApplication> getDebitsForCredit(long creditARTransactionID, long customerID, String remitID, java.util.Date date, long businessUnitID)
			throws ServerArchipelException {
		// A null date turns off the apply-date limit; the date is bound twice, as in
		// getByCustomer.
		return getCashApplications("CA.CREDITARTRANSACTION_ID = ? and (CA.UNAPPLIED_YN is null or CA.UNAPPLIED_YN = 'N') and (cast(? as date) is null or CA.APPLYDATE <= ?)",
				creditARTransactionID, sqlDate(date), sqlDate(date));
	}

	/** The transaction of the invoice (document type 1) or statement (2) with the number, of the business unit if filtered; or null. */
	public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long invoiceNumber, int documentType, long businessUnitID, boolean loadArTrans, int filterForBU)
			throws ServerArchipelException {
		// A filterForBU of 0 turns off the business unit filter; otherwise the invoice's business
		// unit must equal businessUnitID. Values go number, type, filter, business unit in marker
		// order, and of several matches the lowest ID is returned.
		List<ARTransaction> found = getTransactions("INVOICENUMBER = ? and INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where DOCUMENTTYPE = ?"
				+ " and (? = 0 or INVOICEBUSINESSUNIT_ID = ?))", invoiceNumber, documentType, filterForBU, businessUnitID);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Matches on the delivery customer, not on the bill-to customer.
	 */
	public List<ARTransaction> getOpenARTransactionsIdList(long customerID) throws ServerArchipelException {
		return getTransactions("DELTOCUSTOMERLINK_ID = ? and ISOPEN_YN = 'Y'", customerID);
	}

	/** The debtor's open cash delay charges (transactions of origin 7) of the customer, not invoiced yet when generating from the process. */
	public List<ARTransaction> getOutstandCashDelayTransactions(long debtorID, long customerID, boolean fromProcess) throws ServerArchipelException {
		// With fromProcess, rows already processed are left out, and a null PROCESSED counts as
		// not processed.
		return getTransactions("BILLTOCUSTOMERLINK_ID = ? and DELTOCUSTOMERLINK_ID = ? and ORIGIN = 7 and ISOPEN_YN = 'Y'" + (fromProcess ? " and (PROCESSED is null or PROCESSED = 'N')" : ""),
				debtorID, customerID);
	}

	/** The payment (credit) transactions applied to the transaction. */
	public List<ARTransaction> getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
		return getTransactions("ARTRANSACTION_ID in (select CA.CREDITARTRANSACTION_ID from CASHAPPLICATION CA where CA.DEBITARTRANSACTION_ID = ?"
				+ " and (CA.UNAPPLIED_YN is null or CA.UNAPPLIED_YN = 'N'))", arTransactionID);
	}

	/** The write-off transactions (type usage 3) applied with the transaction (as debit, or as credit if asked). */
	public List<ARTransaction> getWriteOffTransaction(long arTransactionID, boolean asCredit) throws ServerArchipelException {
		// asCredit chooses the side. True treats the given transaction as the credit and returns
		// write-offs among its debits; false treats it as the debit and returns write-offs among
		// its credits.
		return getTransactions("ARTRANSACTIONTYPE_ID in (select ARTRANSACTIONTYPE_ID from ARTRANSACTIONTYPE where TYPENUMBER = 3) and ARTRANSACTION_ID in"
				+ " (select CA." + (asCredit ? "DEBIT" : "CREDIT") + "ARTRANSACTION_ID from CASHAPPLICATION CA where CA." + (asCredit ? "CREDIT" : "DEBIT") + "ARTRANSACTION_ID = ?)",
				arTransactionID);
	}

	/** Whether the customer is bill-to of open transactions of other (active) delivery customers. */
	public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException {
		// Counts the open rows billed to the customer whose delivery customer is a different
		// customer that is active.
		return DbUtils.queryLong(0, "select count(*) from ARTRANSACTION A join CUSTOMER C on C.CUSTOMER_ID = A.DELTOCUSTOMERLINK_ID where A.BILLTOCUSTOMERLINK_ID = ?"
				+ " and A.DELTOCUSTOMERLINK_ID <> A.BILLTOCUSTOMERLINK_ID and A.ISOPEN_YN = 'Y' and C.ACTIVE = 'Y'", customerID) > 0;
	}

	/** Whether a reversal (remark "REVERSAL <id>") exists for the payment. */
	public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		// Matches the remit identification that reversePayment gives the reversal it creates.
		return DbUtils.queryLong(0, "select count(*) from ARTRANSACTION where REMITIDENTIFICATION = ?", "REVERSAL " + arTransactionID) > 0;
	}

	/** Whether the ledger account is a VAT account (one with a tax group). */
	public boolean isVATLineFIBU(long ledgerAccountID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from LEDGERACCOUNT where LEDGERACCOUNT_ID = ? and TAXGROUP_ID is not null", ledgerAccountID) > 0;
	}

	/** Reverses the payment: unapplies it and books a debit of its amount (transaction type given), remark kept. */
	public void reversePayment(long arTransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException {
		// The payment is unapplied first, reopening its debits, and only then loaded; the reversal
		// takes its full AMOUNT, not its open amount. Example: a payment of 100 applied as 60 and
		// 40 reopens those two debits by 60 and 40, then books an open debit of 100 to the same
		// bill-to and delivery customers.
		unapplyPayment(arTransactionID, null);
		ARTransaction payment = new ARTransaction(arTransactionID);
		load(payment);
		ARTransaction reversal = new ARTransaction();
		reversal.setARTransactionType(new ARTransactionType(transactionTypeID));
		reversal.setAmount(payment.getAmount());
		reversal.setAmountOpen(payment.getAmount());
		reversal.setDebitCredit("D");
		reversal.setIsOpen_YN(true);
		// The reversal is dated with the current time. Its remit identification is what
		// isPaymentReversed looks for.
		reversal.setArtransactionDate(new java.sql.Date(System.currentTimeMillis()));
		reversal.setBillToCustomerLinK(payment.getBillToCustomerLinK());
		reversal.setDelToCustomerLink(payment.getDelToCustomerLink());
		reversal.setCurrency(payment.getCurrency());
		reversal.setRemitIdentification("REVERSAL " + arTransactionID);
		reversal.setRemark(remark);
		create(reversal);
	}

	/** Unapplies the payment from all its debits, which become open again by the applied amounts. */
	public void unapplyPayment(long arTransactionID, java.util.Map debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
		// Every application of the payment still in force is reversed one at a time; a payment
		// with none changes nothing.
		for (obvatia.bl.billing.CashApplication ca : getCashApplications("CA.CREDITARTRANSACTION_ID = ? and (CA.UNAPPLIED_YN is null or CA.UNAPPLIED_YN = 'N')", arTransactionID)) {
			unapply(ca);
		}
	}

	/** Unapplies one application (cash application ID) of the payment to the debit. */
	public void unapplySelectedPayment(long debitARTransactionID, long paymentID, java.util.Map debitTransWithNeutralizingWriteOffs, long cashApplicationID)
			throws ServerArchipelException {
		// An application already marked unapplied is not found, so it is never unapplied twice.
		for (obvatia.bl.billing.CashApplication ca : getCashApplications("CA.CASHAPPLICATION_ID = ? and (CA.UNAPPLIED_YN is null or CA.UNAPPLIED_YN = 'N')", cashApplicationID)) {
			unapply(ca);
		}
	}

	private void unapply(obvatia.bl.billing.CashApplication ca) throws ServerArchipelException {
		// The application is marked first, so it drops out of every query that skips unapplied
		// rows; then both the credit and the debit are reopened by its amount. Example: a debit of
		// 100 with 60 applied has 40 open; unapplying the 60 gives 100 open, 0 applied, and
		// ISOPEN_YN 'Y'.
		DbUtils.update("update CASHAPPLICATION set UNAPPLIED_YN = 'Y' where CASHAPPLICATION_ID = ?", ca.getID());
		for (long id : new long[] {DbUtils.idOf(ca.getCreditARTransaction()), DbUtils.idOf(ca.getDebitARTransaction())}) {
			DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = AMOUNTOPEN + ?, TOTALAPPLIEDAMOUNT = TOTALAPPLIEDAMOUNT - ?, ISOPEN_YN = 'Y' where ARTRANSACTION_ID = ?",
					ca.getAmount(), ca.getAmount(), id);
		}
	}

	/** Moves the transactions and invoices to the new bill-to customer; returns it. */
	public obvatia.bl.customer.Customer updateForTransferBillTo(List<Long> arTransactionIDs, long newBillToCustomerID, List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		// The IDs are written into the SQL text through idList, and an empty list gives in (-1).
		// The invoices are moved to the same customer ID, and the customer is then loaded and
		// returned.
		DbUtils.update("update ARTRANSACTION set BILLTOCUSTOMERLINK_ID = ? where ARTRANSACTION_ID in (" + idList(arTransactionIDs) + ")", newBillToCustomerID);
		DbUtils.update("update INVOICEHEADER set BILLTOCUSTOMER_LINK_ID = ? where INVOICEHEADER_ID in (" + idList(invoiceHeaderIDs) + ")", newBillToCustomerID);
		obvatia.bl.customer.Customer customer = new obvatia.bl.customer.Customer(newBillToCustomerID);
		obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomer.class).load(customer);
		return customer;
	}
}
