/*
 * Delegates to PrintInvoiceToTextFile.printAsText, so the file and print path are the same as the
 * generic text invoice.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Prints invoices as text for the Paris plants, as PrintInvoiceToTextFile does.
 */
@Service
public class PrintInvoiceToTextFileParis implements MethodObject, IABSInjectable {

	public void printInvoices(CallbackObject pl, List<Long> invoiceIDs, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException {
		// Only invoiceIDs is used; the other arguments are ignored.
		PrintInvoiceToTextFile.printAsText(this, invoiceIDs, "INVOICE");
	}
}
