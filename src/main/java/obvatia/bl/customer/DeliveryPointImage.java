/*
 * An image attached to a delivery point, kept as an IPOChild record. Besides the image it holds
 * its name, size, description, an employee, an active flag and a one-character flag, each set
 * through its own setter.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.util.InternalImage;

public class DeliveryPointImage extends PersistentObject implements IPOChild {

    /**
     * False for a new instance.
     */
    private boolean active;
    private DeliveryPoint deliveryPoint;
    private String description;
    /**
     * Null until set; neither constructor fills any reference.
     */
    private Employee employee;
    private InternalImage image;
    private String imageName;
    /**
     * Stored separately from the image and not recomputed by setImage, so callers must keep the
     * two in step.
     */
    private int imageSize;
    /**
     * Every new instance starts with 'X', as in the other IPOChild records of this package.
     */
    private char dbFlag = 'X';

    public DeliveryPointImage() {
    }
    public DeliveryPointImage(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public InternalImage getImage() {
        return image;
    }

    public void setImage(InternalImage image) {
        this.image = image;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
