/*
 * One stored count of patient days for a customer's department in a period of a year. It keeps an
 * adjusted count beside the original and a flag for whether the record counts toward the budget.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** The number of patient days of a department in a month or week of a year. */
public class PatientDay extends PersistentObject {

    private Customer customer;
    private Department department;
    private int year;
    /**
     * Month and week are separate ints. The class neither marks which one a record uses nor checks
     * their ranges, so callers decide which field holds the period.
     */
    private int month;
    private int week;
    private int patientDays;
    /**
     * Separate from patientDays, so setting it leaves the raw count as it was. Nothing here
     * derives one count from the other.
     */
    private int adjustedPatientDays;
    private boolean budgetRelevant;

    public PatientDay() {
    }

    public PatientDay(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getPatientDays() {
        return patientDays;
    }

    public void setPatientDays(int patientDays) {
        this.patientDays = patientDays;
    }

    public int getAdjustedPatientDays() {
        return adjustedPatientDays;
    }

    public void setAdjustedPatientDays(int adjustedPatientDays) {
        this.adjustedPatientDays = adjustedPatientDays;
    }

    public boolean isBudgetRelevant() {
        return budgetRelevant;
    }

    public void setBudgetRelevant(boolean budgetRelevant) {
        this.budgetRelevant = budgetRelevant;
    }
}
