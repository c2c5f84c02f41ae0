/*
 * Parameters with chaining setters that DeliveryNoteGenerator reads for every note it makes. The
 * delivery date is copied onto each note, an employee ID above 0 becomes the note's employee, and
 * a null buDto makes both business units -1, so the notes get none.
 */
package obvatia.bl.delivery;

import java.sql.Date;

/** The parameters of the delivery notes that a delivery note generation makes. */
public class DeliveryNoteForDeliveryNoteGeneration {

	private long employeeID;
	private Date deliveryDate;
	private DTOBusinessUnitForDeliveryNoteGeneration buDto;

	public long getEmployeeID() {
		return employeeID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
		return this;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		return this;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto() {
		return buDto;
	}

	public DeliveryNoteForDeliveryNoteGeneration setBuDto(DTOBusinessUnitForDeliveryNoteGeneration buDto) {
		this.buDto = buDto;
		return this;
	}
}
