/*
 * Builds one parameterised select of unique item IDs from the filters, fetches all IDs at once,
 * then either reports their count or updates the items one by one. Progress and cancellation go
 * through a ProxyCallbackProgressListener wrapped around the caller's CallbackObject. The private
 * range helper appends each bound to the SQL and its value to the parameter list in step, so the
 * placeholders and values stay aligned.
 */
package obvatia.bl.scan;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Converts the owned property of the wearers' garments of a customer, in the ranges of wearer
 * number, function, product, size and finishing method: convertFrom 0 turns rented items into
 * customer owned ones, any other value customer owned items into rented ones. Action 1 only counts
 * them (the caller runs it without a commit). convertItems 1 takes the items in circulation only
 * (not at the customer's stock), customerRelated 1 relates the converted items to the customer.
 * With a flag, the converted items get it (with the reason code as free text).
 */
@Service
public class ConvertItemsOwnedProperty {

	public void convertItems(CallbackObject pl, int convertFrom, int action, int convertItems, int customerRelated, long customerID,
			long minWearerNr, long maxWearerNr, String minFunction, String maxFunction, String minProduct, String maxProduct,
			String minSize, String maxSize, String minFinMeth, String maxFinMeth, boolean convertInactiveWearers,
			long reasonCodeID, long flagID) throws ServerArchipelException {
		// startProcess runs before any query, and endProcess is reached on both exits, the
		// count-only return and the end of the update loop.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		List<Object> params = new ArrayList<>();
		// The left joins keep items that have no wearer function or finishing method. A bound on
		// WF.CODE or FM.CODE drops those items, because a comparison with null is never true. nvl
		// makes a null CUSTOMEROWNED count as 'N'.
		StringBuilder sql = new StringBuilder("select UI.UNIQUEITEM_ID from UNIQUEITEM UI"
				+ " join UNIQUEITEMNONPOOL UIN on UIN.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UIN.WEAREREMPLOYMENT_ID"
				+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " left join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID"
				+ " join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID"
				+ " where W.CUSTOMER_ID = ? and nvl(UI.CUSTOMEROWNED, 'N') = ?");
		params.add(customerID);
		// convertFrom 0 selects 'N' and later writes 'Y'. Any other value, for example 2, selects
		// 'Y' and writes 'N'.
		params.add(convertFrom == 0 ? "N" : "Y");
		// A wearer number of 0 or less becomes null, which means no bound. For example, min 0 and
		// max 50 add only "W.WEARERNUMBER <= ?" with 50.
		range(sql, params, "W.WEARERNUMBER", minWearerNr > 0 ? minWearerNr : null, maxWearerNr > 0 ? maxWearerNr : null);
		range(sql, params, "WF.CODE", minFunction, maxFunction);
		range(sql, params, "P.CODE", minProduct, maxProduct);
		range(sql, params, "S.CODE", minSize, maxSize);
		range(sql, params, "FM.CODE", minFinMeth, maxFinMeth);
		if (!convertInactiveWearers) {
			// A wearer whose DATEINACTIVE lies in the future still counts as active.
			sql.append(" and (W.DATEINACTIVE is null or W.DATEINACTIVE > current_date)");
		}
		if (convertItems == 1) {
			sql.append(" and UI.LASTOUTSCANDATE is not null");
		}
		// The ID list is fixed before any update, so the bar size and the count in action 1 both
		// come from this single query.
		List<Long> ids = DbUtils.queryLongs(sql.toString(), params.toArray());
		proxyPL.setNoOfUnitsBar(ids.size());
		if (action == 1) {
			// With action 1 the count is sent as the message text and nothing is written.
			proxyPL.setMessage(String.valueOf(ids.size()));
			proxyPL.endProcess(null);
			return;
		}
		for (long id : ids) {
			// Cancellation is checked before each item. Items updated before the check keep their
			// new values here, and endProcess still runs.
			if (proxyPL.isProcessCancelled()) {
				break;
			}
			// RELATEDCUSTOMER_ID is written for every item. With customerRelated other than 1 it
			// is set to null, so any earlier relation is cleared.
			DbUtils.update("update UNIQUEITEM set CUSTOMEROWNED = ?, RELATEDCUSTOMER_ID = ? where UNIQUEITEM_ID = ?",
					convertFrom == 0 ? "Y" : "N", customerRelated == 1 ? Long.valueOf(customerID) : null, id);
			if (flagID > 0) {
				// FREETEXTITEM gets the reason code ID as text: 42 becomes "42", and 0 or less
				// becomes null.
				DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM) values (?, ?, current_date, ?)",
						id, flagID, reasonCodeID > 0 ? String.valueOf(reasonCodeID) : null);
			}
			proxyPL.incrementBar();
		}
		proxyPL.endProcess(null);
	}

	/**
	 * Both bounds are inclusive. A null or empty-string bound is skipped. Code bounds are compared
	 * as SQL strings, so with string codes "10" sorts before "9".
	 */
	private static void range(StringBuilder sql, List<Object> params, String column, Object min, Object max) {
		if (min != null && !"".equals(min)) {
			sql.append(" and ").append(column).append(" >= ?");
			params.add(min);
		}
		if (max != null && !"".equals(max)) {
			sql.append(" and ").append(column).append(" <= ?");
			params.add(max);
		}
	}
}
