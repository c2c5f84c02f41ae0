/*
 * Persists ClientDeliveryNote objects in CLIENTDELIVERYNOTE and answers batch, route, invoice,
 * print, report and web-portal questions about them. The constructor sets the 28-column CREATE,
 * STORE and LOAD statements, plus a row-locking select, for the inherited delegate to prepare.
 * Most object lookups reuse LOAD's column list by swapping its where clause with String.replace,
 * then run it through query, where read maps each row. Counts, maxima, ID lists and bulk updates
 * go straight to DbUtils. Stop and route control links are moved, renumbered or cleared with bulk
 * updates keyed by STOP_ID. Cancelling a note deletes scans, then lines, then the note.
 */
package obvatia.dal.pwb;

import java.util.Map;
import java.util.LinkedHashMap;
import obvatia.bl.customer.Department;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.Batch;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTDELIVERYNOTE. */
@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	/**
	 * CREATE, STORE and LOAD list the 28 columns in one shared order, which create, store and read
	 * all depend on. Adding a column means changing all three strings, getParams(28), both bind
	 * lists and the read indexes. LOCK_AND_GET_UPD_INFO locks the row with "for update" while
	 * reading its SYSTEMUSER_ID and TIMESTAMP.
	 */
	public PDClientDeliveryNote() {
		CREATE = "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENT_LINK_ID, CUSTOMER_LINK_ID, PROCESSBUSINESSUNIT_ID, BATCH_ID, CLIENTDELIVERYNOTENUMBER, NAME, ROOMNUMBER, DELIVERYDATE, CLOSINGDATE, MOVEDDATE, MOVEDFROMCLIENT_ID, CORRECTIONCLIENTDELNOTE_ID, DELIVERYPOINT_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, SEQUENCENUMBER, BOXNUMBER, PRESORTNUMBER, PACKINGNOTE_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(28) + ")";
		STORE = "update CLIENTDELIVERYNOTE set CLIENT_LINK_ID = ?, CUSTOMER_LINK_ID = ?, PROCESSBUSINESSUNIT_ID = ?, BATCH_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, NAME = ?, ROOMNUMBER = ?, DELIVERYDATE = ?, CLOSINGDATE = ?, MOVEDDATE = ?, MOVEDFROMCLIENT_ID = ?, CORRECTIONCLIENTDELNOTE_ID = ?, DELIVERYPOINT_ID = ?, ROUTE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ?, SEQUENCENUMBER = ?, BOXNUMBER = ?, PRESORTNUMBER = ?, PACKINGNOTE_ID = ?, WEIGHINGCATEGORY_ID = ?, GROSSWEIGHT = ?, TAREWEIGHT = ?, INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTE_ID = ?";
		LOAD = "select CLIENTDELIVERYNOTE_ID, CLIENT_LINK_ID, CUSTOMER_LINK_ID, PROCESSBUSINESSUNIT_ID, BATCH_ID, CLIENTDELIVERYNOTENUMBER, NAME, ROOMNUMBER, DELIVERYDATE, CLOSINGDATE, MOVEDDATE, MOVEDFROMCLIENT_ID, CORRECTIONCLIENTDELNOTE_ID, DELIVERYPOINT_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, SEQUENCENUMBER, BOXNUMBER, PRESORTNUMBER, PACKINGNOTE_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update";
		REMOVE = "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID on the transaction's connection before binding. It
		// is set on the object, so the caller holds the key of the inserted row.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");
		po.setID(id);
		// Each linked object is bound as its ID, or as NULL when absent. Plain values are bound as
		// the getters return them. SYSTEMUSER_ID and TIMESTAMP always come from the acting user
		// and the current server time.
		DbUtils.bind(stmt, id,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getProcessBU() != null ? (Object) po.getProcessBU().getID() : null,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getNoteNumber(),
			po.getName(),
			po.getRoomNumber(),
			po.getDeliveryDate(),
			po.getClosingDate(),
			po.getMovedDate(),
			po.getMovedFromClient() != null ? (Object) po.getMovedFromClient().getID() : null,
			po.getCorrectionClientDelNote() != null ? (Object) po.getCorrectionClientDelNote().getID() : null,
			po.getDeliveryPoint() != null ? (Object) po.getDeliveryPoint().getID() : null,
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getRouteControl() != null ? (Object) po.getRouteControl().getID() : null,
			po.getStop() != null ? (Object) po.getStop().getID() : null,
			po.getStopNumber(),
			po.getSequenceNumber(),
			po.getBoxNumber(),
			po.getPresortNumber(),
			po.getPackingNote() != null ? (Object) po.getPackingNote().getID() : null,
			po.getWeighingCategoryID(),
			po.getGrossWeight(),
			po.getTareWeight(),
			po.getInvoiceLine() != null ? (Object) po.getInvoiceLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
		// Binds the same values as create, minus the leading ID, which goes last to fill the where
		// clause.
		DbUtils.bind(stmt,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getProcessBU() != null ? (Object) po.getProcessBU().getID() : null,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getNoteNumber(),
			po.getName(),
			po.getRoomNumber(),
			po.getDeliveryDate(),
			po.getClosingDate(),
			po.getMovedDate(),
			po.getMovedFromClient() != null ? (Object) po.getMovedFromClient().getID() : null,
			po.getCorrectionClientDelNote() != null ? (Object) po.getCorrectionClientDelNote().getID() : null,
			po.getDeliveryPoint() != null ? (Object) po.getDeliveryPoint().getID() : null,
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getRouteControl() != null ? (Object) po.getRouteControl().getID() : null,
			po.getStop() != null ? (Object) po.getStop().getID() : null,
			po.getStopNumber(),
			po.getSequenceNumber(),
			po.getBoxNumber(),
			po.getPresortNumber(),
			po.getPackingNote() != null ? (Object) po.getPackingNote().getID() : null,
			po.getWeighingCategoryID(),
			po.getGrossWeight(),
			po.getTareWeight(),
			po.getInvoiceLine() != null ? (Object) po.getInvoiceLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no note has this ID. This raises the same SQLException with code
		// 1403 that loadInfo throws when no row is found.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
		// The statement is the prepared LOAD, whose only parameter is the note ID. Only the result
		// set is closed here.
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
	 * Column 1 is skipped because the ID is already on the object. Each optional link is tested
	 * with getObject, since getLong would give 0 for NULL. MOVEDFROMCLIENT_ID becomes a
	 * ClientLink, not a Client.
	 */
	private static void read(ResultSet rs, ClientDeliveryNote po) throws SQLException {
		po.setClient(rs.getObject(2) != null ? new Client(rs.getLong(2)) : null);
		po.setCustomer(rs.getObject(3) != null ? new Customer(rs.getLong(3)) : null);
		po.setProcessBU(rs.getObject(4) != null ? new BusinessUnit(rs.getLong(4)) : null);
		po.setBatch(rs.getObject(5) != null ? new Batch(rs.getLong(5)) : null);
		po.setNoteNumber(rs.getLong(6));
		po.setName(rs.getString(7));
		po.setRoomNumber(rs.getString(8));
		po.setDeliveryDate(rs.getDate(9));
		po.setClosingDate(rs.getDate(10));
		po.setMovedDate(rs.getDate(11));
		po.setMovedFromClient(rs.getObject(12) != null ? new ClientLink(rs.getLong(12)) : null);
		po.setCorrectionClientDelNote(rs.getObject(13) != null ? new ClientDeliveryNote(rs.getLong(13)) : null);
		po.setDeliveryPoint(rs.getObject(14) != null ? new DeliveryPoint(rs.getLong(14)) : null);
		po.setRoute(rs.getObject(15) != null ? new Route(rs.getLong(15)) : null);
		po.setRouteControl(rs.getObject(16) != null ? new RouteControl(rs.getLong(16)) : null);
		po.setStop(rs.getObject(17) != null ? new Stop(rs.getLong(17)) : null);
		// STOPNUMBER and PRESORTNUMBER keep SQL NULL as null. SEQUENCENUMBER and BOXNUMBER are
		// read with getInt, so NULL becomes 0; switching one style for the other changes what
		// callers see.
		po.setStopNumber(rs.getObject(18) != null ? rs.getInt(18) : null);
		po.setSequenceNumber(rs.getInt(19));
		po.setBoxNumber(rs.getInt(20));
		po.setPresortNumber(rs.getObject(21) != null ? rs.getInt(21) : null);
		po.setPackingNote(rs.getObject(22) != null ? new PackingNote(rs.getLong(22)) : null);
		po.setWeighingCategoryID(rs.getLong(23));
		po.setGrossWeight(rs.getDouble(24));
		po.setTareWeight(rs.getDouble(25));
		po.setInvoiceLine(rs.getObject(26) != null ? new InvoiceLine(rs.getLong(26)) : null);
		po.setSystemUserID(rs.getLong(27));
		po.setTimestamp(rs.getTimestamp(28));
	}

	@Override
	public List<ClientDeliveryNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// With no criteria, or criteria that yield no where clause, every note is returned,
		// ordered by ID.
		return query("select CLIENTDELIVERYNOTE_ID, CLIENT_LINK_ID, CUSTOMER_LINK_ID, PROCESSBUSINESSUNIT_ID, BATCH_ID, CLIENTDELIVERYNOTENUMBER, NAME, ROOMNUMBER, DELIVERYDATE, CLOSINGDATE, MOVEDDATE, MOVEDFROMCLIENT_ID, CORRECTIONCLIENTDELNOTE_ID, DELIVERYPOINT_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, SEQUENCENUMBER, BOXNUMBER, PRESORTNUMBER, PACKINGNOTE_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE" + (where != null ? " where " + where : "") + " order by CLIENTDELIVERYNOTE_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTDELIVERYNOTE (in the order of LOAD), the criteria bound when given. */
	private List<ClientDeliveryNote> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientDeliveryNote> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params take the first indexes, and criteria variables follow at
			// params.length + 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The note is created with column 1 as its ID before read fills the remaining 27
				// columns.
				ClientDeliveryNote po = new ClientDeliveryNote(rs.getLong(1));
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
	 * Notes with no delivery date also pass the date filter. The newest delivery date comes first,
	 * and ties go to the higher note number.
	 */
	public List<ClientDeliveryNote> getCollectionForClient(long clientID, Date fromDate, boolean onlyNotInvoiced) throws ServerArchipelException {
		// The notes of the client delivered from the date on; with onlyNotInvoiced those without an invoice line.
		return query(LOAD.replace("where CLIENTDELIVERYNOTE_ID = ?", "where CLIENT_LINK_ID = ? and (DELIVERYDATE is null or DELIVERYDATE >= ?)"
				+ (onlyNotInvoiced ? " and INVOICELINE_ID is null" : "") + " order by DELIVERYDATE desc, CLIENTDELIVERYNOTENUMBER desc"), null, clientID, fromDate);
	}

	/**
	 * cdnOrigin is bound twice to fill both placeholders. For example, -1 makes "? < 0" true and
	 * counts every note of the batch, while 2 counts only notes of origin 2.
	 */
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException {
		// With an origin (> -1) only the notes of that origin.
		return (int) DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where BATCH_ID = ? and (? < 0 or ORIGIN = ?)", batchID, cdnOrigin, cdnOrigin);
	}

	/**
	 * When the client has several matching notes in the batch, min picks the lowest ID.
	 */
	public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin) throws ServerArchipelException {
		// The client's note in the batch (of the origin when origin > -1), or -1.
		return DbUtils.queryLong(-1, "select min(CLIENTDELIVERYNOTE_ID) from CLIENTDELIVERYNOTE where CLIENT_LINK_ID = ? and BATCH_ID = ? and (? < 0 or ORIGIN = ?)",
				clientID, batchID, origin, origin);
	}

	/**
	 * Numbering runs per business unit, found by joining on its code. For example, a highest
	 * number of 1041 gives 1042, and a unit with no notes yet gets the default 0 + 1 = 1.
	 */
	public long getNoteNumber(String code) throws ServerArchipelException {
		// The next note number of the processing business unit with the code.
		return DbUtils.queryLong(0, "select max(CDN.CLIENTDELIVERYNOTENUMBER) from CLIENTDELIVERYNOTE CDN join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CDN.PROCESSBUSINESSUNIT_ID "
				+ "where BU.CODE = ?", code) + 1;
	}

	/**
	 * The default 0 for an empty batch lets the next sequence number start at 1.
	 */
	public int getHighestSequenceNumberInBatch(long batchID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select max(SEQUENCENUMBER) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batchID);
	}

	public long duplicateClientDeliveryNote(long mainClientDeliveryNoteID, long batchID) throws ServerArchipelException {
		// A new, empty note for the same client, customer and business unit in the batch; its ID.
		ClientDeliveryNote main = new ClientDeliveryNote(mainClientDeliveryNoteID);
		// The source note is read through the inherited load before any field is copied.
		load(main);
		// Only the identity, place and route fields are copied. Closing and moved dates, stop,
		// route control, packing note, weights and invoice line are left unset, so the copy starts
		// open and unassigned.
		ClientDeliveryNote copy = new ClientDeliveryNote();
		copy.setClient(main.getClient());
		copy.setCustomer(main.getCustomer());
		copy.setProcessBU(main.getProcessBU());
		copy.setBatch(new Batch(batchID));
		copy.setName(main.getName());
		copy.setRoomNumber(main.getRoomNumber());
		copy.setDeliveryDate(main.getDeliveryDate());
		copy.setDeliveryPoint(main.getDeliveryPoint());
		copy.setRoute(main.getRoute());
		copy.setPresortNumber(main.getPresortNumber());
		// The note number is the highest number of the same PROCESSBUSINESSUNIT_ID plus 1,
		// selected by ID rather than by code as in getNoteNumber. Without a business unit it is 0.
		copy.setNoteNumber(main.getProcessBU() != null ? DbUtils.queryLong(0, "select max(CLIENTDELIVERYNOTENUMBER) from CLIENTDELIVERYNOTE where PROCESSBUSINESSUNIT_ID = ?",
				main.getProcessBU().getID()) + 1 : 0);
		// The copy goes after the last note of the target batch; for example, a highest sequence
		// of 12 gives 13.
		copy.setSequenceNumber(getHighestSequenceNumberInBatch(batchID) + 1);
		// The copy is inserted through the inherited create, and the new ID is returned.
		return create(copy);
	}

	public List getCollectionForSort(long batchID, long customerID, long routeID, int presortNumber, int sortOrder) throws ServerArchipelException {
		// The notes of the batch (of the customer, route and presort when given, > 0) in the order of sortOrder: 1 by name,
		// 2 by room number, else by sequence number.
		String order = sortOrder == 1 ? "NAME, ROOMNUMBER" : sortOrder == 2 ? "ROOMNUMBER, NAME" : "SEQUENCENUMBER";
		// Each filter value is bound twice, and a value of 0 or less makes "? <= 0" true, which
		// switches that filter off. For example, customer 0, route 7 and presort 0 keep only route
		// 7. CLIENTDELIVERYNOTE_ID as the last sort key fixes the order of ties.
		return query(LOAD.replace("where CLIENTDELIVERYNOTE_ID = ?", "where BATCH_ID = ? and (? <= 0 or CUSTOMER_LINK_ID = ?) and (? <= 0 or ROUTE_ID = ?) "
				+ "and (? <= 0 or PRESORTNUMBER = ?) order by " + order + ", CLIENTDELIVERYNOTE_ID"), null, batchID, customerID, customerID, routeID, routeID,
				presortNumber, presortNumber);
	}

	public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, List clientDelNotes, boolean inscan) throws ServerArchipelException {
		// The notes of the batch to print: those given (when the list is not empty) or all of the customer (customerFilter > 0)
		// and presort (> 0); with inscan (in-scan) only the notes that have lines scanned in.
		List<Object> params = new ArrayList<>();
		// Each appended condition adds its values to params in the same order as its placeholders,
		// so the two must stay in step.
		StringBuilder sql = new StringBuilder(LOAD.replace("where CLIENTDELIVERYNOTE_ID = ?", "where BATCH_ID = ?"));
		params.add(batchID);
		if (clientDelNotes != null && !clientDelNotes.isEmpty()) {
			// getParams gives one placeholder per listed entry. ClientDeliveryNote entries are
			// bound as their ID, and any other entry is bound as it is.
			sql.append(" and CLIENTDELIVERYNOTE_ID in (").append(getParams(clientDelNotes.size())).append(")");
			for (Object o : clientDelNotes) {
				params.add(o instanceof ClientDeliveryNote ? ((ClientDeliveryNote) o).getID() : o);
			}
		}
		if (customerFilter > 0) {
			sql.append(" and CUSTOMER_LINK_ID = ?");
			params.add(customerFilter);
		}
		if (presortNumber > 0) {
			sql.append(" and PRESORTNUMBER = ?");
			params.add(presortNumber);
		}
		if (inscan) {
			// The subquery refers to the outer row through the table name CLIENTDELIVERYNOTE,
			// which works because LOAD's select has no alias. Scanned-in plus counted-in must
			// exceed 0, with NULL counted as 0.
			sql.append(" and exists (select 1 from CLIENTDELIVERYNOTELINE L where L.CLIENTDELIVERYNOTE_ID = CLIENTDELIVERYNOTE.CLIENTDELIVERYNOTE_ID "
					+ "and coalesce(L.QTYSCANNEDIN, 0) + coalesce(L.QTYCOUNTEDIN, 0) > 0)");
		}
		sql.append(" order by SEQUENCENUMBER, CLIENTDELIVERYNOTE_ID");
		return query(sql.toString(), null, params.toArray());
	}

	public List<Long> getCollectionForClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, Date minDate, Date maxDate) throws ServerArchipelException {
		// The IDs of the notes that the report's ranges select (a range or value <= 0, or a null date, does not filter).
		StringBuilder sql = new StringBuilder("select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN join BATCH B on B.BATCH_ID = CDN.BATCH_ID "
				+ "join CLIENT C on C.CLIENT_ID = CDN.CLIENT_LINK_ID where CDN.PROCESSBUSINESSUNIT_ID = ?");
		List<Object> params = new ArrayList<>();
		params.add(buID);
		if (customerID > 0) {
			sql.append(" and CDN.CUSTOMER_LINK_ID = ?");
			params.add(customerID);
		}
		if (minDepartment > 0 || maxDepartment > 0) {
			// A note matches when any resident record of its client lies in a room of a department
			// within the number range.
			sql.append(" and exists (select 1 from CLIENTRESIDENT CR join DEPARTMENTROOM DR on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID "
					+ "join DEPARTMENT D on D.DEPARTMENT_ID = DR.DEPARTMENT_ID where CR.CLIENT_ID = C.CLIENT_ID and D.DEPARTMENTNUMBER between ? and ?)");
			params.add(minDepartment);
			// An open upper bound becomes Long.MAX_VALUE, and an open lower bound stays 0. For
			// example, min 3 and max 0 give "between 3 and Long.MAX_VALUE", and min 0 and max 5
			// give "between 0 and 5". The same rule applies to the client, batch and note ranges
			// below.
			params.add(maxDepartment > 0 ? maxDepartment : Long.MAX_VALUE);
		}
		if (minClient > 0 || maxClient > 0) {
			sql.append(" and C.CLIENTNUMBER between ? and ?");
			params.add(minClient);
			params.add(maxClient > 0 ? maxClient : Long.MAX_VALUE);
		}
		if (year > 0) {
			sql.append(" and B.YEAR = ?");
			params.add(year);
		}
		if (week > 0) {
			sql.append(" and B.WEEK = ?");
			params.add(week);
		}
		if (minBatchnr > 0 || maxBatchnr > 0) {
			sql.append(" and B.BATCHNUMBER between ? and ?");
			params.add(minBatchnr);
			params.add(maxBatchnr > 0 ? maxBatchnr : Long.MAX_VALUE);
		}
		if (minNote > 0 || maxNote > 0) {
			sql.append(" and CDN.CLIENTDELIVERYNOTENUMBER between ? and ?");
			params.add(minNote);
			params.add(maxNote > 0 ? maxNote : Long.MAX_VALUE);
		}
		if (minDate != null) {
			sql.append(" and CDN.DELIVERYDATE >= ?");
			params.add(minDate);
		}
		if (maxDate != null) {
			sql.append(" and CDN.DELIVERYDATE <= ?");
			params.add(maxDate);
		}
		sql.append(" order by CDN.CLIENTDELIVERYNOTENUMBER");
		// Returns only the IDs, ordered by note number.
		return DbUtils.queryLongs(sql.toString(), params.toArray());
	}

	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException {
		// True when at least one note is billed on that invoice line.
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where INVOICELINE_ID = ?", invoiceLine) > 0;
	}

	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID, int origin) throws ServerArchipelException {
		// A note of the customer in the batch (of the origin when origin > -1), or -1.
		return DbUtils.queryLong(-1, "select min(CLIENTDELIVERYNOTE_ID) from CLIENTDELIVERYNOTE where CUSTOMER_LINK_ID = ? and BATCH_ID = ? and (? < 0 or ORIGIN = ?)",
				customerID, batchID, origin, origin);
	}

	/**
	 * An empty batch also gives true, since its count of closed notes is 0.
	 */
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException {
		// The delivery date of the batch can change as long as none of its notes is closed.
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where BATCH_ID = ? and CLOSINGDATE is not null", batchId) == 0;
	}

	public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(long batchID) throws ServerArchipelException {
		ArrayList<DTOClientDeliveryNote> result = new ArrayList<>();
		// One query reads the batch's notes, and one more query per note reads that note's lines.
		for (Object[] row : DbUtils.queryRows("select CDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENT_LINK_ID, CDN.CUSTOMER_LINK_ID, CDN.PROCESSBUSINESSUNIT_ID, CDN.CLOSINGDATE, "
				+ "CDN.DELIVERYDATE, B.BATCHDATE, CDN.PACKINGNOTE_ID from CLIENTDELIVERYNOTE CDN join BATCH B on B.BATCH_ID = CDN.BATCH_ID where CDN.BATCH_ID = ? "
				+ "order by CDN.CLIENTDELIVERYNOTE_ID", batchID)) {
			DTOClientDeliveryNote note = new DTOClientDeliveryNote(((Number) row[0]).longValue());
			// queryRows returns untyped values, so NULL IDs become 0 and date columns go through
			// toSqlDate.
			note.setClientID(row[1] == null ? 0 : ((Number) row[1]).longValue());
			note.setCustomerID(row[2] == null ? 0 : ((Number) row[2]).longValue());
			note.setProcessBussinesUnitID(row[3] == null ? 0 : ((Number) row[3]).longValue());
			note.setClosingDate(toSqlDate(row[4]));
			note.setDeliveryDate(toSqlDate(row[5]));
			note.setBatchDate(toSqlDate(row[6]));
			note.setPackingNoteID(row[7] == null ? 0 : ((Number) row[7]).longValue());
			List<ClientDeliveryNoteLine> lines = new ArrayList<>();
			for (Object[] l : DbUtils.queryRows("select CLIENTDELIVERYNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, "
					+ "QTYSCANNEDIN, QTYCOUNTEDIN from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ?", note.getID())) {
				ClientDeliveryNoteLine line = new ClientDeliveryNoteLine(((Number) l[0]).longValue());
				line.setProduct(new Product(((Number) l[1]).longValue()));
				line.setSizeDefinition(new SizeDefinition(((Number) l[2]).longValue()));
				line.setFinishingMethod(new FinishingMethod(((Number) l[3]).longValue()));
				// NULL quantities become 0 in the line objects.
				line.setQtyScannedOut(l[4] == null ? 0 : ((Number) l[4]).intValue());
				line.setQtyCountedOut(l[5] == null ? 0 : ((Number) l[5]).intValue());
				line.setQtyScannedIn(l[6] == null ? 0 : ((Number) l[6]).intValue());
				line.setQtyCountedIn(l[7] == null ? 0 : ((Number) l[7]).intValue());
				lines.add(line);
			}
			note.setNoteLines(lines);
			result.add(note);
		}
		return result;
	}

	public void updateDelDateInBatch(long batchID, Date newDate) throws ServerArchipelException {
		// Every note of the batch gets the date, closed notes included.
		DbUtils.update("update CLIENTDELIVERYNOTE set DELIVERYDATE = ? where BATCH_ID = ?", newDate, batchID);
	}

	public Date getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException {
		// In SQL, min over no rows still returns one row holding NULL; isEmpty covers the case of
		// no row at all.
		List<Object[]> rows = DbUtils.queryRows("select min(DELIVERYDATE) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batchID);
		return rows.isEmpty() ? null : toSqlDate(rows.get(0)[0]);
	}

	public List<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		// The notes of the client for the web portal, the newest first, with the number of items on each.
		List<DTOClientDeliveryNoteForWeb> result = new ArrayList<>();
		// The left outer join keeps notes with no batch, which get batch number 0. The item count
		// sums scanned-out and counted-out quantities, and a note without lines gets 0.
		for (Object[] row : DbUtils.queryRows("select CDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENTDELIVERYNOTENUMBER, B.BATCHNUMBER, CDN.DELIVERYDATE, CDN.CLOSINGDATE, "
				+ "(select coalesce(sum(coalesce(L.QTYSCANNEDOUT, 0) + coalesce(L.QTYCOUNTEDOUT, 0)), 0) from CLIENTDELIVERYNOTELINE L "
				+ "where L.CLIENTDELIVERYNOTE_ID = CDN.CLIENTDELIVERYNOTE_ID) from CLIENTDELIVERYNOTE CDN left outer join BATCH B on B.BATCH_ID = CDN.BATCH_ID "
				+ "where CDN.CLIENT_LINK_ID = ? order by CDN.DELIVERYDATE desc, CDN.CLIENTDELIVERYNOTENUMBER desc", clientID)) {
			result.add(new DTOClientDeliveryNoteForWeb(((Number) row[0]).longValue(), row[1] == null ? 0 : ((Number) row[1]).longValue(),
					row[2] == null ? 0 : ((Number) row[2]).longValue(), (java.util.Date) row[3], (java.util.Date) row[4], ((Number) row[5]).intValue()));
		}
		return result;
	}

	/**
	 * The exists clause keeps notes with no location out of the update, so their room number stays
	 * instead of becoming NULL from the scalar subquery. max(C.ROOM) picks one room when several
	 * locations hold the note. Values are bound in placeholder order: session, batch, session.
	 */
	public List<ClientDeliveryNote> updateCDNForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {
		// The notes of the batch whose clients have a location in the sort session get that location's room as their room number.
		DbUtils.update("update CLIENTDELIVERYNOTE CDN set ROOMNUMBER = (select max(C.ROOM) from LTXSORTSESSIONLOCCONTENTS C where C.CLIENTDELIVERYNOTE_ID = CDN.CLIENTDELIVERYNOTE_ID "
				+ "and C.LTXSORTSESSIONLOCATION_ID in (select LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = ?)) "
				+ "where CDN.BATCH_ID = ? and exists (select 1 from LTXSORTSESSIONLOCCONTENTS C where C.CLIENTDELIVERYNOTE_ID = CDN.CLIENTDELIVERYNOTE_ID "
				+ "and C.LTXSORTSESSIONLOCATION_ID in (select LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = ?))",
				ltxSortSessionID, batchID, ltxSortSessionID);
		// All notes of the batch are then read again, changed or not, ordered by sequence number.
		return query(LOAD.replace("where CLIENTDELIVERYNOTE_ID = ?", "where BATCH_ID = ? order by SEQUENCENUMBER"), null, batchID);
	}

	public boolean isNoteInvoiced(long correctedNoteId) throws ServerArchipelException {
		// True only when the note exists and carries an invoice line.
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? and INVOICELINE_ID is not null", correctedNoteId) > 0;
	}

	/**
	 * The correction being checked is excluded, so a note does not count as correcting itself. For
	 * example, if note 20 corrects note 10, then (10, 20) gives false and (10, 30) gives true.
	 */
	public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {
		// Another correction note (not correctionNoteId) already corrects the note.
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where CORRECTIONCLIENTDELNOTE_ID = ? and CLIENTDELIVERYNOTE_ID <> ?",
				correctedNoteId, correctionNoteId) > 0;
	}

	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
		// A note is cancelled by taking its lines and scans off and deleting it.
		DbUtils.update("delete from CLIENTDELIVERYNOTELINESCAN where OUTSCANCLIENTDELIVERYNOTELINE_ID in (select CLIENTDELIVERYNOTELINE_ID from CLIENTDELIVERYNOTELINE "
				+ "where CLIENTDELIVERYNOTE_ID = ?) or INSCANCLIENTDELIVERYNOTELINE_ID in (select CLIENTDELIVERYNOTELINE_ID from CLIENTDELIVERYNOTELINE "
				+ "where CLIENTDELIVERYNOTE_ID = ?)", cdnID, cdnID);
		// Scans are deleted first because they point at lines as out-scan or in-scan lines. Lines
		// go next, and the note itself last, through the inherited remove.
		DbUtils.update("delete from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ?", cdnID);
		remove(cdnID);
	}

	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
		// The client's open note in the batch that has no lines yet, or null.
		List<ClientDeliveryNote> list = query(LOAD.replace("where CLIENTDELIVERYNOTE_ID = ?", "where CLIENT_LINK_ID = ? and BATCH_ID = ? and CLOSINGDATE is null "
				+ "and not exists (select 1 from CLIENTDELIVERYNOTELINE L where L.CLIENTDELIVERYNOTE_ID = CLIENTDELIVERYNOTE.CLIENTDELIVERYNOTE_ID) order by CLIENTDELIVERYNOTE_ID"),
				null, clientID, batchID);
		// When several open empty notes exist, the one with the lowest ID is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// The packing notes (residential delivery notes) that the batch's notes of the presort (> 0) were put on.
		List<PackingNote> result = new ArrayList<>();
		// distinct keeps each packing note once, and the objects carry only their ID.
		for (Long id : DbUtils.queryLongs("select distinct PACKINGNOTE_ID from CLIENTDELIVERYNOTE where BATCH_ID = ? and PACKINGNOTE_ID is not null "
				+ "and (? <= 0 or PRESORTNUMBER = ?) order by PACKINGNOTE_ID", batchID, presortNumber, presortNumber)) {
			result.add(new PackingNote(id));
		}
		return result;
	}

	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
		// COUNT(DISTINCT) ignores NULL, so undated notes add no date. For example, two notes with
		// the same date plus one undated note give 1, which returns false.
		return DbUtils.queryLong(0, "select count(distinct DELIVERYDATE) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batchID) > 1;
	}

	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batchID) > 0;
	}

	public DistributionPoint getDistributionPoint(long cdnID) throws ServerArchipelException {
		// The distribution point (with its department) of the note's delivery point, or null.
		List<Object[]> rows = DbUtils.queryRows("select DP.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID from CLIENTDELIVERYNOTE CDN join DISTRIBUTIONPOINT DP "
				+ "on DP.DELIVERYPOINT_ID = CDN.DELIVERYPOINT_ID where CDN.CLIENTDELIVERYNOTE_ID = ? order by DP.DISTRIBUTIONPOINTNUMBER", cdnID);
		// When the delivery point has several distribution points, the one with the lowest
		// DISTRIBUTIONPOINTNUMBER is used.
		if (rows.isEmpty()) {
			return null;
		}
		DistributionPoint dp = new DistributionPoint(((Number) rows.get(0)[0]).longValue());
		dp.setDepartment(rows.get(0)[1] == null ? null : new Department(((Number) rows.get(0)[1]).longValue()));
		return dp;
	}

	/**
	 * The route control must have a route, and both the route and the driving date must match
	 * exactly.
	 */
	public List<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
		// The notes to deliver on the route control's route and driving date that no route control has yet.
		return query(LOAD.replace("where CLIENTDELIVERYNOTE_ID = ?", "where ROUTECONTROL_ID is null and ROUTE_ID = ? and DELIVERYDATE = ? order by CLIENTDELIVERYNOTE_ID"),
				null, rc.getRoute().getID(), rc.getDrivingDate());
	}

	public void linkCNDToRC(RouteControl rc, ClientDeliveryNote cdn, Stop stop) throws ServerArchipelException {
		// A null stop clears STOP_ID and STOPNUMBER but still sets ROUTECONTROL_ID.
		DbUtils.update("update CLIENTDELIVERYNOTE set ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ? where CLIENTDELIVERYNOTE_ID = ?", rc.getID(),
				stop != null ? stop.getID() : null, stop != null ? stop.getStopNumber() : null, cdn.getID());
	}

	/**
	 * Every note on originalStopID moves, while its ROUTE_ID is left unchanged.
	 */
	public void updateClientDeliveryNotesForMoveStop(long originalStopID, long newStopID, RouteControl destRc, int stopNumber, Date destinationDate) throws ServerArchipelException {
		// The notes of the stop move to the new stop, route control and date.
		DbUtils.update("update CLIENTDELIVERYNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, DELIVERYDATE = ? where STOP_ID = ?", newStopID, destRc.getID(),
				stopNumber, destinationDate, originalStopID);
	}

	public void updateClientDeliveryNotesForCancelStop(List<Stop> stopList) throws ServerArchipelException {
		// Runs one update per stop; an empty list changes nothing.
		for (Stop stop : stopList) {
			updateClientDeliveryNotesForCancelStop(stop.getID());
		}
	}

	public void updateClientDeliveryNotesForCancelStop(long originalStopId) throws ServerArchipelException {
		// The notes of a cancelled stop lose their route control and stop.
		DbUtils.update("update CLIENTDELIVERYNOTE set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = null where STOP_ID = ?", originalStopId);
	}

	public void updateClientDeliveryNotesForStopNumber(long stopID, int stopNumber) throws ServerArchipelException {
		// Gives every note of the stop the same STOPNUMBER.
		DbUtils.update("update CLIENTDELIVERYNOTE set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
	}

	public Map<ClientDeliveryNote, Long> getNotFullCDN(long cdnID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		// The client's notes in the batch of the note (the note itself first) with room left for the finishing method: each with
		// the number of pieces it can still take (maxSort less what its lines hold).
		Map<ClientDeliveryNote, Long> result = new LinkedHashMap<>();
		// The self-join finds the given note's batch and client. Values are bound in placeholder
		// order: the subquery's finishing method first, then the note ID twice. The case
		// expression sorts the given note first, and the LinkedHashMap keeps that order. Closed
		// notes are left out, the given note included.
		for (Object[] row : DbUtils.queryRows("select CDN.CLIENTDELIVERYNOTE_ID, (select coalesce(sum(coalesce(L.QTYCOUNTEDIN, 0) + coalesce(L.QTYSCANNEDIN, 0)), 0) "
				+ "from CLIENTDELIVERYNOTELINE L where L.CLIENTDELIVERYNOTE_ID = CDN.CLIENTDELIVERYNOTE_ID and L.FINISHINGMETHOD_ID = ?) from CLIENTDELIVERYNOTE CDN "
				+ "join CLIENTDELIVERYNOTE MAIN on MAIN.BATCH_ID = CDN.BATCH_ID and MAIN.CLIENT_LINK_ID = CDN.CLIENT_LINK_ID where MAIN.CLIENTDELIVERYNOTE_ID = ? "
				+ "and CDN.CLOSINGDATE is null order by case when CDN.CLIENTDELIVERYNOTE_ID = ? then 0 else 1 end, CDN.CLIENTDELIVERYNOTE_ID", finishingMethodID, cdnID, cdnID)) {
			// For example, maxSort 20 with lines holding 15 gives 5, so the note is kept; a note
			// holding 20 or more is dropped.
			long free = maxSort - ((Number) row[1]).longValue();
			if (free > 0) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(((Number) row[0]).longValue());
				// Each kept note is fully loaded, which costs one more query per note.
				load(cdn);
				result.put(cdn, free);
			}
		}
		return result;
	}

	/**
	 * Converts untyped queryRows values by delegating to DbUtils.asDate.
	 */
	private static java.sql.Date toSqlDate(Object value) {
		return DbUtils.asDate(value);
	}
}
