/*
 * Describes one delivery variation sent back to the caller: where it applies (customer,
 * department, consumption point), which item (product, size and finishing method codes plus
 * descriptions), when (delivery and end dates), how many, two flags, a reason code and a
 * reference. Every member is a plain accessor, so nothing here checks that codes and descriptions
 * agree.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class DeliveryVariationsResponseDTO extends GatewayResponseDTO {
	/**
	 * All numeric and flag fields are boxed, so each stays null when the source leaves it out
	 * rather than defaulting to 0 or false.
	 */
	private Long customerNumber;
	private Long departmentNumber;
	private Long consumptionPointNumber;
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
	/**
	 * The three descriptions are separate from the codes above; setting a code neither fills nor
	 * clears its description.
	 */
	private String productDesc;
	private String sizeDesc;
	private String finishingMethodDesc;
	/**
	 * deliveryDate and endDate are java.sql.Date objects held by reference, so the caller's Date
	 * and this DTO share any later change.
	 */
	private Date deliveryDate;
	private Boolean fixedDelivery;
	private Boolean updateRentQuantity;
	private String adjustmentReasonCode;
	private Date endDate;
	private String reference;
	private Integer quantity;

	public Long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(Long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public Long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(Long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public Long getConsumptionPointNumber() {
		return consumptionPointNumber;
	}

	public void setConsumptionPointNumber(Long consumptionPointNumber) {
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	/**
	 * Returns the wrapper, null when unset; unboxing it in a boolean condition would throw
	 * NullPointerException, so check for null first.
	 */
	public Boolean isFixedDelivery() {
		return fixedDelivery;
	}

	public void setFixedDelivery(Boolean fixedDelivery) {
		this.fixedDelivery = fixedDelivery;
	}

	public Boolean isUpdateRentQuantity() {
		return updateRentQuantity;
	}

	public void setUpdateRentQuantity(Boolean updateRentQuantity) {
		this.updateRentQuantity = updateRentQuantity;
	}

	public String getAdjustmentReasonCode() {
		return adjustmentReasonCode;
	}

	public void setAdjustmentReasonCode(String adjustmentReasonCode) {
		this.adjustmentReasonCode = adjustmentReasonCode;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}

	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}
}
