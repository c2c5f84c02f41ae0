/*
 * Carries the data for packing one container: the container, a bulk packing note, the other
 * packing notes, a theoretical weight and an employee ID. It also holds a future packing note, a
 * weight override user and an already-packed flag, which are filled afterwards through setters.
 * The five-argument constructor never touches those last three. futurePackingNote therefore stays
 * null, weightOverrideSystemUserID stays 0 and containerAlreadyPacked stays false until they are
 * set.
 */
package obvatia.dtos.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;

import java.util.List;

public class ContainerPackingDTO {

	private PackingNoteContainer packingNoteContainer;
	private PackingNote bulkPackingNote;
	private List<PackingNote> packingNotes;
	private PackingNote futurePackingNote;
	private double containerTheoreticalWeight;
	/**
	 * Stays 0 unless setWeightOverrideSystemUserID is called, since neither constructor assigns
	 * it.
	 */
	private long weightOverrideSystemUserID;
	private long employeeID;
	private boolean containerAlreadyPacked;
	
	
	/**
	 * Leaves every reference null, numbers zero and the flag false, so callers must fill the
	 * fields through setters before use.
	 */
	public ContainerPackingDTO(){}
	
	public ContainerPackingDTO(PackingNoteContainer packingNoteContainer, PackingNote bulkPackingNote, List<PackingNote> packingNotes, double containerTheoreticalWeight, long employeeID) {
		this.packingNoteContainer=packingNoteContainer;
		this.bulkPackingNote=bulkPackingNote;
		// The caller's list is stored as given, so later changes to it show through
		// getPackingNotes.
		this.packingNotes=packingNotes;
		this.containerTheoreticalWeight=containerTheoreticalWeight;
		this.employeeID=employeeID;
	}


	public PackingNoteContainer getPackingNoteContainer() {
		return packingNoteContainer;
	}


	public void setPackingNoteContainer(PackingNoteContainer packingNoteContainer) {
		this.packingNoteContainer = packingNoteContainer;
	}


	public PackingNote getBulkPackingNote() {
		return bulkPackingNote;
	}


	public void setBulkPackingNote(PackingNote bulkPackingNote) {
		this.bulkPackingNote = bulkPackingNote;
	}


	public List<PackingNote> getPackingNotes() {
		return packingNotes;
	}


	public void setPackingNotes(List<PackingNote> packingNotes) {
		this.packingNotes = packingNotes;
	}


	public PackingNote getFuturePackingNote() {
		return futurePackingNote;
	}


	public void setFuturePackingNote(PackingNote futurePackingNote) {
		this.futurePackingNote = futurePackingNote;
	}


	public double getContainerTheoreticalWeight() {
		return containerTheoreticalWeight;
	}


	public void setContainerTheoreticalWeight(double containerTheoreticalWeight) {
		this.containerTheoreticalWeight = containerTheoreticalWeight;
	}


	public long getWeightOverrideSystemUserID() {
		return weightOverrideSystemUserID;
	}


	public boolean isContainerAlreadyPacked() {
		return containerAlreadyPacked;
	}

	public void setContainerAlreadyPacked(boolean containerAlreadyPacked) {
		this.containerAlreadyPacked = containerAlreadyPacked;
	}

	public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
		this.weightOverrideSystemUserID = weightOverrideSystemUserID;
	}


	public long getEmployeeID() {
		return employeeID;
	}


	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}
	
	
}
