/*
 * Holds one clean-room batch count entry: the batch ID, a customer container string, a soil
 * quantity, the delivery variation the soil count belongs to, a route and the date by which
 * sterilization is required. It has only plain getters and setters with no checks, so unset fields
 * stay 0 or null.
 */
package obvatia.bl.billing;

import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;

import java.sql.Date;

public class CleanRoomBachCountContentDTO {
    private long cleanroomBatchID;   
    private String customerContainer;
    private int qtySoil;
    private DeliveryVariations dvSoilCount;    
    private Route route;
    /**
     * Uses java.sql.Date, so callers pass date values of that type rather than LocalDate.
     */
    private Date requiredSterilizationDate;
    
    
    public long getCleanroomBatchID() {
        return cleanroomBatchID;
    }
    public void setCleanroomBatchID(long cleanroomBatchID) {
        this.cleanroomBatchID = cleanroomBatchID;
    }
    
    public String getCustomerContainer() {
        return customerContainer;
    }
    public void setCustomerContainer(String customerContainer) {
        this.customerContainer = customerContainer;
    }
    public int getQtySoil() {
        return qtySoil;
    }
    public void setQtySoil(int qtySoil) {
        this.qtySoil = qtySoil;
    }
    public DeliveryVariations getDvSoilCount() {
        return dvSoilCount;
    }
    public void setDvSoilCount(DeliveryVariations dvSoilCount) {
        this.dvSoilCount = dvSoilCount;
    }
    public Route getRoute() {
        return route;
    }
    public void setRoute(Route route) {
        this.route = route;
    }
    public Date getRequiredSterilizationDate() {
        return requiredSterilizationDate;
    }
    public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
        this.requiredSterilizationDate = requiredSterilizationDate;
    }

}
