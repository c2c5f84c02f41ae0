/*
 * Finds statements, which are invoice headers of document type 2. One path filters the general
 * invoice-header query in memory. The other paths query directly with joins to STATEMENTLINE or
 * CUSTOMER. Full headers are always loaded through the PDInvoiceHeader bean, which is looked up on
 * each call, so this class keeps no state between calls.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.Main;
import org.springframework.stereotype.Repository;

/**
 * Reads the statements: invoice headers of document type 2 (STATEMENTHEADER), whose lines are in STATEMENTLINE.
 */
@Repository
public class PDStatementHeader {

	/** Document type of a statement. */
	public static final int DOCUMENTTYPE_STATEMENT = 2;

	/** The statements (document type 2) among the invoice headers of the criteria. */
	public List<InvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// PDInvoiceHeader returns every header that matches the criteria, and only then are the
		// non-statements dropped, so the criteria need not mention the document type.
		List<InvoiceHeader> statements = new ArrayList<>();
		for (InvoiceHeader ih : pdInvoiceHeader().getCollection(sc)) {
			if (ih.getDocumentType() == DOCUMENTTYPE_STATEMENT) {
				statements.add(ih);
			}
		}
		return statements;
	}

	/** The statements of the bill-to customer that list one of the open charges (AR transactions). */
	public List<InvoiceHeader> getStatementsForOpenCharges(List<Long> openCharges, long billToCustomerLinkID) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		// Returning early avoids building "in ()", which is not valid SQL.
		if (openCharges == null || openCharges.isEmpty()) {
			return result;
		}
		StringBuilder in = new StringBuilder();
		List<Object> params = new ArrayList<>();
		// The customer ID goes first because its marker comes before the in-list markers in the
		// SQL text. For example, openCharges [7, 9] gives "?, ?" and params [customer, 7, 9].
		params.add(billToCustomerLinkID);
		for (Long id : openCharges) {
			in.append(in.length() == 0 ? "?" : ", ?");
			params.add(id);
		}
		// "distinct" keeps a statement that lists two of the charges from being returned twice.
		// Each ID is then loaded on its own, so N statements cost one query plus N loads.
		for (Long id : DbUtils.queryLongs("select distinct S.INVOICEHEADER_ID from INVOICEHEADER S join STATEMENTLINE SL on SL.STATEMENTHEADER_ID = S.INVOICEHEADER_ID"
				+ " where S.DOCUMENTTYPE = 2 and S.BILLTOCUSTOMER_LINK_ID = ? and SL.ARTRANSACTION_ID in (" + in + ") order by S.INVOICEHEADER_ID", params.toArray())) {
			InvoiceHeader ih = new InvoiceHeader(id);
			pdInvoiceHeader().load(ih);
			result.add(ih);
		}
		return result;
	}

	/**
	 * The IDs of the statements of the date for reprinting: bill-to customers in the number range, of the
	 * invoice frequency (0: any) and business unit (0: any), sorted on customer number (0) or name (1).
	 */
	public List<Long> getStatementsForReprint(Date date, long minCustNo, long maxCustNo, int sortOn, long frequencyID, String minChainCode,
			String maxChainCode, long layoutID, long defaultBUId) throws ServerArchipelException {
		// Each "? <= 0 or" test binds its value twice, so a frequency or business unit of 0 or
		// less turns that filter off. For example, frequencyID 0 makes "0 <= 0" true. A sortOn of
		// 1 sorts by name, and any other value sorts by customer number. The date must not be null
		// because its getTime() is called.
		return DbUtils.queryLongs("select S.INVOICEHEADER_ID from INVOICEHEADER S join CUSTOMER C on C.CUSTOMER_ID = S.BILLTOCUSTOMER_LINK_ID"
				+ " where S.DOCUMENTTYPE = 2 and S.INVOICEDATE = ? and C.CUSTOMERNUMBER between ? and ?"
				+ " and (? <= 0 or S.INVOICEFREQUENCY_ID = ?) and (? <= 0 or S.INVOICEBUSINESSUNIT_ID = ?)"
				+ (sortOn == 1 ? " order by C.NAME, S.INVOICENUMBER" : " order by C.CUSTOMERNUMBER, S.INVOICENUMBER"),
				new java.sql.Date(date.getTime()), minCustNo, maxCustNo, frequencyID, frequencyID, defaultBUId, defaultBUId);
	}

	/**
	 * The bean is fetched from the application context on every call rather than held in a field.
	 */
	private static PDInvoiceHeader pdInvoiceHeader() {
		return Main.getBean(PDInvoiceHeader.class);
	}
}
