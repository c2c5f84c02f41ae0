/*
 * Holds one customer's container billing settings for a container type and cost center: which
 * events are charged (rent, delivery) or credited (returns), the validity dates, a free on-site
 * quantity and a rent delay in weeks. Besides these persisted fields, it carries two in-memory
 * price maps keyed by price type. Callers fill the maps through setters and read them back through
 * getters; nothing here computes or checks them.
 */
package obvatia.bl.customer.containerbilling;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.price.GenericPrice;

public class ContainerBillPerCustomer extends PersistentObject {

    /**
     * When false, ContainerBillPerCustomerProcessing writes no delivery charge (type 1) under this
     * bill when containers are delivered.
     */
    private boolean chargeDelivery;
    /**
     * When false, no rent period is opened under this bill, neither at delivery nor for containers
     * already on site at the customer.
     */
    private boolean chargeRent;
    private ContainerType containerType;
    private CostCenter costCenter;
    private boolean creditReturn;
    private Customer customer;
    /**
     * Start date of the rent periods opened for containers already on site; when null, the
     * processing uses today's date instead.
     */
    private Date dateActive;
    private Date dateInactive;
    private int qtyAllowedFreeOnSite;
    private int rentPeriodDelayWeeks;

    /**
     * All fields keep their Java defaults: the booleans are false, so a new bill charges and
     * credits nothing until its flags are set.
     */
    public ContainerBillPerCustomer() {
    }
    /**
     * loadContainerBillPerCustomer builds the object with this constructor and then lets the data
     * layer fill the fields for that id.
     */
    public ContainerBillPerCustomer(long id) {
        super(id);
    }

    public boolean isChargeDelivery() {
        return chargeDelivery;
    }

    public void setChargeDelivery(boolean chargeDelivery) {
        this.chargeDelivery = chargeDelivery;
    }

    public boolean isChargeRent() {
        return chargeRent;
    }

    public void setChargeRent(boolean chargeRent) {
        this.chargeRent = chargeRent;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public boolean isCreditReturn() {
        return creditReturn;
    }

    public void setCreditReturn(boolean creditReturn) {
        this.creditReturn = creditReturn;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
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

    public int getQtyAllowedFreeOnSite() {
        return qtyAllowedFreeOnSite;
    }

    public void setQtyAllowedFreeOnSite(int qtyAllowedFreeOnSite) {
        this.qtyAllowedFreeOnSite = qtyAllowedFreeOnSite;
    }

    public int getRentPeriodDelayWeeks() {
        return rentPeriodDelayWeeks;
    }

    public void setRentPeriodDelayWeeks(int rentPeriodDelayWeeks) {
        this.rentPeriodDelayWeeks = rentPeriodDelayWeeks;
    }

    /** The current price per price type (13 rent, 14 delivery, 15 return credit). */
    private final Map<Integer, GenericPrice> currentPrices = new HashMap<>();
    /** All customer-specific prices per price type. */
    private final Map<Integer, List<GenericPrice>> allPrices = new HashMap<>();

    /**
     * Returns null when no price was set for the type, because HashMap.get gives null for an
     * absent key.
     */
    public GenericPrice getCurrentPrice(int priceType) {
        return currentPrices.get(priceType);
    }

    /**
     * A second call with the same price type replaces the earlier price; the map keeps one current
     * price per type.
     */
    public void setCurrentPrice(int priceType, GenericPrice price) {
        currentPrices.put(priceType, price);
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
     * object; returns null for a type never set.
     */
    public List<GenericPrice> getAllPrices(int priceType) {
        return allPrices.get(priceType);
    }

    public void setAllPrices(int priceType, List<GenericPrice> prices) {
        allPrices.put(priceType, prices);
    }
}
