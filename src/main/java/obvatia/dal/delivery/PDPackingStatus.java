/*
 * Builds the packing progress per delivery day, route control, customer stop, note and product.
 * Each query runs as plain SQL through DbUtils.queryRows and is mapped by column position into
 * REST DTOs. A note counts as packed when the OPEN test on its status code fails, and PACKED and
 * noteStatusCondition reuse that test so every level agrees. Route, customer and note queries pick
 * their notes either by route control or, for notes without one, by delivery day with
 * ROUTECONTROL_ID null. A stop number below zero stands for every stop.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.DeadlineDetailsFlags;
import obvatia.rest.client.dtos.DeliveryDayInfo;
import obvatia.rest.client.entities.packingstatus.PackingStatusCustomerRouteDetails;
import obvatia.rest.client.entities.packingstatus.PackingStatusNotes;
import obvatia.rest.client.entities.packingstatus.PackingStatusProduct;
import obvatia.rest.client.entities.packingstatus.PackingStatusRouteDetails;
import obvatia.util.ABSDateUtilsJavaScript;
import org.springframework.stereotype.Repository;

/** The packing status of the packing notes per delivery day, route, customer and product (PACKINGNOTE, PACKINGNOTELINE, STATUS). A note is open (noteStatus 1) while its status code is below 30 and packed (noteStatus 2) from 30 on; any other noteStatus selects all notes. */
@Repository
public class PDPackingStatus {

	/**
	 * Looks up the note's status code and compares it with '30' as text; true means the note is
	 * still open.
	 */
	private static final String OPEN = "(select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID) < '30'";

	private static String noteStatusCondition(int noteStatus) {
		// The leading " and " lets the result be appended straight after a condition. 1 adds the
		// open test, 2 adds its negation, and any other value adds nothing, so all notes are kept.
		return noteStatus == 1 ? " and " + OPEN : (noteStatus == 2 ? " and not " + OPEN : "");
	}

	/** The delivery days of the notes from today on: their notes and how many of them are packed. */
	public List<DeliveryDayInfo> getDeliveryDaysSummary() throws ServerArchipelException {
		List<DeliveryDayInfo> result = new ArrayList<>();
		// The case sum counts the packed notes, those failing OPEN. Days before the current date
		// are left out, and the days come in date order.
		for (Object[] row : DbUtils.queryRows("select PN.DELIVERYDATE, count(*), sum(case when " + OPEN + " then 0 else 1 end) from PACKINGNOTE PN"
				+ " where PN.DELIVERYDATE >= ? group by PN.DELIVERYDATE order by 1", new Date(System.currentTimeMillis()))) {
			Date day = DbUtils.asDate(row[0]); // a DATE column may come as a Timestamp
			DeliveryDayInfo info = new DeliveryDayInfo();
			info.setDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(day));
			// The day name follows the server's default locale.
			info.setDayName(day.toLocalDate().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()));
			info.setTotalItems((int) DbUtils.asLong(row[1]));
			info.setCompletedItems((int) DbUtils.asLong(row[2]));
			// For example, 8 packed of 10 notes gives 80.0. Each grouped day has at least one
			// note, so the zero check only guards the division.
			info.setPercentage(info.getTotalItems() == 0 ? 0 : 100.0 * info.getCompletedItems() / info.getTotalItems());
			// No deadline is worked out here; every day gets NO_FLAG.
			info.setDeadlineFlag(DeadlineDetailsFlags.NO_FLAG);
			result.add(info);
		}
		return result;
	}

	/**
	 * Counts a group's packed notes. The having clauses compare it with count(*) to keep only
	 * groups that still have open notes.
	 */
	private static final String PACKED = "sum(case when " + OPEN + " then 0 else 1 end)";

	/** The route rows of the notes of the condition: route control (-1 without), route, delivery day, notes and packed notes. */
	private static List<PackingStatusRouteDetails> routes(String condition, String having, Object... params) throws ServerArchipelException {
		List<PackingStatusRouteDetails> result = new ArrayList<>();
		// The left joins keep notes whose route control or route is missing, with a null route
		// code and description. All notes without a route control fall into one group.
		for (Object[] row : DbUtils.queryRows("select PN.ROUTECONTROL_ID, R.CODE, R.DESCRIPTION, min(PN.DELIVERYDATE), count(*), " + PACKED
				+ " from PACKINGNOTE PN left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where "
				+ condition + " group by PN.ROUTECONTROL_ID, R.CODE, R.DESCRIPTION" + having + " order by R.CODE, PN.ROUTECONTROL_ID", params)) {
			PackingStatusRouteDetails route = new PackingStatusRouteDetails();
			// A null route control, found only for the unlinked notes, becomes -1, which
			// getCustomerRouteDetails treats as having no route control.
			route.setRouteControlID(row[0] == null ? -1 : DbUtils.asLong(row[0]));
			route.setRouteCode((String) row[1]);
			route.setRouteDescription((String) row[2]);
			// min takes the group's earliest delivery date; -999 marks a group that has no date at
			// all.
			route.setDeliveryDate(row[3] == null ? -999 : ABSDateUtilsJavaScript.fromDateToLong(DbUtils.asDate(row[3])));
			route.setTotalNotes((int) DbUtils.asLong(row[4]));
			route.setPackedNotes((int) DbUtils.asLong(row[5]));
			// Every group has at least one note, so totalNotes is never zero here; for example, 3
			// packed of 4 gives 75.0.
			route.setPercentage(100.0 * route.getPackedNotes() / route.getTotalNotes());
			result.add(route);
		}
		return result;
	}

	/** A row per route control of the day (only those with open notes unless completed routes are shown). */
	public List<PackingStatusRouteDetails> getRouteDetailsPerDeliveryDay(Date deliveryDate, boolean showCompletedRoutes) throws ServerArchipelException {
		// Unless completed routes are shown, the having clause keeps only route controls whose
		// note count exceeds their packed count, that is, those with at least one open note.
		return routes("PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is not null", showCompletedRoutes ? "" : " having count(*) > " + PACKED, deliveryDate);
	}

	/** The summary row of the route control, or null when it has no notes. */
	public PackingStatusRouteDetails getRouteSummary(long routeControlID) throws ServerArchipelException {
		// The route control fixes the single group, so at most one row comes back.
		List<PackingStatusRouteDetails> rows = routes("PN.ROUTECONTROL_ID = ?", "", routeControlID);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The summary row of the day's notes not linked to a route control, or null when there are none. */
	public PackingStatusRouteDetails getPackingNotesNotLinkedToRouteSummary(Date deliveryDate) throws ServerArchipelException {
		// All of the day's unlinked notes share null route values, so they form one group.
		List<PackingStatusRouteDetails> rows = routes("PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null", "", deliveryDate);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The customer rows (per stop) of the notes of the condition: customer, stop, notes and packed notes. */
	private static List<PackingStatusCustomerRouteDetails> customers(String condition, String having, Object... params) throws ServerArchipelException {
		List<PackingStatusCustomerRouteDetails> result = new ArrayList<>();
		// The grouping includes the stop, so a customer served at two stops gives two rows. Rows
		// are ordered by stop, then by name.
		for (Object[] row : DbUtils.queryRows("select PN.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, PN.STOPNUMBER, count(*), " + PACKED
				+ " from PACKINGNOTE PN left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID where " + condition
				+ " group by PN.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, PN.STOPNUMBER" + having + " order by PN.STOPNUMBER, C.NAME", params)) {
			PackingStatusCustomerRouteDetails customer = new PackingStatusCustomerRouteDetails();
			customer.setCustomerID(DbUtils.asLong(row[0]));
			customer.setCustomerNumber(DbUtils.asLong(row[1]));
			customer.setCustomerName((String) row[2]);
			// A null stop becomes -1.
			customer.setStopNumber(row[3] == null ? -1 : DbUtils.asLong(row[3]));
			customer.setTotalNotes((int) DbUtils.asLong(row[4]));
			customer.setPackedNotes((int) DbUtils.asLong(row[5]));
			customer.setPercentage(100.0 * customer.getPackedNotes() / customer.getTotalNotes());
			result.add(customer);
		}
		return result;
	}

	/** A row per customer and stop of the route control (or of the day's notes without route control when it is -1). */
	public List<PackingStatusCustomerRouteDetails> getCustomerRouteDetails(Date deliveryDate, long routeControlID, boolean showCompletedCustomers) throws ServerArchipelException {
		// Any routeControlID of 0 or below selects the day's unlinked notes. When a route control
		// is given, the date is ignored; either way only one parameter is bound.
		String where = routeControlID > 0 ? "PN.ROUTECONTROL_ID = ?" : "PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null";
		return customers(where, showCompletedCustomers ? "" : " having count(*) > " + PACKED, routeControlID > 0 ? routeControlID : deliveryDate);
	}

	/** The row of the customer (at the stop of the route control, all its stops when it is -1, or on the day without route control), or null when it has no notes. */
	public PackingStatusCustomerRouteDetails getPackingStatusForCustomer(Date deliveryDate, long routeControlID, long customerID, int stopNumber) throws ServerArchipelException {
		// The stop number is bound twice to fill "? < 0 or PN.STOPNUMBER = ?". A negative stop
		// matches every stop of the customer; any other value matches only that stop.
		List<PackingStatusCustomerRouteDetails> rows = routeControlID > 0
				? customers("PN.CUSTOMER_ID = ? and PN.ROUTECONTROL_ID = ? and (? < 0 or PN.STOPNUMBER = ?)", "", customerID, routeControlID, stopNumber, stopNumber)
				: customers("PN.CUSTOMER_ID = ? and PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null", "", customerID, deliveryDate);
		if (rows.isEmpty()) {
			return null;
		}
		PackingStatusCustomerRouteDetails customer = rows.get(0);
		// Rows for further stops are added into the first. For example, stops with 2 of 3 and 1 of
		// 1 packed give 3 of 4, which is 75.0. The stop number and other fields stay those of the
		// first row.
		for (PackingStatusCustomerRouteDetails stop : rows.subList(1, rows.size())) {
			customer.setTotalNotes(customer.getTotalNotes() + stop.getTotalNotes());
			customer.setPackedNotes(customer.getPackedNotes() + stop.getPackedNotes());
		}
		customer.setPercentage(100.0 * customer.getPackedNotes() / customer.getTotalNotes());
		return customer;
	}

	/**
	 * Notes reads these fourteen columns by position. The text ends in "where ", so every use must
	 * append a condition. The parked flag is 'Y' whenever PARKEDBYEMPLOYEE_ID is set. The inner
	 * join on STATUS leaves out notes with no matching status.
	 */
	private static final String SELECT_NOTES = "select PN.NOTENUMBER, PN.STOPNUMBER, C.NAME, S.CODE, case when PN.PARKEDBYEMPLOYEE_ID is null then 'N' else 'Y' end,"
			+ " D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, CN.CONSIGNMENTNOTENUMBER,"
			// the theoretical weight of the lines' quantities, the weighed (net) weight of the note's containers, the products and the last container
			+ " (select sum((nvl(L.STANDARDAMOUNT, 0) + nvl(L.VARIATIONAMOUNT, 0)) * nvl(P.THEORETICALWEIGHT, 0)) from PACKINGNOTELINE L join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID"
			+ " where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID), (select sum(nvl(PC.GROSSWEIGHT, 0) - nvl(PC.TAREWEIGHT, 0)) from PACKINGNOTECONTAINER PC where PC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID),"
			+ " (select listagg(P.CODE, ' ') within group (order by L.PACKINGNOTELINE_ID) from PACKINGNOTELINE L join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID"
			+ " where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID), (select max(C.PRIMARYID) from PACKINGNOTECONTAINER PC join CONTAINER C on C.CONTAINER_ID = PC.CONTAINER_ID"
			+ " where PC.PACKINGNOTECONTAINER_ID = (select max(PC2.PACKINGNOTECONTAINER_ID) from PACKINGNOTECONTAINER PC2 where PC2.PACKINGNOTE_ID = PN.PACKINGNOTE_ID))"
			+ " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID"
			+ " left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID"
			+ " left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID left join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID where ";

	/**
	 * Maps each note row in stop, then note order. Weights are null when a note has no lines or
	 * containers and then become 0; otherwise they are rounded to whole numbers, so 12.5 becomes
	 * 13.
	 */
	private List<PackingStatusNotes> notes(String condition, Object... params) throws ServerArchipelException {
		List<PackingStatusNotes> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(SELECT_NOTES + condition + " order by PN.STOPNUMBER, PN.NOTENUMBER", params)) {
			PackingStatusNotes n = new PackingStatusNotes();
			n.setNoteNumber(DbUtils.asLong(row[0]));
			n.setStopNumber(DbUtils.asLong(row[1]));
			n.setCustomerName((String) row[2]);
			n.setStatus((String) row[3]);
			n.setParked((String) row[4]);
			n.setDepartmentNumber((int) DbUtils.asLong(row[5]));
			n.setDepartmentDesc((String) row[6]);
			n.setConsumptionPointNumber((int) DbUtils.asLong(row[7]));
			n.setConsumptionPointDesc((String) row[8]);
			n.setConsignmentNoteNumber(DbUtils.asLong(row[9]));
			n.setTheoreticalWeight(Math.round(row[10] == null ? 0 : ((Number) row[10]).doubleValue()));
			n.setCapturedWeight(Math.round(row[11] == null ? 0 : ((Number) row[11]).doubleValue()));
			n.setProducts((String) row[12]);
			n.setContainerPrimaryID((String) row[13]);
			result.add(n);
		}
		return result;
	}

	/**
	 * A negative stopNumber returns the notes of every stop. noteStatus 1 keeps open notes, 2
	 * keeps packed notes, and any other value keeps all.
	 */
	public List<PackingStatusNotes> getNotesForCustomerAttachedToRouteControl(long customerID, long routeControlID, int stopNumber, int noteStatus) throws ServerArchipelException {
		return notes("PN.CUSTOMER_ID = ? and PN.ROUTECONTROL_ID = ? and (? < 0 or PN.STOPNUMBER = ?)" + noteStatusCondition(noteStatus), customerID, routeControlID, stopNumber, stopNumber);
	}

	public List<PackingStatusNotes> getNotesForCustomerNotLinkedToRouteControl(Date deliveryDate, long customerID, int noteStatus) throws ServerArchipelException {
		// Returns only the notes with no route control on the given day.
		return notes("PN.DELIVERYDATE = ? and PN.CUSTOMER_ID = ? and PN.ROUTECONTROL_ID is null" + noteStatusCondition(noteStatus), deliveryDate, customerID);
	}

	public List<PackingStatusNotes> getNotesForRouteAttachedToRouteControl(long routeControlID, int noteStatus) throws ServerArchipelException {
		// Returns all notes of the route control, whatever their customer or day.
		return notes("PN.ROUTECONTROL_ID = ?" + noteStatusCondition(noteStatus), routeControlID);
	}

	public List<PackingStatusNotes> getNotesForRouteNotLinkedToRouteControl(Date deliveryDate, int noteStatus) throws ServerArchipelException {
		return notes("PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null" + noteStatusCondition(noteStatus), deliveryDate);
	}

	/** A row per product of the notes of the level (1 day, 2 route control, 3 customer at a stop) that is open (productStatus 1) or packed (2). */
	public List<PackingStatusProduct> getProducts(int level, Date deliveryDate, long routeControlID, long customerID, int stopNumber, int productStatus) throws ServerArchipelException {
		// Level 1 selects by day across all route controls and ignores routeControlID. At level 2
		// or above, a positive routeControlID selects that route control; otherwise the day's
		// unlinked notes are selected.
		String where = level >= 2 && routeControlID > 0 ? "PN.ROUTECONTROL_ID = ?" : (level >= 2 ? "PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null" : "PN.DELIVERYDATE = ?");
		List<Object> params = new ArrayList<>();
		// This first parameter matches the single placeholder of whichever condition was chosen.
		params.add(level >= 2 && routeControlID > 0 ? routeControlID : deliveryDate);
		// Level 3 adds the customer and the stop. The stop is bound twice so that a negative stop
		// matches all stops.
		if (level >= 3) {
			where += " and PN.CUSTOMER_ID = ? and (? < 0 or PN.STOPNUMBER = ?)";
			params.add(customerID);
			params.add(stopNumber);
			params.add(stopNumber);
		}
		// The ordered quantity is the standard plus the variation amount, with nulls counted as 0,
		// summed over every matching line of the product and size.
		String quantity = "sum(nvl(PNL.STANDARDAMOUNT, 0) + nvl(PNL.VARIATIONAMOUNT, 0))";
		// Open means delivered below ordered, and packed means at least ordered; for example, 7
		// delivered of 10 is open. Any other productStatus returns every product.
		String packed = productStatus == 1 ? " having sum(nvl(PNL.DELIVEREDAMOUNT, 0)) < " + quantity
				: (productStatus == 2 ? " having sum(nvl(PNL.DELIVEREDAMOUNT, 0)) >= " + quantity : "");
		List<PackingStatusProduct> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select PNL.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, PNL.SIZEDEFINITION_ID, SD.CODE, " + quantity + ", sum(nvl(PNL.DELIVEREDAMOUNT, 0))"
				+ " from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID left join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID"
				+ " left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID where " + where
				+ " group by PNL.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, PNL.SIZEDEFINITION_ID, SD.CODE" + packed + " order by P.CODE, SD.CODE", params.toArray())) {
			PackingStatusProduct product = new PackingStatusProduct();
			product.setProductID(DbUtils.asLong(row[0]));
			product.setProductCode((String) row[1]);
			product.setProductDescription((String) row[2]);
			// A line without a size definition gives -1.
			product.setSizeDefinitionID(row[3] == null ? -1 : DbUtils.asLong(row[3]));
			product.setSizeCode((String) row[4]);
			product.setOrderedQuantity((int) DbUtils.asLong(row[5]));
			product.setDeliveredQuantity((int) DbUtils.asLong(row[6]));
			result.add(product);
		}
		return result;
	}
}
