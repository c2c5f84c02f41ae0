package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

/**
 * A persistent budget protection record with no fields of its own, plus a static lookup of the
 * price components used by the general protection prices.
 */
public class BudgetProtection extends PersistentObject {

    public BudgetProtection() {
    }
    public BudgetProtection(long id) {
        super(id);
    }

    /** The price components that the general budget protection prices have, ascending. */
    public static List<Integer> getPriceComponentList() throws ServerArchipelException {
        List<Integer> components = new ArrayList<>();
        // The distinct values come back ascending, with null components left out; an empty table
        // gives an empty list. Each long is narrowed to an int.
        for (Long component : DbUtils.queryLongs("select distinct PRICECOMPONENT from GENERALBGPROTECTIONPRICE where PRICECOMPONENT is not null order by 1")) {
            components.add(component.intValue());
        }
        return components;
    }
}
