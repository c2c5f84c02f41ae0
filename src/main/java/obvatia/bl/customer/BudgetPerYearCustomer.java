/*
 * Holds one department's budget amounts for a year in fixed-length slot arrays, one slot per month
 * or week. The budgets, budgetWeb and updateFlags arrays are created together with the same
 * length, so a slot index is valid in all of them until setBudgetWeb swaps in another array.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * The budgets of one department for a year: one amount per month (12, plus a 13th for the year total
 * entered on the web) or, for weekly budgets, one per week. The id is the department's.
 */
public class BudgetPerYearCustomer extends PersistentObject {

    private Department department;
    private boolean weekly;
    private int year;
    private int[] budgets;
    private Integer[] budgetWeb;
    private boolean[] updateFlags;

    public BudgetPerYearCustomer() {
        // The default budget carries department id 0.
        this(0);
    }

    /** Monthly budgets of the department. */
    public BudgetPerYearCustomer(long departmentID) {
        super(departmentID);
        // Thirteen slots: indexes 0 to 11 for the months and 12 for the year total.
        init(13);
    }

    /** Budgets of the department for the weeks (or periods) fromWeek to toWeek. */
    public BudgetPerYearCustomer(long departmentID, int fromWeek, int toWeek) {
        super(departmentID);
        // The slot count is toWeek, but never fewer than 13: toWeek 52 gives slots 0 to 51, toWeek
        // 5 still gives 13.
        init(Math.max(toWeek, 13));
    }

    private void init(int slots) {
        budgets = new int[slots];
        budgetWeb = new Integer[slots];
        updateFlags = new boolean[slots];
    }

    /** The budget of the slot (month or week, counted from 0). */
    public int getBudget(int slot) {
        return budgets[slot];
    }

    public void setBudget(int slot, int amount) {
        // Writes the amount into the web array as well, so the two copies agree after every
        // setBudget.
        budgets[slot] = amount;
        budgetWeb[slot] = amount;
    }

    /** True when the slot was changed and must be saved. */
    public boolean isUpdateFlag(int slot) {
        // A slot at or beyond the array length throws ArrayIndexOutOfBoundsException, as do the
        // other slot accessors.
        return updateFlags[slot];
    }

    public void setUpdateFlag(int slot, boolean update) {
        updateFlags[slot] = update;
    }

    public boolean[] getUpdateFlags() {
        // Returns the live array, so changes made by the caller change this object.
        return updateFlags;
    }

    /** The budgets as entered on the web, one per slot (null where none was entered). */
    public Integer[] getBudgetWeb() {
        return budgetWeb;
    }

    public void setBudgetWeb(Integer[] budgetWeb) {
        this.budgetWeb = budgetWeb;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public boolean isWeekly() {
        return weekly;
    }

    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
