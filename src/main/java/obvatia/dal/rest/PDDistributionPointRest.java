package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DistributionInfoRequestDTO;
import obvatia.rest.gateway.dtos.DistributionInfoResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Serves pages of the distribution points (DISTRIBUTIONPOINT) of the request's verified customer,
 * with keyset pagination on (TIMESTAMP, DISTRIBUTIONPOINT_ID).
 */
@Repository
public class PDDistributionPointRest implements IPersistenceDelegateBasic {

	public PaginableList<DistributionInfoResponseDTO> getDistributionPointList(PaginationRequestParamDTO paginationInfo, DistributionInfoRequestDTO request)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionInfoResponseDTO> distributionPoints = new ArrayList<>();
		long distributionPointID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.TIMESTAMP, D.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.CODE, "
					+ "CC.CODE, DP.CODE, DIP.ACTIVE, DIP.PROOFOFVISITBARCODE, DIP.REMARKONPACKINGNOTE, DIP.REMARKONDELIVERYNOTE, DIP.PACKREMARKENDDATE, "
					+ "DIP.DELIVERREMARKENDDATE from DISTRIBUTIONPOINT DIP join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
					+ "left outer join COSTCENTER CC on CC.COSTCENTER_ID = DIP.COSTCENTER_ID left outer join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
					+ "where D.CUSTOMER_ID = ? and (DIP.TIMESTAMP > ? or (DIP.TIMESTAMP = ? and DIP.DISTRIBUTIONPOINT_ID > ?)) "
					+ "order by DIP.TIMESTAMP, DIP.DISTRIBUTIONPOINT_ID fetch next ? rows only";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, request.getVerifiedCustomer().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			// one extra row tells whether there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (distributionPoints.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				distributionPointID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				DistributionInfoResponseDTO dto = new DistributionInfoResponseDTO();
				dto.setCustomerNumber(request.getCustomerNumber());
				dto.setDepartmentNumber(rs.getLong(index++));
				dto.setDistributionPointNumber(rs.getLong(index++));
				dto.setDescription(rs.getString(index++));
				dto.setLegacyDistributionPointCode(rs.getString(index++));
				dto.setCostCenterCode(rs.getString(index++));
				dto.setDeliveryPointCode(rs.getString(index++));
				dto.setActive(!"N".equals(rs.getString(index++)));
				dto.setProofOfVisitBarcode(rs.getString(index++));
				dto.setRemarkOnPackingNote(rs.getString(index++));
				dto.setRemarkOnDeliveryNote(rs.getString(index++));
				dto.setPackRemarkEndDate(rs.getDate(index++));
				dto.setDeliverRemarkEndDate(rs.getDate(index));
				distributionPoints.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<>(distributionPoints, hasNextPage ? distributionPointID : 0L, timestamp);
	}
}
