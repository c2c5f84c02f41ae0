/*
 * A serializable bean that pairs a contract product ID with a compliancy rule code, with a
 * no-argument constructor and plain getters and setters.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** The compliancy rule of a contract product for one contract attribute. */
public class DTOCompliancyProductAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    private long contractProductID;
    /**
     * An int code whose values are not defined in this class; it is 0 until set.
     */
    private int compliancyRule;

    public DTOCompliancyProductAttributes() {
    }

    public long getContractProductID() {
        return contractProductID;
    }

    public void setContractProductID(long contractProductID) {
        this.contractProductID = contractProductID;
    }

    public int getCompliancyRule() {
        return compliancyRule;
    }

    public void setCompliancyRule(int compliancyRule) {
        this.compliancyRule = compliancyRule;
    }
}
