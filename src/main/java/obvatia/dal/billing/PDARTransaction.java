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
		TABLE_FIELDS = "ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, AMOUNT, ARTRANSACTIONDATE, CURRENCY_ID, DEBITCREDIT, EXCHANGERATE, EXCHANGERATEDATE, INVOICEHEADER_ID, INVOICENUMBER, ISOPEN_YN, ORIGIN, PAYMENTTYPE, REMARK, REMITBATCH_ID, ROUTE_ID, TOTALAPPLIEDAMOUNT, AGE, AMOUNTOPEN, BILLTOCUSTOMERLINK_ID, CREDITCARDTRANSACTION_ID, REMITIDENTIFICATION, CLIENTLINK_ID, DELTOCUSTOMERLINK_ID, PLANTCOUNTRYCURRENCY_ID, PROCESSED, EXPORTED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ARTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(29) + ")";
		STORE = "update ARTRANSACTION set ARTRANSACTIONTYPE_ID = ?, AMOUNT = ?, ARTRANSACTIONDATE = ?, CURRENCY_ID = ?, DEBITCREDIT = ?, EXCHANGERATE = ?, EXCHANGERATEDATE = ?, INVOICEHEADER_ID = ?, INVOICENUMBER = ?, ISOPEN_YN = ?, ORIGIN = ?, PAYMENTTYPE = ?, REMARK = ?, REMITBATCH_ID = ?, ROUTE_ID = ?, TOTALAPPLIEDAMOUNT = ?, AGE = ?, AMOUNTOPEN = ?, BILLTOCUSTOMERLINK_ID = ?, CREDITCARDTRANSACTION_ID = ?, REMITIDENTIFICATION = ?, CLIENTLINK_ID = ?, DELTOCUSTOMERLINK_ID = ?, PLANTCOUNTRYCURRENCY_ID = ?, PROCESSED = ?, EXPORTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTION where ARTRANSACTION_ID = ?";
		REMOVE = "delete from ARTRANSACTION where ARTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTION where ARTRANSACTION_ID = ? for update";
	}

	@Override
	public List<ARTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ARTransaction> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<ARTransaction> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from ARTRANSACTION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ARTRANSACTION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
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
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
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

	private List<ARTransaction> getTransactions(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}

	/** The revenue (debit) transactions of the invoice, each with its invoice header loaded. */
	public ArrayList<ARTransaction> getRevenueInvoices(long invoiceHeaderID) throws ServerArchipelException {
		ArrayList<ARTransaction> result = new ArrayList<>(getTransactions("INVOICEHEADER_ID = ? and DEBITCREDIT = 'D'", invoiceHeaderID));
		for (ARTransaction ar : result) {
			if (ar.getInvoiceHeader() != null) {
				genericLoadInfo(ar.getInvoiceHeader());
			}
		}
		return result;
	}

	/** Clears the processed flag of the transactions after an export. */
	public void resetProcessedFlag(List<? extends ARTransaction> transactions) throws ServerArchipelException {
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
			updateColumn("ARTRANSACTION", "EXPORTED", ar.getID(), Integer.valueOf(exported));
			ar.setExported(exported);
		}
	}

	/** The ID of the transaction of the invoice, -1 when it has none. */
	public long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		List<ARTransaction> found = getTransactions("INVOICEHEADER_ID = ?", invoiceHeaderID);
		return found.isEmpty() ? -1 : found.get(0).getID();
	}

	public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
		return !getTransactions("BILLTOCUSTOMERLINK_ID = ?", customerID).isEmpty();
	}

	/** Whether the customer has transactions that are still open. */
	public boolean checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException {
		return !getTransactions("BILLTOCUSTOMERLINK_ID = ? and ISOPEN_YN = 'Y'", customerID).isEmpty();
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
		return found.get(0).getAmount() - found.get(0).getTotalAppliedAmount();
	}
}
