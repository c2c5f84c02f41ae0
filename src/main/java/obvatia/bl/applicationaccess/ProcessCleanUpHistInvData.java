/*
 * Deletes old processed inventory counts for a plant's customers, where a count's distribution
 * point leads through department and customer to a default business unit in the plant. The limit
 * is computed from today's date when the method runs, and the number of deleted rows and the limit
 * are written to the log, which is always ended.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Deletes the historical inventory data of the plant's customers: the processed inventory counts
 * counted more than {@link #RETENTION_YEARS} years ago.
 */
@Service
public class ProcessCleanUpHistInvData {

	/**
	 * In years, subtracted from the current date; package-private so other code in the package can
	 * read it.
	 */
	static final int RETENTION_YEARS = 2;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			// Computed from the JVM's current date: two years before today, with no time part.
			Date limit = Date.valueOf(LocalDate.now().minusYears(RETENTION_YEARS));
			// The test is strictly less than, so counts dated exactly on the limit are kept;
			// counts with PROCESSED other than 'Y' are never deleted.
			int count = DbUtils.update("delete from CUSTOMERINVENTORYCOUNT where PROCESSED = 'Y' and COUNTDATE < ? and DISTRIBUTIONPOINT_ID in"
					+ " (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
					+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ?)",
					limit, plantProcess.getPlant().getID());
			log.addMessageLinePlusNewLine("Historical inventory counts deleted: " + count + ", counted before " + limit);
		} finally {
			runner.endLog(log);
		}
	}
}
