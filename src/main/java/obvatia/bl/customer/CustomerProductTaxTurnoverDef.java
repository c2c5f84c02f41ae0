/*
 * Gathers, for one customer id and one product, a tax group and a list of CustomerProductTogDef
 * turnover lines for each of five kinds of charge: rent, replacement, sales, washCOG and wash.
 * Each field is set and read independently through its accessors. Nothing ties a list to its tax
 * group or checks that its lines carry the same customer and product.
 */
package obvatia.bl.customer;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

public class CustomerProductTaxTurnoverDef extends PersistentObject {

    /**
     * Held as a bare id, 0 until set, whereas the CustomerProductTogDef lines hold a Customer
     * object.
     */
    private long customerID;
    private Product product;
    /**
     * Each kind pairs a tax group with a list of turnover lines. The pairs are set independently,
     * so a tax group can be present while its list is still null.
     */
    private TaxGroup rentTax;
    /**
     * None of the lists has an initial value: they are null until set, unlike the lists of
     * CustomerProductContractModel.
     */
    private List<CustomerProductTogDef> rentTurnoverGroups;
    private TaxGroup replacementTax;
    private List<CustomerProductTogDef> replacementTurnoverGroups;
    private TaxGroup salesTax;
    private List<CustomerProductTogDef> salesTurnoverGroups;
    private TaxGroup washCOGTax;
    private List<CustomerProductTogDef> washCOGTurnoverGroups;
    private TaxGroup washTax;
    private List<CustomerProductTogDef> washTurnoverGroups;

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

    public TaxGroup getRentTax() {
        return rentTax;
    }

    public void setRentTax(TaxGroup rentTax) {
        this.rentTax = rentTax;
    }

    public List<CustomerProductTogDef> getRentTurnoverGroups() {
        return rentTurnoverGroups;
    }

    /**
     * Keeps the given list itself, so any later changes the caller makes to it are seen here too.
     */
    public void setRentTurnoverGroups(List<CustomerProductTogDef> rentTurnoverGroups) {
        this.rentTurnoverGroups = rentTurnoverGroups;
    }

    public TaxGroup getReplacementTax() {
        return replacementTax;
    }

    public void setReplacementTax(TaxGroup replacementTax) {
        this.replacementTax = replacementTax;
    }

    public List<CustomerProductTogDef> getReplacementTurnoverGroups() {
        return replacementTurnoverGroups;
    }

    public void setReplacementTurnoverGroups(List<CustomerProductTogDef> replacementTurnoverGroups) {
        this.replacementTurnoverGroups = replacementTurnoverGroups;
    }

    public TaxGroup getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(TaxGroup salesTax) {
        this.salesTax = salesTax;
    }

    public List<CustomerProductTogDef> getSalesTurnoverGroups() {
        return salesTurnoverGroups;
    }

    public void setSalesTurnoverGroups(List<CustomerProductTogDef> salesTurnoverGroups) {
        this.salesTurnoverGroups = salesTurnoverGroups;
    }

    public TaxGroup getWashCOGTax() {
        return washCOGTax;
    }

    public void setWashCOGTax(TaxGroup washCOGTax) {
        this.washCOGTax = washCOGTax;
    }

    public List<CustomerProductTogDef> getWashCOGTurnoverGroups() {
        return washCOGTurnoverGroups;
    }

    public void setWashCOGTurnoverGroups(List<CustomerProductTogDef> washCOGTurnoverGroups) {
        this.washCOGTurnoverGroups = washCOGTurnoverGroups;
    }

    public TaxGroup getWashTax() {
        return washTax;
    }

    public void setWashTax(TaxGroup washTax) {
        this.washTax = washTax;
    }

    public List<CustomerProductTogDef> getWashTurnoverGroups() {
        return washTurnoverGroups;
    }

    public void setWashTurnoverGroups(List<CustomerProductTogDef> washTurnoverGroups) {
        this.washTurnoverGroups = washTurnoverGroups;
    }
}
