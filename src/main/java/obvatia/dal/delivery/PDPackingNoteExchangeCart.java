/*
 * Reads the exchange cart linked to a packing note from PACKINGNOTEEXCHANGECART, with -1 given to
 * queryLong as the fallback; it keeps no state.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The exchange carts delivered with packing notes (table PACKINGNOTEEXCHANGECART). */
@Repository
public class PDPackingNoteExchangeCart {

	/** The ID of the exchange cart of the packing note, or -1. */
	public long getExchangeCartIdFromPackingNoteExchangeCart(long packingNoteID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select EXCHANGECART_ID from PACKINGNOTEEXCHANGECART where PACKINGNOTE_ID = ?", packingNoteID);
	}
}
