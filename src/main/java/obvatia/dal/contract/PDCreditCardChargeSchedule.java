package obvatia.dal.contract;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The credit card charge schedules of the customers (table CREDITCARDCHARGESCHEDULE, a schedule per customer). */
@Repository
public class PDCreditCardChargeSchedule {

    public void deleteCustomerCCChargeScheduleLink(long customerID) throws ServerArchipelException {
        DbUtils.update("delete from CREDITCARDCHARGESCHEDULE where CUSTOMER_ID = ?", customerID);
    }

    /** The customer's schedule, null when it has none. */
    public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select CREDITCARDCHARGESCHEDULE_ID, TYPE, DAYOFMONTH, DAYOFWEEKINMONTH, DAYOFWEEK from CREDITCARDCHARGESCHEDULE "
                + "where CUSTOMER_ID = ?", customerID);
        return rows.isEmpty() ? null : toSchedule(rows.get(0));
    }

    private CreditCardChargeSchedule toSchedule(Object[] row) {
        CreditCardChargeSchedule schedule = new CreditCardChargeSchedule(DbUtils.asLong(row[0]));
        schedule.setType((int) DbUtils.asLong(row[1]));
        schedule.setDayOfMonth((int) DbUtils.asLong(row[2]));
        schedule.setDayOfWeekInMonth((int) DbUtils.asLong(row[3]));
        schedule.setDayOfWeek((int) DbUtils.asLong(row[4]));
        return schedule;
    }

    /** The customers whose schedule falls on today. */
    public List<Customer> getCustomerListScheduledForCurrentDateAndPlant() throws ServerArchipelException {
        LocalDate today = LocalDate.now();
        List<Customer> customers = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CUSTOMER_ID, CREDITCARDCHARGESCHEDULE_ID, TYPE, DAYOFMONTH, DAYOFWEEKINMONTH, DAYOFWEEK "
                + "from CREDITCARDCHARGESCHEDULE where CUSTOMER_ID is not null order by CUSTOMER_ID")) {
            if (isScheduledOn(toSchedule(Arrays.copyOfRange(row, 1, row.length)), today)) {
                customers.add(new Customer(DbUtils.asLong(row[0])));
            }
        }
        return customers;
    }

    /** Type 1: a day of the month (beyond the month's end: its last day); type 2: the n-th weekday (1 = Monday) of the month; else weekly on the weekday. */
    static boolean isScheduledOn(CreditCardChargeSchedule schedule, LocalDate day) {
        if (schedule.getType() == 1) {
            return day.getDayOfMonth() == Math.min(schedule.getDayOfMonth(), day.lengthOfMonth());
        }
        if (schedule.getType() == 2) {
            return day.getDayOfWeek().getValue() == schedule.getDayOfWeek() && (day.getDayOfMonth() - 1) / 7 + 1 == schedule.getDayOfWeekInMonth();
        }
        return day.getDayOfWeek().getValue() == schedule.getDayOfWeek();
    }
}
