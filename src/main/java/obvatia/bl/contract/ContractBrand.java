/*
 * Holds a brand that belongs to one contract and is named by a code and a description.
 * ContractCustomerBrand links it to contract customers, and ContractEmbTempBrand links it to
 * contract emblem templates; this class holds no links back to either.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A brand of a contract: a group of its customers, products, emblem templates and wearer functions. */
public class ContractBrand extends PersistentObject {

    private Contract contract;
    private String code;
    private String description;

    public ContractBrand() {
    }

    public ContractBrand(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
