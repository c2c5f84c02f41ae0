package obvatia.rest.gateway.dtos;

/**
 * This DTO contains the information to create a packing note in one single
 * call.
 * 
 * 
 */
public class PackingNoteAddRequestDTO extends GatewayRequestDTO {
	/**
	 * A primitive long: an unset department number reads as 0, not null.
	 */
	private long departmentNumber;
	private String deliveryPointCode;
	/**
	 * Also a primitive long, so a distribution point that was never given reads as 0.
	 */
	private long distributionPointNumber;
	/**
	 * A boxed Long, unlike the two numbers above, so the delivery date alone can be null.
	 */
	private Long deliveryDate;
	/**
	 * Kept apart from businessUnitCode, so the unit that invoices and the unit that handles the
	 * note can differ.
	 */
	private String invoiceBusinessUnitCode;
	private String businessUnitCode;
	private String plantDepartmentCode;
	private String transportArticleCode;
	private String remark;
	/**
	 * A String, so a reference with leading zeros or letters is kept as sent.
	 */
	private String referenceNumber;

	/**
	 * @return the departmentNumber
	 */
	public long getDepartmentNumber() {
		return departmentNumber;
	}

	/**
	 * @param departmentNumber
	 *            the departmentNumber to set
	 */
	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	/**
	 * @return the distributionPointNumber
	 */
	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	/**
	 * @param distributionPointNumber
	 *            the distributionPointNumber to set
	 */
	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	/**
	 * @return the deliveryPointCode
	 */
	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	/**
	 * @param deliveryPointCode
	 *            the deliveryPointCode to set
	 */
	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	/**
	 * @return the deliveryDate
	 */
	public Long getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * @param deliveryDate
	 *            the deliveryDate to set
	 */
	public void setDeliveryDate(Long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	/**
	 * @return the businessUnitCode
	 */
	public String getBusinessUnitCode() {
		return businessUnitCode;
	}

	/**
	 * @param businessUnitCode
	 *            the businessUnitCode to set
	 */
	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	/**
	 * @return the plantDepartmentCode
	 */
	public String getPlantDepartmentCode() {
		return plantDepartmentCode;
	}

	/**
	 * @param plantDepartmentCode
	 *            the plantDepartmentCode to set
	 */
	public void setPlantDepartmentCode(String plantDepartmentCode) {
		this.plantDepartmentCode = plantDepartmentCode;
	}

	/**
	 * @return the transportArticleCode
	 */
	public String getTransportArticleCode() {
		return transportArticleCode;
	}

	/**
	 * @param transportArticleCode
	 *            the transportArticleCode to set
	 */
	public void setTransportArticleCode(String transportArticleCode) {
		this.transportArticleCode = transportArticleCode;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the referenceNumber
	 */
	public String getReferenceNumber() {
		return referenceNumber;
	}

	/**
	 * @param referenceNumber
	 *            the referenceNumber to set
	 */
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	/**
	 * @return the invoiceBusinessUnitCode
	 */
	public String getInvoiceBusinessUnitCode() {
		return invoiceBusinessUnitCode;
	}

	/**
	 * @param invoiceBusinessUnitCode
	 *            the invoiceBusinessUnitCode to set
	 */
	public void setInvoiceBusinessUnitCode(String invoiceBusinessUnitCode) {
		this.invoiceBusinessUnitCode = invoiceBusinessUnitCode;
	}

}
