/*
 * Holds one contract emblem template as a persistent object.
 * ContractCompliancyEmblemTemplateProcessing treats stored rows with no customer as contract-wide.
 * To request copies to customers, it builds unsaved instances with only the contract and the
 * template set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;

/** An emblem template of a contract (of one of its customers when the customer is set). */
public class ContractEmbTemp extends PersistentObject {

    private Contract contract;
    /**
     * Null until set; the copy request built by the compliancy processing leaves it null and
     * passes the target customer separately.
     */
    private Customer customer;
    private EmblemTemplate emblemTemplate;

    public ContractEmbTemp() {
    }

    public ContractEmbTemp(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }
}
