/*
 * Persistent bean that links a customer to a product group, with an optional product, finishing
 * method and contract ID, an active flag and some string settings. It has no checks, derivation or
 * defaults beyond Java's own (false, 0, null), so whatever loads or saves it decides which fields
 * are filled.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;

public class ProductGroupPerCustomer extends PersistentObject {

    private boolean active;
    private String changeFlags;
    private long contractID;
    /**
     * The customer object and customerID are held apart: getCustomerID returns only the stored
     * number and never reads customer, so both must be set to keep them in step.
     * ProductListPerCustomer does the opposite and prefers its customer object.
     */
    private Customer customer;
    private long customerID;
    private FinishingMethod finishingMethod;
    /**
     * Held as a String here, unlike the PLPCExtraInfo object that ProductListPerCustomer holds
     * under the same name.
     */
    private String plpcExtraInfo;
    private Product product;
    private ProductGroup productGroup;
    private String productListPerDistrPoint;

    public ProductGroupPerCustomer() {
    }
    public ProductGroupPerCustomer(long id) {
        super(id);
    }

    /**
     * False for a new object, so a group reads as inactive until setActive(true) is called.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getChangeFlags() {
        return changeFlags;
    }

    public void setChangeFlags(String changeFlags) {
        this.changeFlags = changeFlags;
    }

    public long getContractID() {
        return contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public String getPlpcExtraInfo() {
        return plpcExtraInfo;
    }

    public void setPlpcExtraInfo(String plpcExtraInfo) {
        this.plpcExtraInfo = plpcExtraInfo;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public String getProductListPerDistrPoint() {
        return productListPerDistrPoint;
    }

    public void setProductListPerDistrPoint(String productListPerDistrPoint) {
        this.productListPerDistrPoint = productListPerDistrPoint;
    }
}
