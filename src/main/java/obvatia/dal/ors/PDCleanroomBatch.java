/*
 * Persists CleanroomBatch objects in CLEANROOMBATCH and also holds many single-purpose queries and
 * updates over batches, their customer links, count content and scanned content. Whole rows are
 * read by readColumns and written by bindColumns, whose column order follows SELECT, CREATE and
 * STORE, so all of them must change together. Selects that build batch objects go through select,
 * which binds either selection criteria or positional parameters. Everything else runs through
 * DbUtils: status changes write raw status numbers per ID, and each validation counts the
 * conflicting or matching rows and turns that count into a boolean.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanroomBatch} objects (table CLEANROOMBATCH).
 * Batch status: 0 open, 1 washed, 2 dried, 3 folded, 4 out of the cleanroom, 5 completed, 8 closed.
 */
@Repository
public class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> {

	/**
	 * Column 1 is the ID and columns 2 to 8 are in the order that readColumns reads and
	 * bindColumns binds.
	 */
	private static final String SELECT = "select CLEANROOMBATCH_ID, BATCHSTATUS, INTERNALCART_ID, REPAIRBATCH, TREATMENTTYPE_ID, CLEANROOMBATCHNUMBER, SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCH";

	public PDCleanroomBatch() {
		TABLENAME = "CLEANROOMBATCH";
		TABLENAME_ID = "CLEANROOMBATCH_ID";
		LOAD = SELECT + " where CLEANROOMBATCH_ID = ?";
		// The insert lists the ID first and then the seven columns of bindColumns, so create binds
		// the ID at 1 and the rest from 2 to 8.
		CREATE = "insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, BATCHSTATUS, INTERNALCART_ID, REPAIRBATCH, TREATMENTTYPE_ID, CLEANROOMBATCHNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The seven data columns take markers 1 to 7 and the ID takes marker 8, which is the index
		// that bindColumns returns when it starts at 1.
		STORE = "update CLEANROOMBATCH set BATCHSTATUS = ?, INTERNALCART_ID = ?, REPAIRBATCH = ?, TREATMENTTYPE_ID = ?, CLEANROOMBATCHNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?";
		REMOVE = "delete from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanroomBatch obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getBatchStatus());
		// Types.NUMERIC is given so that a null cart ID can be bound as a typed SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getInternalCart()), Types.NUMERIC);
		// The flag is stored as Y or N; readColumns treats only Y as true.
		stmt.setString(idx++, obj.isRepairBatch() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(obj.getTreatmentType()), Types.NUMERIC);
		stmt.setLong(idx++, obj.getCleanRoomBatchNumber());
		stmt.setLong(idx++, sysUserID);
		// The time comes from the JVM clock, not from the database, and the object's own timestamp
		// is not set here.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanroomBatch obj) throws SQLException {
		// Starts at 2 because every caller reads the ID from column 1 to build the object.
		int idx = 2;
		obj.setBatchStatus(rs.getInt(idx++));
		long internalCartID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is what tells a missing cart apart from a cart ID
		// of 0; without the check every batch would get a cart.
		if (!rs.wasNull()) {
			obj.setInternalCart(new Cart(internalCartID));
		}
		// "Y".equals is false for NULL and for any other value, so an empty flag reads as not a
		// repair batch.
		obj.setRepairBatch("Y".equals(rs.getString(idx++)));
		long treatmentTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTreatmentType(new TreatmentType(treatmentTypeID));
		}
		obj.setCleanRoomBatchNumber(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// Column 8 is the last one, so idx is not incremented after it.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatch obj, long sysUserID) throws Exception {
		// A new ID is always taken here; any ID already on the object is overwritten.
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCH");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatch obj, long sysUserID) throws Exception {
		// For store bindColumns fills markers 1 to 7 and returns 8, the where marker for the ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A count of 0 means no row has the ID; an SQLException is thrown, so the caller learns
		// that nothing was written.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatch obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// The object is left unchanged when the row is missing.
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANROOMBATCH " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CleanroomBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are passed on only when a where clause was built, so a statement without
		// markers is never bound.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANROOMBATCH_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanroomBatch> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria markers are bound first. params then always start at marker 1, so a caller
			// passes either criteria or parameters, never both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				// setObject leaves the SQL type to the driver, based on each value's Java type.
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatch obj = new CleanroomBatch(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure, including one in readColumns, goes to ExceptionHandlerServer.handle.
			// Statement and result set are closed in finally in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private void setStatus(List<Long> batchIDs, int status) throws ServerArchipelException {
		// Each ID gets its own update, and the affected row count is not checked, so an unknown ID
		// is passed over. An empty list does nothing.
		for (Long id : batchIDs) {
			DbUtils.update("update CLEANROOMBATCH set BATCHSTATUS = ? where CLEANROOMBATCH_ID = ?", status, id);
		}
	}

	public void updateCleanroomBatchStatusToWashed(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 1);
	}

	public void updateCleanroomBatchStatusToDried(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 2);
	}

	public void updateCleanroomBatchStatusToFolded(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 3);
	}

	public void updateCleanroomBatchStatusToOutOfCleanroom(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 4);
	}

	public void updateCleanroomBatchStatusToCompleted(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 5);
	}

	/**
	 * Writes 0 whatever the current status is; the closing and completion dates are kept, unlike
	 * in updateBatchWhenReopen.
	 */
	public void updateCleanroomBatchStatusBackToOpen(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 0);
	}

	/**
	 * Writes the same value, 1, as updateCleanroomBatchStatusToWashed; the two differ only in
	 * name.
	 */
	public void updateCleanroomBatchStatusBackToWashed(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 1);
	}

	public void updateCleanroomBatchStatusBackToDried(List<Long> batchIDs) throws ServerArchipelException {
		setStatus(batchIDs, 2);
	}

	/** Marks the batch as rejected (with its status) and as a repair batch. */
	public void updateRejectedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException {
		// Writes the status held by the object and sets REJECTED; REPAIRBATCH is not touched here
		// (updateRepairBatch sets it).
		DbUtils.update("update CLEANROOMBATCH set BATCHSTATUS = ?, REJECTED = 'Y' where CLEANROOMBATCH_ID = ?", batch.getBatchStatus(), batch.getID());
	}

	/** Takes the batch off its internal cart. */
	public void clearInternalCartForCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException {
		// Only the column is cleared; an object already loaded still holds its cart.
		DbUtils.update("update CLEANROOMBATCH set INTERNALCART_ID = null where CLEANROOMBATCH_ID = ?", batch.getID());
	}

	/** Stores the status of the batch. */
	public void changeCleanroomBatchStatus(CleanroomBatch batch) throws ServerArchipelException {
		DbUtils.update("update CLEANROOMBATCH set BATCHSTATUS = ? where CLEANROOMBATCH_ID = ?", batch.getBatchStatus(), batch.getID());
	}

	/** Stamps the closing date of the batch (today). */
	public void setClosingDate(CleanroomBatch batch) throws ServerArchipelException {
		// The date comes from the JVM clock as a java.sql.Date.
		DbUtils.update("update CLEANROOMBATCH set CLOSINGDATE = ? where CLEANROOMBATCH_ID = ?", new Date(System.currentTimeMillis()), batch.getID());
	}

	/** Stamps the completion date of the batch (today). */
	public void setCompletionDate(CleanroomBatch batch) throws ServerArchipelException {
		DbUtils.update("update CLEANROOMBATCH set COMPLETIONDATE = ? where CLEANROOMBATCH_ID = ?", new Date(System.currentTimeMillis()), batch.getID());
	}

	/**
	 * Gives the first column of the first row as text, or "" when there is no row or that value is
	 * NULL.
	 */
	private static String firstString(List<Object[]> rows) {
		// When several rows match a query without order by, which one comes first is up to the
		// database.
		return rows.isEmpty() || rows.get(0)[0] == null ? "" : rows.get(0)[0].toString();
	}

	/** The customer container of the scanned item's content row in the batch (for the customer number), or "". */
	public String getCustomerContainerForOutscanFromContent(UniqueItemScanInfo uisi, long cleanroomBatchID, long customerNumber) throws ServerArchipelException {
		return firstString(DbUtils.queryRows("select CBC.CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT CBC where CBC.CLEANROOMBATCH_ID = ? and CBC.UNIQUEITEM_ID = ?"
				+ " and CBC.CUSTOMERCONTAINER is not null", cleanroomBatchID, uisi.getId()));
	}

	/** The customer container counted for the item's product in the batch for the customer number, or "". */
	public String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long cleanroomBatchID, long customerNumber) throws ServerArchipelException {
		// The joins lead from count content through the batch customer, distribution point and
		// department to the customer, so that the customer number and the item's product select
		// the container.
		return firstString(DbUtils.queryRows("select CBCC.CUSTOMERCONTAINER from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP,"
				+ " DEPARTMENT D, CUSTOMER C where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and CBCU.CLEANROOMBATCH_ID = ? and C.CUSTOMERNUMBER = ?"
				+ " and CBCC.PRODUCT_LINK_ID = ? and CBCC.CUSTOMERCONTAINER is not null", cleanroomBatchID, customerNumber, uisi.getProductID()));
	}

	/** The customer container of the item's latest content row in any batch, or "". */
	public String getCustomerContainerForOutscanFromContentFromOtherBatch(UniqueItemScanInfo uisi) throws ServerArchipelException {
		// Rows are ordered by content ID descending, so the container of the row with the highest
		// ID wins.
		return firstString(DbUtils.queryRows("select CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT where UNIQUEITEM_ID = ? and CUSTOMERCONTAINER is not null"
				+ " order by CLEANROOMBATCHCONTENT_ID desc", uisi.getId()));
	}

	/** The counted contents of the batch per customer, distribution point, route and product. */
	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException {
		List<DTOCleanroomBatchContent> result = new ArrayList<>();
		// The route is a left join and may be NULL; product, size definition and finishing method
		// are inner joins, so a count row without a match in any of them is left out.
		for (Object[] row : DbUtils.queryRows("select CBCC.QUANTITY, D.CUSTOMER_ID, CBCU.DELIVERYDATE, R.ROUTENUMBER, P.CODE, SD.CODE, FM.CODE, CBCU.DISTRIBUTIONPOINT_ID,"
				+ " CBCC.CUSTOMERCONTAINER from CLEANROOMBATCHCOUNTCONTENT CBCC join CLEANROOMBATCHCUSTOMER CBCU on CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " left join ROUTE R on R.ROUTE_ID = CBCU.DELIVERYROUTE_ID join PRODUCT P on P.PRODUCT_ID = CBCC.PRODUCT_LINK_ID"
				+ " join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CBCC.SIZEDEFINITION_LINK_ID join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CBCC.FINISHINGMETHOD_ID"
				+ " where CBCU.CLEANROOMBATCH_ID = ? order by D.CUSTOMER_ID, P.CODE", cleanroomBatchID)) {
			DTOCleanroomBatchContent dto = new DTOCleanroomBatchContent();
			// The row indices follow the select list: 0 quantity, 1 customer, 2 delivery date, 3
			// route number, 4 to 6 the codes, 7 distribution point, 8 container.
			dto.setQuantity((int) DbUtils.asLong(row[0]));
			dto.setCustomerID(DbUtils.asLong(row[1]));
			dto.setDeliveryDate(DbUtils.asDate(row[2]));
			dto.setRouteNumber((int) DbUtils.asLong(row[3]));
			dto.setProductCode((String) row[4]);
			dto.setSizeCode((String) row[5]);
			dto.setFinishingMethodCode((String) row[6]);
			// The distribution point ID goes into the consPointID field.
			dto.setConsPointID(DbUtils.asLong(row[7]));
			dto.setCustomerContainer((String) row[8]);
			result.add(dto);
		}
		return result;
	}

	/**
	 * Turns batches into DTOs, in the same order, for the control and packing lists.
	 */
	private List<DTOCleanroomBatch> dtos(List<CleanroomBatch> batches) {
		List<DTOCleanroomBatch> result = new ArrayList<>();
		for (CleanroomBatch batch : batches) {
			DTOCleanroomBatch dto = new DTOCleanroomBatch(batch.getID());
			// A batch without a cart gets -1; updateCleanroomBatch writes any ID of 0 or below
			// back as NULL.
			dto.setInternalBatchCardID(batch.getInternalCart() != null ? batch.getInternalCart().getID() : -1);
			// The batch number is shown as the batch cart text, for example 1207 becomes "1207".
			dto.setBatchCart(String.valueOf(batch.getCleanRoomBatchNumber()));
			result.add(dto);
		}
		return result;
	}

	/** The batches that the criteria select, for the cleanroom batch control. */
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException {
		return dtos(getCollection(sc));
	}

	/** The batches that the criteria select that are out of the cleanroom, for the packing. */
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException {
		List<CleanroomBatch> batches = new ArrayList<>();
		for (CleanroomBatch batch : getCollection(sc)) {
			// The status is filtered in Java after all rows that match the criteria have been
			// loaded.
			if (batch.getBatchStatus() == 4) {
				batches.add(batch);
			}
		}
		return dtos(batches);
	}

	/** The ID of another batch that the item is scanned out in, or -1. */
	public long isItemOutscanedInOtherBatch(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException {
		// max gives a single value, the highest other batch ID when the item is scanned out in
		// several.
		return DbUtils.queryLong(-1, "select max(CLEANROOMBATCH_ID) from CLEANROOMBATCHCONTENT where UNIQUEITEM_ID = ? and CLEANROOMBATCH_ID <> ? and OUTSCANNED = 'Y'",
				uniqueItemID, cleanroomBatchID);
	}

	/** Whether the scanned item is a content row of the batch. */
	public boolean validateScanInGarmentInCleanroomBatchScanned(UniqueItemScanInfo uisi, CleanroomBatch batch) throws ServerArchipelException {
		// Counts content rows of the batch with the item's ID; any count above 0 means it is in
		// the batch.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID = ?", batch.getID(), uisi.getId()) > 0;
	}

	/** Whether the item's product is counted in the batch for the distribution point (any distribution point when it is -1 or the item comes from a pool). */
	public boolean validateScanInGarmentInCleanroomBatchCounted(UniqueItemScanInfo uisi, long cleanroomBatchID, long distributionPointID, boolean fromPool)
			throws ServerArchipelException {
		// The first boolean marker switches off the distribution point filter. Example: fromPool
		// false and point 12 give false, so only point 12 counts; point -1 or fromPool true give
		// true, so any point in the batch counts.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID"
				+ " and CBCU.CLEANROOMBATCH_ID = ? and CBCC.PRODUCT_LINK_ID = ? and (? or CBCU.DISTRIBUTIONPOINT_ID = ?)", cleanroomBatchID, uisi.getProductID(),
				fromPool || distributionPointID < 0, distributionPointID) > 0;
	}

	/** Whether the scanned items of the product in the batch stay within the counted quantity plus the allowance of unexpected items. */
	public boolean validateScanInGarmentInCRBCountContent(UniqueItemScanInfo uisi, long cleanroomBatchID, long distributionPointID, int allowance)
			throws ServerArchipelException {
		// counted is the summed quantity of every count row of the product in the batch, across
		// all its customers.
		long counted = DbUtils.queryLong(0, "select sum(CBCC.QUANTITY) from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU"
				+ " where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and CBCU.CLEANROOMBATCH_ID = ? and CBCC.PRODUCT_LINK_ID = ?",
				cleanroomBatchID, uisi.getProductID());
		// scanned is every content row of the batch whose item has the product, whether or not it
		// is scanned out.
		long scanned = DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID"
				+ " and CBC.CLEANROOMBATCH_ID = ? and UI.PRODUCT_ID = ?", cleanroomBatchID, uisi.getProductID());
		// One more scan is allowed while the current total is below the limit. Example: counted 10
		// and allowance 2 accept a scan at 11 scanned and refuse one at 12.
		return scanned < counted + allowance;
	}

	public boolean validateScanInGarmentInCRBC(UniqueItemScanInfo uisi, long cleanroomBatchID, int allowance) throws ServerArchipelException {
		return validateScanInGarmentInCRBCountContent(uisi, cleanroomBatchID, -1, allowance);
	}

	/** The numbers of the open batches (status below 5) with contents for the packing note's distribution point, comma separated ("" when none). */
	public String getOpenCRBforPN(long packingNoteID) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		// Joins the packing note's distribution point to the batch customers; statuses 0 to 4
		// count as open, and distinct keeps each number once.
		for (Long number : DbUtils.queryLongs("select distinct CB.CLEANROOMBATCHNUMBER from CLEANROOMBATCH CB, CLEANROOMBATCHCUSTOMER CBCU, PACKINGNOTE PN"
				+ " where CBCU.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID and CBCU.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and PN.PACKINGNOTE_ID = ?"
				+ " and CB.BATCHSTATUS < 5 order by 1", packingNoteID)) {
			// The separator goes before every number but the first, so 12 and 15 give "12, 15".
			sb.append(sb.length() > 0 ? ", " : "").append(number);
		}
		return sb.toString();
	}

	/** The pieces (number) and weight (number2) of the batch's contents; only the clean ones when asked. */
	public DTODouble getPiecesAndWeight(long cleanroomBatchID, boolean onlyClean) throws ServerArchipelException {
		// Weights that are NULL count as 0. onlyClean adds the outscanned condition, so the pieces
		// and weight cover only items scanned out.
		List<Object[]> rows = DbUtils.queryRows("select count(*), sum(nvl(P.WEIGHT, 0)) from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI, PRODUCT P"
				+ " where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID and CBC.CLEANROOMBATCH_ID = ?"
				+ (onlyClean ? " and CBC.OUTSCANNED = 'Y'" : ""), cleanroomBatchID);
		// An aggregate without group by always returns exactly one row, even for a batch with no
		// contents, so rows.get(0) is always there.
		return new DTODouble(cleanroomBatchID, DbUtils.asLong(rows.get(0)[0]), DbUtils.asDouble(rows.get(0)[1]));
	}

	/** The customer container of the distribution point in the batch, or "". */
	public String getCustomerContainerForCleanroombatch(long cleanroomBatchID, long distributionPointID) throws ServerArchipelException {
		// Any count row of the point in the batch with a container gives the result; no order is
		// set.
		return firstString(DbUtils.queryRows("select CBCC.CUSTOMERCONTAINER from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU"
				+ " where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and CBCU.CLEANROOMBATCH_ID = ? and CBCU.DISTRIBUTIONPOINT_ID = ?"
				+ " and CBCC.CUSTOMERCONTAINER is not null", cleanroomBatchID, distributionPointID));
	}

	/** Stores the batch's cart, number, treatment type and repair flag from the DTO (its cart ID and number). */
	public void updateCleanroomBatch(DTOCleanroomBatch dto) throws ServerArchipelException {
		// Only INTERNALCART_ID is written, from the DTO's cart ID; a value of 0 or below, such as
		// the -1 from dtos, is stored as NULL.
		DbUtils.update("update CLEANROOMBATCH set INTERNALCART_ID = ? where CLEANROOMBATCH_ID = ?", dto.getInternalBatchCardID() > 0 ? dto.getInternalBatchCardID() : null,
				dto.getID());
	}

	/** Marks the batch card as printed. */
	public void updatePrintedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException {
		// Only the PRINTED flag is set; the status is left as it is.
		DbUtils.update("update CLEANROOMBATCH set PRINTED = 'Y' where CLEANROOMBATCH_ID = ?", batch.getID());
	}

	/** Whether the customer's market segment is that of the customers already in the batch (true for an empty batch). */
	public boolean validateMarketSegment(long customerID, long cleanroomBatchID) throws ServerArchipelException {
		// Counts batch customers whose market segment differs from the given customer's; nvl to -1
		// makes two missing segments equal. Example: the batch holds segment 3 and the customer
		// has 3, so the count is 0 and the result is true.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, CUSTOMER C2"
				+ " where DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID"
				+ " and C2.CUSTOMER_ID = ? and CBCU.CLEANROOMBATCH_ID = ? and nvl(C.MARKETSEGMENT_ID, -1) <> nvl(C2.MARKETSEGMENT_ID, -1)", customerID, cleanroomBatchID) == 0;
	}

	/** The own batch level of the customers in the batch (0 none, 1 customer, 2 department, 3 distribution point): the highest. */
	public int getOwnBatchLevelForCleanroomBatchID(long cleanroomBatchID) throws ServerArchipelException {
		// The highest level over all customers linked to the batch is returned, so one customer
		// with level 3 makes the whole batch level 3.
		return (int) DbUtils.queryLong(0, "select max(C.OWNBATCHLEVEL) from CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C"
				+ " where DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID"
				+ " and CBCU.CLEANROOMBATCH_ID = ?", cleanroomBatchID);
	}

	/** Whether other customers than the given one are in the batch. */
	public boolean areOtherCustomersLinkedToCleanroom(long cleanroomBatchID, long customerID) throws ServerArchipelException {
		// Works at customer level through department, so two distribution points of the same
		// customer are not other customers.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and CBCU.CLEANROOMBATCH_ID = ? and D.CUSTOMER_ID <> ?", cleanroomBatchID, customerID) > 0;
	}

	/** Whether the batch holds only the customer (level 1), department (level 2) or distribution point (level 3) given, or is empty. */
	public boolean validateOwnBatchLevelCustomer(int ownBatchLevel, long customerID, long departmentID, long distributionPointID, long cleanroomBatchID)
			throws ServerArchipelException {
		// Level 3 compares distribution points and level 2 departments; any other level, including
		// 0 and 1, compares customers.
		String column = ownBatchLevel == 3 ? "DP.DISTRIBUTIONPOINT_ID" : (ownBatchLevel == 2 ? "D.DEPARTMENT_ID" : "D.CUSTOMER_ID");
		long value = ownBatchLevel == 3 ? distributionPointID : (ownBatchLevel == 2 ? departmentID : customerID);
		// The column text comes only from the three fixed names above. The check is true when no
		// linked row differs. Example: level 2 with department 7 counts links whose department is
		// not 7.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and CBCU.CLEANROOMBATCH_ID = ? and " + column + " <> ?", cleanroomBatchID, value) == 0;
	}

	/** Whether the washing process is the main washing process (or no main process is set). */
	public boolean validateWashingProcess(String washingProcessCode, String mainWashingProcessCode) throws ServerArchipelException {
		// Runs no query. A null or empty main code accepts any process; otherwise the codes must
		// be equal, and a null washingProcessCode is refused.
		return mainWashingProcessCode == null || mainWashingProcessCode.isEmpty() || mainWashingProcessCode.equals(washingProcessCode);
	}

	/** Sets whether the batch is a repair batch. */
	public void updateRepairBatch(long cleanroomBatchID, boolean repair) throws ServerArchipelException {
		// Stored as Y or N, matching what readColumns reads.
		DbUtils.update("update CLEANROOMBATCH set REPAIRBATCH = ? where CLEANROOMBATCH_ID = ?", repair ? "Y" : "N", cleanroomBatchID);
	}

	/** Whether all items of the batch have the washing process. */
	public boolean validateWashingProcessForBatchItems(long cleanroomBatchID, long washingProcessID) throws ServerArchipelException {
		// Items without a washing process become -1 through nvl and count as different unless
		// washingProcessID is -1. An empty batch gives true.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID and CBC.CLEANROOMBATCH_ID = ?"
				+ " and nvl(UI.WASHINGPROCESS_ID, -1) <> ?", cleanroomBatchID, washingProcessID) == 0;
	}

	/** Reopens the batch: status open, no closing nor completion date. */
	public void updateBatchWhenReopen(long cleanroomBatchID) throws ServerArchipelException {
		// Sets status 0 and clears both dates in one update.
		DbUtils.update("update CLEANROOMBATCH set BATCHSTATUS = 0, CLOSINGDATE = null, COMPLETIONDATE = null where CLEANROOMBATCH_ID = ?", cleanroomBatchID);
	}

	/** Whether items of the batch have a sterilization date. */
	public boolean existItemsInBatchWithSterilizationDate(long cleanroomBatchID) throws ServerArchipelException {
		// Any single content row with a sterilization date makes this true.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and STERILIZATIONDATE is not null", cleanroomBatchID) > 0;
	}

	/** The latest soil count date of the delivery point's soil counts for the internal company business unit, or null. */
	public Date getMaxSoilCountDateForCleanRoomBatch(long internalCompanyBusinessUnitID, long deliveryPointID) throws ServerArchipelException {
		// The markers are bound in text order, delivery point first, although the method takes the
		// business unit first.
		List<Object[]> rows = DbUtils.queryRows("select max(SC.COUNTDATE) from SOILCOUNT SC where SC.DELIVERYPOINT_ID = ? and SC.INTERNALBUSINESSUNIT_ID = ?",
				deliveryPointID, internalCompanyBusinessUnitID);
		// max always yields one row; when no soil count matches, its value is NULL.
		return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
	}

	/** The batches of the status that hold the item with the primary ID. */
	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchStatus, String primaryID) throws ServerArchipelException {
		// select gets null criteria, so batchStatus binds marker 1 and primaryID marker 2, in text
		// order.
		return select(SELECT + " where BATCHSTATUS = ? and CLEANROOMBATCH_ID in (select CBC.CLEANROOMBATCH_ID from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI"
				+ " where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID and UI.PRIMARYID = ?)", null, batchStatus, primaryID);
	}

	/** Whether items whose column (WEARER_ID, DISTRIBUTIONPOINT_ID ...) has one of the IDs are in an open batch. */
	public boolean isWearerInventoryInBatch(String searchColumn, long[] searchIDs) throws ServerArchipelException {
		// The column name is put into the SQL text itself, so only names made of capital letters
		// and underscores pass. Any other name, or no IDs, gives false without a query.
		if (searchIDs == null || searchIDs.length == 0 || !searchColumn.matches("[A-Z_]+")) {
			return false;
		}
		// The longs are boxed one by one because a long[] passed as the varargs would count as a
		// single parameter.
		Object[] params = new Object[searchIDs.length];
		for (int i = 0; i < searchIDs.length; i++) {
			params[i] = searchIDs[i];
		}
		// There is one marker per ID in the in list. Batches with status below 5 count as open.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI, CLEANROOMBATCH CB where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID"
				+ " and CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID and CB.BATCHSTATUS < 5 and UI." + searchColumn + " in (" + addMarksInSQLStatement(searchIDs.length) + ")",
				params) > 0;
	}

	/** Stores the wash cycle number of the batch. */
	public void storeWashCycleNumber(long cleanroomBatchID, String washCycleNumber) throws ServerArchipelException {
		// The number is stored as text, exactly as given.
		DbUtils.update("update CLEANROOMBATCH set WASHCYCLENUMBER = ? where CLEANROOMBATCH_ID = ?", washCycleNumber, cleanroomBatchID);
	}
}
