package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.WeighingTransactionResource;

import java.io.Serializable;

/**
 * The Class SoilWeighingContainerValidationInfoDTO.
 */
public class SoilWeighingContainerValidationInfoDTO implements Serializable {

	/**
	 * container and lastWeighingTransaction are null until they are set. The four flags default to
	 * false.
	 */
	private ContainerResource container;

	/**
	 * The accessors are named isLinkedPackingNote and isConnectedBundles, so the bean property
	 * names match the field names.
	 */
	private boolean linkedPackingNote;
	private boolean connectedBundles;
	private boolean connectedToWorkstation;
	private boolean linkedCustomerValidForSoilWeighing;
	/**
	 * A null value here means no transaction was supplied. It cannot be told apart from a
	 * container that has never been weighed, unless the caller sets this field explicitly.
	 */
	private WeighingTransactionResource lastWeighingTransaction;

	/**
	 * Gets the container.
	 *
	 * @return the container
	 */
	public ContainerResource getContainer() {
		return container;
	}

	/**
	 * Sets the container.
	 *
	 * @param container
	 *            the new container
	 */
	public void setContainer(ContainerResource container) {
		this.container = container;
	}

	/**
	 * Sets the connected to workstation flag for the container
	 * 
	 * @param connectedToWorkstation
	 */
	public void setConnectedToWorkstation(boolean connectedToWorkstation) {
		this.connectedToWorkstation = connectedToWorkstation;
	}

	/**
	 * Sets the linked packing note flag for the container
	 * 
	 * @param linkedPackingNote
	 */
	public void setLinkedPackingNote(boolean linkedPackingNote) {
		this.linkedPackingNote = linkedPackingNote;
	}

	/**
	 * Checks if is connected to workstation.
	 *
	 * @return true, if is connected to workstation
	 */
	public boolean isConnectedToWorkstation() {
		return connectedToWorkstation;
	}

	/**
	 * Checks if is linked packing note.
	 *
	 * @return true, if is linked packing note
	 */
	public boolean isLinkedPackingNote() {
		return linkedPackingNote;
	}

	/**
	 * Checks if the container has connected bundles.
	 *
	 * @return true, if the container has connected bundles
	 */
	public boolean isConnectedBundles() {
		return connectedBundles;
	}

	/**
	 * Sets the connected bundles flag for the container.
	 *
	 * @param connectedBundles
	 *            the new connected bundles flag
	 */
	public void setConnectedBundles(boolean connectedBundles) {
		this.connectedBundles = connectedBundles;
	}

	/**
	 * Checks if the linked customer is valid for soil weighing.
	 *
	 * @return true, if is linked customer valid for soil weighing
	 */
	public boolean isLinkedCustomerValidForSoilWeighing() {
		return linkedCustomerValidForSoilWeighing;
	}

	/**
	 * Sets the flag for the linked customer being valid for soil weighing.
	 *
	 * @param linkedCustomerValidForSoilWeighing
	 *            true, if the linked customer is valid for soil weighing
	 */
	public void setLinkedCustomerValidForSoilWeighing(boolean linkedCustomerValidForSoilWeighing) {
		this.linkedCustomerValidForSoilWeighing = linkedCustomerValidForSoilWeighing;
	}

	/**
	 * Gets the last weighing transaction
	 */
	public WeighingTransactionResource getLastWeighingTransaction() {
		// This returns the stored reference, or null if it was never set.
		return lastWeighingTransaction;
	}

	/**
	 * Set the last weighing transaction for the container
	 * 
	 * @param lastWeighingTransaction
	 *            the new weighing transaction
	 */
	public void setLastWeighingTransaction(WeighingTransactionResource lastWeighingTransaction) {
		this.lastWeighingTransaction = lastWeighingTransaction;
	}

}
