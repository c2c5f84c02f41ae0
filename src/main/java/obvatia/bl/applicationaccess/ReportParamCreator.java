/*
 * Gives a report run one fresh run id from PDReportParam, stores every given parameter under that
 * id and returns the id, all inside one transaction of its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stores the parameters of a report run under a new run id, committed at once so that the report
 * server, which reads them by that id, sees them.
 */
@Service
public class ReportParamCreator {

	private PDReportParam pdReportParam;

	/**
	 * The attributes ask for a new transaction that commits when the method returns. That
	 * transaction is separate from any transaction the caller holds.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException {
		// The id is fetched once, so all parameters in the list share it. An empty list still
		// takes an id and returns it with no rows written.
		long reportRunID = pdReportParam.getNewReportRunID();
		for (ReportParam reportParam : reportParams) {
			reportParam.setReportRunID(reportRunID);
			pdReportParam.create(reportParam);
		}
		return reportRunID;
	}
}
