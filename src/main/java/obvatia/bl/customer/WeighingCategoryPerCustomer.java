/*
 * Holds a customer's settings for a weighing category: prices and discounts, turnover groups and
 * special charges, tax group, budget and cost specification, active dates, invoicing fields,
 * reference-weighing and clean or soiled weighing flags, and running totals of weight and invoiced
 * amounts. Each setter stores its value unchanged, and setCurrentPrice and setCurrentDiscount
 * write the same price and discount fields as setPrice and setDiscount.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.product.WeighingCategory;

public class WeighingCategoryPerCustomer extends PersistentObject {

    /**
     * The price and discount lists start null, while the turnover group and special charge lists
     * start empty, so callers must check the first two for null before iterating.
     */
    private List<GenericDiscount> allDiscounts;
    private List<GenericPrice> allPrices;
    /**
     * Initialized at construction, so these two getters return an empty list rather than null
     * until a setter replaces it.
     */
    private List<CustomerWeighingCategTogDef> allTurnoverGroups = new ArrayList<>();
    private List<WCPCSpecialCharge> allWCPCSpecialCharges = new ArrayList<>();
    /**
     * Stored as an int, not a flag, so any whole value may be set; no range is checked.
     */
    private int budgetUsage;
    private Customer customer;
    /**
     * Budget definition and cost specification are held as references and are null until set.
     */
    private CustomerBudgetDefinition customerBudgetDef;
    private CustomerCostSpecification customerCostSpecification;
    /**
     * java.sql.Date values stored as given; nothing checks that the inactive date falls after the
     * active date, and null stays null.
     */
    private Date dateActive;
    private Date dateInactive;
    private GenericDiscount discount;
    /**
     * A primitive long, so an unset number reads as 0.
     */
    private long eANNumber;
    private String invoiceGroupingCode;
    /**
     * Stored as a plain int; no set of allowed values is checked here.
     */
    private int invoiceMethod;
    private GenericPrice price;
    private boolean referenceWeighing;
    private boolean referenceWeighingSoil;
    private String remark;
    /**
     * A double, unlike the long totals; any value, including a negative one or one above 100, is
     * stored unchecked.
     */
    private double soilPercentage;
    private TaxGroup taxGroup;
    /**
     * The four totals are longs that start at 0, and their setters replace them rather than add to
     * them: setTotalWeightClean(40) after 25 leaves 40.
     */
    private long totalAmountInvoicedClean;
    private long totalAmountInvoicedSoil;
    private long totalWeightClean;
    private long totalWeightSoiled;
    /**
     * Kept as ints rather than booleans; the values are stored unchecked.
     */
    private int usedForCurtains;
    private int usedForRejectBags;
    /**
     * The weighing category that this customer setting belongs to; null until set.
     */
    private WeighingCategory weighingCategory;
    /**
     * Independent flags: both may be true or both false at once, since neither setter touches the
     * other.
     */
    private boolean weightClean;
    private boolean weightSoiled;

    public WeighingCategoryPerCustomer() {
    }
    public WeighingCategoryPerCustomer(long id) {
        super(id);
    }

    public List<GenericDiscount> getAllDiscounts() {
        // Returns the list itself, which is null until setAllDiscounts is called; changes made to
        // the returned list show in the object.
        return allDiscounts;
    }

    public void setAllDiscounts(List<GenericDiscount> allDiscounts) {
        this.allDiscounts = allDiscounts;
    }

    public List<GenericPrice> getAllPrices() {
        return allPrices;
    }

    public void setAllPrices(List<GenericPrice> allPrices) {
        this.allPrices = allPrices;
    }

    public List<CustomerWeighingCategTogDef> getAllTurnoverGroups() {
        // Returns the held list, so adding to it changes the object's turnover groups directly.
        return allTurnoverGroups;
    }

    public void setAllTurnoverGroups(List<CustomerWeighingCategTogDef> allTurnoverGroups) {
        this.allTurnoverGroups = allTurnoverGroups;
    }

    public List<WCPCSpecialCharge> getAllWCPCSpecialCharges() {
        return allWCPCSpecialCharges;
    }

    public void setAllWCPCSpecialCharges(List<WCPCSpecialCharge> allWCPCSpecialCharges) {
        this.allWCPCSpecialCharges = allWCPCSpecialCharges;
    }

    public int getBudgetUsage() {
        return budgetUsage;
    }

    public void setBudgetUsage(int budgetUsage) {
        this.budgetUsage = budgetUsage;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CustomerBudgetDefinition getCustomerBudgetDef() {
        return customerBudgetDef;
    }

    public void setCustomerBudgetDef(CustomerBudgetDefinition customerBudgetDef) {
        this.customerBudgetDef = customerBudgetDef;
    }

    public CustomerCostSpecification getCustomerCostSpecification() {
        return customerCostSpecification;
    }

    public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification) {
        this.customerCostSpecification = customerCostSpecification;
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

    public GenericDiscount getDiscount() {
        return discount;
    }

    public void setDiscount(GenericDiscount discount) {
        this.discount = discount;
    }

    public long getEANNumber() {
        return eANNumber;
    }

    public void setEANNumber(long eANNumber) {
        this.eANNumber = eANNumber;
    }

    public String getInvoiceGroupingCode() {
        return invoiceGroupingCode;
    }

    public void setInvoiceGroupingCode(String invoiceGroupingCode) {
        this.invoiceGroupingCode = invoiceGroupingCode;
    }

    public int getInvoiceMethod() {
        return invoiceMethod;
    }

    public void setInvoiceMethod(int invoiceMethod) {
        this.invoiceMethod = invoiceMethod;
    }

    public GenericPrice getPrice() {
        return price;
    }

    public void setPrice(GenericPrice price) {
        this.price = price;
    }

    public boolean isReferenceWeighing() {
        return referenceWeighing;
    }

    public void setReferenceWeighing(boolean referenceWeighing) {
        this.referenceWeighing = referenceWeighing;
    }

    public boolean isReferenceWeighingSoil() {
        return referenceWeighingSoil;
    }

    public void setReferenceWeighingSoil(boolean referenceWeighingSoil) {
        this.referenceWeighingSoil = referenceWeighingSoil;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getSoilPercentage() {
        return soilPercentage;
    }

    public void setSoilPercentage(double soilPercentage) {
        this.soilPercentage = soilPercentage;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public long getTotalAmountInvoicedClean() {
        return totalAmountInvoicedClean;
    }

    public void setTotalAmountInvoicedClean(long totalAmountInvoicedClean) {
        this.totalAmountInvoicedClean = totalAmountInvoicedClean;
    }

    public long getTotalAmountInvoicedSoil() {
        return totalAmountInvoicedSoil;
    }

    public void setTotalAmountInvoicedSoil(long totalAmountInvoicedSoil) {
        this.totalAmountInvoicedSoil = totalAmountInvoicedSoil;
    }

    public long getTotalWeightClean() {
        return totalWeightClean;
    }

    public void setTotalWeightClean(long totalWeightClean) {
        this.totalWeightClean = totalWeightClean;
    }

    public long getTotalWeightSoiled() {
        return totalWeightSoiled;
    }

    public void setTotalWeightSoiled(long totalWeightSoiled) {
        this.totalWeightSoiled = totalWeightSoiled;
    }

    public int getUsedForCurtains() {
        return usedForCurtains;
    }

    public void setUsedForCurtains(int usedForCurtains) {
        this.usedForCurtains = usedForCurtains;
    }

    public int getUsedForRejectBags() {
        return usedForRejectBags;
    }

    public void setUsedForRejectBags(int usedForRejectBags) {
        this.usedForRejectBags = usedForRejectBags;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public boolean isWeightClean() {
        return weightClean;
    }

    public void setWeightClean(boolean weightClean) {
        this.weightClean = weightClean;
    }

    public boolean isWeightSoiled() {
        return weightSoiled;
    }

    public void setWeightSoiled(boolean weightSoiled) {
        this.weightSoiled = weightSoiled;
    }

    /** The price of the type (weight prices: 5) that applies now. */
    public void setCurrentPrice(int priceType, GenericPrice price) {
        // Writes the same field as setPrice, so whichever of the two runs last decides what
        // getPrice returns.
        this.price = price;
    }

    /** The discount of the type (weight discounts: 5) that applies now. */
    public void setCurrentDiscount(int priceType, GenericDiscount discount) {
        // Writes the same field as setDiscount; the later of the two calls decides what
        // getDiscount returns.
        this.discount = discount;
    }
}
