package obvatia.bl.customer;

import java.sql.Date;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Service;

/**
 * Works out delivery dates from the customers' delivery days (per type of merchandise), the departments' delivery days and
 * the days on which the customer is closed.
 */
@Service
public class DeliverySchemeProcedures implements MethodObject {

    /** How many days ahead a next delivery date is looked for. */
    private static final int SEARCH_DAYS = 28;

    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    private PDNonBusinessDay pdNonBusinessDay;

    /**
     * The first date from the given one on which the customer (and the department, when given) is delivered with the type of
     * merchandise (any type when 0 or less), skipping the days the customer is closed when asked; null when none is found
     * within four weeks.
     */
    public Date getNextDeliveryDate(Date fromDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            boolean onlyBillingDays) throws ServerArchipelException {
        List<DeliveryDay> customerDays = typeOfMerchandise > 0 ? pdCustomer.loadDeliveryDays(customerID, typeOfMerchandise)
                : pdCustomer.loadDeliveryDays(customerID, 1);
        if (typeOfMerchandise <= 0) {
            customerDays.addAll(pdCustomer.loadDeliveryDays(customerID, 2));
        }
        List<Day> departmentDays = departmentID > 0 ? pdDepartment.loadDeliveryDays(departmentID) : List.of();
        Date lastDate = ABSDateUtils.getDatePlusDays(fromDate, SEARCH_DAYS);
        List<java.util.Date> closed = checkNonBusinessDays ? pdNonBusinessDay.getClosedDaysForCustomer(customerID, fromDate, lastDate) : List.of();
        for (int i = 0; i < SEARCH_DAYS; i++) {
            Date date = ABSDateUtils.getDatePlusDays(fromDate, i);
            int dayNo = ABSDateUtils.getABSDayOfWeek(date);
            boolean customerDay = customerDays.stream().anyMatch(d -> d.getDayNumber() == dayNo && (!onlyBillingDays || d.getDeliveryType() == 'B'));
            boolean departmentDay = departmentDays.isEmpty() || departmentDays.stream().anyMatch(d -> d.getDayNumber() == dayNo);
            boolean open = closed.stream().noneMatch(c -> ABSDateUtils.compareSQLDates(new Date(c.getTime()), date) == 0);
            if (customerDay && departmentDay && open) {
                return date;
            }
        }
        return null;
    }

    /** As above, with the department given as an int. */
    public Date getNextDeliveryDate(Date fromDate, long customerID, int departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            boolean onlyBillingDays) throws ServerArchipelException {
        return getNextDeliveryDate(fromDate, customerID, (long) departmentID, typeOfMerchandise, checkNonBusinessDays, onlyBillingDays);
    }

    /** True when the week is a delivery week of a scheme that delivers every frequency weeks, starting at the offset week. */
    public boolean isWeekDeliveryWeek(int year, int week, int frequency, int offsetWeek) {
        return frequency <= 1 || Math.floorMod(week - offsetWeek, frequency) == 0;
    }
}
