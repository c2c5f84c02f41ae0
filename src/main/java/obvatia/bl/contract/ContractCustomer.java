/*
 * Links one customer to one contract over a period, with start, end and install dates and an
 * optional gain/loss record. Each side can be held as a full object or as a bare ID; the ID
 * getters prefer the object and fall back to the ID field. The start and end dates each have a
 * second accessor pair on the same field, so a value set through one name shows through the other.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class ContractCustomer extends PersistentObject {

    private Contract contract;
    private ContractCustomerGainLoss contractCustomerGainLoss;
    /**
     * Read only while contract is null; once a Contract is set, getContractID ignores this value.
     */
    private long contractID;
    private Customer customer;
    private long customerID;
    private Date endDate;
    private Date installDate;
    private Date startDate;

    public ContractCustomer() {
    }
    public ContractCustomer(long id) {
        super(id);
    }

    /** A new contract customer of the customer (not stored yet). */
    public ContractCustomer(Customer customer) {
        this.customer = customer;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public ContractCustomerGainLoss getContractCustomerGainLoss() {
        return contractCustomerGainLoss;
    }

    public void setContractCustomerGainLoss(ContractCustomerGainLoss contractCustomerGainLoss) {
        this.contractCustomerGainLoss = contractCustomerGainLoss;
    }

    /** The ID of the contract: of the contract object when it is set (as loaded), else the ID set alone. */
    public long getContractID() {
        // Example: with a contract of ID 5 set, setContractID(9) still leaves the result at 5;
        // with neither set, it returns 0.
        return contract != null ? contract.getID() : contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /** The ID of the customer: of the customer object when it is set (as loaded), else the ID set alone. */
    public long getCustomerID() {
        // This follows the same rule as getContractID. The one-argument Customer constructor sets
        // the object, so its ID wins over customerID.
        return customer != null ? customer.getID() : customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Date installDate) {
        this.installDate = installDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** The start date of the customer's contract (the same as getStartDate). */
    public Date getStartDateCustomerContract() {
        return startDate;
    }

    public void setStartDateCustomerContract(Date startDate) {
        // Writes startDate, so it overwrites whatever setStartDate stored.
        this.startDate = startDate;
    }

    /** The end date of the customer's contract (the same as getEndDate). */
    public Date getEndDateCustomerContract() {
        return endDate;
    }

    public void setEndDateCustomerContract(Date endDate) {
        this.endDate = endDate;
    }
}
