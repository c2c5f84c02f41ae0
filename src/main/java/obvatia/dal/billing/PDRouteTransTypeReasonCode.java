/*
 * Lists the reason codes linked to a route transaction type, or those not linked to it, by first
 * querying their IDs and then loading each full reason code through PDReasonCode. Both lists come
 * back sorted by reason code CODE.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDReasonCode;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Reads the reason codes allowed per route transaction type (ROUTETRANSTYPEREASONCODE).
 */
@Repository
public class PDRouteTransTypeReasonCode {

	/** The reason codes that can still be given to the route transaction type (not yet linked to it). */
	public List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID) throws ServerArchipelException {
		// Keeps the codes that have no link row for this type; the type ID is bound to the
		// subquery's single marker.
		return load(DbUtils.queryLongs("select REASONCODE_ID from REASONCODE where REASONCODE_ID not in"
				+ " (select REASONCODE_ID from ROUTETRANSTYPEREASONCODE where ROUTETRANSACTIONTYPE_ID = ?) order by CODE", routeTransactionTypeID));
	}

	/** The reason codes linked to the route transaction type. */
	public List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select R.REASONCODE_ID from ROUTETRANSTYPEREASONCODE T join REASONCODE R on R.REASONCODE_ID = T.REASONCODE_ID"
				+ " where T.ROUTETRANSACTIONTYPE_ID = ? order by R.CODE", routeTransactionTypeID));
	}

	private List<ReasonCode> load(List<Long> ids) throws ServerArchipelException {
		// Runs one load per ID, so n codes cost n further queries; the result keeps the order of
		// the ID query.
		PDReasonCode pdReasonCode = Main.getBean(PDReasonCode.class);
		List<ReasonCode> result = new ArrayList<>();
		for (Long id : ids) {
			ReasonCode rc = new ReasonCode(id);
			pdReasonCode.load(rc);
			result.add(rc);
		}
		return result;
	}
}
