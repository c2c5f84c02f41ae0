package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.Product;

public class ContractProductAddBilling extends PersistentObject {

    private String chargeWashInactiveSeason;
    private Contract contract;
    private int deliverReplacementQty;
    private Product product;
    private String resetRVUponReissue;
    private ResidualValueScheme residualValueScheme;
    private SeasonType seasonType;
    private String seasonalRent;
    private String showFOCRentOnInvoice;
    private String srcChargeRent;
    private int srcFrequency;
    private String srcMethod;
    private int srcPercentageBilledQty;
    private String srcPercentageInventory;
    private int srcPercentageSoilCount;

    public ContractProductAddBilling() {
    }
    public ContractProductAddBilling(long id) {
        super(id);
    }

    public String getChargeWashInactiveSeason() {
        return chargeWashInactiveSeason;
    }

    public void setChargeWashInactiveSeason(String chargeWashInactiveSeason) {
        this.chargeWashInactiveSeason = chargeWashInactiveSeason;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public int getDeliverReplacementQty() {
        return deliverReplacementQty;
    }

    public void setDeliverReplacementQty(int deliverReplacementQty) {
        this.deliverReplacementQty = deliverReplacementQty;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getResetRVUponReissue() {
        return resetRVUponReissue;
    }

    public void setResetRVUponReissue(String resetRVUponReissue) {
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

    public String getSeasonalRent() {
        return seasonalRent;
    }

    public void setSeasonalRent(String seasonalRent) {
        this.seasonalRent = seasonalRent;
    }

    public String getShowFOCRentOnInvoice() {
        return showFOCRentOnInvoice;
    }

    public void setShowFOCRentOnInvoice(String showFOCRentOnInvoice) {
        this.showFOCRentOnInvoice = showFOCRentOnInvoice;
    }

    public String getSrcChargeRent() {
        return srcChargeRent;
    }

    public void setSrcChargeRent(String srcChargeRent) {
        this.srcChargeRent = srcChargeRent;
    }

    public int getSrcFrequency() {
        return srcFrequency;
    }

    public void setSrcFrequency(int srcFrequency) {
        this.srcFrequency = srcFrequency;
    }

    public String getSrcMethod() {
        return srcMethod;
    }

    public void setSrcMethod(String srcMethod) {
        this.srcMethod = srcMethod;
    }

    public int getSrcPercentageBilledQty() {
        return srcPercentageBilledQty;
    }

    public void setSrcPercentageBilledQty(int srcPercentageBilledQty) {
        this.srcPercentageBilledQty = srcPercentageBilledQty;
    }

    public String getSrcPercentageInventory() {
        return srcPercentageInventory;
    }

    public void setSrcPercentageInventory(String srcPercentageInventory) {
        this.srcPercentageInventory = srcPercentageInventory;
    }

    public int getSrcPercentageSoilCount() {
        return srcPercentageSoilCount;
    }

    public void setSrcPercentageSoilCount(int srcPercentageSoilCount) {
        this.srcPercentageSoilCount = srcPercentageSoilCount;
    }
}
