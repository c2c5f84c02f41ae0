/*
 * Answers the gateway's service day requests. It resolves the customer, the department and the
 * distribution point in that order, each lookup using the ID found before it, then lists the
 * distinct delivery dates of that point's packing notes. The SQL and its parameters are both built
 * from the same optional filters, so their order must stay in step. External service days are
 * delegated to the persistence object once the customer and dates pass validation.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.CustomerServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.CustomerServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The service days of the gateway: the days on which a customer's distribution point is (or was)
 * served, read from its packing notes, and the product groups served per delivery point.
 */
@Service
public class DeliveryPointRestService extends GenericService {

	private PDDeliveryPointRest pdDeliveryPoint;
	private RestServicesCommonMethods servicesUtils;

	/**
	 * The delivery dates of the packing notes of the distribution point in the year (all years when none is given), optionally
	 * only those with a line of the product, size and finishing method; past days are left out
	 * unless showPlannedForPast is 'Y'.
	 */
	public PaginableList<CustomerServiceDayResponseDTO> getCustomerServiceDay(CustomerServiceDayRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		// A missing department number is passed as 0.
		Department department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber() == null ? 0 : request.getDepartmentNumber(),
				customer.getID());
		long distributionPointID = servicesUtils.retrieveDistributionPointFromRequest(request.getDistributionPointNumber(), department.getID()).getID();
		boolean withProduct = request.getProductCode() != null && !request.getProductCode().isEmpty();
		// Only 'Y' or 'y' includes past days; null or any other character leaves them out.
		boolean pastToo = request.getShowPlannedForPast() != null && Character.toUpperCase(request.getShowPlannedForPast()) == 'Y';
		// Each optional part adds its placeholders in the order bound below. In the product
		// filter, a null size or finishing method code makes its "is null" test true, so the same
		// SQL serves a given code or none.
		String sql = "select distinct PN.DELIVERYDATE, PN.DAYNUMBER, PN.WEEK from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ?"
				+ (request.getYearNumber() == null ? "" : " and PN.YEAR = ?")
				+ (pastToo ? "" : " and PN.DELIVERYDATE >= ?")
				+ (withProduct ? " and exists (select 1 from PACKINGNOTELINE PNL join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID"
						+ " left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID"
						+ " left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID"
						+ " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and P.CODE = ? and (cast(? as VARCHAR2(4000)) is null or SD.CODE = ?) and (cast(? as VARCHAR2(4000)) is null or FM.CODE = ?))" : "")
				+ " order by PN.DELIVERYDATE";
		List<CustomerServiceDayResponseDTO> days = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The running index keeps the binds aligned with whichever optional parts were added.
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			if (request.getYearNumber() != null) {
				stmt.setLong(index++, request.getYearNumber());
			}
			if (!pastToo) {
				// The comparison uses >=, so today's deliveries stay in the list.
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
			if (withProduct) {
				stmt.setString(index++, request.getProductCode());
				stmt.setString(index++, request.getSizeDefinitionCode());
				stmt.setString(index++, request.getSizeDefinitionCode());
				stmt.setString(index++, request.getFinishingMethodCode());
				// The last bind needs no increment.
				stmt.setString(index, request.getFinishingMethodCode());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerServiceDayResponseDTO day = new CustomerServiceDayResponseDTO();
				// java.sql.Date.toString gives the yyyy-mm-dd form.
				day.setDeliveryDate(rs.getDate(1).toString());
				day.setDayNumber(rs.getInt(2));
				day.setWeek(rs.getInt(3));
				days.add(day);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the days read so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The whole list comes back as one unpaged result, with cursor 0 and no timestamp.
		return new PaginableList<>(days, 0L, null);
	}

	public PaginableList<ExtServiceDayResponseDTO> getExtServiceDay(ExtServiceDayRequestDTO request, PaginationRequestParamDTO paginationInfo)
			throws ServerArchipelException, RestWebServicesException {
		// These calls run only for their checks, and their results are discarded before
		// delegating.
		servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		servicesUtils.validateDate(request.getFromDate());
		servicesUtils.validateDate(request.getToDate());
		return pdDeliveryPoint.getExtServiceDay(request, paginationInfo);
	}
}
