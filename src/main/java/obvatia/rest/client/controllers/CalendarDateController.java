/*
 * Supplies calendar data to the client: non-business days, driving dates of route controls with
 * cancelled or moved stops, and a reference year. Dates loaded as java.sql.Date are converted one
 * by one with ABSDateUtilsJavaScript.fromDateToLong. The client therefore receives a list of long
 * values in the same order the DAO returned them.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/calendarDateControl")
@AbsTransactional
public class CalendarDateController implements GenericController {
	private PDNonBusinessDay pdNonBusinessDay;
	private PDRouteControl pdRouteControl;
	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * All three parameters are required by name, so a missing one is rejected by Spring before
	 * this method runs. An empty result from the DAO yields an empty list.
	 */
	@GetMapping("/nonBusinessDays")
	public List<Long> getNonBusinessDays(@RequestParam(name = "customerID") long customerID,
										 @RequestParam(name = "departmentID") long departmentID,
										 @RequestParam(name = "year") int year) throws ServerArchipelException {
		List<Date> nonBusinessDaysList = pdNonBusinessDay.getNonBusinessDaysForCustomerPlantAndDepartment(
				customerID, departmentID, year);
		return nonBusinessDaysList.stream().map(date -> ABSDateUtilsJavaScript.fromDateToLong(date)).collect(Collectors.toList());
	}

	@GetMapping("/drivingDates")
	public List<Long> getRouteControlDrivingDatesForCancelledOrMovedStops(@RequestParam(name = "customerID") long customerID)
			throws ServerArchipelException {
		List<Date> routeControlDrivingDateList = pdRouteControl.getRouteControlDrivingDatesForCancelledOrMovedStops(customerID);
		return routeControlDrivingDateList.stream().map(date -> ABSDateUtilsJavaScript.fromDateToLong(date)).collect(Collectors.toList());
	}

	/**
	 * Reads only DatabaseSettingsCache and calls no DAO; unlike the other endpoints, it declares
	 * no checked exception.
	 */
	@GetMapping("/referenceYear")
	public int getReferenceYear() {
		return databaseSettingsCache.getReferenceYear();
	}
}
