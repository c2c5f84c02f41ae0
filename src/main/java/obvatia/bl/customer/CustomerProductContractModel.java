/*
 * Groups, for one product and customer, the allowed size and finishing method combinations
 * together with the product's sizes and finishing methods as three independent lists. Only the
 * getters read them, and they have no setters.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;

/** The valid size and finishing method combinations of a product for a customer, with the product's sizes and finishing methods. */
public class CustomerProductContractModel extends PersistentObject {

    /**
     * Starting as empty lists means the no-arg and id constructors never give getters that return
     * null.
     */
    private List<ProductListPerCustomer> validCombinations = new ArrayList<>();
    private List<ProductSize> sizes = new ArrayList<>();
    private List<ProductFinishingMethod> finishingMethods = new ArrayList<>();

    public CustomerProductContractModel() {
    }
    public CustomerProductContractModel(long id) {
        super(id);
    }

    /**
     * Keeps the caller's lists themselves rather than copies, so later changes to them show
     * through the getters; null arguments make the getters return null.
     */
    public CustomerProductContractModel(List<ProductListPerCustomer> validCombinations, List<ProductSize> sizes,
            List<ProductFinishingMethod> finishingMethods) {
        this.validCombinations = validCombinations;
        this.sizes = sizes;
        this.finishingMethods = finishingMethods;
    }

    /**
     * Returns the live list; callers fill the model by adding to it, because no setter exists.
     */
    public List<ProductListPerCustomer> getValidCombinations() {
        return validCombinations;
    }

    public List<ProductSize> getSizes() {
        return sizes;
    }

    public List<ProductFinishingMethod> getFinishingMethods() {
        return finishingMethods;
    }
}
