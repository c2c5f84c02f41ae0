package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.pwb.Batch;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for BATCH. */
@Repository
public class PDBatch extends PersistenceDelegate<Batch> {

	public PDBatch() {
		CREATE = "insert into BATCH (BATCH_ID, BATCHNUMBER, BATCHDATE, YEAR, WEEK, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update BATCH set BATCHNUMBER = ?, BATCHDATE = ?, YEAR = ?, WEEK = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ?";
		LOAD = "select BATCH_ID, BATCHNUMBER, BATCHDATE, YEAR, WEEK, STATUS, SYSTEMUSER_ID, TIMESTAMP from BATCH where BATCH_ID = ?";
		REMOVE = "delete from BATCH where BATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Batch po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BATCH");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getBatchNumber(),
			po.getBatchDate(),
			po.getYear(),
			po.getWeek(),
			po.getStatus(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Batch po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getBatchNumber(),
			po.getBatchDate(),
			po.getYear(),
			po.getWeek(),
			po.getStatus(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Batch po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, Batch po) throws SQLException {
		po.setBatchNumber(rs.getLong(2));
		po.setBatchDate(rs.getDate(3));
		po.setYear(rs.getInt(4));
		po.setWeek(rs.getInt(5));
		po.setStatus(rs.getInt(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<Batch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select BATCH_ID, BATCHNUMBER, BATCHDATE, YEAR, WEEK, STATUS, SYSTEMUSER_ID, TIMESTAMP from BATCH" + (where != null ? " where " + where : "") + " order by BATCH_ID", sc);
	}

	/** The rows of a select of all columns of BATCH (in the order of LOAD), the criteria bound when given. */
	private List<Batch> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Batch> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Batch po = new Batch(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc) throws ServerArchipelException {
		//BODY getAllBatchesForTS
		throw new UnsupportedOperationException("PDBatch.getAllBatchesForTS");
	}

	public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException {
		//BODY getProductsInBatch
		throw new UnsupportedOperationException("PDBatch.getProductsInBatch");
	}

	public long getNextAvailableBatchNumber(boolean perWeek, int year, int week) throws ServerArchipelException {
		//BODY getNextAvailableBatchNumber
		throw new UnsupportedOperationException("PDBatch.getNextAvailableBatchNumber");
	}

	public java.util.List<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
		//BODY updateBatchesForPrintBatchCards
		throw new UnsupportedOperationException("PDBatch.updateBatchesForPrintBatchCards");
	}

	public int getCountDelNote(long batchID) throws ServerArchipelException {
		//BODY getCountDelNote
		throw new UnsupportedOperationException("PDBatch.getCountDelNote");
	}

	public List<Batch> getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException {
		//BODY getAllBatchesForSortDeviceScan
		throw new UnsupportedOperationException("PDBatch.getAllBatchesForSortDeviceScan");
	}

	public boolean isBatchClosed(long batchId) throws ServerArchipelException {
		//BODY isBatchClosed
		throw new UnsupportedOperationException("PDBatch.isBatchClosed");
	}

	public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN) throws ServerArchipelException {
		//BODY existsCustomersInBatchForDeliveryNotePrinting
		throw new UnsupportedOperationException("PDBatch.existsCustomersInBatchForDeliveryNotePrinting");
	}

	public List<Batch> getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
		//BODY getAllBatchesMinInfo
		throw new UnsupportedOperationException("PDBatch.getAllBatchesMinInfo");
	}

	public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
		//BODY existsCustomersInBatchForCustomerStickersPrinting
		throw new UnsupportedOperationException("PDBatch.existsCustomersInBatchForCustomerStickersPrinting");
	}

	public void loadExtraInfo(Batch batch) throws ServerArchipelException {
		//BODY loadExtraInfo
		throw new UnsupportedOperationException("PDBatch.loadExtraInfo");
	}

	public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {
		//BODY shouldPrintCustomerStickersForClientDeliveryNote
		throw new UnsupportedOperationException("PDBatch.shouldPrintCustomerStickersForClientDeliveryNote");
	}

	public List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException {
		//BODY getDelayedPiecesForBatch
		throw new UnsupportedOperationException("PDBatch.getDelayedPiecesForBatch");
	}

	public List<Batch> getAllBatchesForTS(long currentBusinessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc6, long customerID, boolean forSoilScanID) throws ServerArchipelException {
		//BODY getAllBatchesForTS
		throw new UnsupportedOperationException("PDBatch.getAllBatchesForTS");
	}
}
