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
		CREATE = "insert into LTXSORTINGDEVICEMESSAGE (LTXSORTINGDEVICEMESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update LTXSORTINGDEVICEMESSAGE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGDEVICEMESSAGE_ID = ?";
		LOAD = "select LTXSORTINGDEVICEMESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGDEVICEMESSAGE where LTXSORTINGDEVICEMESSAGE_ID = ?";
		REMOVE = "delete from LTXSORTINGDEVICEMESSAGE where LTXSORTINGDEVICEMESSAGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortingDeviceMessage po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LTXSORTINGDEVICEMESSAGE");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortingDeviceMessage po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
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

	private static void read(ResultSet rs, LTXSortingDeviceMessage po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<LTXSortingDeviceMessage> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select LTXSORTINGDEVICEMESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGDEVICEMESSAGE" + (where != null ? " where " + where : "") + " order by LTXSORTINGDEVICEMESSAGE_ID", sc);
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


	public List<LTXSortingDeviceMessage> getCommandForMovingDevice(long workstationID) throws ServerArchipelException {
		//BODY getCommandForMovingDevice
		throw new UnsupportedOperationException("PDLTXSortingDeviceMessage.getCommandForMovingDevice");
	}

	public List<LTXSortingDeviceMessage> getCommandsForDevice(long workstationID, int messagetype, List<Integer> actionList) throws ServerArchipelException {
		//BODY getCommandsForDevice
		throw new UnsupportedOperationException("PDLTXSortingDeviceMessage.getCommandsForDevice");
	}
}
