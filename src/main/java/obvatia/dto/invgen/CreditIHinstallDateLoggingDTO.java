/*
 * Records, for one credit invoice header, which install dates a credit changed and to what values,
 * as a Serializable bean. The two boolean flags and the dates are set independently. A true flag
 * with a null date, or the reverse, is therefore not prevented here.
 */
package obvatia.dto.invgen;

import java.io.Serializable;
import java.sql.Date;

/**
 * What crediting an invoice header (creditInvoiceHeaderID) changed in the install dates: the
 * contract customer install date, a wearer's install date and the customer's first service date,
 * for the credit flow's log messages.
 */
public class CreditIHinstallDateLoggingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed once by the only constructor. Because the field is final and there is no no-argument
     * constructor, every instance carries exactly one header ID for its whole life.
     */
    private final long creditInvoiceHeaderID;
    private long invoiceNumber;
    private long customerNumber;
    private String contractCode;
    private boolean updatedContractCustomerInstallDate;
    /**
     * All three dates are java.sql.Date values and start null.
     */
    private Date contractCustomerInstallDate;
    /**
     * The wearer install date has no updated flag of its own, unlike the contract customer install
     * date and the first service date. Whether it was filled can be seen only from its null or
     * non-null value and from wearerNumber.
     */
    private long wearerNumber;
    private Date wearerInstallDate;
    private boolean updatedFirstServiceDate;
    private Date firstServiceDate;

    public CreditIHinstallDateLoggingDTO(long creditInvoiceHeaderID) {
        this.creditInvoiceHeaderID = creditInvoiceHeaderID;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public boolean isUpdatedContractCustomerInstallDate() {
        return updatedContractCustomerInstallDate;
    }

    public void setUpdatedContractCustomerInstallDate(boolean updatedContractCustomerInstallDate) {
        this.updatedContractCustomerInstallDate = updatedContractCustomerInstallDate;
    }

    public Date getContractCustomerInstallDate() {
        return contractCustomerInstallDate;
    }

    public void setContractCustomerInstallDate(Date contractCustomerInstallDate) {
        this.contractCustomerInstallDate = contractCustomerInstallDate;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public Date getWearerInstallDate() {
        return wearerInstallDate;
    }

    public void setWearerInstallDate(Date wearerInstallDate) {
        this.wearerInstallDate = wearerInstallDate;
    }

    public boolean isUpdatedFirstServiceDate() {
        return updatedFirstServiceDate;
    }

    public void setUpdatedFirstServiceDate(boolean updatedFirstServiceDate) {
        this.updatedFirstServiceDate = updatedFirstServiceDate;
    }

    public Date getFirstServiceDate() {
        return firstServiceDate;
    }

    public void setFirstServiceDate(Date firstServiceDate) {
        this.firstServiceDate = firstServiceDate;
    }
}
