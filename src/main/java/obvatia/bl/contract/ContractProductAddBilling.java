/*
 * Carries the additional billing settings of a contract product on a contract. These are seasonal
 * rent and season type, wash charging in the inactive season, residual value scheme and
 * resetRVUponReissue, replacement quantity delivery, showFOCRentOnInvoice, and a group of src
 * settings: charge rent, frequency, method and three float percentages. It can also hold a
 * ContractProductWIC. Every field is a plain value or reference behind a getter and setter, with
 * no validation and no derived state.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.Product;

public class ContractProductAddBilling extends PersistentObject {

    /**
     * Booleans in this class default to false, so a freshly constructed instance has every switch
     * off until its setter runs.
     */
    private boolean chargeWashInactiveSeason;
    private Contract contract;
    private boolean deliverReplacementQty;
    private Product product;
    /**
     * Held as an int rather than a boolean, so any int is accepted and stored unchanged; zero is
     * the value before the setter runs.
     */
    private int resetRVUponReissue;
    private ResidualValueScheme residualValueScheme;
    private SeasonType seasonType;
    /**
     * Also an int code starting at zero, and it is stored apart from seasonType, so setting one
     * never updates the other.
     */
    private int seasonalRent;
    private boolean showFOCRentOnInvoice;
    private int srcChargeRent;
    private int srcFrequency;
    private int srcMethod;
    /**
     * The three src percentages are floats kept exactly as given, with no range check, so a value
     * such as 150 or -5 is stored unchanged.
     */
    private float srcPercentageBilledQty;
    private float srcPercentageInventory;
    private float srcPercentageSoilCount;

    public ContractProductAddBilling() {
    }
    public ContractProductAddBilling(long id) {
        super(id);
    }

    public boolean getChargeWashInactiveSeason() {
        return chargeWashInactiveSeason;
    }

    public void setChargeWashInactiveSeason(boolean chargeWashInactiveSeason) {
        this.chargeWashInactiveSeason = chargeWashInactiveSeason;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public boolean getDeliverReplacementQty() {
        return deliverReplacementQty;
    }

    public void setDeliverReplacementQty(boolean deliverReplacementQty) {
        this.deliverReplacementQty = deliverReplacementQty;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getResetRVUponReissue() {
        return resetRVUponReissue;
    }

    public void setResetRVUponReissue(int resetRVUponReissue) {
        this.resetRVUponReissue = resetRVUponReissue;
    }

    public ResidualValueScheme getResidualValueScheme() {
        return residualValueScheme;
    }

    public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
        this.residualValueScheme = residualValueScheme;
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

    public boolean getShowFOCRentOnInvoice() {
        return showFOCRentOnInvoice;
    }

    public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice) {
        this.showFOCRentOnInvoice = showFOCRentOnInvoice;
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

    /** The wearer inventory control of the contract product (module WEARERINVENTORYCONTROL). */
    private ContractProductWIC contractProductWIC;

    /**
     * Returns null until setContractProductWIC is called, since the field has no initializer and
     * neither constructor sets it.
     */
    public ContractProductWIC getContractProductWIC() {
        return contractProductWIC;
    }

    public void setContractProductWIC(ContractProductWIC contractProductWIC) {
        this.contractProductWIC = contractProductWIC;
    }
}
