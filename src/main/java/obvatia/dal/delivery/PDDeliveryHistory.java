/*
 * Maps rows of DELIVERYHISTORY to DeliveryHistory objects and back, and runs the lookups, sums and
 * bulk updates on that table. The constructor fills the inherited statement strings. create and
 * store bind their values through bindColumns, while loadInfo and select read rows through
 * readColumns, so both helpers must follow the column order of SELECT, CREATE and STORE.
 * Single-row work goes through those inherited statements. The other queries build their own SQL
 * and run on the connection of the current Transaction, either directly or through DbUtils. create
 * and store stamp each written row with the caller's system user and the current time.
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
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.AllocationTransaction;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTODeliveredAmountPerStatusCode;
import obvatia.dto.delivery.DeliveryHistoryPackingNoteLineContentsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link DeliveryHistory} objects (table DELIVERYHISTORY).
 */
@Repository
public class PDDeliveryHistory extends PersistenceDelegate<DeliveryHistory> {

	/**
	 * The ID is column 1 and the other 24 columns follow in the order that bindColumns and
	 * readColumns use, 25 in all. This matches the count given to getParams in CREATE.
	 */
	private static final String SELECT = "select DELIVERYHISTORY_ID, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CURRENCY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE, DAYNUMBER, WEEK, YEAR, AMOUNTORDERED, AMOUNTDELIVERED, AMOUNTSHORTAGE, AMOUNTSTANDARD, PACKINDICATION, PARENTPRODUCT_ID, PARENTPACKPRODUCT_ID, PACKINGNOTELINE_ID, PIECEWEIGHT, SYSTEMUSER_ID, TIMESTAMP from DELIVERYHISTORY";

	public PDDeliveryHistory() {
		TABLENAME = "DELIVERYHISTORY";
		TABLENAME_ID = "DELIVERYHISTORY_ID";
		LOAD = SELECT + " where DELIVERYHISTORY_ID = ?";
		// The ID takes placeholder 1, and bindColumns fills the 24 columns that follow it.
		// Starting at index 2, the last value lands on 25, which is the last placeholder.
		CREATE = "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CURRENCY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE, DAYNUMBER, WEEK, YEAR, AMOUNTORDERED, AMOUNTDELIVERED, AMOUNTSHORTAGE, AMOUNTSTANDARD, PACKINDICATION, PARENTPRODUCT_ID, PARENTPACKPRODUCT_ID, PACKINGNOTELINE_ID, PIECEWEIGHT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(25) + ")";
		// The same 24 columns start at placeholder 1 here. bindColumns therefore returns 25, which
		// is the placeholder of the ID in the where clause.
		STORE = "update DELIVERYHISTORY set CUSTOMER_ID = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, CURRENCY_ID = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, DELIVERYDATE = ?, DAYNUMBER = ?, WEEK = ?, YEAR = ?, AMOUNTORDERED = ?, AMOUNTDELIVERED = ?, AMOUNTSHORTAGE = ?, AMOUNTSTANDARD = ?, PACKINDICATION = ?, PARENTPRODUCT_ID = ?, PARENTPACKPRODUCT_ID = ?, PACKINGNOTELINE_ID = ?, PIECEWEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYHISTORY_ID = ?";
		REMOVE = "delete from DELIVERYHISTORY where DELIVERYHISTORY_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, DeliveryHistory obj, long sysUserID, int idx) throws SQLException {
		// The links are bound with an explicit NUMERIC type, so the binding stays valid when the
		// value passed is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomerLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDepartmentLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPointLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProductLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinitionLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCurrency()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProcessBusinessUnit()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getInvoiceBusinessUnit()), Types.NUMERIC);
		// The date is passed as the object holds it. setDate with null writes SQL NULL.
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getYear());
		stmt.setLong(idx++, obj.getAmountOrdered());
		stmt.setLong(idx++, obj.getAmountDelivered());
		stmt.setLong(idx++, obj.getAmountShortage());
		stmt.setInt(idx++, obj.getAmountStandard());
		stmt.setShort(idx++, obj.getPackIndication());
		// The parent and packing note line IDs are bound as plain longs, so they are never written
		// as NULL. readColumns reads a NULL in these columns back as 0, because that is what
		// getLong returns for NULL.
		stmt.setLong(idx++, obj.getParentProductID());
		stmt.setLong(idx++, obj.getParentPackProductID());
		stmt.setLong(idx++, obj.getPackingNoteLineID());
		stmt.setDouble(idx++, obj.getPieceWeight());
		// SYSTEMUSER_ID comes from the caller's sysUserID and TIMESTAMP from the clock. Whatever
		// the object holds for these two is not written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, DeliveryHistory obj) throws SQLException {
		// Starts at 2 because column 1 is the ID, which the callers have already placed on the
		// object.
		int idx = 2;
		long customerLinkID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull is checked to leave the link unset instead of
		// linking to ID 0. The same pattern is used for the eight links that follow.
		if (!rs.wasNull()) {
			obj.setCustomerLink(new CustomerLink(customerLinkID));
		}
		long departmentLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDepartmentLink(new DepartmentLink(departmentLinkID));
		}
		long distributionPointLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPointLink(new DistributionPointLink(distributionPointLinkID));
		}
		long productLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProductLink(new ProductLink(productLinkID));
		}
		long sizeDefinitionLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinitionLinkID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		long currencyID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCurrency(new Currency(currencyID));
		}
		long processBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
		}
		long invoiceBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
		}
		// The remaining columns are copied without a null check. NULL numbers arrive as 0, and a
		// NULL date or timestamp arrives as null.
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setDayNumber(rs.getInt(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setAmountOrdered(rs.getLong(idx++));
		obj.setAmountDelivered(rs.getLong(idx++));
		obj.setAmountShortage(rs.getLong(idx++));
		obj.setAmountStandard(rs.getInt(idx++));
		obj.setPackIndication(rs.getShort(idx++));
		obj.setParentProductID(rs.getLong(idx++));
		obj.setParentPackProductID(rs.getLong(idx++));
		obj.setPackingNoteLineID(rs.getLong(idx++));
		obj.setPieceWeight(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// This is index 25, the last column of SELECT, so idx is not advanced.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
		// A new ID is drawn for every insert. It is set on the object before execute, so the
		// object carries it even if the insert then fails.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYHISTORY");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row, for example because the row was deleted meanwhile, raises
		// a SQLException with vendor code 1403 and an empty message and state.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NoDataFoundException naming the ID, and the object is left
			// unchanged.
			if (!rs.next()) {
				throw new NoDataFoundException("DELIVERYHISTORY " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<DeliveryHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause means there are no criteria. In that case sc is not passed on, so
		// select binds nothing. Ordering by ID keeps the list order stable.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by DELIVERYHISTORY_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<DeliveryHistory> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// The connection belongs to the current Transaction and is not closed here; only the
		// result set and the statement are closed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryHistory> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// The extra params are bound from index 1, the same positions the criteria would use,
			// so a call passes either criteria or params.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each object is built with the ID from column 1, and readColumns fills the rest
				// of the row.
				DeliveryHistory obj = new DeliveryHistory(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle. The list built so far is returned
			// only if that call does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The six key columns are compared with "=", so a row whose key column is NULL never matches.
	 */
	private static final String KEY = " where CUSTOMER_ID = ? and DEPARTMENT_ID = ? and DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ?"
			+ " and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?";

	/** The history line of the key, date, processing business unit, parent pack product and pack indication, or null. */
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date deliveryDate, long processBusinessUnitID, long parentPackProductID, short packIndication) throws ServerArchipelException {
		// Ten values are bound in order: the six key IDs, then the date, the process business
		// unit, the parent pack product and the pack indication. If several rows match, only the
		// one with the lowest ID is returned.
		List<DeliveryHistory> list = select(SELECT + KEY + " and DELIVERYDATE = ? and PROCESSBUSINESSUNIT_ID = ? and PARENTPACKPRODUCT_ID = ? and PACKINDICATION = ?",
				null, customerID, departmentID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, deliveryDate, processBusinessUnitID,
				parentPackProductID, packIndication);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The last delivery of the key, or null. */
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		// Only rows with a positive delivered amount count. Sorting by date descending puts the
		// latest delivery first, and rows that share the same latest date come back in no set
		// order.
		List<DeliveryHistory> list = select(SELECT + KEY + " and AMOUNTDELIVERED > 0 order by DELIVERYDATE desc", null, customerID, departmentID,
				distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The quantity of the key delivered between the dates. */
	public double findQtyDelivered(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date fromDate, Date toDate) throws ServerArchipelException {
		// The range is inclusive at both ends. The long sum is widened to the double that the
		// method returns.
		return DbUtils.queryLong(0, "select sum(AMOUNTDELIVERED) from DELIVERYHISTORY" + KEY + " and DELIVERYDATE between ? and ?", customerID, departmentID,
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, fromDate, toDate);
	}

	/** Whether history lines use the finishing method. */
	public boolean existsDHForFinMethod(long finishingMethodID) throws ServerArchipelException {
		// The count is over every history row with the method, so a single row makes the result
		// true.
		return DbUtils.queryLong(0, "select count(*) from DELIVERYHISTORY where FINISHINGMETHOD_ID = ?", finishingMethodID) > 0;
	}

	/** The delivered amount of the history line with the status code of the packing note of the packing note line, or null. */
	public DTODeliveredAmountPerStatusCode getSumDeliveryHistoryForProcessingNote(long deliveryHistoryID, long packingNoteLineID) throws ServerArchipelException {
		// The history line and the packing note line are each picked by their own ID. The status
		// code comes from the packing note of that line. No row, for example when either ID is
		// unknown, gives null.
		List<Object[]> rows = DbUtils.queryRows("select S.CODE, DH.AMOUNTDELIVERED from DELIVERYHISTORY DH, PACKINGNOTELINE PNL, PACKINGNOTE PN, STATUS S"
				+ " where DH.DELIVERYHISTORY_ID = ? and PNL.PACKINGNOTELINE_ID = ? and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and S.STATUS_ID = PN.STATUS_ID",
				deliveryHistoryID, packingNoteLineID);
		if (rows.isEmpty()) {
			return null;
		}
		DTODeliveredAmountPerStatusCode dto = new DTODeliveredAmountPerStatusCode();
		// Only the first row is read. The code is cast to String and the amount is converted with
		// DbUtils.asLong.
		dto.setStatusCode((String) rows.get(0)[0]);
		dto.setDeliveredAmount(DbUtils.asLong(rows.get(0)[1]));
		return dto;
	}

	/** The history lines of the packing note's pack contents (pack indication 2), with the quantity delivered on their lines. */
	public List<DeliveryHistoryPackingNoteLineContentsDTO> getDHPackContentsProductsToBeCorrected(PackingNote pn) throws ServerArchipelException {
		List<DeliveryHistoryPackingNoteLineContentsDTO> result = new ArrayList<>();
		// The quantity is the DELIVEREDAMOUNT of the packing note line, not the amount stored on
		// the history line. Pack indication 2 is matched as a literal.
		for (Object[] row : DbUtils.queryRows("select DH.DELIVERYHISTORY_ID, DH.PACKINGNOTELINE_ID, DH.PRODUCT_ID, PNL.DELIVEREDAMOUNT from DELIVERYHISTORY DH,"
				+ " PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = DH.PACKINGNOTELINE_ID and PNL.PACKINGNOTE_ID = ? and DH.PACKINDICATION = 2", pn.getID())) {
			DeliveryHistoryPackingNoteLineContentsDTO dto = new DeliveryHistoryPackingNoteLineContentsDTO();
			dto.setDeliveryHistoryID(DbUtils.asLong(row[0]));
			dto.setPackingNoteLineID(DbUtils.asLong(row[1]));
			dto.setProductID(DbUtils.asLong(row[2]));
			dto.setQuantity(DbUtils.asLong(row[3]));
			result.add(dto);
		}
		return result;
	}

	/** Sets the delivered amount of the pack content history line to the quantity of the DTO, dated on the packing note. */
	public void updateDHPackContents(DeliveryHistoryPackingNoteLineContentsDTO dto, PackingNote pn) throws ServerArchipelException {
		// The values bind in the order of the placeholders: the quantity, the packing note's
		// delivery date, then the history ID.
		DbUtils.update("update DELIVERYHISTORY set AMOUNTDELIVERED = ?, DELIVERYDATE = ? where DELIVERYHISTORY_ID = ?", dto.getQuantity(), pn.getDeliveryDate(), dto.getDeliveryHistoryID());
	}

	/** Moves the history lines of the packing notes on the stop to the new date; the IDs of those packing notes. */
	public ArrayList<Long> updateDeliveryHistoryForRouteStop(long stopID, Date newDate) throws ServerArchipelException {
		// The packing note IDs are read before the update, which moves every history line on any
		// line of those notes. The returned list tells the caller which notes were affected.
		ArrayList<Long> packingNoteIDs = new ArrayList<>(DbUtils.queryLongs("select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ?", stopID));
		DbUtils.update("update DELIVERYHISTORY set DELIVERYDATE = ? where PACKINGNOTELINE_ID in (select PNL.PACKINGNOTELINE_ID from PACKINGNOTELINE PNL,"
				+ " PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.STOP_ID = ?)", newDate, stopID);
		return packingNoteIDs;
	}

	/** The deliveries of the customer on the date between the distribution points (by code), to be allocated to departments. */
	public List<AllocationTransaction> getDeliveriesToAllocateNew(long customerID, WebLanguagesDTO languages, Date date, long fromDistributionPointID,
			long toDistributionPointID, long replenishmentScheduleID) throws ServerArchipelException {
		List<AllocationTransaction> result = new ArrayList<>();
		// Each range bound appears twice, once to test it and once to compare against it. A bound
		// of 0 or less switches that side off. For example, from = 0 and to = 500 keeps only
		// distribution point IDs up to 500. Rows are summed per department, distribution point,
		// product and date.
		for (Object[] row : DbUtils.queryRows("select DH.DEPARTMENT_ID, DH.DISTRIBUTIONPOINT_ID, DH.PRODUCT_ID, P.CODE, DH.DELIVERYDATE, sum(DH.AMOUNTDELIVERED)"
				+ " from DELIVERYHISTORY DH, PRODUCT P where P.PRODUCT_ID = DH.PRODUCT_ID and DH.CUSTOMER_ID = ? and DH.DELIVERYDATE = ?"
				+ " and (? <= 0 or DH.DISTRIBUTIONPOINT_ID >= ?) and (? <= 0 or DH.DISTRIBUTIONPOINT_ID <= ?)"
				+ " group by DH.DEPARTMENT_ID, DH.DISTRIBUTIONPOINT_ID, DH.PRODUCT_ID, P.CODE, DH.DELIVERYDATE",
				customerID, date, fromDistributionPointID, fromDistributionPointID, toDistributionPointID, toDistributionPointID)) {
			AllocationTransaction at = new AllocationTransaction();
			at.setDepartmentID(DbUtils.asLong(row[0]));
			at.setDistributionPointID(DbUtils.asLong(row[1]));
			at.setProductID(DbUtils.asLong(row[2]));
			// The description field receives the product's CODE column.
			at.setProductDescription((String) row[3]);
			at.setDeliveryDate(DbUtils.asDate(row[4]));
			at.setQuantity(DbUtils.asLong(row[5]));
			result.add(at);
		}
		return result;
	}

	/** Fills the planned data of the plant's delivered quantities: the ordered amounts of the open packing note lines of today. */
	public void processDeliveredQuantitiesPlannedData(long plantID, long plantProcessID, long systemUserID) throws SQLException {
		// Each matching row gets the sum of STANDARDAMOUNT plus VARIATIONAMOUNT of its own packing
		// note line. nvl turns a missing line into 0. SYSTEMUSER_ID is set, but TIMESTAMP is not.
		// The statement is closed by try-with-resources.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update DELIVERYHISTORY DH set AMOUNTORDERED = "
				+ "(select nvl(sum(PNL.STANDARDAMOUNT + PNL.VARIATIONAMOUNT), 0) from PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = DH.PACKINGNOTELINE_ID), "
				+ "SYSTEMUSER_ID = ? where DH.DELIVERYDATE = ? and DH.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)")) {
			stmt.setLong(1, systemUserID);
			// The delivery date is bound as a java.sql.Date built from the current clock.
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			stmt.setLong(3, plantID);
			stmt.executeUpdate();
		}
	}

	/** Recalculates the norm stock levels of the plant's distribution point lines as the average weekly delivery of the last 13 weeks. */
	public void processRecalculateNormStockLevels(PlantProcess plantProcess) throws ServerArchipelException {
		// The cutoff is 91 days, that is 13 weeks, back from now, and the delivered sum is divided
		// by 13 and rounded. For example, 260 pieces delivered in that window gives a level of 20.
		// A line with no deliveries gets 0. Only distribution points whose customer's default
		// business unit belongs to the plant are updated.
		DbUtils.update("update PRODUCTLISTPERDISTRIBPOINT PL set NORMSTOCKLEVEL = (select nvl(round(sum(DH.AMOUNTDELIVERED) / 13), 0) from DELIVERYHISTORY DH"
				+ " where DH.DISTRIBUTIONPOINT_ID = PL.DISTRIBUTIONPOINT_ID and DH.PRODUCT_ID = PL.PRODUCT_ID and DH.SIZEDEFINITION_ID = PL.SIZEDEFINITION_ID"
				+ " and DH.DELIVERYDATE >= ?) where PL.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, BUSINESSUNIT BU"
				+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ?)",
				new Date(System.currentTimeMillis() - 91L * 24 * 3600 * 1000), plantProcess.getPlant().getID());
	}

	/** Recalculates the plant's standard deliveries as the average delivery per delivery day of the last 13 weeks. */
	public void processRecalculateStandardDeliveries(PlantProcess plantProcess) throws ServerArchipelException {
		// avg is taken over the matching history rows since the same 91-day cutoff, one value per
		// row. For example, rows of 10, 20 and 30 give 20. nvl turns "no rows" into 0. Only lines
		// of distribution points whose customer's default business unit is in the plant are
		// updated.
		DbUtils.update("update STANDARDDELIVERYLINE SDL set AMOUNT = (select nvl(round(avg(DH.AMOUNTDELIVERED)), 0) from DELIVERYHISTORY DH, PRODUCTLISTPERDISTRIBPOINT PL"
				+ " where PL.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID and DH.DISTRIBUTIONPOINT_ID = PL.DISTRIBUTIONPOINT_ID"
				+ " and DH.PRODUCT_ID = PL.PRODUCT_ID and DH.SIZEDEFINITION_ID = PL.SIZEDEFINITION_ID and DH.DELIVERYDATE >= ?)"
				+ " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID in (select PL.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PL, DISTRIBUTIONPOINT DP, DEPARTMENT D,"
				+ " CUSTOMER C, BUSINESSUNIT BU where DP.DISTRIBUTIONPOINT_ID = PL.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and C.CUSTOMER_ID = D.CUSTOMER_ID and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ?)",
				new Date(System.currentTimeMillis() - 91L * 24 * 3600 * 1000), plantProcess.getPlant().getID());
	}

	/** Moves the history of the resident client's delivery note from the old to the new date. */
	public void updateForClientDeliveryNotesClientResident(long clientID, long noteID, long customerID, Date oldDate, Date newDate) throws ServerArchipelException {
		// Only the customer and the old date select the rows, so every history line of that
		// customer on that date moves, not just those of one note.
		DbUtils.update("update DELIVERYHISTORY set DELIVERYDATE = ? where CUSTOMER_ID = ? and DELIVERYDATE = ?", newDate, customerID, oldDate);
	}

	/** Moves the history of the private person's delivery note from the old to the new date. */
	public void updateForClientDeliveryNotesClientPrivatePerson(long clientID, long noteID, long customerID, Date oldDate, Date newDate) throws ServerArchipelException {
		// The body is identical to the resident variant: every history line of the customer on the
		// old date moves to the new date.
		DbUtils.update("update DELIVERYHISTORY set DELIVERYDATE = ? where CUSTOMER_ID = ? and DELIVERYDATE = ?", newDate, customerID, oldDate);
	}
}
