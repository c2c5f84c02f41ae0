package obvatia.dal.delivery;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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

	private static final String SELECT = "select PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGSEQUENCE, PACKINGNOTE_ID, PUTUPTYPE, AUXILIARYSTATUS, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDBUNDLES, BUNDLEQTY, CORRECTEDDELIVERY, VARIATIONAMOUNT, STANDARDAMOUNT, SCANNEDQTY, ORIGIN, ACTUALDELIVERY, DELIVEREDCOGQTY, STOCKCOUNTQTY, AMOUNT, CREATIONTIMESTAMP, PRICE, NOCHARGEFIRSTISSUE, NOCHARGEACTIVESEASON, PRICECOG, AUTOREPLACEMENTQTY, NOCHARGEPREVREJECTED, DISCOUNT, LOCATION, REMARKFORPACKINGINSTRUCTIONS, CUSTOMCODE, CUSTOMDESC, REPLACEMENTQTY, ADJUSTMENTREASON_ID, UPDATERENTQTY, INVOICEHEADER_ID, CORRECTIONREASONCODE_ID, NOCHARGEPREVSHORTAGE, NOCHARGEFIRSTISSUECOG, NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG, QTYFREECLEANCHANGE, PRODUCTLISTPERCUSTOMER_ID, ASSEMBLEDQUANTITY, SUBSTITUTESIZE_ID, SUBSTITUTEPRODUCT_ID, PNLIDFORPACK, DETPLANTPRODUCTSETTINGS, CREATIONSYSTEMUSERID, QTYSOLD, TAXGROUPCODE, FREEOFCHARGEREASON_ID, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINE";

	public PDPackingNoteLine() {
		super("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGSEQUENCE, PACKINGNOTE_ID, PUTUPTYPE, AUXILIARYSTATUS, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDBUNDLES, BUNDLEQTY, CORRECTEDDELIVERY, VARIATIONAMOUNT, STANDARDAMOUNT, SCANNEDQTY, ORIGIN, ACTUALDELIVERY, DELIVEREDCOGQTY, STOCKCOUNTQTY, AMOUNT, CREATIONTIMESTAMP, PRICE, NOCHARGEFIRSTISSUE, NOCHARGEACTIVESEASON, PRICECOG, AUTOREPLACEMENTQTY, NOCHARGEPREVREJECTED, DISCOUNT, LOCATION, REMARKFORPACKINGINSTRUCTIONS, CUSTOMCODE, CUSTOMDESC, REPLACEMENTQTY, ADJUSTMENTREASON_ID, UPDATERENTQTY, INVOICEHEADER_ID, CORRECTIONREASONCODE_ID, NOCHARGEPREVSHORTAGE, NOCHARGEFIRSTISSUECOG, NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG, QTYFREECLEANCHANGE, PRODUCTLISTPERCUSTOMER_ID, ASSEMBLEDQUANTITY, SUBSTITUTESIZE_ID, SUBSTITUTEPRODUCT_ID, PNLIDFORPACK, DETPLANTPRODUCTSETTINGS, CREATIONSYSTEMUSERID, QTYSOLD, TAXGROUPCODE, FREEOFCHARGEREASON_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(55) + ")",
				"update PACKINGNOTELINE set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, PACKINGSEQUENCE = ?, PACKINGNOTE_ID = ?, PUTUPTYPE = ?, AUXILIARYSTATUS = ?, TOBEDELIVEREDAMOUNT = ?, DELIVEREDAMOUNT = ?, SCANNEDBUNDLES = ?, BUNDLEQTY = ?, CORRECTEDDELIVERY = ?, VARIATIONAMOUNT = ?, STANDARDAMOUNT = ?, SCANNEDQTY = ?, ORIGIN = ?, ACTUALDELIVERY = ?, DELIVEREDCOGQTY = ?, STOCKCOUNTQTY = ?, AMOUNT = ?, CREATIONTIMESTAMP = ?, PRICE = ?, NOCHARGEFIRSTISSUE = ?, NOCHARGEACTIVESEASON = ?, PRICECOG = ?, AUTOREPLACEMENTQTY = ?, NOCHARGEPREVREJECTED = ?, DISCOUNT = ?, LOCATION = ?, REMARKFORPACKINGINSTRUCTIONS = ?, CUSTOMCODE = ?, CUSTOMDESC = ?, REPLACEMENTQTY = ?, ADJUSTMENTREASON_ID = ?, UPDATERENTQTY = ?, INVOICEHEADER_ID = ?, CORRECTIONREASONCODE_ID = ?, NOCHARGEPREVSHORTAGE = ?, NOCHARGEFIRSTISSUECOG = ?, NOCHARGEGDDELIVERYFORPOOL = ?, NOCHARGEGDDELIVERYFORPOOLCOG = ?, QTYFREECLEANCHANGE = ?, PRODUCTLISTPERCUSTOMER_ID = ?, ASSEMBLEDQUANTITY = ?, SUBSTITUTESIZE_ID = ?, SUBSTITUTEPRODUCT_ID = ?, PNLIDFORPACK = ?, DETPLANTPRODUCTSETTINGS = ?, CREATIONSYSTEMUSERID = ?, QTYSOLD = ?, TAXGROUPCODE = ?, FREEOFCHARGEREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
				"delete from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?");
		TABLENAME = "PACKINGNOTELINE";
		TABLENAME_ID = "PACKINGNOTELINE_ID";
		LOAD = SELECT + " where PACKINGNOTELINE_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		PackingNoteLine obj = (PackingNoteLine) po;
		return obj.getPackingNote() != null ? obj.getPackingNote().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteLine obj, long sysUserID) throws Exception {
		if (obj.getPackingNote() == null) {
			obj.setPackingNote(new PackingNote(parentID));
		}
		return create(stmt, obj, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteLine obj, long sysUserID) throws Exception {
		if (obj.getPackingNote() == null) {
			obj.setPackingNote(new PackingNote(parentID));
		}
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<PackingNoteLine> loadAll(long parentID) throws ServerArchipelException {
		return select(SELECT + " where PACKINGNOTE_ID = ? order by PACKINGNOTELINE_ID", null, parentID);
	}

	@Override
	public void loadInfo(PackingNoteLine obj) throws ServerArchipelException {
		loadInfoFromPersistenceDelegate(obj);
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteLine obj, long sysUserID, int idx) throws SQLException {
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
		stmt.setString(idx++, obj.isDetPlantProductSettings() ? "Y" : "N");
		stmt.setLong(idx++, obj.getCreationSystemUserId());
		stmt.setInt(idx++, obj.getQtySold());
		stmt.setString(idx++, obj.getTaxGroupCode());
		if (obj.getFreeOfChargeReason() != null) {
			stmt.setLong(idx++, obj.getFreeOfChargeReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteLine obj) throws SQLException {
		int idx = 2;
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
		obj.setDetPlantProductSettings("Y".equals(rs.getString(idx++)));
		obj.setCreationSystemUserId(rs.getLong(idx++));
		obj.setQtySold(rs.getInt(idx++));
		obj.setTaxGroupCode(rs.getString(idx++));
		long freeOfChargeReasonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLine obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINE");
		stmt.setLong(1, id);
		obj.setID(id);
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
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteLine obj = new PackingNoteLine(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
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
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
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
		return 0;
	}

	/** The lines of the packing note. */
	public List<PackingNoteLine> getPackingNoteLines(long packingNoteID) throws ServerArchipelException {
		return loadAll(packingNoteID);
	}

	/** Deletes the lines of the packing note that were added by hand (origin 2) and have no amount. */
	public void deleteManuallyAddedPackingNoteLinesWithZeroAmount(long packingNoteID) throws ServerArchipelException {
		execute("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ? and ORIGIN = 2 and TOBEDELIVEREDAMOUNT = 0 and DELIVEREDAMOUNT = 0", packingNoteID);
	}

	/** Deletes the lines of the packing note that deliver nothing. */
	public void removeLinesWithDeliveredAmountZero(long packingNoteID) throws ServerArchipelException {
		execute("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ? and DELIVEREDAMOUNT = 0", packingNoteID);
	}

	/** The line of the packing note for the product, size and finishing method, or null. */
	public PackingNoteLine getPackingNoteLine(long packingNoteID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		List<PackingNoteLine> lines = select(SELECT + " where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?",
				null, packingNoteID, productID, sizeDefinitionID, finishingMethodID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** The line of the packing note for the product and size, or null. */
	public PackingNoteLine getPackingNoteLine(long packingNoteID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		List<PackingNoteLine> lines = select(SELECT + " where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				null, packingNoteID, productID, sizeDefinitionID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** Stores the delivered quantities of the lines. */
	public void updateDeliveredQuantities(List<PackingNoteLine> lines) throws ServerArchipelException {
		for (PackingNoteLine line : lines) {
			execute("update PACKINGNOTELINE set DELIVEREDAMOUNT = ?, DELIVEREDCOGQTY = ?, ACTUALDELIVERY = ?, SCANNEDBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " where PACKINGNOTELINE_ID = ?", line.getDeliveredAmount(), line.getDeliveredCogQty(), line.getActualDelivery(),
					line.getScannedBundles(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), line.getID());
		}
	}

	/** The quantity of the line that is assembled in OR packs. */
	public int getAssembledQtyForPNL(long packingNoteLineID) throws ServerArchipelException {
		Object qty = queryValue("select count(*) from UNIQUEORPACK where ASSEMBLEPACKINGNOTELINE_ID = ?", packingNoteLineID);
		return qty == null ? 0 : ((Number) qty).intValue();
	}

	/** Detaches the bundle from the line: its quantity is no longer counted as scanned on it. */
	public void unlinkUniqueBundleFromPackingNoteLine(long packingNoteLineID, long uniqueBundleID) throws ServerArchipelException {
		execute("update PACKINGNOTELINE set SCANNEDBUNDLES = SCANNEDBUNDLES - 1,"
				+ " SCANNEDQTY = SCANNEDQTY - nvl((select UB.QUANTITY from UNIQUEBUNDLE UB where UB.UNIQUEBUNDLE_ID = ?), 0)"
				+ " where PACKINGNOTELINE_ID = ? and SCANNEDBUNDLES > 0", uniqueBundleID, packingNoteLineID);
	}

	/**
	 * The quantity delivered on the processed packing notes (PN/30) of the customer, department and
	 * distribution point for the product and size in the period.
	 */
	public long getTotalDelivered(long customerID, long departmentID, long distributionPointID, long productID, Date fromDate, Date toDate,
			long sizeDefinitionID) throws ServerArchipelException {
		Object total = queryValue("select nvl(sum(PNL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " where D.CUSTOMER_ID = ? and (? < 1 or D.DEPARTMENT_ID = ?) and (? < 1 or DP.DISTRIBUTIONPOINT_ID = ?)"
				+ " and PNL.PRODUCT_ID = ? and (? < 1 or PNL.SIZEDEFINITION_ID = ?) and PN.DELIVERYDATE between ? and ?"
				+ " and PN.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '30')",
				customerID, departmentID, departmentID, distributionPointID, distributionPointID, productID, sizeDefinitionID, sizeDefinitionID, fromDate, toDate);
		return total == null ? 0 : ((Number) total).longValue();
	}

	private PDPackingNoteLineSpecial pdPackingNoteLineSpecial;

	@org.springframework.beans.factory.annotation.Autowired
	public void setPdPackingNoteLineSpecial(PDPackingNoteLineSpecial pdPackingNoteLineSpecial) {
		this.pdPackingNoteLineSpecial = pdPackingNoteLineSpecial;
	}

	/** A new line's special quantities (flag 'I') are created with it, under the line's ID. */
	@Override
	protected void actionsAfterCreate(PackingNoteLine line) throws ServerArchipelException {
		if (line.getPackingNoteLineSpecial() != null && line.getPackingNoteLineSpecial().getDbFlag() == 'I') {
			pdPackingNoteLineSpecial.createForPackingNoteLine(line.getID(), line.getPackingNoteLineSpecial());
			line.getPackingNoteLineSpecial().setDbFlag('X');
		}
	}
}
