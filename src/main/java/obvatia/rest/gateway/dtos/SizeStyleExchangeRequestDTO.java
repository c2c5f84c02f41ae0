/*
 * Carries one size or style exchange for a wearer: the current product and size codes beside the
 * new ones, plus a new finishing method and an emblem template code, on top of the order fields
 * inherited from WorkOrderRequestDTO.
 */
package obvatia.rest.gateway.dtos;

public class SizeStyleExchangeRequestDTO extends WorkOrderRequestDTO {
	
	private long wearerNumber;
	private long sequenceNumber;
	private String productCode;
	private String newProductCode;
	private String sizeCode;
	private String newSizeCode;
	private String newFinishingMethodCode;
	private String emblemTemplateCode;
	
	/**
	 * Presets woDeliverFrom to -1 through the inherited setter, so a new exchange request starts
	 * at -1 instead of the int default 0 that WorkOrderRequestDTO and ProductSizeChangeRequestDTO
	 * start with; a caller that wants another value must set it after construction.
	 */
	public SizeStyleExchangeRequestDTO() {
		setWoDeliverFrom(-1);
	};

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

	public String getNewFinishingMethodCode() {
		return newFinishingMethodCode;
	}

	public void setNewFinishingMethodCode(String newFinishingMethodCode) {
		this.newFinishingMethodCode = newFinishingMethodCode;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public void setEmblemTemplateCode(String emblemTemplateCode) {
		this.emblemTemplateCode = emblemTemplateCode;
	}
}
