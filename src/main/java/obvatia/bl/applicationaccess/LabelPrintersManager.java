/*
 * Serializes a print queue entry into one ';'-separated text line, writes it as a uniquely named
 * file into the label printer's print directory, and records the result on the entry's database
 * row. Garment entries and residential item entries each have their own printLabelOnServer, line
 * builder and table, and both end in actionsAfterPrintLabelDirectly. Writing and marking are kept
 * apart: a failed write still marks the entry as failed, and no failure reaches the caller,
 * because every exception is only logged through ExceptionHandlerServer.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Service;

/**
 * Prints the labels of the print queue: builds the print line of a queue entry (the values the
 * label layout of the label print engine fills in, separated by ';') and, for printers that print
 * on the server, writes it as a print file into the printer's print directory, where the label
 * print engine picks it up. The entry is then marked processed.
 */
@Service
public class LabelPrintersManager {

	/**
	 * The label layout reads the fields by position, so changing this separator or the order of
	 * the appends changes every label file.
	 */
	private static final String SEPARATOR = ";";

	/** Writes the print file of the queue entry into the printer's directory and marks the entry. */
	public void printLabelOnServer(PrintQueue printQueue, LabelPrinter labelPrinter) {
		// Stays false unless Files.write returns, and decides whether the entry is marked as
		// printed or failed.
		boolean printedOK = false;
		try {
			// Label types 6, 7, 9 and 10 get the four-field line, for example "42;6;3;ST1" for
			// entry 42, type 6, quantity 3 and station ST1. All other types get the nine-field
			// garment line.
			StringBuilder line = printQueue.getLabelType() == 6 || printQueue.getLabelType() == 7 || printQueue.getLabelType() == 9
					|| printQueue.getLabelType() == 10 ? getLineToPrintLabelORS(printQueue, labelPrinter) : getLineToPrintLabel(printQueue, labelPrinter);
			// The file number is always 1 here. The name from getLabelsFileNameLPS carries a stamp
			// that never repeats within one JVM, so two labels written in the same millisecond
			// still get different files.
			File file = new File(labelPrinter.getPrintDirectory(),
					LabelPrintersManagerCommon.getLabelsFileNameLPS(1, printQueue.getLabelType(), printQueue.getStationNumber()));
			// Files.write with no options creates the file or truncates an existing one, and
			// writes the line as UTF-8 with no trailing newline.
			Files.write(file.toPath(), line.toString().getBytes(StandardCharsets.UTF_8));
			printedOK = true;
		} catch (IOException | RuntimeException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Label of print queue " + printQueue.getID() + " could not be written for printer " + labelPrinter.getCode());
		}
		// Kept outside the first try, so the entry is marked even when the write failed; a failed
		// update is only logged, and the row keeps its previous values.
		try {
			actionsAfterPrintLabelDirectly(printQueue, printedOK);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Print queue " + printQueue.getID() + " could not be marked");
		}
	}

	/** Writes the print file of the residential item's queue entry into the printer's directory and marks the entry. */
	public void printLabelOnServer(PrintQueueResidentialItem printQueue, LabelPrinter labelPrinter) {
		boolean printedOK = false;
		try {
			// Residential labels always use label type 0 and file number 1 in the file name, for
			// example "LBL_ST1_0_1_<stamp>.txt".
			File file = new File(labelPrinter.getPrintDirectory(), LabelPrintersManagerCommon.getLabelsFileNameLPS(1, 0, printQueue.getStationNumber()));
			Files.write(file.toPath(), getLineToPrintLabel(printQueue, labelPrinter).toString().getBytes(StandardCharsets.UTF_8));
			printedOK = true;
		} catch (IOException | RuntimeException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Label of residential print queue " + printQueue.getID() + " could not be written for printer " + labelPrinter.getCode());
		}
		try {
			actionsAfterPrintLabelDirectly(printQueue, printedOK);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Residential print queue " + printQueue.getID() + " could not be marked");
		}
	}

	/** Marks the queue entry processed (status 1) when it was printed, else its status becomes 2 (failed). */
	public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		// Residential rows have only PROCESSED, set to "Y" or "N". Every other IPrintQueue must be
		// a PrintQueue, or the cast in the else branch throws ClassCastException.
		if (printQueue instanceof PrintQueueResidentialItem) {
			DbUtils.update("update PRINTQUEUERESIDENTIALITEM set PROCESSED = ? where PRINTQUEUERESIDENTIALITEM_ID = ?", printedOK ? "Y" : "N",
					((PrintQueueResidentialItem) printQueue).getID());
		} else {
			// PrintQueue rows get PROCESSED and STATUS together: ("Y", 1) after a successful
			// write, ("N", 2) after a failed one.
			DbUtils.update("update PRINTQUEUE set PROCESSED = ?, STATUS = ? where PRINTQUEUE_ID = ?", printedOK ? "Y" : "N", printedOK ? 1 : 2,
					((PrintQueue) printQueue).getID());
		}
	}

	/** The print line of a garment label: queue entry, label type, quantity, station, customer, product, garment sequence and issue date. */
	public StringBuilder getLineToPrintLabel(PrintQueue printQueue, LabelPrinter labelPrinter) {
		// Starts from the four ORS fields and appends five more, so a garment line always has nine
		// fields. A missing customer, name, product or date leaves an empty field instead of
		// dropping it.
		StringBuilder sb = getLineToPrintLabelORS(printQueue, labelPrinter);
		sb.append(SEPARATOR).append(printQueue.getCustomer() == null ? "" : printQueue.getCustomer().getNumber());
		sb.append(SEPARATOR).append(printQueue.getCustomer() == null || printQueue.getCustomer().getName() == null ? "" : printQueue.getCustomer().getName());
		sb.append(SEPARATOR).append(printQueue.getProduct() == null || printQueue.getProduct().getCode() == null ? "" : printQueue.getProduct().getCode());
		sb.append(SEPARATOR).append(printQueue.getGarmentSequenceNumber());
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// threads; a date of 3 March 2024 becomes "2024-03-03".
		sb.append(SEPARATOR).append(printQueue.getIssueDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(printQueue.getIssueDate()));
		return sb;
	}

	/** The print line of an ORS label (label types 6, 7, 9 and 10): queue entry, label type, quantity and station. */
	public StringBuilder getLineToPrintLabelORS(PrintQueue printQueue, LabelPrinter labelPrinter) {
		// The station number is the only nullable field here: entry 42, type 6, quantity 3 and no
		// station give "42;6;3;" with an empty last field.
		return new StringBuilder().append(printQueue.getID()).append(SEPARATOR).append(printQueue.getLabelType()).append(SEPARATOR)
				.append(printQueue.getQuantity()).append(SEPARATOR).append(printQueue.getStationNumber() == null ? "" : printQueue.getStationNumber());
	}

	/** The print line of a residential item label: queue entry, quantity, station, item and client. */
	public StringBuilder getLineToPrintLabel(PrintQueueResidentialItem printQueue, LabelPrinter labelPrinter) {
		// Five fields: entry ID, quantity, station, residential item ID and client ID. A missing
		// station, item or client leaves that field empty, for example "7;1;;15;" for entry 7,
		// quantity 1, item 15 and no client.
		return new StringBuilder().append(printQueue.getID()).append(SEPARATOR).append(printQueue.getQuantity()).append(SEPARATOR)
				.append(printQueue.getStationNumber() == null ? "" : printQueue.getStationNumber()).append(SEPARATOR)
				.append(printQueue.getUniqueResidentialItem() == null ? "" : printQueue.getUniqueResidentialItem().getID()).append(SEPARATOR)
				.append(printQueue.getClient() == null ? "" : printQueue.getClient().getID());
	}
}
