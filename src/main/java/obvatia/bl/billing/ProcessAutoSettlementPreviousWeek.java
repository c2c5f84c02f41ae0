/*
 * Finds the plant's route controls driven in the previous Monday-to-Sunday week whose settlement
 * status is 0, 1 or null. It loads each one and hands it to
 * ProcessAutomaticSettlement.completeSettlement, together with the plant process, the log file,
 * the settlement processing bean and its resource bundle. validateSettings always passes, so a run
 * always goes ahead. The count is logged before any settling, so it shows how many were found, not
 * how many succeeded.
 */
package obvatia.bl.billing;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ProcessAutomaticSettlement;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDRouteControl;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import org.springframework.stereotype.Service;

/**
 * The scheduled settlement of the route controls of the previous week that are not settled yet.
 */
@Service
public class ProcessAutoSettlementPreviousWeek implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Example: on a Wednesday, previousOrSame gives this week's Monday and minusWeeks(1) gives
		// last Monday. On a Monday it returns today, so the result is still last week's Monday.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
		// A null SETTLEMENTSTATUS counts as 0. Ordering by date, then ID, settles the week day by
		// day in a fixed order.
		List<Long> routeControlIDs = DbUtils.queryLongs("select RC.ROUTECONTROL_ID from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " where R.PLANT_ID = ? and RC.DRIVINGDATE between ? and ? and coalesce(RC.SETTLEMENTSTATUS, 0) in (0, 1) order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID",
				plantProcess.getPlant().getID(), java.sql.Date.valueOf(monday), java.sql.Date.valueOf(monday.plusDays(6)));
		logFile.addMessageLine(routeControlIDs.size() + " route controls of the week of " + monday + " to settle");
		// each as the automatic settlement settles it: its transactions approved (by process 177), stamped, settled with a progress log
		ProcessAutomaticSettlement settlement = getBean(ProcessAutomaticSettlement.class);
		// Loaded once with the current locale and shared by every completeSettlement call.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessAutomaticSettlement_Res", getCurrentLocale());
		for (Long id : routeControlIDs) {
			// A fresh object per ID, filled by PDRouteControl.load, so each settlement starts from
			// the stored state.
			RouteControl rc = new RouteControl(id);
			getBean(PDRouteControl.class).load(rc);
			settlement.completeSettlement(plantProcess, rc, logFile, getBean(SettlementAndSoilCountProcessing.class), res);
		}
	}
}
