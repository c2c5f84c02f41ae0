/*
 * Fills in the delivered amounts of one packing note in a single update. Every line without a
 * delivered amount gets its standard amount plus its variation amount, while lines already holding
 * a non-zero amount are left alone. The number of lines changed is reported next to the note
 * number when a listener is given.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import org.springframework.stereotype.Service;

/**
 * The processing of the packing notes of facility services (sales notes and notes of facility service customers): the
 * services are not scanned, so the lines that have nothing delivered are delivered as ordered.
 */
@Service
public class FacilityServicePNProcessor extends GenericService {

	public void processPackingNote(PackingNote packingNote, ProxyCallbackProgressListenerWithLogger progress) throws ServerArchipelException {
		// nvl treats null and 0 the same way, so running this again changes only lines that are
		// still 0, such as those whose standard plus variation is 0.
		int lines = DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = STANDARDAMOUNT + VARIATIONAMOUNT where PACKINGNOTE_ID = ? and nvl(DELIVEREDAMOUNT, 0) = 0",
				packingNote.getID());
		if (progress != null) {
			progress.setMessage(packingNote.getNoteNumber() + ": " + lines);
		}
	}
}
