/*
 * Holds one contract customer's validity period on a purchase order: a reference to the contract
 * customer plus start and end dates. Each value is stored exactly as set, with no check that the
 * start precedes the end or that any field is non-null.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ContractPOCustomer extends PersistentObject {

    private ContractCustomer contractCustomer;
    private Date endDateContractPOCustomer;
    private Date startDateContractPOCustomer;

    public ContractPOCustomer() {
    }
    /**
     * Passes the ID on to the PersistentObject constructor, and the three fields stay null until
     * their setters are called.
     */
    public ContractPOCustomer(long id) {
        super(id);
    }

    public ContractCustomer getContractCustomer() {
        return contractCustomer;
    }

    public void setContractCustomer(ContractCustomer contractCustomer) {
        this.contractCustomer = contractCustomer;
    }

    public Date getEndDateContractPOCustomer() {
        return endDateContractPOCustomer;
    }

    public void setEndDateContractPOCustomer(Date endDateContractPOCustomer) {
        this.endDateContractPOCustomer = endDateContractPOCustomer;
    }

    public Date getStartDateContractPOCustomer() {
        return startDateContractPOCustomer;
    }

    public void setStartDateContractPOCustomer(Date startDateContractPOCustomer) {
        this.startDateContractPOCustomer = startDateContractPOCustomer;
    }
}
