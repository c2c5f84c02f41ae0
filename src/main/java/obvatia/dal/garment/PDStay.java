/*
 * Persists stays (a stay type plus a stay number) through the PersistenceDelegate hooks, and
 * offers two bulk reads. getInnitialCollection builds a nested map from type and number to STAY_ID
 * in one query. getCollection lists all stays by ID and then fills each with a separate LOAD.
 * getStayForPrintLabels looks up a single fixed stay by type and number.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Stay;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Repository;

/** Persistence for STAY: where an item stays (STAYTYPE, STAYNR). */
@Repository
public class PDStay extends PersistenceDelegate<Stay> {

	public PDStay() {
		// Column order of these statements is what create, store and loadInfo bind and read by
		// position.
		CREATE = "insert into STAY (STAY_ID, STAYNR, STAYTYPE) values (?, ?, ?)";
		STORE = "update STAY set STAYNR = ?, STAYTYPE = ? where STAY_ID = ?";
		LOAD = "select STAY_ID, STAYNR, STAYTYPE from STAY where STAY_ID = ?";
		REMOVE = "delete from STAY where STAY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Stay po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection and is set on po only
		// after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STAY");
		stmt.setLong(1, id);
		stmt.setInt(2, po.getStayNr());
		// The stay type is bound as a short and the stay number as an int.
		stmt.setShort(3, po.getStayType());
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Stay po, long sysUserID) throws Exception {
		stmt.setInt(1, po.getStayNr());
		stmt.setShort(2, po.getStayType());
		stmt.setLong(3, po.getID());
		// No row with this ID means zero updates, which throws the same 1403 SQLException as a
		// failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Stay po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already on po, so only the number and type are read.
			po.setStayNr(rs.getInt(2));
			po.setStayType(rs.getShort(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** All stays: stay type -> (stay number -> STAY_ID), for the application server cache. */
	public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> getInnitialCollection() throws ServerArchipelException {
		ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> result = new ConcurrentHashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select STAY_ID, STAYTYPE, STAYNR from STAY");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// computeIfAbsent creates the inner map the first time a type appears. Example:
				// rows (5, type 1, nr 10) and (6, type 1, nr 20) give {1: {10: 5, 20: 6}}. getInt
				// and getLong return 0 for NULL, so no null key or value reaches
				// ConcurrentHashMap, which would reject one. A repeated type and number pair keeps
				// whichever ID is read last.
				result.computeIfAbsent(rs.getInt(2), k -> new ConcurrentHashMap<>()).put(rs.getInt(3), rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<Stay> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<Stay> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only IDs are read here. loadInfo runs after this result set and statement are
			// closed, so each of its queries is executed with none of these still open.
			stmt = Transaction.getConnection().prepareStatement("select STAY_ID from STAY order by STAY_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new Stay(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Stay po : result) {
			loadInfo(po);
		}
		return result;
	}
	/** The stay of newly labelled items: the stock room (stay type 1, stay number 10), or -1. */
	public long getStayForPrintLabels() throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10");
	}
}
