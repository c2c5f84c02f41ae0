/*
 * Holds one customer month with its number and its start and end dates. The year-based
 * constructors store the year through the PersistentObject id.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerMonth extends PersistentObject {

    private Date endDate;
    private int month;
    private Date startDate;

    public CustomerMonth() {
    }
    public CustomerMonth(long id) {
        super(id);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** The month of the year; the year is the object's id. */
    public CustomerMonth(int year, int month) {
        // The int year widens to the long id.
        super(year);
        this.month = month;
    }

    public CustomerMonth(int year, int month, Date startDate, Date endDate) {
        // Delegates to the two-argument constructor, then sets the dates. Nothing checks that the
        // start precedes the end or that the month is in range.
        this(year, month);
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
