/*
 * Describes one product size type by its code, description, measurements, packing amount and
 * ordering number, extending ABSRestReponseEntity with plain getters and setters and no logic of
 * its own.
 */
package obvatia.rest.gateway.dtos;

import obvatia.rest.dtos.ABSRestReponseEntity;

public class ProductSizeTypeDTO extends ABSRestReponseEntity {

	private String code;
	/**
	 * specialSize is a Boolean wrapper and may be null, while active below is a primitive boolean
	 * that reads false until set.
	 */
	private Boolean specialSize;
	private Float squareMeters;
	private Long packingAmount;
	private Float theoreticalWeight;
	private String description;
	private boolean active;
	private Integer sequenceNumber;

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Boolean getSpecialSize() {
		return specialSize;
	}

	public void setSpecialSize(Boolean specialSize) {
		this.specialSize = specialSize;
	}

	public Float getSquareMeters() {
		return squareMeters;
	}

	public void setSquareMeters(Float squareMeters) {
		this.squareMeters = squareMeters;
	}

	public Long getPackingAmount() {
		return packingAmount;
	}

	public void setPackingAmount(Long packingAmount) {
		this.packingAmount = packingAmount;
	}

	public Float getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(Float theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Named isActive rather than getActive because the field is a primitive boolean, so under
	 * JavaBean naming the property is still active.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
