/*
 * Persistent line of a standard delivery: product, customer and distribution-point product lines,
 * season, delivery scheme, amounts per day, free quantities, an active period and temporary stops.
 * Apart from isActive and the product-line ID accessors it holds data only. isActive decides from
 * the two period dates alone, and the ID accessors read and replace the productListPerCustomer
 * reference.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.AmountPerDay;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;

public class StandardDeliveryLine extends PersistentObject {

    /**
     * Starts empty; the setter replaces the reference and the getter returns it, so callers change
     * the line's own list.
     */
    private List<AmountPerDay> allAmounts = new ArrayList<>();
    /**
     * A long here, unlike the String changeFlags of StandardDelivery.
     */
    private long changeFlags;
    private long contractID;
    private long customerID;
    /**
     * Either period bound may be null, meaning open on that side; isActive treats each bound as
     * inclusive.
     */
    private Date dateActive;
    private Date dateInactive;
    private CustomerDeliveryScheme deliveryScheme;
    private long employeeID;
    private FinishingMethod finishingMethod;
    /**
     * fixedRentQuantity, qtyFreeOfCharge and freeQtyFrequency are plain ints with no range checks
     * here; 0 until set.
     */
    private int fixedRentQuantity;
    private int freeQtyFrequency;
    private String plpcExtraInfo;
    private Product product;
    private ProductListPerCustomer productListPerCustomer;
    private ProductListPerDistributionPoint productListPerDistrPoint;
    private int qtyFreeOfCharge;
    private Season season;
    private StandardDelivery standardDelivery;
    /**
     * Starts empty; isActive does not consult these stops.
     */
    private List<TemporaryDeliveryStop> temporaryDeliveryStops = new ArrayList<>();

    public StandardDeliveryLine() {
    }
    /**
     * Sets only the ID through PersistentObject; the lists still start empty.
     */
    public StandardDeliveryLine(long id) {
        super(id);
    }

    public List<AmountPerDay> getAllAmounts() {
        return allAmounts;
    }

    public void setAllAmounts(List<AmountPerDay> allAmounts) {
        this.allAmounts = allAmounts;
    }

    public long getChangeFlags() {
        return changeFlags;
    }

    public void setChangeFlags(long changeFlags) {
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

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public CustomerDeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(CustomerDeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public long getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(long employeeID) {
        this.employeeID = employeeID;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getFixedRentQuantity() {
        return fixedRentQuantity;
    }

    public void setFixedRentQuantity(int fixedRentQuantity) {
        this.fixedRentQuantity = fixedRentQuantity;
    }

    public int getFreeQtyFrequency() {
        return freeQtyFrequency;
    }

    public void setFreeQtyFrequency(int freeQtyFrequency) {
        this.freeQtyFrequency = freeQtyFrequency;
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

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    /** The ID of the line's customer product line (0: none); its setter sets the product line. */
    public long getProductListPerCustomerID() {
        // 0 when no product line is set; otherwise the ID of the held object.
        return productListPerCustomer == null ? 0 : productListPerCustomer.getID();
    }

    public void setProductListPerCustomerID(long productListPerCustomerID) {
        // Replaces the whole object with a new one carrying only the ID, so the fields of an
        // earlier object are lost; 0 or a negative ID clears it, so setting -3 and then reading
        // gives 0.
        this.productListPerCustomer = productListPerCustomerID > 0 ? new ProductListPerCustomer(productListPerCustomerID) : null;
    }

    public ProductListPerDistributionPoint getProductListPerDistrPoint() {
        return productListPerDistrPoint;
    }

    public void setProductListPerDistrPoint(ProductListPerDistributionPoint productListPerDistrPoint) {
        this.productListPerDistrPoint = productListPerDistrPoint;
    }

    public int getQtyFreeOfCharge() {
        return qtyFreeOfCharge;
    }

    public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
        this.qtyFreeOfCharge = qtyFreeOfCharge;
    }

    public Season getSeason() {
        return season;
    }

    public void setSeason(Season season) {
        this.season = season;
    }

    public StandardDelivery getStandardDelivery() {
        return standardDelivery;
    }

    public void setStandardDelivery(StandardDelivery standardDelivery) {
        this.standardDelivery = standardDelivery;
    }

    public List<TemporaryDeliveryStop> getTemporaryDeliveryStops() {
        return temporaryDeliveryStops;
    }

    public void setTemporaryDeliveryStops(List<TemporaryDeliveryStop> temporaryDeliveryStops) {
        this.temporaryDeliveryStops = temporaryDeliveryStops;
    }

    /** Whether the line is active on the date: started on or before it and not ended before it. */
    public boolean isActive(Date date) {
        // Needs a non-null date whenever a bound is set, since Date.after and Date.before throw on
        // null. With dateActive A and dateInactive B, A and B themselves count as active, while
        // the day before A and the day after B do not; with both bounds null every date is active.
        return (dateActive == null || !dateActive.after(date)) && (dateInactive == null || !dateInactive.before(date));
    }
}
