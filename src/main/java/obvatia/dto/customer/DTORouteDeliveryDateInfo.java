/*
 * Pairs a delivery date with a driver number through plain accessors.
 */
package obvatia.dto.customer;

import java.io.Serializable;
import java.sql.Date;

/** The delivery date of a route and the number of its driver (0 when it has none). */
public class DTORouteDeliveryDateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A java.sql.Date that stays null until set.
     */
    private Date deliveryDate;
    /**
     * A primitive long cannot be null, so a route without a driver can only be shown by a number
     * value.
     */
    private long driverNumber;

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public long getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(long driverNumber) {
        this.driverNumber = driverNumber;
    }
}
