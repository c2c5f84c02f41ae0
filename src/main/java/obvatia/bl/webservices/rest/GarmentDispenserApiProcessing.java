/*
 * Serves the garment dispenser message broker through DbUtils. It looks up a workstation, lists a
 * plant's dispensers, hands out the plant's unsent GDTRANSACTION rows, and stores both the
 * dispensers' status answers and the transactions they report. Plant membership is always decided
 * by the OF_PLANT exists clause, formatted with the column or bind that holds the dispenser code
 * and bound to the plant code. Export and import meet in the SENT flag: exported rows are flagged
 * as they are read, and reported rows are inserted already flagged, so the export never sends a
 * received row back. Status codes of type "GD" become status IDs through appServerCache.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.dispenser.GarmentDispenserForMessageBroker;
import obvatia.bl.garment.dispenser.GarmentDispenserResponse;
import obvatia.bl.garment.dispenser.GarmentDispenserTransaction;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gd.dtos.GarmentDispenserResponseDTO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The garment dispenser API of the dispensers' message broker: the plant's dispensers, the pending
 * GDTRANSACTION rows sent to them (marked SENT), the dispensers' answers to those (their new "GD"
 * status) and the transactions that the dispensers report (stored as received rows).
 */
@Service
public class GarmentDispenserApiProcessing implements MethodObject {

	/** A garment dispenser of the plant: its delivery point's customer is served by a business unit of the plant. */
	private static final String OF_PLANT = " exists (select 1 from GARMENTDISPENSER GD, DELIVERYPOINT DP, CUSTOMER C, BUSINESSUNIT BU, PLANT P"
			+ " where GD.CODE = %s and DP.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID and C.CUSTOMER_ID = DP.CUSTOMER_ID"
			+ " and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and P.PLANT_ID = BU.PLANT_ID and P.CODE = ?)";

	/**
	 * Turns a "GD" status code and the current locale into a status ID. Callers write a result of
	 * 0 or less as a null STATUS_ID.
	 */
	private AppServerCache appServerCache;

	/** The workstation with the code (its description and plant), or an error when there is none. */
	public GarmentDispenserResponseDTO getWorkstationDetailsForRest(String wsCode) throws ServerArchipelException {
		// The left outer join keeps a workstation that has no plant; its plant code is then null.
		// Only the first row is read.
		List<Object[]> rows = DbUtils.queryRows("select WS.CODE, WS.DESCRIPTION, P.CODE from WORKSTATION WS left outer join PLANT P on P.PLANT_ID = WS.PLANT_ID"
				+ " where WS.CODE = ?", wsCode);
		// An unknown code ends the call with an exception that names the code, instead of
		// returning an empty DTO.
		if (rows.isEmpty()) {
			throw new ServerArchipelException("Workstation " + wsCode + " does not exist");
		}
		GarmentDispenserResponseDTO dto = new GarmentDispenserResponseDTO();
		dto.setWorkstationCode((String) rows.get(0)[0]);
		dto.setWorkstationDescription((String) rows.get(0)[1]);
		dto.setPlantCode((String) rows.get(0)[2]);
		return dto;
	}

	/** The garment dispensers of the plant. */
	public List<GarmentDispenserForMessageBroker> getGarmentDispensers(String plantCode) throws ServerArchipelException {
		List<GarmentDispenserForMessageBroker> result = new ArrayList<>();
		// OF_PLANT formatted with "G.CODE" correlates the exists subquery with each dispenser row,
		// and the only bind is the plant code. The subquery joins delivery point, customer,
		// business unit and plant itself, so only dispensers with that whole chain are listed
		// despite the outer joins.
		for (Object[] row : DbUtils.queryRows("select G.CODE, G.DESCRIPTION, G.INTERFACEI, G.SEQUENCENUMBER, D.CODE, C.CUSTOMERNUMBER from GARMENTDISPENSER G"
				+ " left outer join DELIVERYPOINT D on D.DELIVERYPOINT_ID = G.DELIVERYPOINT_ID left outer join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
				+ " where" + String.format(OF_PLANT, "G.CODE") + " order by G.CODE", plantCode)) {
			GarmentDispenserForMessageBroker gd = new GarmentDispenserForMessageBroker();
			gd.setCode((String) row[0]);
			gd.setDescription((String) row[1]);
			// Numeric columns go through DbUtils.asLong and are narrowed to int for the DTO.
			gd.setInterfaceType((int) DbUtils.asLong(row[2]));
			gd.setSequenceNumber((int) DbUtils.asLong(row[3]));
			gd.setDeliveryPointCode((String) row[4]);
			gd.setCustomerNumber(DbUtils.asLong(row[5]));
			result.add(gd);
		}
		return result;
	}

	/** The transactions not sent yet to the dispensers of the plant; they are marked as sent. */
	public List<GarmentDispenserTransaction> getGarmentDispenserTransactionsToExport(String plantCode) throws ServerArchipelException {
		List<GarmentDispenserTransaction> result = new ArrayList<>();
		// nvl treats a null SENT as 'N', so rows never flagged are exported too. Ordering by ID
		// hands them out in ID order.
		for (Object[] row : DbUtils.queryRows("select T.GDTRANSACTION_ID, T.GARMENTDISPENSERCODE, T.GDTRANSACTIONTYPE, T.ADMINNR, T.PRIMARYID, T.SECONDARYID,"
				+ " T.PRODUCTCODE, T.SIZECODE, T.WEARERNAME, T.COSTCENTERCODE, T.CREDIT, T.NUMBEROFWASHINGS from GDTRANSACTION T where nvl(T.SENT, 'N') = 'N' and"
				+ String.format(OF_PLANT, "T.GARMENTDISPENSERCODE") + " order by T.GDTRANSACTION_ID", plantCode)) {
			GarmentDispenserTransaction t = new GarmentDispenserTransaction();
			t.setId(DbUtils.asLong(row[0]));
			t.setGarmentDispenserCode((String) row[1]);
			t.setTransactionType((int) DbUtils.asLong(row[2]));
			t.setAdminNr((String) row[3]);
			t.setPrimaryID((String) row[4]);
			t.setSecondaryID((String) row[5]);
			t.setProductCode((String) row[6]);
			t.setSizeCode((String) row[7]);
			t.setWearerName((String) row[8]);
			t.setCostCenterCode((String) row[9]);
			t.setCredit((int) DbUtils.asLong(row[10]));
			t.setNumberOfWashings((int) DbUtils.asLong(row[11]));
			// Each row is flagged as soon as it is read, so a later export call no longer returns
			// it.
			DbUtils.update("update GDTRANSACTION set SENT = 'Y' where GDTRANSACTION_ID = ?", t.getId());
			result.add(t);
		}
		return result;
	}

	/** The dispensers' answers: each transaction gets the status (a "GD" status code) that the answer gives. */
	public void processDispenserResponses(List<GarmentDispenserResponse> responses) throws ServerArchipelException {
		for (GarmentDispenserResponse response : responses) {
			// The status is looked up per answer, so answers with different codes each get their
			// own ID.
			long statusID = appServerCache.getStatusID("GD", response.getStatus(), getCurrentLocale());
			// A non-positive status ID is written as null, so the transaction's STATUS_ID is
			// cleared rather than set to a missing status.
			DbUtils.update("update GDTRANSACTION set STATUS_ID = ? where GDTRANSACTION_ID = ?", statusID > 0 ? statusID : null, response.getTransactionID());
		}
	}

	/**
	 * The transactions that the plant's dispensers report are stored as received rows (status "GD"
	 * "10"); the answer per transaction is its new ID and "OK", or an error for a dispenser that is
	 * not the plant's.
	 */
	public List<GarmentDispenserResponse> processDispenserTransactions(List<GarmentDispenserTransaction> transactions, String plantCode)
			throws ServerArchipelException {
		List<GarmentDispenserResponse> responses = new ArrayList<>();
		// A null list gives an empty answer list rather than an exception.
		if (transactions == null) {
			return responses;
		}
		// The received status "10" is looked up once and used for every stored row.
		long statusID = appServerCache.getStatusID("GD", "10", getCurrentLocale());
		for (GarmentDispenserTransaction t : transactions) {
			// OF_PLANT formatted with "?" takes the dispenser code as its first bind and the plant
			// code as its second, so the count is 1 or 0. For example, a dispenser of another
			// plant counts 0: it gets an ERROR answer with the dispenser's own transaction ID,
			// nothing is stored, and the loop goes on.
			if (DbUtils.queryLong(0L, "select count(*) from DUAL where" + String.format(OF_PLANT, "?"), t.getGarmentDispenserCode(), plantCode) == 0) {
				responses.add(new GarmentDispenserResponse(t.getId(), "ERROR", "Garment dispenser " + t.getGarmentDispenserCode() + " is not of plant " + plantCode));
				continue;
			}
			// The new row's ID comes from SEQ_GDTRANSACTION. -1 is only the fallback when no value
			// is read.
			long id = DbUtils.queryLong(-1, "select SEQ_GDTRANSACTION.nextval from DUAL");
			// SENT is inserted as 'Y' so that getGarmentDispenserTransactionsToExport never sends
			// a received row back to the dispensers. CREATIONDATE is the server's current time.
			DbUtils.update("insert into GDTRANSACTION (GDTRANSACTION_ID, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, ADMINNR, PRIMARYID, SECONDARYID, PRODUCTCODE, SIZECODE,"
					+ " WEARERNAME, COSTCENTERCODE, CREDIT, NUMBEROFWASHINGS, STATUS_ID, CREATIONDATE, SENT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y')", id,
					t.getGarmentDispenserCode(), t.getTransactionType(), t.getAdminNr(), t.getPrimaryID(), t.getSecondaryID(), t.getProductCode(), t.getSizeCode(),
					t.getWearerName(), t.getCostCenterCode(), t.getCredit(), t.getNumberOfWashings(), statusID > 0 ? statusID : null,
					new Timestamp(System.currentTimeMillis()));
			// An accepted transaction is answered with the new database ID, whereas a rejected one
			// keeps the ID the dispenser sent.
			responses.add(new GarmentDispenserResponse(id, "OK", null));
		}
		return responses;
	}
}
