/*
 * Bundles the input of a garment delivery note run. It holds the delivery scans grouped under Long
 * keys, the employee, processing and internal department and business unit IDs, two selection
 * codes, a finalize flag, a colli count and a progress callback. Every field is set and read
 * through a plain accessor, and nothing is checked or defaulted beyond Java's zero values. The
 * caller must therefore fill in every value the run needs before handing the object on.
 */
package obvatia.dto.delivery;

import java.util.List;
import java.util.Map;
import obvatia.callback.CallbackObject;

/** The delivery scans per delivery date and the settings of a garment delivery note generation. */
public class DTODeliveryScansForGarmentDeliveryNotes {

	/**
	 * Stored as given; it stays null if never set.
	 */
	private CallbackObject progress;
	/**
	 * The map is keyed by a Long. The getter returns the same map and lists that were set, so
	 * changes made through them alter this DTO.
	 */
	private Map<Long, List<DTODeliveryScan>> deliveryScansByDeliveryDate;
	private long employeeID;
	/**
	 * The four processing and internal IDs are plain longs that default to 0. They are independent
	 * of each other, so setting one fills in none of the others.
	 */
	private long processingPlantDepartmentId;
	private long processingBusinessUnitId;
	private long internalBusinessUnitId;
	private long internalPlantDepartmentId;
	/**
	 * deliveryDateSelectionMode and plantDepartmentSelection are raw int codes with no constants
	 * here; both default to 0.
	 */
	private int deliveryDateSelectionMode;
	/**
	 * Defaults to false until set.
	 */
	private boolean finalizePackingNotes;
	private int plantDepartmentSelection;
	/**
	 * An int with no check; it is 0 until set.
	 */
	private int noOfColli;

	public CallbackObject getProgress() {
		return progress;
	}

	public void setProgress(CallbackObject progress) {
		this.progress = progress;
	}

	public Map<Long, List<DTODeliveryScan>> getDeliveryScansByDeliveryDate() {
		return deliveryScansByDeliveryDate;
	}

	public void setDeliveryScansByDeliveryDate(Map<Long, List<DTODeliveryScan>> deliveryScansByDeliveryDate) {
		this.deliveryScansByDeliveryDate = deliveryScansByDeliveryDate;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public long getProcessingPlantDepartmentId() {
		return processingPlantDepartmentId;
	}

	public void setProcessingPlantDepartmentId(long processingPlantDepartmentId) {
		this.processingPlantDepartmentId = processingPlantDepartmentId;
	}

	public long getProcessingBusinessUnitId() {
		return processingBusinessUnitId;
	}

	public void setProcessingBusinessUnitId(long processingBusinessUnitId) {
		this.processingBusinessUnitId = processingBusinessUnitId;
	}

	public long getInternalBusinessUnitId() {
		return internalBusinessUnitId;
	}

	public void setInternalBusinessUnitId(long internalBusinessUnitId) {
		this.internalBusinessUnitId = internalBusinessUnitId;
	}

	public long getInternalPlantDepartmentId() {
		return internalPlantDepartmentId;
	}

	public void setInternalPlantDepartmentId(long internalPlantDepartmentId) {
		this.internalPlantDepartmentId = internalPlantDepartmentId;
	}

	public int getDeliveryDateSelectionMode() {
		return deliveryDateSelectionMode;
	}

	public void setDeliveryDateSelectionMode(int deliveryDateSelectionMode) {
		this.deliveryDateSelectionMode = deliveryDateSelectionMode;
	}

	public boolean isFinalizePackingNotes() {
		return finalizePackingNotes;
	}

	public void setFinalizePackingNotes(boolean finalizePackingNotes) {
		this.finalizePackingNotes = finalizePackingNotes;
	}

	public int getPlantDepartmentSelection() {
		return plantDepartmentSelection;
	}

	public void setPlantDepartmentSelection(int plantDepartmentSelection) {
		this.plantDepartmentSelection = plantDepartmentSelection;
	}

	public int getNoOfColli() {
		return noOfColli;
	}

	public void setNoOfColli(int noOfColli) {
		this.noOfColli = noOfColli;
	}
}
