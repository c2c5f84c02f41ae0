/*
 * A stored pairing of a distribution point with a product line per customer, marked as an IPOChild
 * and carrying a one-character flag.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PLPCDistribPointNoBudget extends PersistentObject implements IPOChild {

    private DistributionPoint distributionPoint;
    private ProductListPerCustomer productListPerCustomer;
    /**
     * Every new instance starts at 'X'. It changes only through setDbFlag, and no letter is given
     * a meaning in this class.
     */
    private char dbFlag = 'X';

    public PLPCDistribPointNoBudget() {
    }
    public PLPCDistribPointNoBudget(long id) {
        super(id);
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
