/*
 * Holds a customer's general settings, such as inventory change charge flags, a global location
 * number and a residual value scheme. It also keeps a map of current service event prices keyed by
 * event type, filled only through setCurrentPrice and read through getCurrentPrice.
 */
package obvatia.bl.customer;

import java.util.HashMap;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GenericPrice;

public class CustomerGeneral extends PersistentObject {

    private boolean chargeDecreaseOfCircInv;
    private boolean chargeIncreaseOfCircInv;
    private String globalLocationNumber;
    private boolean internalAdminCustomer;
    private boolean nonGarmentChargeLossCharge;
    private boolean nonGarmentChargeResidualValue;
    /**
     * Null until set; this class never creates a scheme.
     */
    private ResidualValueScheme residualValueScheme;

    public CustomerGeneral() {
    }
    public CustomerGeneral(long id) {
        super(id);
    }

    public boolean isChargeDecreaseOfCircInv() {
        return chargeDecreaseOfCircInv;
    }

    public void setChargeDecreaseOfCircInv(boolean chargeDecreaseOfCircInv) {
        this.chargeDecreaseOfCircInv = chargeDecreaseOfCircInv;
    }

    public boolean isChargeIncreaseOfCircInv() {
        return chargeIncreaseOfCircInv;
    }

    public void setChargeIncreaseOfCircInv(boolean chargeIncreaseOfCircInv) {
        this.chargeIncreaseOfCircInv = chargeIncreaseOfCircInv;
    }

    public String getGlobalLocationNumber() {
        return globalLocationNumber;
    }

    public void setGlobalLocationNumber(String globalLocationNumber) {
        this.globalLocationNumber = globalLocationNumber;
    }

    public boolean isInternalAdminCustomer() {
        return internalAdminCustomer;
    }

    public void setInternalAdminCustomer(boolean internalAdminCustomer) {
        this.internalAdminCustomer = internalAdminCustomer;
    }

    public boolean isNonGarmentChargeLossCharge() {
        return nonGarmentChargeLossCharge;
    }

    public void setNonGarmentChargeLossCharge(boolean nonGarmentChargeLossCharge) {
        this.nonGarmentChargeLossCharge = nonGarmentChargeLossCharge;
    }

    public boolean isNonGarmentChargeResidualValue() {
        return nonGarmentChargeResidualValue;
    }

    public void setNonGarmentChargeResidualValue(boolean nonGarmentChargeResidualValue) {
        this.nonGarmentChargeResidualValue = nonGarmentChargeResidualValue;
    }

    public ResidualValueScheme getResidualValueScheme() {
        return residualValueScheme;
    }

    public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
        this.residualValueScheme = residualValueScheme;
    }

    /** The current service event price per event type (1 increase, 2 decrease of circulating inventory). */
    private final Map<Integer, GenericPrice> currentPrices = new HashMap<>();

    /**
     * Returns the price stored for the event type, or null when none was stored. For example,
     * getCurrentPrice(3) on a map holding only types 1 and 2 gives null. The int is boxed to an
     * Integer key.
     */
    public GenericPrice getCurrentPrice(int eventType) {
        return currentPrices.get(eventType);
    }

    /**
     * Replaces any earlier price for the same type, so setting type 1 twice keeps only the second.
     * A null price is stored and later reads as null, the same as a missing type. The map is final
     * and created with the object, so its entries can change but it never becomes null.
     */
    public void setCurrentPrice(int eventType, GenericPrice price) {
        currentPrices.put(eventType, price);
    }
}
