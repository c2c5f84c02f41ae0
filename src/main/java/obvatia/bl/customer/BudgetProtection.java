package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class BudgetProtection extends PersistentObject {

    private String priceComponentList;

    public BudgetProtection() {
    }
    public BudgetProtection(long id) {
        super(id);
    }

    public String getPriceComponentList() {
        return priceComponentList;
    }

    public void setPriceComponentList(String priceComponentList) {
        this.priceComponentList = priceComponentList;
    }
}
