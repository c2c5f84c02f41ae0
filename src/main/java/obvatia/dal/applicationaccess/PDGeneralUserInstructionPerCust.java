/*
 * Links general user instructions to customers through GENERALUSERINSTRUCTIONPERCUST rows, one
 * link per row, each with its own id from getTableNextID. create and store share bind, which
 * writes NULL for a missing instruction or customer, and read turns NULL back into a missing
 * reference by checking wasNull. Queries go through select, and
 * removeGeneralUserInstructionPerCust deletes links by their instruction and customer pair rather
 * than by id.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.GeneralUserInstructionPerCust;
import obvatia.bl.customer.Customer;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for GENERALUSERINSTRUCTIONPERCUST rows: the customers for whom a general user instruction is shown. */
@Repository
public class PDGeneralUserInstructionPerCust extends PersistenceDelegate<GeneralUserInstructionPerCust> {

	/**
	 * Gives the column order that read relies on: position 1 is the id, and positions 2 to 5
	 * follow this list.
	 */
	protected static final String COLUMNS = "T.GENERALUSERINSTRUCTIONPERCUST_ID, T.GENERALUSERINSTRUCTION_ID, T.CUSTOMER_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDGeneralUserInstructionPerCust() {
		CREATE = "insert into GENERALUSERINSTRUCTIONPERCUST (GENERALUSERINSTRUCTIONPERCUST_ID, GENERALUSERINSTRUCTION_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update GENERALUSERINSTRUCTIONPERCUST set GENERALUSERINSTRUCTION_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALUSERINSTRUCTIONPERCUST_ID = ?";
		LOAD = "select " + COLUMNS + " from GENERALUSERINSTRUCTIONPERCUST T where T.GENERALUSERINSTRUCTIONPERCUST_ID = ?";
		REMOVE = "delete from GENERALUSERINSTRUCTIONPERCUST where GENERALUSERINSTRUCTIONPERCUST_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralUserInstructionPerCust po, long sysUserID) throws Exception {
		// The id is fetched before the insert and set on the object only after executeUpdate has
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "GENERALUSERINSTRUCTIONPERCUST");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralUserInstructionPerCust po, long sysUserID) throws Exception {
		// Example: bind fills placeholders 1 to 4 and returns 5, the place of the id in STORE's
		// where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, GeneralUserInstructionPerCust po, long sysUserID) throws SQLException {
		// A missing instruction is written as NULL rather than failing on getID; the customer
		// below is handled the same way.
		if (po.getGeneralUserInstruction() != null) {
			stmt.setLong(index++, po.getGeneralUserInstruction().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (po.getCustomer() != null) {
			stmt.setLong(index++, po.getCustomer().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// The writing user and the current time replace whatever the object holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralUserInstructionPerCust po) throws Exception {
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

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, GeneralUserInstructionPerCust po) throws SQLException {
		int index = 2;
		long generalUserInstructionID = rs.getLong(index++);
		// wasNull tells a NULL column from a real 0, since getLong alone returns 0 for both.
		po.setGeneralUserInstruction(rs.wasNull() ? null : new GeneralUserInstruction(generalUserInstructionID));
		long customerID = rs.getLong(index++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		po.setSystemUserID(rs.getLong(index++));
		// index is 5 here, the TIMESTAMP column.
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<GeneralUserInstructionPerCust> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Rows are ordered by id; with no where clause, every link is read.
		return select("select " + COLUMNS + " from GENERALUSERINSTRUCTIONPERCUST T" + (where == null ? "" : " where " + where) + " order by T.GENERALUSERINSTRUCTIONPERCUST_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<GeneralUserInstructionPerCust> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<GeneralUserInstructionPerCust> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values are bound first, and the params below always start again at
			// placeholder 1; getCollection passes criteria and no params.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The id comes from column 1; read fills the rest.
				GeneralUserInstructionPerCust po = new GeneralUserInstructionPerCust(rs.getLong(1));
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
		switch (property) {
		case "generalUserInstruction": return "T.GENERALUSERINSTRUCTION_ID";
		case "customer": return "T.CUSTOMER_ID";
		// Any other property becomes its upper-cased name on T; for example, timestamp gives
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	public void removeGeneralUserInstructionPerCust(long generalUserInstructionID, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes every link with this pair, duplicates included; if none match, it is not an
			// error.
			stmt = Transaction.getConnection().prepareStatement(
					"delete from GENERALUSERINSTRUCTIONPERCUST where GENERALUSERINSTRUCTION_ID = ? and CUSTOMER_ID = ?");
			stmt.setLong(1, generalUserInstructionID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
