/*
 * Bundles the rent prices for one product line: a list of rent prices per changes per week, a rent
 * discount and a rent price, serializable for transfer. The list starts empty while the discount
 * and price start null, so callers can add to the list at once but must null-check the other two.
 */
package obvatia.dto.price;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.GenericRentPrice;

/** The rent prices that apply to a product line of a customer today. */
public class CurrentRentPricesForPLPCDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter hands back this list itself, so adding through it changes the DTO; the setter can
     * replace it, even with null.
     */
    private List<GenericRentPrice> changesPerWeekPrices = new ArrayList<>();
    /**
     * Null until set.
     */
    private GenericDiscount curentRentDiscount;
    private GenericPrice currentRentPrice;

    public CurrentRentPricesForPLPCDTO() {
    }

    public List<GenericRentPrice> getChangesPerWeekPrices() {
        return changesPerWeekPrices;
    }

    public void setChangesPerWeekPrices(List<GenericRentPrice> changesPerWeekPrices) {
        this.changesPerWeekPrices = changesPerWeekPrices;
    }

    public GenericDiscount getCurentRentDiscount() {
        return curentRentDiscount;
    }

    public void setCurentRentDiscount(GenericDiscount curentRentDiscount) {
        this.curentRentDiscount = curentRentDiscount;
    }

    public GenericPrice getCurrentRentPrice() {
        return currentRentPrice;
    }

    public void setCurrentRentPrice(GenericPrice currentRentPrice) {
        this.currentRentPrice = currentRentPrice;
    }
}
