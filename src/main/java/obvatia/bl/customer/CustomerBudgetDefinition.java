/*
 * Describes a customer budget by code and description, a start and end date, a flag for use in
 * invoicing and a single string for the invoice budgets; the accessors only read and write.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerBudgetDefinition extends PersistentObject {

    /**
     * Held as one String, not a collection; this class never parses or splits it.
     */
    private String allCustomerInvoiceBudgets;
    private String code;
    private String description;
    /**
     * startDate and endDate are stored independently; nothing checks that the start comes first or
     * that either is set.
     */
    private Date endDate;
    private Date startDate;
    private boolean usedForInvoicing;

    public CustomerBudgetDefinition() {
    }
    public CustomerBudgetDefinition(long id) {
        super(id);
    }

    public String getAllCustomerInvoiceBudgets() {
        return allCustomerInvoiceBudgets;
    }

    public void setAllCustomerInvoiceBudgets(String allCustomerInvoiceBudgets) {
        this.allCustomerInvoiceBudgets = allCustomerInvoiceBudgets;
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

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Named get rather than is, unlike the boolean getters of the other beans here, so callers
     * must use this name.
     */
    public boolean getUsedForInvoicing() {
        return usedForInvoicing;
    }

    public void setUsedForInvoicing(boolean usedForInvoicing) {
        this.usedForInvoicing = usedForInvoicing;
    }
}
