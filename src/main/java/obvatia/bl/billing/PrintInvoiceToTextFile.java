/*
 * Writes the given invoices into one text file in the plant's print job folder, then hands the
 * file to PrintingEngineManager along with the PRINTBATCHPATH setting and the workstation code.
 * printAsText is shared: the other text printers here call it with their own label, and
 * PrintStatementToTextFile uses it with "STATEMENT". Each ID yields a header line, its lines
 * ordered by line number, a total and a form feed. File writing and printing run in that order, so
 * the print step only sees a closed file.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSFolders;
import org.springframework.stereotype.Service;

/**
 * Prints invoices as text: each invoice with its lines is written to a text file in the plant's print job
 * folder, which the plant's print batch (PRINTBATCHPATH) prints on the workstation's printer.
 */
@Service
public class PrintInvoiceToTextFile implements MethodObject, IABSInjectable {

	public void printInvoices(CallbackObject pl, List<Long> invoiceIDs, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException {
		printAsText(this, invoiceIDs, "INVOICE");
	}

	/** Writes the invoices (or statements) of the IDs to one text file and hands it to the print batch. */
	static void printAsText(MethodObject caller, List<Long> invoiceIDs, String documentType) throws ServerArchipelException {
		// The plant code picks the folder and is also passed to the print call, so both refer to
		// the same plant.
		String plantCode = caller.getCurrentPlant().getCode();
		// The name is the label, an underscore and the current time in milliseconds; for example,
		// "INVOICE" at a clock reading of 123 ms gives INVOICE_123.txt.
		File file = new File(ABSFolders.getInstance().getPrintJobsFolder(plantCode), documentType + "_" + System.currentTimeMillis() + ".txt");
		// Creates the folder if needed; the return value is ignored, so a folder that cannot be
		// made shows up as an IOException when the writer opens.
		file.getParentFile().mkdirs();
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			// An ID with no INVOICEHEADER row writes nothing, and an empty list leaves an empty
			// file that is still sent to print.
			for (Long id : invoiceIDs) {
				// The header query is run once for each ID passed in, and the lines query inside
				// it uses the same ID.
				for (Object[] ih : DbUtils.queryRows("select INVOICENUMBER, INVOICEDATE, TOTALAMOUNTEXCLVAT from INVOICEHEADER where INVOICEHEADER_ID = ?", id)) {
					out.write(documentType + " " + ih[0] + "  " + ih[1] + System.lineSeparator());
					for (Object[] il : DbUtils.queryRows("select LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT from INVOICELINE where INVOICEHEADER_ID = ?"
							+ " order by LINENUMBER", id)) {
						// Fixed widths keep the columns aligned: line number 4, code 15 and
						// description 40 left-aligned, then quantity 10, price 10 and amount 12
						// right-aligned.
						out.write(String.format("%4s %-15s %-40s %10s %10s %12s%n", il[0], il[1], il[2], il[3], il[4], il[5]));
					}
					// The form feed after each total makes the next document start on a new page.
					out.write("TOTAL " + ih[2] + System.lineSeparator() + "\f");
				}
			}
		} catch (IOException e) {
			// Wraps write failures so callers only handle ServerArchipelException; nothing is
			// printed in that case.
			throw new ServerArchipelException(e.getMessage(), e);
		}
		// Runs after the try-with-resources has closed the writer, so the whole file is flushed. A
		// request with no workstation uses "localhost".
		PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(), caller.getStringSettingValue("PRINTBATCHPATH"),
				caller.getCurrentWorkstation() == null ? "localhost" : caller.getCurrentWorkstation().getCode(), documentType, file.getPath(), plantCode);
	}
}
