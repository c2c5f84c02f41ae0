/*
 * Collects the billing rules of a contract product: billing method and inventory billing type,
 * minimum quantity, frequency and turnaround, loss and rent charging for pool items, wash
 * charging, depreciation percentage, price usage and several boolean switches. The class only
 * stores these values, and each getter returns the last value set. No field is derived from
 * another or checked against the others. Numeric codes default to zero and booleans to false on a
 * new instance.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractProductBilling extends PersistentObject {

    private int billingMethod;
    private boolean changesPerWeek;
    private boolean chargeLossForPool;
    /**
     * A day count stored as any int; zero is the default, and the class cannot tell a zero that
     * was set from one that never was.
     */
    private int chargeLossUniquePoolDays;
    private boolean chargeOverUse;
    private int chargeRentNoReturnPoolAfterWks;
    /**
     * Unlike the neighbouring numeric settings this is a String, so it is null on a new instance
     * and should be compared by content with equals rather than ==.
     */
    private String chargeRentNotReturned;
    /**
     * Holds an int rather than a boolean, so any int value is stored, and zero is what a new
     * instance reports.
     */
    private int chargeWashesOnlyForCOG;
    private int chargeWashesPack;
    /**
     * Independent of inventoryBillingType: setting one leaves the other unchanged.
     */
    private boolean invWashBasedOnSoilCount;
    private int inventoryBillingType;
    private boolean invoiceFreqRelatedRentPrice;
    private int minimumFrequency;
    private int minimumQuantity;
    /**
     * The only double in the class, so it keeps fractional values such as 1.5 exactly as passed; a
     * negative value is also accepted.
     */
    private double minimumTurnAround;
    /**
     * A whole-number int, so a fractional percentage such as 12.5 cannot be held, and the caller
     * must round before calling setPercentageAfterDepreciation.
     */
    private int percentageAfterDepreciation;
    private int priceUsage;
    private boolean rentPricePerFrequency;
    private boolean returnStockAllowed;

    public ContractProductBilling() {
    }
    public ContractProductBilling(long id) {
        super(id);
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public boolean getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(boolean changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public boolean getChargeLossForPool() {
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

    public boolean getChargeOverUse() {
        return chargeOverUse;
    }

    public void setChargeOverUse(boolean chargeOverUse) {
        this.chargeOverUse = chargeOverUse;
    }

    public int getChargeRentNoReturnPoolAfterWks() {
        return chargeRentNoReturnPoolAfterWks;
    }

    public void setChargeRentNoReturnPoolAfterWks(int chargeRentNoReturnPoolAfterWks) {
        this.chargeRentNoReturnPoolAfterWks = chargeRentNoReturnPoolAfterWks;
    }

    public String getChargeRentNotReturned() {
        return chargeRentNotReturned;
    }

    public void setChargeRentNotReturned(String chargeRentNotReturned) {
        this.chargeRentNotReturned = chargeRentNotReturned;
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

    public boolean getInvWashBasedOnSoilCount() {
        return invWashBasedOnSoilCount;
    }

    public void setInvWashBasedOnSoilCount(boolean invWashBasedOnSoilCount) {
        this.invWashBasedOnSoilCount = invWashBasedOnSoilCount;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public boolean getInvoiceFreqRelatedRentPrice() {
        return invoiceFreqRelatedRentPrice;
    }

    public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice) {
        this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
    }

    public int getMinimumFrequency() {
        return minimumFrequency;
    }

    public void setMinimumFrequency(int minimumFrequency) {
        this.minimumFrequency = minimumFrequency;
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

    public int getPercentageAfterDepreciation() {
        return percentageAfterDepreciation;
    }

    public void setPercentageAfterDepreciation(int percentageAfterDepreciation) {
        this.percentageAfterDepreciation = percentageAfterDepreciation;
    }

    public int getPriceUsage() {
        return priceUsage;
    }

    public void setPriceUsage(int priceUsage) {
        this.priceUsage = priceUsage;
    }

    public boolean getRentPricePerFrequency() {
        return rentPricePerFrequency;
    }

    public void setRentPricePerFrequency(boolean rentPricePerFrequency) {
        this.rentPricePerFrequency = rentPricePerFrequency;
    }

    public boolean getReturnStockAllowed() {
        return returnStockAllowed;
    }

    public void setReturnStockAllowed(boolean returnStockAllowed) {
        this.returnStockAllowed = returnStockAllowed;
    }
}
