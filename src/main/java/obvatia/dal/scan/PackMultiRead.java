package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the database package PACK_MULTIREAD of the Oracle schema, which H2 does not have:
 * its functions, called by PDMultiReadScanBatch as {? = call PACK_MULTIREAD.F(...)}, are these
 * static methods (H2 aliases in db/schema.sql). They do the plain part of the package's work on the
 * batch's contents: the items read are marked as scanned, contents without a known item are
 * counted; the result is 0 when all went well, else the number of contents not processed.
 */
public final class PackMultiRead {

	private PackMultiRead() {
	}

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
		update(con, "update UNIQUEITEM set LASTSCANDATE = current_timestamp where UNIQUEITEM_ID in (select UNIQUEITEM_ID from MULTIREADSCANBATCHCONTENTS"
				+ " where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ? and MULTIREADEXCEPTIONREASON_ID is null)", batchID, subBatchNumber);
		return count(con, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ?"
				+ " and (UNIQUEITEM_ID is null or MULTIREADEXCEPTIONREASON_ID is not null)", batchID, subBatchNumber);
	}

	public static long doMultiReadProcedure(Connection con, int screenType, long batchID, int subBatchNumber, int operationOnIDCodes, String params)
			throws SQLException {
		return processSubBatch(con, batchID, subBatchNumber);
	}

	public static long doMultiReadProcedureUnattended(Connection con, long batchID, int subBatchNumber) throws SQLException {
		return processSubBatch(con, batchID, subBatchNumber);
	}

	/** The bundle becomes the batch's (primary) bundle. */
	public static long doMultiReadProcedureMakePrimary(Connection con, long batchID, long uniqueBundleID, Long productID, Long sizeDefinitionID,
			Long finishingMethodID) throws SQLException {
		return update(con, "update MULTIREADSCANBATCH set UNIQUEBUNDLE_ID = ? where MULTIREADSCANBATCH_ID = ?", uniqueBundleID, batchID) == 1 ? 0 : 1;
	}

	/** 0 when the batch holds as many known items as the stack size, else the result given. */
	public static long doStackCheckProcessing(Connection con, long batchID, int stackSize, int result) throws SQLException {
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
