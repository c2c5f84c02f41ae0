/*
 * A thin service that passes the tub id, the item id and the weight straight to
 * PDSortTub.addItemToSortTub and adds no checks of its own.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** After an accepted scan, puts the scanned item with its weight into the sort tub it was sorted into. */
@Service
public class SortTubUpdaterForProcessScan {

	@Autowired
	private PDSortTub pdSortTub;

	/** Adds the unique item to the tub's contents and its totals. */
	public void updateSortTub(long uniqueItemID, SortTub sortTub, double productWeight) throws ServerArchipelException {
		// Only the tub's id is read, so the SortTub need not be fully loaded, but it must carry
		// its id.
		pdSortTub.addItemToSortTub(sortTub.getID(), uniqueItemID, productWeight);
	}
}
