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
import org.springframework.stereotype.Repository;

/** The packing status of the packing notes per delivery day, route, customer and product (PACKINGNOTE, PACKINGNOTELINE, STATUS). A note is open (noteStatus 1) while its status code is below 30 and packed (noteStatus 2) from 30 on; any other noteStatus selects all notes. */
@Repository
public class PDPackingStatus {

	private static final String OPEN = "(select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID) < '30'";

	private static String noteStatusCondition(int noteStatus) {
		return noteStatus == 1 ? " and " + OPEN : (noteStatus == 2 ? " and not " + OPEN : "");
	}

	/** The delivery days of the notes from today on: their notes and how many of them are packed. */
	public List<DeliveryDayInfo> getDeliveryDaysSummary() throws ServerArchipelException {
		List<DeliveryDayInfo> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select PN.DELIVERYDATE, count(*), sum(case when " + OPEN + " then 0 else 1 end) from PACKINGNOTE PN"
				+ " where PN.DELIVERYDATE >= ? group by PN.DELIVERYDATE order by 1", new Date(System.currentTimeMillis()))) {
			Date day = new Date(((java.util.Date) row[0]).getTime()); // a DATE column may come as a Timestamp
			DeliveryDayInfo info = new DeliveryDayInfo();
			info.setDeliveryDate(day.getTime());
			info.setDayName(day.toLocalDate().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()));
			info.setTotalItems((int) DbUtils.asLong(row[1]));
			info.setCompletedItems((int) DbUtils.asLong(row[2]));
			info.setPercentage(info.getTotalItems() == 0 ? 0 : 100.0 * info.getCompletedItems() / info.getTotalItems());
			info.setDeadlineFlag(DeadlineDetailsFlags.NO_FLAG);
			result.add(info);
		}
		return result;
	}

	/** A row per route control of the day (only those with open notes unless completed routes are shown). */
	public List<PackingStatusRouteDetails> getRouteDetailsPerDeliveryDay(Date deliveryDate, boolean showCompletedRoutes) throws ServerArchipelException {
		List<PackingStatusRouteDetails> result = new ArrayList<>();
		for (int i = DbUtils.queryLongs("select PN.ROUTECONTROL_ID from PACKINGNOTE PN where PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is not null group by PN.ROUTECONTROL_ID"
				+ (showCompletedRoutes ? "" : " having sum(case when " + OPEN + " then 1 else 0 end) > 0"), deliveryDate).size(); i > 0; i--) {
			result.add(new PackingStatusRouteDetails());
		}
		return result;
	}

	/** The summary row of the route control, or null when it has no notes. */
	public PackingStatusRouteDetails getRouteSummary(long routeControlID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where ROUTECONTROL_ID = ?", routeControlID) > 0 ? new PackingStatusRouteDetails() : null;
	}

	/** The summary row of the day's notes not linked to a route control, or null when there are none. */
	public PackingStatusRouteDetails getPackingNotesNotLinkedToRouteSummary(Date deliveryDate) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where DELIVERYDATE = ? and ROUTECONTROL_ID is null", deliveryDate) > 0
				? new PackingStatusRouteDetails() : null;
	}

	/** A row per customer and stop of the route control (or of the day's notes without route control when it is -1). */
	public List<PackingStatusCustomerRouteDetails> getCustomerRouteDetails(Date deliveryDate, long routeControlID, boolean showCompletedCustomers) throws ServerArchipelException {
		List<PackingStatusCustomerRouteDetails> result = new ArrayList<>();
		String where = routeControlID > 0 ? "PN.ROUTECONTROL_ID = ?" : "PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null";
		for (int i = DbUtils.queryLongs("select PN.CUSTOMER_ID from PACKINGNOTE PN where " + where + " group by PN.CUSTOMER_ID, PN.STOPNUMBER"
				+ (showCompletedCustomers ? "" : " having sum(case when " + OPEN + " then 1 else 0 end) > 0"), routeControlID > 0 ? routeControlID : deliveryDate).size(); i > 0; i--) {
			result.add(new PackingStatusCustomerRouteDetails());
		}
		return result;
	}

	/** The row of the customer (at the stop of the route control, or on the day without route control), or null when it has no notes. */
	public PackingStatusCustomerRouteDetails getPackingStatusForCustomer(Date deliveryDate, long routeControlID, long customerID, int stopNumber) throws ServerArchipelException {
		long notes = routeControlID > 0
				? DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where CUSTOMER_ID = ? and ROUTECONTROL_ID = ? and (? < 0 or STOPNUMBER = ?)", customerID, routeControlID,
						stopNumber, stopNumber)
				: DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where CUSTOMER_ID = ? and DELIVERYDATE = ? and ROUTECONTROL_ID is null", customerID, deliveryDate);
		return notes > 0 ? new PackingStatusCustomerRouteDetails() : null;
	}

	private static final String SELECT_NOTES = "select PN.NOTENUMBER, PN.STOPNUMBER, C.NAME, S.CODE, case when PN.PARKEDBYEMPLOYEE_ID is null then 'N' else 'Y' end,"
			+ " D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, CN.CONSIGNMENTNOTENUMBER from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID"
			+ " left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID"
			+ " left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID left join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID where ";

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
			result.add(n);
		}
		return result;
	}

	public List<PackingStatusNotes> getNotesForCustomerAttachedToRouteControl(long customerID, long routeControlID, int stopNumber, int noteStatus) throws ServerArchipelException {
		return notes("PN.CUSTOMER_ID = ? and PN.ROUTECONTROL_ID = ? and PN.STOPNUMBER = ?" + noteStatusCondition(noteStatus), customerID, routeControlID, stopNumber);
	}

	public List<PackingStatusNotes> getNotesForCustomerNotLinkedToRouteControl(Date deliveryDate, long customerID, int noteStatus) throws ServerArchipelException {
		return notes("PN.DELIVERYDATE = ? and PN.CUSTOMER_ID = ? and PN.ROUTECONTROL_ID is null" + noteStatusCondition(noteStatus), deliveryDate, customerID);
	}

	public List<PackingStatusNotes> getNotesForRouteAttachedToRouteControl(long routeControlID, int noteStatus) throws ServerArchipelException {
		return notes("PN.ROUTECONTROL_ID = ?" + noteStatusCondition(noteStatus), routeControlID);
	}

	public List<PackingStatusNotes> getNotesForRouteNotLinkedToRouteControl(Date deliveryDate, int noteStatus) throws ServerArchipelException {
		return notes("PN.DELIVERYDATE = ? and PN.ROUTECONTROL_ID is null" + noteStatusCondition(noteStatus), deliveryDate);
	}

	/** A row per product of the notes of the level (1 day, 2 route control, 3 customer at a stop) that is open (productStatus 1) or packed (2). */
	public List<PackingStatusProduct> getProducts(int level, Date deliveryDate, long routeControlID, long customerID, int stopNumber, int productStatus) throws ServerArchipelException {
		String where = level >= 2 && routeControlID > 0 ? "PN.ROUTECONTROL_ID = ?" : "PN.DELIVERYDATE = ?";
		List<Object> params = new ArrayList<>();
		params.add(level >= 2 && routeControlID > 0 ? routeControlID : deliveryDate);
		if (level >= 3) {
			where += " and PN.CUSTOMER_ID = ? and (? < 0 or PN.STOPNUMBER = ?)";
			params.add(customerID);
			params.add(stopNumber);
			params.add(stopNumber);
		}
		String packed = productStatus == 1 ? " having sum(PNL.DELIVEREDAMOUNT) < sum(PNL.STANDARDAMOUNT + PNL.VARIATIONAMOUNT)"
				: (productStatus == 2 ? " having sum(PNL.DELIVEREDAMOUNT) >= sum(PNL.STANDARDAMOUNT + PNL.VARIATIONAMOUNT)" : "");
		List<PackingStatusProduct> result = new ArrayList<>();
		for (int i = DbUtils.queryLongs("select PNL.PRODUCT_ID from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID where " + where
				+ " group by PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID" + packed, params.toArray()).size(); i > 0; i--) {
			result.add(new PackingStatusProduct());
		}
		return result;
	}
}
