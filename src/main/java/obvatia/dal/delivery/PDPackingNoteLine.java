/*
 * Maps PACKINGNOTELINE rows to PackingNoteLine objects as a child delegate of the packing note,
 * and adds the line queries and bulk updates for delivery, scanning, packing and invoicing. The
 * constructor hands the insert, update and delete to PDPOChild and sets the load and lock queries.
 * create, store and loadInfo work on statements the base class prepares, while select, queryValue,
 * execute and DbUtils prepare their own on the transaction's connection. SELECT, bindColumns and
 * readColumns share one column order, which the insert's 55 markers and the update's set list
 * follow too. A line's special quantities are written through the injected
 * PDPackingNoteLineSpecial after the line itself.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.bl.PersistentObject;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNoteLine} objects (table PACKINGNOTELINE).
 */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	/**
	 * Columns 1 to 55 are the table's own, in the insert's order. Columns 56 to 60 are looked up
	 * per row: product code, size code, finishing method code, product theoretical weight and
	 * weighing category, which readColumns reads at fixed offsets after TIMESTAMP.
	 */
	private static final String SELECT = "select PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGSEQUENCE, PACKINGNOTE_ID, PUTUPTYPE, AUXILIARYSTATUS, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDBUNDLES, BUNDLEQTY, CORRECTEDDELIVERY, VARIATIONAMOUNT, STANDARDAMOUNT, SCANNEDQTY, ORIGIN, ACTUALDELIVERY, DELIVEREDCOGQTY, STOCKCOUNTQTY, AMOUNT, CREATIONTIMESTAMP, PRICE, NOCHARGEFIRSTISSUE, NOCHARGEACTIVESEASON, PRICECOG, AUTOREPLACEMENTQTY, NOCHARGEPREVREJECTED, DISCOUNT, LOCATION, REMARKFORPACKINGINSTRUCTIONS, CUSTOMCODE, CUSTOMDESC, REPLACEMENTQTY, ADJUSTMENTREASON_ID, UPDATERENTQTY, INVOICEHEADER_ID, CORRECTIONREASONCODE_ID, NOCHARGEPREVSHORTAGE, NOCHARGEFIRSTISSUECOG, NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG, QTYFREECLEANCHANGE, PRODUCTLISTPERCUSTOMER_ID, ASSEMBLEDQUANTITY, SUBSTITUTESIZE_ID, SUBSTITUTEPRODUCT_ID, PNLIDFORPACK, DETPLANTPRODUCTSETTINGS, CREATIONSYSTEMUSERID, QTYSOLD, TAXGROUPCODE, FREEOFCHARGEREASON_ID, SYSTEMUSER_ID, TIMESTAMP, (select P.CODE from PRODUCT P where P.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID),"
			+ " (select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID),"
			+ " (select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID),"
			+ " (select P.THEORETICALWEIGHT from PRODUCT P where P.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID),"
			+ " (select P.WEIGHINGCATEGORY_ID from PRODUCT P where P.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID) from PACKINGNOTELINE";

	public PDPackingNoteLine() {
		// The update sets the same 54 columns that bindColumns binds, with the ID last; the insert
		// puts the ID first, hence 55 markers.
		super("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGSEQUENCE, PACKINGNOTE_ID, PUTUPTYPE, AUXILIARYSTATUS, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDBUNDLES, BUNDLEQTY, CORRECTEDDELIVERY, VARIATIONAMOUNT, STANDARDAMOUNT, SCANNEDQTY, ORIGIN, ACTUALDELIVERY, DELIVEREDCOGQTY, STOCKCOUNTQTY, AMOUNT, CREATIONTIMESTAMP, PRICE, NOCHARGEFIRSTISSUE, NOCHARGEACTIVESEASON, PRICECOG, AUTOREPLACEMENTQTY, NOCHARGEPREVREJECTED, DISCOUNT, LOCATION, REMARKFORPACKINGINSTRUCTIONS, CUSTOMCODE, CUSTOMDESC, REPLACEMENTQTY, ADJUSTMENTREASON_ID, UPDATERENTQTY, INVOICEHEADER_ID, CORRECTIONREASONCODE_ID, NOCHARGEPREVSHORTAGE, NOCHARGEFIRSTISSUECOG, NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG, QTYFREECLEANCHANGE, PRODUCTLISTPERCUSTOMER_ID, ASSEMBLEDQUANTITY, SUBSTITUTESIZE_ID, SUBSTITUTEPRODUCT_ID, PNLIDFORPACK, DETPLANTPRODUCTSETTINGS, CREATIONSYSTEMUSERID, QTYSOLD, TAXGROUPCODE, FREEOFCHARGEREASON_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(55) + ")",
				"update PACKINGNOTELINE set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, PACKINGSEQUENCE = ?, PACKINGNOTE_ID = ?, PUTUPTYPE = ?, AUXILIARYSTATUS = ?, TOBEDELIVEREDAMOUNT = ?, DELIVEREDAMOUNT = ?, SCANNEDBUNDLES = ?, BUNDLEQTY = ?, CORRECTEDDELIVERY = ?, VARIATIONAMOUNT = ?, STANDARDAMOUNT = ?, SCANNEDQTY = ?, ORIGIN = ?, ACTUALDELIVERY = ?, DELIVEREDCOGQTY = ?, STOCKCOUNTQTY = ?, AMOUNT = ?, CREATIONTIMESTAMP = ?, PRICE = ?, NOCHARGEFIRSTISSUE = ?, NOCHARGEACTIVESEASON = ?, PRICECOG = ?, AUTOREPLACEMENTQTY = ?, NOCHARGEPREVREJECTED = ?, DISCOUNT = ?, LOCATION = ?, REMARKFORPACKINGINSTRUCTIONS = ?, CUSTOMCODE = ?, CUSTOMDESC = ?, REPLACEMENTQTY = ?, ADJUSTMENTREASON_ID = ?, UPDATERENTQTY = ?, INVOICEHEADER_ID = ?, CORRECTIONREASONCODE_ID = ?, NOCHARGEPREVSHORTAGE = ?, NOCHARGEFIRSTISSUECOG = ?, NOCHARGEGDDELIVERYFORPOOL = ?, NOCHARGEGDDELIVERYFORPOOLCOG = ?, QTYFREECLEANCHANGE = ?, PRODUCTLISTPERCUSTOMER_ID = ?, ASSEMBLEDQUANTITY = ?, SUBSTITUTESIZE_ID = ?, SUBSTITUTEPRODUCT_ID = ?, PNLIDFORPACK = ?, DETPLANTPRODUCTSETTINGS = ?, CREATIONSYSTEMUSERID = ?, QTYSOLD = ?, TAXGROUPCODE = ?, FREEOFCHARGEREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
				"delete from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?");
		TABLENAME = "PACKINGNOTELINE";
		TABLENAME_ID = "PACKINGNOTELINE_ID";
		LOAD = SELECT + " where PACKINGNOTELINE_ID = ?";
		// The for update clause locks the row for the rest of the transaction while it reads the
		// user and timestamp of the last change.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		PackingNoteLine obj = (PackingNoteLine) po;
		// Returns -1 when the line has no note yet.
		return obj.getPackingNote() != null ? obj.getPackingNote().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteLine obj, long sysUserID) throws Exception {
		// A line without a note takes the parent's ID, so bindColumns writes PACKINGNOTE_ID; a
		// note already set wins over parentID.
		if (obj.getPackingNote() == null) {
			obj.setPackingNote(new PackingNote(parentID));
		}
		return create(stmt, obj, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteLine obj, long sysUserID) throws Exception {
		// As in create, the parent ID only fills in a missing note.
		if (obj.getPackingNote() == null) {
			obj.setPackingNote(new PackingNote(parentID));
		}
		// Binds markers 1 to 54 and returns 55, the marker of the ID in the where clause.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update of no row, such as for a deleted line, fails as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<PackingNoteLine> loadAll(long parentID) throws ServerArchipelException {
		// The note ID is bound as the single varargs parameter, and the lines come back in ID
		// order.
		return select(SELECT + " where PACKINGNOTE_ID = ? order by PACKINGNOTELINE_ID", null, parentID);
	}

	@Override
	public void loadInfo(PackingNoteLine obj) throws ServerArchipelException {
		loadInfoFromPersistenceDelegate(obj);
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteLine obj, long sysUserID, int idx) throws SQLException {
		// Optional references are written as SQL NULL when absent, so readColumns can tell them
		// apart with wasNull; plain numbers such as the substitute IDs always get a value.
		if (obj.getProduct() != null) {
			stmt.setLong(idx++, obj.getProduct().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getSizeDefinition() != null) {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getFinishingMethod() != null) {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getPackingSequence());
		if (obj.getPackingNote() != null) {
			stmt.setLong(idx++, obj.getPackingNote().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getPutUpType());
		stmt.setInt(idx++, obj.getAuxiliaryStatus());
		stmt.setInt(idx++, obj.getToBeDeliveredAmount());
		stmt.setInt(idx++, obj.getDeliveredAmount());
		stmt.setLong(idx++, obj.getScannedBundles());
		stmt.setInt(idx++, obj.getBundleQty());
		stmt.setInt(idx++, obj.getCorrectedDelivery());
		stmt.setInt(idx++, obj.getVariationAmount());
		stmt.setInt(idx++, obj.getStandardAmount());
		stmt.setInt(idx++, obj.getScannedQty());
		stmt.setInt(idx++, obj.getOrigin());
		stmt.setInt(idx++, obj.getActualDelivery());
		stmt.setInt(idx++, obj.getDeliveredCogQty());
		stmt.setInt(idx++, obj.getStockCountQty());
		stmt.setDouble(idx++, obj.getAmount());
		// The creation timestamp is the object's own, unlike TIMESTAMP at the end, which is the
		// binding time.
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setInt(idx++, obj.getNoChargeFirstIssue());
		stmt.setInt(idx++, obj.getNoChargeActiveSeason());
		stmt.setDouble(idx++, obj.getPriceCOG());
		stmt.setInt(idx++, obj.getAutoReplacementQty());
		stmt.setInt(idx++, obj.getNoChargePrevRejected());
		stmt.setByte(idx++, obj.getDiscount());
		stmt.setString(idx++, obj.getLocation());
		stmt.setString(idx++, obj.getRemarkForPackingInstructions());
		stmt.setString(idx++, obj.getCustomCode());
		stmt.setString(idx++, obj.getCustomDesc());
		stmt.setInt(idx++, obj.getReplacementQty());
		if (obj.getAdjustmentReason() != null) {
			stmt.setLong(idx++, obj.getAdjustmentReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getUpdateRentQty());
		if (obj.getInvoiceHeader() != null) {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getCorrectionReasonCode() != null) {
			stmt.setLong(idx++, obj.getCorrectionReasonCode().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getNoChargePrevShortage());
		stmt.setInt(idx++, obj.getNoChargeFirstIssueCog());
		stmt.setInt(idx++, obj.getNoChargeGDDeliveryForPool());
		stmt.setInt(idx++, obj.getNoChargeGDDeliveryForPoolCOG());
		stmt.setInt(idx++, obj.getQtyFreeCleanChange());
		if (obj.getProductListPerCustomer() != null) {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getAssembledQuantity());
		stmt.setLong(idx++, obj.getSubstituteSizeID());
		stmt.setLong(idx++, obj.getSubstituteProductID());
		stmt.setLong(idx++, obj.getPnlIdForPACK());
		// The boolean is stored as 'Y' or 'N'.
		stmt.setString(idx++, obj.isDetPlantProductSettings() ? "Y" : "N");
		stmt.setLong(idx++, obj.getCreationSystemUserId());
		stmt.setInt(idx++, obj.getQtySold());
		stmt.setString(idx++, obj.getTaxGroupCode());
		if (obj.getFreeOfChargeReason() != null) {
			stmt.setLong(idx++, obj.getFreeOfChargeReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The last two values are the caller's user ID and the current time, not the object's
		// fields. From idx 2 (create) binding ends at marker 55; from idx 1 (store) it ends at 54
		// and returns 55.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteLine obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is read by select or is already on the object.
		int idx = 2;
		long productID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull decides whether the reference exists; an absent
		// one leaves the object's field as it was.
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
		obj.setPackingSequence(rs.getInt(idx++));
		long packingNoteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPackingNote(new PackingNote(packingNoteID));
		}
		obj.setPutUpType(rs.getInt(idx++));
		obj.setAuxiliaryStatus(rs.getInt(idx++));
		obj.setToBeDeliveredAmount(rs.getInt(idx++));
		obj.setDeliveredAmount(rs.getInt(idx++));
		obj.setScannedBundles(rs.getLong(idx++));
		obj.setBundleQty(rs.getInt(idx++));
		obj.setCorrectedDelivery(rs.getInt(idx++));
		obj.setVariationAmount(rs.getInt(idx++));
		obj.setStandardAmount(rs.getInt(idx++));
		obj.setScannedQty(rs.getInt(idx++));
		obj.setOrigin(rs.getInt(idx++));
		obj.setActualDelivery(rs.getInt(idx++));
		obj.setDeliveredCogQty(rs.getInt(idx++));
		obj.setStockCountQty(rs.getInt(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setNoChargeFirstIssue(rs.getInt(idx++));
		obj.setNoChargeActiveSeason(rs.getInt(idx++));
		obj.setPriceCOG(rs.getDouble(idx++));
		obj.setAutoReplacementQty(rs.getInt(idx++));
		obj.setNoChargePrevRejected(rs.getInt(idx++));
		obj.setDiscount(rs.getByte(idx++));
		obj.setLocation(rs.getString(idx++));
		obj.setRemarkForPackingInstructions(rs.getString(idx++));
		obj.setCustomCode(rs.getString(idx++));
		obj.setCustomDesc(rs.getString(idx++));
		obj.setReplacementQty(rs.getInt(idx++));
		long adjustmentReasonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setAdjustmentReason(new ReasonCode(adjustmentReasonID));
		}
		obj.setUpdateRentQty(rs.getInt(idx++));
		long invoiceHeaderID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
		}
		long correctionReasonCodeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCorrectionReasonCode(new ReasonCode(correctionReasonCodeID));
		}
		obj.setNoChargePrevShortage(rs.getInt(idx++));
		obj.setNoChargeFirstIssueCog(rs.getInt(idx++));
		obj.setNoChargeGDDeliveryForPool(rs.getInt(idx++));
		obj.setNoChargeGDDeliveryForPoolCOG(rs.getInt(idx++));
		obj.setQtyFreeCleanChange(rs.getInt(idx++));
		long productListPerCustomerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
		}
		obj.setAssembledQuantity(rs.getInt(idx++));
		obj.setSubstituteSizeID(rs.getLong(idx++));
		obj.setSubstituteProductID(rs.getLong(idx++));
		obj.setPnlIdForPACK(rs.getLong(idx++));
		// Only 'Y' reads as true; 'N', NULL and any other value read as false.
		obj.setDetPlantProductSettings("Y".equals(rs.getString(idx++)));
		obj.setCreationSystemUserId(rs.getLong(idx++));
		obj.setQtySold(rs.getInt(idx++));
		obj.setTaxGroupCode(rs.getString(idx++));
		long freeOfChargeReasonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		// After this read idx is 56, the first looked-up column: 56 product code, 57 size code, 58
		// finishing method code, 59 theoretical weight, 60 weighing category.
		obj.setTimestamp(rs.getTimestamp(idx++));
		// the codes of the product, size and finishing method, which the lines' readers show; the product's theoretical weight
		// and weighing category, which the container packing weighs the lines by
		if (obj.getProduct() != null) {
			// These are read only when the line has a product; a NULL weight reads as 0 through
			// getDouble.
			obj.getProduct().setCode(rs.getString(idx));
			obj.getProduct().setTheoreticalWeight(rs.getDouble(idx + 3));
			long weighingCategoryID = rs.getLong(idx + 4);
			// A NULL weighing category leaves the product without one.
			if (!rs.wasNull()) {
				obj.getProduct().setWeighingCategory(new WeighingCategory(weighingCategoryID));
			}
		}
		if (obj.getSizeDefinition() != null) {
			obj.getSizeDefinition().setCode(rs.getString(idx + 1));
		}
		if (obj.getFinishingMethod() != null) {
			obj.getFinishingMethod().setCode(rs.getString(idx + 2));
		}
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLine obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection and lands on the object
		// before execute, so a failing insert still leaves it set.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINE");
		stmt.setLong(1, id);
		obj.setID(id);
		// Binds markers 2 to 55, after the ID at marker 1.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLine obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLine obj) throws Exception {
		// The statement belongs to the caller; only the result set is closed here, and the object
		// must already carry its ID.
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTELINE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNoteLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when they produced a where clause, since their markers
		// belong to it.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTELINE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<PackingNoteLine> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteLine> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// The criteria and the varargs both bind from marker 1, so a call passes one or the
			// other, as every caller here does.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes a new line with its ID from column 1, then readColumns fills in
				// the rest.
				PackingNoteLine obj = new PackingNoteLine(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the lines read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The first column of the first row of the query with the given parameters, or null. */
	private Object queryValue(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Returns null when there is no row or when the column is SQL NULL.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after a failure that the handler did not rethrow.
		return null;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only after a failure that the handler did not rethrow; the 0 then looks the same
		// as an update that matched no row.
		return 0;
	}

	/** The lines of the packing note. */
	public List<PackingNoteLine> getPackingNoteLines(long packingNoteID) throws ServerArchipelException {
		return loadAll(packingNoteID);
	}

	/** Deletes the lines of the packing note that were added by hand (origin 2) and have no amount. */
	public void deleteManuallyAddedPackingNoteLinesWithZeroAmount(long packingNoteID) throws ServerArchipelException {
		// Only stored zeros match; a line with a NULL amount stays, since NULL = 0 is not true in
		// SQL.
		execute("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ? and ORIGIN = 2 and TOBEDELIVEREDAMOUNT = 0 and DELIVEREDAMOUNT = 0", packingNoteID);
	}

	/** Deletes the lines of the packing note that deliver nothing. */
	public void removeLinesWithDeliveredAmountZero(long packingNoteID) throws ServerArchipelException {
		// Lines with a NULL delivered amount are kept, as NULL = 0 is not true in SQL.
		execute("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ? and DELIVEREDAMOUNT = 0", packingNoteID);
	}

	/** The line (ID) of the packing note for the product, size and finishing method, or -1. */
	public long getPackingNoteLine(long packingNoteID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// min yields one ID, the lowest, when several lines match. Plain equality never matches a
		// line with a NULL size or finishing method.
		return DbUtils.queryLong(-1, "select min(PACKINGNOTELINE_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and FINISHINGMETHOD_ID = ?", packingNoteID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** The line (ID) of the packing note for the product and size, or -1. */
	public long getPackingNoteLine(long packingNoteID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Any finishing method matches here, and min picks the lowest of several matching lines.
		return DbUtils.queryLong(-1, "select min(PACKINGNOTELINE_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				packingNoteID, productID, sizeDefinitionID);
	}

	/** Stores the delivered quantities of the lines. */
	public void updateDeliveredQuantities(List<PackingNoteLine> lines) throws ServerArchipelException {
		// Runs one update per line, writing only the four quantities, the user from getSysUserID
		// and the current time. A line whose ID matches no row is skipped without error.
		for (PackingNoteLine line : lines) {
			execute("update PACKINGNOTELINE set DELIVEREDAMOUNT = ?, DELIVEREDCOGQTY = ?, ACTUALDELIVERY = ?, SCANNEDBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " where PACKINGNOTELINE_ID = ?", line.getDeliveredAmount(), line.getDeliveredCogQty(), line.getActualDelivery(),
					line.getScannedBundles(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), line.getID());
		}
	}

	/** The quantity of the line that is assembled in OR packs. */
	public int getAssembledQtyForPNL(long packingNoteLineID) throws ServerArchipelException {
		// count(*) comes back as whatever Number the driver uses, hence the cast through Number.
		// Each UNIQUEORPACK row naming the line counts as one.
		Object qty = queryValue("select count(*) from UNIQUEORPACK where ASSEMBLEPACKINGNOTELINE_ID = ?", packingNoteLineID);
		return qty == null ? 0 : ((Number) qty).intValue();
	}

	/** Detaches the bundle from the line: its quantity is no longer counted as scanned on it. */
	public void unlinkUniqueBundleFromPackingNoteLine(long packingNoteLineID, long uniqueBundleID) throws ServerArchipelException {
		// The bundle ID binds first because its marker in the subquery comes before the line's.
		// For example, a line with 3 bundles and 30 scanned, given a bundle of 10, becomes 2 and
		// 20. An unknown bundle subtracts 0, and a line at 0 bundles is not touched.
		execute("update PACKINGNOTELINE set SCANNEDBUNDLES = SCANNEDBUNDLES - 1,"
				+ " SCANNEDQTY = SCANNEDQTY - nvl((select UB.QUANTITY from UNIQUEBUNDLE UB where UB.UNIQUEBUNDLE_ID = ?), 0)"
				+ " where PACKINGNOTELINE_ID = ? and SCANNEDBUNDLES > 0", uniqueBundleID, packingNoteLineID);
	}

	/**
	 * The quantity delivered to the distribution point of the product, size and finishing method (any when -1 or less) on its notes in the status
	 * delivered in the period.
	 */
	public int getTotalDelivered(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date fromDate, Date toDate, long statusID)
			throws ServerArchipelException {
		// Size and finishing method are each bound twice: once for the '<= 0' test that turns the
		// filter off, and once for the comparison. For example, size -1 with finishing method 7
		// matches every size but only method 7. Both dates are inclusive, and 0 is the fallback
		// handed to queryLong.
		return (int) DbUtils.queryLong(0, "select sum(nvl(PNL.DELIVEREDAMOUNT, 0)) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ? and (? <= 0 or PNL.SIZEDEFINITION_ID = ?) and (? <= 0 or PNL.FINISHINGMETHOD_ID = ?)"
				+ " and PN.DELIVERYDATE between ? and ? and PN.STATUS_ID = ?", distributionPointID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID,
				finishingMethodID, fromDate, toDate, statusID);
	}

	/**
	 * Set by Spring through the setter below; actionsAfterCreate writes through it.
	 */
	private PDPackingNoteLineSpecial pdPackingNoteLineSpecial;

	@org.springframework.beans.factory.annotation.Autowired
	public void setPdPackingNoteLineSpecial(PDPackingNoteLineSpecial pdPackingNoteLineSpecial) {
		this.pdPackingNoteLineSpecial = pdPackingNoteLineSpecial;
	}

	/** A stored line's new special quantities (flag 'I') are created with it too. */
	@Override
	protected void actionsAfterStore(PackingNoteLine line) throws ServerArchipelException {
		// This way a store also writes a special quantity that is still flagged 'I'.
		actionsAfterCreate(line);
	}

	/** A new line's special quantities (flag 'I') are created with it, under the line's ID. */
	@Override
	protected void actionsAfterCreate(PackingNoteLine line) throws ServerArchipelException {
		// Runs after the line has its ID. The flag turns to 'X' after the write, so a later store
		// or create of the same line does not insert it again.
		if (line.getPackingNoteLineSpecial() != null && line.getPackingNoteLineSpecial().getDbFlag() == 'I') {
			pdPackingNoteLineSpecial.createForPackingNoteLine(line.getID(), line.getPackingNoteLineSpecial());
			line.getPackingNoteLineSpecial().setDbFlag('X');
		}
	}

	// ---- the queries of the delivery manager, the scan and invoice generators ----

	private boolean exists(String sqlStatement, Object... params) throws ServerArchipelException {
		Object v = queryValue(sqlStatement, params);
		// Returns false when there is no row, when the value is NULL, or after a failure that the
		// handler did not rethrow.
		return v != null && ((Number) v).longValue() > 0;
	}

	private static String marks(int n) {
		// With no values the list becomes '(null)', which is valid SQL that matches nothing, where
		// '()' would be a syntax error. Otherwise it holds one marker per value, from getParams.
		return n == 0 ? "(null)" : "(" + getParams(n) + ")";
	}

	/** Whether the note has lines with less delivered than to be delivered. */
	public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
		// NULL amounts count as 0, so a line with neither amount is not outstanding.
		return exists("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(DELIVEREDAMOUNT, 0) < nvl(TOBEDELIVEREDAMOUNT, 0)", packingNoteID);
	}

	/** Whether another processed note of the line's customer has a line of its product with an automatic replacement quantity. */
	public boolean existsOtherProcessedPNWithAutoReplacement(PackingNoteLine line) throws ServerArchipelException {
		// The other note must share the customer of the line's note, differ from it and carry
		// status code '30'. A line without a note or product is queried with -1 for that ID.
		return exists("select count(*) from PACKINGNOTELINE O, PACKINGNOTE OPN, PACKINGNOTE PN, STATUS S where OPN.PACKINGNOTE_ID = O.PACKINGNOTE_ID and S.STATUS_ID = OPN.STATUS_ID"
				+ " and S.CODE = '30' and PN.PACKINGNOTE_ID = ? and OPN.CUSTOMER_ID = PN.CUSTOMER_ID and OPN.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID and O.PRODUCT_ID = ?"
				+ " and nvl(O.AUTOREPLACEMENTQTY, 0) > 0", line.getPackingNote() != null ? line.getPackingNote().getID() : -1L, line.getProduct() != null ? line.getProduct().getID() : -1L);
	}

	/** The note's line of the product, size and finishing method (for a unique item), or -1. */
	public long existsPackingNoteLineForPNAndUI(long packingNoteID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// A size or finishing method of 0 or less matches any, each bound twice as in
		// getTotalDelivered; min returns the lowest matching line.
		return DbUtils.queryLong(-1, "select min(PACKINGNOTELINE_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?)"
				+ " and (? <= 0 or FINISHINGMETHOD_ID = ?)", packingNoteID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID);
	}

	/** The codes of the products on the notes that have no weighing category. */
	public List<String> existsWeighingCategoryForPackingNoteLines(List<Long> packingNoteIDs) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// The IDs bind in list order to the markers from marks, and an empty list gives an empty
		// result. Codes come back sorted and without repeats.
		for (Object[] row : DbUtils.queryRows("select distinct P.CODE from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and P.WEIGHINGCATEGORY_ID is null"
				+ " and PNL.PACKINGNOTE_ID in " + marks(packingNoteIDs.size()) + " order by 1", packingNoteIDs.toArray())) {
			result.add((String) row[0]);
		}
		return result;
	}

	/** Loads the lines of each note into it, for invoicing. */
	public void fillLinesToInvoice(List<PackingNote> packingNotes) throws ServerArchipelException {
		for (PackingNote pn : packingNotes) {
			// Runs one query per note and replaces the note's line list with a fresh copy.
			pn.setAllPackingNoteLines(new ArrayList<>(getPackingNoteLines(pn.getID())));
		}
	}

	/** The contents of the OR pack line (PACKINGNOTELINECONTENT) as pack contents. */
	public ArrayList<obvatia.bl.product.PackContents> getAllORPackingNoteLineContents(long packingNoteLineID) throws ServerArchipelException {
		ArrayList<obvatia.bl.product.PackContents> result = new ArrayList<>();
		// Column 5 is the line's own product, which becomes the pack; rows sort by content
		// product, then by size.
		for (Object[] row : DbUtils.queryRows("select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY, PNL.PRODUCT_ID from PACKINGNOTELINECONTENT PNLC,"
				+ " PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = PNLC.PACKINGNOTELINE_ID and PNLC.PACKINGNOTELINE_ID = ? order by 1, 2", packingNoteLineID)) {
			obvatia.bl.product.PackContents content = new obvatia.bl.product.PackContents();
			content.setPack(new obvatia.bl.product.Product(DbUtils.asLong(row[4])));
			content.setProduct(new obvatia.bl.product.Product(DbUtils.asLong(row[0])));
			// A NULL size or finishing method stays null on the content.
			content.setSizeDefinition(row[1] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(row[1])));
			content.setFinishingMethod(row[2] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(row[2])));
			// The quantity is narrowed to int.
			content.setAmount((int) DbUtils.asLong(row[3]));
			result.add(content);
		}
		return result;
	}

	/** The note's lines in packing sequence, for exchange cart packing. */
	public List<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
		// Product ID breaks ties between lines with the same packing sequence.
		return select(SELECT + " where PACKINGNOTE_ID = ? order by PACKINGSEQUENCE, PRODUCT_ID", null, packingNoteID);
	}

	/** The delivered lines of the route control's processed notes, for the outscan per route. */
	public List<PackingNoteLine> getLinesForOutscanPerRoute(long routeControlID) throws ServerArchipelException {
		// Takes only the route control's notes with status code '30', and only lines with a
		// positive delivered amount (NULL as 0). They sort by note, then by packing sequence.
		return select(SELECT + " where PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '30'"
				+ " and PN.ROUTECONTROL_ID = ?) and nvl(DELIVEREDAMOUNT, 0) > 0 order by PACKINGNOTE_ID, PACKINGSEQUENCE", null, routeControlID);
	}

	/** The note's lines for the packing workstation, in packing sequence (the language does not change the lines). */
	public List<PackingNoteLine> getPNLforPackingTS(long packingNoteID, long languageID) throws ServerArchipelException {
		return select(SELECT + " where PACKINGNOTE_ID = ? order by PACKINGSEQUENCE, PRODUCT_ID, SIZEDEFINITION_ID", null, packingNoteID);
	}

	/** The sales notes (origin 5) of the invoiced sales history's work orders' customers and products that carry the invoice. */
	public List<Long> getPackingNoteFromSalesOrder(List<obvatia.bl.garment.GarmentSalesHistory> salesHistory, obvatia.bl.billing.InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		for (obvatia.bl.garment.GarmentSalesHistory gsh : salesHistory) {
			// Runs one query per sales history entry. The contains test drops IDs already found,
			// so each note appears once, in the order it was first found.
			for (Long id : DbUtils.queryLongs("select distinct PN.PACKINGNOTE_ID from PACKINGNOTE PN, PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ " and PN.ORIGIN = 5 and PN.CUSTOMER_ID = ? and PNL.PRODUCT_ID = ? and PNL.INVOICEHEADER_ID = ?", gsh.getCustomerID(), gsh.getProductID(), invoiceHeader.getID())) {
				if (!result.contains(id)) {
					result.add(id);
				}
			}
		}
		return result;
	}

	/** The lines of the multi-read scan batch's note. */
	public List<PackingNoteLine> getPackingNoteLinesAndMultireadScans(long multireadScanBatchID) throws ServerArchipelException {
		return select(SELECT + " where PACKINGNOTE_ID = (select PACKINGNOTE_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?) order by PACKINGSEQUENCE, PRODUCT_ID",
				null, multireadScanBatchID);
	}

	/** The product, size and finishing method (loaded) with its bundle quantity (of its latest line) and type (the product's put-up type). */
	public obvatia.bl.delivery.PackingNoteProductDTO getPackingNoteProduct(long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		obvatia.bl.delivery.PackingNoteProductDTO dto = new obvatia.bl.delivery.PackingNoteProductDTO();
		dto.setProduct(new obvatia.bl.product.Product(productID));
		// An ID of 0 or less means no size or finishing method, and nothing is loaded for it.
		dto.setSizeDefinition(sizeDefinitionID > 0 ? new obvatia.bl.product.SizeDefinition(sizeDefinitionID) : null);
		dto.setFinishingMethod(finishingMethodID > 0 ? new obvatia.bl.product.FinishingMethod(finishingMethodID) : null);
		// with their codes and descriptions, as the client shows them
		getPersistenceDelegateByPO(obvatia.bl.product.Product.class).loadInfo(dto.getProduct());
		if (dto.getSizeDefinition() != null) {
			getPersistenceDelegateByPO(obvatia.bl.product.SizeDefinition.class).loadInfo(dto.getSizeDefinition());
		}
		if (dto.getFinishingMethod() != null) {
			getPersistenceDelegateByPO(obvatia.bl.product.FinishingMethod.class).loadInfo(dto.getFinishingMethod());
		}
		// the bundle quantity: the one the product was last packed in
		dto.setBundleQty((int) DbUtils.queryLong(0, "select max(BUNDLEQTY) from PACKINGNOTELINE where PRODUCT_ID = ? and PACKINGNOTELINE_ID = (select max(PACKINGNOTELINE_ID)"
				+ " from PACKINGNOTELINE where PRODUCT_ID = ? and BUNDLEQTY is not null)", productID, productID));
		// The type is the product's put-up type, with 0 as queryLong's fallback. The same fallback
		// applies to the bundle quantity above, where the subquery picks the product's highest
		// line ID with a bundle quantity and max reads that line's value.
		dto.setType((int) DbUtils.queryLong(0, "select PUTUPTYPE from PRODUCT where PRODUCT_ID = ?", productID));
		return dto;
	}

	/** The products of the note's distribution point's product list (a distribution point of the customer, when given) that the note has no line of yet. */
	public List<obvatia.bl.delivery.PackingNoteProductDTO> getProductsForAddToPackingNote(long packingNoteID, long distributionPointID, Date date, long customerID)
			throws ServerArchipelException {
		List<obvatia.bl.delivery.PackingNoteProductDTO> result = new ArrayList<>();
		// Markers bind in order: distribution point, customer twice (the '<= 0' test, then the
		// comparison), then the note. A customer of 0 or less drops the customer filter. A product
		// is left out when the note has a line of the same product and size, with NULL sizes
		// counting as 0; the finishing method is not compared.
		for (Object[] row : DbUtils.queryRows("select PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.DISTRIBUTIONPOINT_ID = ?"
				+ " and (? <= 0 or PLPD.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " where D.CUSTOMER_ID = ?)) and not exists (select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.PRODUCT_ID = PLPD.PRODUCT_ID"
				+ " and nvl(PNL.SIZEDEFINITION_ID, 0) = nvl(PLPD.SIZEDEFINITION_ID, 0)) order by 1, 2, 3", distributionPointID, customerID, customerID, packingNoteID)) {
			// Each row costs several more queries, as getPackingNoteProduct loads the product,
			// size and finishing method and looks up two values.
			result.add(getPackingNoteProduct(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2])));
		}
		return result;
	}

	/** The quantity of the product on the customer's notes delivered in the period. */
	public int getQuantityPackingNoteLines(long customerID, long productID, long sizeID, long finishingMethodID, Date startDate, Date endDate) throws ServerArchipelException {
		// Sums the amount to be delivered (NULL as 0) over notes whose delivery date falls in the
		// period, both ends included. A size or finishing method of 0 or less matches any.
		return (int) DbUtils.queryLong(0, "select sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " and PN.CUSTOMER_ID = ? and PNL.PRODUCT_ID = ? and (? <= 0 or PNL.SIZEDEFINITION_ID = ?) and (? <= 0 or PNL.FINISHINGMETHOD_ID = ?) and PN.DELIVERYDATE between ? and ?",
				customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, startDate, endDate);
	}

	/** The number of unique items delivered on the line. */
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
		// Returns the count, not a boolean; 0 means none.
		return (int) DbUtils.queryLong(0, "select count(*) from UNIQUEITEM where PACKINGNOTELINE_ID = ?", packingNoteLineID);
	}

	/** Whether the line is linked to a (virtual) unique bundle. */
	public boolean isPNLLinkedToVirtualBundle(long packingNoteLineID) throws ServerArchipelException {
		return exists("select count(*) from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? and UNIQUEBUNDLE_ID is not null", packingNoteLineID);
	}

	/** Whether the line's quantity is scanned already (scanned quantity reaches the quantity to be delivered). */
	public boolean isPNLQtyALreadyScanned(long packingNoteLineID) throws ServerArchipelException {
		// Scanned must be above 0, so a line with nothing to deliver and nothing scanned does not
		// count. For example, 10 to deliver and 10 scanned gives true, while 0 and 0 gives false.
		return exists("select count(*) from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? and nvl(SCANNEDQTY, 0) > 0 and nvl(SCANNEDQTY, 0) >= nvl(TOBEDELIVEREDAMOUNT, 0)",
				packingNoteLineID);
	}

	/** Whether the customer's notes on the route control have lines with a bulk put-up type (above 1). */
	public boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long routeControlID, long customerID) throws ServerArchipelException {
		// NULL put-up types count as 0, so only values of 2 or more match.
		return exists("select count(*) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.ROUTECONTROL_ID = ? and PN.CUSTOMER_ID = ?"
				+ " and nvl(PNL.PUTUPTYPE, 0) > 1", routeControlID, customerID);
	}

	/** The line with its note loaded. */
	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long packingNoteLineID) throws ServerArchipelException {
		List<PackingNoteLine> lines = select(SELECT + " where PACKINGNOTELINE_ID = ?", null, packingNoteLineID);
		// Returns null when no line has the ID.
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** Loads the line's columns into it, for the delivery note dialog. */
	public void loadInfoFromDeliveryNoteDialog(PackingNoteLine line) throws ServerArchipelException {
		loadInfo(line);
	}

	/**
	 * The note's lines for the container shipping weighing (only those with something delivered, when the product and size weights are checked),
	 * each with its product's weighing category and, as its amount, the weight of a piece: the size's theoretical weight before the product's.
	 */
	public List<PackingNoteLine> loadLinesForContainerShipping(long packingNoteID, boolean checkProductAndProductSizeWeights) throws ServerArchipelException {
		// The delivered filter treats NULL as 0, and the lines sort by packing sequence.
		List<PackingNoteLine> lines = select(SELECT + " where PACKINGNOTE_ID = ?" + (checkProductAndProductSizeWeights ? " and nvl(DELIVEREDAMOUNT, 0) > 0" : "")
				+ " order by PACKINGSEQUENCE", null, packingNoteID);
		for (PackingNoteLine line : lines) {
			// For each line, the left join finds the product's size row if there is one. A line
			// without a size binds -1, which joins none, so nvl falls back to the product's
			// weight. Each line needs a product, which is dereferenced here, and its product row
			// must exist, since get(0) reads the first row.
			Object[] row = DbUtils.queryRows("select P.WEIGHINGCATEGORY_ID, nvl(PS.THEORETICALWEIGHT, P.THEORETICALWEIGHT) from PRODUCT P left join PRODUCTSIZE PS"
					+ " on PS.PRODUCT_ID = P.PRODUCT_ID and PS.SIZEDEFINITION_ID = ? where P.PRODUCT_ID = ?", line.getSizeDefinition() == null ? -1 : line.getSizeDefinition().getID(),
					line.getProduct().getID()).get(0);
			line.getProduct().setWeighingCategory(new obvatia.bl.product.WeighingCategory(DbUtils.asLong(row[0])));
			// The line's amount is overwritten with the weight of one piece.
			line.setAmount(DbUtils.asDouble(row[1]));
		}
		return lines;
	}

	/** Marks the lines that items are scanned onto (linked scans). */
	public void loadPackingNoteLinesLinkedScans(long packingNoteID, List<PackingNoteLine> lines) throws ServerArchipelException {
		for (PackingNoteLine line : lines) {
			// Runs one count per line; a line is linked when any unique item points at it.
			line.setLinkedScans(DbUtils.queryLong(0, "select count(*) from UNIQUEITEM where PACKINGNOTELINE_ID = ?", line.getID()) > 0);
		}
	}

	/** The note's lines of virtual bundles are delivered as scanned: their items count as delivered; the number of lines changed. */
	public int outscanForVirtualBundles(obvatia.callback.CallbackObject progress, long packingNoteID, long businessUnitID, long systemUserID, long workstationID,
			boolean hasInternalCalc) throws ServerArchipelException {
		// For every line of the note with a unique bundle, delivered and scanned both become the
		// bundle quantity (NULL as 0). Returns the number of lines updated, or 0 after a failure
		// that the handler did not rethrow.
		return execute("update PACKINGNOTELINE set DELIVEREDAMOUNT = nvl(BUNDLEQTY, 0), SCANNEDQTY = nvl(BUNDLEQTY, 0), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where PACKINGNOTE_ID = ? and UNIQUEBUNDLE_ID is not null", systemUserID, new java.sql.Timestamp(System.currentTimeMillis()), packingNoteID);
	}

	/**
	 * The fragment ends with 'in ' and leaves the subquery open; callers append marks(n) and one
	 * ')' to close it.
	 */
	private static final String LINE_TYPE_PLPC = " and PRODUCTLISTPERCUSTOMER_ID in (select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where BILLINGMETHOD in ";

	/** Takes the invoice off the delivered lines of the invoice line types (billing methods). */
	public void removeInvoiceHeaderForDeliveredLines(long invoiceHeaderID, List<Integer> invoiceLineTypes) throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		params.add(invoiceHeaderID);
		params.addAll(invoiceLineTypes);
		// The invoice ID binds first, then the types in list order. An empty type list gives 'in
		// (null)' and so updates nothing.
		execute("update PACKINGNOTELINE set INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?" + LINE_TYPE_PLPC + marks(invoiceLineTypes.size()) + ")", params.toArray());
	}

	/** Puts the invoice on the delivered lines of the invoice's notes of the invoice line types (billing methods) that carry no invoice. */
	public void updateInvoiceHeaderForDeliveredLines(long invoiceHeaderID, List<Integer> invoiceLineTypes) throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		params.add(invoiceHeaderID);
		// The invoice ID is bound twice: first as the value to set, then as the filter that picks
		// the notes carrying it. Lines already on an invoice, and lines delivering 0 or NULL, are
		// left alone.
		params.add(invoiceHeaderID);
		params.addAll(invoiceLineTypes);
		execute("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null and nvl(DELIVEREDAMOUNT, 0) <> 0 and PACKINGNOTE_ID in (select PACKINGNOTE_ID"
				+ " from PACKINGNOTE where INVOICEHEADER_ID = ?)" + LINE_TYPE_PLPC + marks(invoiceLineTypes.size()) + ")", params.toArray());
	}

	/**
	 * The incidental inventory report: per customer (numbers between) the quantities delivered on notes not invoiced, written as a CSV file (to the
	 * export folder when asked, else the working folder) in the sort order (1 by product, else by customer) for the receiving employee's job.
	 */
	public void sendIncidentalInventory(long fromCustomerNo, long toCustomerNo, long employeeID, int sortOrder, long absLogProcessJobID, boolean exportToFolder)
			throws ServerArchipelException, java.sql.SQLException {
		// Fields are separated by semicolons and lines end in CRLF; values are appended as their
		// string forms, without quotes.
		StringBuilder csv = new StringBuilder("CUSTOMERNUMBER;PRODUCT;QUANTITY\r\n");
		// Gives one row per customer number and product code, summing the delivered amounts (NULL
		// as 0) of lines without an invoice. sortOrder 1 orders by product code, then customer
		// number; any other value orders the other way round.
		for (Object[] row : DbUtils.queryRows("select C.CUSTOMERNUMBER, P.CODE, sum(nvl(PNL.DELIVEREDAMOUNT, 0)) from PACKINGNOTELINE PNL, PACKINGNOTE PN, CUSTOMER C, PRODUCT P"
				+ " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and C.CUSTOMER_ID = PN.CUSTOMER_ID and P.PRODUCT_ID = PNL.PRODUCT_ID and C.CUSTOMERNUMBER between ? and ?"
				+ " and PNL.INVOICEHEADER_ID is null group by C.CUSTOMERNUMBER, P.CODE order by " + (sortOrder == 1 ? "2, 1" : "1, 2"), fromCustomerNo, toCustomerNo)) {
			csv.append(row[0]).append(';').append(row[1]).append(';').append(row[2]).append("\r\n");
		}
		try {
			// The job ID names the file; Files.writeString creates it or overwrites an existing
			// one. An IOException becomes a ServerArchipelException that keeps the cause.
			java.nio.file.Files.writeString(java.nio.file.Paths.get(exportToFolder ? System.getProperty("user.dir") : ".", "IncidentalInventory_" + absLogProcessJobID + ".csv"),
					csv.toString());
		} catch (java.io.IOException e) {
			throw new ServerArchipelException("The incidental inventory could not be written: " + e.getMessage(), e);
		}
	}

	/** The sales history's products on the customers' sales notes (origin 5) get the invoice. */
	public void setLinesToInvoicedForSalesOrder(List<obvatia.bl.garment.GarmentSalesHistory> salesHistory, obvatia.bl.billing.InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		for (obvatia.bl.garment.GarmentSalesHistory gsh : salesHistory) {
			// Runs one update per history entry. Every line of the product that has no invoice, on
			// any origin 5 note of the customer, gets this invoice.
			execute("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null and PRODUCT_ID = ? and PACKINGNOTE_ID in (select PACKINGNOTE_ID from PACKINGNOTE"
					+ " where ORIGIN = 5 and CUSTOMER_ID = ?)", invoiceHeader.getID(), gsh.getProductID(), gsh.getCustomerID());
		}
	}

	/** The line's counterpart on the customer note (the parent note's line of the same product) takes its quantities. */
	public void updateCustomerPNline(PackingNoteLine line) throws ServerArchipelException {
		// Parameters bind as delivered, to deliver, product, size (0 when none, which matches a
		// NULL size through nvl), then the line's note, whose PARENTPACKINGNOTE_ID picks the note
		// to change. Every parent line of that product and size changes, whatever its finishing
		// method; a note without a parent changes nothing.
		execute("update PACKINGNOTELINE set DELIVEREDAMOUNT = ?, TOBEDELIVEREDAMOUNT = ? where PRODUCT_ID = ? and nvl(SIZEDEFINITION_ID, 0) = ? and PACKINGNOTE_ID = (select"
				+ " PARENTPACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?)", line.getDeliveredAmount(), line.getToBeDeliveredAmount(),
				line.getProduct() != null ? line.getProduct().getID() : -1L, line.getSizeDefinition() != null ? line.getSizeDefinition().getID() : 0L,
				line.getPackingNote() != null ? line.getPackingNote().getID() : -1L);
	}

	/** Adds the quantity to the line's delivered amount (or to its delivered COG quantity), and to what is to be delivered when asked. */
	public void updateDeliveredQty(boolean notCOG, int quantity, long packingNoteLineID, boolean alsoToBeDelivered) throws ServerArchipelException {
		// The delivered part uses a marker, while the to-deliver part writes the int into the SQL
		// text; NULL counts as 0. For example, notCOG true, quantity 5 and alsoToBeDelivered true
		// add 5 to both DELIVEREDAMOUNT and TOBEDELIVEREDAMOUNT. A negative quantity subtracts.
		execute("update PACKINGNOTELINE set " + (notCOG ? "DELIVEREDAMOUNT = nvl(DELIVEREDAMOUNT, 0) + ?" : "DELIVEREDCOGQTY = nvl(DELIVEREDCOGQTY, 0) + ?")
				+ (alsoToBeDelivered ? ", TOBEDELIVEREDAMOUNT = nvl(TOBEDELIVEREDAMOUNT, 0) + " + quantity : "") + " where PACKINGNOTELINE_ID = ?", quantity, packingNoteLineID);
	}

	/** Every line of the note is delivered as ordered. */
	public void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote pn) throws ServerArchipelException {
		// A NULL amount to deliver sets the delivered amount to 0.
		execute("update PACKINGNOTELINE set DELIVEREDAMOUNT = nvl(TOBEDELIVEREDAMOUNT, 0) where PACKINGNOTE_ID = ?", pn.getID());
	}

	/** Sets what the line orders (is to deliver). */
	public void updateOrderedQuantitiesOnPNL(int quantity, long packingNoteLineID) throws ServerArchipelException {
		// This overwrites the amount, unlike updateDeliveredQty, which adds to it.
		execute("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = ? where PACKINGNOTELINE_ID = ?", quantity, packingNoteLineID);
	}

	/** The note's lines whose IDs the given select (one parameter: the note) returns; the customer and date select nothing further. */
	public List<PackingNoteLine> loadAll(long packingNoteID, String idSelect, boolean withDetails, long customerID, Date deliveryDate) throws ServerArchipelException {
		// idSelect must have exactly one marker, which is bound with the note ID.
		List<Long> ids = DbUtils.queryLongs(idSelect, packingNoteID);
		List<PackingNoteLine> result = new ArrayList<>();
		// All lines of the note are loaded, then filtered, so the result keeps loadAll's ID order
		// rather than the order of idSelect.
		for (PackingNoteLine line : loadAll(packingNoteID)) {
			if (ids.contains(line.getID())) {
				result.add(line);
			}
		}
		return result;
	}
}
