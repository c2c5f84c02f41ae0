/*
 * Mutable PersistentObject subclass for one delivery point image: the long constructor sets the
 * inherited ID, and plain accessors cover the rest.
 */
package obvatia.dto.ra;

import obvatia.bl.PersistentObject;

public class DeliveryPointImageDTO extends PersistentObject {

    private long deliveryPointId;
    /**
     * deliveryPointImageId is held apart from the ID passed through super(id), and nothing here
     * copies one into the other.
     */
    private long deliveryPointImageId;
    /**
     * image is a String, so its content travels as text set by the caller; it is not checked or
     * decoded here.
     */
    private String image;
    private String imageDesc;
    private String imageName;

    public DeliveryPointImageDTO() {
    }
    public DeliveryPointImageDTO(long id) {
        super(id);
    }

    public long getDeliveryPointId() {
        return deliveryPointId;
    }

    public void setDeliveryPointId(long deliveryPointId) {
        this.deliveryPointId = deliveryPointId;
    }

    public long getDeliveryPointImageId() {
        return deliveryPointImageId;
    }

    public void setDeliveryPointImageId(long deliveryPointImageId) {
        this.deliveryPointImageId = deliveryPointImageId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageDesc() {
        return imageDesc;
    }

    public void setImageDesc(String imageDesc) {
        this.imageDesc = imageDesc;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
