/*
 * Ties a customer budget unit to a department, finishing method, product and size definition, and
 * records a target usage for that combination. All fields are plain references stored by setters
 * without checks, and any of them may be null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.garment.CustomerBudgetUnit;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class TargetUsagePerBudgetUnit extends PersistentObject {

    private CustomerBudgetUnit budgetUnit;
    private Department department;
    private FinishingMethod finishingMethod;
    private Product product;
    private SizeDefinition sizeDefinition;
    /**
     * Kept as text, not a number, so code that compares or adds usages must parse it and handle
     * null or non-numeric values itself.
     */
    private String targetUsage;

    public TargetUsagePerBudgetUnit() {
    }
    /**
     * Passes the ID to PersistentObject; the references stay null until their setters are called.
     */
    public TargetUsagePerBudgetUnit(long id) {
        super(id);
    }

    public CustomerBudgetUnit getBudgetUnit() {
        return budgetUnit;
    }

    public void setBudgetUnit(CustomerBudgetUnit budgetUnit) {
        this.budgetUnit = budgetUnit;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public String getTargetUsage() {
        return targetUsage;
    }

    public void setTargetUsage(String targetUsage) {
        this.targetUsage = targetUsage;
    }
}
