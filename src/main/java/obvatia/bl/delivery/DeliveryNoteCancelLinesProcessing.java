/*
 * Three independent steps run over one list of packing note lines, each issuing one SQL statement
 * per line. Every element is cast to PackingNoteLine, so a list holding anything else fails with a
 * ClassCastException.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/** The work on the lines of a cancelled packing note: invoiced check, its OR packs and the bulk note it was part of. */
@Service
public class DeliveryNoteCancelLinesProcessing extends GenericService {

	/** Whether any of the lines is invoiced. */
	public boolean existsAnyPackingNoteLineInvoiced(List<?> lines) throws ServerArchipelException {
		// Runs one count query per line and stops at the first line that has an invoice header. An
		// empty list returns false.
		for (Object line : lines) {
			if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? and INVOICEHEADER_ID is not null",
					((PackingNoteLine) line).getID()) > 0) {
				return true;
			}
		}
		return false;
	}

	/** Releases the OR packs assembled for the lines: they are no longer assembled for nor delivered with the cancelled note. */
	public void tryUpdateQuantityForPNLinesForORS(List<?> lines) throws ServerArchipelException {
		for (Object line : lines) {
			// Clears both columns on every OR pack that points at the line, so one statement
			// releases all of that line's packs. A line with no packs changes nothing.
			DbUtils.update("update UNIQUEORPACK set ASSEMBLEPACKINGNOTELINE_ID = null, DELIVERYTIMESTAMP = null where ASSEMBLEPACKINGNOTELINE_ID = ?",
					((PackingNoteLine) line).getID());
		}
	}

	/** Takes the delivered amounts of the lines off the bulk note's lines of the same product and size. */
	public void synchronizeBulkPackingNoteLineRemove(long bulkPackingNoteID, List<?> lines) throws ServerArchipelException {
		for (Object o : lines) {
			PackingNoteLine line = (PackingNoteLine) o;
			// Subtracts once per cancelled line. A bulk line at 10 with two cancelled lines of 3
			// and 2 for its product and size ends at 5. When no bulk line matches, nothing
			// changes.
			DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = DELIVEREDAMOUNT - ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
					line.getDeliveredAmount(), bulkPackingNoteID, DbUtils.idOf(line.getProduct()), DbUtils.idOf(line.getSizeDefinition()));
		}
	}
}
