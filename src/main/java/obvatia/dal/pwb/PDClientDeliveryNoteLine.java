/*
 * Reads and writes CLIENTDELIVERYNOTELINE rows: each line ties a delivery note to a product, size
 * and finishing method and carries four quantities, scanned and counted, out and in. The inherited
 * PersistenceDelegate runs the SQL strings that the constructor sets, and it calls create, store
 * and loadInfo with the prepared statement. read maps a row into a line, and both loadInfo and
 * query use it. The finders either reuse LOAD with its where clause swapped, so that read's column
 * positions still hold, or run their own joins and build lighter result objects. Where a query
 * compares in against out, a null quantity counts as 0.
 */
package obvatia.dal.pwb;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNote;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;
import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTDELIVERYNOTELINE. */
@Repository
public class PDClientDeliveryNoteLine extends PersistenceDelegate<ClientDeliveryNoteLine> {

	public PDClientDeliveryNoteLine() {
		// The statements are positional: the bind order in create and store must match these
		// column lists, and read relies on LOAD's column order, so a column added here has to be
		// added in all of them.
		CREATE = "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYCOUNTEDIN, ORIGIN, INVOICEBUSINESSUNIT_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")";
		STORE = "update CLIENTDELIVERYNOTELINE set CLIENTDELIVERYNOTE_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QTYSCANNEDOUT = ?, QTYCOUNTEDOUT = ?, QTYSCANNEDIN = ?, QTYCOUNTEDIN = ?, ORIGIN = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTELINE_ID = ?";
		LOAD = "select CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYCOUNTEDIN, ORIGIN, INVOICEBUSINESSUNIT_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteLine po, long sysUserID) throws Exception {
		// The ID is taken from the table's next ID before the insert and set on po, so the caller
		// has it without a reload. It is bound first because CREATE lists the ID column first.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTELINE");
		po.setID(id);
		// A null reference binds as SQL NULL. The timestamp is the time of this call, not a value
		// taken from po.
		DbUtils.bind(stmt, id,
			po.getClientDeliveryNote() != null ? (Object) po.getClientDeliveryNote().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getQtyScannedOut(),
			po.getQtyCountedOut(),
			po.getQtyScannedIn(),
			po.getQtyCountedIn(),
			po.getOrigin(),
			po.getInvoiceBusinessUnit() != null ? (Object) po.getInvoiceBusinessUnit().getID() : null,
			po.getInvoiceLine() != null ? (Object) po.getInvoiceLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNoteLine po, long sysUserID) throws Exception {
		// The ID is bound last because it fills the where clause of STORE, after the thirteen set
		// columns.
		DbUtils.bind(stmt,
			po.getClientDeliveryNote() != null ? (Object) po.getClientDeliveryNote().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getQtyScannedOut(),
			po.getQtyCountedOut(),
			po.getQtyScannedIn(),
			po.getQtyCountedIn(),
			po.getOrigin(),
			po.getInvoiceBusinessUnit() != null ? (Object) po.getInvoiceBusinessUnit().getID() : null,
			po.getInvoiceLine() != null ? (Object) po.getInvoiceLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that touches no row, such as one for a deleted line, raises an SQLException
		// with vendor code 1403 instead of passing unnoticed.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteLine po) throws Exception {
		// Only the ID is bound. If no row has it, the same SQLException as in store is thrown, and
		// the result set is closed either way.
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
	 * Reads columns 2 to 14 by position; column 1 is the ID, which the caller has already set.
	 * References are checked with getObject first because getLong gives 0 for SQL NULL, so a
	 * missing product stays null instead of becoming a Product with ID 0. The quantities and the
	 * origin use getInt, so a NULL there reads as 0.
	 */
	private static void read(ResultSet rs, ClientDeliveryNoteLine po) throws SQLException {
		po.setClientDeliveryNote(rs.getObject(2) != null ? new ClientDeliveryNote(rs.getLong(2)) : null);
		po.setProduct(rs.getObject(3) != null ? new Product(rs.getLong(3)) : null);
		po.setSizeDefinition(rs.getObject(4) != null ? new SizeDefinition(rs.getLong(4)) : null);
		po.setFinishingMethod(rs.getObject(5) != null ? new FinishingMethod(rs.getLong(5)) : null);
		po.setQtyScannedOut(rs.getInt(6));
		po.setQtyCountedOut(rs.getInt(7));
		po.setQtyScannedIn(rs.getInt(8));
		po.setQtyCountedIn(rs.getInt(9));
		po.setOrigin(rs.getInt(10));
		po.setInvoiceBusinessUnit(rs.getObject(11) != null ? new BusinessUnit(rs.getLong(11)) : null);
		po.setInvoiceLine(rs.getObject(12) != null ? new InvoiceLine(rs.getLong(12)) : null);
		po.setSystemUserID(rs.getLong(13));
		po.setTimestamp(rs.getTimestamp(14));
	}

	@Override
	public List<ClientDeliveryNoteLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria supply the whole where clause. With none, every line is returned, ordered
		// by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYCOUNTEDIN, ORIGIN, INVOICEBUSINESSUNIT_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE" + (where != null ? " where " + where : "") + " order by CLIENTDELIVERYNOTELINE_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTDELIVERYNOTELINE (in the order of LOAD), the criteria bound when given. */
	private List<ClientDeliveryNoteLine> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientDeliveryNoteLine> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params come first in the SQL, so the criteria's variables start after
			// them: with two params they bind from index 3, and getCollection passes none, so they
			// start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDeliveryNoteLine po = new ClientDeliveryNoteLine(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// what the method returns.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public List<ClientDelNoteLineDelayed> getDelayedProducts(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		// The client's note lines with more scanned or counted in than out; with onlyOutstanding only those of notes not
		// closed yet.
		List<ClientDelNoteLineDelayed> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select L.CLIENTDELIVERYNOTELINE_ID, CDN.CLIENTDELIVERYNOTENUMBER, P.CODE, SD.CODE, FM.CODE, "
				+ "coalesce(L.QTYSCANNEDIN, 0) + coalesce(L.QTYCOUNTEDIN, 0) - coalesce(L.QTYSCANNEDOUT, 0) - coalesce(L.QTYCOUNTEDOUT, 0) "
				+ "from CLIENTDELIVERYNOTELINE L join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID "
				+ "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = L.FINISHINGMETHOD_ID where CDN.CLIENT_LINK_ID = ? "
				+ "and coalesce(L.QTYSCANNEDIN, 0) + coalesce(L.QTYCOUNTEDIN, 0) > coalesce(L.QTYSCANNEDOUT, 0) + coalesce(L.QTYCOUNTEDOUT, 0)"
				+ (onlyOutstanding ? " and CDN.CLOSINGDATE is null" : "") + " order by CDN.CLIENTDELIVERYNOTENUMBER, P.CODE", clientID)) {
			// The sixth column is in minus out. With 5 scanned and 2 counted in, and 4 scanned and
			// none counted out, it is 3. A null note number becomes 0.
			result.add(new ClientDelNoteLineDelayed(((Number) row[0]).longValue(), row[1] == null ? 0 : ((Number) row[1]).longValue(), (String) row[2],
					(String) row[3], (String) row[4], ((Number) row[5]).intValue()));
		}
		return result;
	}

	/**
	 * LOAD with its where clause replaced keeps read's column order. If LOAD's where text changes,
	 * the replace no longer matches and the extra params stop fitting. clientID and presortNumber
	 * are each bound twice, and a value of 0 or less makes the first test true, which turns that
	 * filter off; clientID 0, for example, gives every client of the batch.
	 */
	public List getMissingProducts(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
		// The lines of the batch's notes (of the client when clientID > 0, of the presort when > 0) with less out than in.
		return query(LOAD.replace("where CLIENTDELIVERYNOTELINE_ID = ?", "where CLIENTDELIVERYNOTE_ID in (select CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE "
				+ "where BATCH_ID = ? and (? <= 0 or CLIENT_LINK_ID = ?) and (? <= 0 or PRESORTNUMBER = ?)) "
				+ "and coalesce(QTYSCANNEDOUT, 0) + coalesce(QTYCOUNTEDOUT, 0) < coalesce(QTYSCANNEDIN, 0) + coalesce(QTYCOUNTEDIN, 0) order by CLIENTDELIVERYNOTE_ID"),
				null, batchID, clientID, clientID, presortNumber, presortNumber);
	}

	public List getIncompleteDeliveryNotes(long batchID, int presortNumber) throws ServerArchipelException {
		// The notes of the batch (of the presort, > 0) that have a line with less out than in.
		List<ClientDeliveryNote> result = new ArrayList<>();
		// distinct keeps each note once, however many of its lines fall short. The notes carry
		// only their ID.
		for (Long id : DbUtils.queryLongs("select distinct CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTE_ID = CDN.CLIENTDELIVERYNOTE_ID "
				+ "where CDN.BATCH_ID = ? and (? <= 0 or CDN.PRESORTNUMBER = ?) "
				+ "and coalesce(L.QTYSCANNEDOUT, 0) + coalesce(L.QTYCOUNTEDOUT, 0) < coalesce(L.QTYSCANNEDIN, 0) + coalesce(L.QTYCOUNTEDIN, 0) order by CDN.CLIENTDELIVERYNOTE_ID",
				batchID, presortNumber, presortNumber)) {
			result.add(new ClientDeliveryNote(id));
		}
		return result;
	}

	public List<ClientDeliveryNoteLine> loadAll(long clientDeliveryNoteID) throws ServerArchipelException {
		return loadAll(clientDeliveryNoteID, false);
	}

	public int countDeliveryNoteLineNotCountedOut(long batchID, int presortNumber) throws ServerArchipelException {
		// Only the counted quantities are compared and scanned ones are ignored: a line counted in
		// 3 and never counted out is counted here. A presortNumber of 0 or less takes every
		// presort of the batch, and the 0 passed first is the fallback result.
		return (int) DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTELINE L join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID "
				+ "where CDN.BATCH_ID = ? and (? <= 0 or CDN.PRESORTNUMBER = ?) and coalesce(L.QTYCOUNTEDIN, 0) > coalesce(L.QTYCOUNTEDOUT, 0)", batchID, presortNumber, presortNumber);
	}

	public List<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Date date) throws ServerArchipelException {
		// A line for counting (origin 2) on the note for each product, size and finishing method that the client's items
		// have and the note does not have yet; the lines of the note after that. The date is not needed for the lines.
		for (Object[] row : DbUtils.queryRows("select distinct URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID from UNIQUERESIDENTIALITEM URI "
				+ "join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID "
				+ "where URI.CLIENT_ID = ? and C.CUSTOMER_ID = ? and URIP.PRODUCT_ID is not null and not exists (select 1 from CLIENTDELIVERYNOTELINE L where L.CLIENTDELIVERYNOTE_ID = ? "
				+ "and L.PRODUCT_ID = URIP.PRODUCT_ID and L.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID and L.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID)",
				clientId, customerID, clientDeliveryNoteID)) {
			// The not exists test skips triples the note already has, so a second call adds no
			// duplicate lines. A new line gets its note, three references and origin, and no
			// quantities are set.
			ClientDeliveryNoteLine line = new ClientDeliveryNoteLine();
			line.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
			line.setProduct(new Product(((Number) row[0]).longValue()));
			line.setSizeDefinition(new SizeDefinition(((Number) row[1]).longValue()));
			line.setFinishingMethod(new FinishingMethod(((Number) row[2]).longValue()));
			line.setOrigin(2);
			create(line);
		}
		// Reloading returns the old lines together with the new ones and their IDs.
		return loadAll(clientDeliveryNoteID, false);
	}

	/**
	 * Because of the coalesce, -1 passed for an ID matches a line whose column is null. If several
	 * lines match, min returns the lowest ID.
	 */
	public long getUniqueClientDeliveryNoteLine(long clientDeliveryNoteID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// The note's line for the product, size and finishing method, or -1.
		return DbUtils.queryLong(-1, "select min(CLIENTDELIVERYNOTELINE_ID) from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ? and coalesce(PRODUCT_ID, -1) = ? "
				+ "and coalesce(SIZEDEFINITION_ID, -1) = ? and coalesce(FINISHINGMETHOD_ID, -1) = ?", clientDeliveryNoteID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * Like getMissingProducts, this reuses LOAD so the rows go through read. With
	 * onlyWithQuantities, a line whose four quantities are all null or 0 is left out.
	 */
	public List<ClientDeliveryNoteLine> loadAll(long cdnID, boolean onlyWithQuantities) throws ServerArchipelException {
		// The note's lines; with onlyWithQuantities only those that have something scanned or counted.
		return query(LOAD.replace("where CLIENTDELIVERYNOTELINE_ID = ?", "where CLIENTDELIVERYNOTE_ID = ?" + (onlyWithQuantities ? " and coalesce(QTYSCANNEDIN, 0) + coalesce(QTYCOUNTEDIN, 0) "
				+ "+ coalesce(QTYSCANNEDOUT, 0) + coalesce(QTYCOUNTEDOUT, 0) > 0" : "") + " order by CLIENTDELIVERYNOTELINE_ID"), null, cdnID);
	}

	/** Stores the lines of the note: new lines (no ID) are created on it, the others updated. */
	public void storeAll(long clientDeliveryNoteID, List<ClientDeliveryNoteLine> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (ClientDeliveryNoteLine line : lines) {
			// An ID above 0 marks a stored line, which is updated and keeps the note it already
			// has. A line with ID 0 or less is put on this note and inserted, and its new ID is
			// set on it.
			if (line.getID() > 0) {
				store(line);
			} else {
				line.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
				line.setID(create(line));
			}
		}
	}
}
