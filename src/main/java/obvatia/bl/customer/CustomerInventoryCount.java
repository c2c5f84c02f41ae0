/*
 * Holds one counted inventory line of a customer: the count date, the distribution point and
 * product list it belongs to, the product, size and finishing method counted, and the action and
 * adjustments chosen for it. Fields are independent and unchecked. A new line starts unprocessed,
 * with zero codes and adjustments.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerInventoryCount extends PersistentObject {

    private int action;
    /**
     * A second action code beside action. The two are stored separately, and this class never
     * copies one into the other.
     */
    private int actionInCombo;
    /**
     * Both adjustments are ints that may be negative or zero; nothing here derives them from the
     * difference.
     */
    private int adjustmentCPL;
    private int adjustmentDV;
    private Date countDate;
    /**
     * Kept as text rather than a number, so callers must parse it before doing arithmetic; null
     * until set.
     */
    private String difference;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    /**
     * False until set, and only setProcessed changes it. It is read through getProcessed, with a
     * get prefix rather than is.
     */
    private boolean processed;
    private Product product;
    /**
     * Null until set. The class does not check that it matches the distribution point or product
     * fields.
     */
    private ProductListPerDistributionPoint productListPerDistributionPoint;
    private SizeDefinition sizeDefinition;

    public CustomerInventoryCount() {
    }
    public CustomerInventoryCount(long id) {
        super(id);
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getActionInCombo() {
        return actionInCombo;
    }

    public void setActionInCombo(int actionInCombo) {
        this.actionInCombo = actionInCombo;
    }

    public int getAdjustmentCPL() {
        return adjustmentCPL;
    }

    public void setAdjustmentCPL(int adjustmentCPL) {
        this.adjustmentCPL = adjustmentCPL;
    }

    public int getAdjustmentDV() {
        return adjustmentDV;
    }

    public void setAdjustmentDV(int adjustmentDV) {
        this.adjustmentDV = adjustmentDV;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean getProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
        this.productListPerDistributionPoint = productListPerDistributionPoint;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
