/*
 * Turns each requested note into a fixed-width text file. It reads the note's head row with the
 * customer's number and name, then its lines with product, size and delivered amount, and writes
 * both as one string to the print batch folder. Keys without a note are skipped, and an I/O
 * failure stops the loop, leaving files already written in place.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The ASCII delivery note print (Lavantex layout): one text file per note (DeliveryNote_<number>.txt) in the print batch folder (setting
 * PRINTBATCHPATH, the working folder when empty) with the note's head and a line per product.
 */
@Service
public class PrintDeliveryNoteLavantex extends GenericService {

	/** Prints the notes, given by ID or, when passNumbers is set, by note number. */
	public void printDeliveryNotes(List<?> ids, boolean passNumbers) throws ServerArchipelException {
		// The setting is read once per call, so every note of the batch goes to the same folder.
		String path = obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue("PRINTBATCHPATH");
		for (Object o : ids) {
			// Accepts persistent objects or numbers; an element of any other type fails the cast
			// with ClassCastException.
			long key = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
			List<Object[]> head = DbUtils.queryRows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, C.CUSTOMERNUMBER, C.NAME from PACKINGNOTE PN left join CUSTOMER C"
					+ " on C.CUSTOMER_ID = PN.CUSTOMER_ID where " + (passNumbers ? "PN.NOTENUMBER = ?" : "PN.PACKINGNOTE_ID = ?"), key);
			if (head.isEmpty()) {
				continue;
			}
			// When several notes share a number, only the first row returned is printed.
			Object[] h = head.get(0);
			StringBuilder text = new StringBuilder(String.format("%-20s%s%n%-20s%s%n%-20s%s %s%n%n", "Delivery note", h[1], "Date", h[2], "Customer", h[3],
					h[4] == null ? "" : h[4]));
			for (Object[] row : DbUtils.queryRows("select P.CODE, P.SHORTDESCRIPTION, SD.CODE, nvl(PNL.DELIVEREDAMOUNT, 0) from PACKINGNOTELINE PNL join PRODUCT P"
					+ " on P.PRODUCT_ID = PNL.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID where PNL.PACKINGNOTE_ID = ?"
					+ " order by PNL.PACKINGSEQUENCE, P.CODE", h[0])) {
				// Pads the code to 15, the description to 40 and the size to 8, and right-aligns
				// the amount in 8. A missing description or size prints as empty, nvl gives 0 for
				// a missing amount, and the inner join drops lines whose product is not found.
				text.append(String.format("%-15s %-40s %-8s %8s%n", row[0], row[1] == null ? "" : row[1], row[2] == null ? "" : row[2], row[3]));
			}
			Path file = Paths.get(path == null || path.isEmpty() ? "." : path, "DeliveryNote_" + h[1] + ".txt");
			try {
				// Overwrites an existing file of the same name, because writeString truncates by
				// default.
				Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ServerArchipelException("The delivery note " + h[1] + " could not be printed to " + file + ": " + e.getMessage(), e);
			}
		}
	}
}
