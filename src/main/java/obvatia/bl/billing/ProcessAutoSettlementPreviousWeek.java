package obvatia.bl.billing;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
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
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
		List<Long> routeControlIDs = DbUtils.queryLongs("select RC.ROUTECONTROL_ID from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " where R.PLANT_ID = ? and RC.DRIVINGDATE between ? and ? and coalesce(RC.SETTLEMENTSTATUS, 0) = 0 order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID",
				plantProcess.getPlant().getID(), java.sql.Date.valueOf(monday), java.sql.Date.valueOf(monday.plusDays(6)));
		logFile.addMessageLine(routeControlIDs.size() + " route controls of the week of " + monday + " to settle");
		if (!routeControlIDs.isEmpty()) {
			getBean(SettlementAndSoilCountProcessing.class).completeSettlement(null, routeControlIDs);
		}
	}
}
