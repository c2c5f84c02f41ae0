/*
 * Holds one contract record for a customer as a persistent bean. It keeps references to the
 * Customer, the account manager Employee, the gained and lost Competitor with their
 * GainLostReason, plus dates, flags, integer figures and free-text strings. Every field is private
 * and reached only through a matching getter and setter, with no checks, conversions or derived
 * values, so whatever a caller stores is returned unchanged. The long constructor hands the ID to
 * PersistentObject, and the no-argument constructor leaves every field at its Java default.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;

public class ContractsPerCustomer extends PersistentObject {

    /**
     * Object references start as null. Setters store the passed object itself, so a change made to
     * that object elsewhere is also seen through this record.
     */
    private Employee accountManager;
    /**
     * A plain int with no enforced range, so negative or very large values are stored as given.
     */
    private int anniversaryPriceAdj;
    private String code;
    /**
     * Boolean fields default to false, so a new record reports no commission, no continued service
     * and no cpiBased setting until the setters are called.
     */
    private boolean commissionPayableAccMngr;
    private boolean commissionPayableSales;
    private boolean continueService;
    private String contractDocument;
    private boolean cpiBased;
    private Customer customer;
    /**
     * These are java.sql.Date values, not java.util.Date. Setters keep the caller's instance
     * rather than a copy. Either date may be null, and nothing checks that dateInactive falls
     * after dateActive.
     */
    private Date dateActive;
    private Date dateInactive;
    private int estimatedWeeklySales;
    /**
     * All the fixed...Perc fields are int and default to 0. Nothing limits them to 0 through 100
     * or relates them to each other, and an int cannot hold a fractional value such as 2.5.
     */
    private int fixedImageCarePerc;
    private int fixedRentPerc;
    private int fixedReplacePerc;
    private int fixedSalesPerc;
    private int fixedSpecChargePerc;
    private int fixedWashPerc;
    private int fixedWeightPerc;
    /**
     * Gain and loss each pair a Competitor with a GainLostReason. The four fields are set
     * independently, so one half of a pair may be null while the other is set.
     */
    private Competitor gainCompetitor;
    private GainLostReason gainReason;
    private Competitor lostCompetitor;
    private GainLostReason lostReason;
    private Date nextAnniversaryDate;
    /**
     * An int code whose allowed values are not defined in this class, so any int is stored.
     */
    private int priceUpdateMethod;
    private String purchaseOrder;
    private Date purchaseOrderExpirationDate;
    /**
     * Held as int, so fractional amounts cannot be represented, and the maximum is
     * Integer.MAX_VALUE (2147483647).
     */
    private int purchaseOrderValue;
    private String salesPerson;
    private Date signDate;
    /**
     * An int count of weeks with no lower bound, so zero or negative values are accepted.
     */
    private int signalingWeeks;

    /**
     * Leaves every field at its default: null references, 0 for ints and false for flags.
     */
    public ContractsPerCustomer() {
    }
    /**
     * Passes id to PersistentObject(long); this class keeps no ID field of its own.
     */
    public ContractsPerCustomer(long id) {
        super(id);
    }

    public Employee getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(Employee accountManager) {
        this.accountManager = accountManager;
    }

    public int getAnniversaryPriceAdj() {
        return anniversaryPriceAdj;
    }

    public void setAnniversaryPriceAdj(int anniversaryPriceAdj) {
        this.anniversaryPriceAdj = anniversaryPriceAdj;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Boolean getters use the get prefix rather than is. JavaBeans introspection accepts get for a
     * boolean property, so these still expose readable properties.
     */
    public boolean getCommissionPayableAccMngr() {
        return commissionPayableAccMngr;
    }

    public void setCommissionPayableAccMngr(boolean commissionPayableAccMngr) {
        this.commissionPayableAccMngr = commissionPayableAccMngr;
    }

    public boolean getCommissionPayableSales() {
        return commissionPayableSales;
    }

    public void setCommissionPayableSales(boolean commissionPayableSales) {
        this.commissionPayableSales = commissionPayableSales;
    }

    public boolean getContinueService() {
        return continueService;
    }

    public void setContinueService(boolean continueService) {
        this.continueService = continueService;
    }

    public String getContractDocument() {
        return contractDocument;
    }

    public void setContractDocument(String contractDocument) {
        this.contractDocument = contractDocument;
    }

    public boolean getCpiBased() {
        return cpiBased;
    }

    public void setCpiBased(boolean cpiBased) {
        this.cpiBased = cpiBased;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Returns the stored Date instance itself, so a caller that mutates it changes this record as
     * well.
     */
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

    public int getEstimatedWeeklySales() {
        return estimatedWeeklySales;
    }

    public void setEstimatedWeeklySales(int estimatedWeeklySales) {
        this.estimatedWeeklySales = estimatedWeeklySales;
    }

    public int getFixedImageCarePerc() {
        return fixedImageCarePerc;
    }

    public void setFixedImageCarePerc(int fixedImageCarePerc) {
        this.fixedImageCarePerc = fixedImageCarePerc;
    }

    public int getFixedRentPerc() {
        return fixedRentPerc;
    }

    public void setFixedRentPerc(int fixedRentPerc) {
        this.fixedRentPerc = fixedRentPerc;
    }

    public int getFixedReplacePerc() {
        return fixedReplacePerc;
    }

    public void setFixedReplacePerc(int fixedReplacePerc) {
        this.fixedReplacePerc = fixedReplacePerc;
    }

    public int getFixedSalesPerc() {
        return fixedSalesPerc;
    }

    public void setFixedSalesPerc(int fixedSalesPerc) {
        this.fixedSalesPerc = fixedSalesPerc;
    }

    public int getFixedSpecChargePerc() {
        return fixedSpecChargePerc;
    }

    public void setFixedSpecChargePerc(int fixedSpecChargePerc) {
        this.fixedSpecChargePerc = fixedSpecChargePerc;
    }

    public int getFixedWashPerc() {
        return fixedWashPerc;
    }

    public void setFixedWashPerc(int fixedWashPerc) {
        this.fixedWashPerc = fixedWashPerc;
    }

    public int getFixedWeightPerc() {
        return fixedWeightPerc;
    }

    public void setFixedWeightPerc(int fixedWeightPerc) {
        this.fixedWeightPerc = fixedWeightPerc;
    }

    public Competitor getGainCompetitor() {
        return gainCompetitor;
    }

    public void setGainCompetitor(Competitor gainCompetitor) {
        this.gainCompetitor = gainCompetitor;
    }

    public GainLostReason getGainReason() {
        return gainReason;
    }

    public void setGainReason(GainLostReason gainReason) {
        this.gainReason = gainReason;
    }

    public Competitor getLostCompetitor() {
        return lostCompetitor;
    }

    public void setLostCompetitor(Competitor lostCompetitor) {
        this.lostCompetitor = lostCompetitor;
    }

    public GainLostReason getLostReason() {
        return lostReason;
    }

    public void setLostReason(GainLostReason lostReason) {
        this.lostReason = lostReason;
    }

    public Date getNextAnniversaryDate() {
        return nextAnniversaryDate;
    }

    public void setNextAnniversaryDate(Date nextAnniversaryDate) {
        this.nextAnniversaryDate = nextAnniversaryDate;
    }

    public int getPriceUpdateMethod() {
        return priceUpdateMethod;
    }

    public void setPriceUpdateMethod(int priceUpdateMethod) {
        this.priceUpdateMethod = priceUpdateMethod;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    /**
     * May return null when no expiration date was set; nothing compares it with signDate or
     * dateActive.
     */
    public Date getPurchaseOrderExpirationDate() {
        return purchaseOrderExpirationDate;
    }

    public void setPurchaseOrderExpirationDate(Date purchaseOrderExpirationDate) {
        this.purchaseOrderExpirationDate = purchaseOrderExpirationDate;
    }

    public int getPurchaseOrderValue() {
        return purchaseOrderValue;
    }

    public void setPurchaseOrderValue(int purchaseOrderValue) {
        this.purchaseOrderValue = purchaseOrderValue;
    }

    public String getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(String salesPerson) {
        this.salesPerson = salesPerson;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public int getSignalingWeeks() {
        return signalingWeeks;
    }

    public void setSignalingWeeks(int signalingWeeks) {
        this.signalingWeeks = signalingWeeks;
    }
}
