/*
 * For each route of the plant, ordered by ID, checks whether a route control already exists for
 * tomorrow and asks BillingService for one only when none does. It then logs how many it
 * requested. Because of the check, a second run on the same day requests none for routes already
 * covered.
 */
package obvatia.bl.billing;

import java.time.LocalDate;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDRouteControl;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * The scheduled generation of the route controls of the plant's routes for the next driving day.
 */
@Service
public class ProcessGenerateRouteControls implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Tomorrow by the server's clock; for example, a run on the 10th targets the 11th.
		java.sql.Date drivingDate = java.sql.Date.valueOf(LocalDate.now().plusDays(1));
		BillingService billingService = getBean(BillingService.class);
		int created = 0;
		for (Long routeID : DbUtils.queryLongs("select ROUTE_ID from ROUTE where PLANT_ID = ? order by ROUTE_ID",
				plantProcess.getPlant().getID())) {
			// Skips routes that already have a control, so existing ones are neither recreated nor
			// counted.
			if (getBean(PDRouteControl.class).getRouteControlForRouteAndDate(routeID, drivingDate) == null) {
				billingService.getRouteControlForRouteAndDate(routeID, drivingDate);
				// Counts routes that had no control before the call; the call's result is not
				// checked.
				created++;
			}
		}
		logFile.addMessageLine(created + " route controls generated for " + drivingDate);
	}
}
