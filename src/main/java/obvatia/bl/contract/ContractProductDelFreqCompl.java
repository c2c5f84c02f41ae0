/*
 * Records an int compliancy status for a contract product and an int delivery frequency. The three
 * values are stored independently, so nothing keeps the frequency in step with any
 * ContractProductDelFreq of the same product.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The delivery frequency compliancy of a contract product. */
public class ContractProductDelFreqCompl extends PersistentObject {

    private ContractProduct contractProduct;
    /**
     * A numeric code stored unchanged; zero is what a new instance reports before
     * setCompliancyStatus is called.
     */
    private int compliancyStatus;
    private int deliveryFrequency;

    public ContractProductDelFreqCompl() {
    }

    public ContractProductDelFreqCompl(long id) {
        super(id);
    }

    public ContractProduct getContractProduct() {
        return contractProduct;
    }

    public void setContractProduct(ContractProduct contractProduct) {
        this.contractProduct = contractProduct;
    }

    public int getCompliancyStatus() {
        return compliancyStatus;
    }

    public void setCompliancyStatus(int compliancyStatus) {
        this.compliancyStatus = compliancyStatus;
    }

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }
}
