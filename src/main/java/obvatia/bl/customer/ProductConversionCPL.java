/*
 * Three plain fields with getters and setters. Nothing here checks that a new product or a start
 * date is present.
 */
package obvatia.bl.customer;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/** A conversion of a customer product line: the product that replaces it from the start date, with its remark. */
public class ProductConversionCPL extends PersistentObject {

    private Product newProduct;
    /**
     * Uses java.sql.Date. Nothing here compares it with today, so deciding when a conversion takes
     * effect is left to callers.
     */
    private Date startDate;
    private String remark;

    public ProductConversionCPL() {
    }

    public ProductConversionCPL(long id) {
        super(id);
    }

    public Product getNewProduct() {
        return newProduct;
    }

    public void setNewProduct(Product newProduct) {
        this.newProduct = newProduct;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
