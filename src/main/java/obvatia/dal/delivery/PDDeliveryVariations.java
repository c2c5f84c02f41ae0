/*
 * Maps DELIVERYVARIATIONS rows to DeliveryVariations objects for the generic PersistenceDelegate,
 * and adds the queries and bulk updates run on them. Each row holds an amount for a product, size
 * and finishing method at a distribution point on a delivery date. create, store and loadInfo fill
 * statements passed in and share bindColumns and readColumns, so the 31 columns must keep one
 * order in SELECT, CREATE, STORE and both helpers. List queries go through the private select on
 * the current Transaction's connection; counts, sums, ID lookups and updates go straight through
 * DbUtils. Most filters reach the customer through DISTRIBUTIONPOINT and DEPARTMENT, and PROCESSED
 * = 'N' selects the variations not yet processed.
 */
package obvatia.dal.delivery;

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
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link DeliveryVariations} objects (table DELIVERYVARIATIONS).
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

	/**
	 * Column 1 is the ID. The other 30 columns are read by readColumns from column 2 and bound by
	 * bindColumns in this same order.
	 */
	private static final String SELECT = "select DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, ENDDATE, CHARGESTARTDATE, AMOUNT, FIXEDAMOUNT, ORIGIN, REFERENCE, PROCESSED, UPDATERENTQTY, ADDTOEXISTINGPN, SOILCOUNTSUBTYPE, REASONCODE_ID, ADJUSTMENTREASON_ID, CAUSENOTE_ID, PACKINGNOTE_ID, PLANTDEPARTMENT_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PRODUCTCONVERSIONCPL_ID, DELIVERYSCHEME_ID, NORMSTOCKLEVEL, STOCKCOUNTQTY, STOCKCOUNTDATE, WEBORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYVARIATIONS";

	public PDDeliveryVariations() {
		TABLENAME = "DELIVERYVARIATIONS";
		TABLENAME_ID = "DELIVERYVARIATIONS_ID";
		LOAD = SELECT + " where DELIVERYVARIATIONS_ID = ?";
		// There are 31 markers: the ID plus the 30 values that bindColumns binds.
		CREATE = "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, ENDDATE, CHARGESTARTDATE, AMOUNT, FIXEDAMOUNT, ORIGIN, REFERENCE, PROCESSED, UPDATERENTQTY, ADDTOEXISTINGPN, SOILCOUNTSUBTYPE, REASONCODE_ID, ADJUSTMENTREASON_ID, CAUSENOTE_ID, PACKINGNOTE_ID, PLANTDEPARTMENT_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PRODUCTCONVERSIONCPL_ID, DELIVERYSCHEME_ID, NORMSTOCKLEVEL, STOCKCOUNTQTY, STOCKCOUNTDATE, WEBORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(31) + ")";
		STORE = "update DELIVERYVARIATIONS set DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DELIVERYDATE = ?, ENDDATE = ?, CHARGESTARTDATE = ?, AMOUNT = ?, FIXEDAMOUNT = ?, ORIGIN = ?, REFERENCE = ?, PROCESSED = ?, UPDATERENTQTY = ?, ADDTOEXISTINGPN = ?, SOILCOUNTSUBTYPE = ?, REASONCODE_ID = ?, ADJUSTMENTREASON_ID = ?, CAUSENOTE_ID = ?, PACKINGNOTE_ID = ?, PLANTDEPARTMENT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, INTERNALPROCESSINGBU_ID = ?, PRODUCTCONVERSIONCPL_ID = ?, DELIVERYSCHEME_ID = ?, NORMSTOCKLEVEL = ?, STOCKCOUNTQTY = ?, STOCKCOUNTDATE = ?, WEBORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYVARIATIONS_ID = ?";
		REMOVE = "delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, DeliveryVariations obj, long sysUserID, int idx) throws SQLException {
		// Each referenced object is stored as its ID through DbUtils.idOf, bound with an explicit
		// NUMERIC SQL type.
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinition()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setDate(idx++, obj.getChargeStartDate());
		stmt.setInt(idx++, obj.getAmount());
		// Flags are written as 'Y' or 'N', and readColumns turns only "Y" back into true.
		stmt.setString(idx++, obj.isFixedAmount() ? "Y" : "N");
		stmt.setInt(idx++, obj.getOrigin());
		stmt.setString(idx++, obj.getReference());
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		stmt.setString(idx++, obj.isUpdateRentQty() ? "Y" : "N");
		stmt.setString(idx++, obj.isAddToExistingPN() ? "Y" : "N");
		stmt.setInt(idx++, obj.getSoilCountSubType());
		stmt.setObject(idx++, DbUtils.idOf(obj.getReasonCode()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getAdjustmentReason()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCauseNote()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getPackingNote()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getPlantDepartment()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProcessingBusinessUnit()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getInternalBusinessUnit()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProductConversionCPL()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryScheme()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getNormStockLevel());
		stmt.setInt(idx++, obj.getStockCountQty());
		stmt.setDate(idx++, obj.getStockCountDate());
		stmt.setObject(idx++, DbUtils.idOf(obj.getWebOrderLine()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken from the clock at binding. The object's own timestamp is neither
		// written nor refreshed.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, DeliveryVariations obj) throws SQLException {
		// Starts at 2 because column 1 holds the ID, which select and loadInfo handle.
		int idx = 2;
		// For each reference column, getLong gives 0 on NULL, so wasNull decides whether a
		// reference object is set. A null key leaves the field untouched.
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long productID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setChargeStartDate(rs.getDate(idx++));
		// Plain numbers are read with getInt, which yields 0 for NULL.
		obj.setAmount(rs.getInt(idx++));
		// A NULL or any value other than "Y" reads as false.
		obj.setFixedAmount("Y".equals(rs.getString(idx++)));
		obj.setOrigin(rs.getInt(idx++));
		obj.setReference(rs.getString(idx++));
		obj.setProcessed("Y".equals(rs.getString(idx++)));
		obj.setUpdateRentQty("Y".equals(rs.getString(idx++)));
		obj.setAddToExistingPN("Y".equals(rs.getString(idx++)));
		obj.setSoilCountSubType(rs.getInt(idx++));
		long reasonCodeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setReasonCode(new ReasonCode(reasonCodeID));
		}
		long adjustmentReasonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setAdjustmentReason(new ReasonCode(adjustmentReasonID));
		}
		long causeNoteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// CAUSENOTE_ID also refers to a packing note and is read into a PackingNote, just like
			// PACKINGNOTE_ID.
			obj.setCauseNote(new PackingNote(causeNoteID));
		}
		long packingNoteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPackingNote(new PackingNote(packingNoteID));
		}
		long plantDepartmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
		}
		long processingBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProcessingBusinessUnit(new BusinessUnit(processingBusinessUnitID));
		}
		long internalBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInternalBusinessUnit(new BusinessUnit(internalBusinessUnitID));
		}
		long productConversionCPLID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProductConversionCPL(new ProductConversionCPL(productConversionCPLID));
		}
		long deliverySchemeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryScheme(new DeliveryScheme(deliverySchemeID));
		}
		obj.setNormStockLevel(rs.getInt(idx++));
		obj.setStockCountQty(rs.getInt(idx++));
		obj.setStockCountDate(rs.getDate(idx++));
		long webOrderLineID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWebOrderLine(new WebOrderLine(webOrderLineID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID and is set on the object before the insert.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYVARIATIONS");
		stmt.setLong(1, id);
		obj.setID(id);
		// Binding fills markers 2 to 31, after the ID.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {
		// The 30 columns take markers 1 to 30, so the returned index 31 is the WHERE marker for
		// the ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row was updated, no row has that ID, and this is reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryVariations obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row throws NoDataFoundException. Only the result set is closed here,
			// because the statement belongs to the caller.
			if (!rs.next()) {
				throw new NoDataFoundException("DELIVERYVARIATIONS " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these three property names map to a column; any other name gives null.
		switch (property) {
			case "product": return "PRODUCT_ID";
			case "sizeDefinition": return "SIZEDEFINITION_ID";
			case "finishingMethod": return "FINISHINGMETHOD_ID";
			default: return null;
		}
	}

	@Override
	public List<DeliveryVariations> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The WHERE clause and the criteria binding are skipped together when getSQLWhere returns
		// null, so markers and values match. Rows are ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by DELIVERYVARIATIONS_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<DeliveryVariations> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryVariations> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Positional params bind from marker 1 just as the criteria do, so each caller here
			// passes only one of them.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryVariations obj = new DeliveryVariations(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer. If that call returns, the rows read so
			// far are returned, and the statement and result set are closed in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The ID of the variation with the same distribution point, product, size, finishing method, date and origin that is not processed, or -1. */
	public long getDeliveryVariationID(PersistentObject po, int origin) throws ServerArchipelException {
		// The cast requires po to be a DeliveryVariations; any other type throws
		// ClassCastException.
		DeliveryVariations dv = (DeliveryVariations) po;
		// Origin comes from the argument, not from the object. Among several unprocessed matches,
		// the lowest ID wins.
		return DbUtils.queryLong(-1, "select min(DELIVERYVARIATIONS_ID) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DELIVERYDATE = ? and ORIGIN = ? and PROCESSED = 'N'",
				DbUtils.idOf(dv.getDistributionPoint()), DbUtils.idOf(dv.getProduct()), DbUtils.idOf(dv.getSizeDefinition()),
				DbUtils.idOf(dv.getFinishingMethod()), dv.getDeliveryDate(), origin);
	}

	/** Adds the amount to the matching variation that is not processed, or creates the variation when there is none (or when addToExisting is false). */
	public void createOrStoreDV(DeliveryVariations dv, boolean addToExisting) throws ServerArchipelException {
		// With addToExisting false, no lookup is made and -1 forces a new row.
		long existingID = addToExisting ? getDeliveryVariationID(dv, dv.getOrigin()) : -1;
		if (existingID > 0) {
			// Only the amount is added, and it is added in SQL. With 5 in the row and 3 in dv, the
			// row then holds 8, while dv keeps 3 and takes the row's ID. dv's other fields are not
			// written.
			DbUtils.update("update DELIVERYVARIATIONS set AMOUNT = AMOUNT + ? where DELIVERYVARIATIONS_ID = ?", dv.getAmount(), existingID);
			dv.setID(existingID);
		} else {
			create(dv);
		}
	}

	/** Sets the processing and internal business units of the variation from its distribution point's department. */
	public void setBusinessUnitsOnDV(DeliveryVariations dv) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select D.PROCESSBUSINESSUNIT_ID, D.INTERNALPROCESSINGBU_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and DP.DISTRIBUTIONPOINT_ID = ?", DbUtils.idOf(dv.getDistributionPoint()));
		// When no distribution point or department matches, the units stay as they were. A null
		// column clears that unit.
		if (!rows.isEmpty()) {
			dv.setProcessingBusinessUnit(rows.get(0)[0] == null ? null : new BusinessUnit(DbUtils.asLong(rows.get(0)[0])));
			dv.setInternalBusinessUnit(rows.get(0)[1] == null ? null : new BusinessUnit(DbUtils.asLong(rows.get(0)[1])));
		}
	}

	/** The variations of the distribution point for the packing note: those linked to it and those not processed up to its delivery date. */
	public List<DeliveryVariations> getDeliveryVariationsForDNProcessing(long distributionPointID, long packingNoteID) throws ServerArchipelException {
		// packingNoteID is bound twice: once for the link, and once in the subquery that reads the
		// packing note's delivery date. Unlinked, unprocessed variations dated on or before that
		// date are included, ordered by date and then ID.
		return select(SELECT + " where DISTRIBUTIONPOINT_ID = ? and (PACKINGNOTE_ID = ? or (PACKINGNOTE_ID is null and PROCESSED = 'N'"
				+ " and DELIVERYDATE <= (select PN.DELIVERYDATE from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?))) order by DELIVERYDATE, DELIVERYVARIATIONS_ID",
				null, distributionPointID, packingNoteID, packingNoteID);
	}

	/** Sets the processing business unit of the rent-updating variations of the product list line that have none. */
	public void updateRentBusinessUnitFromPLPC(ProductListPerCustomer plpc, long processBusinessUnitID) throws ServerArchipelException {
		// Only variations with no processing unit yet receive one, so units already set are kept.
		// The scope is the rent-updating variations of the product at any distribution point of
		// the customer's departments.
		DbUtils.update("update DELIVERYVARIATIONS set PROCESSBUSINESSUNIT_ID = ? where PROCESSBUSINESSUNIT_ID is null and UPDATERENTQTY = 'Y'"
				+ " and PRODUCT_ID = ? and DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)", processBusinessUnitID, DbUtils.idOf(plpc.getProduct()), DbUtils.idOf(plpc.getCustomer()));
	}

	/** The variations that the criteria select, linked to a packing note or not. */
	public List<DeliveryVariations> getAllWithPackingNote(SelectionCriteria sc) throws ServerArchipelException {
		// Returns exactly what getCollection returns, with no packing note filter of its own.
		return getCollection(sc);
	}

	/** Stores the variation, or deletes it when its amount has become 0. */
	public void updateOtherDVAmountAndDeleteDVORStoreDV(DeliveryVariations dv, boolean deleteWhenZero) throws ServerArchipelException {
		// Deletion needs both the flag and an amount of exactly 0. Otherwise the variation is
		// stored, whatever its amount.
		if (deleteWhenZero && dv.getAmount() == 0) {
			remove(dv.getID());
		} else {
			store(dv);
		}
	}

	/** The sum of the variation amounts of the product for the customer (department, route: a stop of the point's delivery point) on the date. */
	public int getAllDeliveryVariationsProductSum(Date date, long customerID, long departmentID, long routeID, long productID) throws ServerArchipelException {
		// departmentID and routeID are each bound twice, and each switches its filter off when 0
		// or less. With departmentID 0, the test "0 <= 0" holds and all departments count. The
		// route filter keeps distribution points whose delivery point has a stop on the route.
		// With no rows, the default 0 is returned.
		return (int) DbUtils.queryLong(0, "select sum(DV.AMOUNT) from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and DV.DELIVERYDATE = ?"
				+ " and D.CUSTOMER_ID = ? and (? <= 0 or D.DEPARTMENT_ID = ?) and (? <= 0 or exists (select 1 from ROUTESTOP RS where RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and RS.ROUTE_ID = ?)) and DV.PRODUCT_ID = ?",
				date, customerID, departmentID, departmentID, routeID, routeID, productID);
	}

	/** The variations of the product at the distribution point from today on (populateShowOption 1: not processed only). */
	public List<DeliveryVariations> getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			int populateShowOption) throws ServerArchipelException {
		// Today comes from the system clock. populateShowOption 1 adds the unprocessed filter; any
		// other value keeps processed variations too.
		return select(SELECT + " where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?"
				+ " and DELIVERYDATE >= ?" + (populateShowOption == 1 ? " and PROCESSED = 'N'" : "") + " order by DELIVERYDATE", null,
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, new Date(System.currentTimeMillis()));
	}

	/** The sum of the outstanding (not processed) amounts of the product for the customer between the dates, the variation excluded. */
	public int getQuantityOutstandingDeliveryVariations(long customerID, long productID, long sizeID, long finishingID, Date startDate,
			Date endDate, long excludedID) throws ServerArchipelException {
		// between includes both dates. The variation with excludedID is left out of the sum.
		return (int) DbUtils.queryLong(0, "select sum(DV.AMOUNT) from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?"
				+ " and DV.PRODUCT_ID = ? and DV.SIZEDEFINITION_ID = ? and DV.FINISHINGMETHOD_ID = ? and DV.DELIVERYDATE between ? and ?"
				+ " and DV.PROCESSED = 'N' and DV.DELIVERYVARIATIONS_ID <> ?", customerID, productID, sizeID, finishingID, startDate, endDate, excludedID);
	}

	/** Whether the customer has variations that are not processed. */
	public boolean existsOutstandingDeliveryVariations(long customerID) throws ServerArchipelException {
		// A variation belongs to the customer through its distribution point's department.
		return DbUtils.queryLong(0, "select count(*) from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and DV.PROCESSED = 'N'", customerID) > 0;
	}

	/** The variations that the criteria select, optionally only those without packing note or not processed. */
	public List<DeliveryVariations> getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean calculateAvgQty, boolean filterPNnull,
			boolean filterProcessed) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// "1 = 1" stands in when there are no criteria, so the optional filters can always start
		// with " and ".
		String where = (sqlWhere != null ? sqlWhere : "1 = 1") + (filterPNnull ? " and PACKINGNOTE_ID is null" : "") + (filterProcessed ? " and PROCESSED = 'N'" : "");
		// The criteria are bound only when getSQLWhere produced a clause, so the markers and
		// values match.
		return select(SELECT + " where " + where + " order by DELIVERYDATE, DELIVERYVARIATIONS_ID", sqlWhere != null ? sc : null);
	}

	/** Approves the scrutiny of the distribution point's variations of the date (with the reference only, when asked): marks them fixed. */
	public void approveScrutiny(DistributionPoint dp, Date deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
		// With onlyWithReference the update covers only variations with that reference; otherwise
		// it covers every variation of the point on the date.
		if (onlyWithReference) {
			DbUtils.update("update DELIVERYVARIATIONS set FIXEDAMOUNT = 'Y' where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and REFERENCE = ?", dp.getID(), deliveryDate, reference);
		} else {
			DbUtils.update("update DELIVERYVARIATIONS set FIXEDAMOUNT = 'Y' where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ?", dp.getID(), deliveryDate);
		}
	}

	/** Moves the variation to the delivery date and delivery scheme chosen by the load optimizer. */
	public void updateDeliveryVariationsForLoadOptimizer(Date deliveryDate, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {
		// Only the date and the scheme change; SYSTEMUSER_ID and TIMESTAMP keep their values.
		DbUtils.update("update DELIVERYVARIATIONS set DELIVERYDATE = ?, DELIVERYSCHEME_ID = ? where DELIVERYVARIATIONS_ID = ?", deliveryDate, deliverySchemeID, deliveryVariationsID);
	}

	/** Whether a negative variation is linked to the packing note. */
	public boolean isNegativeDeliveryVariationLinkedToPN(long packingNoteID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from DELIVERYVARIATIONS where PACKINGNOTE_ID = ? and AMOUNT < 0", packingNoteID) > 0;
	}

	/** Whether any of the packing notes has variations linked to it. */
	public boolean doPackingNotesHaveDeliveryVariations(List<Long> packingNoteIDs) throws ServerArchipelException {
		// Returns early, because an empty list would build an IN clause with no markers. Otherwise
		// there is one marker per ID, and the IDs are bound in list order.
		if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
			return false;
		}
		return DbUtils.queryLong(0, "select count(*) from DELIVERYVARIATIONS where PACKINGNOTE_ID in (" + addMarksInSQLStatement(packingNoteIDs.size()) + ")",
				packingNoteIDs.toArray()) > 0;
	}

	/** Moves the processed variations of the packing notes on the stop to the new delivery date. */
	public void updateProcessedDeliveryVariationsForMoveStop(long stopID, Date newDeliveryDate) throws ServerArchipelException {
		// Every variation linked to a packing note of the stop moves, whatever its PROCESSED flag.
		DbUtils.update("update DELIVERYVARIATIONS set DELIVERYDATE = ? where PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.STOP_ID = ?)",
				newDeliveryDate, stopID);
	}

	/** Moves the variations not processed of the distribution points on the stop from the original to the new delivery date. */
	public void updateNotProcessedDeliveryVariationsForMoveStop(long stopID, Date newDeliveryDate, Date originalDeliveryDate) throws ServerArchipelException {
		// Only unprocessed variations still on the original date move, and only those of
		// distribution points that have a packing note on the stop.
		DbUtils.update("update DELIVERYVARIATIONS set DELIVERYDATE = ? where PROCESSED = 'N' and DELIVERYDATE = ? and DISTRIBUTIONPOINT_ID in"
				+ " (select PN.DISTRIBUTIONPOINT_ID from PACKINGNOTE PN where PN.STOP_ID = ?)", newDeliveryDate, originalDeliveryDate, stopID);
	}

	/** Deletes the variations made for the lines of the web order that are not processed. */
	public void deleteDeliveryVariationsLinkedToWebOrder(long webOrderID) throws ServerArchipelException {
		// WEBORDERLINE_ID is matched against the INTERNETORDERLINE IDs of the order, and processed
		// variations are kept.
		DbUtils.update("delete from DELIVERYVARIATIONS where PROCESSED = 'N' and WEBORDERLINE_ID in (select IOL.INTERNETORDERLINE_ID"
				+ " from INTERNETORDERLINE IOL where IOL.INTERNETORDER_ID = ?)", webOrderID);
	}

	/** Whether soil counts (soil count sub type 1) of the distribution point on the date are processed. */
	public boolean areProcessedSoilForBagTag(long distributionPointID, Date plannedDeliveryDate) throws ServerArchipelException {
		// Matches only the exact date, with SOILCOUNTSUBTYPE 1 and PROCESSED 'Y'.
		return DbUtils.queryLong(0, "select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and SOILCOUNTSUBTYPE = 1"
				+ " and PROCESSED = 'Y'", distributionPointID, plannedDeliveryDate) > 0;
	}

	/** The ID of the open packing note (status code below 30) of the distribution point, business units and delivery date that variations are added to, or 0. */
	public long getPNForAddToExisting(long distributionPointID, long processingBusinessUnitID, long internalBusinessUnitID, Date deliveryDate)
			throws ServerArchipelException {
		// The status code is compared as text with '30'. An internalBusinessUnitID of 0 or less
		// drops the internal unit filter. When several notes match, the highest ID is returned;
		// when none match, 0.
		return DbUtils.queryLong(0, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE < '30'"
				+ " and PN.DISTRIBUTIONPOINT_ID = ? and PN.PROCESSBUSINESSUNIT_ID = ? and (? <= 0 or PN.INTERNALPROCESSINGBU_ID = ?) and PN.DELIVERYDATE = ?",
				distributionPointID, processingBusinessUnitID, internalBusinessUnitID, internalBusinessUnitID, deliveryDate);
	}

	/** The IDs of the variations not processed of the key, date and origin (only the rent-updating ones when asked). */
	public ArrayList<Long> getDeliveryVariationsQtyForCompleteSettlement(long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date deliveryDate, int origin, boolean updateRentQty) throws ServerArchipelException {
		// Returns variation IDs in ID order, not quantities. The rent filter adds no marker, so
		// the parameters are the same with or without it.
		return new ArrayList<>(DbUtils.queryLongs("select DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DELIVERYDATE = ? and ORIGIN = ? and PROCESSED = 'N'"
				+ (updateRentQty ? " and UPDATERENTQTY = 'Y'" : "") + " order by DELIVERYVARIATIONS_ID", distributionPointID, productID, sizeDefinitionID,
				finishingMethodID, deliveryDate, origin));
	}

	/** The variations of the criteria (the average quantity and the two flags of the grid select nothing further), by delivery date. */
	public List<DeliveryVariations> getCollection(SelectionCriteria sc, boolean calculateAvgQty, boolean b2, boolean b3) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Uses the same filter as getCollection(sc), but orders by delivery date and then ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by DELIVERYDATE, DELIVERYVARIATIONS_ID", sqlWhere != null ? sc : null);
	}
}
