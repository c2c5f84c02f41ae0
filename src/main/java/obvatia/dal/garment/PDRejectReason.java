/*
 * Maps reject reasons between REJECTREASON rows and RejectReason objects, with each reason's
 * per-language descriptions kept in REJECTREASON_DESC through the shared description helper. The
 * readers run on the current transaction's connection, fill objects column by column in the same
 * order as the SQL strings below, and then attach descriptions. The create and store paths bind
 * the insert or update statement supplied by the base class, write the row, and then write
 * descriptions, so a failed row write stops before any description is touched. Sequence numbers
 * order reasons within a type; this class can compute the next one and swap two of them.
 */
package obvatia.dal.garment;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The insert, update and delete strings are handed to the base class at construction, and the
 * single-row select and the lock query are set on its inherited fields, so every statement text
 * lives in the static builders below.
 */
@Repository
public class PDRejectReason extends PDPOChild<RejectReason> {

	/**
	 * Reads and writes the description rows for a reason ID; it is only usable after initialize
	 * has named its table.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDRejectReason(final DescriptionObjectPDHelper pdDescriptionObject) {
		// The static builders run before the instance exists because a super call must come first;
		// they use no instance state.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		this.LOAD = getSQLSelectOneRecord();
		this.pdDescriptionObject = pdDescriptionObject;
		// Selects the last user and timestamp with FOR UPDATE, locking the row inside the current
		// transaction.
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void initialize() {
		// Runs after injection, so the helper knows its table before any load or store asks for
		// descriptions.
		pdDescriptionObject.initialize("REJECTREASON_DESC");
	}

	@Override
	public ArrayList<RejectReason> loadAll(final long parentID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<RejectReason> al = null;

		try {
			final String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);

			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();

			al = new ArrayList<>();

			while (rs.next()) {
				int index = 1;
				// Column 1 is the ID, so the first setter reads column 2; the joined user name in
				// column 11 is never read.
				final RejectReason rejectReason = new RejectReason(rs.getLong(index++));

				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setCode(rs.getString(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				rejectReason.setAction(rs.getInt(index++));
				// Any value other than Y or y, including NULL, becomes false.
				rejectReason.setShowOnWeb("Y".equalsIgnoreCase(rs.getString(index++)));
				rejectReason.setCreationSystemUserID(rs.getInt(index++));
				rejectReason.setCreationTimestamp(rs.getTimestamp(index++));
				rejectReason.setSystemUserID(rs.getLong(index++));
				rejectReason.setTimestamp(rs.getTimestamp(index++));
				// Runs one further description query per row, so a result of n reasons costs n
				// extra round trips.
				rejectReason.setAllDescriptions(pdDescriptionObject.loadDescriptions(rejectReason.getID()));
				al.add(rejectReason);

			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs whether the query succeeded or not, so the cursor and statement never stay
			// open.
			DbUtils.close(rs, stmtLoadAll);
		}

		return al;

	}

	@Override
	public List<RejectReason> getCollection(final SelectionCriteria sc) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RejectReason> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			// A null clause means no criteria apply; the base query ends in "where 0 = 0", so any
			// clause can always be joined with AND.
			final String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound only when the clause exists, since without one the statement
			// has none to bind.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size only hints at the initial capacity; the list still grows as rows are
			// added.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {

				int index = 1;
				final RejectReason rejectReason = new RejectReason(rs.getLong(index++));

				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setCode(rs.getString(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				rejectReason.setAction(rs.getInt(index++));
				rejectReason.setShowOnWeb("Y".equalsIgnoreCase(rs.getString(index++)));
				rejectReason.setCreationSystemUserID(rs.getInt(index++));
				rejectReason.setCreationTimestamp(rs.getTimestamp(index++));
				rejectReason.setSystemUserID(rs.getLong(index++));
				rejectReason.setTimestamp(rs.getTimestamp(index++));
				rejectReason.setAllDescriptions(pdDescriptionObject.loadDescriptions(rejectReason.getID()));
				al.add(rejectReason);

			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	@Override
	public void load(final RejectReason rejectReason) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, rejectReason.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Vendor code 1403 with empty message and state signals that no row matched,
				// letting the exception handler treat a missing ID as not-found.
				throw new SQLException("", "", 1403);
			}

			// Starts at 2 because column 1 is the ID the caller already set and used as the key.
			int index = 2;

			rejectReason.setRejectReasonType(rs.getInt(index++));
			rejectReason.setCode(rs.getString(index++));
			rejectReason.setSequenceNumber(rs.getShort(index++));
			rejectReason.setAction(rs.getInt(index++));
			rejectReason.setShowOnWeb("Y".equalsIgnoreCase(rs.getString(index++)));
			rejectReason.setCreationSystemUserID(rs.getInt(index++));
			rejectReason.setCreationTimestamp(rs.getTimestamp(index++));
			rejectReason.setSystemUserID(rs.getLong(index++));
			rejectReason.setTimestamp(rs.getTimestamp(index++));

			// The single description follows the session's current language, while the full set of
			// languages is loaded separately below for editing.
			final long languageID = getSession().getCurrentLanguage().getID();
			final String description = pdDescriptionObject.getDescription(rejectReason.getID(), languageID);
			rejectReason.setDescription(description);

			rejectReason.setAllDescriptions(pdDescriptionObject.loadDescriptions(rejectReason.getID()));

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Shared by create and store: the insert takes the ID as its first parameter, the update takes
	 * it as its last (the where clause), and the nine data columns sit between in the same order
	 * both times. Returns the new ID on create and 0 on store.
	 */
	private long createOrStore(final PreparedStatement stmt, final RejectReason rejectReason, final long sysUserID,
			final boolean createOperation) throws SQLException, ServerArchipelException {

		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// A failure to reserve an ID is rethrown as an SQLException carrying a localized
				// message, so callers see one exception type for the whole write.
				id = getTableNextID("REJECTREASON");
			} catch (final ServerArchipelException ex) {
				logger.debug("Err on getTableNextID for REJECTREASON: %s", ex.getMessage());
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The ID is set on the object before binding so the description write below and the
			// caller both see it.
			rejectReason.setID(id);
			stmt.setLong(index++, rejectReason.getID());
		}

		stmt.setInt(index++, rejectReason.getRejectReasonType());
		stmt.setString(index++, rejectReason.getCode());
		stmt.setLong(index++, rejectReason.getSequenceNumber());
		stmt.setInt(index++, rejectReason.getAction());
		stmt.setString(index++, rejectReason.isShowOnWeb() ? "Y" : "N");
		// The creation user and timestamp come from the object on both paths, so an update
		// rewrites them with whatever the object holds.
		stmt.setLong(index++, rejectReason.getCreationSystemUserID());
		stmt.setTimestamp(index++, rejectReason.getCreationTimestamp());
		stmt.setLong(index++, sysUserID);
		// The modification timestamp is always the server's current time, not a value carried by
		// the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index, rejectReason.getID());
		}

		final int rows = stmt.executeUpdate();
		// An insert that fails raises its own error, but an update of a missing ID silently
		// affects zero rows, so that case is turned into the not-found code here.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// Reached only after the row write succeeded, so descriptions are never written for a
		// reason whose row failed.
		pdDescriptionObject.storeDescriptions(rejectReason.getID(), sysUserID, rejectReason.getAllDescriptions());

		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, final RejectReason rejectReason, final long sysUserID)
			throws SQLException, ServerArchipelException {

		return createOrStore(stmt, rejectReason, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final RejectReason rejectReason, final long sysUserID)
			throws SQLException, ServerArchipelException {

		createOrStore(stmt, rejectReason, sysUserID, false);
	}

	/**
	 * Same sequence of steps as the variant without a parent ID, which appears only in the debug
	 * message; reasons are not stored under a parent.
	 */
	private long createOrStore(final PreparedStatement stmt, final long parentID, final RejectReason rejectReason,
			final long sysUserID, final boolean createOperation) throws SQLException, ServerArchipelException {

		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				id = getTableNextID("REJECTREASON");
			} catch (final ServerArchipelException ex) {
				logger.debug("Err on getTableNextID for REJECTREASON: %s, parentID = %d", ex.getMessage(), parentID);
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			rejectReason.setID(id);
			stmt.setLong(index++, rejectReason.getID());
		}

		stmt.setInt(index++, rejectReason.getRejectReasonType());
		stmt.setString(index++, rejectReason.getCode());
		// Binds the sequence number as a short, whereas the variant without a parent ID binds it
		// as a long; both target the same column.
		stmt.setShort(index++, rejectReason.getSequenceNumber());
		stmt.setInt(index++, rejectReason.getAction());
		stmt.setString(index++, rejectReason.isShowOnWeb() ? "Y" : "N");
		stmt.setLong(index++, rejectReason.getCreationSystemUserID());
		stmt.setTimestamp(index++, rejectReason.getCreationTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index, rejectReason.getID());
		}

		final int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// On create id equals the object's ID, set just above, so both branches write descriptions
		// under the same key.
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, rejectReason.getAllDescriptions());
		} else {
			pdDescriptionObject.storeDescriptions(rejectReason.getID(), sysUserID, rejectReason.getAllDescriptions());
		}

		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, final long parentID, final RejectReason rejectReason,
			final long sysUserID) throws SQLException, ServerArchipelException {

		return createOrStore(stmt, parentID, rejectReason, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final long parentID, final RejectReason rejectReason,
			final long sysUserID) throws SQLException, ServerArchipelException {

		createOrStore(stmt, parentID, rejectReason, sysUserID, false);
	}

	/**
	 *
	 * Returns the next possible sequenceNumber for the given rejectReasonType
	 *
	 * @param rejectReasonType
	 * @throws ServerArchipelException
	 */
	public short getNextSequenceForRejectReason(final int rejectReasonType) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Defaults to 1, which is kept if the query yields no row.
		short seq = 1;

		try {
			final Connection con = Transaction.getConnection();
			// NVL turns the maximum of an empty type into 0, so a type with no reasons gets 1 and
			// a type whose highest number is 7 gets 8.
			final String sqlStatement = " select NVL(max(RR.SEQUENCENUMBER), 0) + 1 "
					+ "  from REJECTREASON RR " + " where RR.REJECTREASONTYPE = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, rejectReasonType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				seq = rs.getShort(1);
			}
		} catch (final SQLException ex) {
			// Reset before delegating so that, should the handler return rather than throw, the
			// caller still receives 1.
			seq = 1;
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return seq;
	}

	@Override
	public void remove(final long id) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;

		try {

			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(getSQLDelete());
			stmt.setLong(1, id);

			final int rows = stmt.executeUpdate();
			// Deleting an unknown ID is reported as not-found rather than passing silently.
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		} catch (final SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long getParentID(final PersistentObject po) {

		// Returns -1 for every object, since reasons are not stored under a parent row.
		return -1;
	}

	@Override
	public String getDBColumnByProperty(final String property) {

		// Property names are matched case-sensitively exactly as written, so "rejectReasonType" is
		// camel case while "CODE" and "ACTION" are upper case.
		if (property.equals("rejectReasonType")) {
			return "RR.REJECTREASONTYPE";
		} else if (property.equals("CODE")) {
			return "RR.CODE";
		} else if (property.equals("ACTION")) {
			return "RR.ACTION";
		}

		// Any unmapped property is rejected instead of producing an invalid column name in the
		// generated where clause.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	private static String getSQLSelectAll() {

		return " select RR.REJECTREASON_ID, RR.REJECTREASONTYPE, RR.CODE, RR.SEQUENCENUMBER, RR.ACTION, RR.SHOWONWEB, RR.CREATIONSYSTEMUSER_ID, RR.CREATIONTIMESTAMP, RR.SYSTEMUSER_ID, RR.TIMESTAMP, CSU.USERNAME "
				+ " from REJECTREASON RR join SYSTEMUSER CSU\r\n    on CSU.SYSTEMUSER_ID = RR.CREATIONSYSTEMUSER_ID where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord() {
		// The same ten columns in the same order as the list query minus the user name, so the
		// readers share index positions.
		return " select REJECTREASON_ID, REJECTREASONTYPE, CODE, SEQUENCENUMBER, ACTION, SHOWONWEB, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "
				+ " from REJECTREASON " + " where REJECTREASON_ID = ? ";
	}

	private static String getSQLInsert() {

		return " insert into REJECTREASON "
				+ " (REJECTREASON_ID, REJECTREASONTYPE, CODE, SEQUENCENUMBER, ACTION, SHOWONWEB, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( " + getParams(10) + " )";
	}

	private static String getSQLUpdate() {
		// The ID sits last in the where clause, which is why createOrStore binds it after the data
		// columns on update.
		return " update REJECTREASON " + " set  REJECTREASONTYPE = ?, CODE = ?, SEQUENCENUMBER = ?, ACTION = ?, SHOWONWEB = ?, CREATIONSYSTEMUSER_ID = ?, CREATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where REJECTREASON_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from REJECTREASON " + " where REJECTREASON_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {

		// Returns the last modifier and timestamp while locking the row until the transaction
		// ends.
		return " select SYSTEMUSER_ID, TIMESTAMP " + " from REJECTREASON " + " where REJECTREASON_ID = ? for update ";
	}

	/**
	 *
	 * Returns all RejectReasons for the type of Service Exceptions.
	 *
	 * @throws ServerArchipelException
	 */
	public List<RejectReason> getRejectReasonsForServiceExceptions() throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		final List<RejectReason> rejectReasonsList = new ArrayList<>();

		try {
			// Type 0 is formatted directly into the text; the outer join keeps reasons that lack a
			// description in the current language, leaving their description null.
			String sqlStmt = """
					select RR.REJECTREASON_ID,
					      RR.REJECTREASONTYPE,
					      RR.ACTION,
					      RR.SEQUENCENUMBER,
					      RRD.DESCRIPTION
					 from REJECTREASON RR
					 left outer join REJECTREASON_DESC RRD
					   on (RR.REJECTREASON_ID = RRD.REJECTREASON_ID and RRD.LANGUAGE_ID = ?)
					where RR.REJECTREASONTYPE = %s
					""".formatted(0);

			// The text block ends in a newline, so the appended ORDER BY starts on its own line
			// and stays valid SQL.
			sqlStmt += "order by RR.CODE";

			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				final RejectReason rejectReason = new RejectReason(rs.getLong(index++));
				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setAction(rs.getInt(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				// Column 5 is the last one, so the index is not advanced after this read.
				rejectReason.setDescription(rs.getString(index));

				rejectReasonsList.add(rejectReason);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rejectReasonsList;
	}

	public POUpdateInfo swapRows(final long sourceId, final long destinationId) throws ServerArchipelException {

		PreparedStatement stmt = null;
		POUpdateInfo po = null;
		try {
			// One timestamp is shared by all three updates and by the returned update info, so
			// both rows record the same modification time.
			final java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());

			final RejectReason source = new RejectReason(sourceId);
			final RejectReason destination = new RejectReason(destinationId);

			// Both objects must be filled with their current sequence numbers before any update,
			// because the swap reads them afterwards.
			loadInfo(source);
			loadInfo(destination);

			final Connection con = Transaction.getConnection();
			final String sqlStatement = " update REJECTREASON set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REJECTREASON_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// The source first gets a temporary -1 so that the two rows never hold the same
			// sequence number between statements; for example, source 3 and destination 5 go to -1
			// and 5, then 3 and 5 swapped to destination 3, then source 5.
			stmt.setShort(idx++, (short) -1);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, sourceId);

			stmt.execute();

			idx = 1;
			// The destination takes the source's old number, which is now free.
			stmt.setShort(idx++, source.getSequenceNumber());
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, destinationId);

			stmt.execute();

			idx = 1;
			// The source finally takes the destination's old number, replacing the temporary -1.
			stmt.setShort(idx++, destination.getSequenceNumber());
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, sourceId);

			stmt.execute();

			// Returned so callers can record which user made the change and when.
			po = new POUpdateInfo(getSysUserID(), timestamp);

		} catch (final SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return po;
	}

	public List<RejectReason> getRejectReasonsForWebServiceExceptions(final WebLanguagesDTO webLanguagesDTO)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		final List<RejectReason> rejectReasonsList = new ArrayList<>();

		try {
			// Each scalar subquery returns a description in one language, the web user's first and
			// the plant's second, so every reason appears exactly once even when a language has no
			// description.
			String sqlStmt = """
					select RR.REJECTREASON_ID,
					      RR.REJECTREASONTYPE,
					      RR.ACTION,
					      RR.SEQUENCENUMBER,
					      (select RRD.DESCRIPTION
					         from REJECTREASON_DESC RRD
					        where RR.REJECTREASON_ID = RRD.REJECTREASON_ID
					          and RRD.LANGUAGE_ID = ?),
					      (select RRD.DESCRIPTION
					         from REJECTREASON_DESC RRD
					        where RR.REJECTREASON_ID = RRD.REJECTREASON_ID
					          and RRD.LANGUAGE_ID = ?)
					 from REJECTREASON RR
					where RR.REJECTREASONTYPE = ?
					  and RR.SHOWONWEB = 'Y'
					order by RR.SEQUENCENUMBER asc
					""";

			stmt = con.prepareStatement(sqlStmt);

			int index = 1;

			stmt.setLong(index++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(index++, webLanguagesDTO.getWebUserPlantLanguageID());
			// Only type 0 reasons that are marked for the web are returned, ordered by sequence
			// number.
			stmt.setLong(index, 0L);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				final RejectReason rejectReason = new RejectReason(rs.getLong(index++));
				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setAction(rs.getInt(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));

				rejectReason.setDescription(rs.getString(index++));

				// fall back to the plant language description
				if (rejectReason.getDescription() == null || rejectReason.getDescription().isEmpty()) {
					// Used only when the user-language description is null or empty; if the plant
					// language also has none, the description stays null.
					rejectReason.setDescription(rs.getString(index));
				}

				rejectReasonsList.add(rejectReason);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rejectReasonsList;
	}

}
