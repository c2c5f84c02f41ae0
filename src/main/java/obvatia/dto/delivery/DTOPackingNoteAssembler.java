/*
 * A static helper that copies selected packing note fields into a DTOPackingNote.
 */
package obvatia.dto.delivery;

import obvatia.bl.delivery.PackingNote;

/** Makes the printing DTOs of packing notes. */
public final class DTOPackingNoteAssembler {

	/**
	 * Private, so the class is never instantiated.
	 */
	private DTOPackingNoteAssembler() {
	}

	/** The packing note as a DTO for printing: its ID, note number, delivery date and customer. */
	public static DTOPackingNote createDTOPackingNoteInfoForPrinting(PackingNote packingNote) {
		DTOPackingNote dto = new DTOPackingNote(packingNote.getID());
		dto.setNoteNumber(packingNote.getNoteNumber());
		dto.setDeliveryDate(packingNote.getDeliveryDate());
		// Without a customer, customerID stays 0.
		if (packingNote.getCustomer() != null) {
			dto.setCustomerID(packingNote.getCustomer().getID());
		}
		return dto;
	}
}
