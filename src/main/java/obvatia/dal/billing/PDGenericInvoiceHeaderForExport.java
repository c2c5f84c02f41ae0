/*
 * Gathers the invoice header queries and exports used by printing, PDF creation, e-mail and the
 * accounting interfaces. The queries return header IDs, which loadAll turns into fully loaded
 * headers through the PDInvoiceHeader bean. The exports pass their arguments to stored procedures
 * through call, which binds the inputs first and then registers the outputs. Results come back as
 * a map keyed by parameter index, so callers read each procedure's counts and messages at the
 * positions given in the method comments.
 */
package obvatia.dal.billing;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.Main;
import org.springframework.stereotype.Repository;

/**
 * Reads and exports invoice headers for printing and for the bookkeeping systems. The exports run the
 * database's export packages, which answer in out parameters (the map: parameter index to value).
 */
@Repository
public class PDGenericInvoiceHeaderForExport {

	/** The invoices of a consolidated invoice, in invoice number order. */
	public List<InvoiceHeader> getChildInvoicesForPrintInvoiceJob(long consolidatedInvoiceID) throws ServerArchipelException {
		// Each ID is loaded separately, in the query's invoice number order.
		return loadAll(DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? order by INVOICENUMBER", consolidatedInvoiceID));
	}

	/** The parent invoices of the invoice jobs and business units in the code ranges, dated in the range. */
	public List<InvoiceHeader> getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode,
			long systemUserID, Date minDate, Date maxDate) throws ServerArchipelException {
		// All three ranges are inclusive (between). Only invoices without a parent invoice are
		// listed; their children come from getChildInvoicesForPrintInvoiceJob.
		return loadAll(DbUtils.queryLongs("select IH.INVOICEHEADER_ID from INVOICEHEADER IH join INVOICEJOBSCHEDULE S on S.INVOICEJOBSCHEDULE_ID = IH.INVOICEJOBSCHEDULE_ID"
				+ " join INVOICEJOB J on J.INVOICEJOB_ID = S.INVOICEJOB_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
				+ " where J.CODE between ? and ? and BU.CODE between ? and ? and IH.INVOICEDATE between ? and ? and IH.PARENTINVOICEHEADER_ID is null"
				+ " order by IH.INVOICENUMBER", minInvoiceJobCode, maxInvoiceJobCode, minBUCode, maxBUCode, sqlDate(minDate), sqlDate(maxDate)));
	}

	/** The invoices of the plant that still need a PDF. */
	public List<InvoiceHeader> getInvoicesForExportToPDF(long plantID) throws ServerArchipelException {
		return pdInvoiceHeader().getInvoicesNeedToCreatePDF(plantID);
	}

	/** Marks the invoices as ready to be sent by e-mail. */
	public void updateInvoiceHeaderEmailStatus(ArrayList<Long> invoiceHeaderIDs) throws ServerArchipelException {
		// Each ID gets its own update.
		for (Long id : invoiceHeaderIDs) {
			pdInvoiceHeader().updateEmailStatus(id, PDInvoiceHeader.EMAIL_READY_TO_SEND);
		}
	}

	/** Clears the external send date of the invoices so that the OIOUBL export sends them again. */
	public void updateInvoiceHeaderEdiInfoForResendOIOUBL(List<InvoiceHeader> invoices) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			// One update per invoice; only EXTERNALPRINTDATE changes.
			DbUtils.update("update INVOICEHEADER set EXTERNALPRINTDATE = null where INVOICEHEADER_ID = ?", ih.getID());
		}
	}

	public void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws ServerArchipelException, SQLException {
		// One input and no outputs, so the returned map is empty and is not used.
		call("{call EXPORT_OIOUBL.EXPORT_INVOICES(?)}", new Object[] {absLogProcessJobPartID});
	}

	public void exportInvoiceData(boolean onlyNotExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer, Date minDate, Date maxDate,
			long absLogProcessJobID) throws ServerArchipelException {
		// The flag is passed as 'Y' or 'N', and the dates as java.sql.Date or null.
		call("{call EXPORT_INVOICEDATA.EXPORT_INVOICES(?, ?, ?, ?, ?, ?, ?, ?)}",
				new Object[] {onlyNotExported ? "Y" : "N", minBUCode, maxBUCode, minCustomer, maxCustomer, sqlDate(minDate), sqlDate(maxDate), absLogProcessJobID});
	}

	/** Exports the receivables to Exchequer; out: 4 exported count, 5 message, 6 result (0 ok), 7 summary. */
	public Map<Integer, Object> exportARExchecker(long reportRunID, String divisionCode, long systemUserID) throws ServerArchipelException, SQLException {
		// The three inputs take markers 1 to 3, so the four outputs land at 4 to 7.
		return call("{call EXPORT_EXCHEQUER.EXPORT_AR(?, ?, ?, ?, ?, ?, ?)}", new Object[] {reportRunID, divisionCode, systemUserID},
				Types.NUMERIC, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR);
	}

	/** Exports to BGG; out: 3 exported count, 4 result (0 ok), 5 message. */
	public Map<Integer, Object> exportToBGG(long systemUserID, int period) throws ServerArchipelException {
		// With two inputs, the outputs start at marker 3, and the map holds keys 3, 4 and 5.
		return call("{call EXPORT_BGG.EXPORT_AR(?, ?, ?, ?, ?)}", new Object[] {systemUserID, period}, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR);
	}

	/** Exports to the standard REST bookkeeping interface; out: 3 exported count, 4 result (0 ok), 5 message. */
	public Map<Integer, Object> exportToSTDABSREST(long systemUserID, int period) throws ServerArchipelException {
		return call("{call EXPORT_STDREST.EXPORT_AR(?, ?, ?, ?, ?)}", new Object[] {systemUserID, period}, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR);
	}

	/** Exports to Mamut; out: 2 exported count, 3 result (0 ok), 4 message. */
	public Map<Integer, Object> exportARToMamut(long systemUserID) throws ServerArchipelException {
		// With one input, the outputs start at marker 2.
		return call("{call EXPORT_MAMUT.EXPORT_AR(?, ?, ?, ?)}", new Object[] {systemUserID}, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR);
	}

	/** Exports to Sun; out: 3 exported count, 4 result (0 ok), 5 message. */
	public Map<Integer, Object> exportToFinanceSun(long systemUserID, int period) throws ServerArchipelException {
		return call("{call EXPORT_SUN.EXPORT_AR(?, ?, ?, ?, ?)}", new Object[] {systemUserID, period}, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR);
	}

	public void exportToPocWin4(long systemUserID, String exportCustomers, String exportInvoices) throws ServerArchipelException, SQLException {
		call("{call EXPORT_POCWIN4.EXPORT_AR(?, ?, ?)}", new Object[] {systemUserID, exportCustomers, exportInvoices});
	}

	/** Runs the procedure with the in values first and then out parameters of the given types; the out values by their index. */
	private Map<Integer, Object> call(String sql, Object[] in, int... outTypes) throws ServerArchipelException {
		// Marker positions follow the order of in and then outTypes, so the procedure call must
		// list its inputs before its outputs.
		Map<Integer, Object> result = new HashMap<>();
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall(sql);
			int idx = 1;
			for (Object value : in) {
				stmt.setObject(idx++, value);
			}
			// firstOut remembers where the outputs begin; with three inputs it is 4.
			int firstOut = idx;
			for (int type : outTypes) {
				stmt.registerOutParameter(idx++, type);
			}
			stmt.execute();
			for (int i = firstOut; i < idx; i++) {
				Object value = stmt.getObject(i);
				// Numbers are narrowed to Integer, dropping any fraction: 12.0 becomes 12 and 2.9
				// becomes 2. Strings and nulls pass unchanged.
				result.put(i, value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value);
			}
		} catch (SQLException e) {
			// A failure goes to the exception handler; if the handler returns, the map holds only
			// the outputs read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed on every path.
			DbUtils.close(stmt);
		}
		return result;
	}

	private List<InvoiceHeader> loadAll(List<Long> ids) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		for (Long id : ids) {
			InvoiceHeader ih = new InvoiceHeader(id);
			// Each header is loaded with its own query, so a long ID list means one load per
			// invoice.
			pdInvoiceHeader().load(ih);
			result.add(ih);
		}
		return result;
	}

	private static PDInvoiceHeader pdInvoiceHeader() {
		// The PDInvoiceHeader instance is looked up through Main.getBean on every call.
		return Main.getBean(PDInvoiceHeader.class);
	}

	private static java.sql.Date sqlDate(Date date) {
		// Null stays null; otherwise the millisecond value is wrapped as a java.sql.Date for the
		// date markers.
		return date == null ? null : new java.sql.Date(date.getTime());
	}
}
