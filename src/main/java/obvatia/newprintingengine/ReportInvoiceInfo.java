/*
 * Immutable value carrying the numbers used to name an exported report file; every field is set
 * once in the constructor and only read afterwards, so an instance can be shared or serialized as
 * it is.
 */
package obvatia.newprintingengine;

import java.io.Serializable;

/**
 * The document data that names an exported report file: document number and type, debtor number,
 * the e-mail PDF prefix setting and the customer number.
 */
public class ReportInvoiceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long documentNumber;
    private final int documentType;
    private final long debtorNumber;
    /**
     * Kept as the raw int setting; this class does not interpret it.
     */
    private final int emailPdfPrefix;
    private final long customerNumber;

    public ReportInvoiceInfo(long documentNumber, int documentType, long debtorNumber, int emailPdfPrefix, long customerNumber) {
        this.documentNumber = documentNumber;
        this.documentType = documentType;
        this.debtorNumber = debtorNumber;
        this.emailPdfPrefix = emailPdfPrefix;
        this.customerNumber = customerNumber;
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public int getDocumentType() {
        return documentType;
    }

    public long getDebtorNumber() {
        return debtorNumber;
    }

    public int getEmailPdfPrefix() {
        return emailPdfPrefix;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }
}
