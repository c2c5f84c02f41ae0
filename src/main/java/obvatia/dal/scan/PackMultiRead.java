/*
 * Static functions that run on a caller's JDBC connection, process the contents of a multi-read
 * scan batch and answer with a count. doMultiReadProcedure and doMultiReadProcedureUnattended
 * route to processSubBatch, or to ragBatchItems for screen type 10 outside validate-only.
 * doUpPhaseProcessing and the bundle calls sum processSubBatch over every sub-batch. count and
 * update are the shared helpers, and no method here commits or closes the connection, so
 * transaction control stays with the caller.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadScanBatch;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the database package PACK_MULTIREAD of the Oracle schema, which H2 does not have:
 * its functions, called by PDMultiReadScanBatch as {? = call PACK_MULTIREAD.F(...)}, are these
 * static methods (H2 aliases in db/schema.sql). They do the plain part of the package's work on the
 * batch's contents: the items read are marked as scanned (screen type 10 processed: ragged), contents
 * without a known item are counted; the result is 0 when all went well, else the number of contents not processed.
 */
public final class PackMultiRead {

	/**
	 * The private constructor leaves the class with static methods only.
	 */
	private PackMultiRead() {
	}

	/**
	 * Returns the first column of the first row, or 0 when there is no row; it also serves to
	 * fetch sequence values.
	 */
	private static long count(Connection con, String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	/**
	 * Binds the values in order to positions 1, 2 and onward, and returns the number of affected
	 * rows.
	 */
	private static int update(Connection con, String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			return stmt.executeUpdate();
		}
	}

	/** The items of the sub-batch are scanned now; the number of its contents with no known item, or with an exception reason. */
	private static long processSubBatch(Connection con, long batchID, int subBatchNumber) throws SQLException {
		// The items are stamped before the count is taken, and contents with an exception reason
		// or without an item stay unstamped. A sub-batch of 5 contents, one lacking an item and
		// one with a reason, marks 3 items and returns 2.
		update(con, "update UNIQUEITEM set LASTSCANDATE = current_timestamp where UNIQUEITEM_ID in (select UNIQUEITEM_ID from MULTIREADSCANBATCHCONTENTS"
				+ " where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ? and MULTIREADEXCEPTIONREASON_ID is null)", batchID, subBatchNumber);
		return count(con, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ?"
				+ " and (UNIQUEITEM_ID is null or MULTIREADEXCEPTIONREASON_ID is not null)", batchID, subBatchNumber);
	}

	/** The status of ragged items (UI/40), as PDMultiReadScanBatchContents.getItemsNotOkToBeRagged reads it. */
	private static final String RAGGED = "(select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')";

	/** The item (UI) and the batch (B) of the parameters item and batch. */
	private static final String ITEM_AND_BATCH = " from UNIQUEITEM UI, MULTIREADSCANBATCH B where UI.UNIQUEITEM_ID = ? and B.MULTIREADSCANBATCH_ID = ?";

	/**
	 * Screen type 10 processed (the multi-read direct issue in usage mode 2 rags the items of the ID codes it issues anew): the batch's
	 * items that may be ragged (read with no exception reason and not ragged, the others being those of getItemsNotOkToBeRagged) are
	 * ragged as ScanProcedures.ragUniqueItem stores a rag: a RAGGEDITEM row, an out of circulation line, a scan of transaction
	 * type 40 in status UI/40, the item's rows removed. The issue passes no rag reason nor reason code, so none is stored; the batch's
	 * business unit and user stand for the session's. The caller passes sub-batch 0 and then deletes all of the batch's contents, so
	 * all of them are ragged. The number of contents not ragged.
	 */
	private static long ragBatchItems(Connection con, long batchID) throws SQLException {
		// The items are collected into a list before anything changes, because the loop below
		// deletes the UNIQUEITEM rows that the selecting join reads.
		List<Long> items = new ArrayList<>();
		try (PreparedStatement stmt = con.prepareStatement("select distinct C.UNIQUEITEM_ID from MULTIREADSCANBATCHCONTENTS C join UNIQUEITEM UI"
				+ " on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID where C.MULTIREADSCANBATCH_ID = ? and C.MULTIREADEXCEPTIONREASON_ID is null"
				+ " and coalesce(UI.STATUS_ID, -1) not in " + RAGGED)) {
			stmt.setLong(1, batchID);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					items.add(rs.getLong(1));
				}
			}
		}
		for (long itemID : items) {
			// Each rag takes its own RAGGEDITEM ID up front, because the out of circulation line
			// links to it.
			long raggedItemID = count(con, "select SEQ_RAGGEDITEM.nextval from dual");
			// The insert selects from ITEM_AND_BATCH, which gives one row when both the item and
			// the batch exist; the business unit falls back to the batch's when the item has none.
			update(con, "insert into RAGGEDITEM (RAGGEDITEM_ID, PRIMARYID, SECONDARYID, BUSINESSUNIT_ID, PRODUCTLINK_ID, SIZEDEFINITIONLINK_ID, RELATEDCUSTOMER_ID,"
					+ " WEAREREMPLOYMENT_ID, RESVALUECHARGED, SYSTEMUSER_ID, TIMESTAMP) select ?, UI.PRIMARYID, (select min(SECONDARYID) from SECONDARYUNIQUEITEM S"
					+ " where S.UNIQUEITEM_ID = UI.UNIQUEITEM_ID), coalesce(UI.BUSINESSUNIT_ID, B.BUSINESSUNIT_ID), UI.PRODUCT_ID, UI.SIZEDEFINITION_ID,"
					+ " UI.RELATEDCUSTOMER_ID, (select N.WEAREREMPLOYMENT_ID from UNIQUEITEMNONPOOL N where N.UNIQUEITEM_ID = UI.UNIQUEITEM_ID), 0,"
					+ " B.SYSTEMUSER_ID, current_timestamp" + ITEM_AND_BATCH, raggedItemID, itemID, batchID);
			update(con, "insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, UNIQUEITEM_ID, RAGGEDITEM_ID, PRIMARYID, OUTOFCIRCDATE, QUANTITY,"
					+ " RESIDUALVALUE, PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMEROWNED) select SEQ_OUTOFCIRCULATIONHISTORY.nextval,"
					+ " UI.UNIQUEITEM_ID, ?, UI.PRIMARYID, current_timestamp, 1, 0, B.BUSINESSUNIT_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID,"
					+ " coalesce(UI.CUSTOMEROWNED, 'N')" + ITEM_AND_BATCH, raggedItemID, itemID, batchID);
			// The scan has transaction type 40; YEAR, WEEK and DAYNO are today's ISO week-year,
			// week and weekday.
			update(con, "insert into SCAN (SCAN_ID, BUSINESSUNIT_ID, SCANTIMESTAMP, TRANSACTIONTYPE_ID, UNIQUEITEM_LINK_ID, PRIMARYID, PRODUCT_LINK_ID,"
					+ " SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, STATUS_ID, STAY_ID, PREVSTAY_ID, WASHINGPROCESS_ID, CUSTOMEROWNED,"
					+ " YEAR, WEEK, DAYNO, SYSTEMUSER_ID, TIMESTAMP) select SEQ_SCAN.nextval, B.BUSINESSUNIT_ID, current_timestamp, 40, UI.UNIQUEITEM_ID,"
					+ " UI.PRIMARYID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.CUSTOMER_ID, UI.DISTRIBUTIONPOINT_ID, " + RAGGED + ", UI.STAY_ID, UI.PREVSTAY_ID,"
					+ " UI.WASHINGPROCESS_ID, coalesce(UI.CUSTOMEROWNED, 'N'), extract(ISO_WEEK_YEAR from current_date), extract(ISO_WEEK from current_date),"
					+ " extract(ISO_DAY_OF_WEEK from current_date), B.SYSTEMUSER_ID, current_timestamp" + ITEM_AND_BATCH, itemID, batchID);
			// The three inserts above read the UNIQUEITEM row, so the deletes must come after
			// them, and UNIQUEITEM itself is deleted last, after its dependent rows.
			for (String table : new String[] { "SECONDARYUNIQUEITEM", "UNIQUEITEMFIXEDINFO", "UNIQUEITEMFLAG", "UNIQUEITEMROUTE", "UNIQUEITEMNONPOOL", "UNIQUEITEM" }) {
				update(con, "delete from " + table + " where UNIQUEITEM_ID = ?", itemID);
			}
		}
		// A content counts as not ragged when it has no item or its item still exists. For 4
		// contents, one already ragged and one without an item, 2 are ragged and 2 is returned.
		return count(con, "select count(*) from MULTIREADSCANBATCHCONTENTS C where C.MULTIREADSCANBATCH_ID = ? and (C.UNIQUEITEM_ID is null"
				+ " or C.UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM))", batchID);
	}

	public static long doMultiReadProcedure(Connection con, int screenType, long batchID, int subBatchNumber, int operationOnIDCodes, String params)
			throws SQLException {
		// Screen type 10 outside validate-only rags the whole batch and ignores subBatchNumber;
		// every other case processes the one sub-batch.
		if (screenType == 10 && operationOnIDCodes != MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_ONLY.type) {
			return ragBatchItems(con, batchID);
		}
		return processSubBatch(con, batchID, subBatchNumber);
	}

	public static long doMultiReadProcedureUnattended(Connection con, long batchID, int subBatchNumber) throws SQLException {
		return processSubBatch(con, batchID, subBatchNumber);
	}

	/** The bundle becomes the batch's (primary) bundle. */
	public static long doMultiReadProcedureMakePrimary(Connection con, long batchID, long uniqueBundleID, Long productID, Long sizeDefinitionID,
			Long finishingMethodID) throws SQLException {
		// Returns 0 when exactly one batch row took the bundle, and 1 otherwise, for example for
		// an unknown batch ID.
		return update(con, "update MULTIREADSCANBATCH set UNIQUEBUNDLE_ID = ? where MULTIREADSCANBATCH_ID = ?", uniqueBundleID, batchID) == 1 ? 0 : 1;
	}

	/** 0 when the batch holds as many known items as the stack size, else the result given. */
	public static long doStackCheckProcessing(Connection con, long batchID, int stackSize, int result) throws SQLException {
		// count distinct skips contents without an item and counts an item read twice only once.
		// With a stack size of 10, 10 distinct items give 0, while 9 give result.
		long read = count(con, "select count(distinct UNIQUEITEM_ID) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?", batchID);
		return read == stackSize ? 0 : result;
	}

	/** The items of the batch's bundle leave (outscan) or enter (receive) with the bundle: all are scanned now; the contents not processed. */
	public static long doCompleteBundleOutscan(Connection con, long batchID) throws SQLException {
		return doUpPhaseProcessing(con, batchID);
	}

	public static long doCompleteBundleReceiveScan(Connection con, long batchID) throws SQLException {
		return doUpPhaseProcessing(con, batchID);
	}

	/** All sub-batches of the batch are processed. */
	public static long doUpPhaseProcessing(Connection con, long batchID) throws SQLException {
		long notProcessed = 0;
		// Each distinct sub-batch number is processed once and the counts of contents not
		// processed are added up; a batch without contents returns 0.
		try (PreparedStatement stmt = con.prepareStatement("select distinct SUBBATCHNUMBER from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?")) {
			stmt.setLong(1, batchID);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					notProcessed += processSubBatch(con, batchID, rs.getInt(1));
				}
			}
		}
		return notProcessed;
	}
}
