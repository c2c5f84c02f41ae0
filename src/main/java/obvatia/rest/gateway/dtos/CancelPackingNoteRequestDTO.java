package obvatia.rest.gateway.dtos;

/**
 * Request to cancel a packing note.
 * 
 * 
 */
public class CancelPackingNoteRequestDTO {
	/**
	 * A primitive long: an unset note number reads as 0, so 0 cannot be told apart from a missing
	 * value.
	 */
	private long noteNumber;
	/**
	 * A boxed Boolean, so null means no choice was given. Its getter is named "is" but returns
	 * Boolean, which JavaBeans introspection does not treat as a property getter.
	 */
	private Boolean restoreDeliveryVariations;

	/**
	 * @return the noteNumber
	 */
	public long getNoteNumber() {
		return noteNumber;
	}

	/**
	 * @param noteNumber
	 *            the noteNumber to set
	 */
	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	/**
	 * @return the restoreDeliveryVariations
	 */
	public Boolean isRestoreDeliveryVariations() {
		return restoreDeliveryVariations;
	}

	/**
	 * @param restoreDeliveryVariations
	 *            the restoreDeliveryVariations to set
	 */
	public void setRestoreDeliveryVariations(Boolean restoreDeliveryVariations) {
		this.restoreDeliveryVariations = restoreDeliveryVariations;
	}
}
