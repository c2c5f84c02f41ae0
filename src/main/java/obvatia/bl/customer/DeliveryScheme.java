/*
 * A delivery scheme describing who is delivered (customer, delivery point, department and
 * distribution point, partly as objects and partly as long ids), what is delivered (product, size
 * definition, finishing method, unique item) and when (frequency, offset week and a planned
 * delivery date), with a route control, a business unit and scan data. DeliverySchemeProcedures
 * loads schemes through PDDeliveryScheme.loadInfo and reads only frequency and offsetWeek to
 * decide which weeks a scheme delivers in.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItemLink;

public class DeliveryScheme extends PersistentObject {

    private BusinessUnit businessUnit;
    private String code;
    private Customer customer;
    /**
     * customerLink, deliveryPointLink, departmentLink and distributionPointLink are bare long ids
     * that are 0 until set. They are kept apart from the Customer and DeliveryPoint objects, and
     * nothing keeps an id and its object in step.
     */
    private long customerLink;
    private DeliveryPoint deliveryPoint;
    private long deliveryPointLink;
    private long departmentLink;
    private long distributionPointLink;
    private FinishingMethod finishingMethod;
    /**
     * Read by DeliverySchemeProcedures.isWeekDeliveryWeek: 0 or 1 means every week, and n means
     * every n-th week counted from offsetWeek.
     */
    private int frequency;
    /**
     * Held as a String rather than a number, so no arithmetic or range check is done on it here.
     */
    private String numberDispatchCards;
    /**
     * The week the frequency counts from. For example, frequency 2 with offsetWeek 1 delivers in
     * weeks 1, 3, 5 and so on.
     */
    private int offsetWeek;
    /**
     * Stored only as set; it is not derived from frequency or offsetWeek.
     */
    private Date plannedDeliveryDate;
    private ProductLink productLink;
    private RouteControl routeControl;
    private String scanStation;
    /**
     * Kept as text, and nothing here parses it into a date or time.
     */
    private String scanTimeStamp;
    private SizeDefinitionLink sizeDefinitionLink;
    private UniqueItemLink uniqueItemLink;

    /**
     * Leaves every field at its default: references null, ids and counts 0. A scheme built this
     * way, or from an id alone, reads as delivering every week until its frequency is filled in.
     */
    public DeliveryScheme() {
    }
    public DeliveryScheme(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public long getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(long customerLink) {
        this.customerLink = customerLink;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public long getDeliveryPointLink() {
        return deliveryPointLink;
    }

    public void setDeliveryPointLink(long deliveryPointLink) {
        this.deliveryPointLink = deliveryPointLink;
    }

    public long getDepartmentLink() {
        return departmentLink;
    }

    public void setDepartmentLink(long departmentLink) {
        this.departmentLink = departmentLink;
    }

    public long getDistributionPointLink() {
        return distributionPointLink;
    }

    public void setDistributionPointLink(long distributionPointLink) {
        this.distributionPointLink = distributionPointLink;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Any int is stored. A value of 0 or less is not rejected and counts as every week.
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getNumberDispatchCards() {
        return numberDispatchCards;
    }

    public void setNumberDispatchCards(String numberDispatchCards) {
        this.numberDispatchCards = numberDispatchCards;
    }

    public int getOffsetWeek() {
        return offsetWeek;
    }

    public void setOffsetWeek(int offsetWeek) {
        this.offsetWeek = offsetWeek;
    }

    public Date getPlannedDeliveryDate() {
        return plannedDeliveryDate;
    }

    public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
        this.plannedDeliveryDate = plannedDeliveryDate;
    }

    public ProductLink getProductLink() {
        return productLink;
    }

    public void setProductLink(ProductLink productLink) {
        this.productLink = productLink;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public String getScanStation() {
        return scanStation;
    }

    public void setScanStation(String scanStation) {
        this.scanStation = scanStation;
    }

    public String getScanTimeStamp() {
        return scanTimeStamp;
    }

    public void setScanTimeStamp(String scanTimeStamp) {
        this.scanTimeStamp = scanTimeStamp;
    }

    public SizeDefinitionLink getSizeDefinitionLink() {
        return sizeDefinitionLink;
    }

    public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
        this.sizeDefinitionLink = sizeDefinitionLink;
    }

    public UniqueItemLink getUniqueItemLink() {
        return uniqueItemLink;
    }

    public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
        this.uniqueItemLink = uniqueItemLink;
    }
}
