/*
 * Holds one contract purchase order line as a plain bean. The contract and customer are kept as
 * bare IDs, the product and finishing method as objects, and the persistent ID comes from
 * PersistentObject. The setters store what they are given without checks, so nulls, zeros and
 * negative IDs pass through unchanged. Any rules on these values belong to the code that fills and
 * saves the line.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;

public class ContractPurchaseOrderLine extends PersistentObject {

    private String changeFlags;
    private long contractID;
    private long customerID;
    private FinishingMethod finishingMethod;
    private int lineNumber;
    private String plpcExtraInfo;
    private Product product;
    private String productListPerDistrPoint;

    public ContractPurchaseOrderLine() {
    }
    /**
     * The ID is handed to PersistentObject, so this form describes a line that already has an
     * identity; the no-argument form leaves the ID at whatever PersistentObject sets by default.
     */
    public ContractPurchaseOrderLine(long id) {
        super(id);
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

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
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

    public String getProductListPerDistrPoint() {
        return productListPerDistrPoint;
    }

    public void setProductListPerDistrPoint(String productListPerDistrPoint) {
        this.productListPerDistrPoint = productListPerDistrPoint;
    }
}
