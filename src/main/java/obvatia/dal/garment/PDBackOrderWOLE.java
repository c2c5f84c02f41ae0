/*
 * Persists back orders of work order line emblems in BACKORDERWOLE, one quantity per row. The SQL
 * strings are built once in the constructor from FIELDS and used by the inherited create, store,
 * load and remove calls, which pass in the prepared statements. Here, bindFields and loadInfo have
 * to follow the column order of FIELDS.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOLE;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the back orders of the emblems of work order lines (BACKORDERWOLE). */
@Repository
public class PDBackOrderWOLE extends PersistenceDelegate<BackOrderWOLE> {

	private static final String FIELDS = "QUANTITY";

	public PDBackOrderWOLE() {
		CREATE = "insert into BACKORDERWOLE (BACKORDERWOLE_ID, " + FIELDS + ") values (?, ?)";
		// FIELDS has no comma here, so this becomes "update BACKORDERWOLE set QUANTITY = ? where
		// BACKORDERWOLE_ID = ?".
		STORE = "update BACKORDERWOLE set " + FIELDS.replace(",", " = ?,") + " = ? where BACKORDERWOLE_ID = ?";
		LOAD = "select " + FIELDS + " from BACKORDERWOLE where BACKORDERWOLE_ID = ?";
		REMOVE = "delete from BACKORDERWOLE where BACKORDERWOLE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BackOrderWOLE po, long sysUserID) throws Exception {
		// The ID is fetched before the insert because the insert needs it as parameter 1. It is
		// set on the object only after the insert ran.
		long id = getTableNextID(Transaction.getConnection(), "BACKORDERWOLE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BackOrderWOLE po, long sysUserID) throws Exception {
		// bindFields returns the next free index, which is 2 here, and the row ID goes into that
		// slot for the where clause.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// An update that matched no row is reported as an SQLException, so a missing row is not
		// stored silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, BackOrderWOLE po) throws SQLException {
		stmt.setInt(i++, po.getQuantity());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BackOrderWOLE po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row likewise raises an SQLException instead of leaving the object
				// unfilled.
				throw new SQLException("", "", 1403);
			}
			po.setQuantity(rs.getInt(1));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<BackOrderWOLE> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select BACKORDERWOLE_ID from BACKORDERWOLE order by BACKORDERWOLE_ID"));
	}

	/**
	 * Runs one loadInfo query per ID, in list order.
	 */
	private List<BackOrderWOLE> load(List<Long> ids) throws ServerArchipelException {
		List<BackOrderWOLE> result = new ArrayList<>();
		for (long id : ids) {
			BackOrderWOLE po = new BackOrderWOLE(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	private BackOrderWOLE first(List<Long> ids) throws ServerArchipelException {
		// Only the first ID is loaded. An empty list returns null without touching the database.
		List<BackOrderWOLE> list = load(ids.isEmpty() ? ids : ids.subList(0, 1));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The back order of the emblem line, or null. */
	public BackOrderWOLE getBackOrderWOLE(long workOrderLineEmblemID) throws ServerArchipelException {
		// The query has no order by, so when the emblem line has several rows, which one is
		// returned depends on the database.
		return first(DbUtils.queryLongs("select BACKORDERWOLE_ID from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?", workOrderLineEmblemID));
	}
}
