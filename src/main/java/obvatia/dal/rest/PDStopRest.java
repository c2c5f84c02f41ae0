/*
 * Pages the stops of one route control, found by driving date, route number and plant code, in
 * (TIMESTAMP, STOP_ID) order. One row beyond the requested count is fetched to decide whether a
 * next page exists. The last mapped row's ID and timestamp become the cursor. Customer and
 * delivery point come through outer joins and may be absent.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.RouteRequestParamDTO;
import obvatia.rest.gateway.dtos.route.StopInfoDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Serves pages of the stops (STOP) of the route control given by driving date, route number and
 * plant code, with keyset pagination on (TIMESTAMP, STOP_ID).
 */
@Repository
public class PDStopRest implements IPersistenceDelegateBasic {

	public PaginableList<StopInfoDTO> getRouteControlStops(PaginationRequestParamDTO paginationInfo, RouteRequestParamDTO routeInfo)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StopInfoDTO> stops = new ArrayList<>();
		long stopID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// All three route keys are required, so a stop appears only when its route control,
			// route and plant all match. STOP_ID orders stops that share a timestamp.
			String sqlStatement = "select S.STOP_ID, S.TIMESTAMP, S.STOPNUMBER, S.STOPTYPE, S.STATUS, C.CUSTOMERNUMBER, DP.CODE, S.ARRIVALTIME, "
					+ "S.DEPARTURETIME, S.ROUTELISTINSTRUCTIONS from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
					+ "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID join PLANT P on P.PLANT_ID = R.PLANT_ID "
					+ "left outer join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID left outer join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID "
					+ "where RC.DRIVINGDATE = ? and R.ROUTENUMBER = ? and P.CODE = ? and (S.TIMESTAMP > ? or (S.TIMESTAMP = ? and S.STOP_ID > ?)) "
					+ "order by S.TIMESTAMP, S.STOP_ID fetch next ? rows only";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, routeInfo.getDrivingDate());
			stmt.setInt(index++, routeInfo.getRouteNumber());
			stmt.setString(index++, routeInfo.getPlantCode());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			// one extra row tells whether there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// Checking the size before rs.next() leaves the extra row unread for the hasNextPage
			// test below.
			while (stops.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				stopID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				StopInfoDTO dto = new StopInfoDTO();
				dto.setStopNumber(rs.getInt(index++));
				dto.setStopType(rs.getInt(index++));
				dto.setStatus(rs.getInt(index++));
				// The customer number is 0 when the outer join finds no customer, since getLong
				// maps SQL NULL to 0; stop type and status likewise read as 0 when null.
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setDeliveryPointCode(rs.getString(index++));
				Timestamp time = rs.getTimestamp(index++);
				// Arrival and departure stay null when absent; otherwise they become LocalDateTime
				// text.
				dto.setArrivalTime(time == null ? null : time.toLocalDateTime().toString());
				time = rs.getTimestamp(index++);
				dto.setDepartureTime(time == null ? null : time.toLocalDateTime().toString());
				dto.setRouteListInstructions(rs.getString(index));
				stops.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A cursor of 0 tells the caller that no further page exists.
		return new PaginableList<>(stops, hasNextPage ? stopID : 0L, timestamp);
	}
}
