/*
 * Carries one rejected entry of a laundry bag delivery as plain bean properties: the bag content
 * entry it refers to, the reason it was rejected, and how many pieces were rejected.
 */
package obvatia.rest.client.dtos.receiverejectbags;

import java.io.Serializable;

public class LaundryBagDeliveryContentDTO implements Serializable {

    private long bagContentID;
    /**
     * Primitive, so an unset reason reads as 0 rather than null.
     */
    private long rejectReasonID;
    private int rejectCount;

    public long getBagContentID() {
        return bagContentID;
    }

    public void setBagContentID(long bagContentID) {
        this.bagContentID = bagContentID;
    }

    public long getRejectReasonID() {
        return rejectReasonID;
    }

    public void setRejectReasonID(long rejectReasonID) {
        this.rejectReasonID = rejectReasonID;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public void setRejectCount(int rejectCount) {
        this.rejectCount = rejectCount;
    }

}
