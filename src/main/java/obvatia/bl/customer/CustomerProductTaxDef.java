/*
 * A persistent IPOChild record that links a customer and a product to a tax group and a turnover
 * group, with an integer type and a one-character flag. Each value is stored and read through its
 * own accessor, and nothing checks that the customer, product and groups belong together.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.Product;

public class CustomerProductTaxDef extends PersistentObject implements IPOChild {

    /**
     * All four references stay null until they are set; neither constructor fills them.
     */
    private Customer customer;
    private Product product;
    private TaxGroup taxGroup;
    private TurnoverGroup turnoverGroup;
    /**
     * Any int is stored, and no range is checked here.
     */
    private int type;
    /**
     * Every new instance starts with 'X'; only getDbFlag and setDbFlag read or change it.
     */
    private char dbFlag = 'X';

    public CustomerProductTaxDef() {
    }
    public CustomerProductTaxDef(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
