/*
 * Stores and loads MULTIREADSCANBATCHCONTENTS rows, the single reads of a multi-read batch, and
 * builds the lists that each scan screen works on. create, store and loadInfo use the base class
 * statements together with bind and read, which keep the order of FIELDS. query turns any select
 * of the id and FIELDS into content objects. Most list methods go through contents, which selects
 * the ids of the matching reads with contentIDs and builds one row object from each id; the KNOWN
 * and POOL conditions pick the reads that name an item and were not rejected.
 * getMultiReadUniqueBundleContent aggregates the reads into one line per product, size and
 * finishing method.
 */
package obvatia.dal.scan;

import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for MULTIREADSCANBATCHCONTENTS: the items read in a multi-read scan batch (by sub-batch and ID code), with the reason when the batch procedure rejected one. */
@Repository
public class PDMultiReadScanBatchContents extends PersistenceDelegate<MultiReadScanBatchContents> {

	/**
	 * bind, read and the insert all follow this column order, so it can only change together with
	 * them.
	 */
	static final String FIELDS = "MULTIREADSCANBATCH_ID, PACKCONTENTS_ID, PRODUCT_ID, SIZEDEFINITION_ID, UNIQUEITEM_ID, IDCODE, MULTIREADEXCEPTIONREASON_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDMultiReadScanBatchContents() {
		// The ten placeholders are the id and the nine columns of FIELDS.
		CREATE = "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update MULTIREADSCANBATCHCONTENTS set MULTIREADSCANBATCH_ID = ?, PACKCONTENTS_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, UNIQUEITEM_ID = ?, IDCODE = ?, MULTIREADEXCEPTIONREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MULTIREADSCANBATCHCONTENTS_ID = ?";
		LOAD = "select MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCHCONTENTS_ID = ?";
		REMOVE = "delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCHCONTENTS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
		// The id is set on the object only after the insert has run without an exception.
		long id = getTableNextID(Transaction.getConnection(), "MULTIREADSCANBATCHCONTENTS");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
		// Binding from 1 fills indexes 1 to 9 and returns 10, the placeholder of the where
		// clause's id. If no row is found, an SQLException with vendor code 1403 is thrown.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the nine FIELDS values from idx on and returns the next index. SYSTEMUSER_ID is the
	 * caller's user and TIMESTAMP the JVM's current local time, so both are replaced on every
	 * write.
	 */
	private static int bind(PreparedStatement stmt, int idx, MultiReadScanBatchContents po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getMultiReadScanBatch()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPackContents()));
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueItem()));
		stmt.setString(idx++, po.getIDCode());
		stmt.setObject(idx++, DbUtils.idOf(po.getMultiReadException()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, MultiReadScanBatchContents po) throws SQLException {
		// Each nullable id is checked with wasNull right after getLong, which gives 0 for NULL;
		// without the check a missing reference would turn into an object with id 0. The objects
		// are built from their ids alone, and the unique item always comes back as a
		// UniqueItemNonPool.
		long multiReadScanBatchID = rs.getLong(idx++);
		po.setMultiReadScanBatch(rs.wasNull() ? null : new MultiReadScanBatch(multiReadScanBatchID));
		long packContentsID = rs.getLong(idx++);
		po.setPackContents(rs.wasNull() ? null : new PackContents(packContentsID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long uniqueItemID = rs.getLong(idx++);
		po.setUniqueItem(rs.wasNull() ? null : new UniqueItemNonPool(uniqueItemID));
		po.setIDCode(rs.getString(idx++));
		long exceptionReasonID = rs.getLong(idx++);
		po.setMultiReadException(rs.wasNull() ? null : new obvatia.bl.scan.MultiReadExceptionReason(exceptionReasonID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContents po) throws Exception {
		// Column 1 of LOAD is the id the object already has, so the fields are read from column 2
		// on.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<MultiReadScanBatchContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// With no condition there is no where clause, and every content row comes back, ordered by
		// id.
		return query("select MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + " from MULTIREADSCANBATCHCONTENTS" + (where == null ? "" : " where " + where) + " order by MULTIREADSCANBATCHCONTENTS_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<MultiReadScanBatchContents> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MultiReadScanBatchContents> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Each criteria condition is taken to hold one placeholder, so the params bind after
			// them. With sc null, as the batch lookups below pass it, the params start at index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the id, so every select passed in must list the id and then FIELDS
				// in this order.
				MultiReadScanBatchContents po = new MultiReadScanBatchContents(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The contents of the batch. */
	public List<MultiReadScanBatchContents> getMultiReadScanBatchContents(long multiReadScanBatchID) throws ServerArchipelException {
		// No criteria are given, so the batch id is the only param and binds at index 1.
		List<MultiReadScanBatchContents> contents = query("select MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? order by MULTIREADSCANBATCHCONTENTS_ID",
				null, multiReadScanBatchID);
		// the product and size with their codes and descriptions, which the mapper hands out
		for (MultiReadScanBatchContents c : contents) {
			// Only the product and the size are completed by loadInfo; the other references keep
			// their ids alone.
			if (c.getProduct() != null) {
				getPersistenceDelegateByPO(Product.class).loadInfo(c.getProduct());
			}
			if (c.getSizeDefinition() != null) {
				getPersistenceDelegateByPO(SizeDefinition.class).loadInfo(c.getSizeDefinition());
			}
		}
		return contents;
	}

	/** Stores the contents of an OR pack batch as edited: the columns that the client's rows carry (the read code and exception stay); a row that is not there is not found. */
	public void updateORPackBatchContents(List<MultiReadScanBatchContents> contents) throws ServerArchipelException {
		// Each row is updated on its own. The first row that matches nothing throws, after the
		// updates of the rows before it have already run.
		for (MultiReadScanBatchContents c : contents) {
			// IDCODE and MULTIREADEXCEPTIONREASON_ID are not in the set list, so an edit cannot
			// change what was read or the reason it was rejected.
			if (DbUtils.update("update MULTIREADSCANBATCHCONTENTS set MULTIREADSCANBATCH_ID = ?, PACKCONTENTS_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?,"
					+ " TIMESTAMP = ? where MULTIREADSCANBATCHCONTENTS_ID = ?", DbUtils.idOf(c.getMultiReadScanBatch()), DbUtils.idOf(c.getPackContents()), DbUtils.idOf(c.getProduct()),
					DbUtils.idOf(c.getSizeDefinition()), DbUtils.idOf(c.getUniqueItem()), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), c.getID()) == 0) {
				throw new obvatia.exceptions.NoDataFoundException("MULTIREADSCANBATCHCONTENTS " + c.getID() + " not found");
			}
		}
	}

	/** Removes the reads of the ID codes from the batch (no codes: all of its reads), on the given connection. */
	public void deleteContentsForBatch(Connection connection, long multiReadScanBatchID, List<String> idCodes) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// A null list deletes every read of the batch, while an empty list deletes nothing
			// because the loop below never runs.
			if (idCodes == null) {
				stmt = connection.prepareStatement("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?");
				stmt.setLong(1, multiReadScanBatchID);
				stmt.executeUpdate();
				return;
			}
			// One statement is prepared and reused for every code, and a code not in the batch
			// deletes no row. The connection passed in is used instead of Transaction's, so the
			// caller decides which transaction the delete joins.
			stmt = connection.prepareStatement("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = ?");
			for (String idCode : idCodes) {
				stmt.setLong(1, multiReadScanBatchID);
				stmt.setString(2, idCode);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The number of distinct bundles whose items the batch read. */
	public int getNoScannedBundles(long multiReadScanBatchID) throws ServerArchipelException {
		// The inner join drops reads without an item, and count distinct skips NULL bundle ids, so
		// items in no bundle are not counted and several items of one bundle count once.
		return (int) DbUtils.queryLong(0L, "select count(distinct UI.CURRENTUNIQUEBUNDLE_ID) from MULTIREADSCANBATCHCONTENTS C, UNIQUEITEM UI where C.MULTIREADSCANBATCH_ID = ?"
				+ " and UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID", multiReadScanBatchID);
	}

	/** The ids of the batch's content rows that match the condition (on the content row C and its item UI), in the order they were read. */
	private List<Long> contentIDs(long multiReadScanBatchID, String condition) throws ServerArchipelException {
		// The left join keeps reads without an item, so a condition can still test C alone; each
		// condition must begin with " and ". Rows are ordered by sub-batch first, then by content
		// id within it.
		return DbUtils.queryLongs("select C.MULTIREADSCANBATCHCONTENTS_ID from MULTIREADSCANBATCHCONTENTS C left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
				+ " where C.MULTIREADSCANBATCH_ID = ?" + condition + " order by C.SUBBATCHNUMBER, C.MULTIREADSCANBATCHCONTENTS_ID", multiReadScanBatchID);
	}

	/**
	 * Runs one query for the ids and hands each id to the row factory, which builds the line
	 * object; the list keeps the order given by contentIDs.
	 */
	private <T> List<T> contents(long multiReadScanBatchID, String condition, java.util.function.LongFunction<T> row) throws ServerArchipelException {
		List<T> result = new ArrayList<>();
		for (Long id : contentIDs(multiReadScanBatchID, condition)) {
			result.add(row.apply(id));
		}
		return result;
	}

	/**
	 * A known read names an item and carries no exception reason. POOL adds that the item's
	 * POOLITEM flag must be 1.
	 */
	private static final String KNOWN = " and C.UNIQUEITEM_ID is not null and C.MULTIREADEXCEPTIONREASON_ID is null";
	private static final String POOL = KNOWN + " and UI.POOLITEM = 1";

	/** The batch's read items for a flag scan. */
	public List<obvatia.bl.scan.MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiReadScanBatchID) throws ServerArchipelException {
		return contents(multiReadScanBatchID, KNOWN, obvatia.bl.scan.MultiReadFlagScanBatchContents::new);
	}

	/** The batch's lines for an inscan: a line per read item, or per first item of each size when groupBySize. */
	public List<obvatia.bl.scan.MultiReadInscanBatchContents> getBatchContentsForInscan(long multiReadScanBatchID, boolean groupBySize) throws ServerArchipelException {
		return contents(multiReadScanBatchID, KNOWN + (groupBySize ? " and C.MULTIREADSCANBATCHCONTENTS_ID in (select min(G.MULTIREADSCANBATCHCONTENTS_ID)"
				+ " from MULTIREADSCANBATCHCONTENTS G where G.MULTIREADSCANBATCH_ID = C.MULTIREADSCANBATCH_ID and G.UNIQUEITEM_ID is not null"
				+ " and G.MULTIREADEXCEPTIONREASON_ID is null group by G.PRODUCT_ID, G.SIZEDEFINITION_ID)" : ""),
				obvatia.bl.scan.MultiReadInscanBatchContents::new);
	}

	/** The batch's read items of a continuous inscan. */
	public List<obvatia.bl.scan.MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long multiReadScanBatchID) throws ServerArchipelException {
		return contents(multiReadScanBatchID, KNOWN, obvatia.bl.scan.MultiReadInscanContinuousBatchContents::new);
	}

	/** The batch's read items of a continuous rewash scan. */
	public List<obvatia.bl.scan.MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long multiReadScanBatchID) throws ServerArchipelException {
		return getBatchContentsForInscanContinuous(multiReadScanBatchID);
	}

	/** The batch's lines for an outscan (wearer items); scanByRoute: only items with a distribution point. */
	public List<obvatia.bl.scan.MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long multiReadScanBatchID, boolean scanByRoute) throws ServerArchipelException {
		// POOLITEM <> 1 also leaves out items whose flag is NULL, since a comparison with NULL is
		// not true. Likewise DISTRIBUTIONPOINT_ID > 0 drops items that have no distribution point
		// or one of 0.
		return contents(multiReadScanBatchID, KNOWN + " and UI.POOLITEM <> 1" + (scanByRoute ? " and UI.DISTRIBUTIONPOINT_ID > 0" : ""),
				obvatia.bl.scan.MultiReadOutscanBatchContentsLine::new);
	}

	/** The batch's pool items for a pool outscan. */
	public List<obvatia.bl.scan.MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiReadScanBatchID) throws ServerArchipelException {
		return contents(multiReadScanBatchID, POOL, obvatia.bl.scan.MultiReadOutscanPoolBatchContents::new);
	}

	/** The batch's pool items for a tracking-only pool outscan (no packing note). */
	public List<obvatia.bl.scan.MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(long multiReadScanBatchID) throws ServerArchipelException {
		return getBatchContentsForOutscanPool(multiReadScanBatchID);
	}

	/** The batch's pool items for a scan-and-count pool outscan. */
	public List<obvatia.bl.scan.MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiReadScanBatchID) throws ServerArchipelException {
		return contents(multiReadScanBatchID, POOL, obvatia.bl.scan.MultiReadOutscanPoolScanAndCountBatchContents::new);
	}

	/** The batch's pool items read in a container (with a container primary ID). */
	public List<obvatia.bl.scan.MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiReadScanBatchID) throws ServerArchipelException {
		// Adds to POOL a test on the content row's CONTAINERPRIMARYID, so pool reads without one
		// are left out.
		return contents(multiReadScanBatchID, POOL + " and C.CONTAINERPRIMARYID is not null", obvatia.bl.scan.MultiReadOutscanPoolBatchContents::new);
	}

	/** The pool items already scanned out on the packing note (DELIVERYSCAN), a line per item. */
	public List<obvatia.bl.scan.MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteID) throws ServerArchipelException {
		List<obvatia.bl.scan.MultiReadOutscanPoolBatchContents> result = new ArrayList<>();
		// The line objects are built from DELIVERYSCAN ids, not from content ids. They cover every
		// pool item scanned on the packing note, whichever batch read it.
		for (Long id : DbUtils.queryLongs("select DS.DELIVERYSCAN_ID from DELIVERYSCAN DS, UNIQUEITEM UI where DS.PACKINGNOTE_ID = ? and UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID"
				+ " and UI.POOLITEM = 1 order by DS.DELIVERYSCAN_ID", packingNoteID)) {
			result.add(new obvatia.bl.scan.MultiReadOutscanPoolBatchContents(id));
		}
		return result;
	}

	/** The batch's items that may not be ragged: those already ragged (status "40") or read with an exception. */
	public List<MultiReadScanBatchContents> getItemsNotOkToBeRagged(long multiReadScanBatchID) throws ServerArchipelException {
		// The regular expression prefixes every column of FIELDS with "C.", so "IDCODE, TIMESTAMP"
		// becomes "C.IDCODE, C.TIMESTAMP" and the names refer to the content row rather than the
		// joined item. Reads without an item are included too, and the select keeps the
		// id-then-FIELDS order that query reads.
		return query("select C.MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS.replaceAll("(\\w+)", "C.$1") + " from MULTIREADSCANBATCHCONTENTS C left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
				+ " where C.MULTIREADSCANBATCH_ID = ? and (C.MULTIREADEXCEPTIONREASON_ID is not null or C.UNIQUEITEM_ID is null"
				+ " or UI.STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')) order by C.MULTIREADSCANBATCHCONTENTS_ID", null, multiReadScanBatchID);
	}

	/** The batch's items that carry a variable service charge: a line per item with a repair history not invoiced yet. */
	public List<obvatia.dto.multiread.VariableServiceShortcutDetails> getBatchContentsForVariableCharges(long multiReadScanBatchID) throws ServerArchipelException {
		// A read qualifies when some REPAIRHISTORY row of its item has no invoice header yet; it
		// gives one line per qualifying read, not one per repair.
		return contents(multiReadScanBatchID, KNOWN + " and exists (select 1 from REPAIRHISTORY RH where RH.UNIQUEITEM_LINK_ID = C.UNIQUEITEM_ID and RH.INVOICEHEADER_ID is null)",
				id -> new obvatia.dto.multiread.VariableServiceShortcutDetails());
	}

	/** Whether a variable service charge applies to the batch: some of its lines, or its read items, have one. */
	public boolean hasVariableServiceCharge(List<obvatia.bl.scan.MultiReadInscanContinuousBatchContents> lines, long multiReadScanBatchID) throws ServerArchipelException {
		return !getBatchContentsForVariableCharges(multiReadScanBatchID).isEmpty();
	}

	/** The batch's exchange cart clean returns: a line per read pool item. */
	public List<obvatia.bl.scan.MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadScanBatchID) throws ServerArchipelException {
		return contents(multiReadScanBatchID, POOL, obvatia.bl.scan.MultiReadExchangeCartCleanReturn::new);
	}

	/** The batch's exchange cart soil inscans (soil weighing): a line per read item. */
	public List<obvatia.bl.scan.MultiReadExchangeCartSoilInscans> getMultiReadExchangeSoilWeighingCollection(long multiReadScanBatchID) throws ServerArchipelException {
		return contents(multiReadScanBatchID, KNOWN, obvatia.bl.scan.MultiReadExchangeCartSoilInscans::new);
	}

	/** The general pool stacks of the batch whose items were scanned out on another packing note: a line per such item. */
	public List<obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote(long multiReadScanBatchID) throws ServerArchipelException {
		// A pool read qualifies when its item has a DELIVERYSCAN on a packing note other than the
		// batch's. coalesce turns a batch without a packing note into -1, so for such a batch any
		// delivery scan of the item on a packing note counts.
		return contents(multiReadScanBatchID, POOL + " and exists (select 1 from DELIVERYSCAN DS, MULTIREADSCANBATCH B where B.MULTIREADSCANBATCH_ID = C.MULTIREADSCANBATCH_ID"
				+ " and DS.UNIQUEITEM_LINK_ID = C.UNIQUEITEM_ID and DS.PACKINGNOTE_ID <> coalesce(B.PACKINGNOTE_ID, -1))", id -> new obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo());
	}

	/** The bundle contents of the batch per product, size and finishing method: the read quantity, the unknown codes and those already in a bundle (with the exceptions when includeExceptions). */
	public List<obvatia.rest.client.dtos.scan.MultireadUniqueBundleContentDTO> getMultiReadUniqueBundleContent(long multiReadScanBatchID, boolean includeExceptions)
			throws ServerArchipelException {
		List<obvatia.rest.client.dtos.scan.MultireadUniqueBundleContentDTO> result = new ArrayList<>();
		// the bundle size as the bundle assembly reads it: the related customer's custom bundle size, else the product size's packing amount
		for (Object[] r : DbUtils.queryRows("select UI.PRODUCT_ID, P.CODE, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, count(UI.UNIQUEITEM_ID),"
				+ " sum(case when UI.UNIQUEITEM_ID is null then 1 else 0 end), sum(case when UI.CURRENTUNIQUEBUNDLE_ID is not null then 1 else 0 end), max(RC.NAME),"
				+ " max(PD.DESCRIPTION), max(UI.CURRENTUNIQUEBUNDLE_ID), max(coalesce(nullif((select max(PLPC.CUSTOMBUNDLESIZE) from PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID and PLPC.PRODUCT_ID = UI.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " and PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID), 0), PS.PACKINGAMOUNT))"
				+ " from MULTIREADSCANBATCHCONTENTS C left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID left join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " left join PRODUCT_DESC PD on PD.PRODUCT_ID = UI.PRODUCT_ID and PD.LANGUAGE_ID = ?"
				+ " left join PRODUCTSIZE PS on PS.PRODUCT_ID = UI.PRODUCT_ID and PS.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " left join CUSTOMER RC on RC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID where C.MULTIREADSCANBATCH_ID = ?" + (includeExceptions ? "" : " and C.MULTIREADEXCEPTIONREASON_ID is null")
				+ " group by UI.PRODUCT_ID, P.CODE, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID order by P.CODE", getSession().getCurrentLanguage().getID(), multiReadScanBatchID)) {
			obvatia.rest.client.dtos.scan.MultireadUniqueBundleContentDTO dto = new obvatia.rest.client.dtos.scan.MultireadUniqueBundleContentDTO();
			dto.setProductID(DbUtils.asLong(r[0]));
			dto.setProductCode((String) r[1]);
			dto.setSizeDefinitionID(DbUtils.asLong(r[2]));
			dto.setFinishingMethodID(DbUtils.asLong(r[3]));
			// r[4] counts only the reads whose item was found, and r[5] the reads without one.
			// Unknown codes have no product, so they all land in a single group whose product,
			// size and finishing method are NULL.
			dto.setScannedQuantity((int) DbUtils.asLong(r[4]));
			dto.setUnknownItems((int) DbUtils.asLong(r[5]));
			// r[6] counts the group's items that are already in a bundle, and r[9] is the highest
			// of their bundle ids, one id per group.
			dto.setAlreadyInBundleQuantity((int) DbUtils.asLong(r[6]));
			dto.setRelatedCustomerName((String) r[7]);
			dto.setProductDescription((String) r[8]);
			dto.setUniqueBundleID(DbUtils.asLong(r[9]));
			// r[10] is the highest bundle size over the group's items. nullif makes a custom size
			// of 0 fall back to the product size's packing amount, so a custom size of 0 with a
			// packing amount of 10 gives 10.
			dto.setBundleSize((int) DbUtils.asLong(r[10]));
			result.add(dto);
		}
		return result;
	}
}
