/*
 * A customer link of a contract purchase order, with start and end dates, a removed-before-create
 * flag and a dbFlag char. It implements IPOChild on top of PersistentObject.
 */
package obvatia.dto.contract;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class DTOContractPurchaseOrderCustomer extends PersistentObject implements IPOChild {

    private Date endDate;
    private boolean removedBeforeCreate;
    private Date startDate;
    /**
     * Starts as 'X' rather than the char default, so code that reads dbFlag sees that value until
     * setDbFlag changes it.
     */
    private char dbFlag = 'X';

    public DTOContractPurchaseOrderCustomer() {
    }
    public DTOContractPurchaseOrderCustomer(long id) {
        super(id);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the same field as hasRemovedBeforeCreate below; both names are kept, so either can
     * be used.
     */
    public boolean getRemovedBeforeCreate() {
        return removedBeforeCreate;
    }

    public void setRemovedBeforeCreate(boolean removedBeforeCreate) {
        this.removedBeforeCreate = removedBeforeCreate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /** True when the configuration was removed before it was ever created. */
    public boolean hasRemovedBeforeCreate() {
        return removedBeforeCreate;
    }
}
