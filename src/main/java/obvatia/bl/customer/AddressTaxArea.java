/*
 * A persistent tax area record for an address: a tax area id string together with an int
 * confidence indicator.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class AddressTaxArea extends PersistentObject {

    private int confidenceIndicator;
    private String taxAreaID;

    public AddressTaxArea() {
    }
    /**
     * Carries only the id; the indicator starts at 0 and the tax area id at null.
     */
    public AddressTaxArea(long id) {
        super(id);
    }

    public int getConfidenceIndicator() {
        return confidenceIndicator;
    }

    public void setConfidenceIndicator(int confidenceIndicator) {
        this.confidenceIndicator = confidenceIndicator;
    }

    public String getTaxAreaID() {
        return taxAreaID;
    }

    public void setTaxAreaID(String taxAreaID) {
        this.taxAreaID = taxAreaID;
    }
}
