/*
 * Lowers the still-to-be-delivered amounts on packing note lines by reductions entered per note
 * and product. It returns the IDs of the notes that were actually changed. Each entry becomes one
 * SQL update; progress messages go out only when a callback is given.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** The linen smoothener: reduces what the pre-packing notes deliver by the quantities entered per note and product. */
@Service
public class LinenSmoothenerProcessing extends GenericService {

	/** Each entered reduction lowers the note's lines of the product (not below 0); the notes changed (of those given). */
	public List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject callback, List<Long> packingNoteIDs, List<DTOLinenSmoothenerQuantities> enteredQuantities,
			String dialogCode) throws ServerArchipelException {
		// Without a callback no progress messages are sent, and the reductions are still applied.
		ProxyCallbackProgressListener progress = callback != null ? new ProxyCallbackProgressListener(callback) : null;
		List<Long> changed = new ArrayList<>();
		for (DTOLinenSmoothenerQuantities q : enteredQuantities) {
			// Entries that reduce by zero or less, and entries for notes outside the given list,
			// are ignored.
			if (q.getReduceQuantity() <= 0 || !packingNoteIDs.contains(q.getPackingNoteID())) {
				continue;
			}
			// Applies to every line of the product on the note and never goes below 0. A null
			// amount counts as 0. Example: 5 to deliver, reduce by 8, gives greatest(-3, 0) = 0.
			int rows = DbUtils.update("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = greatest(nvl(TOBEDELIVEREDAMOUNT, 0) - ?, 0) where PACKINGNOTE_ID = ? and PRODUCT_ID = ?",
					q.getReduceQuantity(), q.getPackingNoteID(), q.getProductID());
			// A note is added once, however many of its products were reduced, and only when some
			// row matched.
			if (rows > 0 && !changed.contains(q.getPackingNoteID())) {
				changed.add(q.getPackingNoteID());
			}
			if (progress != null && rows > 0) {
				progress.setMessage(q.getPackingNoteID() + " " + q.getProductCode() + " -" + q.getReduceQuantity());
			}
		}
		return changed;
	}
}
