/*
 * Maps the PRODUCTORPACK table to ProductORPack objects, keyed by the product's own ID, and
 * answers the queries about OR packs for assembly, label printing and scanning. The constructor
 * fills the inherited statement strings, and the overridden create, store and loadInfo bind and
 * read them. bindColumns and readColumns follow the column order of SELECT, so insert, update and
 * read stay aligned through one list. Full objects are read through select and single values
 * through queryValue, both on the transaction's connection, while the DTO queries go through
 * DbUtils helpers. Errors inside select and queryValue are passed to ExceptionHandlerServer; if it
 * returns, the method returns what it has gathered so far.
 */
package obvatia.dal.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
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
 * The persistence delegate for {@link ProductORPack} objects (table PRODUCTORPACK).
 */
@Repository
public class PDProductORPack extends PersistenceDelegate<ProductORPack> {

	/**
	 * PRODUCT_ID comes first, at index 1, and the six columns after it are what readColumns reads
	 * from index 2 and what bindColumns binds, in this order.
	 */
	private static final String SELECT = "select PRODUCT_ID, SUPPLIER_ID, TREATMENTTYPE_ID, ASSEMBLYLABELLAYOUT_ID, STERILE, SYSTEMUSER_ID, TIMESTAMP from PRODUCTORPACK";

	/**
	 * Parameter order is part of the contract: CREATE takes the ID first and then bindColumns' six
	 * values, while STORE takes the six values first and the ID last. create and store depend on
	 * this order.
	 */
	public PDProductORPack() {
		TABLENAME = "PRODUCTORPACK";
		TABLENAME_ID = "PRODUCT_ID";
		LOAD = SELECT + " where PRODUCT_ID = ?";
		// The seven listed columns must match the seven parameters that create binds: the ID, then
		// the six from bindColumns.
		CREATE = "insert into PRODUCTORPACK (PRODUCT_ID, SUPPLIER_ID, TREATMENTTYPE_ID, ASSEMBLYLABELLAYOUT_ID, STERILE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PRODUCTORPACK set SUPPLIER_ID = ?, TREATMENTTYPE_ID = ?, ASSEMBLYLABELLAYOUT_ID = ?, STERILE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTORPACK where PRODUCT_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ProductORPack obj, long sysUserID, int idx) throws SQLException {
		// A missing reference is written as a NUMERIC null rather than as an ID. readColumns turns
		// that null back into an unset reference.
		if (obj.getSupplier() != null) {
			stmt.setLong(idx++, obj.getSupplier().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getTreatmentType() != null) {
			stmt.setLong(idx++, obj.getTreatmentType().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getAssemlyLabelLayout() != null) {
			stmt.setLong(idx++, obj.getAssemlyLabelLayout().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The sterile value is an int flag and is written as it is.
		stmt.setInt(idx++, obj.getSterile());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is always the current server time, not the object's own timestamp, so the
		// object holds the old value until it is loaded again.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// The returned index is the next free parameter. Starting at 2 (create) it returns 8;
		// starting at 1 (store) it returns 7, where store binds the ID.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ProductORPack obj) throws SQLException {
		// Starts at 2 because column 1 is PRODUCT_ID, which the caller already has: select passes
		// it to the constructor, and loadInfo binds it as the key.
		int idx = 2;
		// getLong returns 0 for SQL NULL, so wasNull decides. A null reference leaves the object's
		// field untouched rather than clearing it.
		long supplierID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSupplier(new Supplier(supplierID));
		}
		long treatmentTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTreatmentType(new TreatmentType(treatmentTypeID));
		}
		long assemlyLabelLayoutID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setAssemlyLabelLayout(new LabelLayout(assemlyLabelLayoutID));
		}
		obj.setSterile(rs.getInt(idx++));
		// A NULL SYSTEMUSER_ID reads as 0.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		// No ID is generated here: the row takes the ID the object already carries, unlike
		// PDSterilizationRun.create, which draws a new one.
		long id = obj.getID();
		stmt.setLong(1, id);
		obj.setID(id);
		// The ID sits at parameter 1, so the columns are bound from 2 on.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		// In STORE the six columns come first, so the returned index 7 is the placeholder of the
		// where clause.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row raises an SQLException, so storing an unsaved pack is not
		// ignored without notice.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductORPack obj) throws Exception {
		ResultSet rs = null;
		try {
			// The object is filled in place, using the statement prepared from LOAD.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NoDataFoundException with the ID in its message.
			if (!rs.next()) {
				throw new NoDataFoundException("PRODUCTORPACK " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed here; the statement stays with the caller that passed
			// it in.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ProductORPack> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// A null where clause means the criteria add no condition, so no criteria are passed and
		// nothing is bound. Rows always come ordered by PRODUCT_ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PRODUCT_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<ProductORPack> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// The connection belongs to the transaction and is not closed here; only the result set
		// and statement are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductORPack> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria variables are bound first, then the positional parameters from index 1.
			// getCollection passes only criteria, and the public callers below pass only
			// parameters.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 gives the ID to the constructor; readColumns reads the rest.
				ProductORPack obj = new ProductORPack(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the error are
			// returned.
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
			// Only the first column of the first row is read. No row and a NULL value both give
			// null, so callers cannot tell them apart.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception.
		return null;
	}

	/**
	 * Whether the OR pack has cooled down: none of its sterilizations has a cool-down end time that
	 * is still to come.
	 */
	public boolean isORPackCooledDown(long uniqueORPackID) throws ServerArchipelException {
		// Counts this unique item's sterilizations whose cool-down ends after now. Example:
		// cool-down end 10:30 and now 10:20 gives count 1, so the pack is not cooled down. A NULL
		// COOLDOWNENDTIME fails the comparison and never blocks.
		Object count = queryValue("select count(*) from UNIQUEORPACKSTERILE UOS join STERILIZATIONRUN SR on SR.STERILIZATIONRUN_ID = UOS.STERILIZATIONRUN_ID"
				+ " where UOS.UNIQUEITEM_ID = ? and SR.COOLDOWNENDTIME > ?", uniqueORPackID, Timestamp.valueOf(LocalDateTime.now()));
		// A null result counts as cooled down, the same as a count of 0.
		return count == null || ((Number) count).intValue() == 0;
	}

	/** The ID of the assembly label layout of the OR pack product, or -1. */
	public long getAssemblyLabelLayoutIDFromProductORPack(long productID) throws ServerArchipelException {
		Object id = queryValue("select ASSEMBLYLABELLAYOUT_ID from PRODUCTORPACK where PRODUCT_ID = ?", productID);
		// Both a missing row and a NULL column give -1. The Number cast accepts whatever numeric
		// type the driver returns.
		return id == null ? -1 : ((Number) id).longValue();
	}

	// ---- the OR pack queries of the OR manager, the label printing and the scan validation ----

	private List<ProductORPack> packs(String where, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + " where " + where + (sqlWhere != null ? " and " + sqlWhere : "") + " order by PRODUCT_ID", sqlWhere != null ? sc : null, params);
	}

	/** All OR products (their OR pack settings only). */
	public List<ProductORPack> getAllORProductsMinimalInfo() throws ServerArchipelException {
		// No condition: every row of PRODUCTORPACK, ordered by ID.
		return select(SELECT + " order by PRODUCT_ID", null);
	}

	/** The OR products of the criteria with the expiration code. */
	public List<ProductORPack> getAllProductsByExpirationCode(long expirationCodeID, SelectionCriteria sc) throws ServerArchipelException {
		// The subselect picks the products whose OR pack row has the expiration code.
		List<ProductORPack> result = select(SELECT + " where PRODUCT_ID in (select PRODUCT_ID from PRODUCTORPACK where EXPIRATIONCODE_ID = ?) order by PRODUCT_ID", null,
				expirationCodeID);
		// Criteria without a where clause leave the expiration-code list as it is.
		if (getSQLWhere(sc) == null) {
			return result;
		}
		// Otherwise the list is intersected in memory with the products of the criteria, keeping
		// the PRODUCT_ID order. Example: the code gives 1, 2, 3 and the criteria give 2, 3, 5, so
		// the result is 2, 3.
		List<Long> ofCriteria = new ArrayList<>();
		getCollection(sc).forEach(p -> ofCriteria.add(p.getID()));
		result.removeIf(p -> !ofCriteria.contains(p.getID()));
		return result;
	}

	/** The labels available for the product, size and finishing method (on the workstations' label lists). */
	public double getAvailableLabelsForProductID(long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Each filter value is bound twice, and a value of 0 or less switches that filter off.
		// Example: sizeDefinitionID 0 and finishingMethodID 7 sum all sizes, but only for method
		// 7.
		return DbUtils.asDouble(queryValue("select sum(QUANTITY) from ORLABELSPERWORKSTATION where PRODUCT_ID = ? and (? <= 0 or SIZE_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)",
				productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID));
	}

	/** The labels to print at the workstation: per product, size and finishing method, the quantity with their codes and descriptions. */
	public List<obvatia.dto.ors.DTOLabelsExecutor> getDTOLabelsExecutorsForPrintLabels(long workstationID) throws ServerArchipelException {
		List<obvatia.dto.ors.DTOLabelsExecutor> result = new ArrayList<>();
		// The session's language is used for both description joins. The left joins keep label
		// rows that have no size, no method or no description in that language; those fields are
		// then null.
		long languageID = getSession().getCurrentLanguage().getID();
		// Rows with a NULL or zero quantity are left out. The others are summed per product, size
		// and method and ordered by their IDs (columns 1, 3, 6).
		for (Object[] row : DbUtils.queryRows("select L.PRODUCT_ID, P.SHORTDESCRIPTION, L.SIZE_ID, SD.CODE, SDD.DESCRIPTION, L.FINISHINGMETHOD_ID, FM.CODE, FMD.DESCRIPTION, sum(L.QUANTITY)"
				+ " from ORLABELSPERWORKSTATION L join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = L.SIZE_ID"
				+ " left join SIZEDEFINITION_DESC SDD on SDD.SIZEDEFINITION_ID = L.SIZE_ID and SDD.LANGUAGE_ID = ?"
				+ " left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = L.FINISHINGMETHOD_ID left join FINISHINGMETHOD_DESC FMD on FMD.FINISHINGMETHOD_ID"
				+ " = L.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ? where L.WORKSTATION_ID = ? and nvl(L.QUANTITY, 0) > 0"
				+ " group by L.PRODUCT_ID, P.SHORTDESCRIPTION, L.SIZE_ID, SD.CODE, SDD.DESCRIPTION, L.FINISHINGMETHOD_ID, FM.CODE, FMD.DESCRIPTION order by 1, 3, 6",
				languageID, languageID, workstationID)) {
			obvatia.dto.ors.DTOLabelsExecutor dto = new obvatia.dto.ors.DTOLabelsExecutor();
			dto.setProductID(DbUtils.asLong(row[0]));
			dto.setProductDescription((String) row[1]);
			dto.setSizeDefinition(DbUtils.asLong(row[2]));
			dto.setSizeCode((String) row[3]);
			dto.setSizeDesc((String) row[4]);
			dto.setFmID(DbUtils.asLong(row[5]));
			dto.setFmCode((String) row[6]);
			dto.setFmDesc((String) row[7]);
			// The summed quantity is narrowed to int.
			dto.setQuantity((int) DbUtils.asLong(row[8]));
			result.add(dto);
		}
		return result;
	}

	/**
	 * Shared by the two assembly queries. It selects lines of OR pack products on notes whose
	 * status code is '10' or '20' and whose assembled quantity is below the quantity to deliver,
	 * with NULLs counted as 0. The business-unit value is bound twice, and 0 or less means all
	 * units.
	 */
	private static final String ASSEMBLE = " from PACKINGNOTELINE PNL, PACKINGNOTE PN, PRODUCTORPACK POP, STATUS S where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
			+ " and POP.PRODUCT_ID = PNL.PRODUCT_ID and S.STATUS_ID = PN.STATUS_ID and S.CODE in ('10', '20') and nvl(PNL.ASSEMBLEDQUANTITY, 0) < nvl(PNL.TOBEDELIVEREDAMOUNT, 0)"
			+ " and (? <= 0 or PN.PROCESSBUSINESSUNIT_ID = ?)";

	/** The open notes' OR pack lines still to be assembled (of the criteria's business unit, when it names one). */
	public ArrayList<obvatia.dto.ors.DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria's businessUnitID, or -1 when it is absent, which selects every unit through
		// the "<= 0" test.
		long buID = DbUtils.conditionLong(sc, "businessUnitID", -1L);
		ArrayList<obvatia.dto.ors.DTOAssemblePacks> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select PN.DELIVERYPOINT_ID, PNL.PRODUCT_ID, PN.DISTRIBUTIONPOINT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DELIVERYDATE,"
				+ " nvl(PNL.TOBEDELIVEREDAMOUNT, 0), nvl(PNL.ASSEMBLEDQUANTITY, 0)" + ASSEMBLE + " order by PN.DELIVERYDATE, PN.DELIVERYPOINT_ID, PNL.PRODUCT_ID", buID, buID)) {
			obvatia.dto.ors.DTOAssemblePacks dto = new obvatia.dto.ors.DTOAssemblePacks();
			// Nullable IDs become null references instead of objects with ID 0.
			dto.setDeliveryPoint(row[0] == null ? null : new obvatia.bl.customer.DeliveryPoint(DbUtils.asLong(row[0])));
			dto.setProduct(new Product(DbUtils.asLong(row[1])));
			dto.setDistributionPoint(row[2] == null ? null : new obvatia.bl.customer.DistributionPoint(DbUtils.asLong(row[2])));
			dto.setSizeDefinition(row[3] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(row[3])));
			dto.setFinishingMethod(row[4] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(row[4])));
			dto.setDeliveryDate(DbUtils.asDate(row[5]));
			dto.setToBeDeliveredQuantity((int) DbUtils.asLong(row[6]));
			dto.setAssembledQuantity((int) DbUtils.asLong(row[7]));
			// To do = to be delivered − assembled, for example 10 − 4 = 6. ASSEMBLE's filter keeps
			// it positive.
			dto.setToDoQuantity((int) (DbUtils.asLong(row[6]) - DbUtils.asLong(row[7])));
			result.add(dto);
		}
		return result;
	}

	/** The first delivery date with OR pack lines to assemble, or null. */
	public java.sql.Date getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException {
		long buID = DbUtils.conditionLong(sc, "businessUnitID", -1L);
		// An aggregate without group by always yields exactly one row, so get(0) exists. Its value
		// is null when no line qualifies.
		Object v = DbUtils.queryRows("select min(PN.DELIVERYDATE)" + ASSEMBLE, buID, buID).get(0)[0];
		return DbUtils.asDate(v);
	}

	/** The number of labels of the OR pack: one per uniquely coded content, at least one. */
	public int getLabelsPerORPack(long orPackID) throws ServerArchipelException {
		// One label per uniquely coded content, at least one. Example: 3 contents give 3 labels,
		// and none gives 1.
		return (int) Math.max(1, DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C where C.UNIQUEORPACKCONTENTS_ID"
				+ " = UC.UNIQUEORPACKCONTENTS_ID and C.UNIQUEITEM_ID = ?", orPackID));
	}

	// The status control DTOs below carry no fields in this program, so their lists stay empty.

	public List<obvatia.dto.ors.DTOORPackStatusControlCustomerDetails> getORCustomerDetailsInfo(long packingNoteID) throws ServerArchipelException {
		return new ArrayList<>();
	}

	public List<obvatia.dto.ors.DTOORPackStatusControlCustomer> getORCustomerInfo(SelectionCriteria sc, int labelsPer1Customer, int showAll, long customerID,
			long deliveryPointID, long procBU, long intBU, int deliveryOrHandover, java.sql.Date dateFrom, java.sql.Date dateTo) throws ServerArchipelException {
		return new ArrayList<>();
	}

	public List<obvatia.dto.ors.DTOORHistory> getORHistory(SelectionCriteria sc, long uniqueItemID, boolean isContent) throws ServerArchipelException {
		return new ArrayList<>();
	}

	public List<obvatia.dto.ors.DTOORPackStatusControlLabels> getORLabelsInfo(SelectionCriteria sc, int showAll, int forGenerate, long customerID, long deliveryPointID,
			long procBU, long intBU, int deliveryOrHandover, java.sql.Date dateFrom, java.sql.Date dateTo) throws ServerArchipelException {
		return new ArrayList<>();
	}

	public List<obvatia.dto.ors.DTOORPackStatusControlShowOrders> getOROrders(long productID, long sizeDefinitionID, long finishingMethodID, long deliveryPointID, long procBU,
			SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	public List<obvatia.dto.ors.DTOORPackStatusControlShowOrders> getORProcessOrders(long businessUnitID, long departmentID, int showAll, Long processingDate)
			throws ServerArchipelException {
		return new ArrayList<>();
	}

	public void saveOrUpdateORLabelsPerWorkstation(obvatia.dto.ors.DTOORPackStatusControlLabels labels, boolean forGenerate) throws ServerArchipelException {
		// the labels DTO carries no fields in this program: there is nothing to store
	}

	public UniqueORPack getORPackForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// Delivered packs count too, because checkDeliver is false.
		return getORPackForUniqueItem(uniqueItemID, false);
	}

	/** The OR pack that the unique item is a content of (only one not delivered yet, when asked), or null. */
	public UniqueORPack getORPackForUniqueItem(long uniqueItemID, boolean checkDeliver) throws ServerArchipelException {
		// If the item is in several packs, max picks the highest pack ID. checkDeliver is bound as
		// 1 or 0, and 1 keeps only packs without a delivery timestamp.
		long packID = DbUtils.queryLong(-1, "select max(C.UNIQUEITEM_ID) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C, UNIQUEORPACK P where C.UNIQUEORPACKCONTENTS_ID"
				+ " = UC.UNIQUEORPACKCONTENTS_ID and P.UNIQUEITEM_ID = C.UNIQUEITEM_ID and UC.UNIQUEITEM_ID = ? and (? = 0 or P.DELIVERYTIMESTAMP is null)", uniqueItemID,
				checkDeliver ? 1 : 0);
		// Any packID that is not positive, including the "no pack" result, gives null.
		return packID > 0 ? getUniqueORPack(packID) : null;
	}

	/** The OR pack (unique item), or null. */
	@SuppressWarnings("unchecked")
	public UniqueORPack getUniqueORPack(long uniqueItemID) throws ServerArchipelException {
		// The existence check comes first, so a missing pack gives null rather than a load
		// attempt.
		if (DbUtils.queryLong(0, "select count(*) from UNIQUEORPACK where UNIQUEITEM_ID = ?", uniqueItemID) == 0) {
			return null;
		}
		UniqueORPack pack = new UniqueORPack(uniqueItemID);
		((PersistenceDelegate<UniqueORPack>) getPersistenceDelegateByPO(UniqueORPack.class)).loadInfo(pack);
		return pack;
	}

	/** The OR pack (of the content item, when it is a pack content), or null. */
	public UniqueORPack getUniqueORPackWithContents(long uniqueItemID, boolean isPackContent) throws ServerArchipelException {
		// For a pack content the ID is the content's, so the enclosing pack is looked up, whether
		// or not it has been delivered.
		return isPackContent ? getORPackForUniqueItem(uniqueItemID, false) : getUniqueORPack(uniqueItemID);
	}

	/** Loads the product (its code) and its OR pack settings with the expiration code, for printing labels. */
	@SuppressWarnings("unchecked")
	public void loadProductAndProductORPackForPrintLabels(long productID, Product product, ProductORPack productORPack) throws SQLException {
		try {
			loadProductAndProductORPack(productID, product, productORPack);
		} catch (ServerArchipelException e) {
			// The failure is rethrown as an SQLException that keeps the message and the original
			// cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadProductAndProductORPack(long productID, Product product, ProductORPack productORPack) throws ServerArchipelException {
		((PersistenceDelegate<Product>) getPersistenceDelegateByPO(Product.class)).loadInfo(product);
		// The settings are read with a fresh select rather than loadInfo, so a missing
		// PRODUCTORPACK row leaves productORPack untouched instead of throwing.
		List<ProductORPack> list = select(SELECT + " where PRODUCT_ID = ?", null, productID);
		if (!list.isEmpty()) {
			ProductORPack loaded = list.get(0);
			// Only supplier, treatment type, layout and sterile are copied; the ID, system user
			// and timestamp of the given object stay as they were.
			productORPack.setSupplier(loaded.getSupplier());
			productORPack.setTreatmentType(loaded.getTreatmentType());
			productORPack.setAssemlyLabelLayout(loaded.getAssemlyLabelLayout());
			productORPack.setSterile(loaded.getSterile());
		}
		// The code is taken from the product only after the product has been loaded above.
		productORPack.setCode(product.getCode());
		// Each row replaces the expiration code, so the last row returned is kept, and no row
		// leaves the code unset.
		for (Object[] row : DbUtils.queryRows("select E.EXPIRATIONCODE_ID, E.CODE, E.DAYS from EXPIRATIONCODE E, PRODUCTORPACK P where E.EXPIRATIONCODE_ID = P.EXPIRATIONCODE_ID"
				+ " and P.PRODUCT_ID = ?", productID)) {
			obvatia.bl.ors.ExpirationCode code = new obvatia.bl.ors.ExpirationCode(DbUtils.asLong(row[0]));
			code.setCode((String) row[1]);
			code.setDays((int) DbUtils.asLong(row[2]));
			productORPack.setExpirationCode(code);
		}
	}
}
