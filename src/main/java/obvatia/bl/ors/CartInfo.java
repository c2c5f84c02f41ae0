/*
 * Extends Cart with a treatment type flattened into plain fields and with load figures, so one
 * object carries a cart, its treatment type and what is loaded on it. Nothing ties these fields to
 * the cart's own references; whoever fills them keeps them consistent.
 */
package obvatia.bl.ors;

import obvatia.bl.ors.Cart;

public class CartInfo extends Cart {

	/**
	 * An ID, not a TreatmentType reference; 0 until set.
	 */
	private long treatmentTypeID;
	private String treatmentTypeDesc;
	/**
	 * Colour kept as a String in whatever form the caller stores.
	 */
	private String treatmentTypeColor;
	private String treatmentTypeCode;
	private boolean treatmentAllowResterilization;
	private int dummyCounterTreatmentType;
	/**
	 * Count and volume are separate fields; setting one never recomputes the other.
	 */
	private int packsLoadedNo;
	/**
	 * A double, while CartType keeps maxVolume as an int.
	 */
	private double packsLoadedVolume;

	public CartInfo() {
	}

	public CartInfo(long id) {
		super(id);
	}

	public long getTreatmentTypeID() {
		return treatmentTypeID;
	}

	public void setTreatmentTypeID(long treatmentTypeID) {
		this.treatmentTypeID = treatmentTypeID;
	}

	public String getTreatmentTypeDesc() {
		return treatmentTypeDesc;
	}

	public void setTreatmentTypeDesc(String treatmentTypeDesc) {
		this.treatmentTypeDesc = treatmentTypeDesc;
	}

	public String getTreatmentTypeColor() {
		return treatmentTypeColor;
	}

	public void setTreatmentTypeColor(String treatmentTypeColor) {
		this.treatmentTypeColor = treatmentTypeColor;
	}

	public String getTreatmentTypeCode() {
		return treatmentTypeCode;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode) {
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public boolean isTreatmentAllowResterilization() {
		return treatmentAllowResterilization;
	}

	public void setTreatmentAllowResterilization(boolean treatmentAllowResterilization) {
		this.treatmentAllowResterilization = treatmentAllowResterilization;
	}

	public int getDummyCounterTreatmentType() {
		return dummyCounterTreatmentType;
	}

	public void setDummyCounterTreatmentType(int dummyCounterTreatmentType) {
		this.dummyCounterTreatmentType = dummyCounterTreatmentType;
	}

	public int getPacksLoadedNo() {
		return packsLoadedNo;
	}

	public void setPacksLoadedNo(int packsLoadedNo) {
		this.packsLoadedNo = packsLoadedNo;
	}

	public double getPacksLoadedVolume() {
		return packsLoadedVolume;
	}

	public void setPacksLoadedVolume(double packsLoadedVolume) {
		this.packsLoadedVolume = packsLoadedVolume;
	}
}
