/*
 * Turns a GenericPrice into an Object[] row for a sales price table. From the constructor it keeps
 * only the label for several price lists and the ratification switch. mapObjectToRow reads the
 * price's fields in a fixed order and adds the ratification column only when that switch is on.
 */
package obvatia.bl.customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.price.GenericPrice;
import obvatia.bl.session.AppServerCache;

/**
 * Maps a customer's sales price to a row of the sales price table: its ID, price, priority, start
 * and end date, (with price ratification) its ratification start date, and its price list, or the
 * text for several price lists.
 */
public class CustomerSalesPriceTableRowHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String lblMultiple;
    /**
     * Fixed at construction, so every row from one helper has the same width: six columns without
     * ratification and seven with it.
     */
    private final boolean hasPriceRatification;

    public CustomerSalesPriceTableRowHelper(AppServerCache appServerCache, String lblMultiple, Language language, boolean hasMasterAccountManagement,
            boolean hasPriceRatification, boolean isChargeSpecialSizeDefinedForSales) {
        this.lblMultiple = lblMultiple;
        this.hasPriceRatification = hasPriceRatification;
    }

    /**
     * For example, with ratification on and no general price list, the row is id, price, priority,
     * start, end, ratification start and then lblMultiple.
     */
    public Object[] mapObjectToRow(GenericPrice price) {
        List<Object> row = new ArrayList<>();
        row.add(price.getID());
        row.add(price.getPrice());
        row.add(price.getPriority());
        row.add(price.getStartDate());
        row.add(price.getEndDate());
        if (hasPriceRatification) {
            row.add(price.getRatificationStartDate());
        }
        // A null general price list is shown as the lblMultiple label; otherwise the list's id is
        // used, so this column can mix String and id values.
        row.add(price.getGeneralPriceList() == null ? lblMultiple : price.getGeneralPriceList().getID());
        return row.toArray();
    }
}
