package obvatia.bl.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Sends the delivery notes (packing notes) by e-mail to their customers: the notes of the plant's
 * business units that may be e-mailed (EMAILMAYBESENT) and were not yet (EMAILSTATUS 0), or the
 * notes a user chose; a sent note gets EMAILSTATUS 1.
 */
@Service
public class SendDeliveryNotesByEmail extends SendReportsByEmail {

	private static final String SELECT = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, PN.ORIGIN from PACKINGNOTE PN "
			+ "join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID ";

	@Override
	protected ReportType getReportType() {
		return ReportType.DELIVERYNOTE;
	}

	@Override
	protected List<POEmailEntity> getDataToProcess(long plantId) throws Exception {
		return select(SELECT + "join BUSINESSUNIT B on B.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID "
				+ "where B.PLANT_ID = ? and PN.EMAILMAYBESENT = ? and (PN.EMAILSTATUS is null or PN.EMAILSTATUS = 0) order by C.CUSTOMERNUMBER, PN.NOTENUMBER", plantId, "Y");
	}

	/** The chosen notes (their IDs, as Long values), whatever their e-mail status. */
	@Override
	protected List<POEmailEntity> getDataToProcessFromClient(List entityIds) throws Exception {
		List<POEmailEntity> entities = new ArrayList<>();
		for (Object id : entityIds) {
			entities.addAll(select(SELECT + "where PN.PACKINGNOTE_ID = ?", ((Number) id).longValue()));
		}
		return entities;
	}

	@Override
	protected void updateEmailStatusToSent(long entityId) throws ServerArchipelException {
		DbUtils.update("update PACKINGNOTE set EMAILSTATUS = 1 where PACKINGNOTE_ID = ?", entityId);
	}

	private static List<POEmailEntity> select(String sql, Object... params) throws ServerArchipelException {
		List<POEmailEntity> entities = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(sql, params)) {
			String email = (String) row[4];
			entities.add(new POEmailEntity(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2]), (String) row[3], 0, null, email,
					email != null && !email.isBlank(), (int) DbUtils.asLong(row[5])));
		}
		return entities;
	}
}
