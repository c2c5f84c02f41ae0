/*
 * Reads one page of a customer's departments, filtered on the verified customer's ID, with keyset
 * pagination on (TIMESTAMP, DEPARTMENT_ID). Each row is mapped, with its cost centre code and
 * contact person number, into a response DTO. One row beyond the page size is fetched only to
 * decide whether a next page exists, and the last returned row's ID and timestamp become the
 * cursor.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DepartmentInfoRequestDTO;
import obvatia.rest.gateway.dtos.DepartmentInfoResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Serves pages of the departments (DEPARTMENT) of the request's verified customer, with keyset
 * pagination on (TIMESTAMP, DEPARTMENT_ID).
 */
@Repository
public class PDDepartmentRest implements IPersistenceDelegateBasic {

	public PaginableList<DepartmentInfoResponseDTO> getDepartmentList(PaginationRequestParamDTO paginationInfo, DepartmentInfoRequestDTO request)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DepartmentInfoResponseDTO> departments = new ArrayList<>();
		long departmentID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			String sqlStatement = "select D.DEPARTMENT_ID, D.TIMESTAMP, D.DEPARTMENTNUMBER, D.DESCRIPTION, CC.CODE, CP.CONTACTPERSONNUMBER, D.ACTIVE, D.LEGACYDEPARTMENTCODE, "
					+ "D.OCCUPANCY, D.CONSIGNMENTNOTETOEMAIL from DEPARTMENT D left outer join COSTCENTER CC on CC.COSTCENTER_ID = D.COSTCENTER_ID "
					+ "left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = D.CONTACTPERSON_ID "
					+ "where D.CUSTOMER_ID = ? and (D.TIMESTAMP > ? or (D.TIMESTAMP = ? and D.DEPARTMENT_ID > ?)) "
					+ "order by D.TIMESTAMP, D.DEPARTMENT_ID fetch next ? rows only";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			// The where clause uses the verified customer's ID, while the response carries the
			// customer number given in the request.
			stmt.setLong(index++, request.getVerifiedCustomer().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			// one extra row tells whether there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// The page-size test runs before rs.next(), so at most nrRecords rows are mapped and
			// the extra fetched row is left for the check below.
			while (departments.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				departmentID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				DepartmentInfoResponseDTO dto = new DepartmentInfoResponseDTO();
				dto.setCustomerNumber(request.getCustomerNumber());
				dto.setDepartmentNumber(rs.getLong(index++));
				dto.setDescription(rs.getString(index++));
				dto.setCostCenterCode(rs.getString(index++));
				// The outer joins may give NULL for the cost centre code or the contact person.
				// getLong reads a missing contact person as 0, and an empty OCCUPANCY as 0 as
				// well.
				dto.setContactPersonNumber(rs.getLong(index++));
				// Only "N" marks a department inactive, so a NULL ACTIVE reads as active; the
				// e-mail flag below, by contrast, is set only for "Y".
				dto.setActive(!"N".equals(rs.getString(index++)));
				dto.setLegacyDepartmentCode(rs.getString(index++));
				dto.setCurrentOccupancy(rs.getLong(index++));
				dto.setSendDelNoteToEmail("Y".equals(rs.getString(index)));
				departments.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Cursor 0 tells the caller there is no further page. Otherwise it is the ID of the last
		// mapped row, so the strict ">" test of the next request resumes right after it.
		return new PaginableList<>(departments, hasNextPage ? departmentID : 0L, timestamp);
	}
}
