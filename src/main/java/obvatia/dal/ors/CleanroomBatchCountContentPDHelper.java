/*
 * Finds the count rows of a product for a distribution point in batches with status 0 by joining
 * the count content to its batch customer and that to the batch. The query yields only IDs in
 * ascending order. Each ID is then loaded in full through the injected
 * PDCleanroomBatchCountContent.
 */
package obvatia.dal.ors;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Queries over the counted contents of cleanroom batches. */
@Repository
public class CleanroomBatchCountContentPDHelper {

	@org.springframework.beans.factory.annotation.Autowired
	private PDCleanroomBatchCountContent pdCleanroomBatchCountContent;

	/** The count rows of the product for the distribution point in open batches (status 0). */
	public List<CleanroomBatchCountContent> getCleanroomBatchForProduct(long productID, long distributionPointID) throws ServerArchipelException {
		List<CleanroomBatchCountContent> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU, CLEANROOMBATCH CB"
				+ " where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and CB.CLEANROOMBATCH_ID = CBCU.CLEANROOMBATCH_ID and CB.BATCHSTATUS = 0"
				+ " and CBCC.PRODUCT_LINK_ID = ? and CBCU.DISTRIBUTIONPOINT_ID = ? order by 1", productID, distributionPointID)) {
			CleanroomBatchCountContent cbcc = new CleanroomBatchCountContent(id);
			// This is one more query per ID; when no ID matches, the result is an empty list.
			pdCleanroomBatchCountContent.loadInfo(cbcc);
			result.add(cbcc);
		}
		return result;
	}
}
