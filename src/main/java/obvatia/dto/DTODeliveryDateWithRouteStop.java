/*
 * Pairs a delivery date with the ID of a route stop so both travel as one value; the empty
 * constructor leaves the date null and the ID 0 until the setters fill them.
 */
package obvatia.dto;

import java.io.Serializable;
import java.sql.Date;

/** A delivery date and the route stop that delivers on it. */
public class DTODeliveryDateWithRouteStop implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A java.sql.Date held by reference; the getter returns this same object.
     */
    private Date deliveryDate;
    private long routeStopID;

    public DTODeliveryDateWithRouteStop() {
    }

    public DTODeliveryDateWithRouteStop(Date deliveryDate, long routeStopID) {
        this.deliveryDate = deliveryDate;
        this.routeStopID = routeStopID;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public long getRouteStopID() {
        return routeStopID;
    }

    public void setRouteStopID(long routeStopID) {
        this.routeStopID = routeStopID;
    }
}
