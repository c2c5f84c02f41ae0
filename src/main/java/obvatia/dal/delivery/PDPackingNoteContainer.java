/*
 * Persists the containers of a packing note as child rows of PACKINGNOTECONTAINER. The parent ID
 * passed to create and store always overrides the note ID the object holds. All reads go through
 * select and read, and read also loads each row's Container through that type's own delegate.
 * Updates and deletes run through execute and counts through count. All of them pass errors to
 * ExceptionHandlerServer and fall back to an empty or partial list or to 0 if it returns. Status
 * and stay filters are formatted into the SQL text, while the values are bound as parameters.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNoteContainer} objects: the containers (or bags and
 * curtains) in which the goods of a packing note are delivered, with their weighing.
 */
@Repository
public class PDPackingNoteContainer extends PDPOChild<PackingNoteContainer> {

	/**
	 * Shared by insert, update and select, so this order is the bind order in bindColumns and the
	 * read order in read. Its 18 columns plus the ID give the 19 placeholders of the insert.
	 */
	private static final String COLUMNS = "PACKINGNOTE_ID, CONTAINER_ID, SEQUENCENUMBER, CONTAINERTYPE_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT,"
			+ " WEIGHTDECIMALS, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, SOILPORTION, AMOUNT, PRICE, BAGLABELIDCODE, DELIVERYSCANTIMESTAMP, TAXGROUPCODE,"
			+ " SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The ID comes first, which is why read takes it from column 1 and the columns of COLUMNS from
	 * 2 onward.
	 */
	private static final String SELECT = "select PACKINGNOTECONTAINER_ID, " + COLUMNS + " from PACKINGNOTECONTAINER";

	/** Statuses are looked up by type and code inside the SQL. */
	private static final String STATUS_PN = "(select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '%s')";

	/** Stays are looked up by type and number inside the SQL. */
	private static final String STAY = "(select ST.STAY_ID from STAY ST where ST.STAYTYPE = 2 and ST.STAYNR = %d)";

	public PDPackingNoteContainer() {
		// The update is derived from COLUMNS: replace turns each comma into " = ?," and the
		// appended " = ?" closes the last column. For example, "PACKINGNOTE_ID, CONTAINER_ID"
		// becomes "PACKINGNOTE_ID = ?, CONTAINER_ID = ?", so 18 set placeholders come before the
		// ID.
		super("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, " + COLUMNS + ") values (" + getParams(19) + ")",
				"update PACKINGNOTECONTAINER set " + COLUMNS.replace(",", " = ?,") + " = ? where PACKINGNOTECONTAINER_ID = ?",
				"delete from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?");
		TABLENAME = "PACKINGNOTECONTAINER";
		TABLENAME_ID = "PACKINGNOTECONTAINER_ID";
		LOAD = SELECT + " where PACKINGNOTECONTAINER_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The cast requires every object handed in to be a PackingNoteContainer.
		return ((PackingNoteContainer) po).getPackingNoteID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteContainer po, long sysUserID) throws Exception {
		// The new ID is set on placeholder 1 and on the object, so the caller sees it after the
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTECONTAINER");
		stmt.setLong(1, id);
		po.setID(id);
		// The note ID is taken from parentID and written back to the object, so bindColumns binds
		// the parent's ID, not a stale one.
		po.setPackingNoteID(parentID);
		// Placeholders 2 to 19 receive the 18 columns.
		bindColumns(stmt, po, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteContainer po, long sysUserID) throws Exception {
		// As in create, the parent ID wins over the object's own note ID.
		po.setPackingNoteID(parentID);
		// Binds placeholders 1 to 18 and returns 19, the index of the ID in the where clause.
		int idx = bindColumns(stmt, po, sysUserID, 1);
		stmt.setLong(idx, po.getID());
		// An update that matched no row throws an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		// A null reference is written as a NUMERIC null; otherwise its ID is bound.
		if (po != null) {
			stmt.setLong(idx, po.getID());
		} else {
			stmt.setNull(idx, Types.NUMERIC);
		}
	}

	private int bindColumns(PreparedStatement stmt, PackingNoteContainer pnc, long sysUserID, int idx) throws SQLException {
		// Every bind must keep the position of its column in COLUMNS, because the placeholders are
		// positional in both insert and update.
		stmt.setLong(idx++, pnc.getPackingNoteID());
		setID(stmt, idx++, pnc.getContainer());
		stmt.setShort(idx++, pnc.getSequenceNumber());
		setID(stmt, idx++, pnc.getContainerType());
		setID(stmt, idx++, pnc.getWeighingCategory());
		stmt.setDouble(idx++, pnc.getGrossWeight());
		stmt.setDouble(idx++, pnc.getTareWeight());
		stmt.setInt(idx++, pnc.getWeightDecimals());
		stmt.setString(idx++, pnc.getWeighingSequencenr());
		stmt.setTimestamp(idx++, pnc.getWeighingTimestamp());
		stmt.setDouble(idx++, pnc.getSoilPortion());
		stmt.setDouble(idx++, pnc.getAmount());
		stmt.setDouble(idx++, pnc.getPrice());
		stmt.setString(idx++, pnc.getBagLabelIDCode());
		stmt.setTimestamp(idx++, pnc.getDeliveryScanTimestamp());
		stmt.setString(idx++, pnc.getTaxGroupCode());
		stmt.setLong(idx++, sysUserID);
		// The current time is written on every insert and update, replacing the object's
		// timestamp, and the given user ID replaces the stored one.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the row; its container comes loaded (ID code, type, ...), as the readers of the note's containers take it. */
	private PackingNoteContainer read(ResultSet rs) throws SQLException, ServerArchipelException {
		int idx = 1;
		// Unlike the box delegates, read builds the whole object itself, ID and note ID included.
		PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(idx++));
		pnc.setPackingNoteID(rs.getLong(idx++));
		long containerID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull decides whether a reference is set. The same test
		// guards the type and category below.
		if (!rs.wasNull()) {
			pnc.setContainer(new Container(containerID));
			// This costs one extra load per row that has a container, so a list of n such rows
			// issues n more queries. Container type and weighing category stay ID-only.
			getPersistenceDelegateByPO(Container.class).loadInfo(pnc.getContainer());
		}
		pnc.setSequenceNumber(rs.getShort(idx++));
		long containerTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			pnc.setContainerType(new ContainerType(containerTypeID));
		}
		long weighingCategoryID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			pnc.setWeighingCategory(new WeighingCategory(weighingCategoryID));
		}
		pnc.setGrossWeight(rs.getDouble(idx++));
		pnc.setTareWeight(rs.getDouble(idx++));
		pnc.setWeightDecimals(rs.getInt(idx++));
		pnc.setWeighingSequencenr(rs.getString(idx++));
		pnc.setWeighingTimestamp(rs.getTimestamp(idx++));
		pnc.setSoilPortion(rs.getDouble(idx++));
		pnc.setAmount(rs.getDouble(idx++));
		pnc.setPrice(rs.getDouble(idx++));
		pnc.setBagLabelIDCode(rs.getString(idx++));
		pnc.setDeliveryScanTimestamp(rs.getTimestamp(idx++));
		pnc.setTaxGroupCode(rs.getString(idx++));
		pnc.setSystemUserID(rs.getLong(idx++));
		pnc.setTimestamp(rs.getTimestamp(idx));
		pnc.setDbFlag('X');
		return pnc;
	}

	private List<PackingNoteContainer> select(String sqlStatement, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteContainer> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound with setObject from index 1 in the order given.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(read(rs));
			}
		} catch (Exception e) {
			// If the handler returns, the rows read before the error are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			// The number of changed rows is returned. If the handler returns after an error, the
			// method falls through to 0.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	private long count(String sqlStatement, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Only the first column of the first row is read. An aggregate without group by
			// returns one row, so the 0 for no row applies only to other queries.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public List<PackingNoteContainer> loadAll(long packingNoteID) throws ServerArchipelException {
		// Ordering by sequence number returns the containers in the note's own order.
		return select(SELECT + " where PACKINGNOTE_ID = ? order by SEQUENCENUMBER", packingNoteID);
	}

	@Override
	public void loadInfo(PackingNoteContainer pnc) throws ServerArchipelException {
		// select builds a fresh object, so its fields are copied into the caller's. The ID stays
		// as given, and the container arrives loaded.
		List<PackingNoteContainer> result = select(SELECT + " where PACKINGNOTECONTAINER_ID = ?", pnc.getID());
		if (result.isEmpty()) {
			ExceptionHandlerServer.handle(new NoDataFoundException("PACKINGNOTECONTAINER " + pnc.getID() + " not found"));
			// If the handler returns, the caller's object is left as it was.
			return;
		}
		PackingNoteContainer loaded = result.get(0);
		pnc.setPackingNoteID(loaded.getPackingNoteID());
		pnc.setContainer(loaded.getContainer());
		pnc.setSequenceNumber(loaded.getSequenceNumber());
		pnc.setContainerType(loaded.getContainerType());
		pnc.setWeighingCategory(loaded.getWeighingCategory());
		pnc.setGrossWeight(loaded.getGrossWeight());
		pnc.setTareWeight(loaded.getTareWeight());
		pnc.setWeightDecimals(loaded.getWeightDecimals());
		pnc.setWeighingSequencenr(loaded.getWeighingSequencenr());
		pnc.setWeighingTimestamp(loaded.getWeighingTimestamp());
		pnc.setSoilPortion(loaded.getSoilPortion());
		pnc.setAmount(loaded.getAmount());
		pnc.setPrice(loaded.getPrice());
		pnc.setBagLabelIDCode(loaded.getBagLabelIDCode());
		pnc.setDeliveryScanTimestamp(loaded.getDeliveryScanTimestamp());
		pnc.setTaxGroupCode(loaded.getTaxGroupCode());
		pnc.setSystemUserID(loaded.getSystemUserID());
		pnc.setTimestamp(loaded.getTimestamp());
	}

	/** Inserts the row only, without the actions that a create of a child runs after the insert. */
	public long onlyCreate(PackingNoteContainer pnc) throws ServerArchipelException {
		return createInfo(pnc);
	}

	public void deletePackingNoteContainers(long packingNoteID) throws ServerArchipelException {
		// All container rows of the note go in one statement, whatever their sequence numbers.
		execute("delete from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID);
	}

	public void deletePackingNoteContainerForPackingNoteAndCurtain(long packingNoteID, long uniqueCurtainID) throws ServerArchipelException {
		// UNIQUECURTAIN_ID is not among COLUMNS, so this delegate filters on it but never writes
		// or reads it.
		execute("delete from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and UNIQUECURTAIN_ID = ?", packingNoteID, uniqueCurtainID);
	}

	public boolean existsContainerForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Rows with a null container are left out of the count.
		return count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINER_ID is not null", packingNoteID) > 0;
	}

	public boolean existsCurtainsOnPackingnote(long packingNoteID) throws ServerArchipelException {
		return count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and UNIQUECURTAIN_ID is not null", packingNoteID) > 0;
	}

	/** Whether the container is on a packing note that is in progress (PN/20). */
	public boolean existsInProgressPackingNoteContainer(long containerID) throws ServerArchipelException {
		// The status is matched through the STATUS_PN subquery. Any number of matching rows gives
		// true.
		return count("select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
				+ " where PNC.CONTAINER_ID = ? and PN.STATUS_ID = " + STATUS_PN.formatted("20"), containerID) > 0;
	}

	/** Whether the container is on another packing note that is in progress (PN/20). */
	public boolean existsPackingNoteContainerOnDifferentPackingNote(long containerID, long packingNoteID) throws ServerArchipelException {
		// The given note is excluded with <>, so a container that is only on that note gives
		// false.
		return count("select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
				+ " where PNC.CONTAINER_ID = ? and PNC.PACKINGNOTE_ID <> ? and PN.STATUS_ID = " + STATUS_PN.formatted("20"),
				containerID, packingNoteID) > 0;
	}

	/** Whether the container is on a processed packing note (PN/30) that is not loaded on a truck yet. */
	public boolean existsProcessedPackingNoteContainer(long containerID) throws ServerArchipelException {
		// A null TRUCKLOADTIMESTAMP is the not-loaded condition, combined with status code 30.
		return count("select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
				+ " where PNC.CONTAINER_ID = ? and PN.TRUCKLOADTIMESTAMP is null and PN.STATUS_ID = " + STATUS_PN.formatted("30"), containerID) > 0;
	}

	public short getNextAvailableSequenceNrForPackingNote(long packingNoteID) throws ServerArchipelException {
		// nvl turns the max over no rows into 0, so the first container gets 1, and numbers up to
		// 4 give 5. count serves here for any single-number query, and the sum is cast to short.
		return (short) (count("select nvl(max(SEQUENCENUMBER), 0) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID) + 1);
	}

	/** The number of bag labels (colli) of the packing note. */
	public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Only rows with a bag label ID code are counted.
		return (int) count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and BAGLABELIDCODE is not null", packingNoteID);
	}

	public int getNumberOfContainersPerDeliveryNote(long packingNoteID) throws ServerArchipelException {
		return (int) count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** The number of containers of the packing note, at least 1. */
	public int getNumberOfContainersPerDeliveryNoteWithDefault_1(long packingNoteID) throws ServerArchipelException {
		// Example: 0 containers give 1, 3 give 3.
		return Math.max(1, getNumberOfContainersPerDeliveryNote(packingNoteID));
	}

	/** The ID, packing note and sequence number of the packing note container. */
	public PackingNoteContainer getPackingNoteContainerMinimalInfo(long packingNoteContainerID) throws ServerArchipelException {
		// This uses the full select, so the result carries every column and a loaded container,
		// not only the three fields named.
		List<PackingNoteContainer> result = select(SELECT + " where PACKINGNOTECONTAINER_ID = ?", packingNoteContainerID);
		if (result.isEmpty()) {
			ExceptionHandlerServer.handle(new NoDataFoundException("PACKINGNOTECONTAINER " + packingNoteContainerID + " not found"));
			// Returns null when the handler returns instead of throwing.
			return null;
		}
		return result.get(0);
	}

	/** The packing note (ID only) of the packing note container. */
	public PackingNote getPackingNoteForContainer(long packingNoteContainerID) throws ServerArchipelException {
		PackingNoteContainer pnc = getPackingNoteContainerMinimalInfo(packingNoteContainerID);
		// A null from the lookup passes through as null; otherwise only the note's ID is set.
		return pnc == null ? null : new PackingNote(pnc.getPackingNoteID());
	}

	/** The packing notes in progress (PN/20) on which the container has been scanned, with their note number. */
	public List<PackingNote> getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> result = new ArrayList<>();
		try {
			// distinct is needed because a container can sit in several rows of the same note. The
			// list is sorted by note number.
			stmt = con.prepareStatement("select distinct PN.PACKINGNOTE_ID, PN.NOTENUMBER from PACKINGNOTE PN"
					+ " join PACKINGNOTECONTAINER PNC on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ " where PNC.CONTAINER_ID = ? and PN.STATUS_ID = " + STATUS_PN.formatted("20") + " order by PN.NOTENUMBER");
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNote pn = new PackingNote(rs.getLong(1));
				pn.setNoteNumber(rs.getLong(2));
				result.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Closing the truck puts the containers of the route control's packing notes in the stay
	 * "loaded in truck" (2/61); reopening puts them back in the stay "outscanned" (2/20).
	 */
	public void updateContainerStayForCloseOrReopenTruck(long routeControlID, boolean close) throws ServerArchipelException {
		// Only containers whose current stay is the opposite one move: closing takes stay 20 to 61
		// and reopening takes 61 to 20, so containers in any other stay are left alone.
		// STAYCHANGEDATE is the first parameter and the route control ID the second.
		execute("update CONTAINER set STAY_ID = " + STAY.formatted(close ? 61 : 20) + ", STAYCHANGEDATE = ?"
				+ " where CONTAINER_ID in (select PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC"
				+ " join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID where PN.ROUTECONTROL_ID = ?)"
				+ " and STAY_ID = " + STAY.formatted(close ? 20 : 61), Timestamp.valueOf(LocalDateTime.now()), routeControlID);
	}

	public void updatePackingNoteContainerWeighingInfo(PackingNoteContainer pnc) throws ServerArchipelException {
		// Only the weighing columns, the user and the timestamp change; the rest of the row is
		// untouched. A missing weighing category binds null through setObject, and the user comes
		// from getSysUserID, not from a parameter.
		execute("update PACKINGNOTECONTAINER set GROSSWEIGHT = ?, TAREWEIGHT = ?, WEIGHTDECIMALS = ?, WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?,"
				+ " WEIGHINGCATEGORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTECONTAINER_ID = ?",
				pnc.getGrossWeight(), pnc.getTareWeight(), pnc.getWeightDecimals(), pnc.getWeighingSequencenr(), pnc.getWeighingTimestamp(),
				pnc.getWeighingCategory() != null ? pnc.getWeighingCategory().getID() : null, getSysUserID(),
				Timestamp.valueOf(LocalDateTime.now()), pnc.getID());
	}

	/** Closes the gap that a removed container leaves in the sequence numbers of the packing note. */
	public void updatePackingNoteContainersSequences(long packingNoteID, long removedSequenceNumber) throws ServerArchipelException {
		// Example: with numbers 1, 2, 3, 4 and the row numbered 2 removed, 3 becomes 2 and 4
		// becomes 3, giving 1, 2, 3. Rows at or below the removed number are not changed.
		execute("update PACKINGNOTECONTAINER set SEQUENCENUMBER = SEQUENCENUMBER - 1 where PACKINGNOTE_ID = ? and SEQUENCENUMBER > ?",
				packingNoteID, removedSequenceNumber);
	}

	/** Whether the container is on the note. */
	public boolean existsPackingNoteContainerForPN(long packingNoteID, long containerID) throws ServerArchipelException {
		return count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", packingNoteID, containerID) > 0;
	}

	/** The notes that the curtain was on (outscan moment, customer, note), newest first. */
	public List<obvatia.bl.delivery.CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException {
		List<obvatia.bl.delivery.CurtainOutscanInfo> result = new ArrayList<>();
		// The join is written in the where clause. Results are sorted newest outscan first, and
		// ties go to the higher note ID.
		for (Object[] row : DbUtils.queryRows("select PNC.DELIVERYSCANTIMESTAMP, PN.CUSTOMER_ID, PN.PACKINGNOTE_ID from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN"
				+ " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and PNC.UNIQUECURTAIN_ID = ? order by PNC.DELIVERYSCANTIMESTAMP desc, PN.PACKINGNOTE_ID desc", uniqueCurtainID)) {
			obvatia.bl.delivery.CurtainOutscanInfo info = new obvatia.bl.delivery.CurtainOutscanInfo();
			// Column 1 is cast straight to Timestamp, while both IDs are converted through
			// DbUtils.asLong.
			info.setOutscanDate((java.sql.Timestamp) row[0]);
			info.setCustomerID(DbUtils.asLong(row[1]));
			info.setPackingNoteID(DbUtils.asLong(row[2]));
			result.add(info);
		}
		return result;
	}
}
