/*
 * Plain bean linking one parent packing note to its bin packing notes.
 */
package obvatia.rest.client.dtos;

import java.util.ArrayList;
import java.util.List;
import obvatia.rest.client.entities.PackingNoteResource;

/**
 * A scanned parent packing note with its bin packing notes.
 */
public class ContainerPackingBinNotesInfo {
	private PackingNoteResource parentPackingNote;
	/**
	 * Starts as an empty list, so the getter returns null only if the setter was given null. The
	 * setter replaces the list rather than copying it.
	 */
	private List<PackingNoteResource> binPackingNotes = new ArrayList<>();

	public PackingNoteResource getParentPackingNote() {
		return parentPackingNote;
	}

	public void setParentPackingNote(PackingNoteResource parentPackingNote) {
		this.parentPackingNote = parentPackingNote;
	}

	public List<PackingNoteResource> getBinPackingNotes() {
		return binPackingNotes;
	}

	public void setBinPackingNotes(List<PackingNoteResource> binPackingNotes) {
		this.binPackingNotes = binPackingNotes;
	}
}
