/*
 * Maps ROUTEDOCUMENTGENERATIONQ rows to RouteDocumentGenerationQ objects and back. The constructor
 * sets the SQL texts that the PersistenceDelegate base runs, and create, store and loadInfo fill
 * in their parameters. create and store share bind, so both write the same seven data columns in
 * the same order. loadInfo and select share read. getCollection turns selection criteria into a
 * where clause through getDBColumnByProperty and binds their values in select.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RouteDocumentGenerationQ;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for ROUTEDOCUMENTGENERATIONQ rows: the queue of automatic document generations per route control, document type and planned day; GENERATEDTIMESTAMP is set when done. */
@Repository
public class PDRouteDocumentGenerationQ extends PersistenceDelegate<RouteDocumentGenerationQ> {

	/**
	 * read and select index by this order: column 1 is the ID, and columns 2 to 8 follow the order
	 * in which bind writes.
	 */
	protected static final String COLUMNS = "T.ROUTEDOCUMENTGENERATIONQ_ID, T.PLANT_ID, T.ROUTECONTROL_ID, T.DOCUMENTTYPE, T.PLANNEDGENERATIONDATE, T.GENERATEDTIMESTAMP, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDRouteDocumentGenerationQ() {
		// Eight placeholders: the new ID first, then the seven values that bind sets from index 2.
		CREATE = "insert into ROUTEDOCUMENTGENERATIONQ (ROUTEDOCUMENTGENERATIONQ_ID, PLANT_ID, ROUTECONTROL_ID, DOCUMENTTYPE, PLANNEDGENERATIONDATE, GENERATEDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The ID placeholder comes last, so store binds it at the index bind returns, which is 8.
		STORE = "update ROUTEDOCUMENTGENERATIONQ set PLANT_ID = ?, ROUTECONTROL_ID = ?, DOCUMENTTYPE = ?, PLANNEDGENERATIONDATE = ?, GENERATEDTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEDOCUMENTGENERATIONQ_ID = ?";
		LOAD = "select " + COLUMNS + " from ROUTEDOCUMENTGENERATIONQ T where T.ROUTEDOCUMENTGENERATIONQ_ID = ?";
		REMOVE = "delete from ROUTEDOCUMENTGENERATIONQ where ROUTEDOCUMENTGENERATIONQ_ID = ?";
		// Locks the row and reads back the user and timestamp that bind last wrote.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTEDOCUMENTGENERATIONQ where ROUTEDOCUMENTGENERATIONQ_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, RouteDocumentGenerationQ po, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on the object only after executeUpdate
		// returns, so a failed insert leaves the object's ID as it was.
		long id = getTableNextID(Transaction.getConnection(), "ROUTEDOCUMENTGENERATIONQ");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RouteDocumentGenerationQ po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No updated row means the ID is not in the table, and an SQLException with vendor code
		// 1403 is thrown instead.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven data columns from index on and returns the next free index. A start at 2 for
	 * create returns 9, which is unused; a start at 1 for store returns 8, where the ID goes.
	 */
	private int bind(PreparedStatement stmt, int index, RouteDocumentGenerationQ po, long sysUserID) throws SQLException {
		stmt.setObject(index++, DbUtils.idOf(po.getPlant()));
		stmt.setObject(index++, DbUtils.idOf(po.getRouteControl()));
		stmt.setInt(index++, po.getDocumentType());
		stmt.setDate(index++, po.getPlannedGenerationDate());
		stmt.setTimestamp(index++, po.getGeneratedTimestamp());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is always the server's current time at the write, not the object's own
		// timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteDocumentGenerationQ po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID throws the same 1403 SQLException as store.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, RouteDocumentGenerationQ po) throws SQLException {
		// getLong gives 0 for SQL NULL, so a NULL or 0 PLANT_ID leaves the object with no Plant;
		// the same holds for the route control below.
		po.setPlant(rs.getLong(2) == 0 ? null : new Plant(rs.getLong(2)));
		po.setRouteControl(rs.getLong(3) == 0 ? null : new RouteControl(rs.getLong(3)));
		po.setDocumentType(rs.getInt(4));
		po.setPlannedGenerationDate(rs.getDate(5));
		po.setGeneratedTimestamp(rs.getTimestamp(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<RouteDocumentGenerationQ> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With null criteria there is no where clause, and every row is returned in ID order.
		String where = sc == null ? null : getSQLWhere(sc);
		return select("select " + COLUMNS + " from ROUTEDOCUMENTGENERATIONQ T" + (where == null ? "" : " where " + where) + " order by T.ROUTEDOCUMENTGENERATIONQ_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<RouteDocumentGenerationQ> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RouteDocumentGenerationQ> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria values are bound only when a where clause was built, and they start after
			// the explicit params: with two params, the first criteria value goes to index 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteDocumentGenerationQ po = new RouteDocumentGenerationQ(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "id": return "T.ROUTEDOCUMENTGENERATIONQ_ID";
		case "plant": return "T.PLANT_ID";
		case "routeControl": return "T.ROUTECONTROL_ID";
		case "documentType": return "T.DOCUMENTTYPE";
		case "plannedGenerationDate": return "T.PLANNEDGENERATIONDATE";
		case "generatedTimestamp": return "T.GENERATEDTIMESTAMP";
		// Raw column names are accepted as properties too, and they map to the same columns.
		case "PLANT_ID": case "DOCUMENTTYPE": case "GENERATEDTIMESTAMP": case "PLANNEDGENERATIONDATE": return "T." + property;
		// An unknown property gives null instead of throwing.
		default: return null;
		}
	}

	/** Removes the route from the queue (its invoice was cancelled). */
	public void deleteRouteAfterCancelInvoice(RouteControl routeControl) throws ServerArchipelException {
		// Deletes every queue entry of the route control, whatever its document type and whether
		// or not it was generated.
		DbUtils.update("delete from ROUTEDOCUMENTGENERATIONQ where ROUTECONTROL_ID = ?", routeControl.getID());
	}
}
