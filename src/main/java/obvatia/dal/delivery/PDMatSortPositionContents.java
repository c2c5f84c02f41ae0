/*
 * Tells whether a mat sort position still holds rows in MATSORTPOSITIONCONTENTS, by counting them
 * and testing for more than zero.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The contents of mat sort positions (table MATSORTPOSITIONCONTENTS). */
@Repository
public class PDMatSortPositionContents {

	/** Whether the mat sort position holds contents. */
	public boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from MATSORTPOSITIONCONTENTS where MATSORTPOSITION_ID = ?", matSortPositionID) > 0;
	}
}
