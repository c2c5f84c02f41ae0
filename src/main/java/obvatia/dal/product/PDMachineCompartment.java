/*
 * Maps MachineCompartment objects to MACHINECOMPARTMENT rows, each with an optional machine and a
 * maximum load. The constructor fills the inherited statements, create and store bind values in
 * placeholder order, and read fills an object from a row for both loadInfo and the list query.
 * getMaxLoad reads the maximum load of one compartment directly.
 */
package obvatia.dal.product;

import obvatia.bl.product.Machine;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.product.MachineCompartment;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for MACHINECOMPARTMENT. */
@Repository
public class PDMachineCompartment extends PersistenceDelegate<MachineCompartment> {

	public PDMachineCompartment() {
		CREATE = "insert into MACHINECOMPARTMENT (MACHINECOMPARTMENT_ID, MACHINE_ID, MAXLOAD, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update MACHINECOMPARTMENT set MACHINE_ID = ?, MAXLOAD = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MACHINECOMPARTMENT_ID = ?";
		LOAD = "select MACHINECOMPARTMENT_ID, MACHINE_ID, MAXLOAD, CODE, SYSTEMUSER_ID, TIMESTAMP from MACHINECOMPARTMENT where MACHINECOMPARTMENT_ID = ?";
		REMOVE = "delete from MACHINECOMPARTMENT where MACHINECOMPARTMENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MachineCompartment po, long sysUserID) throws Exception {
		// The ID is set on the object before the insert and bound first; a compartment without a
		// machine binds null for MACHINE_ID.
		long id = getTableNextID(Transaction.getConnection(), "MACHINECOMPARTMENT");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getMachine() != null ? (Object) po.getMachine().getID() : null,
			po.getMaxLoad(),
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MachineCompartment po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getMachine() != null ? (Object) po.getMachine().getID() : null,
			po.getMaxLoad(),
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// When no row matches, an SQLException with vendor code 1403 is thrown.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MachineCompartment po) throws Exception {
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

	private static void read(ResultSet rs, MachineCompartment po) throws SQLException {
		// getObject tests for NULL first, because getLong would return 0; a present machine
		// becomes a Machine carrying only its ID.
		po.setMachine(rs.getObject(2) != null ? new Machine(rs.getLong(2)) : null);
		// A NULL MAXLOAD reads as 0 through getInt.
		po.setMaxLoad(rs.getInt(3));
		po.setCode(rs.getString(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<MachineCompartment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, or when they give no where clause, every compartment is returned,
		// ordered by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select MACHINECOMPARTMENT_ID, MACHINE_ID, MAXLOAD, CODE, SYSTEMUSER_ID, TIMESTAMP from MACHINECOMPARTMENT" + (where != null ? " where " + where : "") + " order by MACHINECOMPARTMENT_ID", sc);
	}

	/** The rows of a select of all columns of MACHINECOMPARTMENT (in the order of LOAD), the criteria bound when given. */
	private List<MachineCompartment> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MachineCompartment> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria variables come after any params; getCollection passes none, so they
				// start at 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MachineCompartment po = new MachineCompartment(rs.getLong(1));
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



	public int getMaxLoad(long mchnCompartmentID) throws ServerArchipelException {
		// The long from the query is narrowed to int, matching the int MAXLOAD that read sets.
		return (int) DbUtils.queryLong(0, "select MAXLOAD from MACHINECOMPARTMENT where MACHINECOMPARTMENT_ID = ?", mchnCompartmentID);
	}
}
