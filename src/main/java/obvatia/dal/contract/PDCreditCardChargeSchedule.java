/*
 * Reads and deletes the per-customer credit card charge schedules through DbUtils helpers, without
 * a PersistenceDelegate base. toSchedule turns a row of ID, type and day fields into a
 * CreditCardChargeSchedule, and isScheduledOn decides from those fields whether a given date is a
 * charge day. The plant-wide query joins schedules to customers and business units, filters in
 * Java with isScheduledOn for today, and loads each matching customer through its persistence
 * delegate.
 */
package obvatia.dal.contract;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The credit card charge schedules of the customers (table CREDITCARDCHARGESCHEDULE, a schedule per customer). */
@Repository
public class PDCreditCardChargeSchedule {

    public void deleteCustomerCCChargeScheduleLink(long customerID) throws ServerArchipelException {
        // Removes every schedule row of the customer; finding no row to delete is not an error.
        DbUtils.update("delete from CREDITCARDCHARGESCHEDULE where CUSTOMER_ID = ?", customerID);
    }

    /** The customer's schedule, null when it has none. */
    public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select CREDITCARDCHARGESCHEDULE_ID, TYPE, DAYOFMONTH, DAYOFWEEKINMONTH, DAYOFWEEK from CREDITCARDCHARGESCHEDULE "
                + "where CUSTOMER_ID = ?", customerID);
        // Only the first row returned is used. The query has no order by, so if there are several
        // rows, which one comes first is not fixed.
        return rows.isEmpty() ? null : toSchedule(rows.get(0));
    }

    private CreditCardChargeSchedule toSchedule(Object[] row) {
        // row must hold the ID, TYPE, DAYOFMONTH, DAYOFWEEKINMONTH and DAYOFWEEK values at
        // positions 0 to 4, and the day fields are narrowed to int.
        CreditCardChargeSchedule schedule = new CreditCardChargeSchedule(DbUtils.asLong(row[0]));
        schedule.setType((int) DbUtils.asLong(row[1]));
        schedule.setDayOfMonth((int) DbUtils.asLong(row[2]));
        schedule.setDayOfWeekInMonth((int) DbUtils.asLong(row[3]));
        schedule.setDayOfWeek((int) DbUtils.asLong(row[4]));
        return schedule;
    }

    /** The customers of the session's plant (by their business unit) whose schedule falls on today, loaded, each with its schedule. */
    public List<Customer> getCustomerListScheduledForCurrentDateAndPlant() throws ServerArchipelException {
        // today is fixed once, so every schedule in the run is checked against the same date.
        LocalDate today = LocalDate.now();
        List<Customer> customers = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CCS.CUSTOMER_ID, CCS.CREDITCARDCHARGESCHEDULE_ID, CCS.TYPE, CCS.DAYOFMONTH, CCS.DAYOFWEEKINMONTH, CCS.DAYOFWEEK "
                + "from CREDITCARDCHARGESCHEDULE CCS join CUSTOMER C on C.CUSTOMER_ID = CCS.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
                + "where BU.PLANT_ID = ? order by CCS.CUSTOMER_ID", ServerSessionMgr.getCurrentSession().getCurrentPlantID())) {
            // Dropping the leading CUSTOMER_ID gives the same layout that toSchedule receives from
            // getCustomerCCChargeSchedule.
            CreditCardChargeSchedule schedule = toSchedule(Arrays.copyOfRange(row, 1, row.length));
            if (isScheduledOn(schedule, today)) {
                Customer customer = new Customer(DbUtils.asLong(row[0]));
                // Each matching customer is fully loaded before its schedule and a
                // CustomerBillingInfo with the customer's ID are attached.
                PersistenceDelegate.getPersistenceDelegateByPO(Customer.class).loadInfo(customer);
                customer.setCreditCardChargeSchedule(schedule);
                customer.setCustomerBillingInfo(new CustomerBillingInfo(customer.getID()));
                customers.add(customer);
            }
        }
        return customers;
    }

    /**
     * Type 1: a day of the month (beyond the month's end: its last day); 2: every day; 3: the n-th weekday (1 = Monday) of the month;
     * 4: weekly on the weekday; 5 (the day after the billing day) and 6 (the fixed pay dates) are checked by the job itself.
     */
    static boolean isScheduledOn(CreditCardChargeSchedule schedule, LocalDate day) {
        switch (schedule.getType()) {
            // Example: a day of 31 in April, which has 30 days, fires on the 30th, while a day of
            // 15 fires only on the 15th.
            case 1: return day.getDayOfMonth() == Math.min(schedule.getDayOfMonth(), day.lengthOfMonth());
            // (day - 1) / 7 + 1 numbers the week of the month: days 1 to 7 give 1 and days 15 to
            // 21 give 3. So a Wednesday the 17th matches dayOfWeekInMonth 3 with dayOfWeek 3.
            case 3: return day.getDayOfWeek().getValue() == schedule.getDayOfWeek() && (day.getDayOfMonth() - 1) / 7 + 1 == schedule.getDayOfWeekInMonth();
            case 4: return day.getDayOfWeek().getValue() == schedule.getDayOfWeek();
            case 2: case 5: case 6: return true;
            // Any type not listed above never fires.
            default: return false;
        }
    }
}
