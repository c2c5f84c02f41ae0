/*
 * Holds the state of a packing note as a plain bean, with the business type PackingNote bound as
 * the type argument of the generic base PersistentResource. Each getter and setter reads or
 * assigns one private field directly, with no checks, conversion or derived values, so fields can
 * be set in any order and keep whatever the caller passed. Related records arrive either as nested
 * resource objects or as bare long IDs.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNote;

import java.util.List;

public class PackingNoteResource extends PersistentResource<PackingNote> {

	/**
	 * Primitive fields start at 0, and booleans at false, so a note that was never filled in reads
	 * as number 0 rather than as absent; a reader cannot tell an unset value from a real zero.
	 */
	private long noteNumber; 
    /**
     * Object fields such as this status start as null, so code reading a nested resource must
     * expect null when it was never set.
     */
    private StatusResource status;
    private long productionDate;
    private long deliveryDate;
    private String pnRemark;
    private boolean allowedToBeProcessedOrPrinted;
    /**
     * The two permission flags are independent booleans; nothing here keeps them consistent with
     * status or with parkedByEmployeeID.
     */
    private boolean allowedToBeParked;
    /**
     * action and origin are raw int codes; no range is checked, so any int passed to their setters
     * is stored unchanged.
     */
    private int action;
    private PlantDepartmentResource plantDepartment;
    /**
     * Business units, the parking employee, the bulk note and the parent note are held only as
     * long IDs, while plant department, workstation, transport article and the two points travel
     * as whole nested resources.
     */
    private long processBusinessUnitID;
	private long invoiceBusinessUnitID;
	private int origin;
	private WorkstationResource inProcessAtWorkstation;
	private TransportArticleResource transportArticle;
	private long parkedByEmployeeID;
	private DistributionPointResource distributionPoint;
	private List<PackingNoteLineResource> packingNoteLines;
	private List<PackingNoteContainerResource> packingNoteContainers;
	private long correctedNoteNumber;
	private DeliveryPointResource deliveryPoint;
	private long bulkPackingNoteID;
	private long containerScanTimestamp;
	private long parentPackingNoteID;
	private long employeeID;

	public long getNoteNumber() {
		return noteNumber;
	}
	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}
	public StatusResource getStatus() {
		return status;
	}
	public void setStatus(StatusResource status) {
		this.status = status;
	}
	public long getProductionDate() {
		return productionDate;
	}
	public void setProductionDate(long productionDate) {
		this.productionDate = productionDate;
	}
	public long getDeliveryDate() {
		return deliveryDate;
	}
	/**
	 * Stores the parameter straight into deliveryDate; nothing ties it to productionDate, so a
	 * delivery value earlier than production is accepted.
	 */
	public void setDeliveryDate(long deiveryDate) {
		this.deliveryDate = deiveryDate;
	}
	public String getPnRemark() {
		return pnRemark;
	}
	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}
	public boolean isAllowedToBeProcessedOrPrinted() {
		return allowedToBeProcessedOrPrinted;
	}
	public void setAllowedToBeProcessedOrPrinted(boolean allowedToBeProcessedOrPrinted) {
		this.allowedToBeProcessedOrPrinted = allowedToBeProcessedOrPrinted;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public PlantDepartmentResource getPlantDepartment() {
		return plantDepartment;
	}
	public void setPlantDepartment(PlantDepartmentResource plantDepartment) {
		this.plantDepartment = plantDepartment;
	}
	public boolean isAllowedToBeParked() {
		return allowedToBeParked;
	}
	public void setAllowedToBeParked(boolean allowedToBeParked) {
		this.allowedToBeParked = allowedToBeParked;
	}
	public long getProcessBusinessUnitID() {
		return processBusinessUnitID;
	}
	public void setProcessBusinessUnitID(long processBusinessUnitID) {
		this.processBusinessUnitID = processBusinessUnitID;
	}
	public int getOrigin() {
		return origin;
	}
	public void setOrigin(int origin) {
		this.origin = origin;
	}
	public WorkstationResource getInProcessAtWorkstation() {
		return inProcessAtWorkstation;
	}
	public void setInProcessAtWorkstation(WorkstationResource inProcessAtWorkstation) {
		this.inProcessAtWorkstation = inProcessAtWorkstation;
	}
	public long getParkedByEmployeeID() {
		return parkedByEmployeeID;
	}
	public void setParkedByEmployeeID(long parkedByEmployeeID) {
		this.parkedByEmployeeID = parkedByEmployeeID;
	}
	public TransportArticleResource getTransportArticle() {
		return transportArticle;
	}
	public void setTransportArticle(TransportArticleResource transportArticle) {
		this.transportArticle = transportArticle;
	}
	public List<PackingNoteLineResource> getPackingNoteLines() {
		return packingNoteLines;
	}
	/**
	 * The setter keeps the caller's list instance rather than a copy, so the getter returns that
	 * same list and changes made through either side show in both; passing null leaves the field
	 * null.
	 */
	public void setPackingNoteLines(List<PackingNoteLineResource> packingNoteLines) {
		this.packingNoteLines = packingNoteLines;
	}
	public List<PackingNoteContainerResource> getPackingNoteContainers() {
		return packingNoteContainers;
	}
	/**
	 * Shares the caller's list in the same way as the lines setter.
	 */
	public void setPackingNoteContainers(List<PackingNoteContainerResource> packingNoteContainers) {
		this.packingNoteContainers = packingNoteContainers;
	}
	public DistributionPointResource getDistributionPoint() {
		return distributionPoint;
	}
	public void setDistributionPoint(DistributionPointResource distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	public long getInvoiceBusinessUnitID() {
		return invoiceBusinessUnitID;
	}
	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}
	public long getCorrectedNoteNumber() {
		return correctedNoteNumber;
	}
	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}
	public DeliveryPointResource getDeliveryPoint() {
		return deliveryPoint;
	}
	public void setDeliveryPoint(DeliveryPointResource deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
	public long getBulkPackingNoteID() {
		return bulkPackingNoteID;
	}
	public void setBulkPackingNoteID(long bulkPackingNoteID) {
		this.bulkPackingNoteID = bulkPackingNoteID;
	}
	public long getContainerScanTimestamp() {
		return containerScanTimestamp;
	}
	public void setContainerScanTimestamp(long containerScanTimestamp) {
		this.containerScanTimestamp = containerScanTimestamp;
	}
	public long getParentPackingNoteID() {
		return parentPackingNoteID;
	}
	public void setParentPackingNoteID(long parentPackingNoteID) {
		this.parentPackingNoteID = parentPackingNoteID;
	}
	public long getEmployeeID() {
		return employeeID;
	}
	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}
}
