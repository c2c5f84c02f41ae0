/*
 * Maps StockTransaction objects to STOCKTRANSACTION rows and runs the stock-movement queries on
 * that table. The constructor builds the insert, update, select and delete statements from one
 * column list. bindFields fills those columns in the same order for both create and store, and
 * loadInfo reads them back by position, so the list, the binder and the reads must change
 * together. Collections first query a list of IDs and then load each row through loadInfo. The
 * reception history maps query rows straight into DTOs, and the update and delete helpers each
 * issue a single statement.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the stock transactions (STOCKTRANSACTION): each movement of a stock reservation
 * (receipt, issue, move between locations, correction) with its quantity, reason and type.
 */
@Repository
public class PDStockTransaction extends PersistenceDelegate<StockTransaction> {

	/**
	 * Column order shared by CREATE, STORE, LOAD, bindFields and loadInfo; since every access is
	 * by position, a new column must go in at the same place in all of them.
	 */
	private static final String FIELDS = "STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, REASONCODE_ID, TRANSACTIONTYPE_ID, UNIQUEITEM, TRANSACTIONTIMESTAMP, "
			+ "FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID, QUANTITY, NOTENUMBER";

	public PDStockTransaction() {
		// Eleven placeholders: the ID first, then the ten FIELDS columns, which is why create
		// starts binding at index 2.
		CREATE = "insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Replacing each comma with ' = ?,' and appending ' = ?' gives
		// 'STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, …, NOTENUMBER = ?', so the ten
		// fields take indexes 1 to 10 and the key goes to 11.
		STORE = "update STOCKTRANSACTION set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKTRANSACTION_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
		REMOVE = "delete from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransaction po, long sysUserID) throws Exception {
		// The key is taken on the current transaction's connection before the insert; the object
		// receives it only after executeUpdate has run without throwing.
		long id = getTableNextID(Transaction.getConnection(), "STOCKTRANSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockTransaction po, long sysUserID) throws Exception {
		// bindFields returns the next free index (11 here), which is where the key of the where
		// clause is bound.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// No updated row means no row has this ID, and this SQLException reports it so that a
		// store cannot pass silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * IDs of zero or below are written as SQL null so unset references point at no row; loadInfo
	 * reads such a null back as 0.
	 */
	private static Object id(long id) {
		return id > 0 ? id : null;
	}

	private int bindFields(PreparedStatement stmt, int i, StockTransaction po) throws SQLException {
		stmt.setObject(i++, id(po.getStockReservationPerGradeID()));
		// Copying into a Timestamp keeps the time of day; a null date stays null.
		stmt.setTimestamp(i++, po.getTransactionDate() == null ? null : new Timestamp(po.getTransactionDate().getTime()));
		stmt.setObject(i++, id(po.getReasonCodeID()));
		stmt.setObject(i++, id(po.getTransactionTypeID()));
		// Stored as 'Y' or 'N'; loadInfo treats anything but 'Y' as false.
		stmt.setString(i++, po.isUnique() ? "Y" : "N");
		// A missing timestamp is filled with the current time at bind time, so every create or
		// store without one stamps the row; the lists sort on this column.
		stmt.setTimestamp(i++, po.getTransactionTimestamp() == null ? new Timestamp(System.currentTimeMillis()) : po.getTransactionTimestamp());
		stmt.setObject(i++, id(po.getFromStockRoomLocationID()));
		stmt.setObject(i++, id(po.getToStockRoomLocationID()));
		stmt.setInt(i++, po.getQuantity());
		// The note number is bound as a plain long, so 0 is stored as 0 and not as null.
		stmt.setLong(i++, po.getNoteNumber());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransaction po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises the same SQLException as a store that matched nothing.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getLong yields 0 for a null column, so a null reference comes back as ID 0, matching
			// what id() writes for values of 0 or below.
			po.setStockReservationPerGradeID(rs.getLong(1));
			po.setTransactionDate(rs.getTimestamp(2));
			po.setReasonCodeID(rs.getLong(3));
			po.setTransactionTypeID(rs.getLong(4));
			po.setUnique("Y".equals(rs.getString(5)));
			po.setTransactionTimestamp(rs.getTimestamp(6));
			po.setFromStockRoomLocationID(rs.getLong(7));
			po.setToStockRoomLocationID(rs.getLong(8));
			po.setQuantity(rs.getInt(9));
			po.setNoteNumber(rs.getLong(10));
		} finally {
			// The result set is closed even when the row is missing; the statement is left to the
			// caller that passed it in.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The general collection is the inquiry list, filtered by the criteria's stock
		// reservation.
		return getCollectionForInquiryStock(sc);
	}

	/** The transactions of the criteria's stock reservation (all when none is given), the latest first. */
	public List<StockTransaction> getCollectionForInquiryStock(SelectionCriteria sc) throws ServerArchipelException {
		// -1 is the default when the criteria lack the condition; the query's '? = -1' test then
		// drops the reservation filter.
		long srgID = DbUtils.conditionLong(sc, "stockReservationPerGrade", -1);
		List<StockTransaction> result = new ArrayList<>();
		// The reservation ID is bound twice, once for the -1 test and once for the equality; each
		// listed ID is then loaded with its own query.
		for (long id : DbUtils.queryLongs("select STOCKTRANSACTION_ID from STOCKTRANSACTION where (? = -1 or STOCKRESERVATIONPERGRADE_ID = ?) "
				+ "order by TRANSACTIONTIMESTAMP desc", srgID, srgID)) {
			result.add(getStockTransactionForInquiryStock(id));
		}
		return result;
	}

	public StockTransaction getStockTransactionForInquiryStock(long stocktransactionID) throws ServerArchipelException {
		StockTransaction st = new StockTransaction(stocktransactionID);
		loadInfo(st);
		return st;
	}

	/** The receipts (positive quantities into a location) of the criteria's stock reservation. */
	public List<DTOStockTransaction> getReceptionHistory(SelectionCriteria sc) throws ServerArchipelException {
		long srgID = DbUtils.conditionLong(sc, "stockReservationPerGrade", -1);
		List<DTOStockTransaction> result = new ArrayList<>();
		// Only rows with a positive quantity and a target location count as receipts; quantity and
		// timestamp are not copied into the DTO.
		for (Object[] row : DbUtils.queryRows("select STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, REASONCODE_ID, TRANSACTIONTYPE_ID, UNIQUEITEM, "
				+ "FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID from STOCKTRANSACTION where (? = -1 or STOCKRESERVATIONPERGRADE_ID = ?) and QUANTITY > 0 "
				+ "and TOSTOCKROOMLOCATION_ID is not null order by TRANSACTIONTIMESTAMP desc", srgID, srgID)) {
			DTOStockTransaction dto = new DTOStockTransaction();
			dto.setStockReservationPerGradeID(DbUtils.asLong(row[0]));
			dto.setTransactionDate((java.util.Date) row[1]);
			dto.setReasonCodeID(DbUtils.asLong(row[2]));
			dto.setTransactionTypeID(DbUtils.asLong(row[3]));
			dto.setUnique("Y".equals(row[4]));
			dto.setFromStockRoomLocationID(DbUtils.asLong(row[5]));
			dto.setToStockRoomLocationID(DbUtils.asLong(row[6]));
			result.add(dto);
		}
		return result;
	}

	/** Sets the type and reservation of a transaction created before. */
	public void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID) throws ServerArchipelException {
		// Only type and reservation change; if the ID is unknown, no row changes and no error is
		// raised here.
		DbUtils.update("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = ?, STOCKRESERVATIONPERGRADE_ID = ? where STOCKTRANSACTION_ID = ?",
				transactionTypeID, stockReservationPerGradeID, stockTransactionID);
	}

	/** Links a transaction to the delivery note it was made for (a transaction type of -999 keeps the type). */
	public void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID, long noteNumber, int origin)
			throws ServerArchipelException {
		// decode compares the first bind with -999: if they are equal, the current
		// TRANSACTIONTYPE_ID is kept, otherwise the second bind (the same value) is written. For
		// example, -999 leaves type 5 as 5, while 7 writes 7. ORIGIN is written only here and is
		// not part of FIELDS.
		DbUtils.update("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = decode(?, -999, TRANSACTIONTYPE_ID, ?), STOCKRESERVATIONPERGRADE_ID = ?, "
				+ "NOTENUMBER = ?, ORIGIN = ? where STOCKTRANSACTION_ID = ?", transactionTypeID, transactionTypeID, stockReservationPerGradeID, noteNumber,
				origin, stockTransactionID);
	}

	/** Deletes the transactions already made for the same move (reservation, type, locations and date), so that it is not booked twice. */
	public void deleteAlreadyCreatedStockTransaction(DTOStockTransaction dto) throws ServerArchipelException {
		// nvl turns null locations into 0 and Math.max turns DTO values of 0 or below into 0, so a
		// missing location matches on both sides; a DTO from-location of -1 matches a row whose
		// FROMSTOCKROOMLOCATION_ID is null. The date must be equal exactly, time included.
		DbUtils.update("delete from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = ? and TRANSACTIONTYPE_ID = ? and nvl(FROMSTOCKROOMLOCATION_ID, 0) = ? "
				+ "and nvl(TOSTOCKROOMLOCATION_ID, 0) = ? and TRANSACTIONDATE = ?", dto.getStockReservationPerGradeID(), dto.getTransactionTypeID(),
				Math.max(dto.getFromStockRoomLocationID(), 0L), Math.max(dto.getToStockRoomLocationID(), 0L), dto.getTransactionDate());
	}
}
