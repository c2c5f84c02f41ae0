/*
 * Answers one question for a packing note line: whether PACKINGNOTESTOCKTRANSACTION holds any row
 * for it.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The stock transactions made for packing note lines (table PACKINGNOTESTOCKTRANSACTION). */
@Repository
public class PDPackingNoteStockTransaction {

	/** Whether a stock transaction was made for the packing note line. */
	public boolean existsPackingNoteSTockTransaction(long packingNoteLineID) throws ServerArchipelException {
		// Counts the line's rows, so one or more gives true and none gives false.
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTELINE_ID = ?", packingNoteLineID) > 0;
	}
}
