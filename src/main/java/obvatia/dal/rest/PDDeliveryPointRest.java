/*
 * Reads delivery point data for REST responses through JDBC on the connection held by Transaction.
 * getDeliveryPoints and getExtServiceDay both page by keyset: the caller passes the last timestamp
 * and cursor from the previous page, and each query asks for one row more than the page size. That
 * extra row only decides whether a cursor is returned for a following page. getDeliveryPoints
 * hands each row to mapRSToDeliveryPointInfoDTO, which reads columns by position, so its read
 * order is tied to the select list. getDeliveryPointForCustomerAndCode is a single lookup of a
 * delivery point's ID and active flag.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DeliveryPointTypeDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductGroupTypeDTO;
import obvatia.rest.gateway.dtos.RouteRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.AddressInfo;
import obvatia.rest.gateway.dtos.customer.BusinessHoursInfo;
import obvatia.rest.gateway.dtos.customer.ContactPersonInfoDTO;
import obvatia.rest.gateway.dtos.customer.DeliveryPointInfoDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryPointRest implements IPersistenceDelegateBasic
{
	/**
	 * Used only by getExtServiceDay, to look up a status ID for the current session's locale.
	 */
	private AppServerCache appServerCache;
	
	/**
	 * Returns one page of delivery points changed since the caller's last timestamp. Results can
	 * be narrowed to one customer (customerNumber above zero) and to the stops of one route on one
	 * driving date. A row's change time is the later of the delivery point's and its contact
	 * person's timestamps, so an edit to either one brings the delivery point back.
	 */
	public PaginableList<DeliveryPointInfoDTO> getDeliveryPoints(PaginationRequestParamDTO paginationInfo, long customerNumber, RouteRequestParamDTO routeInfo) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DeliveryPointInfoDTO> deliveryPointsList = new ArrayList<>();
		long deliveryPointID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try
		{
			// The CTE pre-filters on either raw timestamp being at or after the last timestamp,
			// and the outer where then applies the strict keyset order on the combined time and
			// ID. For example, with last timestamp T and cursor 42, it returns rows changed after
			// T plus rows changed exactly at T with an ID above 42. NVL swaps a missing contact
			// person timestamp for the minimum date so GREATEST is not made null by it.
			String sqlStatement =
					"""
					with DELIVERYPOINTINFO as
					 (select GREATEST(NVL(CP.TIMESTAMP, ?), DP.TIMESTAMP) as CHANGEDTIMESTAMP,
					         DP.DELIVERYPOINT_ID, DP.CONTACTPERSON_ID, DP.DELIVERYADDRESS_ID, DP.CODE, DP.DESCRIPTION, DP.ACTIVE, DP.SORTADDRESS,
					         DP.BREAKSTARTTIME, DP.BREAKENDTIME, DP.CUSTOMER_ID
					  from DELIVERYPOINT DP left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID
					  where DP.TIMESTAMP >= ? or CP.TIMESTAMP >= ?)
					select DP.DELIVERYPOINT_ID, DP.CHANGEDTIMESTAMP, DP.CODE, DP.DESCRIPTION, DP.ACTIVE, DP.SORTADDRESS, DP.BREAKSTARTTIME, DP.BREAKENDTIME,
					       (select LISTAGG(D.DAYNUMBER || ';' || TO_CHAR(DPH.STARTTIME, 'HH24:MI:SS') || ';' || NVL(TO_CHAR(DPH.ENDTIME, 'HH24:MI:SS'), '99:99:99') || ';',',')\
					                WITHIN group(order by DP.DELIVERYPOINT_ID)
					         from DELIVERYPOINTOPENINGHOUR DPH join day D on D.DAY_ID = DPH.DAY_ID
					         where DPH.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID
					         group by DPH.DELIVERYPOINT_ID),
					       A.STREET, A.HOUSENUMBER, A.STREET2, A.ZIPCODE, A.CITY, A.STATE, A.COUNTY,
					       CP.CONTACTPERSONNUMBER, CP.NAME, CPF.CODE, CP.ACTIVE, CP.EMAIL, CP.PHONE, CP.MOBILEPHONE, CP.FAX, CP.INVOICECONTACTPERSON, CP.STATEMENTCONTACTPERSON,
					       C.CUSTOMERNUMBER
					  from DELIVERYPOINTINFO DP
					  join ADDRESS A on A.ADDRESS_ID = DP.DELIVERYADDRESS_ID
					  left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID
					  left outer join CONTACTPERSONFUNCTION CPF on CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID
					  join CUSTOMER C on C.CUSTOMER_ID = DP.CUSTOMER_ID
					 where (DP.CHANGEDTIMESTAMP > ? or (DP.CHANGEDTIMESTAMP = ? and DP.DELIVERYPOINT_ID > ?))
					""" +
					    (customerNumber>0 ? "and C.CUSTOMERNUMBER = ?\n" : "") +
					    (routeInfo != null ? """
								and DP.DELIVERYPOINT_ID in
								(select S.DELIVERYPOINT_ID from STOP S
								join ROUTECONTROL RC on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID
								join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID
								join PLANT P on R.PLANT_ID = P.PLANT_ID
								where RC.DRIVINGDATE = ? and R.ROUTENUMBER = ? and P.CODE = ?)
								""" : "") +
					"""
					 group by DP.DELIVERYPOINT_ID, DP.CHANGEDTIMESTAMP, DP.CODE, DP.DESCRIPTION, DP.ACTIVE, DP.SORTADDRESS, DP.BREAKSTARTTIME, DP.BREAKENDTIME,
					          A.STREET, A.HOUSENUMBER, A.STREET2, A.ZIPCODE, A.CITY, A.STATE, A.COUNTY,
					          CP.CONTACTPERSONNUMBER, CP.NAME, CPF.CODE, CP.ACTIVE, CP.EMAIL, CP.PHONE, CP.MOBILEPHONE, CP.FAX, CP.INVOICECONTACTPERSON,CP.STATEMENTCONTACTPERSON,
					          C.CUSTOMERNUMBER
					 order by DP.CHANGEDTIMESTAMP, DP.DELIVERYPOINT_ID
					 fetch next ? rows only\
					""";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// Bind order follows the placeholders: the NVL default, the two CTE timestamp tests,
			// the outer strict and equal timestamp tests, then the cursor. The customer and route
			// values come next only when their SQL lines were appended, so these conditions must
			// stay in step with the string concatenation above.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());

			if(customerNumber>0) stmt.setLong(index++, customerNumber);
			if(routeInfo != null) {
				stmt.setDate(index++, routeInfo.getDrivingDate());
				stmt.setInt(index++, routeInfo.getRouteNumber());
				stmt.setString(index++, routeInfo.getPlantCode());
			}
			
			// One row beyond the page size is fetched so the read after the loop can tell whether
			// another page exists.
			stmt.setInt(index, paginationInfo.getNrRecords()+1);
			rs = stmt.executeQuery();

			// Stops at the page size; the ID and timestamp of the last row read become the cursor
			// and timestamp for the next request.
			while (deliveryPointsList.size() < paginationInfo.getNrRecords() && rs.next())
			{
				index = 1;
				deliveryPointID = rs.getLong(index++);
				// Columns 1 and 2 are consumed here, so the mapper starts at column 3 with the
				// delivery point code.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				deliveryPointsList.add(mapRSToDeliveryPointInfoDTO(rs, index));
			}
			// True only when the extra row was fetched; on a short or empty page it stays false
			// and the returned cursor is 0.
			hasNextPage = rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// With no rows at all, the returned timestamp is null as well as the cursor being 0.
		return new PaginableList<>(deliveryPointsList, hasNextPage? deliveryPointID : 0, timestamp);
	}

	/**
	 * Builds the DTO from consecutive columns starting at index, in exactly the order of the
	 * select list after the change timestamp. Adding or moving a column in the query means moving
	 * the matching read here.
	 */
	private static DeliveryPointInfoDTO mapRSToDeliveryPointInfoDTO(ResultSet rs, int index) throws SQLException
	{
		DeliveryPointInfoDTO deliveryPoint = new DeliveryPointInfoDTO();
		deliveryPoint.setDeliveryPointCode(rs.getString(index++));
		deliveryPoint.setDescription(rs.getString(index++));
		deliveryPoint.setActive("Y".equals(rs.getString(index++)));
		deliveryPoint.setSortAddress(rs.getString(index++));
		// wasNull reports on the last getter, so a null break time leaves the DTO field unset
		// instead of calling toLocalTime on null.
		Time time = rs.getTime(index++);
		if(!rs.wasNull()) deliveryPoint.setBreakStartTime(time.toLocalTime().toString());
		time = rs.getTime(index++);
		if(!rs.wasNull()) deliveryPoint.setBreakEndTime(time.toLocalTime().toString());
		String bussinessHoursList = rs.getString(index++);
		if(!rs.wasNull()) {
			// The aggregated column holds entries of day;start;end; joined by commas, with a
			// missing end time written as 99:99:99. For example,
			// "1;08:00:00;17:00:00;,2;09:00:00;99:99:99;" gives (1, 08:00:00, 17:00:00) and (2,
			// 09:00:00, 99:99:99), because String.split drops the empty piece after each trailing
			// semicolon.
			deliveryPoint.setBusinessHours(Arrays.asList(bussinessHoursList.split(",")).stream().map(e -> {
				return e.split(";");
			}).map(p -> {
				return new BusinessHoursInfo(Integer.valueOf(p[0]), p[1], p[2]);
			}).collect(Collectors.toList()));
		}

		AddressInfo address = new AddressInfo();
		address.setStreet(rs.getString(index++));
		address.setHouseNr(rs.getLong(index++));
		address.setStreet2(rs.getString(index++));
		address.setZipcode(rs.getString(index++));
		address.setCity(rs.getString(index++));
		address.setState(rs.getString(index++));
		address.setCounty(rs.getString(index++));
		deliveryPoint.setDeliveryAddress(address);

		// Contact person and function come from left outer joins, so for a delivery point without
		// one getLong reads 0 and each Y flag reads false.
		ContactPersonInfoDTO contactPerson = new ContactPersonInfoDTO();
		contactPerson.setContactPersonNumber(rs.getLong(index++));
		contactPerson.setName(rs.getString(index++));
		contactPerson.setContactPersonFunctionCode(rs.getString(index++));
		contactPerson.setActive("Y".equals(rs.getString(index++)));
		contactPerson.setEmail(rs.getString(index++));
		contactPerson.setPhone(rs.getString(index++));
		contactPerson.setMobilePhone(rs.getString(index++));
		contactPerson.setFax(rs.getString(index++));
		contactPerson.setInvoiceContactPerson("Y".equals(rs.getString(index++)));
		contactPerson.setStatementContactPerson("Y".equals(rs.getString(index++)));
		deliveryPoint.setContactPerson(contactPerson);

		deliveryPoint.setCustomerNumber(rs.getLong(index));
		
		return deliveryPoint;
	}

	/**
	 * Filter lines for delivery point code and language are present only when those values are
	 * non-empty, and the bind code in getExtServiceDay must test the same conditions. The
	 * timestamp and row key condition gives the same keyset pagination as getDeliveryPoints; a
	 * product group is listed once per delivery point (and description), so the row key is the
	 * row's rank among the rows of its product group timestamp.
	 */
	private String getExtServiceDaySqlStatement(ExtServiceDayRequestDTO request)
	{
		// DISTINCT folds the repeats caused by many products, packing notes and stops into one row
		// per ranked combination. For example, groups 10 and 12 sharing a timestamp, each with one
		// delivery point, get ranks 1 and 2, and a page ending at rank 1 resumes with rank 2 at
		// that timestamp.
		return "select * from (select distinct DENSE_RANK() over (partition by PG.TIMESTAMP order by PG.PRODUCTGROUP_ID, DP.CODE, DP.DESCRIPTION, PGD.DESCRIPTION) as ROWKEY,\r\n"
				+ "       \t\t\t\t\tPG.TIMESTAMP as CHANGEDTIMESTAMP,\r\n"
				+ "      \t\t\t\t\tDP.CODE as DPCODE,\r\n"
				+ "      \t\t\t\t\tDP.DESCRIPTION as DPDESCRIPTION,\r\n"
				+ "       \t\t\t\t\tPG.CODE,\r\n"
				+ "       \t\t\t\t\tPGD.DESCRIPTION\r\n"
				+ "  from CUSTOMER C\r\n"
				+ "  join DELIVERYPOINT DP\r\n"
				+ "    on DP.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
				+ "  join PRODUCTLISTPERCUSTOMER PLPC\r\n"
				+ "    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
				+ "  join PRODUCT P\r\n"
				+ "    on P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
				+ "  join PRODUCTGROUP PG\r\n"
				+ "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
				+ "  join PRODUCTGROUP_DESC PGD\r\n"
				+ "    on PGD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
				+ "  join LANGUAGES L\r\n"
				+ "    on L.LANGUAGE_ID = PGD.LANGUAGE_ID\r\n"
				+ "  join PACKINGNOTE PN\r\n"
				+ "    on PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n"
				+ "  join ROUTECONTROL RC\r\n"
				+ "    on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\r\n"
				+ "  join STOP S\r\n"
				+ "    on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
				+ " where C.CUSTOMERNUMBER = ?\r\n"
				+ (request.getDeliveryPointCode()!=null && !request.getDeliveryPointCode().isEmpty() ? 
					  "   and DP.CODE = ?\r\n" : "") +
				(request.getLanguageCode()!=null && !request.getLanguageCode().isEmpty() ? 
				  "   and L.CODE = ?\r\n" : "") + 
				"   and PN.DELIVERYDATE > ?\r\n"
				+ "   and PN.DELIVERYDATE <= ?\r\n"
				+ "   and PN.STATUS_ID = ?\r\n"
				+ "   and S.STATUS in (?, ?)\r\n"
				+ "   and S.REASONCODE_ID is null)\r\n"
				+ " where (CHANGEDTIMESTAMP > ?\r\n"
				+ "    or (CHANGEDTIMESTAMP = ? and ROWKEY > ?))\r\n"
				+ " order by CHANGEDTIMESTAMP, ROWKEY\r\n"
				+ " fetch next ? ROWS only";
	}

	/**
	 * Returns one page of distinct delivery point and product group pairs for a customer, taken
	 * from packing notes in the date window whose stops match the bound statuses and have no
	 * reason code. The returned cursor is the ROWKEY rank, not a database ID, and only has meaning
	 * together with the returned timestamp.
	 */
	public PaginableList<ExtServiceDayResponseDTO> getExtServiceDay(ExtServiceDayRequestDTO request, PaginationRequestParamDTO paginationInfo) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExtServiceDayResponseDTO> extServiceDayList = new ArrayList<>();
		long extServiceDayID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		
		try
		{
			String sqlStatement = getExtServiceDaySqlStatement(request);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The customer number fills the only placeholder that comes before the optional
			// filters.
			stmt.setLong(index++, request.getCustomerNumber());
			
			if(request.getDeliveryPointCode()!=null && !request.getDeliveryPointCode().isEmpty())
				stmt.setString(index++, request.getDeliveryPointCode());
			
			if(request.getLanguageCode()!=null && !request.getLanguageCode().isEmpty())
				stmt.setString(index++, request.getLanguageCode());
			
			// The delivery date window is bound as-is when the end date is today or earlier. When
			// it ends later, the upper bound is clamped to today (a window from today on serves no day).
			if(ABSDateUtils.compareSQLDates(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getToDate())), Date.valueOf(LocalDate.now())) <= 0) 
			{
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFromDate()))); 
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getToDate())));
			}
			else
			{
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFromDate()))); 
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
				
			// The status lookup reads the locale from the current session; the constants 0 and 3
			// fill the two S.STATUS placeholders.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "30", ServerSessionMgr.getCurrentSession().getLocale()));
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 3L);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			// The extra row works as in getDeliveryPoints: it is never returned, only tested after
			// the loop.
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			
			while (extServiceDayList.size() < paginationInfo.getNrRecords() && rs.next())
			{
				index = 1;
				// Column 1 is ROWKEY, which becomes the cursor when another page follows.
				extServiceDayID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				ExtServiceDayResponseDTO extServiceDay = new ExtServiceDayResponseDTO();
				extServiceDay.setDeliveryPoint(new DeliveryPointTypeDTO());
				extServiceDay.getDeliveryPoint().setCode(rs.getString(index++));
				extServiceDay.getDeliveryPoint().setDescription(rs.getString(index++));
				extServiceDay.setProductGroup(new ProductGroupTypeDTO());
				extServiceDay.getProductGroup().setCode(rs.getString(index++));
				extServiceDay.getProductGroup().setDescription(rs.getString(index));
				extServiceDayList.add(extServiceDay);
			}
			hasNextPage = rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return new PaginableList<>(extServiceDayList, hasNextPage? extServiceDayID : 0, timestamp);
	}
	
	/**
	 * Looks up a delivery point by customer ID (not customer number) and code, reading only the
	 * first matching row. Returns null when nothing matches, or after a failure if the exception
	 * handler returns.
	 */
	public DeliveryPoint getDeliveryPointForCustomerAndCode(long customerID, String deliveryPointCode) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement =
				"""
				select DP.DELIVERYPOINT_ID, DP.ACTIVE
				from DELIVERYPOINT DP
				where DP.CUSTOMER_ID = ?
				 and DP.CODE = ?""";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setString(index, deliveryPointCode);

			rs = stmt.executeQuery();

			if(rs.next()) {
				index = 1;
				// Only the ID and active flag are filled; ACTIVE counts as true only for Y.
				DeliveryPoint dp = new DeliveryPoint(rs.getLong(index++));
				dp.setActive("Y".equals(rs.getString(index)));
				return dp;
			} else return null;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			// Runs on every return path, including the returns inside try and catch; the
			// connection from Transaction is left open.
			DbUtils.close(rs, stmt);
		}
	}
}
