/*
 * Serves the gateway's paged reads of a customer's distribution points and their consumption point
 * logistics: standard deliveries, product lists, standard delivery lines, on-site inventory and
 * rental quantity adjustments, and temporary delivery stops. Every paged query selects its row ID
 * and TIMESTAMP as columns 1 and 2, ends with the keyset clause, and runs through page. page binds
 * the query's own values, then the cursor, and maps columns from 3 on with a RowReader lambda.
 * Shared join and column strings keep the six-part unique key (customer, department, distribution
 * point, product, size and finishing method) in one column order, which readUnique, readLineInfo
 * and uniqueValues depend on.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.ConsumptionPointDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.DistributionInfoRequestDTO;
import obvatia.rest.gateway.dtos.DistributionInfoResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentRequestDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentResponseDTO;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentRequestDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentResponseDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineDeliveryStopResponseDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInfoDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeAllDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineTypeDTO;
import obvatia.rest.gateway.dtos.UniqueProductListPerDistributionPointTypeDTO;
import obvatia.util.ABSDateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Serves pages of the distribution points (DISTRIBUTIONPOINT) of the request's verified customer,
 * with keyset pagination on (TIMESTAMP, DISTRIBUTIONPOINT_ID), and in the same way the standard
 * deliveries, product lists, adjustments and delivery stops of the consumption point logistics.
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
			// Binding follows the same pattern as the other pages: the verified customer's ID, the
			// cursor timestamp twice, the cursor ID, then a limit of one more than the page size.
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
				// The distribution point's CODE column is what the DTO carries as its legacy
				// distribution point number.
				dto.setLegacyDistributionPointNumber(rs.getString(index++));
				dto.setCostCenterCode(rs.getString(index++));
				dto.setDeliveryPointCode(rs.getString(index++));
				// Only "N" makes a point inactive; a NULL ACTIVE counts as active.
				dto.setActive(!"N".equals(rs.getString(index++)));
				dto.setProofOfVisitBarcode(rs.getString(index++));
				dto.setRemarkOnPackingNote(rs.getString(index++));
				dto.setRemarkOnDeliveryNote(rs.getString(index++));
				// Remark end dates go out as yyyyMMdd numbers and stay null when not set.
				dto.setPackRemarkEndDate(dateNumber(rs.getDate(index++)));
				dto.setDeliverRemarkEndDate(dateNumber(rs.getDate(index)));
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

	/** Reads one row of a page (its ID and TIMESTAMP columns 1 and 2 aside). */
	private interface RowReader<T> {
		/**
		 * The reader gets rs already positioned on the current row, with columns 1 and 2 read by
		 * page, and must not advance it.
		 */
		T read(ResultSet rs) throws SQLException;
	}

	/** The keyset condition and order on the alias's TIMESTAMP and ID column, bound by page after the query's own values. */
	private static String keyset(String alias, String idColumn) {
		// The text starts with " and", so the query must already end in a where clause; it adds
		// four placeholders. For example, keyset("SD", "STANDARDDELIVERY_ID") gives " and
		// (SD.TIMESTAMP > ? or (SD.TIMESTAMP = ? and SD.STANDARDDELIVERY_ID > ?)) order by
		// SD.TIMESTAMP, SD.STANDARDDELIVERY_ID fetch next ? rows only".
		return " and (" + alias + ".TIMESTAMP > ? or (" + alias + ".TIMESTAMP = ? and " + alias + "." + idColumn + " > ?)) order by " + alias + ".TIMESTAMP, "
				+ alias + "." + idColumn + " fetch next ? rows only";
	}

	/** One page of the query (columns 1 and 2: ID and TIMESTAMP; ending with keyset), as getDistributionPointList reads its page. */
	private <T> PaginableList<T> page(String sqlStatement, PaginationRequestParamDTO paginationInfo, RowReader<T> reader, Object... values)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<T> rows = new ArrayList<>();
		long id = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			// The query's own values take the first placeholders in order. With three values they
			// fill 1 to 3, and the keyset then gets 4 and 5 for the timestamp, 6 for the cursor ID
			// and 7 for the row limit.
			for (Object value : values) {
				stmt.setObject(index++, value);
			}
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// Checking the size before rs.next() leaves the extra row for the hasNextPage test,
			// just as getDistributionPointList does.
			while (rows.size() < paginationInfo.getNrRecords() && rs.next()) {
				id = rs.getLong(1);
				timestamp = rs.getTimestamp(2).toLocalDateTime().toString();
				rows.add(reader.read(rs));
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// With a next page, the cursor is the last mapped row's ID; otherwise it is 0. In both
		// cases timestamp is that of the last row, or null for an empty page.
		return new PaginableList<>(rows, hasNextPage ? id : 0L, timestamp);
	}

	/** The product list per distribution point (alias PLPDP) joined to what names it. */
	private static final String PLPDP_JOIN = " join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID"
			+ " join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = PLPDP.PRODUCT_ID"
			+ " left outer join SIZEDEFINITION SZ on SZ.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID"
			+ " left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID";
	/**
	 * In every page query these six columns follow ID and TIMESTAMP, so readUnique starts at 3 and
	 * the query's own columns start at 9. In PLPDP_JOIN, product and distribution point reach
	 * department and customer through inner joins, while size and finishing method are outer
	 * joins.
	 */
	private static final String UNIQUE_COLUMNS = "C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, P.CODE, SZ.CODE, FM.CODE";
	/**
	 * Its six placeholders take, in this order, the values that uniqueValues puts first.
	 */
	private static final String UNIQUE_WHERE = " where C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DIP.DISTRIBUTIONPOINTNUMBER = ? and P.CODE = ?"
			+ " and SZ.CODE = ? and FM.CODE = ?";
	/** The standard delivery line (alias SDL) with its product list, delivery scheme and season. */
	private static final String SDL_JOIN = " join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
			+ PLPDP_JOIN + " left outer join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID left outer join SEASON S on S.SEASON_ID = SDL.SEASON_ID";
	/**
	 * Nine columns: the six unique ones, then delivery scheme code, DATEACTIVE and season code.
	 * These last three come from the DS and S aliases of SDL_JOIN.
	 */
	private static final String SDL_INFO_COLUMNS = UNIQUE_COLUMNS + ", DS.CODE, SDL.DATEACTIVE, S.CODE";

	/** The values of UNIQUE_WHERE, then the others. */
	private static Object[] uniqueValues(UniqueProductListPerDistributionPointTypeDTO unique, Object... others) {
		// The order must match UNIQUE_WHERE, and the others must follow in the order of the
		// placeholders the caller's query adds after it.
		List<Object> values = new ArrayList<>(Arrays.asList(unique.getCustomerNumber(), unique.getDepartmentNumber(), unique.getDistributionPointNumber(),
				unique.getProductCode(), unique.getSizeDefinitionCode(), unique.getFinishingMethodCode()));
		values.addAll(Arrays.asList(others));
		return values.toArray();
	}

	/** The UNIQUE_COLUMNS from the index on. */
	private static UniqueProductListPerDistributionPointTypeDTO readUnique(ResultSet rs, int index) throws SQLException {
		UniqueProductListPerDistributionPointTypeDTO unique = new UniqueProductListPerDistributionPointTypeDTO();
		unique.setCustomerNumber(rs.getLong(index++));
		unique.setDepartmentNumber(rs.getLong(index++));
		unique.setDistributionPointNumber(rs.getLong(index++));
		unique.setProductCode(rs.getString(index++));
		unique.setSizeDefinitionCode(rs.getString(index++));
		unique.setFinishingMethodCode(rs.getString(index));
		return unique;
	}

	/** The SDL_INFO_COLUMNS from the index on. */
	private static StandardDeliveryLineInfoDTO readLineInfo(ResultSet rs, int index) throws SQLException {
		StandardDeliveryLineInfoDTO info = new StandardDeliveryLineInfoDTO();
		// readUnique takes the first six of the nine columns, so the last three are at index + 6
		// to index + 8; with index 3, that is columns 9 to 11.
		info.setUniqueProductListPerDistributionPoint(readUnique(rs, index));
		info.setDeliverySchemeCode(rs.getString(index + 6));
		info.setDateActive(dateNumber(rs.getDate(index + 7)));
		info.setSeasonCode(rs.getString(index + 8));
		return info;
	}

	/** A date as the gateway's yyyyMMdd number, null for none. */
	private static Long dateNumber(java.sql.Date date) {
		// A null date stays null rather than going through ABSDateUtils.
		return date == null ? null : ABSDateUtils.fromDateToLong(date);
	}

	/** The standard deliveries of the customer's distribution points. */
	public PaginableList<CPLStandardDeliveryTypeDTO> getStandardDeliveryByCustomerNumber(long customerNumber, PaginationRequestParamDTO paginationInfo)
			throws ServerArchipelException {
		// customerNumber is the only value bound before the keyset. It is also copied into each
		// DTO rather than read from the row.
		return page("select SD.STANDARDDELIVERY_ID, SD.TIMESTAMP, D.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, SD.SEQUENCENUMBER, PD.CODE, TA.CODE"
				+ " from STANDARDDELIVERY SD join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
				+ " left outer join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = SD.PLANTDEPARTMENT_ID"
				+ " left outer join TRANSPORTARTICLE TA on TA.TRANSPORTARTICLE_ID = SD.TRANSPORTARTICLE_ID where C.CUSTOMERNUMBER = ?"
				+ keyset("SD", "STANDARDDELIVERY_ID"), paginationInfo, rs -> {
					CPLStandardDeliveryTypeDTO dto = new CPLStandardDeliveryTypeDTO();
					dto.setCustomerNumber(customerNumber);
					dto.setDepartmentNumber(rs.getLong(3));
					dto.setDistributionPointNumber(rs.getLong(4));
					dto.setSequenceNumber(rs.getInt(5));
					dto.setPlantDepartmentCode(rs.getString(6));
					dto.setTransportArticleCode(rs.getString(7));
					return dto;
				}, customerNumber);
	}

	/** The product list of the distribution point. */
	public PaginableList<ProductListPerDistributionPointTypeDTO> getProductListPerDistributionPoint(ConsumptionPointDeliveryTypeDTO consumptionPoint,
			PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		// The three consumption point numbers fill the three placeholders before the keyset. The
		// list's own columns follow the six unique ones, as columns 9 to 11.
		return page("select PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.TIMESTAMP, " + UNIQUE_COLUMNS + ", PLPDP.COUNTSEQUENCE, PLPDP.ORDERINGMETHOD, PLPDP.HOLYDAYUSAGEFACTOR"
				+ " from PRODUCTLISTPERDISTRIBPOINT PLPDP" + PLPDP_JOIN + " where C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DIP.DISTRIBUTIONPOINTNUMBER = ?"
				+ keyset("PLPDP", "PRODUCTLISTPERDISTRIBPOINT_ID"), paginationInfo, rs -> {
					ProductListPerDistributionPointTypeDTO dto = new ProductListPerDistributionPointTypeDTO();
					dto.setUniqueProductListPerDistributionPoint(readUnique(rs, 3));
					dto.setCountSequence(rs.getInt(9));
					dto.setOrderingMethod(rs.getInt(10));
					dto.setHolidayUsageFactor(rs.getInt(11));
					return dto;
				}, consumptionPoint.getCustomerNumber(), consumptionPoint.getDepartmentNumber(), consumptionPoint.getDistributionPointNumber());
	}

	/** Reads the line: SDL_INFO_COLUMNS (1-9), DATEINACTIVE, FIXEDRENTQUANTITY and its amount on the day (10-12); null when it is not stored. */
	private <T> T line(long standardDeliveryLineID, long dayNumber, RowReader<T> reader) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The subquery's placeholder comes before the where clause's, so dayNumber is bound at
			// 1 and the line ID at 2. Column 12 is NULL when the line has no amount row for that
			// day.
			stmt = Transaction.getConnection().prepareStatement("select " + SDL_INFO_COLUMNS + ", SDL.DATEINACTIVE, SDL.FIXEDRENTQUANTITY,"
					+ " (select A.AMOUNT from SDLAMOUNTPERDAY A where A.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and A.DAYNUMBER = ?)"
					+ " from STANDARDDELIVERYLINE SDL" + SDL_JOIN + " where SDL.STANDARDDELIVERYLINE_ID = ?");
			stmt.setLong(1, dayNumber);
			stmt.setLong(2, standardDeliveryLineID);
			rs = stmt.executeQuery();
			// A missing row gives null, and so does a failure if the handler returns.
			return rs.next() ? reader.read(rs) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The standard delivery line in the gateway's form. */
	public StandardDeliveryLineTypeDTO getStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) throws ServerArchipelException {
		// Day 0 is passed because this reader does not use the amount column.
		return line(standardDeliveryLine.getID(), 0, rs -> {
			StandardDeliveryLineTypeDTO dto = new StandardDeliveryLineTypeDTO();
			dto.setStandardDeliveryLine(readLineInfo(rs, 1));
			dto.setDateInactive(dateNumber(rs.getDate(10)));
			dto.setFixedRentQuantity(rs.getInt(11));
			return dto;
		});
	}

	/** The standard delivery line's amount on the day (ABS day number). */
	public StandardDeliveryLineInstructionTypeAllDTO getStandardDeliveryLineInstruction(StandardDeliveryLine standardDeliveryLine, long dayNumber)
			throws ServerArchipelException {
		return line(standardDeliveryLine.getID(), dayNumber, rs -> {
			StandardDeliveryLineInstructionTypeAllDTO dto = new StandardDeliveryLineInstructionTypeAllDTO();
			dto.setStandardDeliveryLine(readLineInfo(rs, 1));
			dto.setDayNumber(dayNumber);
			int amount = rs.getInt(12);
			// wasNull separates a missing day amount, sent as null, from a stored 0, since getInt
			// returns 0 for both.
			dto.setAmount(rs.wasNull() ? null : amount);
			return dto;
		});
	}

	/**
	 * The on-site inventory adjustments of the product list per distribution point of the request's first entry; the entry's inventory
	 * date and reference, when given, select among them.
	 */
	public PaginableList<OnSiteInventoryAdjustmentResponseDTO> getOnSiteInventoryAdjustment(PaginationRequestParamDTO paginationInfo,
			OnSiteInventoryAdjustmentRequestDTO request) throws ServerArchipelException {
		// Only the first entry is used. An empty list makes get(0) throw IndexOutOfBoundsException
		// before any query runs.
		OnSiteInventoryAdjustmentDTO first = request.getOnSiteInventoryAdjustment().get(0);
		// Each optional filter uses its value twice. When the value is null, the "is null" test is
		// true and that filter matches every row; when it is set, only rows with that inventory
		// date or reference remain. The casts give the database a type for a bare null
		// placeholder.
		return page("select OSIA.ONSITEINVENTORYADJUSTMENT_ID, OSIA.TIMESTAMP, " + UNIQUE_COLUMNS + ", OSIA.QUANTITY, OSIA.REFERENCE, OSIA.INVENTORYDATE"
				+ " from ONSITEINVENTORYADJUSTMENT OSIA join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = OSIA.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ PLPDP_JOIN + UNIQUE_WHERE + " and (cast(? as DATE) is null or OSIA.INVENTORYDATE = ?) and (cast(? as VARCHAR2(4000)) is null or OSIA.REFERENCE = ?)"
				+ keyset("OSIA", "ONSITEINVENTORYADJUSTMENT_ID"), paginationInfo, rs -> {
					OnSiteInventoryAdjustmentResponseDTO dto = new OnSiteInventoryAdjustmentResponseDTO();
					dto.setUniqueProductListPerDistributionPoint(readUnique(rs, 3));
					dto.setQuantity(rs.getLong(9));
					dto.setReference(rs.getString(10));
					dto.setInventoryDate(rs.getDate(11));
					return dto;
				}, uniqueValues(first.getUniqueProductListPerDistributionPoint(), first.getInventoryDate(), first.getInventoryDate(), first.getReference(),
						first.getReference()));
	}

	/**
	 * The rental quantity adjustments of the product list per distribution point of the request's first entry; the entry's reason code
	 * and adjustment date, when given, select among them.
	 */
	public PaginableList<RentalQtyAdjustmentResponseDTO> getRentalQtyAdjustment(PaginationRequestParamDTO paginationInfo, RentalQtyAdjustmentRequestDTO request)
			throws ServerArchipelException {
		RentalQtyAdjustmentDTO first = request.getRentalQtyAdjustment().get(0);
		// As in getOnSiteInventoryAdjustment, only the first entry selects the rows, and an empty
		// list throws first. Here the reason code pair is bound before the date pair, matching
		// this query's filter order.
		return page("select RQA.RENTALQTYADJUSTMENT_ID, RQA.TIMESTAMP, " + UNIQUE_COLUMNS + ", RC.CODE, RQA.QUANTITY, RQA.REMARK, RQA.ADJUSTMENTDATE"
				+ " from RENTALQTYADJUSTMENT RQA join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ PLPDP_JOIN + " left outer join REASONCODE RC on RC.REASONCODE_ID = RQA.REASONCODE_ID" + UNIQUE_WHERE
				+ " and (cast(? as VARCHAR2(4000)) is null or RC.CODE = ?) and (cast(? as DATE) is null or RQA.ADJUSTMENTDATE = ?)"
				+ keyset("RQA", "RENTALQTYADJUSTMENT_ID"), paginationInfo, rs -> {
					RentalQtyAdjustmentResponseDTO dto = new RentalQtyAdjustmentResponseDTO();
					dto.setUniqueProductListPerDistributionPoint(readUnique(rs, 3));
					dto.setReasonCode(rs.getString(9));
					dto.setQuantity(rs.getInt(10));
					dto.setRemark(rs.getString(11));
					dto.setAdjustmentDate(rs.getDate(12));
					return dto;
				}, uniqueValues(first.getUniqueProductListPerDistributionPoint(), first.getReasonCode(), first.getReasonCode(), first.getAdjustmentDate(),
						first.getAdjustmentDate()));
	}

	/** The temporary delivery stops of the standard delivery lines of the product list per distribution point. */
	public PaginableList<StandardDeliveryLineDeliveryStopResponseDTO> getStandardDeliveryLineDeliveryStop(PaginationRequestParamDTO paginationInfo,
			UniqueProductListPerDistributionPointTypeDTO unique) throws ServerArchipelException {
		// Columns 3 to 11 are the line's SDL_INFO_COLUMNS and 12 to 22 are the stop's own. The six
		// unique values filter on the product list before the keyset is applied.
		return page("select TDS.TEMPORARYDELIVERYSTOP_ID, TDS.TIMESTAMP, " + SDL_INFO_COLUMNS + ", TDS.STARTDATE, TDS.ENDDATE, TDS.TEMPSTOPRENTFORDATE,"
				+ " TDS.TEMPORARYSTOPSTARTWEEK, TDS.TEMPORARYSTOPENDWEEK, TDS.TEMPSTOPRENTFORWEEK, TDS.TEMPORARYSTOPSTARTYEAR, TDS.TEMPORARYSTOPENDYEAR,"
				+ " TDS.TEMPSTOPSTARTWEEKFORYEAR, TDS.TEMPSTOPENDWEEKFORYEAR, TDS.TEMPSTOPRENTFORYEARWEEK from TEMPORARYDELIVERYSTOP TDS"
				+ " join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = TDS.STANDARDDELIVERYLINE_ID" + SDL_JOIN + UNIQUE_WHERE
				+ keyset("TDS", "TEMPORARYDELIVERYSTOP_ID"), paginationInfo, rs -> {
					StandardDeliveryLineDeliveryStopResponseDTO dto = new StandardDeliveryLineDeliveryStopResponseDTO();
					dto.setStandardDeliveryLine(readLineInfo(rs, 3));
					dto.setStartDate(rs.getDate(12));
					dto.setEndDate(rs.getDate(13));
					// Each rent flag is true only for "Y"; any other value, or NULL, reads as
					// false.
					dto.setStopRentForDate("Y".equals(rs.getString(14)));
					// the weeks of the stop kinds that the stop has (0: none); the yearly stop's return week is not stored
					if (rs.getInt(15) != 0) {
						dto.setYearlyStartWeek(rs.getInt(15));
						dto.setYearlyStopWeek(rs.getInt(16));
					}
					dto.setStopRentForWeek("Y".equals(rs.getString(17)));
					if (rs.getInt(18) != 0) {
						// A non-zero start year marks a stop by year and week, and only then are
						// the four columns copied; otherwise those DTO fields stay unset.
						dto.setStartYear(rs.getInt(18));
						dto.setEndYear(rs.getInt(19));
						dto.setStartWeek(rs.getInt(20));
						dto.setEndWeek(rs.getInt(21));
					}
					dto.setStopRentForYearWeek("Y".equals(rs.getString(22)));
					return dto;
				}, uniqueValues(unique));
	}
}
