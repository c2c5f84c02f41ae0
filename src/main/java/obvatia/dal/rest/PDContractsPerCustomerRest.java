/*
 * Reads one page of a customer's contracts, found by customer number, through a keyset on
 * (TIMESTAMP, CONTRACTSPERCUSTOMER_ID), optionally narrowed to one contract code. It asks for one
 * row more than the page size and returns the page with the last row's ID and timestamp as the
 * next cursor. The cursor is 0 when no extra row follows.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContractsPerCustomerDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Serves pages of the contracts of a customer (CONTRACTSPERCUSTOMER), optionally of one code,
 * with keyset pagination on (TIMESTAMP, CONTRACTSPERCUSTOMER_ID).
 */
@Repository
public class PDContractsPerCustomerRest implements IPersistenceDelegateBasic {

	public PaginableList<ContractsPerCustomerDTO> getAllContactsPerCustomer(PaginationRequestParamDTO paginationInfo, ContractsPerCustomerDTO request)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractsPerCustomerDTO> contracts = new ArrayList<>();
		long contractID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// Column 2 is read as the row's cursor timestamp; the first placeholder here takes the
			// ABS minimum date.
			String sqlStatement = "select CPC.CONTRACTSPERCUSTOMER_ID, GREATEST(NVL(CPC.TIMESTAMP, ?), CPC.TIMESTAMP), CPC.CODE, CPC.DATEACTIVE, CPC.DATEINACTIVE, "
					+ "CPC.CONTINUESERVICE, CPC.NEXTANNIVERSARYDATE, E.EMPLOYEENUMBER from CONTRACTSPERCUSTOMER CPC join CUSTOMER C on C.CUSTOMER_ID = CPC.CUSTOMER_ID "
					+ "left outer join EMPLOYEE E on E.EMPLOYEE_ID = CPC.ACCOUNTMANAGER "
					+ "where C.CUSTOMERNUMBER = ? and (CPC.TIMESTAMP > ? or (CPC.TIMESTAMP = ? and CPC.CONTRACTSPERCUSTOMER_ID > ?))"
					+ (request.getCode() != null ? " and CPC.CODE = ?" : "") + " order by CPC.TIMESTAMP, CPC.CONTRACTSPERCUSTOMER_ID fetch next ? ROWS only";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			// Parameter positions shift with the optional code. With a code, the code is bound at
			// 6 and the row limit at 7; without one, the limit goes to 6.
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setLong(index++, request.getCustomerNumber());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (request.getCode() != null) {
				stmt.setString(index++, request.getCode());
			}
			// one extra row tells whether there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// The size test comes before rs.next(), so the extra row is not consumed here. For
			// example, with 20 records asked and 21 rows fetched, 20 are added and the check below
			// finds the 21st.
			while (contracts.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				contractID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				ContractsPerCustomerDTO dto = new ContractsPerCustomerDTO();
				dto.setCustomerNumber(request.getCustomerNumber());
				dto.setCode(rs.getString(index++));
				dto.setDateActive(rs.getDate(index++));
				dto.setDateInactive(rs.getDate(index++));
				dto.setContinueService("Y".equals(rs.getString(index++)));
				dto.setNextAnniversaryDate(rs.getDate(index++));
				long accountManagerNumber = rs.getLong(index);
				// rs.wasNull is needed because getLong returns 0 when the outer join finds no
				// account manager; such contracts get a null number.
				dto.setAccountManagerNumber(rs.wasNull() ? null : accountManagerNumber);
				contracts.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			// hasNextPage is set only after the loop. If the handler returns, the page holds the
			// rows read before the failure, with cursor 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// On the last page the cursor is 0, but timestamp still holds the last returned row's
		// value.
		return new PaginableList<>(contracts, hasNextPage ? contractID : 0L, timestamp);
	}
}
