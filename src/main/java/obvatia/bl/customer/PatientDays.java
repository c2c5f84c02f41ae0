/*
 * A serializable group of PatientDay records for one department and year. Unlike PatientDay, it
 * does not extend PersistentObject.
 */
package obvatia.bl.customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The patient days of one department in a year, one per month or week. */
public class PatientDays implements Serializable {

    private static final long serialVersionUID = 1L;

    private Department department;
    private int year;
    /**
     * Starts as an empty list, so getDays returns null only after setDays is given null. setDays
     * keeps the passed list itself, not a copy.
     */
    private List<PatientDay> days = new ArrayList<>();

    public PatientDays() {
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

    public List<PatientDay> getDays() {
        return days;
    }

    public void setDays(List<PatientDay> days) {
        this.days = days;
    }
}
