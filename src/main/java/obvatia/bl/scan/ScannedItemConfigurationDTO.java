/*
 * Keeps, in one mutable object, the records gathered for a scanned unique item: its wearer
 * inventory and employment, customer and currency, business units, quality grades, size code and a
 * scan procedures reference, so they can be passed around together. Each field is reached only
 * through its own getter and setter, and no setter checks its argument, so any field may hold
 * null.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;

/**
 * Only the implicit no-argument constructor exists, so every field starts as null until its setter
 * is called, and readers must allow for values that were never set.
 */
public class ScannedItemConfigurationDTO {
    /**
     * unique item's WearerInventory
     */
    private WearerInventory wearerInventory;
    /**
     * unique item's WearerEmployment
     */
    private WearerEmployment wearerEmployment;
    /**
     * unique item's customer
     */
    private Customer customer;
    /**
     * scan procedures
     */
    private ScanProcedures scanProcedures;

    /**
     * unique item business unit
     */
    private BusinessUnit uniqueItemBusinessUnit;
    /**
     * unique item fixed info quality grade
     */
    private QualityGrade qualityGradeForFixedInfo;
    /**
     * unique item customer's currency
     */
    private Currency currency;
    /**
     * unique item's size definition code
     */
    private String uniqueItemSizeDefinitionCode;
    /**
     * unique item issue history quality grade
     */

    private QualityGrade qualityGradeForIssueHistory;
    /**
     * chargeable business unit
     */
    private BusinessUnit invoicedBusinessUnit;

    /**
     * The getters return the stored reference itself and the setters keep the reference they are
     * given, so no copy is made on the way in or out.
     */
    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(final WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(final WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    public ScanProcedures getScanProcedures() {
        return scanProcedures;
    }

    public void setScanProcedures(final ScanProcedures scanProcedures) {
        this.scanProcedures = scanProcedures;
    }

    /**
     * Two fields share the BusinessUnit type: this one is the item's own unit, while the invoiced
     * one further down is the chargeable unit, and setting one never changes the other.
     */
    public BusinessUnit getUniqueItemBusinessUnit() {
        return uniqueItemBusinessUnit;
    }

    public void setUniqueItemBusinessUnit(final BusinessUnit uniqueItemBusinessUnit) {
        this.uniqueItemBusinessUnit = uniqueItemBusinessUnit;
    }

    /**
     * The two QualityGrade fields are likewise kept apart, one taken from the fixed info and one
     * from the issue history, and each is read only through its own getter.
     */
    public QualityGrade getQualityGradeForFixedInfo() {
        return qualityGradeForFixedInfo;
    }

    public void setQualityGradeForFixedInfo(final QualityGrade qualityGradeForFixedInfo) {
        this.qualityGradeForFixedInfo = qualityGradeForFixedInfo;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(final Currency currency) {
        this.currency = currency;
    }

    public String getUniqueItemSizeDefinitionCode() {
        return uniqueItemSizeDefinitionCode;
    }

    public void setUniqueItemSizeDefinitionCode(final String uniqueItemSizeDefinitionCode) {
        this.uniqueItemSizeDefinitionCode = uniqueItemSizeDefinitionCode;
    }

    public QualityGrade getQualityGradeForIssueHistory() {
        return qualityGradeForIssueHistory;
    }

    public void setQualityGradeForIssueHistory(QualityGrade qualityGradeForIssueHistory) {
        this.qualityGradeForIssueHistory = qualityGradeForIssueHistory;
    }

    public BusinessUnit getInvoicedBusinessUnit() {
        return invoicedBusinessUnit;
    }

    public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
        this.invoicedBusinessUnit = invoicedBusinessUnit;
    }
}
