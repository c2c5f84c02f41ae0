/*
 * Holds a contract product ID, a contract customer end date and a futurePlpc flag on top of
 * PersistentObject, whose id the second constructor sets.
 */
package obvatia.dto.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class DTOPLPCForLinkingToContract extends PersistentObject {

    private Date contractCustomerEndDate;
    private long contractProductID;
    private boolean futurePlpc;

    public DTOPLPCForLinkingToContract() {
    }
    public DTOPLPCForLinkingToContract(long id) {
        super(id);
    }

    public Date getContractCustomerEndDate() {
        return contractCustomerEndDate;
    }

    public void setContractCustomerEndDate(Date contractCustomerEndDate) {
        this.contractCustomerEndDate = contractCustomerEndDate;
    }

    public long getContractProductID() {
        return contractProductID;
    }

    public void setContractProductID(long contractProductID) {
        this.contractProductID = contractProductID;
    }

    /**
     * This boolean getter is named with get, not is; the flag is false until setFuturePlpc is
     * called.
     */
    public boolean getFuturePlpc() {
        return futurePlpc;
    }

    public void setFuturePlpc(boolean futurePlpc) {
        this.futurePlpc = futurePlpc;
    }
}
