/*
 * Reads and writes sort tubs in SORTTUB. The base PersistenceDelegate runs the CREATE, STORE, LOAD
 * and REMOVE statements set in the constructor and passes them, prepared, to create, store and
 * loadInfo. Those three use the shared bind and read helpers, which follow the column order of
 * FIELDS. The finders go through the private query, which selects the id and FIELDS with a
 * caller's where clause and bound values. Releasing a tub also copies its state into
 * SORTTUBRELEASED, and adding an item writes SORTTUBCONTENTS and then recomputes the tub's count
 * and weight from those rows.
 */
package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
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

/** Persistence for SORTTUB (SortTub). */
@Repository
public class PDSortTub extends PersistenceDelegate<SortTub> {

	/** The status of a tub that is being filled at its workstation. */
	public static final int STATUS_OPEN = 0;
	/** The status of a tub that has been released (its contents went on to the next step). */
	public static final int STATUS_RELEASED = 1;

	/**
	 * bind writes parameters and read reads columns 2 to 11 in this order, so a column added or
	 * moved must change FIELDS, STORE, bind and read together.
	 */
	static final String FIELDS = "SYSTEMUSER_ID, TIMESTAMP, WORKSTATION_ID, TUBNUMBER, STATUS, SORTINGRULE_ID, PRIMARYIDCODE, BUSINESSUNIT_ID, NUMBEROFITEMS, WEIGHT";

	public PDSortTub() {
		// The 11 parameters are SORTTUB_ID followed by the ten columns of FIELDS.
		CREATE = "insert into SORTTUB (SORTTUB_ID, " + FIELDS + ") values (" + getParams(11) + ")";
		// Same ten columns in the same order as FIELDS, with the id as parameter 11, so one bind
		// serves both CREATE and STORE.
		STORE = "update SORTTUB set SYSTEMUSER_ID = ?, TIMESTAMP = ?, WORKSTATION_ID = ?, TUBNUMBER = ?, STATUS = ?, SORTINGRULE_ID = ?, PRIMARYIDCODE = ?, BUSINESSUNIT_ID = ?, NUMBEROFITEMS = ?, WEIGHT = ? where SORTTUB_ID = ?";
		LOAD = "select SORTTUB_ID, " + FIELDS + " from SORTTUB where SORTTUB_ID = ?";
		REMOVE = "delete from SORTTUB where SORTTUB_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SortTub po, long sysUserID) throws Exception {
		// The id is taken before the insert but set on the object only after executeUpdate
		// returns, so a failed insert leaves the object's id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "SORTTUB");
		stmt.setLong(1, id);
		// Parameter 1 is the id, so bind fills parameters 2 to 11.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortTub po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 10 and returns 11, the index of the where clause's
		// SORTTUB_ID.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that matches no row becomes an SQLException with vendor code 1403 instead of
		// passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the ten FIELDS columns from idx on and returns the next free index, for example 2 in
	 * and 12 out. The given user and a fresh current time are written, not the object's own
	 * values, so every create or store stamps who wrote the row and when. Workstation, rule and
	 * business unit ids of 0 or less are written as SQL NULL. read gets a NULL back as 0 through
	 * getLong, so 'none' round-trips as 0.
	 */
	private static int bind(PreparedStatement stmt, int idx, SortTub po, long sysUserID) throws SQLException {
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setObject(idx++, po.getWorkstationID() > 0 ? po.getWorkstationID() : null);
		stmt.setInt(idx++, po.getTubNumber());
		stmt.setInt(idx++, po.getStatus());
		stmt.setObject(idx++, po.getSortingRuleID() > 0 ? po.getSortingRuleID() : null);
		stmt.setString(idx++, po.getPrimaryIDCode());
		stmt.setObject(idx++, po.getBusinessUnitID() > 0 ? po.getBusinessUnitID() : null);
		stmt.setInt(idx++, po.getNumberOfItems());
		stmt.setDouble(idx++, po.getWeight());
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortTub po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// If no row has the id, the same 1403 SQLException as in store is raised, so a missing
			// tub fails instead of leaving the object unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<SortTub> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<SortTub> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select SORTTUB_ID from SORTTUB" + (where == null ? "" : " where " + where) + " order by SORTTUB_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new SortTub(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each tub is filled through the base load only after the id query's result set and
		// statement are closed, so a list of n tubs costs n + 1 queries.
		for (SortTub po : list) {
			load(po);
		}
		return list;
	}

	/** Reads the id and FIELDS (columns 1 to 11) into the object. */
	private static void read(ResultSet rs, SortTub po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
		po.setWorkstationID(rs.getLong(4));
		po.setTubNumber(rs.getInt(5));
		po.setStatus(rs.getInt(6));
		po.setSortingRuleID(rs.getLong(7));
		po.setPrimaryIDCode(rs.getString(8));
		po.setBusinessUnitID(rs.getLong(9));
		po.setNumberOfItems(rs.getInt(10));
		po.setWeight(rs.getDouble(11));
	}

	/** The tubs of a select of the id and FIELDS, the values bound as parameters. */
	private List<SortTub> query(String where, Object... params) throws ServerArchipelException {
		List<SortTub> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where text is appended as given, so callers put their order by into it. The
			// values are bound to the placeholders in order.
			stmt = Transaction.getConnection().prepareStatement("select SORTTUB_ID, " + FIELDS + " from SORTTUB where " + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortTub po = new SortTub(rs.getLong(1));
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

	/** The open tubs of the workstation that contents can be moved to: for a merge only tubs that hold items, else all open tubs. */
	public List<SortTub> getAvailableTubsForContentsMove(long workstationID, boolean forMerge) throws ServerArchipelException {
		// Example: workstation 7 with forMerge true gives 'WORKSTATION_ID = ? and STATUS = ? and
		// NUMBEROFITEMS > 0 order by TUBNUMBER', bound with 7 and STATUS_OPEN (0), which leaves
		// out empty open tubs.
		return query("WORKSTATION_ID = ? and STATUS = ?" + (forMerge ? " and NUMBEROFITEMS > 0" : "") + " order by TUBNUMBER", workstationID, STATUS_OPEN);
	}

	/** All tubs (open or released) of the workstation, by tub number. */
	public List<SortTub> getExistingSortTubsForCurrentWorkstation(long workstationID) throws ServerArchipelException {
		return query("WORKSTATION_ID = ? order by TUBNUMBER", workstationID);
	}

	/** The open tubs of the workstation, by tub number. */
	public List<SortTub> getAllActiveSortTubsForWorkstation(long workstationID) throws ServerArchipelException {
		return query("WORKSTATION_ID = ? and STATUS = ? order by TUBNUMBER", workstationID, STATUS_OPEN);
	}

	/** The details of the tub, or null when there is none with the id. */
	public SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException {
		List<SortTub> tubs = query("SORTTUB_ID = ?", sortTubID);
		if (tubs.isEmpty()) {
			return null;
		}
		SortTub tub = tubs.get(0);
		// Only id, workstation, number, status, rule, count and weight are copied. The ID code,
		// business unit and user are not in the DTO.
		SortTubDetailsDTO dto = new SortTubDetailsDTO();
		dto.setSortTubID(tub.getID());
		dto.setWorkstationID(tub.getWorkstationID());
		dto.setTubNumber(tub.getTubNumber());
		dto.setStatus(tub.getStatus());
		dto.setSortingRuleID(tub.getSortingRuleID());
		dto.setNumberOfItems(tub.getNumberOfItems());
		dto.setWeight(tub.getWeight());
		return dto;
	}

	/** Whether the workstation has an open tub with the number. */
	public boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from SORTTUB where WORKSTATION_ID = ? and TUBNUMBER = ? and STATUS = ?", workstationID, tubNumber, STATUS_OPEN) > 0;
	}

	/** Sets the tub's status and sorting rule (none when sortingRuleID is 0); releasing an open tub records the release. */
	public void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException {
		// The current status is read before the update below overwrites it. So only a change to
		// released from another status writes a release row, and releasing an already released tub
		// writes none.
		if (status == STATUS_RELEASED && DbUtils.queryLong(STATUS_RELEASED, "select STATUS from SORTTUB where SORTTUB_ID = ?", sortTubID) != STATUS_RELEASED) {
			// an open tub being released: its number, rule and totals at the release are recorded
			DbUtils.update("insert into SORTTUBRELEASED (SORTTUBRELEASED_ID, SORTTUB_ID, WORKSTATION_ID, TUBNUMBER, SORTINGRULE_ID, NUMBEROFITEMS, WEIGHT, RELEASEDATE, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select ?, SORTTUB_ID, WORKSTATION_ID, TUBNUMBER, SORTINGRULE_ID, NUMBEROFITEMS, WEIGHT, ?, ?, ? from SORTTUB where SORTTUB_ID = ?",
					getTableNextID("SORTTUBRELEASED"), new Timestamp(System.currentTimeMillis()), getSysUserID(), new Timestamp(System.currentTimeMillis()), sortTubID);
		}
		// The insert-select above copies SORTINGRULE_ID before this update replaces it, so the
		// release row keeps the rule the tub had while open. As in bind, a rule id of 0 or less is
		// stored as NULL.
		DbUtils.update("update SORTTUB set STATUS = ?, SORTINGRULE_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", status, sortingRuleID > 0 ? sortingRuleID : null, new Timestamp(System.currentTimeMillis()), sortTubID);
	}

	/** Whether a tub is sorted by the rule. */
	public boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from SORTTUB where SORTINGRULE_ID = ?", sortingRuleID) > 0;
	}

	/** The tub with the ID code in the business unit, or null. */
	public SortTub getSortTubForIDCodeAndBusinessUnit(String primaryIDCode, long businessUnitID) throws ServerArchipelException {
		// There is no order by, so when several tubs match, the database decides which one comes
		// first.
		List<SortTub> tubs = query("PRIMARYIDCODE = ? and BUSINESSUNIT_ID = ?", primaryIDCode, businessUnitID);
		return tubs.isEmpty() ? null : tubs.get(0);
	}

	/** The open tub of the workstation with the number, or null. */
	public SortTub getOpenSortTub(long workstationID, int tubNumber) throws ServerArchipelException {
		List<SortTub> tubs = query("WORKSTATION_ID = ? and TUBNUMBER = ? and STATUS = ?", workstationID, tubNumber, STATUS_OPEN);
		return tubs.isEmpty() ? null : tubs.get(0);
	}

	/** The first open tub (by tub number) sorted by the rule, or null. */
	public SortTub getOpenSortTubForSortingRule(long sortingRuleID) throws ServerArchipelException {
		// Ordered by tub number, so the open tub with the lowest number is returned.
		List<SortTub> tubs = query("SORTINGRULE_ID = ? and STATUS = ? order by TUBNUMBER", sortingRuleID, STATUS_OPEN);
		return tubs.isEmpty() ? null : tubs.get(0);
	}

	/** Adds the unique item with its weight to the tub's contents and recounts the tub's totals. */
	public void addItemToSortTub(long sortTubID, long uniqueItemID, double weight) throws ServerArchipelException {
		// The contents row is inserted first so that the recount that follows includes the new
		// item. The totals are always recomputed, never incremented.
		DbUtils.update("insert into SORTTUBCONTENTS (SORTTUBCONTENTS_ID, SORTTUB_ID, UNIQUEITEM_ID, WEIGHT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				getTableNextID("SORTTUBCONTENTS"), sortTubID, uniqueItemID, weight, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		recountTotals(sortTubID);
	}

	/** Sets the tub's number of items and weight to those of its contents. */
	public void recountTotals(long sortTubID) throws ServerArchipelException {
		// Both totals come from SORTTUBCONTENTS in one statement, and coalesce gives an empty tub
		// a weight of 0 rather than NULL. Example: contents weighing 1.5 and 2.0 give
		// NUMBEROFITEMS 2 and WEIGHT 3.5. The id is bound three times: for the two subqueries and
		// for the where clause, with the timestamp between them.
		DbUtils.update("update SORTTUB set NUMBEROFITEMS = (select count(*) from SORTTUBCONTENTS c where c.SORTTUB_ID = ?),"
				+ " WEIGHT = (select coalesce(sum(c.WEIGHT), 0) from SORTTUBCONTENTS c where c.SORTTUB_ID = ?), TIMESTAMP = ? where SORTTUB_ID = ?",
				sortTubID, sortTubID, new Timestamp(System.currentTimeMillis()), sortTubID);
	}
}
