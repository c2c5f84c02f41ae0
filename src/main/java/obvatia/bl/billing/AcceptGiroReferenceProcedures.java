/*
 * Builds a reference from an invoice number with a check digit in front and writes it straight to
 * that invoice's header row; ih gets no setter call.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import org.springframework.stereotype.Service;

/**
 * Fills the payment reference of invoices paid by accept giro: a number made of the invoice number and a
 * check digit (modulo 11, weights 2 to 7 from the right).
 */
@Service
public class AcceptGiroReferenceProcedures implements MethodObject, IABSInjectable {

	public void fillAcceptGiroFields(ABSResourceBundle res, InvoiceHeader ih, int acceptGiroFormat, ScheduledProcessLogFile logProcessing, Currency currency)
			throws ServerArchipelException {
		String number = String.valueOf(ih.getInvoiceNumber());
		int sum = 0;
		int weight = 2;
		for (int i = number.length() - 1; i >= 0; i--) {
			sum += (number.charAt(i) - '0') * weight;
			// Weights run from 2 to 7 and restart at 2, starting at the rightmost digit; for 1234
			// the sum is 4*2+3*3+2*4+1*5 = 30.
			weight = weight == 7 ? 2 : weight + 1;
		}
		int check = (11 - sum % 11) % 11;
		// For that sum, 30 % 11 = 8 and 11 - 8 = 3, so the reference is 31234; a remainder of 1
		// gives 10, which is written as 0.
		String reference = (check >= 10 ? check - 10 : check) + number;
		DbUtils.update("update INVOICEHEADER set ACCEPTGIROREFERENCE = ? where INVOICEHEADER_ID = ?", reference, ih.getID());
	}
}
