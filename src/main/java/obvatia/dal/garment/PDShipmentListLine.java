/*
 * Marks every line of the given shipment lists as having a delivery note generated.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/** The lines of the shipment lists (SHIPMENTLISTLINE) and whether a delivery note is generated for them. */
@Repository
public class PDShipmentListLine {

	public void updateShipmentListLineDNGenerated(List<DTONumber> shipmentListIDs) throws ServerArchipelException {
		for (DTONumber id : shipmentListIDs) {
			// One update per list ID. An empty list changes nothing, and a repeated ID sets the
			// same 'Y' again.
			DbUtils.update("update SHIPMENTLISTLINE set DNGENERATED = 'Y' where SHIPMENTLIST_ID = ?", id.getID());
		}
	}
}
