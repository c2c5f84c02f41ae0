/*
 * Carries the placement of one repair marker as a bean typed by RepairPointerInfo through
 * PersistentResource: absolute and percentage coordinates, a front flag, a sequence and type and
 * icon IDs. Accessors read or write fields directly, and Jackson annotations fix the JSON names of
 * the four coordinate fields.
 */
package obvatia.rest.client.entities;

import obvatia.bl.scan.RepairPointerInfo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RepairPointerResource extends PersistentResource<RepairPointerInfo> {

    /**
     * Jackson's default naming lowercases the leading capitals of getXCoordinate, giving
     * xcoordinate; the annotation makes xCoordinate, with the field's own casing, a JSON property
     * name, and the other three annotated fields work the same way.
     */
    @JsonProperty("xCoordinate")
    private int xCoordinate;
    @JsonProperty("yCoordinate")
    private int yCoordinate;
    private boolean front;
    private long repairTypeID;
    /**
     * Percentages are ints with no 0 to 100 range check.
     */
    @JsonProperty("xPercentage")
    private int xPercentage;
    @JsonProperty("yPercentage")
    private int yPercentage;
    private int sequence;
    private int repairIconID;

    public int getXCoordinate() {
        return xCoordinate;
    }

    public void setXCoordinate(final int xCoordinate) {
        this.xCoordinate = xCoordinate;
    }

    public int getYCoordinate() {
        return yCoordinate;
    }

    public void setYCoordinate(final int yCoordinate) {
        this.yCoordinate = yCoordinate;
    }

    public boolean isFront() {
        return front;
    }

    public void setFront(final boolean front) {
        this.front = front;
    }

    public int getXPercentage() {
        return xPercentage;
    }

    public void setXPercentage(final int xPercentage) {
        this.xPercentage = xPercentage;
    }

    public int getYPercentage() {
        return yPercentage;
    }

    public void setYPercentage(final int yPercentage) {
        this.yPercentage = yPercentage;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    public long getRepairTypeID() {
        return repairTypeID;
    }

    public void setRepairTypeID(final long repairTypeID) {
        this.repairTypeID = repairTypeID;
    }

    public int getRepairIconID() {
        return repairIconID;
    }

    public void setRepairIconID(final int repairIconID) {
        this.repairIconID = repairIconID;
    }
}
