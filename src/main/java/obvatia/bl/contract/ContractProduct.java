/*
 * Describes one product on a contract: the product with its size definition and finishing method,
 * the general price list and an int price type that apply to it, and the start and end dates of
 * its validity. The fields are independent references and values set through accessors, and
 * nothing here checks that they belong together or that the dates are in order.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ContractProduct extends PersistentObject {

    private Contract contract;
    /**
     * Dates are java.sql.Date objects held by reference, and the getter returns the same instance,
     * so calling a mutator such as setTime on the returned Date changes this product's stored date
     * too.
     */
    private Date endDate;
    private FinishingMethod finishingMethod;
    private GeneralPriceList generalPriceList;
    /**
     * An int here, while ContractPriceList keeps its price type as a short, so copying a value
     * from this class to that one needs a narrowing cast.
     */
    private int priceType;
    private Product product;
    private SizeDefinition sizeDefinition;
    private Date startDate;

    public ContractProduct() {
    }
    public ContractProduct(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public GeneralPriceList getGeneralPriceList() {
        return generalPriceList;
    }

    public void setGeneralPriceList(GeneralPriceList generalPriceList) {
        this.generalPriceList = generalPriceList;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
