/*
 * Holds one contract amendment as a plain persistent object. It keeps a link to its contract, the
 * date it takes effect and a free-text description, each set and read through accessors without
 * checks.
 */
package obvatia.bl.contract;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/** An amendment of a contract, from its date on. */
public class ContractAmendment extends PersistentObject {

    private Contract contract;
    /**
     * A java.sql.Date, so it carries a day with no time of day; it is null until set.
     */
    private Date amendmentDate;
    private String description;

    public ContractAmendment() {
    }

    public ContractAmendment(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public Date getAmendmentDate() {
        return amendmentDate;
    }

    public void setAmendmentDate(Date amendmentDate) {
        this.amendmentDate = amendmentDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
