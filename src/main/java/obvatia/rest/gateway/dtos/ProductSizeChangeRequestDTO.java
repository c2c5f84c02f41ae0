/*
 * Carries one request to replace a wearer's product and size with new ones, on top of the order
 * fields inherited from WorkOrderRequestDTO. Each current value sits beside a matching new value
 * (productCode and newProductCode, sizeCode and newSizeCode), and the other codes, a remark and
 * three Integer limits travel with them. Every member is a private field with a plain getter and
 * setter, so an instance holds exactly what callers set, with no checks on content.
 */
package obvatia.rest.gateway.dtos;

public class ProductSizeChangeRequestDTO extends WorkOrderRequestDTO {
	
	/**
	 * wearerNumber, sequenceNumber and dateActive are primitive longs, so an unset value reads as
	 * 0 and cannot be told apart from an explicit 0.
	 */
	private long wearerNumber;
	private long sequenceNumber;
	private String productCode;
	/**
	 * The new codes are separate fields from the current ones; no setter copies one into the
	 * other, so a caller must fill both sides of each pair.
	 */
	private String newProductCode;
	private String sizeCode;
	private String newSizeCode;
	private String finishingMethodCode;
	private long dateActive;
	private String emblemTemplate;
	private String specialGrade;
	private String seasonCode;
	private String remark;

	/**
	 * These three are Integer wrappers, unlike the long fields above, so they stay null until set;
	 * a caller unboxing one into an int gets a NullPointerException if it was never filled.
	 */
	private Integer dispenseCredit;
	private Integer maxInventory;
	private Integer changesPerWeek;

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getNewProductCode() {
		return newProductCode;
	}

	public void setNewProductCode(String newProductCode) {
		this.newProductCode = newProductCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getNewSizeCode() {
		return newSizeCode;
	}

	public void setNewSizeCode(String newSizeCode) {
		this.newSizeCode = newSizeCode;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public String getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(String emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public String getSeasonCode() {
		return seasonCode;
	}

	public void setSeasonCode(String seasonCode) {
		this.seasonCode = seasonCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Integer getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(Integer dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public Integer getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(Integer maxInventory) {
		this.maxInventory = maxInventory;
	}

	public Integer getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(Integer changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public String getSpecialGrade() {
		return specialGrade;
	}

	public void setSpecialGrade(String specialGrade) {
		this.specialGrade = specialGrade;
	}
}
