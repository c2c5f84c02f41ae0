/*
 * Stores one int image-care setting and implements IContractProduct. The ID given to the second
 * constructor goes to PersistentObject, and imageCare stays zero until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The image care of a contract product (keyed by the contract product ID), a part copied to the customers. */
public class ContractProductImageCare extends PersistentObject implements IContractProduct {

    private int imageCare;

    public ContractProductImageCare() {
    }

    public ContractProductImageCare(long id) {
        super(id);
    }

    public int getImageCare() {
        return imageCare;
    }

    public void setImageCare(int imageCare) {
        this.imageCare = imageCare;
    }
}
