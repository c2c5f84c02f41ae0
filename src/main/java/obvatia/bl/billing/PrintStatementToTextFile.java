/*
 * Turns statement numbers into INVOICEHEADER IDs, then prints them through the shared printAsText
 * with the "STATEMENT" label.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Prints statements as text, the way PrintInvoiceToTextFile prints invoices.
 */
@Service
public class PrintStatementToTextFile implements MethodObject, IABSInjectable {

	public void printStatements(CallbackObject pl, List<Long> statementNumbers, int sortingType, String dialogCode) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		for (Long number : statementNumbers) {
			// Only headers with DOCUMENTTYPE 2 match. A number with no match adds nothing, and one
			// with several rows adds them all, in the order the numbers were given.
			ids.addAll(DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = 2", number));
		}
		// sortingType and dialogCode are ignored; the order of the IDs is the only order used.
		PrintInvoiceToTextFile.printAsText(this, ids, "STATEMENT");
	}
}
