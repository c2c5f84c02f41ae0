/*
 * Joins a CompliancyTemplate and a ContractAttribute; both references start null and are set only
 * through the setters.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class CompliancyTemplateLine extends PersistentObject {

    /**
     * The template holds no list of its lines, so lines are found only from this side.
     */
    private CompliancyTemplate compliancyTemplate;
    private ContractAttribute contractAttribute;

    public CompliancyTemplateLine() {
    }
    public CompliancyTemplateLine(long id) {
        super(id);
    }

    public CompliancyTemplate getCompliancyTemplate() {
        return compliancyTemplate;
    }

    public void setCompliancyTemplate(CompliancyTemplate compliancyTemplate) {
        this.compliancyTemplate = compliancyTemplate;
    }

    public ContractAttribute getContractAttribute() {
        return contractAttribute;
    }

    public void setContractAttribute(ContractAttribute contractAttribute) {
        this.contractAttribute = contractAttribute;
    }
}
