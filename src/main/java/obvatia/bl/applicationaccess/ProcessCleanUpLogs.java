/*
 * Deletes a plant's process log jobs that ended before a limit, together with their job parts and
 * job lines. The deletes run child rows first, lines then parts then jobs, through subqueries that
 * repeat the same job selection. The count of jobs and lines removed is logged, and the log is
 * always ended.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Deletes the plant's process logs (jobs, their parts and lines) that ended more than
 * {@link #RETENTION_DAYS} days ago.
 */
@Service
public class ProcessCleanUpLogs {

	/**
	 * In days; package-private so code in the package can read it.
	 */
	static final int RETENTION_DAYS = 90;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			// Now minus 90 days, with the time of day kept, so the limit moves with each run.
			Timestamp limit = Timestamp.valueOf(LocalDateTime.now().minusDays(RETENTION_DAYS));
			// A job with a null ENDTIMESTAMP never satisfies the comparison, so jobs still running
			// are never selected.
			String jobs = "select ABSLOGPROCESSJOB_ID from ABSLOGPROCESSJOB where PLANT_ID = ? and ENDTIMESTAMP < ?";
			String parts = "select ABSLOGPROCESSJOBPART_ID from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (" + jobs + ")";
			// Both parameters bind to the placeholders of the nested job query, in its order:
			// plant first, then the limit.
			int lines = DbUtils.update("delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBPART_ID in (" + parts + ")", plantProcess.getPlant().getID(), limit);
			// Parts go after their lines and before their jobs, so no line is left pointing to a
			// deleted part; the count of parts is not kept.
			DbUtils.update("delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (" + jobs + ")", plantProcess.getPlant().getID(), limit);
			// The same plant and limit as the subqueries, so the jobs deleted are those whose
			// children were just removed.
			int count = DbUtils.update("delete from ABSLOGPROCESSJOB where PLANT_ID = ? and ENDTIMESTAMP < ?", plantProcess.getPlant().getID(), limit);
			log.addMessageLinePlusNewLine("Deleted process logs: " + count + " (" + lines + " lines), ended before " + limit);
		} finally {
			runner.endLog(log);
		}
	}
}
