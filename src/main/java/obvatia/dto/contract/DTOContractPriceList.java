/*
 * A PersistentObject bean with the price list's cplID and two java.sql.Date end dates; the second
 * constructor hands the id to PersistentObject.
 */
package obvatia.dto.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/** The current price list of a contract (id = the contract's id) with its end date and the contract's. */
public class DTOContractPriceList extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long cplID;
    /**
     * Both dates are null until set, so code that compares the price list end with the contract
     * end must allow for a missing date.
     */
    private Date cplEndDate;
    private Date contractEndDate;

    public DTOContractPriceList() {
    }
    public DTOContractPriceList(long id) {
        super(id);
    }

    public long getCplID() {
        return cplID;
    }

    public void setCplID(long cplID) {
        this.cplID = cplID;
    }

    public Date getCplEndDate() {
        return cplEndDate;
    }

    public void setCplEndDate(Date cplEndDate) {
        this.cplEndDate = cplEndDate;
    }

    public Date getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(Date contractEndDate) {
        this.contractEndDate = contractEndDate;
    }
}
