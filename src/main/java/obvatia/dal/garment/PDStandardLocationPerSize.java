/*
 * Deletes the link between a standard location of a product and one size.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The sizes that a standard location of a product is for (STANDARDLOCATIONPERSIZE); a location without sizes is for all. */
@Repository
public class PDStandardLocationPerSize {

	public void removeStandardLocationPerSize(long standardLocationPerProductID, long sizeID) throws ServerArchipelException {
		// Removes every row with that location and size pair; when none exist, nothing changes.
		DbUtils.update("delete from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERPRODUCT_ID = ? and SIZEDEFINITION_ID = ?", standardLocationPerProductID, sizeID);
	}
}
