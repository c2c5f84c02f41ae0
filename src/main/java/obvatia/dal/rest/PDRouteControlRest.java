/*
 * Builds one keyset-paged query over route controls joined to their route, plant and optional
 * truck, and maps each row into a RouteControlInfoDTO. It binds the caller's date range, the
 * previous page's timestamp and ID, and an optional plant code. One row more than requested is
 * fetched so that the extra row shows whether another page follows. Only the result set and
 * statement are closed here.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.route.RouteControlInfoDTO;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Serves pages of the route controls (ROUTECONTROL) driven between two dates, optionally of one
 * plant, with keyset pagination on (TIMESTAMP, ROUTECONTROL_ID).
 */
@Repository
public class PDRouteControlRest implements IPersistenceDelegateBasic {

	/**
	 * Returns at most getNrRecords() rows whose (TIMESTAMP, ROUTECONTROL_ID) comes strictly after
	 * the caller's (lastTimestamp, cursor). Example: asking for 20 fetches 21. If 21 come back, 20
	 * are mapped and the 20th row's ID becomes the cursor. If 12 come back, all are mapped and the
	 * cursor is 0.
	 */
	public PaginableList<RouteControlInfoDTO> getRouteControls(PaginationRequestParamDTO paginationInfo, Date fromDrivingDate, Date toDrivingDate,
			String plantCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControlInfoDTO> routeControls = new ArrayList<>();
		long routeControlID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The ROUTECONTROL_ID tie-break and the matching order by keep rows that share a
			// timestamp from being skipped or repeated. The plant clause is appended only when a
			// code is given.
			String sqlStatement = "select RC.ROUTECONTROL_ID, RC.TIMESTAMP, RC.CODE, RC.DRIVINGDATE, P.CODE, R.ROUTENUMBER, R.DESCRIPTION, T.CODE, "
					+ "RC.DRIVERNUMBER, RC.STARTTIME, RC.RETURNDATE, RC.LOADINGDOCK, RC.PACKINGSTATUS, RC.SETTLEMENTSTATUS "
					+ "from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID join PLANT P on P.PLANT_ID = R.PLANT_ID "
					+ "left outer join TRUCK T on T.TRUCK_ID = RC.TRUCK_ID "
					+ "where RC.DRIVINGDATE between ? and ? and (RC.TIMESTAMP > ? or (RC.TIMESTAMP = ? and RC.ROUTECONTROL_ID > ?))"
					+ (plantCode != null ? " and P.CODE = ?" : "") + " order by RC.TIMESTAMP, RC.ROUTECONTROL_ID fetch next ? rows only";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, fromDrivingDate);
			stmt.setDate(index++, toDrivingDate);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (plantCode != null) {
				stmt.setString(index++, plantCode);
			}
			// one extra row tells whether there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// The size test comes first so the extra row is not consumed here; swapping the
			// operands would let the later rs.next() look past that row.
			while (routeControls.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				routeControlID = rs.getLong(index++);
				// RC.CODE and P.CODE are told apart only by position, so the reads must follow the
				// select list order.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				RouteControlInfoDTO dto = new RouteControlInfoDTO();
				dto.setCode(rs.getString(index++));
				dto.setDrivingDate(rs.getDate(index++).toString());
				dto.setPlantCode(rs.getString(index++));
				dto.setRouteNumber(rs.getInt(index++));
				dto.setRouteDescription(rs.getString(index++));
				dto.setTruckCode(rs.getString(index++));
				long driverNumber = rs.getLong(index++);
				// getLong gives 0 for SQL NULL, so wasNull() turns a missing driver number into
				// null; a missing truck leaves the truck code null.
				dto.setDriverNumber(rs.wasNull() ? null : driverNumber);
				Timestamp startTime = rs.getTimestamp(index++);
				dto.setStartTime(startTime == null ? null : startTime.toLocalDateTime().toLocalTime().toString());
				Date returnDate = rs.getDate(index++);
				dto.setReturnDate(returnDate == null ? null : returnDate.toString());
				dto.setLoadingDock(rs.getString(index++));
				dto.setPackingStatus(rs.getInt(index++));
				dto.setSettlementStatus(rs.getInt(index));
				routeControls.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Cursor 0 marks the last page; the timestamp is that of the last row read, or null for an
		// empty page.
		return new PaginableList<>(routeControls, hasNextPage ? routeControlID : 0L, timestamp);
	}
}
