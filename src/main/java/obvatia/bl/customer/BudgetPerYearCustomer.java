package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class BudgetPerYearCustomer extends PersistentObject {

    private String budgetWeb;
    private Department department;
    private String updateFlags;
    private boolean weekly;
    private int year;

    public BudgetPerYearCustomer() {
    }
    public BudgetPerYearCustomer(long id) {
        super(id);
    }

    public String getBudgetWeb() {
        return budgetWeb;
    }

    public void setBudgetWeb(String budgetWeb) {
        this.budgetWeb = budgetWeb;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getUpdateFlags() {
        return updateFlags;
    }

    public void setUpdateFlags(String updateFlags) {
        this.updateFlags = updateFlags;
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
