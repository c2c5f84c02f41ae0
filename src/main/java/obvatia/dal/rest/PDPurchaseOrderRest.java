/*
 * Reads purchase order headers and lines as keyset-paginated pages for REST callers, and runs the
 * row updates that confirm a purchase order and carry its confirmed date to open work order lines
 * and work orders. The two list methods build SQL, bind parameters in the same order as the
 * placeholders, read at most nrRecords rows, then probe one more row to decide whether to return a
 * cursor of the last id and timestamp. Every method takes its connection from Transaction and the
 * user, language, user group and locale from the current server session. The max date from
 * ABSDateUtils stands for "no date" throughout. Confirmation relies on call order: the work order
 * line lookup and update match purchase order lines whose CONFIRMEDDATE still equals that max
 * date, so they must run before updatePurchaseOrderLinesForConfirmation overwrites it.
 */
package obvatia.dal.rest;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderLineDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderRequestDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPurchaseOrderRest implements IPersistenceDelegateBasic {

	/**
	 * Turns system user IDs into names and status type and code pairs into status IDs for the
	 * session locale.
	 */
	private AppServerCache appServerCache;

	/**
	 * Returns one page of headers ordered by timestamp and ID, limited to business units of the
	 * user's group and to the optional filters in the request; the next-page cursor is the ID of
	 * the last row read, or 0 when no further row exists.
	 */
	public PaginableList<PurchaseOrderDTO> getPurchaseOrdersList(
			PaginationRequestParamDTO paginationInfo,
			PurchaseOrderRequestDTO request) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PurchaseOrderDTO> purchaseOrderDTOs = new ArrayList<>();
		// Both hold the values of the last row read, so after the loop they describe the page's
		// final row and become the cursor.
		long id = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		// The SQL text and bindDataIntoStatement test the same request fields in the same order,
		// so their placeholder counts stay equal.
		String sqlStatement = getSqlStatementForPurchaseOrdersList(request);
		try {
			stmt = con.prepareStatement(sqlStatement);
			bindDataIntoStatement(paginationInfo, request, stmt);
			rs = stmt.executeQuery();
			// The size test comes first so that, once the page is full, rs.next() is not called
			// and the extra row is left for the hasNextPage probe; with nrRecords 20 the query
			// fetches 21 rows, 20 are read here and the 21st is found below.
			while (purchaseOrderDTOs.size() < paginationInfo.getNrRecords()
					&& rs.next()) {
				// Columns are read by position and must follow the select list: 1 ID, 2 timestamp,
				// 3 to 7 business unit, order and supplier data, 8 stockroom ID, 9 to 11 stockroom
				// and buyer, 12 to 14 stockroom address, 15 to 17 plant address, 18 onward dates,
				// status and remaining fields up to 33.
				int index = 1;
				id = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime()
						.toString();
				PurchaseOrderDTO purchaseOrderDTO = new PurchaseOrderDTO();
				purchaseOrderDTO.setBusinessUnitCode(rs.getString(index++));
				purchaseOrderDTO.setPurchaseOrderNumber(rs.getLong(index++));
				// The select list supplies the literal 1 in this column, so every DTO gets
				// priority 1.
				purchaseOrderDTO.setOrderPriority(rs.getLong(index++));
				purchaseOrderDTO.setSupplierNumber(rs.getLong(index++));
				purchaseOrderDTO.setSupplierName(rs.getString(index++));

				// A null stockroom ID reads as 0 through JDBC getLong, which takes the plant
				// address branch.
				long stockRoomID = rs.getLong(index++);
				// Both branches leave index at 18, the order date: here 9 to 14 are read and 3
				// plant address columns skipped; in the else branch 6 stockroom columns are
				// skipped and 15 to 17 are read.
				if (stockRoomID > 0) {
					purchaseOrderDTO.setStockroomCode(rs.getString(index++));
					purchaseOrderDTO
							.setStockroomDescription(rs.getString(index++));
					purchaseOrderDTO.setBuyerCode(rs.getString(index++));
					purchaseOrderDTO.setDeliveryStreet(rs.getString(index++));
					purchaseOrderDTO.setDeliveryCity(rs.getString(index++));
					purchaseOrderDTO.setDeliveryZipcode(rs.getString(index++));
					index += 3;
				} else {
					index += 6;
					purchaseOrderDTO.setDeliveryStreet(rs.getString(index++));
					purchaseOrderDTO.setDeliveryCity(rs.getString(index++));
					purchaseOrderDTO.setDeliveryZipcode(rs.getString(index++));
				}

				purchaseOrderDTO.setOrderDate(ABSDateUtils
						.fromLocalDateToLong(rs.getDate(index++)
								.toLocalDate()));

				purchaseOrderDTO
						.setRequestedDate(ABSDateUtils.fromLocalDateToLong(rs
								.getDate(index++).toLocalDate()));

				purchaseOrderDTO.setStatusCode(rs.getString(index++));
				purchaseOrderDTO.setStatusDescription(rs.getString(index++));

				// A date counts as set only if it is not null and differs from the max date; when
				// it is not set, the matching user column is skipped so index stays aligned.
				Date date = rs.getDate(index++);
				// wasNull reports on the getDate call just made, so it must be checked before the
				// user ID column is read.
				if (!rs.wasNull()
						&& ABSDateUtils.compareSQLDates(
								ABSDateUtils.getABSMaxDate(), date) != 0) {
					purchaseOrderDTO.setApprovalDate(ABSDateUtils
							.fromLocalDateToLong(date.toLocalDate()));

					purchaseOrderDTO.setApprovalUserName(appServerCache
							.getSysUserName(rs.getLong(index++)));
				} else {
					index++;
				}
				date = rs.getDate(index++);
				if (!rs.wasNull()
						&& ABSDateUtils.compareSQLDates(
								ABSDateUtils.getABSMaxDate(), date) != 0) {
					purchaseOrderDTO.setConfirmedDate(ABSDateUtils
							.fromLocalDateToLong(date.toLocalDate()));

					purchaseOrderDTO.setConfirmedUserName(appServerCache
							.getSysUserName(rs.getLong(index++)));
				} else {
					index++;
				}
				date = rs.getDate(index++);
				if (!rs.wasNull()
						&& ABSDateUtils.compareSQLDates(
								ABSDateUtils.getABSMaxDate(), date) != 0) {
					purchaseOrderDTO.setCancelledDate(ABSDateUtils
							.fromLocalDateToLong(date.toLocalDate()));

					purchaseOrderDTO.setCancelledUserName(appServerCache
							.getSysUserName(rs.getLong(index++)));
				} else {
					index++;
				}
				// Receiving dates have no user column, so index needs no correction in their else
				// case.
				date = rs.getDate(index++);
				if (!rs.wasNull()
						&& ABSDateUtils.compareSQLDates(
								ABSDateUtils.getABSMaxDate(), date) != 0) {
					purchaseOrderDTO.setFirstReceivingDate(ABSDateUtils
							.fromLocalDateToLong(date.toLocalDate()));
				}
				date = rs.getDate(index++);
				if (!rs.wasNull()
						&& ABSDateUtils.compareSQLDates(
								ABSDateUtils.getABSMaxDate(), date) != 0) {
					purchaseOrderDTO.setLastReceivingDate(ABSDateUtils
							.fromLocalDateToLong(date.toLocalDate()));
				}

				purchaseOrderDTO.setOrigin(rs.getInt(index++));
				purchaseOrderDTO.setPurchaseOrderType(rs.getInt(index++));
				purchaseOrderDTO.setRemark(rs.getString(index++));
				// Column 33 is the last one, so index is not advanced.
				purchaseOrderDTO.setCurrencyCode(rs.getString(index));

				purchaseOrderDTOs.add(purchaseOrderDTO);
			}
			// True only when the query returned the extra row requested through the nrRecords + 1
			// limit.
			hasNextPage = rs.next();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The timestamp is returned even when the ID cursor is 0 because there is no next page.
		return new PaginableList<>(purchaseOrderDTOs, hasNextPage ? id : 0,
				timestamp);
	}

	/**
	 * Fills placeholders in text order: min date for the NVL in the select list, language ID for
	 * the status description subselect, last timestamp twice and the cursor ID for the keyset
	 * condition, user group ID, then each optional filter, then the row limit.
	 */
	private static void bindDataIntoStatement(
			PaginationRequestParamDTO paginationInfo,
			PurchaseOrderRequestDTO request, PreparedStatement stmt)
			throws SQLException {
		int index = 1;
		stmt.setDate(index++, ABSDateUtils.getABSMinDate());
		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
		stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
		stmt.setLong(index++, paginationInfo.getCursor());
		stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup()
				.getID());
		if (request.getPurchaseOrderNumber() != null) {
			stmt.setLong(index++, request.getPurchaseOrderNumber());
		}
		// The approval filter takes two values: the requested date as the exclusive lower bound
		// and the max date as the exclusive upper bound, which also excludes rows whose approval
		// date is the max-date "no date" value.
		if (request.getApprovalDate() != null) {
			stmt.setDate(index++,
					ABSDateUtils.fromLongToDate(request.getApprovalDate()));
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
		}
		if (request.getBusinessUnitCode() != null) {
			stmt.setString(index++, request.getBusinessUnitCode());
		}
		if (request.getSupplierNumber() != null) {
			stmt.setLong(index++, request.getSupplierNumber());
		}
		// One row beyond the page size is fetched so the caller can tell whether another page
		// follows.
		stmt.setInt(index, paginationInfo.getNrRecords() + 1);
	}

	/**
	 * Left joins keep a header even when its business unit, supplier, stockroom, address, plant or
	 * status is missing; those columns then read as null.
	 */
	private static String getSqlStatementForPurchaseOrdersList(
			PurchaseOrderRequestDTO request) {
		StringBuilder sql = new StringBuilder(
				"""
						select POH.PURCHASEORDERHEADER_ID,
						       GREATEST(NVL(POH.TIMESTAMP, ?), POH.TIMESTAMP),
						       BU.CODE,
						       POH.PURCHASEORDERNUMBER,
						       1,
						       S.SUPPLIERNUMBER,
						       S.NAME,
						       SR.STOCKROOM_ID,
						       SR.CODE,
						       SR.NAME,
						       (select SRS.BUYERCODE
						          from STOCKROOMSUPPLIER SRS
						         where SRS.STOCKROOM_ID = SR.STOCKROOM_ID
						           and SRS.SUPPLIER_ID = S.SUPPLIER_ID),
						       A.STREET,
						       A.CITY,
						       A.ZIPCODE,
						       A2.STREET,
						       A2.CITY,
						       A2.ZIPCODE,
						       POH.ORDERDATE,
						       POH.REQUESTEDDATE,
						       ST.CODE,
						       %s STATUS_DESC,
						       POH.APPROVALDATE,
						       POH.APPROVALUSER_ID,
						       POH.CONFIRMEDDATE,
						       POH.CONFIRMEDUSER_ID,
						       POH.CANCELDATE,
						       POH.CANCELUSER_ID,
						       POH.FIRSTRECEIVINGDATE,
						       POH.LASTRECEIVINGDATE,
						       POH.ORIGIN,
						       POH.PURCHASEORDERTYPE,
						       POH.REMARK,
						       (select C.CODE from CURRENCY C where C.CURRENCY_ID = POH.CURRENCY_ID)
						  from PURCHASEORDERHEADER POH
						  left join BUSINESSUNIT BU
						    on POH.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID
						  left join SUPPLIER S
						    on POH.SUPPLIER_ID = S.SUPPLIER_ID
						  left join STOCKROOM SR
						    on POH.STOCKROOM_ID = SR.STOCKROOM_ID
						  left join ADDRESS A
						    on SR.DELIVERYADDRESS_ID = A.ADDRESS_ID
						  left join PLANT P
						    on BU.PLANT_ID = P.PLANT_ID
						  left join ADDRESS A2
						    on P.ADDRESS_ID = A2.ADDRESS_ID
						  left join STATUS ST
						    on POH.STATUS_ID = ST.STATUS_ID
						 where (POH.TIMESTAMP > ? or
						       (POH.TIMESTAMP = ? and POH.PURCHASEORDERHEADER_ID > ?))
						   and POH.BUSINESSUNIT_ID in
						       (select BUUG.BUSINESSUNIT_ID
						          from BUSINESSUNITSPERUSERGROUP BUUG
						         where BUUG.USERGROUP_ID = ?)
						"""
						.formatted(
								PersistenceDelegate.getCFsDescriptionSubSelect(
										"ST.STATUS_ID",
										"STATUS")));

		// Each optional condition is appended only when its request field is non-null, in the same
		// order the binding code uses.
		if (request.getPurchaseOrderNumber() != null) {
			sql.append("   and POH.PURCHASEORDERNUMBER = ?\n");
		}

		if (request.getApprovalDate() != null) {
			sql.append("   and POH.APPROVALDATE > ? and POH.APPROVALDATE < ?\n");
		}

		if (request.getBusinessUnitCode() != null) {
			sql.append("   and BU.CODE = ?\n");
		}

		if (request.getSupplierNumber() != null) {
			sql.append("   and S.SUPPLIERNUMBER = ?\n");
		}

		// The sort keys match the keyset condition: a row comes after cursor timestamp T and ID 57
		// when its timestamp is later than T, or equal to T with an ID above 57.
		sql.append(" order by POH.TIMESTAMP, POH.PURCHASEORDERHEADER_ID\n fetch next ? rows only\n");

		return sql.toString();
	}

	/**
	 * Returns one page of lines for the purchase order given by number and business unit code,
	 * using the same keyset pagination and extra-row probe as getPurchaseOrdersList.
	 */
	public PaginableList<PurchaseOrderLineDTO> getPurchaseOrderLinesList(
			PaginationRequestParamDTO paginationInfo, Long purchaseOrderNumber,
			String businessUnitCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PurchaseOrderLineDTO> purchaseOrderLineDTOs = new ArrayList<>();
		long id = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		// Plain comma joins exclude lines whose header, product or size definition has no matching
		// row, unlike the left joins of the header query.
		String sqlStatement = """
				       select POL.PURCHASEORDERLINE_ID,
				       GREATEST(NVL(POL.TIMESTAMP, ?), POL.TIMESTAMP),
				       P.CODE,
				       %s PRODUCT_DESC,
				       POL.SUPPLIERPRODUCTCODE,
				       SD.CODE,
				       %s SIZE_DESC,
				       POL.SUPPLIERSIZECODE,
				       POL.QUANTITYORDERED,
				       POL.QUANTITYRECEIVED,
				       POL.QUANTITYCANCELLED,
				       POL.QUANTITYCONFIRMED,
				       POL.PURCHASEPRICE,
				       POL.UNIQUEITEM,
				       POL.REMARK
				  from PURCHASEORDERLINE   POL,
				       PURCHASEORDERHEADER POH,
				       PRODUCT             P,
				       SIZEDEFINITION      SD,
				       BUSINESSUNIT        BU
				 where (POL.TIMESTAMP > ? or
				       (POL.TIMESTAMP = ? and POL.PURCHASEORDERLINE_ID > ?))
				   and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID
				   and POL.PRODUCT_LINK_ID = P.PRODUCT_ID
				   and POL.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID
				   and POH.BUSINESSUNIT_ID in
				       (select BUUG.BUSINESSUNIT_ID
				          from BUSINESSUNITSPERUSERGROUP BUUG
				         where BUUG.USERGROUP_ID = ?)
				   and POH.PURCHASEORDERNUMBER = ?
				   and POH.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID
				   and BU.CODE = ?
				 order by POL.TIMESTAMP, POL.PURCHASEORDERLINE_ID
				 fetch next ? ROWS only
				"""
				.formatted(
						PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT"),
						PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID",
								"SIZEDEFINITION"));
		try {
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// The language ID is bound twice, once for the product description subselect and once
			// for the size description subselect.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			stmt.setLong(index++, getSession().getSysUserProfile()
					.getUserGroup().getID());
			stmt.setLong(index++, purchaseOrderNumber);
			stmt.setString(index++, businessUnitCode);
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (purchaseOrderLineDTOs.size() < paginationInfo.getNrRecords()
					&& rs.next()) {
				index = 1;
				id = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime()
						.toString();
				PurchaseOrderLineDTO purchaseOrderLineDTO = new PurchaseOrderLineDTO();
				purchaseOrderLineDTO.setProductCode(rs.getString(index++));
				purchaseOrderLineDTO
						.setProductDescription(rs.getString(index++));
				purchaseOrderLineDTO.setSupplierProductCode(rs
						.getString(index++));
				purchaseOrderLineDTO.setSizeCode(rs.getString(index++));
				purchaseOrderLineDTO.setSizeDescription(rs.getString(index++));
				purchaseOrderLineDTO
						.setSupplierSizeCode(rs.getString(index++));
				purchaseOrderLineDTO.setQuantityOrdered(rs.getInt(index++));
				purchaseOrderLineDTO.setQuantityReceived(rs.getInt(index++));
				purchaseOrderLineDTO.setQuantityCancelled(rs.getInt(index++));
				purchaseOrderLineDTO.setQuantityConfirmed(rs.getInt(index++));
				purchaseOrderLineDTO.setPurchasePrice(rs.getFloat(index++));
				// Only the exact string "Y" maps to true; null or any other value gives false.
				purchaseOrderLineDTO.setUniqueItem("Y"
						.equals(rs.getString(index++)));
				purchaseOrderLineDTO.setRemark(rs.getString(index));
				purchaseOrderLineDTOs.add(purchaseOrderLineDTO);
			}
			hasNextPage = rs.next();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<>(purchaseOrderLineDTOs,
				hasNextPage ? id : 0, timestamp);
	}


	/**
	 * Looks up a header by order number and business unit ID and returns its ID and status; it
	 * returns null when no row matches, and only the first row is used if several match.
	 */
	public PurchaseOrderHeader getPurchaseOrderByNumberAndBusinessUnit(long purchaseOrderNumber,
			long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select T.PURCHASEORDERHEADER_ID, S.STATUS_ID, S.STATUSTYPE, S.CODE\r\n"
					+ "  from PURCHASEORDERHEADER T, STATUS S\r\n"
					+ " where T.PURCHASEORDERNUMBER = ?\r\n"
					+ "   and T.BUSINESSUNIT_ID = ?\r\n"
					+ "   and T.STATUS_ID = S.STATUS_ID\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, purchaseOrderNumber);
			stmt.setLong(index, businessUnitID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			index = 1;
			PurchaseOrderHeader purchaseOrderHeader = new PurchaseOrderHeader();
			purchaseOrderHeader.setID(rs.getLong(index++));
			purchaseOrderHeader.setStatus(new Status(rs.getLong(index++)));
			purchaseOrderHeader.getStatus().setStatusType(rs.getString(index++));
			purchaseOrderHeader.getStatus().setCode(rs.getString(index));
			return purchaseOrderHeader;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	/**
	 * Returns the distinct work orders that still have open quantity on lines tied to this order's
	 * purchase order lines whose CONFIRMEDDATE equals the max date; a line ordering 10 with 6
	 * filled and 4 cancelled is not open, since 10 > 10 is false.
	 */
	public List<Long> getWorkOrdersIDForPurchaseOrder(long purchaseOrderHeaderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<Long> workOrderIDs = new ArrayList<Long>();
		try {
			sqlStatement = "select distinct WOL.WORKORDER_ID\r\n"
					+ "  from WORKORDERLINE WOL\r\n"
					+ " where WOL.PURCHASEORDERLINE_ID in\r\n"
					+ "       (select POL.PURCHASEORDERLINE_ID\r\n"
					+ "          from PURCHASEORDERLINE POL\r\n"
					+ "         where POL.PURCHASEORDERHEADER_ID = ?\r\n"
					+ "           and POL.CONFIRMEDDATE = ?)\r\n"
					+ "   and WOL.QUANTITYORDERED > WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderHeaderID);
			stmt.setDate(idx, ABSDateUtils.getABSMaxDate());
			rs = stmt.executeQuery();
			while (rs.next()) {
				workOrderIDs.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return workOrderIDs;
	}


	/**
	 * Sets the given date as the expected date on the same open work order lines that
	 * getWorkOrdersIDForPurchaseOrder selects, stamping the current user and time.
	 */
	public void updateWorkOrderLinesForPurchaseOrderConfirmation(long purchaseOrderHeaderID, Date confirmedDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();

		try {
			String sqlStatement = "update WORKORDERLINE WOL\r\n"
					+ "   set WOL.EXPECTEDDATE = ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ?\r\n"
					+ " where WOL.PURCHASEORDERLINE_ID in\r\n"
					+ "       (select POL.PURCHASEORDERLINE_ID\r\n"
					+ "          from PURCHASEORDERLINE POL\r\n"
					+ "         where POL.PURCHASEORDERHEADER_ID = ?\r\n"
					+ "           and POL.CONFIRMEDDATE = ?)\r\n"
					+ "   and WOL.QUANTITYORDERED > WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, confirmedDate);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, purchaseOrderHeaderID);
			stmt.setDate(index, ABSDateUtils.getABSMaxDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);

		}
	}


	/**
	 * Sets each listed work order's expected completion date to the latest expected date of its
	 * lines, ignoring lines still at the max date, and skips work orders whose status is WO 30 or
	 * WO 40.
	 */
	public void updateWorkOrdersForPurchaseOrderConfirmation(List<Long> workOrderIDs)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();

		try {
			// The ID condition is built as literal text and adds no placeholders, as the binding
			// order below shows. If every line of a work order has the max date, max returns null
			// and the completion date becomes null.
			String sqlStatement = "update WORKORDER WO\r\n" +
					"   set WO.EXPECTEDCOMPLETEDATE =\r\n" +
					"       (select max(WOL.EXPECTEDDATE)\r\n" +
					"          from WORKORDERLINE WOL\r\n" +
					"         where WOL.EXPECTEDDATE <> ?\r\n" +
					"           and WOL.WORKORDER_ID = WO.WORKORDER_ID),\r\n" +
					"       WO.SYSTEMUSER_ID        = ?,\r\n" +
					"       WO.TIMESTAMP            = ?\r\n" +
					" where " + PersistenceDelegate.prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", workOrderIDs, workOrderIDs.size()) +
					"   and WO.STATUS_ID not in (?, ?)\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
			stmt.setLong(index, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);

		}
	}


	/**
	 * Confirms the order's lines whose CONFIRMEDDATE still equals the max date; the confirmed
	 * quantity becomes ordered minus cancelled, so 12 ordered with 2 cancelled gives 10. Lines
	 * already holding a real date keep their values.
	 */
	public void updatePurchaseOrderLinesForConfirmation(long purchaseOrderHeaderID, Date confirmedDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		// One timestamp is taken before the update so every line changed by this statement gets
		// the same value.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

		try {
			String sqlStatement = "update PURCHASEORDERLINE POL\r\n"
					+ "   set POL.CONFIRMEDDATE       = ?,\r\n"
					+ "       POL.QUANTITYCONFIRMED   = POL.QUANTITYORDERED - POL.QUANTITYCANCELLED,\r\n"
					+ "       POL.CONFIRMATIONUSER_ID = ?,\r\n"
					+ "       POL.SYSTEMUSER_ID       = ?,\r\n" + "       POL.TIMESTAMP           = ?\r\n"
					+ " where POL.PURCHASEORDERHEADER_ID = ?\r\n" + "   and POL.CONFIRMEDDATE = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, confirmedDate);
			stmt.setLong(index++, sysUserID);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, purchaseOrderHeaderID);
			stmt.setDate(index, ABSDateUtils.getABSMaxDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Moves the header to PO status 25 for the session locale, records the confirmed date and
	 * user, and updates the remark only when one is given.
	 */
	public void updatePurchaseOrderHeaderForConfirmation(long purchaseOrderHeaderID, Date confirmedDate, String remark)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			long statusConfirmedID = appServerCache.getStatusID("PO", "25", getSession().getLocale());
			String sqlStatement = "update PURCHASEORDERHEADER POH\r\n" + "   set POH.STATUS_ID        = ?,\r\n"
					+ "       POH.CONFIRMEDDATE    = ?,\r\n" + "       POH.CONFIRMEDUSER_ID = ?,\r\n"
					+ (!ABSStringUtils.isEmpty(remark) ? "       POH.REMARK           = ?,\r\n" : "")
					+ "       POH.SYSTEMUSER_ID    = ?,\r\n" + "       POH.TIMESTAMP        = ?\r\n"
					+ " where POH.PURCHASEORDERHEADER_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, statusConfirmedID);
			stmt.setDate(index++, confirmedDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			if (!ABSStringUtils.isEmpty(remark))
				// The remark is only set if one is provided, so the existing
				// remark is not erased when confirming
				stmt.setString(index++, remark);
			// The system user lands at placeholder 4 without a remark and 5 with one, because
			// index advances only when the remark is bound.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, purchaseOrderHeaderID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);

		}
	}

	/**
	 * Current server session, source of the language, user profile, user group and locale used for
	 * binding and status lookups.
	 */
	private static Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}
}
