/*
 * Stores the default residual value scheme for a market segment and product group pair, holding
 * all three as bare ids rather than as loaded objects.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** The residual value scheme that new product lines of a market segment and product group get by default. */
public class DefResidualValueScheme extends PersistentObject {

    /**
     * All three ids are 0 until set. The class neither checks that they refer to existing rows nor
     * that a segment and group pair occurs only once.
     */
    private long marketSegmentID;
    private long productGroupID;
    private long residualValueSchemeID;

    public DefResidualValueScheme() {
    }
    public DefResidualValueScheme(long id) {
        super(id);
    }

    public long getMarketSegmentID() {
        return marketSegmentID;
    }

    public void setMarketSegmentID(long marketSegmentID) {
        this.marketSegmentID = marketSegmentID;
    }

    public long getProductGroupID() {
        return productGroupID;
    }

    public void setProductGroupID(long productGroupID) {
        this.productGroupID = productGroupID;
    }

    public long getResidualValueSchemeID() {
        return residualValueSchemeID;
    }

    public void setResidualValueSchemeID(long residualValueSchemeID) {
        this.residualValueSchemeID = residualValueSchemeID;
    }
}
