/*
 * Maps SORTEXXDEVICECONFIG rows, each holding only a workstation link, to SorTexxDeviceConfig
 * objects, and answers the queries that keep each workstation to one configuration.
 * getSorTexxDeviceConfigForWorkstation finds another configuration already on a workstation.
 * getWorkstationsNotConnectedToSorTexxDeviceConfig lists the workstations of a plant that are
 * still free. Both take the ID of the configuration being edited, so that it does not count
 * against itself. create, store, loadInfo and getCollection follow the PersistenceDelegate
 * pattern, and read is shared by every load.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.bl.applicationaccess.Workstation;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the SorTexx device configurations (SORTEXXDEVICECONFIG), each connected to one
 * workstation; a workstation has at most one configuration.
 */
@Repository
public class PDSorTexxDeviceConfig extends PersistenceDelegate<SorTexxDeviceConfig> {

	/**
	 * read and the workstation join index by this order; the join adds the code at 5 and the
	 * description at 6.
	 */
	private static final String COLUMNS = "T.SORTEXXDEVICECONFIG_ID, T.WORKSTATION_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDSorTexxDeviceConfig() {
		// The four placeholders match the indexes 1 to 4 that create sets.
		CREATE = "insert into SORTEXXDEVICECONFIG (SORTEXXDEVICECONFIG_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update SORTEXXDEVICECONFIG set WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTEXXDEVICECONFIG_ID = ?";
		LOAD = "select " + COLUMNS + " from SORTEXXDEVICECONFIG T where T.SORTEXXDEVICECONFIG_ID = ?";
		REMOVE = "delete from SORTEXXDEVICECONFIG where SORTEXXDEVICECONFIG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SorTexxDeviceConfig po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SORTEXXDEVICECONFIG");
		stmt.setLong(1, id);
		// A configuration without a workstation passes null here instead of an ID.
		stmt.setObject(2, po.getWorkstation() == null ? null : po.getWorkstation().getID());
		stmt.setLong(3, sysUserID);
		// TIMESTAMP is the server's local time at the write.
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SorTexxDeviceConfig po, long sysUserID) throws Exception {
		stmt.setObject(1, po.getWorkstation() == null ? null : po.getWorkstation().getID());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, po.getID());
		// An unknown ID updates nothing and throws an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SorTexxDeviceConfig po) throws Exception {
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
	 * This read also sets the ID from column 1, so getCollection and the workstation query can
	 * start from an empty SorTexxDeviceConfig.
	 */
	private void read(ResultSet rs, SorTexxDeviceConfig po) throws SQLException {
		po.setID(rs.getLong(1));
		long ws = rs.getLong(2);
		// wasNull separates a NULL WORKSTATION_ID from ID 0, since getLong returns 0 for both.
		po.setWorkstation(rs.wasNull() ? null : new Workstation(ws));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<SorTexxDeviceConfig> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<SorTexxDeviceConfig> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from SORTEXXDEVICECONFIG T"
					+ (where == null ? "" : " where " + where) + " order by T.SORTEXXDEVICECONFIG_ID");
			// Variables are bound only when the criteria produced a where clause.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SorTexxDeviceConfig po = new SorTexxDeviceConfig();
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The configuration of the workstation other than the excluded one, else null; with loadDetails
	 * the workstation's code and description are read too.
	 */
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long excludeSorTexxDeviceConfigId, long workstationId, boolean loadDetails)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Excluding the given configuration ID lets an edited configuration check its
			// workstation without finding itself; an ID that no row has excludes nothing.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + ", W.CODE, W.DESCRIPTION from SORTEXXDEVICECONFIG T"
					+ " left outer join WORKSTATION W on W.WORKSTATION_ID = T.WORKSTATION_ID where T.WORKSTATION_ID = ? and T.SORTEXXDEVICECONFIG_ID <> ?");
			stmt.setLong(1, workstationId);
			stmt.setLong(2, excludeSorTexxDeviceConfigId);
			rs = stmt.executeQuery();
			// Only the first matching row is used, and the query has no order by.
			if (!rs.next()) {
				return null;
			}
			SorTexxDeviceConfig po = new SorTexxDeviceConfig();
			read(rs, po);
			// The code and description come from the joined columns 5 and 6 only on request;
			// otherwise the workstation holds just its ID.
			if (loadDetails && po.getWorkstation() != null) {
				po.getWorkstation().setCode(rs.getString(5));
				po.getWorkstation().setDescription(rs.getString(6));
			}
			return po;
		} catch (Exception e) {
			// If the handler returns, the result is null, which callers cannot tell apart from no
			// match.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The workstations of the plant that no configuration other than the given one is connected to, by code. */
	public List<Workstation> getWorkstationsNotConnectedToSorTexxDeviceConfig(long exceptSorTexxDeviceConfigId, long plantId) throws ServerArchipelException {
		List<Workstation> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// not exists keeps a workstation that has no configuration, or only the excepted one:
			// with except 7, a workstation linked only to configuration 7 is still listed.
			stmt = Transaction.getConnection().prepareStatement("select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION from WORKSTATION W where W.PLANT_ID = ?"
					+ " and not exists (select 1 from SORTEXXDEVICECONFIG T where T.WORKSTATION_ID = W.WORKSTATION_ID and T.SORTEXXDEVICECONFIG_ID <> ?)"
					+ " order by W.CODE");
			stmt.setLong(1, plantId);
			stmt.setLong(2, exceptSorTexxDeviceConfigId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Workstation ws = new Workstation(rs.getLong(1));
				ws.setCode(rs.getString(2));
				ws.setDescription(rs.getString(3));
				// The plant is set from the argument, which the query filters by, so it is the
				// plant of every row.
				ws.setPlant(new Plant(plantId));
				list.add(ws);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
