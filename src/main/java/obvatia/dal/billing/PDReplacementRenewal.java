/*
 * Checks with a single count query over WORKORDER and WORKORDERLINE whether a wearer employment
 * has a replacement or renewal still under way for a product and size.
 */
package obvatia.dal.billing;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Reads the replacement and renewal work orders of wearers (WORKORDER, WORKORDERLINE).
 */
@Repository
public class PDReplacementRenewal {

	/**
	 * Whether the wearer employment has a work order that is not completed for the product and size
	 * (finishingMethodID -1 means any finishing method) or with an open line that replaces its
	 * wearer inventory of the product and size.
	 */
	public boolean existsWorkOrdersInProgress(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// The where groups as follows. The order is not completed, and either a line matches the
		// product and size (and the finishing method, unless it is -1), or a line is still open
		// and replaces the wearer's old inventory item of that product and size. A line is open
		// when ordered exceeds filled plus cancelled, nulls counting as 0: ordered 5, filled 3,
		// cancelled 1 gives 5 > 4. finishingMethodID is bound twice, once for the -1 test and once
		// for the match.
		return DbUtils.queryLong(0, "select count(*) from WORKORDER W join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID"
				+ " where W.WEAREREMPLOYMENT_LINK_ID = ? and W.COMPLETIONDATE is null and (L.PRODUCT_LINK_ID = ? and L.SIZEDEFINITION_LINK_ID = ?"
				+ " and (? = -1 or L.FINISHINGMETHOD_ID = ?) or nvl(L.QUANTITYORDERED, 0) > nvl(L.QUANTITYFILLED, 0) + nvl(L.QUANTITYCANCELLED, 0)"
				+ " and L.OLDWEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = W.WEAREREMPLOYMENT_LINK_ID"
				+ " and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?))",
				wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID, finishingMethodID, productID, sizeDefinitionID) > 0;
	}
}
