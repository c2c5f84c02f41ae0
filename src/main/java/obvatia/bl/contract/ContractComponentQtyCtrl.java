/*
 * Holds one quantity-control setting of a contract as a persistent object. A product, a size
 * definition and a finishing method identify it; it carries an int control value and a flag for
 * consumption-point control. It has no logic: every field is set and read through plain accessors.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** The quantity control of a product of a contract. */
public class ContractComponentQtyCtrl extends PersistentObject {

    private Contract contract;
    private Product product;
    /**
     * Null until set, like the other references; nothing here requires any of them to be present.
     */
    private SizeDefinition sizeDefinition;
    private FinishingMethod finishingMethod;
    /**
     * Reads 0 until set; the values it takes are not checked here.
     */
    private int qtyControl;
    /**
     * False until set; its getter uses the is-prefix bean naming for booleans.
     */
    private boolean consumptionPointQtyControl;

    public ContractComponentQtyCtrl() {
    }

    public ContractComponentQtyCtrl(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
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

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getQtyControl() {
        return qtyControl;
    }

    public void setQtyControl(int qtyControl) {
        this.qtyControl = qtyControl;
    }

    public boolean isConsumptionPointQtyControl() {
        return consumptionPointQtyControl;
    }

    public void setConsumptionPointQtyControl(boolean consumptionPointQtyControl) {
        this.consumptionPointQtyControl = consumptionPointQtyControl;
    }
}
