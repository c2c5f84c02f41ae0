/*
 * A persistent object holding a Competitor and a GainLostReason, both null until set;
 * ContractCustomer refers to it through its contractCustomerGainLoss field.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GainLostReason;

public class ContractCustomerGainLoss extends PersistentObject {

    private Competitor lostCompetitor;
    private GainLostReason lostReason;

    public ContractCustomerGainLoss() {
    }
    public ContractCustomerGainLoss(long id) {
        super(id);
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
}
