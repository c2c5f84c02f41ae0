/*
 * Holds the order and delivery settings of a contract product. Boolean switches cover automatic
 * replacement after lifetime, automatic sales, clean count, unique coding, customer relation,
 * onsite inventory count, web ordering and straight even exchange. Int codes cover return to
 * stock, delayed even exchange, deeDeliveryFrequency and the soil count method, and one String
 * holds the ragged item action. Each value is stored and returned as given, with no cross-field
 * checks.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractProductOrderDelivery extends PersistentObject {

    /**
     * An int rather than a boolean, so it can hold more than two states; zero on a new instance.
     */
    private int allowReturnToStock;
    private boolean autoReplAfterLifeTime;
    private boolean automaticSales;
    private boolean cleanCount;
    private boolean codeUniquely;
    private boolean customerRelated;
    private int deeDeliveryFrequency;
    /**
     * An int, while straightEvenExchange is a boolean; the two exchange settings are set
     * separately, and nothing stops both from being active at once.
     */
    private int delayedEvenExchange;
    private boolean onsiteInventoryCount;
    private boolean orderViaWeb;
    /**
     * The only String in the class, null until set, so callers comparing it must allow for null
     * and use equals.
     */
    private String raggedItemAction;
    /**
     * A numeric code kept unchanged and not linked here to cleanCount or onsiteInventoryCount.
     */
    private int soilCountMethod;
    private boolean straightEvenExchange;

    public ContractProductOrderDelivery() {
    }
    public ContractProductOrderDelivery(long id) {
        super(id);
    }

    public int getAllowReturnToStock() {
        return allowReturnToStock;
    }

    public void setAllowReturnToStock(int allowReturnToStock) {
        this.allowReturnToStock = allowReturnToStock;
    }

    public boolean getAutoReplAfterLifeTime() {
        return autoReplAfterLifeTime;
    }

    public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime) {
        this.autoReplAfterLifeTime = autoReplAfterLifeTime;
    }

    public boolean getAutomaticSales() {
        return automaticSales;
    }

    public void setAutomaticSales(boolean automaticSales) {
        this.automaticSales = automaticSales;
    }

    public boolean getCleanCount() {
        return cleanCount;
    }

    public void setCleanCount(boolean cleanCount) {
        this.cleanCount = cleanCount;
    }

    public boolean getCodeUniquely() {
        return codeUniquely;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public boolean getCustomerRelated() {
        return customerRelated;
    }

    public void setCustomerRelated(boolean customerRelated) {
        this.customerRelated = customerRelated;
    }

    public int getDeeDeliveryFrequency() {
        return deeDeliveryFrequency;
    }

    public void setDeeDeliveryFrequency(int deeDeliveryFrequency) {
        this.deeDeliveryFrequency = deeDeliveryFrequency;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public boolean getOnsiteInventoryCount() {
        return onsiteInventoryCount;
    }

    public void setOnsiteInventoryCount(boolean onsiteInventoryCount) {
        this.onsiteInventoryCount = onsiteInventoryCount;
    }

    public boolean getOrderViaWeb() {
        return orderViaWeb;
    }

    public void setOrderViaWeb(boolean orderViaWeb) {
        this.orderViaWeb = orderViaWeb;
    }

    public String getRaggedItemAction() {
        return raggedItemAction;
    }

    public void setRaggedItemAction(String raggedItemAction) {
        this.raggedItemAction = raggedItemAction;
    }

    public int getSoilCountMethod() {
        return soilCountMethod;
    }

    public void setSoilCountMethod(int soilCountMethod) {
        this.soilCountMethod = soilCountMethod;
    }

    public boolean getStraightEvenExchange() {
        return straightEvenExchange;
    }

    public void setStraightEvenExchange(boolean straightEvenExchange) {
        this.straightEvenExchange = straightEvenExchange;
    }
}
