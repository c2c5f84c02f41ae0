/*
 * Holds one product line of a budget for display. It carries the product, size and finishing
 * method as code and description pairs, the budget definition and unit the same way, the budget's
 * start and end dates, and the line's own active and inactive dates. Every field is a plain value
 * with its own accessor, so the class adds no logic. Its identity comes from PersistentObject
 * through the id constructor.
 */
package obvatia.dto.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class DTOBudgetProductsPerConsPoint extends PersistentObject {

    /**
     * budgetUsage is a plain int with no range check, so negative values or values beyond any
     * limit are stored as given. An unset object reads 0, which cannot be told apart from a real
     * 0.
     */
    private int budgetUsage;
    private String customerBudgetDefinitionCode;
    private String customerBudgetDefinitionDesc;
    /**
     * The budget's end and start dates are java.sql.Date values and stay null until set. No check
     * keeps the start before the end.
     */
    private Date customerBudgetEndDate;
    private Date customerBudgetStartDate;
    /**
     * A raw int code with no constants or checks here; it is 0 until set.
     */
    private int customerBudgetType;
    private String customerBudgetUnitCode;
    private String customerBudgetUnitDesc;
    private String finishingMethodCode;
    private String finishingMethodDesc;
    /**
     * Defaults to false, so a line reads as not in budget until setInBudget(true) is called. The
     * flag is stored, not computed from the dates or the usage.
     */
    private boolean inBudget;
    /**
     * plpcDateActive and plpcDateInactive belong to the line and are separate from the budget's
     * start and end dates above. Either may stay null.
     */
    private Date plpcDateActive;
    private Date plpcDateInactive;
    /**
     * Product, size and finishing method each come only as a code and a description; this class
     * holds none of their IDs.
     */
    private String productCode;
    private String productDesc;
    private String sizeCode;
    private String sizeDesc;

    /**
     * Leaves every field at its default: 0, false or null.
     */
    public DTOBudgetProductsPerConsPoint() {
    }
    /**
     * Passes the ID to PersistentObject; all other fields still start at 0, false or null.
     */
    public DTOBudgetProductsPerConsPoint(long id) {
        super(id);
    }

    public int getBudgetUsage() {
        return budgetUsage;
    }

    public void setBudgetUsage(int budgetUsage) {
        this.budgetUsage = budgetUsage;
    }

    public String getCustomerBudgetDefinitionCode() {
        return customerBudgetDefinitionCode;
    }

    public void setCustomerBudgetDefinitionCode(String customerBudgetDefinitionCode) {
        this.customerBudgetDefinitionCode = customerBudgetDefinitionCode;
    }

    public String getCustomerBudgetDefinitionDesc() {
        return customerBudgetDefinitionDesc;
    }

    public void setCustomerBudgetDefinitionDesc(String customerBudgetDefinitionDesc) {
        this.customerBudgetDefinitionDesc = customerBudgetDefinitionDesc;
    }

    public Date getCustomerBudgetEndDate() {
        return customerBudgetEndDate;
    }

    public void setCustomerBudgetEndDate(Date customerBudgetEndDate) {
        this.customerBudgetEndDate = customerBudgetEndDate;
    }

    public Date getCustomerBudgetStartDate() {
        return customerBudgetStartDate;
    }

    public void setCustomerBudgetStartDate(Date customerBudgetStartDate) {
        this.customerBudgetStartDate = customerBudgetStartDate;
    }

    public int getCustomerBudgetType() {
        return customerBudgetType;
    }

    public void setCustomerBudgetType(int customerBudgetType) {
        this.customerBudgetType = customerBudgetType;
    }

    public String getCustomerBudgetUnitCode() {
        return customerBudgetUnitCode;
    }

    public void setCustomerBudgetUnitCode(String customerBudgetUnitCode) {
        this.customerBudgetUnitCode = customerBudgetUnitCode;
    }

    public String getCustomerBudgetUnitDesc() {
        return customerBudgetUnitDesc;
    }

    public void setCustomerBudgetUnitDesc(String customerBudgetUnitDesc) {
        this.customerBudgetUnitDesc = customerBudgetUnitDesc;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public String getFinishingMethodDesc() {
        return finishingMethodDesc;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public boolean isInBudget() {
        return inBudget;
    }

    public void setInBudget(boolean inBudget) {
        this.inBudget = inBudget;
    }

    public Date getPlpcDateActive() {
        return plpcDateActive;
    }

    public void setPlpcDateActive(Date plpcDateActive) {
        this.plpcDateActive = plpcDateActive;
    }

    public Date getPlpcDateInactive() {
        return plpcDateInactive;
    }

    public void setPlpcDateInactive(Date plpcDateInactive) {
        this.plpcDateInactive = plpcDateInactive;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDesc() {
        return sizeDesc;
    }

    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }
}
