/*
 * Reads and writes PERIPHERALAGENT rows and answers the device queries a workstation needs. The
 * constructor sets the SQL the base class passes to create, store and loadInfo. bind and read map
 * the columns in the order of COLUMNS, and select runs any query whose columns follow that order.
 * The other methods run their own joins through DbUtils. They cover plant details for listing
 * agents, the agents a workstation reaches directly or through REMOTEPERIPHERALAGENTUSE, its UHF,
 * TCP and serial devices, and the workstations using a given agent.
 */
package obvatia.dal.peripheralagent;

import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.plant.Plant;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentWorkstationDTO;
import obvatia.rest.client.dtos.peripheralagent.SerialDeviceDTO;
import obvatia.rest.client.dtos.peripheralagent.TCPDeviceDTO;
import obvatia.rest.client.dtos.peripheralagent.UHFDeviceDTO;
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

/** Persistence for PERIPHERALAGENT rows: the peripheral agents of a plant (host and port) and the workstation (WORKSTATION_ID) whose devices each serves; other workstations use them through REMOTEPERIPHERALAGENTUSE. */
@Repository
public class PDPeripheralAgent extends PersistenceDelegate<PeripheralAgent> {

	/**
	 * The alias T is fixed: getDBColumnByProperty returns T.-prefixed names, so criteria only fit
	 * queries that alias PERIPHERALAGENT as T. read takes positions 2 to 8 in this order.
	 */
	protected static final String COLUMNS = "T.PERIPHERALAGENT_ID, T.CODE, T.DESCRIPTION, T.HOSTNAME, T.PORTNUMBER, T.PLANT_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDPeripheralAgent() {
		CREATE = "insert into PERIPHERALAGENT (PERIPHERALAGENT_ID, CODE, DESCRIPTION, HOSTNAME, PORTNUMBER, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The ID is the last placeholder, so store binds the other columns from 1 and the ID at
		// the index bind returns, 8.
		STORE = "update PERIPHERALAGENT set CODE = ?, DESCRIPTION = ?, HOSTNAME = ?, PORTNUMBER = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PERIPHERALAGENT_ID = ?";
		LOAD = "select " + COLUMNS + " from PERIPHERALAGENT T where T.PERIPHERALAGENT_ID = ?";
		REMOVE = "delete from PERIPHERALAGENT where PERIPHERALAGENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PeripheralAgent po, long sysUserID) throws Exception {
		// The ID is set on the object only after the insert succeeds, so a failed insert leaves
		// the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "PERIPHERALAGENT");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PeripheralAgent po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven columns after the ID in CREATE's order and returns the next index: from 2 it
	 * returns 9, from 1 it returns 8.
	 */
	private int bind(PreparedStatement stmt, int index, PeripheralAgent po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.getHostname());
		stmt.setLong(index++, po.getPortNumber());
		stmt.setObject(index++, DbUtils.idOf(po.getPlant()));
		stmt.setLong(index++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP always take the caller's user and the current time, not the
		// object's values.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PeripheralAgent po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised as an SQLException with vendor code 1403, the same
				// signal store uses.
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, PeripheralAgent po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setHostname(rs.getString(4));
		po.setPortNumber(rs.getLong(5));
		// getLong gives 0 for SQL NULL, so both NULL and 0 leave the agent without a plant.
		po.setPlant(rs.getLong(6) == 0 ? null : new Plant(rs.getLong(6)));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<PeripheralAgent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria or conditions the where clause is dropped, and select then binds
		// nothing for sc.
		String where = sc == null ? null : getSQLWhere(sc);
		return select("select " + COLUMNS + " from PERIPHERALAGENT T" + (where == null ? "" : " where " + where) + " order by T.PERIPHERALAGENT_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<PeripheralAgent> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PeripheralAgent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria values follow the positional params: with two params the first criteria
			// value goes to index 3. getSQLWhere is asked again so that criteria without
			// conditions bind nothing.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The query must put PERIPHERALAGENT_ID first and then the rest of COLUMNS, since
				// the ID builds the object and read takes the following positions.
				PeripheralAgent po = new PeripheralAgent(rs.getLong(1));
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

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps property names to the T.-aliased columns; any other name gives null.
		switch (property) {
		case "id": return "T.PERIPHERALAGENT_ID";
		case "code": return "T.CODE";
		case "description": return "T.DESCRIPTION";
		case "hostname": return "T.HOSTNAME";
		case "portNumber": return "T.PORTNUMBER";
		case "plant": return "T.PLANT_ID";
		default: return null;
		}
	}

	/** All agents, each with the code and name of its plant. */
	public List<PeripheralAgent> getPeripheralAgentsWithPlantDetails() throws ServerArchipelException {
		List<PeripheralAgent> agents = new ArrayList<>();
		// The left join keeps agents without a plant; their plant columns come back null.
		for (Object[] row : DbUtils.queryRows("select T.PERIPHERALAGENT_ID, T.CODE, T.DESCRIPTION, T.HOSTNAME, T.PORTNUMBER, P.PLANT_ID, P.CODE, P.NAME "
				+ "from PERIPHERALAGENT T left join PLANT P on P.PLANT_ID = T.PLANT_ID order by T.CODE")) {
			PeripheralAgent agent = new PeripheralAgent(DbUtils.asLong(row[0]));
			agent.setCode((String) row[1]);
			agent.setDescription((String) row[2]);
			agent.setHostname((String) row[3]);
			agent.setPortNumber(DbUtils.asLong(row[4]));
			// row[5] is P.PLANT_ID, which is null when no plant matched; in that case the agent's
			// plant stays unset.
			if (row[5] != null) {
				Plant plant = new Plant(DbUtils.asLong(row[5]));
				plant.setCode((String) row[6]);
				plant.setName((String) row[7]);
				agent.setPlant(plant);
			}
			agents.add(agent);
		}
		return agents;
	}

	/** The agents the workstation uses: its own and those of the workstations it uses remotely. */
	public List<PeripheralAgentDTO> getPeripheralAgentsForWorkstation(long workstationID) throws ServerArchipelException {
		List<PeripheralAgentDTO> agents = new ArrayList<>();
		// Selects agents attached to the workstation itself plus those attached to any workstation
		// it uses remotely (FROMWORKSTATION_ID where it is BYWORKSTATION_ID). The inner join drops
		// agents with no matching workstation, and the ID is bound once per placeholder.
		for (Object[] row : DbUtils.queryRows("select T.PLANT_ID, T.CODE, T.DESCRIPTION, T.HOSTNAME, T.PORTNUMBER, T.CONNECTIONTIMEOUTTIME, W.WORKSTATION_ID, W.CODE, W.DESCRIPTION "
				+ "from PERIPHERALAGENT T join WORKSTATION W on W.WORKSTATION_ID = T.WORKSTATION_ID where T.WORKSTATION_ID = ? "
				+ "or T.WORKSTATION_ID in (select R.FROMWORKSTATION_ID from REMOTEPERIPHERALAGENTUSE R where R.BYWORKSTATION_ID = ?) order by T.CODE",
				workstationID, workstationID)) {
			PeripheralAgentDTO agent = new PeripheralAgentDTO();
			agent.setPlantID(DbUtils.asLong(row[0]));
			agent.setCode((String) row[1]);
			agent.setDescription((String) row[2]);
			agent.setHostname((String) row[3]);
			agent.setPortNumber(DbUtils.asLong(row[4]));
			agent.setConnectionTimeoutTime(DbUtils.asLong(row[5]));
			PeripheralAgentWorkstationDTO workstation = new PeripheralAgentWorkstationDTO();
			workstation.setWorkstationID(DbUtils.asLong(row[6]));
			workstation.setWorkstationCode((String) row[7]);
			workstation.setWorkstationDescription((String) row[8]);
			// One extra count query runs per agent row. The flag is true when any UHF reader of
			// the agent's own workstation has MULTIREAD 'Y'.
			workstation.setMultiReadScannerAttached(DbUtils.queryLong(0, "select count(*) from WORKSTATIONUHFREADER where WORKSTATION_ID = ? and MULTIREAD = ?",
					workstation.getWorkstationID(), "Y") > 0);
			agent.setWorkstation(workstation);
			agents.add(agent);
		}
		return agents;
	}

	/** The UHF readers attached to the workstation. */
	public List<UHFDeviceDTO> getUhfDevicesForWorkstation(long workstationID) throws ServerArchipelException {
		List<UHFDeviceDTO> devices = new ArrayList<>();
		// Each DTO carries only the reader configuration ID, ordered by WORKSTATIONUHFREADER_ID.
		for (Long configurationID : DbUtils.queryLongs("select UHFREADERCONFIGURATION_ID from WORKSTATIONUHFREADER where WORKSTATION_ID = ? order by WORKSTATIONUHFREADER_ID", workstationID)) {
			UHFDeviceDTO device = new UHFDeviceDTO();
			device.setUhfReaderConfigurationID(configurationID);
			devices.add(device);
		}
		return devices;
	}

	/** The TCP device (scale or reader on the network) of the workstation, or null. */
	public TCPDeviceDTO getTcpDeviceForWorkstation(long workstationID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select HOSTNAME, PORTNUMBER from TCPDEVICE where WORKSTATION_ID = ?", workstationID);
		// No TCPDEVICE row gives null. With several rows only the first is used, in whatever order
		// the database returns them.
		if (rows.isEmpty()) {
			return null;
		}
		TCPDeviceDTO device = new TCPDeviceDTO();
		device.setHostname((String) rows.get(0)[0]);
		// The port is narrowed to int by a cast, which keeps only the low 32 bits of a larger
		// value.
		device.setPortNumber((int) DbUtils.asLong(rows.get(0)[1]));
		return device;
	}

	/** The serial devices on the COM ports of the workstation. */
	public List<SerialDeviceDTO> getSerialDevicesForWorkstation(long workstationID) throws ServerArchipelException {
		List<SerialDeviceDTO> devices = new ArrayList<>();
		// The inner join leaves out COM ports whose SERIALDEVICE_ID matches no serial device; the
		// list is ordered by port number.
		for (Object[] row : DbUtils.queryRows("select C.COMPORT, S.DESCRIPTION from COMPORTCONFIGURATION C join SERIALDEVICE S on S.SERIALDEVICE_ID = C.SERIALDEVICE_ID "
				+ "where C.WORKSTATION_ID = ? order by C.COMPORT", workstationID)) {
			SerialDeviceDTO device = new SerialDeviceDTO();
			device.setComPort((int) DbUtils.asLong(row[0]));
			device.setName((String) row[1]);
			devices.add(device);
		}
		return devices;
	}

	/** The workstations that use the agent (its own and those using it remotely). */
	public List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException {
		List<LinkedWorkstationDTO> list = new ArrayList<>();
		// The union joins the agent's own workstation with the workstations that use it remotely
		// and removes duplicates, so each workstation appears once. The agent ID is bound to both
		// placeholders.
		for (Object[] row : DbUtils.queryRows("select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION from WORKSTATION W where W.WORKSTATION_ID in "
				+ "(select T.WORKSTATION_ID from PERIPHERALAGENT T where T.PERIPHERALAGENT_ID = ? union select R.BYWORKSTATION_ID from REMOTEPERIPHERALAGENTUSE R "
				+ "join PERIPHERALAGENT T on T.WORKSTATION_ID = R.FROMWORKSTATION_ID where T.PERIPHERALAGENT_ID = ?) order by W.CODE", peripheralAgentID, peripheralAgentID)) {
			LinkedWorkstationDTO dto = new LinkedWorkstationDTO();
			dto.setWorkstationID(DbUtils.asLong(row[0]));
			dto.setWorkstationCode((String) row[1]);
			dto.setDescription((String) row[2]);
			list.add(dto);
		}
		return list;
	}
}
