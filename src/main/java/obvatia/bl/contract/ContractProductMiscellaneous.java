/*
 * Holds the miscellaneous details of a contract product. These are a contract purchase order and
 * one of its lines, a custom code and description, eanNumber and nanNumber, the competitor and
 * reason for a gain and for a loss, a remark, two sales employee strings and a commission flag.
 * Fields are only stored and read through accessors, none is derived or validated, and references
 * and strings stay null until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GainLostReason;

public class ContractProductMiscellaneous extends PersistentObject {

    private boolean commissionPayable;
    private ContractPurchaseOrder contractPurchaseOrder;
    /**
     * Held separately from contractPurchaseOrder, so the line set here is not checked to belong to
     * that order, and either can be null while the other is set.
     */
    private ContractPurchaseOrderLine contractPurchaseOrderLine;
    private String customCode;
    private String customDescription;
    /**
     * Kept in a long, so leading zeros are lost and 0 stands for both a zero value and an unset
     * one; a long holds up to 19 digits.
     */
    private long eanNumber;
    /**
     * The gain and lost pairs share the Competitor and GainLostReason types, so one instance can
     * be stored in both fields; each pair is set separately.
     */
    private Competitor gainCompetitor;
    private GainLostReason gainReason;
    private Competitor lostCompetitor;
    private GainLostReason lostReason;
    private long nanNumber;
    private String remark;
    private String salesEmployee;
    private String salesEmployee2;

    public ContractProductMiscellaneous() {
    }
    public ContractProductMiscellaneous(long id) {
        super(id);
    }

    public boolean getCommissionPayable() {
        return commissionPayable;
    }

    public void setCommissionPayable(boolean commissionPayable) {
        this.commissionPayable = commissionPayable;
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

    public long getEanNumber() {
        return eanNumber;
    }

    public void setEanNumber(long eanNumber) {
        this.eanNumber = eanNumber;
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

    public long getNanNumber() {
        return nanNumber;
    }

    public void setNanNumber(long nanNumber) {
        this.nanNumber = nanNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSalesEmployee() {
        return salesEmployee;
    }

    public void setSalesEmployee(String salesEmployee) {
        this.salesEmployee = salesEmployee;
    }

    public String getSalesEmployee2() {
        return salesEmployee2;
    }

    public void setSalesEmployee2(String salesEmployee2) {
        this.salesEmployee2 = salesEmployee2;
    }
}
