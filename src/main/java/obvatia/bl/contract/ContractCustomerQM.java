/*
 * Holds a customer's link to a contract as a persistent object. The contractQM side is kept only
 * as an ID and a code, while contract and customer are full references. The customer's contract
 * period sits in its own start and end date fields, unlike ContractCustomer, where these names
 * share the startDate and endDate fields.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class ContractCustomerQM extends PersistentObject implements IPOChild {

    private Contract contract;
    private String contractQMCode;
    /**
     * A bare long, 0 until set; it is not derived from contractQMCode, so the caller must set
     * both.
     */
    private long contractQMID;
    private Customer customer;
    private Date endDateCustomerContract;
    private Date startDateCustomerContract;
    /**
     * Starts as 'X', whereas the dbFlag of the charge classes starts at the char with value 0, so
     * a new instance already carries a flag.
     */
    private char dbFlag = 'X';

    public ContractCustomerQM() {
    }
    public ContractCustomerQM(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public String getContractQMCode() {
        return contractQMCode;
    }

    public void setContractQMCode(String contractQMCode) {
        this.contractQMCode = contractQMCode;
    }

    public long getContractQMID() {
        return contractQMID;
    }

    public void setContractQMID(long contractQMID) {
        this.contractQMID = contractQMID;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getEndDateCustomerContract() {
        return endDateCustomerContract;
    }

    public void setEndDateCustomerContract(Date endDateCustomerContract) {
        this.endDateCustomerContract = endDateCustomerContract;
    }

    public Date getStartDateCustomerContract() {
        return startDateCustomerContract;
    }

    public void setStartDateCustomerContract(Date startDateCustomerContract) {
        this.startDateCustomerContract = startDateCustomerContract;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
