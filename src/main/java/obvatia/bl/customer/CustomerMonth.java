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
}
