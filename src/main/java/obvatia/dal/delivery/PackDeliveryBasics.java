/*
 * Static procedures that H2 calls through aliases; each answers with a result set whose columns
 * line up with the procedure's parameters. All four reach run, which picks one ROUTECONTROL run by
 * delivery point, distribution point or customer, with an optional plant. soil combines two runs
 * into ten outputs, and outputs lays the outputs out after the input columns. When H2 only asks
 * for the columns, the same layout is built with no row and no query.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the database package PACK_DELIVERYBASICS of the Oracle schema, which H2 does not have:
 * its procedures, called by PDUniqueItemRoute as {call PACK_DELIVERYBASICS.P(...)}, are these static
 * methods (H2 aliases in db/schema.sql). H2 hands a procedure's outputs back as the columns of the row
 * it returns, at the outputs' positions. They find the runs (ROUTECONTROL by driving date) of the routes
 * whose active route stop serves the delivery point (without one, the customer): a clean delivery goes
 * with the first run on or after the date; soil picked up comes in with the last run on or before the
 * date and goes out clean with the first run after it.
 */
public final class PackDeliveryBasics {

	private PackDeliveryBasics() {
	}

	private static boolean columnList(Connection con) throws SQLException {
		// H2 first calls a table function with a connection whose URL is
		// jdbc:columnlist:connection, to learn its columns; on that call only the result's shape
		// counts.
		return "jdbc:columnlist:connection".equals(con.getMetaData().getURL());
	}

	private static Long id(Long value) {
		// Null, 0 and negative IDs all count as absent: 0 becomes null.
		return value != null && value > 0 ? value : null;
	}

	/** Route, route stop, route control, stop and driving date of the run, or five nulls. */
	private static Object[] run(Connection con, Long plantID, Long customerID, Long deliveryPointID, Long distributionPointID, Date date,
			boolean last, boolean sameDay) throws SQLException {
		Object[] run = new Object[5];
		// Given only a distribution point, its delivery point is looked up. If the point is
		// unknown, deliveryPointID becomes null and the customer is used instead.
		if (id(deliveryPointID) == null && id(distributionPointID) != null) {
			try (PreparedStatement stmt = con.prepareStatement("select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?")) {
				stmt.setLong(1, distributionPointID);
				try (ResultSet rs = stmt.executeQuery()) {
					deliveryPointID = rs.next() ? rs.getLong(1) : null;
				}
			}
		}
		// Without a date, or with neither a delivery point nor a customer, no query runs and five
		// nulls come back.
		if (date == null || (id(deliveryPointID) == null && id(customerID) == null)) {
			return run;
		}
		// The route stop must be active on the run's driving date, and the stop is the lowest
		// STOP_ID in that run, NULL if there is none. With runs on the 3rd, 5th and 8th and the
		// date the 5th: last gives the 5th, sameDay gives the 5th, otherwise the 8th. A tie on a
		// date goes to the lowest STOPNUMBER.
		String sql = "select RS.ROUTE_ID, RS.ROUTESTOP_ID, RC.ROUTECONTROL_ID,"
				+ " (select min(S.STOP_ID) from STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.ROUTESTOP_ID = RS.ROUTESTOP_ID), RC.DRIVINGDATE"
				+ " from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID join ROUTECONTROL RC on RC.ROUTE_ID = RS.ROUTE_ID"
				+ " where nvl(RS.ACTIVE, 'Y') = 'Y' and (RS.DATEACTIVE is null or RS.DATEACTIVE <= RC.DRIVINGDATE)"
				+ " and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > RC.DRIVINGDATE)"
				+ (id(deliveryPointID) != null ? " and RS.DELIVERYPOINT_ID = ?" : " and RS.CUSTOMER_ID = ?")
				+ (id(plantID) != null ? " and R.PLANT_ID = ?" : "")
				+ " and RC.DRIVINGDATE " + (last ? "<=" : sameDay ? ">=" : ">") + " ?"
				+ " order by RC.DRIVINGDATE" + (last ? " desc" : "") + ", RS.STOPNUMBER fetch first 1 rows only";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			int idx = 1;
			// The bind order follows the SQL text: delivery point or customer, then the plant when
			// given, then the date.
			stmt.setLong(idx++, id(deliveryPointID) != null ? deliveryPointID : customerID);
			if (id(plantID) != null) {
				stmt.setLong(idx++, plantID);
			}
			stmt.setDate(idx, date);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					for (int i = 0; i < 4; i++) {
						// getObject is checked first so that NULL stays null instead of becoming 0
						// from getLong.
						run[i] = rs.getObject(i + 1) != null ? rs.getLong(i + 1) : null;
					}
					run[4] = rs.getDate(5);
				}
			}
		}
		return run;
	}

	/** The row of outputs: the inputs' columns stay empty, the outputs (ids and dates) stand at their positions. */
	private static ResultSet outputs(boolean columnList, int inputsBefore, int inputsAfter, Object... outputs) {
		SimpleResultSet rs = new SimpleResultSet();
		// One column per procedure parameter: 9 inputs, 5 outputs and 1 trailing input give 15
		// columns, P1 to P15, with the outputs in P10 to P14.
		Object[] row = new Object[inputsBefore + outputs.length + inputsAfter];
		for (int i = 0; i < row.length; i++) {
			int out = i - inputsBefore;
			// Every fifth output (index 4 or 9) is a date, matching run's layout of five values;
			// the others are NUMERIC with precision 19.
			boolean date = out >= 0 && out < outputs.length && out % 5 == 4;
			rs.addColumn("P" + (i + 1), date ? Types.DATE : Types.NUMERIC, date ? 0 : 19, 0);
			row[i] = out >= 0 && out < outputs.length ? outputs[out] : null;
		}
		// In column-list mode only the columns are declared, with no row.
		if (!columnList) {
			rs.addRow(row);
		}
		return rs;
	}

	private static Object[] soil(Connection con, Long plantID, Long customerID, Long deliveryPointID, Long distributionPointID, Date date)
			throws SQLException {
		// in is the last run on or before the date; out is the first run strictly after it, so a
		// run on the date itself counts only as in.
		Object[] in = run(con, plantID, customerID, deliveryPointID, distributionPointID, date, true, false);
		Object[] out = run(con, plantID, customerID, deliveryPointID, distributionPointID, date, false, false);
		// outputs: last route, route stop, route control, stop, date; then the planned ones
		return new Object[] {in[0], in[1], in[2], in[3], in[4], out[0], out[1], out[2], out[3], out[4]};
	}

	/** Outputs: route stop, route, stop, route control and date of the first run on or after the date. */
	public static ResultSet determineDelDateRouteClean(Connection con, Long plantID, Long customerID, Long deliveryPointID, Long departmentID,
			Integer typeOfMerch, Date date, Long plpcID, Long distributionPointID, String log, Long outRouteStopID, Long outRouteID, Long outStopID,
			Long outRouteControlID, Date outDate, Integer invoicesGenerated) throws SQLException {
		if (columnList(con)) {
			// An empty output array keeps the same column count and types without running any
			// query.
			return outputs(true, 9, 1, new Object[5]);
		}
		Object[] run = run(con, plantID, customerID, deliveryPointID, distributionPointID, date, false, true);
		// Reorders run's route, route stop, route control, stop and date into the parameter order:
		// route stop, route, stop, route control, date.
		return outputs(false, 9, 1, run[1], run[0], run[3], run[2], run[4]);
	}

	public static ResultSet determineDelDateRouteSoil(Connection con, Long plantID, Long customerID, Long deliveryPointID, Long departmentID,
			Integer typeOfMerch, Date date, Long plpcID, Long distributionPointID, String log, Long o1, Long o2, Long o3, Long o4, Date o5, Long o6,
			Long o7, Long o8, Long o9, Date o10) throws SQLException {
		boolean columnList = columnList(con);
		return outputs(columnList, 9, 0, columnList ? new Object[10] : soil(con, plantID, customerID, deliveryPointID, distributionPointID, date));
	}

	public static ResultSet determineDelDatePWBSoil(Connection con, Long plantID, Long customerID, Long deliveryPointID, Long departmentID, Date date,
			Long distributionPointID, String log, Long o1, Long o2, Long o3, Long o4, Date o5, Long o6, Long o7, Long o8, Long o9, Date o10)
			throws SQLException {
		boolean columnList = columnList(con);
		return outputs(columnList, 7, 0, columnList ? new Object[10] : soil(con, plantID, customerID, deliveryPointID, distributionPointID, date));
	}

	public static ResultSet determineDelDateDistribPoint(Connection con, Long plantID, Date date, Long distributionPointID, String log, Long o1,
			Long o2, Long o3, Long o4, Date o5, Long o6, Long o7, Long o8, Long o9, Date o10) throws SQLException {
		boolean columnList = columnList(con);
		// Customer and delivery point are passed as null, so run always reaches the delivery point
		// through the distribution point.
		return outputs(columnList, 4, 0, columnList ? new Object[10] : soil(con, plantID, null, null, distributionPointID, date));
	}
}
