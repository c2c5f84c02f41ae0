/*
 * Serializable, mutable row for a product line: an ID, the size definition and finishing method
 * objects, delivered quantities, a packing sequence and put-up settings. All fields are set
 * through setters after the default constructor, and nothing is derived or checked.
 */
package obvatia.dto.product;

import java.io.Serializable;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;

public class DTOProductForConsNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Holds the SizeDefinition and FinishingMethod objects themselves rather than codes, so they
	 * must be serializable for this row to serialize.
	 */
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * deliveredQty and deliveredCogQty are separate counts; neither is derived from the other
	 * here.
	 */
	private int deliveredQty;
	private int deliveredCogQty;
	/**
	 * Sequence number, 0 until set.
	 */
	private int productPackingSeq;
	/**
	 * The plpc fields hold a custom code, a custom description and a specific put-up type, and
	 * productPutUpType is kept beside them; this class does not choose between the two put-up
	 * types.
	 */
	private String plpcCustomCode;
	private String plpcCustomDesc;
	private int plpcSpecificPutUpType;
	private int productPutUpType;

	public long getID() {
		return id;
	}

	/**
	 * Unlike the DTOs built on PersistentObject, the ID here is a plain field with a setter.
	 */
	public void setID(long id) {
		this.id = id;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public int getDeliveredCogQty() {
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(int deliveredCogQty) {
		this.deliveredCogQty = deliveredCogQty;
	}

	public int getProductPackingSeq() {
		return productPackingSeq;
	}

	public void setProductPackingSeq(int productPackingSeq) {
		this.productPackingSeq = productPackingSeq;
	}

	public String getPlpcCustomCode() {
		return plpcCustomCode;
	}

	public void setPlpcCustomCode(String plpcCustomCode) {
		this.plpcCustomCode = plpcCustomCode;
	}

	public String getPlpcCustomDesc() {
		return plpcCustomDesc;
	}

	public void setPlpcCustomDesc(String plpcCustomDesc) {
		this.plpcCustomDesc = plpcCustomDesc;
	}

	public int getPlpcSpecificPutUpType() {
		return plpcSpecificPutUpType;
	}

	public void setPlpcSpecificPutUpType(int plpcSpecificPutUpType) {
		this.plpcSpecificPutUpType = plpcSpecificPutUpType;
	}

	public int getProductPutUpType() {
		return productPutUpType;
	}

	public void setProductPutUpType(int productPutUpType) {
		this.productPutUpType = productPutUpType;
	}
}
