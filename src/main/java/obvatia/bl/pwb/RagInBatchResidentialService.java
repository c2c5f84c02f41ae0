/*
 * Looks up the IDs of the customer's items that match the selection, then for each one copies its
 * identifying columns into the ragged table and deletes its flag, product and item rows, in that
 * order.
 */
package obvatia.bl.pwb;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Rags (writes off) the residential items of a customer in one run: the items that the selection
 * picks are recorded as ragged (RAGGEDRESIDENTIALITEM, so that their ID codes are known as
 * ragged) and leave circulation with their flags and product part.
 */
@Service
public class RagInBatchResidentialService extends GenericService {

	/**
	 * The selection: the customer's items (of the product when > 0) with at least the number of
	 * washes and, when a date is given, not scanned in since then. The log destination and job are
	 * the caller's; this run writes no log lines.
	 */
	public void ragInBatchResidential(CallbackObject progress, RagInBatchResidentialSelectionDTO dto, int settingLogDestination, long absLogProcessJobID)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		// Parameters are positional and must follow the placeholder order: customer, product twice
		// (once for the off test and once for the match), minimum washes, then the optional date.
		params.add(dto.getCustomerID());
		params.add(dto.getProductID());
		params.add(dto.getProductID());
		params.add(dto.getMinNumberOfWashes());
		String sql = "select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID "
				+ "left outer join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID "
				+ "where C.CUSTOMER_ID = ? and (? <= 0 or URIP.PRODUCT_ID = ?) and coalesce(URI.NUMBEROFWASHES, 0) >= ?";
		if (dto.getNotScannedSince() != null) {
			sql += " and (URI.LASTINSCANDATE is null or URI.LASTINSCANDATE < ?)";
			params.add(new Timestamp(dto.getNotScannedSince().getTime()));
		}
		for (Long id : DbUtils.queryLongs(sql + " order by URI.UNIQUERESIDENTIALITEM_ID", params.toArray())) {
			// The insert reads the item row, so it must run before the item is deleted, or nothing
			// is copied.
			DbUtils.update("insert into RAGGEDRESIDENTIALITEM (RAGGEDRESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, BUSINESSUNIT_ID, RAGGEDDATE) "
					+ "select SEQ_RAGGEDRESIDENTIALITEM.nextval, PRIMARYID, SECONDARYID, BUSINESSUNIT_ID, current_date from UNIQUERESIDENTIALITEM "
					+ "where UNIQUERESIDENTIALITEM_ID = ?", id);
			// Rows keyed by the item ID go first; the product row shares the item's ID, as the
			// join above shows.
			DbUtils.update("delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ?", id);
			DbUtils.update("delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = ?", id);
			DbUtils.update("delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", id);
		}
	}
}
