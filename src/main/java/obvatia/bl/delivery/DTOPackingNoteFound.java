/*
 * Groups the values that describe a found packing note: distribution point, delivery date, origin,
 * plant department and processing business unit IDs, plus two flags. With no constructor, the IDs
 * and origin start at 0, the date at null and the flags at false until their setters are called.
 */
package obvatia.bl.delivery;

import java.sql.Date;

/**
 * DTO class holding the information of a found packing note
 */

public class DTOPackingNoteFound {

	private long distributionPointID;
	private Date deliveryDate;
	private int origin;
	private long plantDepartmentID;
	private long processingBusinessUnitID;
	/**
	 * Both flags default to false. Nothing in this class links them to the ID fields or to each
	 * other.
	 */
	private boolean 	 filterForInternalBU;
	private boolean 	 generateFromProcess;
	
	
	
	public long getDistributionPointID() {
		return distributionPointID;
	}
	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}
	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	public int getOrigin() {
		return origin;
	}
	public void setOrigin(int origin) {
		this.origin = origin;
	}
	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}
	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}
	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}
	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
	}
	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}
	public void setFilterForInternalBU(boolean filterForInternalBU) {
		this.filterForInternalBU = filterForInternalBU;
	}
	public boolean isGenerateFromProcess() {
		return generateFromProcess;
	}
	public void setGenerateFromProcess(boolean generateFromProcess) {
		this.generateFromProcess = generateFromProcess;
	}



}
