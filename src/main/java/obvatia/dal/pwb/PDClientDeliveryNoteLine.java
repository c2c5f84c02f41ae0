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
		CREATE = "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYCOUNTEDIN, ORIGIN, INVOICEBUSINESSUNIT_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")";
		STORE = "update CLIENTDELIVERYNOTELINE set CLIENTDELIVERYNOTE_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QTYSCANNEDOUT = ?, QTYCOUNTEDOUT = ?, QTYSCANNEDIN = ?, QTYCOUNTEDIN = ?, ORIGIN = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTELINE_ID = ?";
		LOAD = "select CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYCOUNTEDIN, ORIGIN, INVOICEBUSINESSUNIT_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTELINE");
		po.setID(id);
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
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteLine po) throws Exception {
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
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public List<ClientDelNoteLineDelayed> getDelayedProducts(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		//BODY getDelayedProducts
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.getDelayedProducts");
	}

	public List getMissingProducts(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
		//BODY getMissingProducts
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.getMissingProducts");
	}

	public List getIncompleteDeliveryNotes(long batchID, int presortNumber) throws ServerArchipelException {
		//BODY getIncompleteDeliveryNotes
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.getIncompleteDeliveryNotes");
	}

	public List<ClientDeliveryNoteLine> loadAll(long clientDeliveryNoteID) throws ServerArchipelException {
		//BODY loadAll
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.loadAll");
	}

	public int countDeliveryNoteLineNotCountedOut(long batchID, int presortNumber) throws ServerArchipelException {
		//BODY countDeliveryNoteLineNotCountedOut
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut");
	}

	public List<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Date date4) throws ServerArchipelException {
		//BODY addClientDeliveryNoteLinesForCounting
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting");
	}

	public long getUniqueClientDeliveryNoteLine(long id1, long id2, long sizeDefinition, long id4) throws ServerArchipelException {
		//BODY getUniqueClientDeliveryNoteLine
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.getUniqueClientDeliveryNoteLine");
	}

	public List<ClientDeliveryNoteLine> loadAll(long cdnID, boolean flag2) throws ServerArchipelException {
		//BODY loadAll
		throw new UnsupportedOperationException("PDClientDeliveryNoteLine.loadAll");
	}
}
