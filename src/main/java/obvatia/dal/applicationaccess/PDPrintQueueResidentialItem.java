/*
 * Maps residential item labels between PrintQueueResidentialItem objects and
 * PRINTQUEUERESIDENTIALITEM. The insert, update and select are derived from one FIELDS list, whose
 * order bind and read depend on. Reads go through query, which binds either selection criteria or
 * positional params and turns each row into an object with ID-only references. The bulk updates go
 * through update. loadAdditionalPrintInformation replaces the client reference with a fully loaded
 * client from PDClient.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.PDClient;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the labels of residential items in the print queues (PRINTQUEUERESIDENTIALITEM):
 * what is printed for which client and whether the print is charged (CHARGEABLE, INVOICELINE_ID
 * once invoiced).
 */
@Repository
public class PDPrintQueueResidentialItem extends PersistenceDelegate<PrintQueueResidentialItem> {

	/**
	 * All statements, bind and read share this column order. SELECT and STORE are built by
	 * replacing text at the ", " separators.
	 */
	private static final String FIELDS = "LABELPRINTER_ID, LABELLAYOUT_ID, CREATIONDATE, PROCESSED, UNIQUERESIDENTIALITEM_ID, CLIENT_ID, "
			+ "STATIONNUMBER, QUANTITY, BUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INVOICELINE_ID, PRICE, AMOUNT, CLIENTDELIVERYNOTE_ID, "
			+ "CHARGEABLE, PREPRINTED, PATCHING, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The number of names in FIELDS. It sets the placeholder count and puts the ID at position 20
	 * in STORE.
	 */
	private static final int FIELD_COUNT = 19;

	/**
	 * The result columns are: 1 the ID, and 2 to 20 the fields in FIELDS order.
	 */
	private static final String SELECT = "select T.PRINTQUEUERESIDENTIALITEM_ID, T." + FIELDS.replace(", ", ", T.") + " from PRINTQUEUERESIDENTIALITEM T";

	public PDPrintQueueResidentialItem() {
		// The ID plus the 19 fields: "?" followed by 19 copies of ", ?".
		CREATE = "insert into PRINTQUEUERESIDENTIALITEM (PRINTQUEUERESIDENTIALITEM_ID, " + FIELDS + ") values (?" + ", ?".repeat(FIELD_COUNT) + ")";
		STORE = "update PRINTQUEUERESIDENTIALITEM set " + FIELDS.replace(",", " = ?,") + " = ? where PRINTQUEUERESIDENTIALITEM_ID = ?";
		LOAD = SELECT + " where T.PRINTQUEUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ?";
	}

	/**
	 * The ID goes to 1 and the fields to 2 to 20. The object receives the ID only once the insert
	 * has run.
	 */
	@Override
	public long create(PreparedStatement stmt, PrintQueueResidentialItem po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRINTQUEUERESIDENTIALITEM");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * The fields go to 1 to 19 and the ID to 20. An update that matches no row raises an
	 * SQLException with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, PrintQueueResidentialItem po, long sysUserID) throws Exception {
		bind(stmt, 1, po, sysUserID);
		stmt.setLong(FIELD_COUNT + 1, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Missing references bind as null through id. CREATIONDATE comes from the object, while
	 * TIMESTAMP is always the current time.
	 */
	private void bind(PreparedStatement stmt, int i, PrintQueueResidentialItem po, long sysUserID) throws SQLException {
		stmt.setObject(i++, id(po.getLabelPrinter()));
		stmt.setObject(i++, id(po.getLabelLayout()));
		stmt.setTimestamp(i++, po.getCreationDate());
		stmt.setString(i++, po.isProcessed() ? "Y" : "N");
		stmt.setObject(i++, id(po.getUniqueResidentialItem()));
		stmt.setObject(i++, id(po.getClient()));
		stmt.setString(i++, po.getStationNumber());
		stmt.setInt(i++, po.getQuantity());
		stmt.setObject(i++, id(po.getBusinessUnit()));
		stmt.setObject(i++, id(po.getInvoicedBusinessUnit()));
		stmt.setObject(i++, id(po.getInvoiceLine()));
		// The price is bound with setObject so that a null price is stored as NULL; read restores
		// it as null.
		stmt.setObject(i++, po.getPrice());
		stmt.setDouble(i++, po.getAmount());
		// A delivery note ID of 0 or less is stored as NULL and read back as 0.
		stmt.setObject(i++, po.getClientDeliveryNoteID() > 0 ? po.getClientDeliveryNoteID() : null);
		stmt.setString(i++, po.isChargeable() ? "Y" : "N");
		stmt.setString(i++, po.isPreprinted() ? "Y" : "N");
		// Patching is a number here, not a "Y"/"N" flag.
		stmt.setInt(i++, po.getPatching());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
	}

	private static Long id(PersistentObject po) {
		return po == null ? null : po.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PrintQueueResidentialItem po) throws Exception {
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

	private void read(ResultSet rs, PrintQueueResidentialItem po) throws SQLException {
		po.setID(rs.getLong(1));
		long id = rs.getLong(2);
		po.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(id));
		id = rs.getLong(3);
		po.setLabelLayout(rs.wasNull() ? null : new LabelLayout(id));
		po.setCreationDate(rs.getTimestamp(4));
		po.setProcessed("Y".equals(rs.getString(5)));
		id = rs.getLong(6);
		po.setUniqueResidentialItem(rs.wasNull() ? null : new UniqueResidentialItem(id));
		id = rs.getLong(7);
		po.setClient(rs.wasNull() ? null : new Client(id));
		po.setStationNumber(rs.getString(8));
		po.setQuantity(rs.getInt(9));
		id = rs.getLong(10);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(11);
		po.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(12);
		po.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(id));
		// getDouble returns 0 for NULL, so wasNull is what keeps a missing price apart from a
		// price of 0.
		double price = rs.getDouble(13);
		po.setPrice(rs.wasNull() ? null : price);
		po.setAmount(rs.getDouble(14));
		po.setClientDeliveryNoteID(rs.getLong(15));
		po.setChargeable("Y".equals(rs.getString(16)));
		po.setPreprinted("Y".equals(rs.getString(17)));
		po.setPatching(rs.getInt(18));
		po.setSystemUserID(rs.getLong(19));
		po.setTimestamp(rs.getTimestamp(20));
	}

	@Override
	public List<PrintQueueResidentialItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getDTOCollection(sc);
	}

	/** The entries that meet the criteria, their references with IDs only, oldest first. */
	public List<PrintQueueResidentialItem> getDTOCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are passed on only when they produced a where clause; otherwise nothing is
		// bound.
		String where = getSQLWhere(sc);
		return query(SELECT + (where == null ? "" : " where " + where) + " order by T.CREATIONDATE, T.PRINTQUEUERESIDENTIALITEM_ID",
				where == null ? null : sc);
	}

	/** The client's labels created since the date, oldest first. */
	public List<PrintQueueResidentialItem> getPrintQueueResidentialItemsPerClient(long clientID, Date fromDate) throws ServerArchipelException {
		// fromDate is inclusive and is compared as a Timestamp, so its time of day counts.
		// fromDate must not be null.
		return query(SELECT + " where T.CLIENT_ID = ? and T.CREATIONDATE >= ? order by T.CREATIONDATE, T.PRINTQUEUERESIDENTIALITEM_ID", null,
				clientID, new Timestamp(fromDate.getTime()));
	}

	/** Marks the not yet invoiced labels of the clients as charged or not. */
	public void updateAllPrintQueueResidentialItem(List<Long> clientIDs, boolean charge) throws ServerArchipelException {
		// An empty list would produce "in ()", which SQL does not accept, so no statement is run.
		if (clientIDs == null || clientIDs.isEmpty()) {
			return;
		}
		// The parameters follow the placeholder order: the flag first, then the client IDs. For
		// two clients and charge true, the SQL ends in "in (?, ?)" and the params are ["Y", id1,
		// id2].
		List<Object> params = new ArrayList<>();
		params.add(charge ? "Y" : "N");
		params.addAll(clientIDs);
		// Labels that are already invoiced (INVOICELINE_ID set) keep their flag.
		update("update PRINTQUEUERESIDENTIALITEM set CHARGEABLE = ? where INVOICELINE_ID is null and CLIENT_ID in ("
				+ String.join(", ", Collections.nCopies(clientIDs.size(), "?")) + ")", params.toArray());
	}

	/** Links the labels of the residential item that have no client delivery note yet to the note. */
	public void updateClientDeliveryNote(long uniqueResidentialItemID, long clientDeliveryNoteID) throws ServerArchipelException {
		// The parameters are in placeholder order: the note first, then the item. Labels already
		// linked to a note keep that note.
		update("update PRINTQUEUERESIDENTIALITEM set CLIENTDELIVERYNOTE_ID = ? where UNIQUERESIDENTIALITEM_ID = ? and CLIENTDELIVERYNOTE_ID is null",
				clientDeliveryNoteID, uniqueResidentialItemID);
	}

	/** Loads the client of the label, whose data the label line prints. */
	public void loadAdditionalPrintInformation(PrintQueueResidentialItem po) throws ServerArchipelException {
		// Replaces the ID-only client that read created. If there is no client, nothing is loaded.
		if (po.getClient() != null) {
			po.setClient(Main.getBean(PDClient.class).getClientByID(po.getClient().getID()));
		}
	}

	/**
	 * The callers here pass either criteria or params, not both. The params are bound starting at
	 * position 1.
	 */
	private List<PrintQueueResidentialItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PrintQueueResidentialItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintQueueResidentialItem po = new PrintQueueResidentialItem();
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
	 * Binds the params in order from position 1. The update count is not checked, so matching no
	 * row is not an error.
	 */
	private void update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
