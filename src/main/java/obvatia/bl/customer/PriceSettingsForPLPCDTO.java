/*
 * A plain serializable holder with no constructor logic: one currency and two priority maps. All
 * three are null until set, so readers must handle a missing map.
 */
package obvatia.bl.customer;

import java.io.Serializable;
import java.util.Map;

/** The price settings a client needs for a customer's product list lines: its currency and its specific list priorities per price type. */
public class PriceSettingsForPLPCDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Currency currency;
    /**
     * Maps an int key to an int priority. The setters store the given map reference, not a copy,
     * so later changes by the caller show through the getters.
     */
    private Map<Integer, Integer> specificPriceListPriorities;
    private Map<Integer, Integer> specificDiscountListPriorities;

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Map<Integer, Integer> getSpecificPriceListPriorities() {
        return specificPriceListPriorities;
    }

    public void setSpecificPriceListPriorities(Map<Integer, Integer> specificPriceListPriorities) {
        this.specificPriceListPriorities = specificPriceListPriorities;
    }

    public Map<Integer, Integer> getSpecificDiscountListPriorities() {
        return specificDiscountListPriorities;
    }

    public void setSpecificDiscountListPriorities(Map<Integer, Integer> specificDiscountListPriorities) {
        this.specificDiscountListPriorities = specificDiscountListPriorities;
    }
}
