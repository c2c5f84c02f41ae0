/*
 * Describes a purchase order under a contract: its number, the contract and customer IDs as raw
 * longs, the product and finishing method, and start, end and expiration dates. It also holds
 * change flags, PLPC extra info, a product-list-per-distribution-point string, a single-customer
 * flag and a list of DTOContractPurchaseOrderCustomer entries. Fields are only stored and
 * returned, none is derived, and singleCustomerPO is not checked against the size of that list.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomer;

public class ContractPurchaseOrder extends PersistentObject {

    private String changeFlags;
    private long contractID;
    /**
     * Starts as an empty ArrayList, so the getter returns an empty list rather than null until the
     * setter is called with null. The getter hands out the list itself, so adding to the returned
     * list changes this order's entries.
     */
    private List<DTOContractPurchaseOrderCustomer> contractPOCustomers = new ArrayList<>();
    private long customerID;
    private Date endDate;
    private Date expirationDate;
    private FinishingMethod finishingMethod;
    private String plpcExtraInfo;
    private Product product;
    private String productListPerDistrPoint;
    private String purchaseOrderNumber;
    private boolean singleCustomerPO;
    private Date startDate;

    public ContractPurchaseOrder() {
    }
    public ContractPurchaseOrder(long id) {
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

    public List<DTOContractPurchaseOrderCustomer> getContractPOCustomers() {
        return contractPOCustomers;
    }

    /**
     * Replaces the list reference rather than copying its elements, so later changes to the
     * caller's list show up here, and passing null makes the getter return null.
     */
    public void setContractPOCustomers(List<DTOContractPurchaseOrderCustomer> contractPOCustomers) {
        this.contractPOCustomers = contractPOCustomers;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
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

    public String getProductListPerDistrPoint() {
        return productListPerDistrPoint;
    }

    public void setProductListPerDistrPoint(String productListPerDistrPoint) {
        this.productListPerDistrPoint = productListPerDistrPoint;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(String purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    /**
     * The only accessor named with is rather than get, so bean tools see a boolean property named
     * singleCustomerPO.
     */
    public boolean isSingleCustomerPO() {
        return singleCustomerPO;
    }

    public void setSingleCustomerPO(boolean singleCustomerPO) {
        this.singleCustomerPO = singleCustomerPO;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
