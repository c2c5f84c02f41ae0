/*
 * Holds an adjustment date and an expiration date as java.sql.Date values on a persistent object.
 * Both dates start null. The long constructor passes the id to PersistentObject, and the
 * no-argument one uses the inherited default constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class FreeOfChargeAdjustment extends PersistentObject {

    private Date adjustmentDate;
    private Date expirationDate;

    public FreeOfChargeAdjustment() {
    }
    public FreeOfChargeAdjustment(long id) {
        super(id);
    }

    public Date getAdjustmentDate() {
        return adjustmentDate;
    }

    public void setAdjustmentDate(Date adjustmentDate) {
        this.adjustmentDate = adjustmentDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
