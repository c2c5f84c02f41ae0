/*
 * Records one free-of-charge adjustment of a product list line of a distribution point, with its
 * date, expiration date, type and quantity, as a persistent object with plain accessors and no
 * checks.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class FreeOfChargeAdjustment extends PersistentObject {

    /**
     * Both dates are java.sql.Date values and stay null until they are set.
     */
    private Date adjustmentDate;
    private Date expirationDate;
    private ProductListPerDistributionPoint productListPerDistributionPoint;
    /**
     * The int fields start at 0, and the setters accept any value, negatives included, so nothing
     * here limits the type or quantity.
     */
    private int adjustmentType;
    private int quantity;

    public FreeOfChargeAdjustment() {
    }
    /**
     * Passes the ID to PersistentObject, while the no-argument constructor leaves it to that
     * superclass.
     */
    public FreeOfChargeAdjustment(long id) {
        super(id);
    }

    public Date getAdjustmentDate() {
        return adjustmentDate;
    }

    public void setAdjustmentDate(Date adjustmentDate) {
        this.adjustmentDate = adjustmentDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
        this.productListPerDistributionPoint = productListPerDistributionPoint;
    }

    public int getAdjustmentType() {
        return adjustmentType;
    }

    public void setAdjustmentType(int adjustmentType) {
        this.adjustmentType = adjustmentType;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
