/*
 * Links general user instructions to the screens they appear on, and answers which instructions
 * are in force on a screen for a customer. Basic reads and writes follow one pattern: COLUMNS
 * fixes the read order, bind fixes the write order, and select binds extra parameters before the
 * criteria's values. The instruction queries start from one base query for instructions in force
 * on a screen. To it they add a condition for the customer's own instructions, for general ones,
 * or for either, and they always bind the current time as now.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.UserInstructionPerScreen;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for USERINSTRUCTIONPERSCREEN rows: the screens (SCREEN, a dialog's code) on which a general user instruction is shown. */
@Repository
public class PDUserInstructionPerScreen extends PersistenceDelegate<UserInstructionPerScreen> {

	/**
	 * read takes these columns at fixed positions 2 to 5.
	 */
	protected static final String COLUMNS = "T.USERINSTRUCTIONPERSCREEN_ID, T.GENERALUSERINSTRUCTION_ID, T.SCREEN, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDUserInstructionPerScreen() {
		// The ID comes first, then the four values that bind fills from index 2.
		CREATE = "insert into USERINSTRUCTIONPERSCREEN (USERINSTRUCTIONPERSCREEN_ID, GENERALUSERINSTRUCTION_ID, SCREEN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update USERINSTRUCTIONPERSCREEN set GENERALUSERINSTRUCTION_ID = ?, SCREEN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERINSTRUCTIONPERSCREEN_ID = ?";
		LOAD = "select " + COLUMNS + " from USERINSTRUCTIONPERSCREEN T where T.USERINSTRUCTIONPERSCREEN_ID = ?";
		REMOVE = "delete from USERINSTRUCTIONPERSCREEN where USERINSTRUCTIONPERSCREEN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UserInstructionPerScreen po, long sysUserID) throws Exception {
		// Always a new ID, whatever the object held before.
		long id = getTableNextID(Transaction.getConnection(), "USERINSTRUCTIONPERSCREEN");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UserInstructionPerScreen po, long sysUserID) throws Exception {
		// bind fills indexes 1 to 4 and returns 5, where the ID for the update's where clause
		// goes.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, int index, UserInstructionPerScreen po, long sysUserID) throws SQLException {
		// setObject takes whatever DbUtils.idOf gives for the instruction.
		stmt.setObject(index++, DbUtils.idOf(po.getGeneralUserInstruction()));
		stmt.setString(index++, po.getScreen());
		stmt.setLong(index++, sysUserID);
		// The write time is taken here; the object's own timestamp is not changed.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserInstructionPerScreen po) throws Exception {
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

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, UserInstructionPerScreen po) throws SQLException {
		// getLong gives 0 for SQL NULL, so a missing or zero instruction ID reads as no
		// instruction.
		po.setGeneralUserInstruction(rs.getLong(2) == 0 ? null : new GeneralUserInstruction(rs.getLong(2)));
		po.setScreen(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<UserInstructionPerScreen> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// justFirstRecord is no column: it asks for the first record only
		boolean justFirstRecord = sc != null && sc.getAndRemoveCondition("justFirstRecord") != null;
		// justFirstRecord is removed before the where clause is built, so it never becomes a
		// column condition.
		String where = sc == null ? null : getSQLWhere(sc);
		// With justFirstRecord only the row with the lowest ID comes back, because the fetch
		// follows the order by.
		return select("select " + COLUMNS + " from USERINSTRUCTIONPERSCREEN T" + (where == null ? "" : " where " + where) + " order by T.USERINSTRUCTIONPERSCREEN_ID"
				+ (justFirstRecord ? " fetch first 1 rows only" : ""), sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<UserInstructionPerScreen> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UserInstructionPerScreen> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// params take the first placeholders and the criteria's values follow from
			// params.length + 1, so with two params they start at 3. The criteria are bound only
			// when they yield a where clause.
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UserInstructionPerScreen po = new UserInstructionPerScreen(rs.getLong(1));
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
		case "id": return "T.USERINSTRUCTIONPERSCREEN_ID";
		case "generalUserInstruction": return "T.GENERALUSERINSTRUCTION_ID";
		case "screen": return "T.SCREEN";
		// Both "screen" and "code" map to SCREEN; any other property gives null.
		case "code": return "T.SCREEN";
		default: return null;
		}
	}

	/** Instructions in force today: active, and either of the customer or general (of no customer). */
	private static final String IN_FORCE = "select G.GENERALUSERINSTRUCTION_ID, G.CODE from GENERALUSERINSTRUCTION G "
			+ "join USERINSTRUCTIONPERSCREEN S on S.GENERALUSERINSTRUCTION_ID = G.GENERALUSERINSTRUCTION_ID "
			+ "where S.SCREEN = ? and (G.DATEACTIVE is null or G.DATEACTIVE <= ?) and (G.DATEINACTIVE is null or G.DATEINACTIVE > ?) ";
	/**
	 * IN_FORCE takes three values: the screen, then now twice. DATEACTIVE counts from its instant
	 * inclusive, DATEINACTIVE ends just before it, and NULL leaves that side open. Its trailing
	 * space lets conditions be appended. OF_CUSTOMER takes one value, the customer ID.
	 */
	private static final String OF_CUSTOMER = "exists (select 1 from GENERALUSERINSTRUCTIONPERCUST C where C.GENERALUSERINSTRUCTION_ID = G.GENERALUSERINSTRUCTION_ID and C.CUSTOMER_ID = ?)";
	/**
	 * Binds no value: it matches instructions linked to no customer at all.
	 */
	private static final String GENERAL = "not exists (select 1 from GENERALUSERINSTRUCTIONPERCUST C where C.GENERALUSERINSTRUCTION_ID = G.GENERALUSERINSTRUCTION_ID)";

	/**
	 * The instructions in force on the screen for the customer (or only the general ones, customer
	 * -1), by code; with checkIfExists only the first one found.
	 */
	public HashMap<String, GeneralUserInstruction> getInstructionsPerScreen(long customerId, String dialogName, boolean checkIfExists) throws ServerArchipelException {
		// One now is bound for both date checks, so they test the same instant.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		HashMap<String, GeneralUserInstruction> instructions = new HashMap<>();
		// Values in placeholder order: the screen, now, now, then the customer ID for OF_CUSTOMER.
		// The rows are ordered by code, so with checkIfExists the one kept has the lowest code.
		for (Object[] row : DbUtils.queryRows(IN_FORCE + "and (" + GENERAL + " or " + OF_CUSTOMER + ") order by G.CODE", dialogName, now, now, customerId)) {
			GeneralUserInstruction instruction = new GeneralUserInstruction(DbUtils.asLong(row[0]));
			instruction.setCode((String) row[1]);
			// Keyed by code, so a later row with the same code replaces the earlier one.
			instructions.put(instruction.getCode(), instruction);
			if (checkIfExists) {
				break;
			}
		}
		return instructions;
	}

	/** Whether instructions of the customer itself are in force on the screen. */
	public boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Only the customer's own instructions count here; general ones are not queried.
		return !DbUtils.queryRows(IN_FORCE + "and " + OF_CUSTOMER, dialogName, now, now, customerId).isEmpty();
	}

	/** Whether an instruction of the customer is to be shown on the screen by itself (its ENDDATEAUTOMSG not passed). */
	public boolean isAutomaticUserDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		// No customer means no query and a result of false.
		if (customer == null) {
			return false;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The third now is compared with ENDDATEAUTOMSG. A NULL there fails the comparison, so
		// such an instruction is never shown by itself.
		return !DbUtils.queryRows(IN_FORCE + "and G.ENDDATEAUTOMSG >= ? and " + OF_CUSTOMER, dialogName, now, now, now, customer.getID()).isEmpty();
	}

	/** Whether a general instruction is to be shown on the screen by itself (its ENDDATEAUTOMSG not passed). */
	public boolean isAutomaticGeneralDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Only four values are bound, because GENERAL binds none.
		return !DbUtils.queryRows(IN_FORCE + "and G.ENDDATEAUTOMSG >= ? and " + GENERAL, dialogName, now, now, now).isEmpty();
	}

	/** Whether the user instruction (type) belongs to a clean room batch step (its CLEANROOMSTEP_ID is set). */
	public boolean isUserInstructionLinkedToCleanroomBatchStep(long userInstructionID) throws ServerArchipelException {
		// True when the count is above zero.
		return DbUtils.queryLong(0, "select count(*) from USERINSTRUCTIONTYPE where USERINSTRUCTIONTYPE_ID = ? and CLEANROOMSTEP_ID is not null", userInstructionID) > 0;
	}
}
