package obvatia.dal.pwb;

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

	public PDClientDeliveryNote() {
		CREATE = "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, BATCH_ID, DELIVERYDATE, CLOSINGDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CLIENTDELIVERYNOTE set BATCH_ID = ?, DELIVERYDATE = ?, CLOSINGDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTE_ID = ?";
		LOAD = "select CLIENTDELIVERYNOTE_ID, BATCH_ID, DELIVERYDATE, CLOSINGDATE, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getDeliveryDate(),
			po.getClosingDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getDeliveryDate(),
			po.getClosingDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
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

	private static void read(ResultSet rs, ClientDeliveryNote po) throws SQLException {
		po.setBatch(rs.getObject(2) != null ? new Batch(rs.getLong(2)) : null);
		po.setDeliveryDate(rs.getDate(3));
		po.setClosingDate(rs.getDate(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<ClientDeliveryNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENTDELIVERYNOTE_ID, BATCH_ID, DELIVERYDATE, CLOSINGDATE, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE" + (where != null ? " where " + where : "") + " order by CLIENTDELIVERYNOTE_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTDELIVERYNOTE (in the order of LOAD), the criteria bound when given. */
	private List<ClientDeliveryNote> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientDeliveryNote> result = new ArrayList<>();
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


	public List<ClientDeliveryNote> getCollectionForClient(long clientID, Date date2, boolean onlyNotInvoiced) throws ServerArchipelException {
		//BODY getCollectionForClient
		throw new UnsupportedOperationException("PDClientDeliveryNote.getCollectionForClient");
	}

	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException {
		//BODY getNumberOfClientDelNotesInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getNumberOfClientDelNotesInBatch");
	}

	public long getClientDelNoteIDInBatch(long clientID, long batchID, int number3) throws ServerArchipelException {
		//BODY getClientDelNoteIDInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getClientDelNoteIDInBatch");
	}

	public long getNoteNumber(String code) throws ServerArchipelException {
		//BODY getNoteNumber
		throw new UnsupportedOperationException("PDClientDeliveryNote.getNoteNumber");
	}

	public int getHighestSequenceNumberInBatch(long batchID) throws ServerArchipelException {
		//BODY getHighestSequenceNumberInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getHighestSequenceNumberInBatch");
	}

	public long duplicateClientDeliveryNote(long mainClientDeliveryNoteID, long batchID) throws ServerArchipelException {
		//BODY duplicateClientDeliveryNote
		throw new UnsupportedOperationException("PDClientDeliveryNote.duplicateClientDeliveryNote");
	}

	public List getCollectionForSort(long batchID, long customerID, long routeID, int presortNumber, int sortOrder) throws ServerArchipelException {
		//BODY getCollectionForSort
		throw new UnsupportedOperationException("PDClientDeliveryNote.getCollectionForSort");
	}

	public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, List clientDelNotes, boolean flag5) throws ServerArchipelException {
		//BODY getClientDelNotesInBatchForPrint
		throw new UnsupportedOperationException("PDClientDeliveryNote.getClientDelNotesInBatchForPrint");
	}

	public List<Long> getCollectionForClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, Date minDate, Date maxDate) throws ServerArchipelException {
		//BODY getCollectionForClientDeliveryNoteReport
		throw new UnsupportedOperationException("PDClientDeliveryNote.getCollectionForClientDeliveryNoteReport");
	}

	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException {
		//BODY existsDeliveryHistory
		throw new UnsupportedOperationException("PDClientDeliveryNote.existsDeliveryHistory");
	}

	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID, int number3) throws ServerArchipelException {
		//BODY getAnyClientDelNoteIDInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getAnyClientDelNoteIDInBatch");
	}

	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException {
		//BODY getChangeDelDateInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getChangeDelDateInBatch");
	}

	public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(long batchID) throws ServerArchipelException {
		//BODY getClientDelNotesInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getClientDelNotesInBatch");
	}

	public void updateDelDateInBatch(long batchID, Date newDate) throws ServerArchipelException {
		//BODY updateDelDateInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.updateDelDateInBatch");
	}

	public Date getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException {
		//BODY getMinDeliveryDateInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getMinDeliveryDateInBatch");
	}

	public List<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		//BODY getClientDeliveryNotes
		throw new UnsupportedOperationException("PDClientDeliveryNote.getClientDeliveryNotes");
	}

	public List<ClientDeliveryNote> updateCDNForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {
		//BODY updateCDNForSortDeviceScan
		throw new UnsupportedOperationException("PDClientDeliveryNote.updateCDNForSortDeviceScan");
	}

	public boolean isNoteInvoiced(long correctedNoteId) throws ServerArchipelException {
		//BODY isNoteInvoiced
		throw new UnsupportedOperationException("PDClientDeliveryNote.isNoteInvoiced");
	}

	public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {
		//BODY isNoteAlreadyCorrected
		throw new UnsupportedOperationException("PDClientDeliveryNote.isNoteAlreadyCorrected");
	}

	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
		//BODY cancelClientDeliveryNote
		throw new UnsupportedOperationException("PDClientDeliveryNote.cancelClientDeliveryNote");
	}

	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
		//BODY getClientDelNoteForEmptyBox
		throw new UnsupportedOperationException("PDClientDeliveryNote.getClientDelNoteForEmptyBox");
	}

	public List<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		//BODY getResidentialDeliveryNotesForBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.getResidentialDeliveryNotesForBatch");
	}

	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
		//BODY existMultipleDeliveryDatesInBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.existMultipleDeliveryDatesInBatch");
	}

	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		//BODY existsCDNForBatch
		throw new UnsupportedOperationException("PDClientDeliveryNote.existsCDNForBatch");
	}

	public DistributionPoint getDistributionPoint(long cdnID) throws ServerArchipelException {
		//BODY getDistributionPoint
		throw new UnsupportedOperationException("PDClientDeliveryNote.getDistributionPoint");
	}

	public List<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
		//BODY getNotAssignedCDNs
		throw new UnsupportedOperationException("PDClientDeliveryNote.getNotAssignedCDNs");
	}

	public void linkCNDToRC(RouteControl rc, ClientDeliveryNote cdn, Stop stop) throws ServerArchipelException {
		//BODY linkCNDToRC
		throw new UnsupportedOperationException("PDClientDeliveryNote.linkCNDToRC");
	}

	public void updateClientDeliveryNotesForMoveStop(long originalStopID, long newStopID, RouteControl destRc, int number4, Date destinationDate) throws ServerArchipelException {
		//BODY updateClientDeliveryNotesForMoveStop
		throw new UnsupportedOperationException("PDClientDeliveryNote.updateClientDeliveryNotesForMoveStop");
	}

	public void updateClientDeliveryNotesForCancelStop(List<Stop> stopList) throws ServerArchipelException {
		for (Stop stop : stopList) {
			updateClientDeliveryNotesForCancelStop(stop.getID());
		}
	}

	public void updateClientDeliveryNotesForCancelStop(long originalStopId) throws ServerArchipelException {
		//BODY updateClientDeliveryNotesForCancelStop
		throw new UnsupportedOperationException("PDClientDeliveryNote.updateClientDeliveryNotesForCancelStop");
	}

	public void updateClientDeliveryNotesForStopNumber(long stopID, int stopNumber) throws ServerArchipelException {
		//BODY updateClientDeliveryNotesForStopNumber
		throw new UnsupportedOperationException("PDClientDeliveryNote.updateClientDeliveryNotesForStopNumber");
	}
}
