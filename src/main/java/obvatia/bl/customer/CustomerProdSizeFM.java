/*
 * Combines a product, one of its size definitions and a finishing method into one persistent
 * record, together with a quantity that a query may fill in. All three references and the quantity
 * are set only through their setters.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerProdSizeFM extends PersistentObject {

    private FinishingMethod finishingMethod;
    private Product product;
    private SizeDefinition sizeDefinition;
    /** The quantity of the product, size and finishing method (items in circulation or maximum inventory), where a query gives it. */
    private int quantity;

    /**
     * Leaves every reference null and the quantity 0; the id constructor only passes the id to
     * PersistentObject.
     */
    public CustomerProdSizeFM() {
    }
    public CustomerProdSizeFM(long id) {
        super(id);
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * The quantity defaults to 0, so a record that no query filled in reads the same as one whose
     * quantity is really zero.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
