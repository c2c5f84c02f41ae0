/*
 * Counts the image rows stored for one unique residential item, with 0 as the default handed to
 * DbUtils.queryLong, narrowed to int.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.bl.pwb.Batch;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidItemImage {

	public int getNumberOfImages(long id) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select count(*) from UNIQUERESIDITEMIMAGE where UNIQUERESIDENTIALITEM_ID = ?", id);
	}
}
