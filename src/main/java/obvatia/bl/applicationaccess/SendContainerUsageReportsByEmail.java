/*
 * Fills in the container usage report parts of the SendReportsByEmail flow: the report type, which
 * stops to report, and how a stop's report is marked as sent.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDStop;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Sends the container usage reports of the visited stops by e-mail to their customers: the stops of
 * the plant's route controls whose report is to be e-mailed and not yet made; a stop whose report
 * was sent gets EMAILSTATUSCNTUSAGERPT 2.
 */
@Service
public class SendContainerUsageReportsByEmail extends SendReportsByEmail {

	@Override
	protected ReportType getReportType() {
		return ReportType.CONTAINERUSAGE;
	}

	@Override
	protected List<POEmailEntity> getDataToProcess(long plantId) throws Exception {
		return getBean(PDStop.class).getStopsForContainerUsageReport(plantId);
	}

	/** The chosen stops (their IDs, as Long values), whatever their e-mail status. */
	@Override
	protected List<POEmailEntity> getDataToProcessFromClient(List entityIds) throws Exception {
		List<POEmailEntity> entities = new ArrayList<>();
		for (Object id : entityIds) {
			// Each id must be a Number. The inner join on CUSTOMER_LINK_ID drops a stop without a
			// linked customer, so that id yields no entity. A null EMAILSTATUSCNTUSAGERPT is read
			// as 0, so the status check sees false.
			for (Object[] row : DbUtils.queryRows("select S.STOP_ID, S.STOPNUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, S.ROUTECONTROL_ID, C.CUSTOMER_ID, coalesce(S.EMAILSTATUSCNTUSAGERPT, 0)"
					+ " from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where S.STOP_ID = ?", ((Number) id).longValue())) {
				// as PDStop.getStopsForContainerUsageReport: e-mail status 1 marks a report made already
				POEmailEntity entity = new POEmailEntity(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2]), (String) row[3], 0, null, (String) row[4],
						DbUtils.asLong(row[7]) == 1, 0);
				// The route control and customer ids are not among the constructor arguments used
				// here, so they are set afterwards on each entity.
				entity.setRouteControlID(DbUtils.asLong(row[5]));
				entity.setCustomerID(DbUtils.asLong(row[6]));
				entities.add(entity);
			}
		}
		return entities;
	}

	@Override
	protected void updateEmailStatusToSent(long entityId) throws ServerArchipelException {
		// Sets status 2 on this one stop only.
		DbUtils.update("update STOP set EMAILSTATUSCNTUSAGERPT = 2 where STOP_ID = ?", entityId);
	}
}
