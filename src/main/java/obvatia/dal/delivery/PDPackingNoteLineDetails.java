/*
 * Reads packing note line detail quantities for the repository layer and offers only a per-line
 * total computed by the database.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The details (quantities per item) of packing note lines (table PACKINGNOTELINEDETAILS). */
@Repository
public class PDPackingNoteLineDetails {

	/** The total quantity of the details of the packing note line. */
	public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
		// The database sums every detail row of the line, and the long that DbUtils.queryLong
		// returns is cast to int.
		return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from PACKINGNOTELINEDETAILS where PACKINGNOTELINE_ID = ?", packingNoteLineID);
	}
}
