/*
 * Checks FOAPAL codes and offers an invoice export as a Spring @Service.
 * getFoapalOperationCodesAndParts splits a code on '-', and that part list goes with the raw code
 * to isFoapalCodeValid, which returns 0, 1 or 2. The offending text is left in the static
 * lastErrorMsg, to be read straight after the check. The export itself only logs how many invoices
 * it was given.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The invoice export to the university's ledger, which books on FOAPAL codes (fund, organisation, account,
 * program, activity, location): the codes of the finishing methods are checked before the invoices go.
 * The ledger itself is an outside system that is not available here: the export only logs the invoices.
 */
@Service
public class ExportInvoicesToUnd implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/** The reason why the last code was not valid. */
	public static String lastErrorMsg = "";

	/** The parts of a FOAPAL code, separated by '-' (fund, organisation, account, program, activity, location). */
	public static ArrayList getFoapalOperationCodesAndParts(String foapalCode) {
		// A null code gives an empty list. Java's split drops trailing empty strings, so "10-20-"
		// gives ["10", "20"], while "10--20" keeps an empty middle part.
		ArrayList parts = new ArrayList();
		if (foapalCode != null) {
			for (String part : foapalCode.split("-")) {
				parts.add(part.trim());
			}
		}
		return parts;
	}

	/**
	 * 0 when the code is valid: it has at least minParts parts and none contains a character of
	 * illegalChars (the FOAPALVALIDATION setting); 1 too few parts, 2 an illegal character.
	 */
	public static int isFoapalCodeValid(String illegalChars, int minParts, ArrayList parts, String foapalCode, boolean mandatory) {
		lastErrorMsg = "";
		// A null or empty code counts as valid unless it is mandatory; then the method returns 1
		// with lastErrorMsg still empty.
		if (foapalCode == null || foapalCode.isEmpty()) {
			return mandatory ? 1 : 0;
		}
		// Parts are counted, not checked for content, so empty parts count too; for example,
		// minParts 3 with parts ["10", "20"] from "10-20" returns 1 and sets lastErrorMsg to
		// "10-20".
		if (parts.size() < minParts) {
			lastErrorMsg = foapalCode;
			return 1;
		}
		for (Object part : parts) {
			for (char c : String.valueOf(part).toCharArray()) {
				// The first part holding an illegal character decides the result: with
				// illegalChars "*" and parts ["10", "2*"], the method returns 2 and lastErrorMsg
				// becomes "2*". A null illegalChars skips this check.
				if (illegalChars != null && illegalChars.indexOf(c) >= 0) {
					lastErrorMsg = String.valueOf(part);
					return 2;
				}
			}
		}
		return 0;
	}

	public void exportInvoices(ProxyCallbackProgressListener proxyPL, List<InvoiceHeader> invoices, Date fromDate) throws ServerArchipelException {
		// A null list is logged as 0 invoices rather than failing.
		logger.warn("The university ledger is not available: {} invoices not exported", invoices == null ? 0 : invoices.size());
	}
}
