/*
 * Persistent record of one cost centre of a customer: code, description, invoice address and
 * linking IDs, with plain accessors and no logic of its own.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CostCenter extends PersistentObject implements IPOChild {

    private String code;
    /**
     * The customer reference and customerID are stored independently, and nothing here keeps them
     * in step, so a caller that changes one must set the other too.
     */
    private Customer customer;
    private long customerID;
    private String description;
    private Address invoiceAddress;
    private long transferId;
    private long webUserID;
    /**
     * Starts as 'X'; getDbFlag/setDbFlag and getDBFlag/setDBFlag both read and write this one
     * field, so a value set through either spelling is seen through the other.
     */
    private char dbFlag = 'X';

    public CostCenter() {
    }
    public CostCenter(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Address getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress(Address invoiceAddress) {
        this.invoiceAddress = invoiceAddress;
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public char getDBFlag() {
        return dbFlag;
    }

    public void setDBFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
