package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.rest.client.entities.SoilCountLineNonConfResource;

import java.io.Serializable;
import java.util.List;

/**
 * The Class SoilCountLineWSDTO, holds the soil count on workstation info.
 */
public class SoilCountLineWSDTO implements Serializable {
	/**
	 * The counts are plain ints with no range checks. Negative values or very large values are
	 * stored exactly as given.
	 */
	private long soilCountLineWSID;
	/**
	 * The product, size definition and finishing method references may be null when never set. The
	 * getters return them as stored, without any default.
	 */
	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	private FinishingMethodResource finishingMethod;
	private long soilCountLineID;
	private long workstationID;
	private int countKeyPad;
	private int countAbused;
	private int countRejected;
	private boolean unrelatedLoan;
	/**
	 * The getter and setter pass the list reference through without copying it. A change made to
	 * the list by the caller is visible through this object, and a never-set list is null rather
	 * than empty.
	 */
	private List<SoilCountLineNonConfResource> soilCountLineNonConfList;

	/**
	 * Gets the count key pad.
	 *
	 * @return the count key pad
	 */
	public int getCountKeyPad() {
		return countKeyPad;
	}

	/**
	 * Sets the count key pad.
	 *
	 * @param countKeyPad
	 *            the new count key pad
	 */
	public void setCountKeyPad(int countKeyPad) {
		this.countKeyPad = countKeyPad;
	}

	/**
	 * Gets the count abused.
	 *
	 * @return the count abused
	 */
	public int getCountAbused() {
		return countAbused;
	}

	/**
	 * Sets the count abused.
	 *
	 * @param countAbused
	 *            the new count abused
	 */
	public void setCountAbused(int countAbused) {
		this.countAbused = countAbused;
	}

	/**
	 * Gets the count rejected.
	 *
	 * @return the count rejected
	 */
	public int getCountRejected() {
		return countRejected;
	}

	/**
	 * Sets the count rejected.
	 *
	 * @param countRejected
	 *            the new count rejected
	 */
	public void setCountRejected(int countRejected) {
		this.countRejected = countRejected;
	}

	/**
	 * Gets the workstation ID.
	 *
	 * @return the workstationID
	 */
	public long getWorkstationID() {
		return workstationID;
	}

	/**
	 * Sets the workstation ID.
	 *
	 * @param workstationID
	 *            the new workstation ID
	 */
	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	/**
	 * Gets the product.
	 *
	 * @return the product
	 */
	public ProductResource getProduct() {
		return product;
	}

	/**
	 * Sets the product.
	 *
	 * @param product
	 *            the new product
	 */
	public void setProduct(ProductResource product) {
		this.product = product;
	}

	/**
	 * Gets the size definition.
	 *
	 * @return the size definition
	 */
	public SizeDefinitionResource getSizeDefinition() {
		return sizeDefinition;
	}

	/**
	 * Sets the size definition.
	 *
	 * @param sizeDefinition
	 *            the new size definition
	 */
	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * Gets the finishing method.
	 *
	 * @return the finishing method
	 */
	public FinishingMethodResource getFinishingMethod() {
		return finishingMethod;
	}

	/**
	 * Sets the finishing method.
	 *
	 * @param finishingMethod
	 *            the new finishing method
	 */
	public void setFinishingMethod(FinishingMethodResource finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	/**
	 * Gets the soil count line ID.
	 *
	 * @return the soilCountLineID
	 */
	public long getSoilCountLineID() {
		return soilCountLineID;
	}

	/**
	 * Sets the soil count line ID.
	 *
	 * @param soilCountLineID
	 *            the new soil count line ID
	 */
	public void setSoilCountLineID(long soilCountLineID) {
		this.soilCountLineID = soilCountLineID;
	}

	/**
	 * Gets the soil count line WS ID.
	 *
	 * @return the soilCountLineWSID
	 */
	public long getSoilCountLineWSID() {
		return soilCountLineWSID;
	}

	/**
	 * Sets the soil count line WS ID.
	 *
	 * @param soilCountLineWSID
	 *            the new soil count line WS ID
	 */
	public void setSoilCountLineWSID(long soilCountLineWSID) {
		this.soilCountLineWSID = soilCountLineWSID;
	}

	/**
	 * This returns the stored list itself, which is null if the list was never set.
	 */
	public List<SoilCountLineNonConfResource> getSoilCountLineNonConfList() {
		return soilCountLineNonConfList;
	}

	/**
	 * The setter keeps the caller's list reference rather than a copy of it.
	 */
	public void setSoilCountLineNonConfList(List<SoilCountLineNonConfResource> soilCountLineNonConfList) {
		this.soilCountLineNonConfList = soilCountLineNonConfList;
	}

	/**
	 * Checks if is unrelated loan.
	 *
	 * @return true, if is unrelated loan
	 */
	public boolean isUnrelatedLoan() {
		return unrelatedLoan;
	}

	/**
	 * Sets the flag unrelated loan.
	 *
	 * @param unrelatedLoan
	 *            the new flag unrelated loan
	 */
	public void setUnrelatedLoan(boolean unrelatedLoan) {
		this.unrelatedLoan = unrelatedLoan;
	}

}
