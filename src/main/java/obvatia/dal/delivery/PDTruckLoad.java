/*
 * Reads and updates truck-loading data, mostly scoped to the session's current plant: upcoming
 * driving dates, route controls with truck capacity and load, packing notes with their containers,
 * and notes not yet linked to any route control. Every public method takes its connection from
 * Transaction, builds SQL from text blocks spliced with formatted literals or conditional clauses,
 * binds parameters in the exact order their placeholders appear, maps rows into DTOs or
 * PackingNote objects, and closes the statement and result set in finally after passing any caught
 * exception to ExceptionHandlerServer. Plant, language, locale and user come from the current
 * session, and some status and stay IDs come from appServerCache. The two update methods issue no
 * commit, so their changes belong to the caller's transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteInfoForFinishingLoadDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.DeadlineDetailsFlags;
import obvatia.rest.client.dtos.DeliveryDayInfo;
import obvatia.rest.client.dtos.truckload.DeliveryNoteDetailsForMoveContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerRouteInfo;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;
import obvatia.rest.client.dtos.truckload.UnlinkedContainersAndNotesInfo;
import obvatia.rest.client.dtos.truckload.UnlinkedNote;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; the only instance field is appServerCache, and every
 * request-specific value is read from the current session at call time rather than passed in.
 */
@Repository
public class PDTruckLoad implements IPersistenceDelegateBasic {

	/**
	 * Caps the rows returned by getDeliveryDays through its fetch-first clause; the query scans
	 * five driving dates, so at most three of them come back, earliest first.
	 */
	private static final int MAX_NR_OF_RETRIEVED_DELIVERY_DAYS = 3;

	/**
	 * Source of the stay and status IDs that four methods look up by code and then splice into
	 * their SQL as plain numbers.
	 */
	private AppServerCache appServerCache;

	/**
	 * Read anew on every call; it supplies plant, language, locale, user and business unit, so
	 * results depend on whichever session ServerSessionMgr reports as current, not only on the
	 * arguments.
	 */
	private static Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * Looks up note number, customer and delivery point for the given packing notes and maps only
	 * the first result row, so with several IDs the row returned is whichever the database yields
	 * first; null when no ID matches.
	 */
	public DeliveryNoteDetailsForMoveContainer getDeliveryNoteDetailsForMoveContainer(List<Long> packingNoteIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The notes reach their customer through distribution point and department with inner
		// joins, so a note missing any link in that chain, or its delivery point, produces no row.
		String sqlStatement = """
				select P.NOTENUMBER,
				       C.CUSTOMER_ID,
				       C.NAME,
				       DLP.DELIVERYPOINT_ID,
				       DLP.DESCRIPTION
				  from PACKINGNOTE P
				  join DISTRIBUTIONPOINT DP
				    on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID
				  join DEPARTMENT DE
				    on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID
				  join CUSTOMER C
				    on C.CUSTOMER_ID = DE.CUSTOMER_ID
				  join DELIVERYPOINT DLP
				    on DLP.DELIVERYPOINT_ID = P.DELIVERYPOINT_ID
				 where""";

		// The appended condition must hold one placeholder per ID, because the loop below binds
		// every ID in list order starting at position 1.
		sqlStatement = sqlStatement + PersistenceDelegate.prepareConditionsForSqlInSplitted("P.PACKINGNOTE_ID", packingNoteIDList.size());

		try {
			stmt = con.prepareStatement(sqlStatement);
			// tworzymy statement
			// ustawiamy parametry

			int i = 1;
			for (long packingNoteID : packingNoteIDList) {
				stmt.setLong(i++, packingNoteID);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				DeliveryNoteDetailsForMoveContainer deliveryNoteDetailsForMoveContainer = new DeliveryNoteDetailsForMoveContainer();
				deliveryNoteDetailsForMoveContainer.setPackingNoteNumber(rs.getLong(index++));
				deliveryNoteDetailsForMoveContainer.setCustomerID(rs.getLong(index++));
				deliveryNoteDetailsForMoveContainer.setCustomerName(rs.getString(index++));
				deliveryNoteDetailsForMoveContainer.setDeliveryPointID(rs.getLong(index++));
				deliveryNoteDetailsForMoveContainer.setDeliveryPointDescription(rs.getString(index++));
				return deliveryNoteDetailsForMoveContainer;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Lists route controls a container could be moved to, leaving out the one holding
	 * firstPackingNoteID. With planned set it covers driving dates from today on and, for a
	 * positive customerID, only routes with a stop for that customer; without it, today and
	 * tomorrow and only routes lacking such a stop. Results are ordered by driving date, then
	 * route number.
	 */
	public List<TruckLoadManagerRouteInfo> getPossibleVisitsForMoveContainer(long customerID, long deliveryPointID, long firstPackingNoteID, boolean planned) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TruckLoadManagerRouteInfo> truckLoadManagerRouteInfoList = new ArrayList<>();
		try {
			String sqlStatement = getSQLQueryForPossibleVisitsForMoveContainer(planned, customerID);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Binding follows the placeholders of getSQLQueryForPossibleVisitsForMoveContainer:
			// the language goes first because the day-name join precedes the where clause, then
			// one or two dates, the plant, the packing note, and last the customer and delivery
			// point.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// Only the between form used when planned is false has a second date placeholder; both
			// receive the current time, which TRUNC cuts down to today's date.
			if (!planned) {
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			}

			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setLong(index++, firstPackingNoteID);

			// Must use the same test as the query builder, which adds the two stop placeholders
			// only for a positive customerID; zero or a negative value leaves them out and skips
			// the customer filter.
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index, deliveryPointID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				TruckLoadManagerRouteInfo truckLoadManagerRouteInfo = new TruckLoadManagerRouteInfo();
				index = 1;
				truckLoadManagerRouteInfo.setRouteControlID(rs.getLong(index++));
				truckLoadManagerRouteInfo.setDrivingDate(ABSDateUtilsJavaScript.fromDateToLong(rs.getDate(index++)));
				truckLoadManagerRouteInfo.setDayName(rs.getString(index++));
				truckLoadManagerRouteInfo.setRouteID(rs.getLong(index++));
				truckLoadManagerRouteInfo.setRouteNumber(rs.getLong(index++));
				truckLoadManagerRouteInfo.setRouteDescription(rs.getString(index++));
				// Both capacity columns are SQL null when no truck matches the route control's
				// plant and truck code, and getInt reads that null as 0.
				truckLoadManagerRouteInfo.setTruckCapacity(rs.getInt(index++));
				truckLoadManagerRouteInfo.setNeededCapacity(rs.getInt(index));
				truckLoadManagerRouteInfoList.add(truckLoadManagerRouteInfo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return truckLoadManagerRouteInfoList;
	}

	/**
	 * Builds the query for getPossibleVisitsForMoveContainer; its placeholder layout changes with
	 * both arguments, so any edit here must be mirrored in the binding code there.
	 */
	private static String getSQLQueryForPossibleVisitsForMoveContainer(boolean planned, long customerID) {
		// TRUCKCAPACITY subtracts the route's deduction from the truck maximum, so a truck of 20
		// with a deduction of 2 gives 18. NEEDEDCAPACITY counts distinct containers on this route
		// control's notes with status code 25 or 30 whose type is not excluded from capacity. The
		// last condition drops the note's own route control: NVL turns an unlinked note into -1 so
		// no route is dropped, while an ID with no packing note row yields null and the test fails
		// for every route.
		String sqlStatement = """
				select RC.ROUTECONTROL_ID,
				       RC.DRIVINGDATE,
				       DD.DESCRIPTION DAYNAME,
				       RC.ROUTE_ID,
				       RT.ROUTENUMBER,
				       RT.DESCRIPTION as ROUTEDESC,
				       TR.MAXCONTAINERS - RT.QTYDEDUCTFROMTRUCKCAPA TRUCKCAPACITY,
				       (select count(distinct PNC.CONTAINER_ID)
				          from PACKINGNOTECONTAINER PNC
				          join PACKINGNOTE P
				            on P.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID
				          join STATUS S
				            on S.STATUS_ID = P.STATUS_ID
				          join CONTAINERTYPE CT
				            on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID
				         where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				           and S.CODE in (25, 30)
				           and CT.EXCLUDEFROMTRUCKCAPACALC = 'N') NEEDEDCAPACITY
				  from ROUTECONTROL RC
				  join ROUTE RT
				    on RT.ROUTE_ID = RC.ROUTE_ID
				  left outer join ROUTECONTROLEXTRAINFO RCE
				    on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				  left outer join TRUCK TR
				    on TR.PLANT_ID = RC.PLANT_ID
				   and TR.CODE = RC.TRUCKCODE
				  left outer join DAY_DESC DD
				    on DD.DAY_ID = GETABSDAYNUMBER(RC.DRIVINGDATE)
				   and DD.LANGUAGE_ID = ?
				 where\s""" + (planned ? "RC.DRIVINGDATE >= TRUNC(?)" : "RC.DRIVINGDATE between TRUNC(?) and TRUNC(?) + 1") + """

				   and RC.PLANT_ID = ?
				   and RT.SPAREROUTE = 'N'
				   and (RC.STARTTIME is null or RC.STARTTIME = RT.STARTTIME)
				   and NVL(RCE.TRUCKLOADSTATUS, 0) < 3
				   and RC.ROUTECONTROL_ID <> (select NVL(PN.ROUTECONTROL_ID, -1) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)
				""";
		// Planned visits keep routes that already stop at the customer and unplanned ones keep
		// routes that do not; a stop with no delivery point matches any delivery point of that
		// customer.
		if (customerID > 0) {
			sqlStatement += "   and " + (planned ? "" : "not ") + """
					exists
					 (select 1
					          from STOP
					         where STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
					           and STOP.CUSTOMER_LINK_ID = ?
					           and (STOP.DELIVERYPOINT_ID = ? or STOP.DELIVERYPOINT_ID is null))
					""";
		}
		// Both text blocks end in a newline, so the ordering clause follows whichever conditions
		// were appended without running into them.
		sqlStatement = sqlStatement + " order by RC.DRIVINGDATE, RT.ROUTENUMBER asc";
		return sqlStatement;
	}

	/**
	 * Counts packing notes of the current plant that have no route control, status code 25 or 30
	 * and a delivery date from eight days before to three days after today, plus their distinct
	 * containers whose type is not excluded from capacity; with today the 10th the window runs
	 * from the 2nd to the 13th inclusive.
	 */
	public UnlinkedContainersAndNotesInfo getNumberOfUnlinkedContainersAndNotes() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UnlinkedContainersAndNotesInfo unlinkedContainersAndNotesInfo = new UnlinkedContainersAndNotesInfo();
		try {

			// The outer joins keep notes without containers in the note count; for those, and for
			// excluded container types, the case yields null, which count(distinct) skips.
			String sqlStatement = """
					select count(distinct PN.PACKINGNOTE_ID) NOTES,
					       count(distinct case
					               when CT.EXCLUDEFROMTRUCKCAPACALC = 'N' then
					                PNC.CONTAINER_ID
					               else
					                null
					             end) CONTAINERS
					  from PACKINGNOTE PN
					  join STATUS S
					    on S.STATUS_ID = PN.STATUS_ID
					  join BUSINESSUNIT BU
					    on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID
					  left outer join PACKINGNOTECONTAINER PNC
					    on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID
					  left outer join CONTAINERTYPE CT
					    on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID
					 where BU.PLANT_ID = ?
					   and PN.ROUTECONTROL_ID is null
					   and S.CODE in (%s, %s)
					   and PN.DELIVERYDATE between TRUNC(?) - 8 and TRUNC(?) + 3""".formatted("25", "30");

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());

			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index, currentDate);

			rs = stmt.executeQuery();
			// An aggregate without group by always yields exactly one row, so this single next()
			// lands on it and the counts are 0 when nothing matches.
			rs.next();

			index = 1;
			unlinkedContainersAndNotesInfo.setNumberOfUnlinkedNotes(rs.getInt(index++));
			unlinkedContainersAndNotesInfo.setNumberOfUnlinkedContainers(rs.getInt(index));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return unlinkedContainersAndNotesInfo;
	}

	/**
	 * Loads truck-load details for every non-spare route control of the current plant driving on
	 * the given day, ordered by the route's start time of day with routes lacking one last, then
	 * by route number; deliveryDateNumber is the long form that ABSDateUtilsJavaScript turns into
	 * a date.
	 */
	public List<TruckLoadRouteDetails> getRoutesDetailsPerDeliveryDay(long deliveryDateNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TruckLoadRouteDetails> routesInfoList = new ArrayList<>();
		String sql = getSQLToLoadRoutesPerDayForTruckLoad() + """
				where RC.DRIVINGDATE = ?
				  and RC.PLANT_ID = ?
				  and RT.SPAREROUTE = 'N'
				order by to_char(ROUTE_START_TIME, 'hh24miss') asc nulls last, RT.ROUTENUMBER asc
				""";
		try {
			stmt = con.prepareStatement(sql);
			int index = 1;
			// The language ID is parameter 1 because its placeholder sits in the day-name join of
			// the shared base query, ahead of the where clause appended here.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			Date deliveryDate = ABSDateUtilsJavaScript.fromLongToDate(deliveryDateNumber);
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index, getSession().getCurrentPlantID());

			rs = stmt.executeQuery();
			while (rs.next()) {
				TruckLoadRouteDetails routeDetails = extractTruckLoadRouteDetailsFromResultSet(rs);
				routesInfoList.add(routeDetails);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routesInfoList;
	}

	/**
	 * Maps one row of the query from getSQLToLoadRoutesPerDayForTruckLoad by column position, so
	 * the select list and this reading order must change together. Route and route control start
	 * times are times of day, so each is combined with the driving date into a timestamp and
	 * converted to a UTC long using the timezone of the session's current plant.
	 */
	private static TruckLoadRouteDetails extractTruckLoadRouteDetailsFromResultSet(ResultSet rs) throws SQLException {
		TruckLoadRouteDetails routeDetails = new TruckLoadRouteDetails();
		int index = 1;
		routeDetails.setRouteControlID(rs.getLong(index++));
		Date deliveryDate = rs.getDate(index++);
		routeDetails.setDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(deliveryDate));
		routeDetails.setDayName(rs.getString(index++));
		Time routeStartTime = rs.getTime(index++);
		Timestamp routeStartTimestamp = ABSDateUtils.getSQLTimestamp(deliveryDate, routeStartTime);
		// Calculate route start time in UTC.
		String plantTimezone = getSession().getCurrentBusinessUnit().getPlant().getTimezone();
		routeDetails.setRouteStartTime(ABSDateUtilsJavaScript.fromTimestampToLongUTC(routeStartTimestamp,plantTimezone));
		routeDetails.setRouteNumber(rs.getInt(index++));
		routeDetails.setRouteDescription(rs.getString(index++));
		routeDetails.setRouteID(rs.getLong(index++));
		Time routeControlStartTime = rs.getTime(index++);
		Timestamp routeControlStartTimestamp = ABSDateUtils.getSQLTimestamp(deliveryDate, routeControlStartTime);
		// Calculate route control start time in UTC.
		routeDetails.setRouteControlStartTime(ABSDateUtilsJavaScript.fromTimestampToLongUTC(routeControlStartTimestamp, plantTimezone));
		// A route control without an extra-info row gives null here, which getInt reads as status
		// 0.
		routeDetails.setTruckLoadStatus(rs.getInt(index++));
		routeDetails.setPackingStatus(rs.getInt(index++));
		routeDetails.setTruckCode(rs.getString(index++));
		routeDetails.setPocketPcStatus(rs.getInt(index++));
		routeDetails.setTruckDescription(rs.getString(index++));
		routeDetails.setDriver(rs.getString(index++));
		// Only Y in either case marks a relief driver; N, null or an unmatched employee all give
		// false.
		routeDetails.setReliefDriver("Y".equalsIgnoreCase(rs.getString(index++)) ? true : false);
		routeDetails.setDriverNumber(rs.getLong(index++));
		routeDetails.setTruckCapacity(rs.getInt(index++));
		routeDetails.setMaxWeight(rs.getDouble(index++));
		routeDetails.setNeededCapacity(rs.getInt(index++));
		routeDetails.setNotesToPack(rs.getInt(index++));
		routeDetails.setActualWeight(rs.getDouble(index));
		return routeDetails;
	}

	/**
	 * Loads the same details as the per-day listing for one route control, without plant or
	 * spare-route filtering; an unknown ID returns an empty TruckLoadRouteDetails rather than
	 * null.
	 */
	public TruckLoadRouteDetails getRouteDetails(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = getSQLToLoadRoutesPerDayForTruckLoad() + " where RC.ROUTECONTROL_ID = ?";
		try {
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return extractTruckLoadRouteDetailsFromResultSet(rs);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new TruckLoadRouteDetails();
	}

	/**
	 * Shared select for both route detail methods; it ends after the day-name join with no where
	 * clause, so callers append their own filter and bind the language ID as parameter 1. The
	 * format arguments fill the status codes in pairs: 25 and 30 for needed capacity, 10 and 20
	 * for notes to pack, 25 and 30 for actual weight.
	 */
	private static String getSQLToLoadRoutesPerDayForTruckLoad() {
		// ACTUALWEIGHT groups container rows per container: each row adds the gap between gross
		// and tare, whichever is larger, plus the container's tare, or for rows without a
		// container record the type's default tare times their count. Rows 50/10 and 30/40 on a
		// container with tare 5 give 40 + 10 + 5 = 55. Each group is rounded to a whole number and
		// the total to two decimals.
		return """
				select RC.ROUTECONTROL_ID,
				      RC.DRIVINGDATE,
				      DD.DESCRIPTION DAYNAME,
				      RT.STARTTIME AS ROUTE_START_TIME,
				      RT.ROUTENUMBER,
				      RT.DESCRIPTION AS ROUTEDESC,
				      RC.ROUTE_ID,
				      RC.STARTTIME AS ROUTE_CONTROL_START_TIME,
				      RCE.TRUCKLOADSTATUS,
				      RC.PACKINGSTATUS,
				      RC.TRUCKCODE,
				      RC.POCKETPCSTATUS,
				      TR.DESCRIPTION TRUCKDESCRIPTION,
				      E.NAME DRIVER,
				      E.RELIEFDRIVER,
				      E.EMPLOYEENUMBER,
				      TR.MAXCONTAINERS - RT.QTYDEDUCTFROMTRUCKCAPA TRUCKCAPACITY,
				      TR.MAXWEIGHT,
				      (select count(distinct(PNC.CONTAINER_ID))
				         from PACKINGNOTECONTAINER PNC
				         join PACKINGNOTE P
				           on P.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID
				         join STATUS S
				           on S.STATUS_ID = P.STATUS_ID
				         join CONTAINERTYPE CT
				           on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID
				        where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				          and S.CODE IN (%s, %s)
				          and CT.EXCLUDEFROMTRUCKCAPACALC = 'N') NEEDEDCAPACITY,
				      (select count(1)
				         from PACKINGNOTE P
				         join STATUS S
				           on S.STATUS_ID = P.STATUS_ID
				        where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				          and S.CODE IN (%s, %s)
				       ) NOTESTOPACK,
				      (select round(sum(WEIGHT_BY_CONTAINER.WEIGHT), 2) as TOTAL_WEIGHT
				        from (select round(sum(greatest(PNC.GROSSWEIGHT, PNC.TAREWEIGHT) - least(PNC.GROSSWEIGHT, PNC.TAREWEIGHT)) +
				                         nvl(C.TAREWEIGHT, CT.DEFAULTTARAWEIGHT * count(case when C.CONTAINER_ID is null then 1 end))
				                         ) as WEIGHT
				              from PACKINGNOTECONTAINER PNC
				              left outer join CONTAINER C
				                on C.CONTAINER_ID = PNC.CONTAINER_ID
				              left outer join CONTAINERTYPE CT
				                on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID
				              join PACKINGNOTE P
				                on P.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID
				              join STATUS S
				                on S.STATUS_ID = P.STATUS_ID
				             where P.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				               and S.CODE IN (%s, %s)
				             group by C.CONTAINER_ID,
				                      CT.CONTAINERTYPE_ID,
				                      C.TAREWEIGHT,
				                      CT.DEFAULTTARAWEIGHT) WEIGHT_BY_CONTAINER) ACTUALWEIGHT
				 from ROUTECONTROL RC
				 join ROUTE RT
				   on RT.ROUTE_ID = RC.ROUTE_ID
				 left outer join ROUTECONTROLEXTRAINFO RCE
				   on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				 left outer join TRUCK TR
				   on TR.PLANT_ID = RC.PLANT_ID
				  and TR.CODE = RC.TRUCKCODE
				 left outer join EMPLOYEE E
				   on E.PLANT_ID = RC.PLANT_ID
				  and E.EMPLOYEENUMBER = RC.DRIVERNUMBER
				 left outer join DAY_DESC DD
				   on DD.DAY_ID = getabsdaynumber(RC.DRIVINGDATE)
				  and DD.LANGUAGE_ID = ?
				""".formatted("25", "30", "10", "20", "25", "30");
	}

	/**
	 * Summarises upcoming driving dates of the current plant: for each date from today to four
	 * days ahead that has non-spare route controls, the total and completed routes and the rounded
	 * completed percentage, earliest first and capped at MAX_NR_OF_RETRIEVED_DELIVERY_DAYS rows.
	 */
	public List<DeliveryDayInfo> getDeliveryDays() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryDayInfo> truckLoadDeliveryDaysList = new ArrayList<>();

		try {
			// A route counts as completed when its truck-load status equals the first format
			// argument, or when its route control start time is set and differs from the route's
			// start time. With 3 of 4 routes completed, PERCENTAGE is round(3 / 4 * 100) = 75.
			// Dates without route controls produce no row, so the three rows returned may skip
			// days.
			String sqlStatement = """
					select X.DRIVINGDATE,
					      DD.DESCRIPTION DAYNAME,
					      X.TOTAL_ROUTES,
					      X.COMPLETED_ROUTES,
					      ROUND(X.COMPLETED_ROUTES / X.TOTAL_ROUTES * 100) PERCENTAGE
					 from (select RC.DRIVINGDATE,
					              count(1) TOTAL_ROUTES,
					              sum(case
					                    when NVL(RCE.TRUCKLOADSTATUS, 0) = %d or
					                         (RC.STARTTIME is not null and
					                          RC.STARTTIME <> R.STARTTIME) then
					                     1
					                    else
					                     0
					                  end) COMPLETED_ROUTES
					         from ROUTECONTROL RC
					         join ROUTE R
					           on R.ROUTE_ID = RC.ROUTE_ID
					         left outer join ROUTECONTROLEXTRAINFO RCE
					           on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
					        where RC.DRIVINGDATE between TRUNC(?) and TRUNC(?) + 4
					          and R.SPAREROUTE = 'N'
					          and RC.PLANT_ID = ?
					        group by RC.DRIVINGDATE) X
					 left outer join DAY_DESC DD
					   on DD.DAY_ID = GETABSDAYNUMBER(X.DRIVINGDATE)
					  and DD.LANGUAGE_ID = ?
					order by X.DRIVINGDATE
					fetch first %d ROWS only
					""".formatted(3, MAX_NR_OF_RETRIEVED_DELIVERY_DAYS);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			Date today = Date.valueOf(LocalDate.now());

			// Binding follows the text: two dates for the window and the plant inside the grouped
			// subquery, then the language of the outer day-name join.
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setLong(index, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				DeliveryDayInfo truckLoadDeliveryDay = new DeliveryDayInfo();
				truckLoadDeliveryDay.setDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(rs.getDate(index++)));
				truckLoadDeliveryDay.setDayName(rs.getString(index++));
				truckLoadDeliveryDay.setTotalItems(rs.getInt(index++));
				truckLoadDeliveryDay.setCompletedItems(rs.getInt(index++));
				truckLoadDeliveryDay.setPercentage(rs.getDouble(index));
				// No deadline information is computed here, so every day carries NO_FLAG.
				truckLoadDeliveryDay.setDeadlineFlag(DeadlineDetailsFlags.NO_FLAG);
				truckLoadDeliveryDaysList.add(truckLoadDeliveryDay);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return truckLoadDeliveryDaysList;
	}

	/**
	 * Counts notes on the route control that have a truck-load timestamp and whose containers are
	 * split, with at least one in the stay looked up from the cache and at least one in any other
	 * stay; 0 is returned only after a handled exception.
	 */
	public int getNumberOfPartiallyLoadedNotes(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// The stay ID is resolved with the JVM default locale and spliced into the SQL twice
			// through %d, so the statement text carries the cached value.
			long stayContainerLoadedInTruck = appServerCache.getStayID(2, 61, Locale.getDefault());

			String sqlStatement = """
					   select count(1)
					     from PACKINGNOTE PN
					    where PN.ROUTECONTROL_ID = ?
					      and PN.TRUCKLOADTIMESTAMP is not null
					      and exists (select 1
					             from PACKINGNOTECONTAINER PNC
					             join CONTAINER C
					               on PNC.CONTAINER_ID = C.CONTAINER_ID
					            where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID
					              and C.STAY_ID = %d)
					      and exists (select 1
					             from PACKINGNOTECONTAINER PNC
					             join CONTAINER C
					               on PNC.CONTAINER_ID = C.CONTAINER_ID
					            where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID
					              and C.STAY_ID <> %d)
					""".formatted(stayContainerLoadedInTruck, stayContainerLoadedInTruck);

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// count(1) without group by always returns one row, so next() needs no check.
			rs.next();
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Counts notes on the route control that still lack a truck-load timestamp, have an origin
	 * other than 3, 6 or 12 and one of the status IDs cached for codes 25 and 30, together with
	 * their distinct containers.
	 */
	public NumberOfNotesAndContainersDTO getNumberOfNotLoadedNotesOrContainers(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The status IDs are resolved with the session locale and inlined through %d before the
		// statement is prepared.
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		// The container filter keeps notes with no container rows and container rows that name a
		// container, dropping rows whose container is null; a note whose container rows all lack a
		// container is therefore not counted at all.
		String sqlStatement = """
				  select count(distinct PN.PACKINGNOTE_ID),
				         count(distinct PNC.CONTAINER_ID)
				    from PACKINGNOTE PN
				    left outer join PACKINGNOTECONTAINER PNC
				      on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID
				   where PN.ROUTECONTROL_ID = ?
				     and PN.TRUCKLOADTIMESTAMP is null
				     and (PNC.PACKINGNOTECONTAINER_ID is null or PNC.CONTAINER_ID is not null)
				     and PN.ORIGIN not in (?, ?, ?)
				     and PN.STATUS_ID in (%d, %d)
				""".formatted(statusPacked, statusProcessed);
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			rs = stmt.executeQuery();
			rs.next();
			// The aggregate returns one row even when nothing matches, giving zero for both
			// counts.
			return new NumberOfNotesAndContainersDTO(rs.getInt(1), rs.getInt(2));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new NumberOfNotesAndContainersDTO(0, 0);
	}

	/**
	 * Reads container counts and capacity for finishing the load of one route control. Containers
	 * in the cached stay form one count and all others the second, counted per container row, not
	 * per distinct container. Capacity is the maximum of the route's own truck minus the route
	 * deduction, e.g. 20 - 2 = 18. A route control without packing notes yields no row and an
	 * empty DTO.
	 */
	public RouteInfoForFinishingLoadDTO getRouteInfoForFinishingLoad(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Resolved with the JVM default locale and inlined twice via %d; container rows join
		// CONTAINER inside the outer join, so notes without a matching container still add a row
		// that neither count includes.
		long stayContainerLoadedInTruck = appServerCache.getStayID(2, 61, Locale.getDefault());
		// load info about packing note/containers total
		// load info about trucks
		String sqlStatement = """
				   select count(case
				                  when C.STAY_ID = %d then
				                   C.CONTAINER_ID
				                end) LOADEDCONTAINERS,
				          count(case
				                  when C.STAY_ID <> %d then
				                   C.CONTAINER_ID
				                end) NOTLOADEDCONTAINERS,
				          (select T.MAXCONTAINERS
				             from ROUTE R
				             join TRUCK T
				               on T.TRUCK_ID = R.TRUCK_ID
				            where R.ROUTE_ID = RC.ROUTE_ID),
				          (select R.QTYDEDUCTFROMTRUCKCAPA
				             from ROUTE R
				            where R.ROUTE_ID = RC.ROUTE_ID),
				          RC.DRIVINGDATE,
				          RC.ROUTE_ID
				     from PACKINGNOTE PN
				     left outer join PACKINGNOTECONTAINER PNC
				       join CONTAINER C on PNC.CONTAINER_ID = C.CONTAINER_ID
				       on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID
				     join ROUTECONTROL RC
				       on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
				    where PN.ROUTECONTROL_ID = ?
				    group by RC.ROUTE_ID, RC.DRIVINGDATE
				""".formatted(stayContainerLoadedInTruck, stayContainerLoadedInTruck);

		try {
			// idx is 1 both for the single parameter and for the first column, which is why the
			// parameter binding leaves it unchanged.
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				RouteInfoForFinishingLoadDTO rInfo = new RouteInfoForFinishingLoadDTO();
				rInfo.setNoContainerLoaded(rs.getInt(idx++));
				rInfo.setNoContainerNotLoaded(rs.getInt(idx++));
				int truckMaxContainers = rs.getInt(idx++);
				int routeQtyDeductFromTruckCapa = rs.getInt(idx++);
				// getInt reads a null column as 0, so a route without a truck and a deduction of 2
				// gives -2 here.
				rInfo.setMaxCapacity(truckMaxContainers - routeQtyDeductFromTruckCapa);
				rInfo.setRouteControlDrivingDate(rs.getDate(idx++));
				rInfo.setRouteID(rs.getLong(idx));
				return rInfo;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new RouteInfoForFinishingLoadDTO();
	}

	/**
	 * Detaches every note on the route control that has no truck-load timestamp by clearing its
	 * route control and stop and stamping the current user and time; notes with a timestamp stay
	 * linked. No commit is issued here.
	 */
	public void unlinkUnloadedPNFromRouteControl(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = """
					   update PACKINGNOTE PN
					      set PN.ROUTECONTROL_ID = null,
					          PN.STOP_ID         = null,
					          PN.SYSTEMUSER_ID   = ?,
					          PN.TIMESTAMP       = ?
					    where PN.TRUCKLOADTIMESTAMP is null
					      and PN.ROUTECONTROL_ID = ?
					""";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, routeControlID);

			// Zero matching rows is not an error; the update count is ignored.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the delivery date of every note on the route control to drivingDate, touching only
	 * notes whose date differs so unchanged rows keep their user and timestamp. The same date is
	 * bound twice, as new value and for the inequality; a null date, or a note with a null
	 * delivery date, makes the comparison unknown and that row is not updated.
	 */
	public void updateDeliveryDatePNFromRouteControl(long routeControlID, Date drivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = """
					    update PACKINGNOTE PN
					       set PN.DELIVERYDATE  = ?,
					           PN.SYSTEMUSER_ID = ?,
					           PN.TIMESTAMP     = ?
					     where PN.DELIVERYDATE <> ?
						and PN.ROUTECONTROL_ID = ?
					""";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx, routeControlID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns ID, origin, timestamp and user of every note on the route control whose status is
	 * not the ID cached for code 30, resolved with the JVM default locale and inlined into the
	 * SQL.
	 */
	public List<PackingNote> getNotProcessedPackingNotesForRouteControl(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> pnList = new ArrayList<>();
		try {
			long statusDNProcessed = appServerCache.getStatusID("PN", "30", Locale.getDefault());

			String sqlStatement = """
					    select PN.PACKINGNOTE_ID, PN.ORIGIN, PN.TIMESTAMP, PN.SYSTEMUSER_ID
					      from PACKINGNOTE PN
					     where PN.STATUS_ID <> %d
					       and PN.ROUTECONTROL_ID = ?
					""".formatted(statusDNProcessed);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			stmt.setFetchSize(500);

			while (rs.next()) {
				int i = 1;
				PackingNote pn = new PackingNote(rs.getLong(i++));
				pn.setOrigin(rs.getInt(i++));
				pn.setTimestamp(rs.getTimestamp(i++));
				pn.setSystemUserID(rs.getLong(i));
				pnList.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnList;
	}

	/**
	 * Loads the fields used for consignment notes for every note on the route control, whatever
	 * its status. Related objects are stubs holding IDs, plus the business unit code and the
	 * customer's consignment note level; the distribution point is created without an ID and only
	 * carries the department.
	 */
	public List<PackingNote> getPNInfoForConsNote(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> pnList = new ArrayList<>();
		try {
			// Inner joins leave out any note whose distribution point, department or customer row
			// is missing.
			String sqlStatement = """
					        select PN.PACKINGNOTE_ID,
					               PN.ORIGIN,
					               PN.REFERENCENUMBER,
					               PN.DELIVERYPOINT_ID,
					               PN.STOPNUMBER,
					               PN.PROCESSBUSINESSUNIT_ID,
					               (select BU.CODE
					                  from BUSINESSUNIT BU
					                 where BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID),
					               DT.DEPARTMENT_ID,
					               C.CUSTOMER_ID,
					               C.CONSIGNMENTNOTELEVEL
					          from PACKINGNOTE PN
					          join DISTRIBUTIONPOINT DP
					            on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID
					          join DEPARTMENT DT
					            on DT.DEPARTMENT_ID = DP.DEPARTMENT_ID
					          join CUSTOMER C
					            on DT.CUSTOMER_ID = C.CUSTOMER_ID
					         where PN.ROUTECONTROL_ID = ?
					""";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			stmt.setFetchSize(500);

			while (rs.next()) {
				index = 1;
				PackingNote pn = new PackingNote(rs.getLong(index++));
				pn.setOrigin(rs.getInt(index++));
				pn.setReferenceNumber(rs.getString(index++));
				pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				pn.setStopNumber(rs.getInt(index++));
				pn.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				pn.getProcessBU().setCode(rs.getString(index++));
				pn.setDistributionPoint(new DistributionPoint());
				pn.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().getCustomer().setConsignmentNoteLevel(rs.getInt(index));
				pnList.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnList;
	}

	/**
	 * Lists the notes of one route control with one row per linked container, or one row with
	 * empty container fields for a note without containers, ordered by stop, customer, department,
	 * distribution point and note number. showOnlyPacked limits statuses to codes 25 and 30,
	 * otherwise 10, 20, 25 and 30 are included; delivery dates run from eight days before to four
	 * days after today.
	 */
	public List<TruckLoadManagerPNContainer> getPackingNoteContainersPerRoute(long routeControlID, boolean showOnlyPacked) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TruckLoadManagerPNContainer> pnContainerList = new ArrayList<>();
		try {
			String sqlStatement = getSqlToLoadPackingNoteContainersPerRoute(showOnlyPacked);

			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();
			Date today = Date.valueOf(LocalDate.now());

			int index = 1;
			// The plant ID fills the first argument of DETERMINE_MAX_CART_QTY and the language ID
			// the product description join, both inside the summary subquery that precedes the
			// route control condition.
			stmt.setLong(index++, getSession().getCurrentPlantID());
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, routeControlID);

			// The number of status values bound must match the in list chosen by
			// getSqlToLoadPackingNoteContainersPerRoute for the same flag: two when true, four
			// when false.
			if (showOnlyPacked) {
				stmt.setString(index++, "25");
				stmt.setString(index++, "30");
			} else {
				stmt.setString(index++, "10");
				stmt.setString(index++, "20");
				stmt.setString(index++, "25");
				stmt.setString(index++, "30");
			}

			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			// The last three language IDs serve the transport article, status and container type
			// description joins, in that order.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index, languageID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				TruckLoadManagerPNContainer pnContainer = new TruckLoadManagerPNContainer();
				pnContainer.setPackingNoteID(rs.getLong(index++));
				pnContainer.setStatusCode(rs.getString(index++));
				pnContainer.setStatusDescription(rs.getString(index++));
				pnContainer.setCustomerID(rs.getLong(index++));
				pnContainer.setCustomerName(rs.getString(index++));
				pnContainer.setDepartmentNumber(rs.getLong(index++));
				pnContainer.setDepartmentDescription(rs.getString(index++));
				pnContainer.setPackingNoteNumber(rs.getLong(index++));
				pnContainer.setDeliveryPointID(rs.getLong(index++));
				pnContainer.setContainerPrimaryID(rs.getString(index++));
				pnContainer.setContainerType(rs.getString(index++));
				// getDouble and getInt return 0 for null columns, so notes without containers or
				// product lines show zero weight, tare and fill rate.
				pnContainer.setWeight(rs.getDouble(index++));
				pnContainer.setTareWeight(rs.getDouble(index++));
				pnContainer.setFillRate(rs.getInt(index++));
				pnContainer.setProductList(rs.getString(index));
				pnContainerList.add(pnContainer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnContainerList;
	}

	/**
	 * Builds the query for getPackingNoteContainersPerRoute. A note with a truck-load timestamp
	 * gets status ID -1 in the summary, so STATUSCODE comes back as '-1'. FILLRATE sums delivered
	 * amount over maximum cart quantity per product description: 30 of 60 plus 10 of 40 gives
	 * round((0.5 + 0.25) * 100) = 75. PRODUCTS lists quantity and description pairs, largest
	 * quantity first, joined by commas. Container weight is the rounded gross-tare gap, and tare
	 * falls back to the summed type default when the container has none.
	 */
	private static String getSqlToLoadPackingNoteContainersPerRoute(boolean showPacked) {
		return """
				with PACKINGNOTESUMMARY as
				 (select P.DELIVERYDATE,
				         P.PACKINGNOTE_ID,
				         P.NOTENUMBER,
				         P.DELIVERYPOINT_ID,
				         P.STOPNUMBER,
				         P.DISTRIBUTIONPOINT_ID,
				         case
				           when P.TRUCKLOADTIMESTAMP is not null then
				            -1
				           else
				            P.STATUS_ID
				         end STATUS_ID,
				         P.TRANSPORTARTICLE_ID,
				         ROUND(sum(PNW.DEL_QTY / PNW.MAX_CART_QTY) * 100) FILLRATE,
				         LISTAGG(PNW.DEL_QTY || ' ' || PNW.PRODUCTDESC, ', ') WITHIN group(order by PNW.DEL_QTY desc) as PRODUCTS
				    from PACKINGNOTE P
				    join STATUS S
				      on S.STATUS_ID = P.STATUS_ID
				    left outer join (select PL.PACKINGNOTE_ID,
				                           PD.DESCRIPTION PRODUCTDESC,
				                           sum(PL.DELIVEREDAMOUNT) DEL_QTY,
				                           sum((select DETERMINE_MAX_CART_QTY(?,
				                                                             PL.PRODUCT_ID,
				                                                             PL.SIZEDEFINITION_ID,
				                                                             P.TRANSPORTARTICLE_ID)
				                                 from DUAL)) MAX_CART_QTY
				                      from PACKINGNOTELINE PL
				                      join PACKINGNOTE P
				                        on P.PACKINGNOTE_ID = PL.PACKINGNOTE_ID
				                      left outer join PRODUCT_DESC PD
				                        on PD.PRODUCT_ID = PL.PRODUCT_ID
				                       and PD.LANGUAGE_ID = ?
				                     where PL.DELIVEREDAMOUNT <> 0
				                     group by PL.PACKINGNOTE_ID, PD.DESCRIPTION) PNW
				      on PNW.PACKINGNOTE_ID = P.PACKINGNOTE_ID
				   where P.ROUTECONTROL_ID = ?
				""" + (showPacked ? "     and S.CODE in (?, ?)\n" : "     and S.CODE in (?, ?, ?, ?)\n") + """
				     and P.DELIVERYDATE between TRUNC(?) - 8 and TRUNC(?) + 4
				   group by P.DELIVERYDATE,
				            P.PACKINGNOTE_ID,
				            P.NOTENUMBER,
				            P.DELIVERYPOINT_ID,
				            P.STOPNUMBER,
				            P.DISTRIBUTIONPOINT_ID,
				            P.STATUS_ID,
				            P.TRUCKLOADTIMESTAMP,
				            P.TRANSPORTARTICLE_ID)
				select PACKINGNOTESUMMARY.PACKINGNOTE_ID,
				       case
				         when PACKINGNOTESUMMARY.STATUS_ID = -1 then
				          '-1'
				         else
				          ST.CODE
				       end STATUSCODE,
				       NVL(STD.DESCRIPTION, ST.FACTORYDESCRIPTION) STATUS,
				       C.CUSTOMER_ID,
				       C.NAME CUSTOMER,
				       DE.DEPARTMENTNUMBER,
				       DE.DESCRIPTION DEPARTMENTDESC,
				       PACKINGNOTESUMMARY.NOTENUMBER,
				       PACKINGNOTESUMMARY.DELIVERYPOINT_ID,
				       CNT.PRIMARYID CONTAINERID,
				       NVL(CTD.DESCRIPTION, TPAD.DESCRIPTION) CONTAINERTYPE,
				       PNC.WEIGHT WEIGHT, nvl(PNC.TAREWEIGHT,PNC.DEFAULTTARAWEIGHT),
				       PACKINGNOTESUMMARY.FILLRATE,
				       PACKINGNOTESUMMARY.PRODUCTS
				  from PACKINGNOTESUMMARY
				  left outer join (select PNCO.PACKINGNOTE_ID,
				                          PNCO.CONTAINER_ID,
				                          PNCO.CONTAINERTYPE_ID, C.TAREWEIGHT,sum(CT.DEFAULTTARAWEIGHT) DEFAULTTARAWEIGHT,
				                          round(sum(greatest(PNCO.GROSSWEIGHT,
				                                             PNCO.TAREWEIGHT)- least(PNCO.GROSSWEIGHT, PNCO.TAREWEIGHT))) WEIGHT
				                     from PACKINGNOTECONTAINER PNCO                      left outer join CONTAINER C on C.CONTAINER_ID = PNCO.CONTAINER_ID
				                     left outer join CONTAINERTYPE CT on CT.CONTAINERTYPE_ID = PNCO.CONTAINERTYPE_ID
				                     group by PNCO.PACKINGNOTE_ID,
				                             PNCO.CONTAINER_ID,
				                             PNCO.CONTAINERTYPE_ID, C.TAREWEIGHT, CT.DEFAULTTARAWEIGHT) PNC
				    on PNC.PACKINGNOTE_ID = PACKINGNOTESUMMARY.PACKINGNOTE_ID
				  join DISTRIBUTIONPOINT DP
				    on DP.DISTRIBUTIONPOINT_ID = PACKINGNOTESUMMARY.DISTRIBUTIONPOINT_ID
				  join DEPARTMENT DE
				    on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID
				  join CUSTOMER C
				    on C.CUSTOMER_ID = DE.CUSTOMER_ID
				  left outer join TRANSPORTARTICLE_DESC TPAD
				    on TPAD.TRANSPORTARTICLE_ID = PACKINGNOTESUMMARY.TRANSPORTARTICLE_ID
				   and TPAD.LANGUAGE_ID = ?
				  left outer join STATUS ST
				    on ST.STATUS_ID = PACKINGNOTESUMMARY.STATUS_ID
				  left outer join STATUS_DESC STD
				    on STD.STATUS_ID = PACKINGNOTESUMMARY.STATUS_ID
				   and STD.LANGUAGE_ID = ?
				  left outer join CONTAINER CNT
				    on CNT.CONTAINER_ID = PNC.CONTAINER_ID
				  left outer join CONTAINERTYPE_DESC CTD
				    on CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID
				   and CTD.LANGUAGE_ID = ?
				 order by PACKINGNOTESUMMARY.STOPNUMBER,
				          C.CUSTOMERNUMBER,
				          DE.DEPARTMENTNUMBER,
				          DP.DISTRIBUTIONPOINTNUMBER,
				          PACKINGNOTESUMMARY.NOTENUMBER""";
	}

	/**
	 * Lists notes of the current plant with no route control, status code 25 or 30 and delivery
	 * date from eight days before to three days after today, one row per container as in the
	 * per-route listing. DAYSLATE is today minus the delivery date: 3 for a note due three days
	 * ago, -2 for one due in two days. Rows are ordered by delivery date, customer name,
	 * department and note number.
	 */
	public List<UnlinkedNote> getUnlinkedNotes() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UnlinkedNote> unlinkedNotesList = new ArrayList<>();
		try {
			String sqlStatement = """
					with PACKINGNOTESUMMARY as
					 (select P.DELIVERYDATE,
					         P.PACKINGNOTE_ID,
					         P.NOTENUMBER,
					         P.DELIVERYPOINT_ID,
					         P.DISTRIBUTIONPOINT_ID,
					         P.TRANSPORTARTICLE_ID,
					         ROUND(sum(PNW.QTY / PNW.MAX_CART_QTY) * 100) FILLRATE,
					         LISTAGG(PNW.QTY || ' ' || PNW.PRODUCTDESC, ', ') WITHIN group(order by PNW.QTY desc) as PRODUCTS
					    from PACKINGNOTE P
					    join STATUS S
					      on S.STATUS_ID = P.STATUS_ID
					    left outer join (select PL.PACKINGNOTE_ID,
					                           PD.DESCRIPTION PRODUCTDESC,
					                           sum(PL.DELIVEREDAMOUNT) QTY,
					                           sum((select DETERMINE_MAX_CART_QTY(?,
					                                                             PL.PRODUCT_ID,
					                                                             PL.SIZEDEFINITION_ID,
					                                                             P.TRANSPORTARTICLE_ID)
					                                 from DUAL)) MAX_CART_QTY
					                      from PACKINGNOTELINE PL
					                      join PACKINGNOTE P
					                        on P.PACKINGNOTE_ID = PL.PACKINGNOTE_ID
					                      left outer join PRODUCT_DESC PD
					                        on PD.PRODUCT_ID = PL.PRODUCT_ID
					                       and PD.LANGUAGE_ID = ?
					                     where PL.DELIVEREDAMOUNT <> 0
					                     group by PL.PACKINGNOTE_ID, PD.DESCRIPTION) PNW
					      on PNW.PACKINGNOTE_ID = P.PACKINGNOTE_ID
					    join BUSINESSUNIT BU
					      on BU.BUSINESSUNIT_ID = P.PROCESSBUSINESSUNIT_ID
					   where BU.PLANT_ID = ?
					     and P.ROUTECONTROL_ID is null
					     and S.CODE in (%s, %s)
					     and P.DELIVERYDATE between TRUNC(?) - 8 and TRUNC(?) + 3
					   group by P.DELIVERYDATE,
					            P.PACKINGNOTE_ID,
					            P.NOTENUMBER,
					            P.DELIVERYPOINT_ID,
					            P.DISTRIBUTIONPOINT_ID,
					            P.TRANSPORTARTICLE_ID)
					select PACKINGNOTESUMMARY.PACKINGNOTE_ID,
					       TRUNC(?) - PACKINGNOTESUMMARY.DELIVERYDATE DAYSLATE,
					       C.CUSTOMER_ID,
					       C.NAME CUSTOMER,
					       DE.DESCRIPTION DEPARTMENTDESC,
					       PACKINGNOTESUMMARY.NOTENUMBER,
					       PACKINGNOTESUMMARY.DELIVERYPOINT_ID,
					       CNT.PRIMARYID CONTAINERID,
					       NVL(CTD.DESCRIPTION, TPAD.DESCRIPTION) CONTAINERTYPE,
					       PNC.WEIGHT WEIGHT,
					       PACKINGNOTESUMMARY.FILLRATE,
					       PACKINGNOTESUMMARY.PRODUCTS
					  from PACKINGNOTESUMMARY
					  left outer join (select PNCO.PACKINGNOTE_ID,
					                     PNCO.CONTAINER_ID,
					                     PNCO.CONTAINERTYPE_ID,
					                     ROUND(sum(GREATEST(PNCO.GROSSWEIGHT,
					                                        PNCO.TAREWEIGHT))) WEIGHT
					                from PACKINGNOTECONTAINER PNCO
					               group by PNCO.PACKINGNOTE_ID,
					                        PNCO.CONTAINER_ID,
					                        PNCO.CONTAINERTYPE_ID) PNC
					    on PNC.PACKINGNOTE_ID = PACKINGNOTESUMMARY.PACKINGNOTE_ID
					  join DISTRIBUTIONPOINT DP
					    on DP.DISTRIBUTIONPOINT_ID = PACKINGNOTESUMMARY.DISTRIBUTIONPOINT_ID
					  join DEPARTMENT DE
					    on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID
					  join CUSTOMER C
					    on C.CUSTOMER_ID = DE.CUSTOMER_ID
					  left outer join TRANSPORTARTICLE_DESC TPAD
					    on TPAD.TRANSPORTARTICLE_ID = PACKINGNOTESUMMARY.TRANSPORTARTICLE_ID
					   and TPAD.LANGUAGE_ID = ?
					  left outer join CONTAINER CNT
					    on CNT.CONTAINER_ID = PNC.CONTAINER_ID
					  left outer join CONTAINERTYPE_DESC CTD
					    on CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID
					   and CTD.LANGUAGE_ID = ?
					 order by PACKINGNOTESUMMARY.DELIVERYDATE, C.NAME, DE.DESCRIPTION, PACKINGNOTESUMMARY.NOTENUMBER
					""".formatted("25", "30");

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			long plantID = getSession().getCurrentPlantID();
			Date currentDate = Date.valueOf(LocalDate.now());

			// Order: plant for DETERMINE_MAX_CART_QTY, language for product names, plant for the
			// business unit filter, two dates for the window, one for DAYSLATE, then languages for
			// transport article and container type descriptions.
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, languageID);
			stmt.setLong(index, languageID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				UnlinkedNote unlinkedNote = new UnlinkedNote();
				index = 1;
				unlinkedNote.setPackingNoteID(rs.getLong(index++));
				unlinkedNote.setDaysLate(rs.getInt(index++));
				unlinkedNote.setCustomerID(rs.getLong(index++));
				unlinkedNote.setCustomerName(rs.getString(index++));
				unlinkedNote.setDepartmentDescription(rs.getString(index++));
				unlinkedNote.setPackingNoteNumber(rs.getLong(index++));
				unlinkedNote.setDeliveryPointID(rs.getLong(index++));
				unlinkedNote.setContainerPrimaryID(rs.getString(index++));
				unlinkedNote.setContainerType(rs.getString(index++));
				// Unlike the per-route listing, WEIGHT here is the rounded sum of the larger of
				// gross and tare for each container, not their difference.
				unlinkedNote.setWeight(rs.getDouble(index++));
				unlinkedNote.setFillRate(rs.getInt(index++));
				unlinkedNote.setProductList(rs.getString(index));
				unlinkedNotesList.add(unlinkedNote);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return unlinkedNotesList;
	}

	/**
	 * Counts, for the given notes, their distinct containers whose type is not excluded from
	 * capacity, and the notes sharing any of those containers. With a null minDeliveryDate those
	 * notes must be unlinked and due from eight days before to three days after today; otherwise
	 * they must be on originalRouteControlID and due on or after the earlier of minDeliveryDate
	 * and today. The given notes count too when they meet the filter.
	 */
	public DeliveryNoteDetailsForMoveContainer getTotalNumberOfLinkedContainersAndOtherPNs(List<Long> packingNoteIDList, Date minDeliveryDate, long originalRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = """
					with CONTAINERS as
					 (select distinct PNC.CONTAINER_ID, PNC.CONTAINERTYPE_ID
					   from PACKINGNOTECONTAINER PNC
					   where""";
			// The IDs are bound first because the CONTAINERS clause holding their placeholders
			// comes before the date conditions.
			sqlStatement = sqlStatement + PersistenceDelegate.prepareConditionsForSqlInSplitted("PNC.PACKINGNOTE_ID", packingNoteIDList.size());
			sqlStatement = sqlStatement + """
					)
					select (select count(distinct CTN.CONTAINER_ID)
					   from CONTAINERS CTN
					   join CONTAINERTYPE CT
					     on CT.CONTAINERTYPE_ID = CTN.CONTAINERTYPE_ID
					where CT.EXCLUDEFROMTRUCKCAPACALC = 'N') NO_CONTAINERS,
					(select count(distinct PN.PACKINGNOTE_ID)
					   from PACKINGNOTE PN
					   where PN.DELIVERYDATE""";
			// The two branches have different placeholders, two dates or a date, today and a route
			// control ID, and the binding below repeats the same choice on minDeliveryDate.
			sqlStatement = sqlStatement + (minDeliveryDate == null ? " between TRUNC(?) - 8 and TRUNC(?) + 3 and PN.ROUTECONTROL_ID is null \n"
					: " >= LEAST(?, TRUNC(?)) and PN.ROUTECONTROL_ID = ? \n");
			sqlStatement = sqlStatement + """
					 and exists (select 1
					   from PACKINGNOTECONTAINER PNC
					   join CONTAINERS CTN
					     on PNC.CONTAINER_ID = CTN.CONTAINER_ID
					where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID)) OTHERNOTES
					from DUAL""";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (long packingNoteID : packingNoteIDList) {
				stmt.setLong(index++, packingNoteID);
			}

			Date currentDate = Date.valueOf(LocalDate.now());
			if (minDeliveryDate == null) {
				stmt.setDate(index++, currentDate);
				stmt.setDate(index, currentDate);
			} else {
				stmt.setDate(index++, minDeliveryDate);
				stmt.setDate(index++, currentDate);
				stmt.setLong(index, originalRouteControlID);
			}
			rs = stmt.executeQuery();
			// Selecting from DUAL yields a single row whenever the statement runs, carrying both
			// counts.
			if (rs.next()) {
				index = 1;
				DeliveryNoteDetailsForMoveContainer deliveryNoteDetailsForMoveContainer = new DeliveryNoteDetailsForMoveContainer();
				deliveryNoteDetailsForMoveContainer.setNumberOfLinkedContainers(rs.getInt(index++));
				deliveryNoteDetailsForMoveContainer.setNumberOfOtherLinkedPackingNotes(rs.getInt(index));
				return deliveryNoteDetailsForMoveContainer;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the day before the earliest delivery date of the given notes: dates on the 12th and
	 * 15th give the 11th. min over no matching rows still returns one row holding null, so IDs
	 * with no note give null.
	 */
	public Date getMinDeliveryDate(List<Long> packingNoteIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = """
					select min(P.DELIVERYDATE - 1)
					  from PACKINGNOTE P
					 where""";
			// One placeholder per ID, bound in list order by the loop below.
			sqlStatement = sqlStatement + PersistenceDelegate.prepareConditionsForSqlInSplitted("P.PACKINGNOTE_ID", packingNoteIDList.size());

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (long packingNoteID : packingNoteIDList) {
				stmt.setLong(index++, packingNoteID);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getDate(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
