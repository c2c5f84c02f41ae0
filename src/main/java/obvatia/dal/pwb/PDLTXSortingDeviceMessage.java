/*
 * Stores messages for sorting devices per workstation, each with a message type, an action,
 * command text and a processed flag, and reads back the unprocessed ones. PROCESSED is kept as
 * text: create and store write "Y" or "N" from isProcessed, and read maps it back. The two finders
 * build on LOAD by replacing its where clause, so both keep read's column positions. Both return
 * only rows with PROCESSED = 'N', in ID order.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.pwb.LTXSortingDeviceMessage;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for LTXSORTINGDEVICEMESSAGE. */
@Repository
public class PDLTXSortingDeviceMessage extends PersistenceDelegate<LTXSortingDeviceMessage> {

	public PDLTXSortingDeviceMessage() {
		CREATE = "insert into LTXSORTINGDEVICEMESSAGE (LTXSORTINGDEVICEMESSAGE_ID, WORKSTATION_ID, MESSAGETYPE, ACTION, COMMAND, PROCESSED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update LTXSORTINGDEVICEMESSAGE set WORKSTATION_ID = ?, MESSAGETYPE = ?, ACTION = ?, COMMAND = ?, PROCESSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGDEVICEMESSAGE_ID = ?";
		LOAD = "select LTXSORTINGDEVICEMESSAGE_ID, WORKSTATION_ID, MESSAGETYPE, ACTION, COMMAND, PROCESSED, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGDEVICEMESSAGE where LTXSORTINGDEVICEMESSAGE_ID = ?";
		REMOVE = "delete from LTXSORTINGDEVICEMESSAGE where LTXSORTINGDEVICEMESSAGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortingDeviceMessage po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LTXSORTINGDEVICEMESSAGE");
		po.setID(id);
		// The flag is written as "Y" or "N" so it matches the PROCESSED = 'N' filter of the
		// finders.
		DbUtils.bind(stmt, id,
			po.getWorkstationID(),
			po.getMessageType(),
			po.getAction(),
			po.getCommand(),
			po.isProcessed() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortingDeviceMessage po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getWorkstationID(),
			po.getMessageType(),
			po.getAction(),
			po.getCommand(),
			po.isProcessed() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means the ID has no row, reported as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortingDeviceMessage po) throws Exception {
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

	/**
	 * NULL or any text other than "Y" reads as not processed. MESSAGETYPE and ACTION go through
	 * getInt, so NULL becomes 0.
	 */
	private static void read(ResultSet rs, LTXSortingDeviceMessage po) throws SQLException {
		po.setWorkstationID(rs.getLong(2));
		po.setMessageType(rs.getInt(3));
		po.setAction(rs.getInt(4));
		po.setCommand(rs.getString(5));
		po.setProcessed("Y".equals(rs.getString(6)));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<LTXSortingDeviceMessage> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select LTXSORTINGDEVICEMESSAGE_ID, WORKSTATION_ID, MESSAGETYPE, ACTION, COMMAND, PROCESSED, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGDEVICEMESSAGE" + (where != null ? " where " + where : "") + " order by LTXSORTINGDEVICEMESSAGE_ID", sc);
	}

	/** The rows of a select of all columns of LTXSORTINGDEVICEMESSAGE (in the order of LOAD), the criteria bound when given. */
	private List<LTXSortingDeviceMessage> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LTXSortingDeviceMessage> result = new ArrayList<>();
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
				LTXSortingDeviceMessage po = new LTXSortingDeviceMessage(rs.getLong(1));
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



	/**
	 * MESSAGETYPE is fixed at 1 with no action filter. This gives the same rows as
	 * getCommandsForDevice(workstationID, 1, null).
	 */
	public List<LTXSortingDeviceMessage> getCommandForMovingDevice(long workstationID) throws ServerArchipelException {
		return query(LOAD.replace("where LTXSORTINGDEVICEMESSAGE_ID = ?", "where WORKSTATION_ID = ? and PROCESSED = 'N' and MESSAGETYPE = 1 order by LTXSORTINGDEVICEMESSAGE_ID"),
				null, workstationID);
	}

	public List<LTXSortingDeviceMessage> getCommandsForDevice(long workstationID, int messagetype, List<Integer> actionList) throws ServerArchipelException {
		// The workstation's unprocessed messages of the type, with one of the actions (all actions when the list is empty).
		List<Object> params = new ArrayList<>();
		params.add(workstationID);
		params.add(messagetype);
		String actions = "";
		if (actionList != null && !actionList.isEmpty()) {
			// Example: actionList [3, 5] appends " and ACTION in (" with getParams(2) marks, and
			// params become [workstationID, messagetype, 3, 5], matching the mark order of the
			// where clause. A null list adds no filter, like an empty one.
			actions = " and ACTION in (" + getParams(actionList.size()) + ")";
			params.addAll(actionList);
		}
		// toArray hands the collected values to query as its varargs, bound from the first mark
		// on.
		return query(LOAD.replace("where LTXSORTINGDEVICEMESSAGE_ID = ?", "where WORKSTATION_ID = ? and MESSAGETYPE = ? and PROCESSED = 'N'" + actions
				+ " order by LTXSORTINGDEVICEMESSAGE_ID"), null, params.toArray());
	}
}
