/*
 * A stored record of one overuse case for a product line at a distribution point. It keeps the
 * week and year, the delivery date, several quantities, the overuse type, and links to the packing
 * note line, the email document and the service employee involved. All members are plain fields
 * with getters and setters, and no value is checked or derived here, so code that fills a record
 * must keep the quantities consistent itself.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Employee;

public class OveruseHistory extends PersistentObject {

    private int billedQty;
    private int comparisonQty;
    private int contractQty;
    /**
     * A java.sql.Timestamp holding both date and time, whereas deliveryDate below uses the JDBC
     * date type.
     */
    private Timestamp creationTimestamp;
    private int deliveredQty;
    private Date deliveryDate;
    private EmailDocument emailDocument;
    /**
     * The five quantity fields are independent ints. overuseQty is stored as given and never
     * computed from the others here, so changing deliveredQty does not update it.
     */
    private int overuseQty;
    /**
     * An int code with no named values in this class.
     */
    private int overuseType;
    private ProductListPerDistributionPoint pLPD;
    private PackingNoteLine packingNoteLine;
    private Employee serviceEmployee;
    /**
     * Week and year are separate ints next to deliveryDate. Nothing here keeps them in step with
     * that date.
     */
    private int week;
    private int year;

    public OveruseHistory() {
    }
    public OveruseHistory(long id) {
        super(id);
    }

    public int getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(int billedQty) {
        this.billedQty = billedQty;
    }

    public int getComparisonQty() {
        return comparisonQty;
    }

    public void setComparisonQty(int comparisonQty) {
        this.comparisonQty = comparisonQty;
    }

    public int getContractQty() {
        return contractQty;
    }

    public void setContractQty(int contractQty) {
        this.contractQty = contractQty;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public int getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(int deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public EmailDocument getEmailDocument() {
        return emailDocument;
    }

    public void setEmailDocument(EmailDocument emailDocument) {
        this.emailDocument = emailDocument;
    }

    public int getOveruseQty() {
        return overuseQty;
    }

    public void setOveruseQty(int overuseQty) {
        this.overuseQty = overuseQty;
    }

    public int getOveruseType() {
        return overuseType;
    }

    public void setOveruseType(int overuseType) {
        this.overuseType = overuseType;
    }

    public ProductListPerDistributionPoint getPLPD() {
        return pLPD;
    }

    public void setPLPD(ProductListPerDistributionPoint pLPD) {
        this.pLPD = pLPD;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public Employee getServiceEmployee() {
        return serviceEmployee;
    }

    public void setServiceEmployee(Employee serviceEmployee) {
        this.serviceEmployee = serviceEmployee;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
