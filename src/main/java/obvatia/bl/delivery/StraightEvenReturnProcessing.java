/*
 * Maintains STRAIGHTEVENRETURN rows in three ways. One method forwards delivered and picked-up
 * quantities to DeliveryService. Another scans each route control's packing notes and inserts a
 * row for every delivered note and product that has none. A third lists rows by pick-up period and
 * by customer, department and distribution point ranges, then deletes them or marks them not
 * outstanding. All database work goes through DbUtils SQL; the StraightEvenReturn bean is not
 * used.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.List;

import org.springframework.stereotype.Service;

/** Straight-even-return: what is delivered at a stop is expected back (STRAIGHTEVENRETURN rows), and what is picked up there is booked against it. */
@Service
public class StraightEvenReturnProcessing extends GenericService {

	/**
	 * Used only by updateAllDeliveriesAndPickUps.
	 */
	private DeliveryService deliveryService;

	/** Stores the picked-up quantities of the list on the route controls' stops (without processing the notes). */
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, List<?> deliveriesAndPickUps) throws ServerArchipelException {
		// Pure delegation: both arguments are passed on unchanged.
		deliveryService.processDeliveriesAndPickUps(routeControls, deliveriesAndPickUps);
	}

	/**
	 * The straight-even-return rows of the route controls: each processed note's delivered line on a stop gets its row (outstanding, the delivered
	 * quantity expected back) when it has none.
	 */
	public void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls) throws ServerArchipelException {
		// Each route control is handled with its own query, so an empty list inserts nothing.
		for (RouteControl rc : routeControls) {
			// For each note on this route control that has a stop and status code '30', sums the
			// delivered amount per product, size and finishing method, counting null as 0 and
			// dropping sums not above 0. Notes that already have a row for the product are left
			// out, so reruns add no duplicates. Example: two lines of one product, size and
			// finishing method delivering 3 and null give one group of 3.
			for (Object[] row : DbUtils.queryRows("select PN.PACKINGNOTE_ID, PN.CUSTOMER_ID, PN.DISTRIBUTIONPOINT_ID, PN.STOP_ID, PN.PROCESSBUSINESSUNIT_ID, PNL.PRODUCT_ID,"
					+ " PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, sum(nvl(PNL.DELIVEREDAMOUNT, 0)) from PACKINGNOTE PN, PACKINGNOTELINE PNL, STATUS S"
					+ " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and S.STATUS_ID = PN.STATUS_ID and S.CODE = '30' and PN.ROUTECONTROL_ID = ? and PN.STOP_ID is not null"
					+ " and not exists (select 1 from STRAIGHTEVENRETURN SER where SER.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and SER.PRODUCT_ID = PNL.PRODUCT_ID)"
					+ " group by PN.PACKINGNOTE_ID, PN.CUSTOMER_ID, PN.DISTRIBUTIONPOINT_ID, PN.STOP_ID, PN.PROCESSBUSINESSUNIT_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID,"
					+ " PNL.FINISHINGMETHOD_ID having sum(nvl(PNL.DELIVEREDAMOUNT, 0)) > 0", rc.getID())) {
				// Each group becomes one outstanding row, with an ID from getTableNextID on the
				// packing note persistence delegate. The values follow the select's column order:
				// the note's process business unit becomes BUSINESSUNIT_ID and the sum becomes
				// QUANTITY.
				DbUtils.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, PACKINGNOTE_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, STOP_ID, BUSINESSUNIT_ID, PRODUCT_ID,"
						+ " SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, OUTSTANDING) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y')",
						((obvatia.dal.PersistenceDelegate<?>) obvatia.dal.PersistenceDelegate.getPersistenceDelegateByPO(PackingNote.class)).getTableNextID("STRAIGHTEVENRETURN"), row[0], row[1], row[2], row[3], row[4], row[5], row[6],
						row[7], row[8]);
			}
		}
	}

	/**
	 * The clean-up of pick-up quantities: the rows picked up in the period (dates 0: open) of the customers, departments and distribution points
	 * (numbers; -1 open) that are outstanding (status "Y") or not ("N"; any other: all) are listed; action 1 removes them, 2 closes them
	 * (no longer outstanding).
	 */
	public void cleanUpPickUpQuantities(CallbackObject progress, long fromPickUpDate, long toPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo,
			long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException {
		// The progress proxy is made only when a callback object is given, so a null progress runs
		// without messages.
		ProxyCallbackProgressListener proxyPL = progress != null ? new ProxyCallbackProgressListener(progress) : null;
		// A date of 0 or less leaves that end of the period open. The null is bound to both of its
		// placeholders, and the cast-null test in the SQL then makes that condition true.
		java.sql.Date from = fromPickUpDate > 0 ? ABSDateUtils.fromLongToDate(fromPickUpDate) : null;
		java.sql.Date to = toPickUpDate > 0 ? ABSDateUtils.fromLongToDate(toPickUpDate) : null;
		// Every filter is bound twice, once for the open test and once for the comparison, so the
		// arguments must match the placeholders pairwise. A bound of -1 disables that side, e.g.
		// customers -1 to 500 keeps every customer up to number 500. A null status code, or one
		// other than Y or N, keeps all rows; otherwise OUTSTANDING, read as 'N' when null, must
		// equal it. Rows come sorted by customer number and pick-up date.
		for (Object[] row : DbUtils.queryRows("select SER.STRAIGHTEVENRETURN_ID, C.CUSTOMERNUMBER, SER.PRODUCT_ID, SER.QUANTITY, SER.PICKUPDATE from STRAIGHTEVENRETURN SER"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SER.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where (cast(? as date) is null or SER.PICKUPDATE >= ?) and (cast(? as date) is null or SER.PICKUPDATE <= ?)"
				+ " and (? = -1 or C.CUSTOMERNUMBER >= ?) and (? = -1 or C.CUSTOMERNUMBER <= ?) and (? = -1 or D.DEPARTMENTNUMBER >= ?) and (? = -1 or D.DEPARTMENTNUMBER <= ?)"
				+ " and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER >= ?) and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER <= ?)"
				+ " and (nvl(cast(? as varchar2(1)), 'A') not in ('Y', 'N') or nvl(SER.OUTSTANDING, 'N') = ?) order by C.CUSTOMERNUMBER, SER.PICKUPDATE", from, from, to, to,
				minCustomerNo, minCustomerNo, maxCustomerNo, maxCustomerNo, minDepartmentNo, minDepartmentNo, maxDepartmentNo, maxDepartmentNo, minDistributionPointNo,
				minDistributionPointNo, maxDistributionPointNo, maxDistributionPointNo, statusCode, statusCode)) {
			if (proxyPL != null) {
				// The progress text shows the customer number, product ID, quantity and pick-up
				// date of the row being handled.
				proxyPL.setMessage(row[1] + " " + row[2] + " " + row[3] + " " + row[4]);
			}
			// Any action other than 1 or 2 only shows the rows as progress messages and changes
			// nothing.
			if (action == 1) {
				DbUtils.update("delete from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?", row[0]);
			} else if (action == 2) {
				DbUtils.update("update STRAIGHTEVENRETURN set OUTSTANDING = 'N' where STRAIGHTEVENRETURN_ID = ?", row[0]);
			}
		}
	}
}
