/*
 * Joins contract code, customer name and number, fm code and description, product and size codes
 * and descriptions, and a PLPC start and end date into one row. It extends PersistentObject, whose
 * id the second constructor sets, and otherwise holds only fields with plain getters and setters,
 * so every value is whatever the caller loaded.
 */
package obvatia.dto.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class DTOContractProductPLPC extends PersistentObject {

    private String contractCode;
    private String customerName;
    /**
     * The customer number is a long, unlike the codes here, which are strings; it reads 0 when
     * never set.
     */
    private long customerNumber;
    private String fmCode;
    private String fmDescription;
    /**
     * Both PLPC dates are java.sql.Date values and start as null; nothing here checks that the
     * start comes before the end.
     */
    private Date plpcEndDate;
    private Date plpcStartDate;
    private String productCode;
    private String productDescription;
    /**
     * Size code and description come with the product, but the class holds no size ID, only these
     * two strings.
     */
    private String sizeCode;
    private String sizeDescription;

    public DTOContractProductPLPC() {
    }
    public DTOContractProductPLPC(long id) {
        super(id);
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getFmCode() {
        return fmCode;
    }

    public void setFmCode(String fmCode) {
        this.fmCode = fmCode;
    }

    public String getFmDescription() {
        return fmDescription;
    }

    public void setFmDescription(String fmDescription) {
        this.fmDescription = fmDescription;
    }

    public Date getPlpcEndDate() {
        return plpcEndDate;
    }

    public void setPlpcEndDate(Date plpcEndDate) {
        this.plpcEndDate = plpcEndDate;
    }

    public Date getPlpcStartDate() {
        return plpcStartDate;
    }

    public void setPlpcStartDate(Date plpcStartDate) {
        this.plpcStartDate = plpcStartDate;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }
}
