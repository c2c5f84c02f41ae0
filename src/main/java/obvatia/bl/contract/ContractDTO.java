/*
 * Carries only a contract's code, description and start date, plus the ID given to its
 * constructor, through plain accessors.
 */
package obvatia.bl.contract;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/** The minimal data of a contract: its code, description and start date. */
public class ContractDTO extends PersistentObject {

    /**
     * Fixes the serialized form's version; Java rejects a stream whose version differs, so keep it
     * while fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    /**
     * A java.sql.Date, so it carries a day with no time of day.
     */
    private Date startDate;

    public ContractDTO() {
    }

    public ContractDTO(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
