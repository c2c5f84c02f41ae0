/*
 * Plain bean describing one container being packed: the packing note container, the bulk note, the
 * packed notes and a future note. It also carries a theoretical weight, an employee and an
 * override user. It holds no logic and nothing links its fields; every reference is null and every
 * number 0 until set.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteResource;

/**
 * The container being packed with its bulk, packed and future packing notes.
 */
public class ContainerPackingInfo {
	private PackingNoteContainerResource packingNoteContainer;
	/**
	 * Null when no bulk note has been set, and the same holds for futurePackingNote.
	 */
	private PackingNoteResource bulkPackingNote;
	/**
	 * Stored as given, not copied, and null until set.
	 */
	private List<PackingNoteResource> packingNotes;
	private PackingNoteResource futurePackingNote;
	/**
	 * Reads 0.0 when unset, so a missing weight looks the same as a zero weight.
	 */
	private double containerTheoreticalWeight;
	private long employeeID;
	/**
	 * A long that reads 0 when never set; no field tells an unset value apart from a real 0.
	 */
	private long weightOverrideSystemUserID;
	private boolean containerAlreadyPacked;

	public PackingNoteContainerResource getPackingNoteContainer() {
		return packingNoteContainer;
	}

	public void setPackingNoteContainer(PackingNoteContainerResource packingNoteContainer) {
		this.packingNoteContainer = packingNoteContainer;
	}

	public PackingNoteResource getBulkPackingNote() {
		return bulkPackingNote;
	}

	public void setBulkPackingNote(PackingNoteResource bulkPackingNote) {
		this.bulkPackingNote = bulkPackingNote;
	}

	public List<PackingNoteResource> getPackingNotes() {
		return packingNotes;
	}

	public void setPackingNotes(List<PackingNoteResource> packingNotes) {
		this.packingNotes = packingNotes;
	}

	public PackingNoteResource getFuturePackingNote() {
		return futurePackingNote;
	}

	public void setFuturePackingNote(PackingNoteResource futurePackingNote) {
		this.futurePackingNote = futurePackingNote;
	}

	public double getContainerTheoreticalWeight() {
		return containerTheoreticalWeight;
	}

	public void setContainerTheoreticalWeight(double containerTheoreticalWeight) {
		this.containerTheoreticalWeight = containerTheoreticalWeight;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public long getWeightOverrideSystemUserID() {
		return weightOverrideSystemUserID;
	}

	public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
		this.weightOverrideSystemUserID = weightOverrideSystemUserID;
	}

	public boolean isContainerAlreadyPacked() {
		return containerAlreadyPacked;
	}

	public void setContainerAlreadyPacked(boolean containerAlreadyPacked) {
		this.containerAlreadyPacked = containerAlreadyPacked;
	}
}
