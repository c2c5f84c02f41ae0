/*
 * Pairs a contract product with an int delivery frequency and a quantity. Several instances can
 * point at the same contract product, and nothing here prevents two of them from having the same
 * frequency.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A delivery frequency of a contract product. */
public class ContractProductDelFreq extends PersistentObject {

    private ContractProduct contractProduct;
    private int deliveryFrequency;
    /**
     * Any int is accepted, including zero or negative numbers, and zero is the value before
     * setQuantity runs.
     */
    private int quantity;

    public ContractProductDelFreq() {
    }

    public ContractProductDelFreq(long id) {
        super(id);
    }

    public ContractProduct getContractProduct() {
        return contractProduct;
    }

    public void setContractProduct(ContractProduct contractProduct) {
        this.contractProduct = contractProduct;
    }

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
