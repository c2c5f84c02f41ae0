/*
 * Holds one customer's product line: the product, size and finishing method it covers, its active
 * period, and many billing, stock and replacement settings kept as plain fields. Most members are
 * bare accessors. The logic lies in the price helpers, which read maps of current prices and
 * discounts keyed by price type; in isActive, which tests a date against the active period; and in
 * shouldInvoice, which maps an invoice line type to a price type and checks for a current price. A
 * wide constructor fills the product list grid columns and leaves the rest at Java defaults. DTO
 * fields carry display objects for lists.
 */
package obvatia.bl.customer;

import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.product.DTOProduct;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dto.DTONumber;

/**
 * PersistentObject supplies the ID, the system user ID and the timestamp, which the grid
 * constructor sets through inherited setters.
 */
public class ProductListPerCustomer extends PersistentObject {
	/**
	 * The grid constructor fills all twelve fields in this block, and their accessors sit at the
	 * end of the class. rentPricePerFrequency is separate from rentPriceFrequency declared further
	 * down: each has its own field and accessors, and the constructor fills only this one.
	 */
	private boolean rentPricePerFrequency;
	private boolean chargeStockroomInventory;
	private int srcQuantity;
	private boolean depositStockAllowed;
	private String depositStockLocation;
	private double depositStockChargePercentage;
	private boolean allowToReplace;
	private int wearerGarmentsBudgetValue;
	private String location;
	private boolean chargeResValueNewOnly;
	private boolean uniqueLocation;
	private boolean autoReplacementDifference;


    /**
     * Starts as an empty list, so callers get a list rather than null until the setter replaces
     * it. A null passed to the setter is kept. It is stored apart from the per-type allPrices map,
     * and getAllPrices never reads it.
     */
    private List<GenericPrice> allChangePerWeekCurrentPrices = new ArrayList<>();
    /**
     * Unlike the change-per-week list above, this starts as null, so callers must check it before
     * iterating.
     */
    private List<GenericPrice> allWashCurrentPrices;
    private boolean allowModificationsForRent;
    private boolean allowModificationsForSales;
    private int allowPreWash;
    private int allowReturnToStock;
    private int allowSales;
    private boolean autoReplAfterLifeTime;
    private boolean automaticSales;
    private int bM1RentCPWMax;
    private int billingMethod;
    private boolean brandless;
    private boolean budgetRelevant;
    private int budgetUsage;
    private String changeFlags;
    private boolean changesPerWeek;
    private boolean chargeLossForPool;
    private int chargeLossUniquePoolDays;
    private boolean chargeOverUse;
    private boolean chargeRentInactiveSeason;
    private int chargeRentNoReturnPoolAfterWeeks;
    private String chargeRentNotReturned;
    private boolean chargeRentOnStock;
    private int chargeServiceCosts;
    private int chargeServiceCostsFor;
    private int chargeWashesOnlyForCOG;
    private int chargeWashesPack;
    private int chargeableCircInv;
    private boolean cleanCount;
    private int clientFilterStandardProductFm;
    private boolean codeUniquely;
    private Date commissionEndDate;
    private boolean commissionPayable;
    private String contractCode;
    private Date contractCustomerEndDate;
    private Date contractCustomerStartDate;
    private long contractID;
    private ContractPurchaseOrder contractPurchaseOrder;
    private ContractPurchaseOrderLine contractPurchaseOrderLine;
    private int costPriceInclCostReportPrice;
    private int costPriceInclRentPrice;
    private int costPriceInclWashSalesPrice;
    private int costPriceInclWeightPrice;
    /**
     * Both maps are keyed by price type, the same keys shouldInvoice maps to. They stay null until
     * set; the lookup helpers treat a null map the same as a missing entry.
     */
    private Map<Integer, GenericDiscount> currDiscounts;
    private Map<Integer, GenericPrice> currPrices;
    private int customBundleSize;
    private String customCode;
    private String customDescription;
    private Customer customer;
    private CustomerBudgetDefinition customerBudegetDef;
    private CustomerCostSpecification customerCostSpecification;
    /**
     * The second source of the customer ID. While customer is non-null, getCustomerID ignores this
     * field, so setCustomerID has no visible effect until customer is null.
     */
    private long customerID;
    private boolean customerRelated;
    /**
     * The DTONumber sales fields are held apart from the salesPerson and salesEmployee2 strings;
     * nothing here keeps the two forms in step.
     */
    private DTONumber dTOSalesEmployee2;
    private DTONumber dTOSalesPerson;
    /**
     * These java.sql.Date values are compared as java.util.Date instants by isActive, so any time
     * part they carry takes part in the comparison.
     */
    private Date dateActive;
    private Date dateInactive;
    private int deeDeliveryFrequency;
    private StockRoom defaultStockroom;
    private Supplier defaultSupplier;
    private int delayedEvenExchange;
    private boolean deliverReplaceQty;
    private LabelLayout deliveryLabelLayout;
    private long eANNumber;
    private EmblemTemplate emblemTemplate;
    private int endRentDateMethod;
    private FinishingCode finishingCode;
    private FinishingMethod finishingMethod;
    private boolean finishingMethodActive;
    /**
     * Stored apart from finishingMethod and never derived from it, unlike getCustomerID, so the
     * two can differ. The same holds for productID against product and sizeDefinitionID against
     * sizeDefinition.
     */
    private long finishingMethodID;
    private int fixedQuantity;
    private boolean fixedStockRoom;
    private int freeOfChargeCircInv;
    private int freeQtyFrequency;
    private GainLostReason gainReason;
    private Competitor gainedFrom;
    private boolean gdImportRelevant;
    private GeneralPriceList generalPriceList;
    private int imageCare;
    private double internalCalcPercentageCog;
    private double internalCalcPercentageLog;
    private boolean invWashBasedOnSoil;
    private int inventoryBillingType;
    private int inventoryInCirc;
    private boolean invoiceFreqRelatedRentPrice;
    private boolean invoicePeriodClosed;
    private GainLostReason lostReason;
    private Competitor lostTo;
    private int maxNumberOfRepairs;
    private int maxQtyToDeliver;
    private int maxWashes;
    private int minFrequency;
    private int minQtyToDeliver;
    private boolean minResidualValueAmount;
    private int minimumQuantity;
    private double minimumTurnAround;
    private double minimumTurnAroundValue;
    private long nANNumber;
    private int nominalCircInv;
    private boolean notChargeOutstandingLoans;
    private int numberWashesSpecialTreatment;
    private int onSiteInventory;
    private boolean onSiteInventoryCount;
    private boolean orderViaWeb;
    private int outstandingLoan;
    private boolean overflowOnSiteInventory;
    private int percentageAfterDepreciation;
    private PLPCBM6 plpcBM6;
    private PLPCExtraInfo plpcExtraInfo;
    private int priceType;
    private int priceUsage;
    private String priority;
    private Product product;
    private boolean productActive;
    private ProductConversion productConversion;
    private long productID;
    private String productListPerDistrPoint;
    private int qtyFreeOfCharge;
    private String raggedItemAction;
    private String remark;
    private BusinessUnit rentBusinessUnit;
    private CustomerBudgetDefinition rentCustBudgetDefinition;
    private double rentOnStockChargePercentage;
    private boolean rentPriceFrequency;
    private int resetRvUponReissue;
    private ResidualValueScheme residualValueScheme;
    private boolean returnStockAllowed;
    private CustomerBudgetDefinition salesCustBudgetDefinition;
    private String salesEmployee2;
    private String salesPerson;
    private SeasonType seasonType;
    private int seasonalRent;
    private int selfPayment;
    private int serviceQty;
    private boolean showFOCRentOnInvoice;
    private SizeDefinition sizeDefinition;
    private long sizeDefinitionID;
    private int soilCountMethod;
    private double soilWeight;
    /**
     * Integer, not int, so null stays distinct from 0; unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer specificFillPercentage;
    private int specificPutUpType;
    private WeighingCategory specificWeighingCategory;
    private int srcChargeRent;
    private int srcFrequency;
    private int srcMethod;
    /**
     * The src percentages are float, while the other percentages in this class are double; a float
     * keeps only about seven significant digits.
     */
    private float srcPercentageBilledQty;
    private float srcPercentageDeliveredQty;
    private float srcPercentageInventory;
    private float srcPercentageSoilCount;
    private boolean straightEvenExchange;
    private int totalInCirculation;
    private int totalInCirculationCharged;
    private TreatmentCheckScheme treatmentCheckScheme;
    private WashingProcess washProcess;
    private double weeklyCharge;

    /**
     * Leaves every field at its Java default. With customer null, getCustomerID returns the
     * customerID field, which is 0 until set.
     */
    public ProductListPerCustomer() {
    }
    public ProductListPerCustomer(long id) {
        super(id);
    }

    /** A line with the columns of the product list grid (ProductListPerCustomerPDHelper), in its column order. */
    public ProductListPerCustomer(long id, long customerID, Date dateActive, Date dateInactive, boolean codeUniquely, double soilWeight,
            boolean onSiteInventoryCount, boolean rentPricePerFrequency, boolean changesPerWeek, int percentageAfterDepreciation, int billingMethod,
            int soilCountMethod, int srcMethod, boolean cleanCount, float srcPercentageSoilCount, float srcPercentageInventory, int srcQuantity,
            int srcFrequency, boolean chargeOverUse, boolean chargeStockroomInventory, double minimumTurnAround, int minimumQuantity, int qtyFreeOfCharge,
            String customCode, String customDescription, int customBundleSize, int delayedEvenExchange, boolean automaticSales, boolean customerRelated,
            boolean autoReplAfterLifeTime, int specificPutUpType, int chargeWashesOnlyForCOG, boolean returnStockAllowed, int maxWashes,
            int numberWashesSpecialTreatment, boolean depositStockAllowed, String depositStockLocation, double depositStockChargePercentage,
            boolean allowToReplace, String remark, int wearerGarmentsBudgetValue, String location, boolean chargeResValueNewOnly, boolean uniqueLocation,
            boolean autoReplacementDifference, int priceUsage, int srcChargeRent, long systemUserID, Timestamp timestamp) {
        // Every field not named by a parameter keeps its Java default (0, false, null). So a line
        // built this way has no product, size definition, finishing method or prices until they
        // are set.
        super(id);
        // The new Customer carries only the ID. getCustomerID returns that ID from then on, and
        // the customerID field itself stays 0.
        this.customer = new Customer(customerID);
        this.dateActive = dateActive;
        this.dateInactive = dateInactive;
        this.codeUniquely = codeUniquely;
        this.soilWeight = soilWeight;
        this.onSiteInventoryCount = onSiteInventoryCount;
        this.rentPricePerFrequency = rentPricePerFrequency;
        this.changesPerWeek = changesPerWeek;
        this.percentageAfterDepreciation = percentageAfterDepreciation;
        this.billingMethod = billingMethod;
        this.soilCountMethod = soilCountMethod;
        this.srcMethod = srcMethod;
        this.cleanCount = cleanCount;
        this.srcPercentageSoilCount = srcPercentageSoilCount;
        this.srcPercentageInventory = srcPercentageInventory;
        this.srcQuantity = srcQuantity;
        this.srcFrequency = srcFrequency;
        this.chargeOverUse = chargeOverUse;
        this.chargeStockroomInventory = chargeStockroomInventory;
        this.minimumTurnAround = minimumTurnAround;
        this.minimumQuantity = minimumQuantity;
        this.qtyFreeOfCharge = qtyFreeOfCharge;
        this.customCode = customCode;
        this.customDescription = customDescription;
        this.customBundleSize = customBundleSize;
        this.delayedEvenExchange = delayedEvenExchange;
        this.automaticSales = automaticSales;
        this.customerRelated = customerRelated;
        this.autoReplAfterLifeTime = autoReplAfterLifeTime;
        this.specificPutUpType = specificPutUpType;
        this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
        this.returnStockAllowed = returnStockAllowed;
        this.maxWashes = maxWashes;
        this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
        this.depositStockAllowed = depositStockAllowed;
        this.depositStockLocation = depositStockLocation;
        this.depositStockChargePercentage = depositStockChargePercentage;
        this.allowToReplace = allowToReplace;
        this.remark = remark;
        this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
        this.location = location;
        this.chargeResValueNewOnly = chargeResValueNewOnly;
        this.uniqueLocation = uniqueLocation;
        this.autoReplacementDifference = autoReplacementDifference;
        this.priceUsage = priceUsage;
        this.srcChargeRent = srcChargeRent;
        // The last two grid columns go to the inherited PersistentObject setters, not to fields of
        // this class.
        setSystemUserID(systemUserID);
        setTimestamp(timestamp);
    }

    public List<GenericPrice> getAllChangePerWeekCurrentPrices() {
        // Returns the held list itself, not a copy, so changes made by the caller alter this
        // line's prices.
        return allChangePerWeekCurrentPrices;
    }

    public void setAllChangePerWeekCurrentPrices(List<GenericPrice> allChangePerWeekCurrentPrices) {
        // Stores the reference as given. Passing null makes the getter return null from then on,
        // which removes the empty-list start value.
        this.allChangePerWeekCurrentPrices = allChangePerWeekCurrentPrices;
    }

    public List<GenericPrice> getAllWashCurrentPrices() {
        return allWashCurrentPrices;
    }

    public void setAllWashCurrentPrices(List<GenericPrice> allWashCurrentPrices) {
        this.allWashCurrentPrices = allWashCurrentPrices;
    }

    public boolean getAllowModificationsForRent() {
        return allowModificationsForRent;
    }

    public void setAllowModificationsForRent(boolean allowModificationsForRent) {
        this.allowModificationsForRent = allowModificationsForRent;
    }

    public boolean getAllowModificationsForSales() {
        return allowModificationsForSales;
    }

    public void setAllowModificationsForSales(boolean allowModificationsForSales) {
        this.allowModificationsForSales = allowModificationsForSales;
    }

    public int getAllowPreWash() {
        return allowPreWash;
    }

    public void setAllowPreWash(int allowPreWash) {
        this.allowPreWash = allowPreWash;
    }

    public int getAllowReturnToStock() {
        return allowReturnToStock;
    }

    public void setAllowReturnToStock(int allowReturnToStock) {
        this.allowReturnToStock = allowReturnToStock;
    }

    public int getAllowSales() {
        return allowSales;
    }

    public void setAllowSales(int allowSales) {
        this.allowSales = allowSales;
    }

    public boolean isAutoReplAfterLifeTime() {
        return autoReplAfterLifeTime;
    }

    public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime) {
        this.autoReplAfterLifeTime = autoReplAfterLifeTime;
    }

    public boolean isAutomaticSales() {
        return automaticSales;
    }

    public void setAutomaticSales(boolean automaticSales) {
        this.automaticSales = automaticSales;
    }

    public int getBM1RentCPWMax() {
        return bM1RentCPWMax;
    }

    public void setBM1RentCPWMax(int bM1RentCPWMax) {
        this.bM1RentCPWMax = bM1RentCPWMax;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public boolean getBrandless() {
        return brandless;
    }

    public void setBrandless(boolean brandless) {
        this.brandless = brandless;
    }

    public boolean getBudgetRelevant() {
        return budgetRelevant;
    }

    public void setBudgetRelevant(boolean budgetRelevant) {
        this.budgetRelevant = budgetRelevant;
    }

    public int getBudgetUsage() {
        return budgetUsage;
    }

    public void setBudgetUsage(int budgetUsage) {
        this.budgetUsage = budgetUsage;
    }

    public String getChangeFlags() {
        return changeFlags;
    }

    public void setChangeFlags(String changeFlags) {
        this.changeFlags = changeFlags;
    }

    public boolean isChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(boolean changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public boolean isChargeLossForPool() {
        return chargeLossForPool;
    }

    public void setChargeLossForPool(boolean chargeLossForPool) {
        this.chargeLossForPool = chargeLossForPool;
    }

    public int getChargeLossUniquePoolDays() {
        return chargeLossUniquePoolDays;
    }

    public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays) {
        this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
    }

    public boolean isChargeOverUse() {
        return chargeOverUse;
    }

    public void setChargeOverUse(boolean chargeOverUse) {
        this.chargeOverUse = chargeOverUse;
    }

    public boolean isChargeRentInactiveSeason() {
        return chargeRentInactiveSeason;
    }

    public void setChargeRentInactiveSeason(boolean chargeRentInactiveSeason) {
        this.chargeRentInactiveSeason = chargeRentInactiveSeason;
    }

    public int getChargeRentNoReturnPoolAfterWeeks() {
        return chargeRentNoReturnPoolAfterWeeks;
    }

    public void setChargeRentNoReturnPoolAfterWeeks(int chargeRentNoReturnPoolAfterWeeks) {
        this.chargeRentNoReturnPoolAfterWeeks = chargeRentNoReturnPoolAfterWeeks;
    }

    public String getChargeRentNotReturned() {
        return chargeRentNotReturned;
    }

    public void setChargeRentNotReturned(String chargeRentNotReturned) {
        this.chargeRentNotReturned = chargeRentNotReturned;
    }

    public boolean getChargeRentOnStock() {
        return chargeRentOnStock;
    }

    public void setChargeRentOnStock(boolean chargeRentOnStock) {
        this.chargeRentOnStock = chargeRentOnStock;
    }

    public int getChargeServiceCosts() {
        return chargeServiceCosts;
    }

    public void setChargeServiceCosts(int chargeServiceCosts) {
        this.chargeServiceCosts = chargeServiceCosts;
    }

    public int getChargeServiceCostsFor() {
        return chargeServiceCostsFor;
    }

    public void setChargeServiceCostsFor(int chargeServiceCostsFor) {
        this.chargeServiceCostsFor = chargeServiceCostsFor;
    }

    public int getChargeWashesOnlyForCOG() {
        return chargeWashesOnlyForCOG;
    }

    public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
        this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
    }

    public int getChargeWashesPack() {
        return chargeWashesPack;
    }

    public void setChargeWashesPack(int chargeWashesPack) {
        this.chargeWashesPack = chargeWashesPack;
    }

    public int getChargeableCircInv() {
        return chargeableCircInv;
    }

    public void setChargeableCircInv(int chargeableCircInv) {
        this.chargeableCircInv = chargeableCircInv;
    }

    public boolean isCleanCount() {
        return cleanCount;
    }

    public void setCleanCount(boolean cleanCount) {
        this.cleanCount = cleanCount;
    }

    public int getClientFilterStandardProductFm() {
        return clientFilterStandardProductFm;
    }

    public void setClientFilterStandardProductFm(int clientFilterStandardProductFm) {
        this.clientFilterStandardProductFm = clientFilterStandardProductFm;
    }

    public boolean isCodeUniquely() {
        return codeUniquely;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public Date getCommissionEndDate() {
        return commissionEndDate;
    }

    public void setCommissionEndDate(Date commissionEndDate) {
        this.commissionEndDate = commissionEndDate;
    }

    public boolean isCommissionPayable() {
        return commissionPayable;
    }

    public void setCommissionPayable(boolean commissionPayable) {
        this.commissionPayable = commissionPayable;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public Date getContractCustomerEndDate() {
        return contractCustomerEndDate;
    }

    public void setContractCustomerEndDate(Date contractCustomerEndDate) {
        this.contractCustomerEndDate = contractCustomerEndDate;
    }

    public Date getContractCustomerStartDate() {
        return contractCustomerStartDate;
    }

    public void setContractCustomerStartDate(Date contractCustomerStartDate) {
        this.contractCustomerStartDate = contractCustomerStartDate;
    }

    public long getContractID() {
        return contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public ContractPurchaseOrder getContractPurchaseOrder() {
        return contractPurchaseOrder;
    }

    public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
        this.contractPurchaseOrder = contractPurchaseOrder;
    }

    public ContractPurchaseOrderLine getContractPurchaseOrderLine() {
        return contractPurchaseOrderLine;
    }

    public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine) {
        this.contractPurchaseOrderLine = contractPurchaseOrderLine;
    }

    public int getCostPriceInclCostReportPrice() {
        return costPriceInclCostReportPrice;
    }

    public void setCostPriceInclCostReportPrice(int costPriceInclCostReportPrice) {
        this.costPriceInclCostReportPrice = costPriceInclCostReportPrice;
    }

    public int getCostPriceInclRentPrice() {
        return costPriceInclRentPrice;
    }

    public void setCostPriceInclRentPrice(int costPriceInclRentPrice) {
        this.costPriceInclRentPrice = costPriceInclRentPrice;
    }

    public int getCostPriceInclWashSalesPrice() {
        return costPriceInclWashSalesPrice;
    }

    public void setCostPriceInclWashSalesPrice(int costPriceInclWashSalesPrice) {
        this.costPriceInclWashSalesPrice = costPriceInclWashSalesPrice;
    }

    public int getCostPriceInclWeightPrice() {
        return costPriceInclWeightPrice;
    }

    public void setCostPriceInclWeightPrice(int costPriceInclWeightPrice) {
        this.costPriceInclWeightPrice = costPriceInclWeightPrice;
    }

    public Map<Integer, GenericDiscount> getCurrDiscounts() {
        return currDiscounts;
    }

    public void setCurrDiscounts(Map<Integer, GenericDiscount> currDiscounts) {
        this.currDiscounts = currDiscounts;
    }

    public Map<Integer, GenericPrice> getCurrPrices() {
        // Returns the map itself, so puts made through it and through setCurrentPrice land in the
        // same map.
        return currPrices;
    }

    public void setCurrPrices(Map<Integer, GenericPrice> currPrices) {
        // Stores the caller's map by reference, so later setCurrentPrice calls write into it.
        // Setting null makes every lookup helper report no price again.
        this.currPrices = currPrices;
    }

    public int getCustomBundleSize() {
        return customBundleSize;
    }

    public void setCustomBundleSize(int customBundleSize) {
        this.customBundleSize = customBundleSize;
    }

    public String getCustomCode() {
        return customCode;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public Customer getCustomer() {
        // Non-null after the grid constructor, which creates a Customer holding only the ID. The
        // no-argument and ID-only constructors leave it null.
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CustomerBudgetDefinition getCustomerBudegetDef() {
        return customerBudegetDef;
    }

    public void setCustomerBudegetDef(CustomerBudgetDefinition customerBudegetDef) {
        this.customerBudegetDef = customerBudegetDef;
    }

    public CustomerCostSpecification getCustomerCostSpecification() {
        return customerCostSpecification;
    }

    public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification) {
        this.customerCostSpecification = customerCostSpecification;
    }

    /** The ID of the customer: of the customer object when it is set (as loaded), else the ID set alone. */
    public long getCustomerID() {
        // Example: after the grid constructor with customerID 42, calling setCustomerID(7) still
        // leaves this at 42, because the customer object wins.
        return customer != null ? customer.getID() : customerID;
    }

    public void setCustomerID(long customerID) {
        // Affects getCustomerID only while customer is null.
        this.customerID = customerID;
    }

    public boolean isCustomerRelated() {
        return customerRelated;
    }

    public void setCustomerRelated(boolean customerRelated) {
        this.customerRelated = customerRelated;
    }

    public DTONumber getDTOSalesEmployee2() {
        return dTOSalesEmployee2;
    }

    public void setDTOSalesEmployee2(DTONumber dTOSalesEmployee2) {
        this.dTOSalesEmployee2 = dTOSalesEmployee2;
    }

    public DTONumber getDTOSalesPerson() {
        return dTOSalesPerson;
    }

    public void setDTOSalesPerson(DTONumber dTOSalesPerson) {
        this.dTOSalesPerson = dTOSalesPerson;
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

    public int getDeeDeliveryFrequency() {
        return deeDeliveryFrequency;
    }

    public void setDeeDeliveryFrequency(int deeDeliveryFrequency) {
        this.deeDeliveryFrequency = deeDeliveryFrequency;
    }

    public StockRoom getDefaultStockroom() {
        return defaultStockroom;
    }

    public void setDefaultStockroom(StockRoom defaultStockroom) {
        this.defaultStockroom = defaultStockroom;
    }

    public Supplier getDefaultSupplier() {
        return defaultSupplier;
    }

    public void setDefaultSupplier(Supplier defaultSupplier) {
        this.defaultSupplier = defaultSupplier;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public boolean isDeliverReplaceQty() {
        return deliverReplaceQty;
    }

    public void setDeliverReplaceQty(boolean deliverReplaceQty) {
        this.deliverReplaceQty = deliverReplaceQty;
    }

    public LabelLayout getDeliveryLabelLayout() {
        return deliveryLabelLayout;
    }

    public void setDeliveryLabelLayout(LabelLayout deliveryLabelLayout) {
        this.deliveryLabelLayout = deliveryLabelLayout;
    }

    public long getEANNumber() {
        return eANNumber;
    }

    public void setEANNumber(long eANNumber) {
        this.eANNumber = eANNumber;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }

    public int getEndRentDateMethod() {
        return endRentDateMethod;
    }

    public void setEndRentDateMethod(int endRentDateMethod) {
        this.endRentDateMethod = endRentDateMethod;
    }

    public FinishingCode getFinishingCode() {
        return finishingCode;
    }

    public void setFinishingCode(FinishingCode finishingCode) {
        this.finishingCode = finishingCode;
    }

    public FinishingMethod getFinishingMethod() {
        // Null on every constructed line until set, because none of the constructors fills it.
        // getFinishingMethodID does not follow it.
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean getFinishingMethodActive() {
        return finishingMethodActive;
    }

    public void setFinishingMethodActive(boolean finishingMethodActive) {
        this.finishingMethodActive = finishingMethodActive;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public int getFixedQuantity() {
        return fixedQuantity;
    }

    public void setFixedQuantity(int fixedQuantity) {
        this.fixedQuantity = fixedQuantity;
    }

    public boolean isFixedStockRoom() {
        return fixedStockRoom;
    }

    public void setFixedStockRoom(boolean fixedStockRoom) {
        this.fixedStockRoom = fixedStockRoom;
    }

    public int getFreeOfChargeCircInv() {
        return freeOfChargeCircInv;
    }

    public void setFreeOfChargeCircInv(int freeOfChargeCircInv) {
        this.freeOfChargeCircInv = freeOfChargeCircInv;
    }

    public int getFreeQtyFrequency() {
        return freeQtyFrequency;
    }

    public void setFreeQtyFrequency(int freeQtyFrequency) {
        this.freeQtyFrequency = freeQtyFrequency;
    }

    public GainLostReason getGainReason() {
        return gainReason;
    }

    public void setGainReason(GainLostReason gainReason) {
        this.gainReason = gainReason;
    }

    public Competitor getGainedFrom() {
        return gainedFrom;
    }

    public void setGainedFrom(Competitor gainedFrom) {
        this.gainedFrom = gainedFrom;
    }

    public boolean getGdImportRelevant() {
        return gdImportRelevant;
    }

    public void setGdImportRelevant(boolean gdImportRelevant) {
        this.gdImportRelevant = gdImportRelevant;
    }

    public GeneralPriceList getGeneralPriceList() {
        return generalPriceList;
    }

    public void setGeneralPriceList(GeneralPriceList generalPriceList) {
        this.generalPriceList = generalPriceList;
    }

    public int getImageCare() {
        return imageCare;
    }

    public void setImageCare(int imageCare) {
        this.imageCare = imageCare;
    }

    public double getInternalCalcPercentageCog() {
        return internalCalcPercentageCog;
    }

    public void setInternalCalcPercentageCog(double internalCalcPercentageCog) {
        this.internalCalcPercentageCog = internalCalcPercentageCog;
    }

    public double getInternalCalcPercentageLog() {
        return internalCalcPercentageLog;
    }

    public void setInternalCalcPercentageLog(double internalCalcPercentageLog) {
        this.internalCalcPercentageLog = internalCalcPercentageLog;
    }

    public boolean isInvWashBasedOnSoil() {
        return invWashBasedOnSoil;
    }

    public void setInvWashBasedOnSoil(boolean invWashBasedOnSoil) {
        this.invWashBasedOnSoil = invWashBasedOnSoil;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public int getInventoryInCirc() {
        return inventoryInCirc;
    }

    public void setInventoryInCirc(int inventoryInCirc) {
        this.inventoryInCirc = inventoryInCirc;
    }

    public boolean isInvoiceFreqRelatedRentPrice() {
        return invoiceFreqRelatedRentPrice;
    }

    public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice) {
        this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
    }

    public boolean getInvoicePeriodClosed() {
        return invoicePeriodClosed;
    }

    public void setInvoicePeriodClosed(boolean invoicePeriodClosed) {
        this.invoicePeriodClosed = invoicePeriodClosed;
    }

    public GainLostReason getLostReason() {
        return lostReason;
    }

    public void setLostReason(GainLostReason lostReason) {
        this.lostReason = lostReason;
    }

    public Competitor getLostTo() {
        return lostTo;
    }

    public void setLostTo(Competitor lostTo) {
        this.lostTo = lostTo;
    }

    public int getMaxNumberOfRepairs() {
        return maxNumberOfRepairs;
    }

    public void setMaxNumberOfRepairs(int maxNumberOfRepairs) {
        this.maxNumberOfRepairs = maxNumberOfRepairs;
    }

    public int getMaxQtyToDeliver() {
        return maxQtyToDeliver;
    }

    public void setMaxQtyToDeliver(int maxQtyToDeliver) {
        this.maxQtyToDeliver = maxQtyToDeliver;
    }

    public int getMaxWashes() {
        return maxWashes;
    }

    public void setMaxWashes(int maxWashes) {
        this.maxWashes = maxWashes;
    }

    public int getMinFrequency() {
        return minFrequency;
    }

    public void setMinFrequency(int minFrequency) {
        this.minFrequency = minFrequency;
    }

    public int getMinQtyToDeliver() {
        return minQtyToDeliver;
    }

    public void setMinQtyToDeliver(int minQtyToDeliver) {
        this.minQtyToDeliver = minQtyToDeliver;
    }

    public boolean getMinResidualValueAmount() {
        return minResidualValueAmount;
    }

    public void setMinResidualValueAmount(boolean minResidualValueAmount) {
        this.minResidualValueAmount = minResidualValueAmount;
    }

    public int getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setMinimumQuantity(int minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    public double getMinimumTurnAround() {
        return minimumTurnAround;
    }

    public void setMinimumTurnAround(double minimumTurnAround) {
        this.minimumTurnAround = minimumTurnAround;
    }

    public double getMinimumTurnAroundValue() {
        return minimumTurnAroundValue;
    }

    public void setMinimumTurnAroundValue(double minimumTurnAroundValue) {
        this.minimumTurnAroundValue = minimumTurnAroundValue;
    }

    public long getNANNumber() {
        return nANNumber;
    }

    public void setNANNumber(long nANNumber) {
        this.nANNumber = nANNumber;
    }

    public int getNominalCircInv() {
        return nominalCircInv;
    }

    public void setNominalCircInv(int nominalCircInv) {
        this.nominalCircInv = nominalCircInv;
    }

    public boolean getNotChargeOutstandingLoans() {
        return notChargeOutstandingLoans;
    }

    public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans) {
        this.notChargeOutstandingLoans = notChargeOutstandingLoans;
    }

    public int getNumberWashesSpecialTreatment() {
        return numberWashesSpecialTreatment;
    }

    public void setNumberWashesSpecialTreatment(int numberWashesSpecialTreatment) {
        this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
    }

    public int getOnSiteInventory() {
        return onSiteInventory;
    }

    public void setOnSiteInventory(int onSiteInventory) {
        this.onSiteInventory = onSiteInventory;
    }

    public boolean isOnSiteInventoryCount() {
        return onSiteInventoryCount;
    }

    public void setOnSiteInventoryCount(boolean onSiteInventoryCount) {
        this.onSiteInventoryCount = onSiteInventoryCount;
    }

    public boolean isOrderViaWeb() {
        return orderViaWeb;
    }

    public void setOrderViaWeb(boolean orderViaWeb) {
        this.orderViaWeb = orderViaWeb;
    }

    public int getOutstandingLoan() {
        return outstandingLoan;
    }

    public void setOutstandingLoan(int outstandingLoan) {
        this.outstandingLoan = outstandingLoan;
    }

    public boolean getOverflowOnSiteInventory() {
        return overflowOnSiteInventory;
    }

    public void setOverflowOnSiteInventory(boolean overflowOnSiteInventory) {
        this.overflowOnSiteInventory = overflowOnSiteInventory;
    }

    public int getPercentageAfterDepreciation() {
        return percentageAfterDepreciation;
    }

    public void setPercentageAfterDepreciation(int percentageAfterDepreciation) {
        this.percentageAfterDepreciation = percentageAfterDepreciation;
    }

    public PLPCBM6 getPlpcBM6() {
        return plpcBM6;
    }

    public void setPlpcBM6(PLPCBM6 plpcBM6) {
        this.plpcBM6 = plpcBM6;
    }

    public PLPCExtraInfo getPlpcExtraInfo() {
        return plpcExtraInfo;
    }

    public void setPlpcExtraInfo(PLPCExtraInfo plpcExtraInfo) {
        this.plpcExtraInfo = plpcExtraInfo;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public int getPriceUsage() {
        return priceUsage;
    }

    public void setPriceUsage(int priceUsage) {
        this.priceUsage = priceUsage;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Product getProduct() {
        // Null until set by a caller, because the grid constructor fills no product. productID is
        // a separate number and does not track this object.
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public boolean getProductActive() {
        return productActive;
    }

    public void setProductActive(boolean productActive) {
        this.productActive = productActive;
    }

    public ProductConversion getProductConversion() {
        return productConversion;
    }

    public void setProductConversion(ProductConversion productConversion) {
        this.productConversion = productConversion;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public String getProductListPerDistrPoint() {
        return productListPerDistrPoint;
    }

    public void setProductListPerDistrPoint(String productListPerDistrPoint) {
        this.productListPerDistrPoint = productListPerDistrPoint;
    }

    public int getQtyFreeOfCharge() {
        return qtyFreeOfCharge;
    }

    public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
        this.qtyFreeOfCharge = qtyFreeOfCharge;
    }

    public String getRaggedItemAction() {
        return raggedItemAction;
    }

    public void setRaggedItemAction(String raggedItemAction) {
        this.raggedItemAction = raggedItemAction;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BusinessUnit getRentBusinessUnit() {
        return rentBusinessUnit;
    }

    public void setRentBusinessUnit(BusinessUnit rentBusinessUnit) {
        this.rentBusinessUnit = rentBusinessUnit;
    }

    public CustomerBudgetDefinition getRentCustBudgetDefinition() {
        return rentCustBudgetDefinition;
    }

    public void setRentCustBudgetDefinition(CustomerBudgetDefinition rentCustBudgetDefinition) {
        this.rentCustBudgetDefinition = rentCustBudgetDefinition;
    }

    public double getRentOnStockChargePercentage() {
        return rentOnStockChargePercentage;
    }

    public void setRentOnStockChargePercentage(double rentOnStockChargePercentage) {
        this.rentOnStockChargePercentage = rentOnStockChargePercentage;
    }

    public boolean isRentPriceFrequency() {
        return rentPriceFrequency;
    }

    public void setRentPriceFrequency(boolean rentPriceFrequency) {
        this.rentPriceFrequency = rentPriceFrequency;
    }

    public int getResetRvUponReissue() {
        return resetRvUponReissue;
    }

    public void setResetRvUponReissue(int resetRvUponReissue) {
        this.resetRvUponReissue = resetRvUponReissue;
    }

    public ResidualValueScheme getResidualValueScheme() {
        return residualValueScheme;
    }

    public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
        this.residualValueScheme = residualValueScheme;
    }

    public boolean isReturnStockAllowed() {
        return returnStockAllowed;
    }

    public void setReturnStockAllowed(boolean returnStockAllowed) {
        this.returnStockAllowed = returnStockAllowed;
    }

    public CustomerBudgetDefinition getSalesCustBudgetDefinition() {
        return salesCustBudgetDefinition;
    }

    public void setSalesCustBudgetDefinition(CustomerBudgetDefinition salesCustBudgetDefinition) {
        this.salesCustBudgetDefinition = salesCustBudgetDefinition;
    }

    public String getSalesEmployee2() {
        return salesEmployee2;
    }

    public void setSalesEmployee2(String salesEmployee2) {
        this.salesEmployee2 = salesEmployee2;
    }

    public String getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(String salesPerson) {
        this.salesPerson = salesPerson;
    }

    public SeasonType getSeasonType() {
        return seasonType;
    }

    public void setSeasonType(SeasonType seasonType) {
        this.seasonType = seasonType;
    }

    public int getSeasonalRent() {
        return seasonalRent;
    }

    public void setSeasonalRent(int seasonalRent) {
        this.seasonalRent = seasonalRent;
    }

    public int getSelfPayment() {
        return selfPayment;
    }

    public void setSelfPayment(int selfPayment) {
        this.selfPayment = selfPayment;
    }

    public int getServiceQty() {
        return serviceQty;
    }

    public void setServiceQty(int serviceQty) {
        this.serviceQty = serviceQty;
    }

    public boolean isShowFOCRentOnInvoice() {
        return showFOCRentOnInvoice;
    }

    public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice) {
        this.showFOCRentOnInvoice = showFOCRentOnInvoice;
    }

    public SizeDefinition getSizeDefinition() {
        // Null until set, like product. sizeDefinitionID is held apart and not derived from it.
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public int getSoilCountMethod() {
        return soilCountMethod;
    }

    public void setSoilCountMethod(int soilCountMethod) {
        this.soilCountMethod = soilCountMethod;
    }

    public double getSoilWeight() {
        return soilWeight;
    }

    public void setSoilWeight(double soilWeight) {
        this.soilWeight = soilWeight;
    }

    public Integer getSpecificFillPercentage() {
        // Can return null when no specific fill percentage was set, so callers that need an int
        // must check for null first.
        return specificFillPercentage;
    }

    public void setSpecificFillPercentage(Integer specificFillPercentage) {
        this.specificFillPercentage = specificFillPercentage;
    }

    public int getSpecificPutUpType() {
        return specificPutUpType;
    }

    public void setSpecificPutUpType(int specificPutUpType) {
        this.specificPutUpType = specificPutUpType;
    }

    public WeighingCategory getSpecificWeighingCategory() {
        return specificWeighingCategory;
    }

    public void setSpecificWeighingCategory(WeighingCategory specificWeighingCategory) {
        this.specificWeighingCategory = specificWeighingCategory;
    }

    public int getSrcChargeRent() {
        return srcChargeRent;
    }

    public void setSrcChargeRent(int srcChargeRent) {
        this.srcChargeRent = srcChargeRent;
    }

    public int getSrcFrequency() {
        return srcFrequency;
    }

    public void setSrcFrequency(int srcFrequency) {
        this.srcFrequency = srcFrequency;
    }

    public int getSrcMethod() {
        return srcMethod;
    }

    public void setSrcMethod(int srcMethod) {
        this.srcMethod = srcMethod;
    }

    public float getSrcPercentageBilledQty() {
        return srcPercentageBilledQty;
    }

    public void setSrcPercentageBilledQty(float srcPercentageBilledQty) {
        this.srcPercentageBilledQty = srcPercentageBilledQty;
    }

    public float getSrcPercentageDeliveredQty() {
        return srcPercentageDeliveredQty;
    }

    public void setSrcPercentageDeliveredQty(float srcPercentageDeliveredQty) {
        this.srcPercentageDeliveredQty = srcPercentageDeliveredQty;
    }

    public float getSrcPercentageInventory() {
        return srcPercentageInventory;
    }

    public void setSrcPercentageInventory(float srcPercentageInventory) {
        this.srcPercentageInventory = srcPercentageInventory;
    }

    public float getSrcPercentageSoilCount() {
        return srcPercentageSoilCount;
    }

    public void setSrcPercentageSoilCount(float srcPercentageSoilCount) {
        this.srcPercentageSoilCount = srcPercentageSoilCount;
    }

    public boolean isStraightEvenExchange() {
        return straightEvenExchange;
    }

    public void setStraightEvenExchange(boolean straightEvenExchange) {
        this.straightEvenExchange = straightEvenExchange;
    }

    public int getTotalInCirculation() {
        return totalInCirculation;
    }

    public void setTotalInCirculation(int totalInCirculation) {
        this.totalInCirculation = totalInCirculation;
    }

    public int getTotalInCirculationCharged() {
        return totalInCirculationCharged;
    }

    public void setTotalInCirculationCharged(int totalInCirculationCharged) {
        this.totalInCirculationCharged = totalInCirculationCharged;
    }

    public TreatmentCheckScheme getTreatmentCheckScheme() {
        return treatmentCheckScheme;
    }

    public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
        this.treatmentCheckScheme = treatmentCheckScheme;
    }

    public WashingProcess getWashProcess() {
        return washProcess;
    }

    public void setWashProcess(WashingProcess washProcess) {
        this.washProcess = washProcess;
    }

    public double getWeeklyCharge() {
        return weeklyCharge;
    }

    public void setWeeklyCharge(double weeklyCharge) {
        this.weeklyCharge = weeklyCharge;
    }

    /** All prices of the line per price type (1 wash, 2 rent, 3 replacement, 4 sales ...). */
    private final Map<Integer, List<GenericPrice>> allPrices = new HashMap<>();

    /** The current price of the price type, null when there is none. */
    public GenericPrice getCurrentPrice(int priceType) {
        // A missing map and a missing key both give null. For example, with only type 1 put,
        // getCurrentPrice(2) returns null.
        return currPrices == null ? null : currPrices.get(priceType);
    }

    public void setCurrentPrice(int priceType, GenericPrice price) {
        // Creates the map on first use, so a line that was built without prices can take them one
        // type at a time. A later setCurrPrices replaces everything put here.
        if (currPrices == null) {
            currPrices = new HashMap<>();
        }
        // Replaces any earlier price of the same type. HashMap accepts a null value, and a null
        // price stored this way reads back as no price.
        currPrices.put(priceType, price);
    }

    /** The amount of the current price of the price type, 0 when there is none. */
    public double getCurrentPriceValue(int priceType) {
        GenericPrice price = getCurrentPrice(priceType);
        // A zero price and no price both give 0, so callers cannot tell them apart. For example, a
        // type 2 price of 12.5 gives 12.5, and an empty map gives 0.
        return price == null ? 0 : price.getPrice();
    }

    /** The percentage of the current discount of the price type, 0 when there is none. */
    public double getCurrentDiscountValue(int priceType) {
        // Falls back to 0 both when no discount map was set and when the type has no entry. For
        // example, with only a type 1 discount present, type 2 gives 0.
        GenericDiscount discount = currDiscounts == null ? null : currDiscounts.get(priceType);
        return discount == null ? 0 : discount.getPercentage();
    }

    public List<GenericPrice> getAllPrices(int priceType) {
        // Null for a type that was never set. The map itself is final and created with the object,
        // so only the lists inside it can be missing.
        return allPrices.get(priceType);
    }

    public void setAllPrices(int priceType, List<GenericPrice> prices) {
        // Stores the list by reference and replaces any earlier list of the type.
        allPrices.put(priceType, prices);
    }

    /** The sales prices of the line (price type 4). */
    public List<GenericPrice> getAllSalesPrices() {
        // Uses the same key 4 as getAllPrices and setAllPrices, so setAllPrices(4, list) and
        // setAllSalesPrices(list) write the same entry.
        return allPrices.get(4);
    }

    public void setAllSalesPrices(List<GenericPrice> prices) {
        allPrices.put(4, prices);
    }

    /** True when the line is active on the date: started on or before it and not yet ended. */
    public boolean isActive(java.util.Date date) {
        // The start date is inclusive and the end date exclusive. With dateActive on day 10 and
        // dateInactive on day 20, day 10 and day 19 give true and day 20 gives false. A null
        // dateInactive means no end; a null date or null dateActive gives false. The values
        // compare as instants, so a time later in the end day also gives false. productActive and
        // finishingMethodActive are not consulted.
        return date != null && dateActive != null && !dateActive.after(date) && (dateInactive == null || dateInactive.after(date));
    }

    /** The customer of the line, filled when lists show it. */
    private obvatia.dto.customer.DTOCustomer dtoCustomer;

    public obvatia.dto.customer.DTOCustomer getDTOCustomer() {
        return dtoCustomer;
    }

    public void setDTOCustomer(obvatia.dto.customer.DTOCustomer dtoCustomer) {
        this.dtoCustomer = dtoCustomer;
    }

    /** The code and description objects that the product line tables show (loaded with the line for them). */
    private DTOProduct dtoProduct;

    public DTOProduct getDTOProduct() {
        return dtoProduct;
    }

    public void setDTOProduct(DTOProduct dtoProduct) {
        this.dtoProduct = dtoProduct;
    }

    private DTOCodeDesc dtoSizeDefinition;

    public DTOCodeDesc getDTOSizeDefinition() {
        return dtoSizeDefinition;
    }

    public void setDTOSizeDefinition(DTOCodeDesc dtoSizeDefinition) {
        this.dtoSizeDefinition = dtoSizeDefinition;
    }

    private DTOFinishingMethodCodeDesc dtoFinMethod;

    public DTOFinishingMethodCodeDesc getDTOFinMethod() {
        return dtoFinMethod;
    }

    public void setDTOFinMethod(DTOFinishingMethodCodeDesc dtoFinMethod) {
        this.dtoFinMethod = dtoFinMethod;
    }

    private DTOCodeDesc dtoResidualValueScheme;

    public void setDTOResidualValueScheme(DTOCodeDesc dtoResidualValueScheme) {
        this.dtoResidualValueScheme = dtoResidualValueScheme;
    }

    private DTOCodeDesc dtoEmblemTemplate;

    public void setDTOEmblemTemplate(DTOCodeDesc dtoEmblemTemplate) {
        this.dtoEmblemTemplate = dtoEmblemTemplate;
    }

    /** The price type of the line's rent (2); the flag (rent of a wearer inventory) leaves it unchanged. */
    public int getRentType(boolean fromWearerInventory) {
        return 2;
    }

    public boolean shouldInvoice(int invoiceLineType, int invoiceLineSubType) {
        // Passes false for all three extra conditions, so through this overload a line is invoiced
        // only when it has a positive current price of the mapped type.
        return shouldInvoice(invoiceLineType, invoiceLineSubType, false, false, false);
    }

    /**
     * True when the line is invoiced for the invoice line type (1 rent, 2 wash, 5 sales): it has a current price of the
     * matching price type (2, 1, 4); a wash line also when it charges under use, washes of the customer's own goods (COG
     * enabled) or changes per week (when that is charged).
     */
    public boolean shouldInvoice(int invoiceLineType, int invoiceLineSubType, boolean hasUnderUse, boolean cogEnabled, boolean chargeWashChangesWeek) {
        // Maps the invoice line type to a price type: 1 gives 2 (rent), 2 gives 1 (wash) and 5
        // gives 4 (sales). Any other type, e.g. 3, gives -1 and returns false just below.
        int priceType = invoiceLineType == 1 ? 2 : invoiceLineType == 2 ? 1 : invoiceLineType == 5 ? 4 : -1;
        if (priceType < 0) {
            return false;
        }
        // The test is strictly positive: a zero or negative current price, or no price at all,
        // falls through to the wash-only conditions.
        if (getCurrentPriceValue(priceType) > 0) {
            return true;
        }
        // Only wash lines (type 2) can be invoiced without a price. For example, type 2 with no
        // wash price, hasUnderUse true and chargeOverUse set gives true, while the same flags with
        // type 1 give false.
        return invoiceLineType == 2 && ((hasUnderUse && isChargeOverUse()) || (cogEnabled && getChargeWashesOnlyForCOG() > 0)
                || (chargeWashChangesWeek && isChangesPerWeek()));
    }

	/**
	 * Reads rentPricePerFrequency, the field the grid constructor fills. isRentPriceFrequency
	 * further up reads the separate rentPriceFrequency field.
	 */
	public boolean isRentPricePerFrequency() {
		return rentPricePerFrequency;
	}

	public void setRentPricePerFrequency(boolean rentPricePerFrequency) {
		this.rentPricePerFrequency = rentPricePerFrequency;
	}

	public boolean isChargeStockroomInventory() {
		return chargeStockroomInventory;
	}

	public void setChargeStockroomInventory(boolean chargeStockroomInventory) {
		this.chargeStockroomInventory = chargeStockroomInventory;
	}

	public int getSrcQuantity() {
		return srcQuantity;
	}

	public void setSrcQuantity(int srcQuantity) {
		this.srcQuantity = srcQuantity;
	}

	public boolean isDepositStockAllowed() {
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed) {
		this.depositStockAllowed = depositStockAllowed;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	/**
	 * A double like the other deposit and stock percentages, unlike the float src percentages.
	 */
	public double getDepositStockChargePercentage() {
		return depositStockChargePercentage;
	}

	public void setDepositStockChargePercentage(double depositStockChargePercentage) {
		this.depositStockChargePercentage = depositStockChargePercentage;
	}

	public boolean isAllowToReplace() {
		return allowToReplace;
	}

	public void setAllowToReplace(boolean allowToReplace) {
		this.allowToReplace = allowToReplace;
	}

	public int getWearerGarmentsBudgetValue() {
		return wearerGarmentsBudgetValue;
	}

	public void setWearerGarmentsBudgetValue(int wearerGarmentsBudgetValue) {
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
	}

	/**
	 * A free-text string that the grid constructor fills. uniqueLocation is a separate flag, and
	 * nothing here checks it against this value.
	 */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isChargeResValueNewOnly() {
		return chargeResValueNewOnly;
	}

	public void setChargeResValueNewOnly(boolean chargeResValueNewOnly) {
		this.chargeResValueNewOnly = chargeResValueNewOnly;
	}

	public boolean isUniqueLocation() {
		return uniqueLocation;
	}

	public void setUniqueLocation(boolean uniqueLocation) {
		this.uniqueLocation = uniqueLocation;
	}

	public boolean isAutoReplacementDifference() {
		return autoReplacementDifference;
	}

	public void setAutoReplacementDifference(boolean autoReplacementDifference) {
		this.autoReplacementDifference = autoReplacementDifference;
	}
}
