/*
 * Holds one compliancy rule, an int, for one attribute of one contract as a persistent object; the
 * accessors copy values in and out without checks.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The compliancy rule of a contract for one of its attributes. */
public class ContractCompliancy extends PersistentObject {

    private Contract contract;
    private ContractAttribute contractAttribute;
    /**
     * A primitive int, so it reads 0 until set; what each value means is up to the code that reads
     * it.
     */
    private int compliancyRule;

    public ContractCompliancy() {
    }

    public ContractCompliancy(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public ContractAttribute getContractAttribute() {
        return contractAttribute;
    }

    public void setContractAttribute(ContractAttribute contractAttribute) {
        this.contractAttribute = contractAttribute;
    }

    public int getCompliancyRule() {
        return compliancyRule;
    }

    public void setCompliancyRule(int compliancyRule) {
        this.compliancyRule = compliancyRule;
    }
}
