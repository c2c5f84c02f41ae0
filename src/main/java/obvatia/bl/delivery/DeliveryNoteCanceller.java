/*
 * Sets the note's status first, then optionally undoes its effect on delivery variations, and
 * reports the note number to the progress listener last.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/** Cancels packing notes: the note gets the cancelled status and, when asked, its delivery variations are open again. */
@Service
public class DeliveryNoteCanceller extends GenericService {

	/** Gives the note the status and, when restoreDeliveryVariations is set, makes its variations open again. */
	public void cancel(ProxyCallbackProgressListener progress, PackingNote packingNote, long statusID, boolean restoreDeliveryVariations)
			throws ServerArchipelException {
		// The status ID is written as given, so the caller decides which status the note ends in.
		DbUtils.update("update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID = ?", statusID, packingNote.getID());
		if (restoreDeliveryVariations) {
			restoreDeliveryVariations(progress, packingNote);
		}
		// The listener is optional. With null, only the database changes happen.
		if (progress != null) {
			progress.setMessage(String.valueOf(packingNote.getNoteNumber()));
		}
	}

	public void cancel(ProxyCallbackProgressListener progress, PackingNote packingNote, long statusID, Boolean restoreDeliveryVariations)
			throws ServerArchipelException {
		// A null Boolean counts as false, so the variations are then left alone.
		cancel(progress, packingNote, statusID, restoreDeliveryVariations != null && restoreDeliveryVariations.booleanValue());
	}

	/** Makes the variations processed on the note open again (not processed, without note); the ones the note caused are removed. */
	public void restoreDeliveryVariations(ProxyCallbackProgressListener progress, PackingNote packingNote) throws ServerArchipelException {
		// Must run before the delete. A variation that this note both caused and processed becomes
		// 'N' here and is then removed by the next statement.
		DbUtils.update("update DELIVERYVARIATIONS set PACKINGNOTE_ID = null, PROCESSED = 'N' where PACKINGNOTE_ID = ?", packingNote.getID());
		// Only rows still 'N' are deleted, so variations this note caused but another note
		// processed keep their PROCESSED value and survive.
		DbUtils.update("delete from DELIVERYVARIATIONS where CAUSENOTE_ID = ? and PROCESSED = 'N'", packingNote.getID());
	}
}
