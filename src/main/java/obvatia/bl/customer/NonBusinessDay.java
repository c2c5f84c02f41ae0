/*
 * A stored day on which a customer's department is closed, with a close status and a one-character
 * flag. It is marked as an IPOChild.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class NonBusinessDay extends PersistentObject implements IPOChild {

    /**
     * A plain int code. This class gives its values no names and no checks.
     */
    private int closeStatus;
    private Customer customer;
    private Department department;
    /**
     * Uses java.sql.Date, the JDBC date type, rather than java.util.Date.
     */
    private Date nonBusinessDay;
    /**
     * Every new instance starts at 'X' until setDbFlag changes it. No letter is given a meaning in
     * this class.
     */
    private char dbFlag = 'X';

    public NonBusinessDay() {
    }
    public NonBusinessDay(long id) {
        super(id);
    }

    public int getCloseStatus() {
        return closeStatus;
    }

    public void setCloseStatus(int closeStatus) {
        this.closeStatus = closeStatus;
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

    public Date getNonBusinessDay() {
        return nonBusinessDay;
    }

    public void setNonBusinessDay(Date nonBusinessDay) {
        this.nonBusinessDay = nonBusinessDay;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
