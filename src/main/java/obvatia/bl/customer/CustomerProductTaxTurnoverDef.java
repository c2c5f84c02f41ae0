package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

public class CustomerProductTaxTurnoverDef extends PersistentObject {

    private long customerID;
    private Product product;
    private String rentTax;
    private String rentTurnoverGroups;
    private String replacementTax;
    private String replacementTurnoverGroups;
    private String salesTax;
    private String salesTurnoverGroups;
    private String washCOGTax;
    private String washCOGTurnoverGroups;
    private String washTax;
    private String washTurnoverGroups;

    public CustomerProductTaxTurnoverDef() {
    }
    public CustomerProductTaxTurnoverDef(long id) {
        super(id);
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getRentTax() {
        return rentTax;
    }

    public void setRentTax(String rentTax) {
        this.rentTax = rentTax;
    }

    public String getRentTurnoverGroups() {
        return rentTurnoverGroups;
    }

    public void setRentTurnoverGroups(String rentTurnoverGroups) {
        this.rentTurnoverGroups = rentTurnoverGroups;
    }

    public String getReplacementTax() {
        return replacementTax;
    }

    public void setReplacementTax(String replacementTax) {
        this.replacementTax = replacementTax;
    }

    public String getReplacementTurnoverGroups() {
        return replacementTurnoverGroups;
    }

    public void setReplacementTurnoverGroups(String replacementTurnoverGroups) {
        this.replacementTurnoverGroups = replacementTurnoverGroups;
    }

    public String getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(String salesTax) {
        this.salesTax = salesTax;
    }

    public String getSalesTurnoverGroups() {
        return salesTurnoverGroups;
    }

    public void setSalesTurnoverGroups(String salesTurnoverGroups) {
        this.salesTurnoverGroups = salesTurnoverGroups;
    }

    public String getWashCOGTax() {
        return washCOGTax;
    }

    public void setWashCOGTax(String washCOGTax) {
        this.washCOGTax = washCOGTax;
    }

    public String getWashCOGTurnoverGroups() {
        return washCOGTurnoverGroups;
    }

    public void setWashCOGTurnoverGroups(String washCOGTurnoverGroups) {
        this.washCOGTurnoverGroups = washCOGTurnoverGroups;
    }

    public String getWashTax() {
        return washTax;
    }

    public void setWashTax(String washTax) {
        this.washTax = washTax;
    }

    public String getWashTurnoverGroups() {
        return washTurnoverGroups;
    }

    public void setWashTurnoverGroups(String washTurnoverGroups) {
        this.washTurnoverGroups = washTurnoverGroups;
    }
}
