package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;

import java.io.Serializable;

/**
 * DTO for capturing a scanned soil container.
 */
public class SoilScannedContainerDTO implements Serializable {

	/**
	 * container is null until it is set. previousStayNumber defaults to 0.
	 */
	private ContainerResource container;
	private long previousStayNumber;
	private boolean containerLinkedToWorkstation;
	/**
	 * linkedToPackingNote and linkedToPackingNoteWithFutureDeliveryDate are set independently.
	 * Nothing here stops the second from being true while the first is false.
	 */
	private boolean linkedToPackingNote;
	private boolean linkedToPackingNoteWithFutureDeliveryDate;

	/**
	 * Gets the container entity.
	 *
	 * @return the container entity
	 */
	public ContainerResource getContainer() {
		return container;
	}

	/**
	 * Sets the container entity.
	 *
	 * @param container
	 *            the new container entity
	 */
	public void setContainer(ContainerResource container) {
		this.container = container;
	}

	/**
	 * Gets the previous stay number.
	 *
	 * @return the previous stay number
	 */
	public long getPreviousStayNumber() {
		return previousStayNumber;
	}

	/**
	 * Sets the previous stay number.
	 *
	 * @param previousStayNumber
	 *            the new previous stay number
	 */
	public void setPreviousStayNumber(long previousStayNumber) {
		this.previousStayNumber = previousStayNumber;
	}

	/**
	 * Checks if the container is linked to the workstation.
	 *
	 * @return true, if the container is linked to the workstation
	 */
	public boolean isContainerLinkedToWorkstation() {
		return containerLinkedToWorkstation;
	}

	/**
	 * Sets the flag for the container connected to the workstation
	 *
	 * @param containerLinkedToWorkstation
	 *            the new container connected to the workstation flag
	 */
	public void setContainerLinkedToWorkstation(boolean containerLinkedToWorkstation) {
		this.containerLinkedToWorkstation = containerLinkedToWorkstation;
	}

	/**
	 * Checks if the container is linked to a packing note.
	 *
	 * @return true, if the container is linked to a packing note
	 */
	public boolean isLinkedToPackingNote() {
		return linkedToPackingNote;
	}

	/**
	 * This is a plain assignment. It does not update the future-delivery-date flag.
	 */
	public void setLinkedToPackingNote(boolean linkedToPackingNote) {
		this.linkedToPackingNote = linkedToPackingNote;
	}

	/**
	 * @return the linkedToPackingNoteWithFutureDeliveryDate
	 */
	public boolean isLinkedToPackingNoteWithFutureDeliveryDate() {
		return linkedToPackingNoteWithFutureDeliveryDate;
	}

	/**
	 * @param linkedToPackingNoteWithFutureDeliveryDate
	 *            the linkedToPackingNoteWithFutureDeliveryDate to set
	 */
	public void setLinkedToPackingNoteWithFutureDeliveryDate(boolean linkedToPackingNoteWithFutureDeliveryDate) {
		this.linkedToPackingNoteWithFutureDeliveryDate = linkedToPackingNoteWithFutureDeliveryDate;
	}

}
