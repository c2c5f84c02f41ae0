/*
 * Deletes, in three separate statements, the rows that bind one delivery scheme to one customer:
 * its per-stop day rows on the customer's route stops, the customer's schedule rows of it and its
 * delivery variations at the customer's distribution points.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** The data that hangs on a customer's delivery scheme, removed with it. */
@Service
public class DeliverySchemeProcessing extends GenericService {

	/**
	 * Removes what the customer's delivery scheme carries: its days on the customer's route stops (at the delivery point; any when -1 or less),
	 * the customer's schedule rows of the scheme and the scheme's delivery variations that are not on a packing note yet.
	 */
	public void deleteDeliverySchemeRelatedData(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
		// A deliveryPointID of 0 or below makes the first condition true, so every route stop of
		// the customer is affected; the schedule rows below go whatever the delivery point.
		DbUtils.update("delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEME_ID = ? and ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.CUSTOMER_ID = ?"
				+ " and (? <= 0 or RS.DELIVERYPOINT_ID = ?))", deliverySchemeID, customerID, deliveryPointID, deliveryPointID);
		DbUtils.update("delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID);
		// Variations already carrying a packing note ID stay; the points are found through the
		// customer's departments.
		DbUtils.update("delete from DELIVERYVARIATIONS where DELIVERYSCHEME_ID = ? and PACKINGNOTE_ID is null and DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID"
				+ " from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and (? <= 0 or DP.DELIVERYPOINT_ID = ?))",
				deliverySchemeID, customerID, deliveryPointID, deliveryPointID);
	}
}
