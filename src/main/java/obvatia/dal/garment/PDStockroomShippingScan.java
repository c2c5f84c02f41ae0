/*
 * Clears a workstation's shipping scans from a stock room.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The items scanned for shipping from a stock room at a workstation (STOCKROOMSHIPPINGSCAN), until their delivery notes are made. */
@Repository
public class PDStockroomShippingScan {

	public void removeStockroomShippingScansForWS(long workstationID) throws ServerArchipelException {
		// Removes every scan of the workstation; finding none is not an error.
		DbUtils.update("delete from STOCKROOMSHIPPINGSCAN where WORKSTATION_ID = ?", workstationID);
	}
}
