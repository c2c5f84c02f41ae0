/*
 * Records one container on a packing note. It holds a sequence number, the container and a
 * container type as nested resources, a weighing category ID, gross and tare weights and a
 * decimals count. It also holds a weighing sequence string, a timestamp and the owning packing
 * note's ID. It extends PersistentResource over PackingNoteContainer, and every accessor touches
 * one field only.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNoteContainer;

public class PackingNoteContainerResource extends PersistentResource<PackingNoteContainer> {
    /**
     * A short, so values above 32767 wrap when cast from an int.
     */
    private short sequenceNumber;
    private ContainerResource container;
    /**
     * Kept separately from container, whose own getContainerType may hold a different object;
     * neither setter copies into the other.
     */
    private ContainerTypeResource containerType;
    private long weighingCategoryID;
    /**
     * Only gross and tare are stored, and no net weight is computed here. A caller needing it
     * subtracts, e.g. gross 150.0 minus tare 12.5 gives 137.5.
     */
    private double grossWeight, tareWeight;
    /**
     * Stored alongside the weights but never applied to them, so the doubles keep full precision
     * whatever this count says.
     */
    private int weightDecimals;
    /**
     * Held as a String, not a number, so no numeric parsing or ordering is applied to it here.
     */
    private String weighingSequenceNr;
    /**
     * The packing note is linked by a plain ID, not a nested object, so the note itself is not
     * reachable from this resource.
     */
    private long weighingTimestamp, packingNoteID;


    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public ContainerResource getContainer() {
        return container;
    }

    public void setContainer(ContainerResource container) {
        this.container = container;
    }

    public ContainerTypeResource getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerTypeResource containerType) {
        this.containerType = containerType;
    }

    public long getWeighingCategoryID() {
        return weighingCategoryID;
    }

    public void setWeighingCategoryID(long weighingCategoryID) {
        this.weighingCategoryID = weighingCategoryID;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public String getWeighingSequenceNr() {
        return weighingSequenceNr;
    }

    public void setWeighingSequenceNr(String weighingSequenceNr) {
        this.weighingSequenceNr = weighingSequenceNr;
    }

    public long getWeighingTimestamp() {
        return weighingTimestamp;
    }

    public void setWeighingTimestamp(long weighingTimestamp) {
        this.weighingTimestamp = weighingTimestamp;
    }

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }
}
