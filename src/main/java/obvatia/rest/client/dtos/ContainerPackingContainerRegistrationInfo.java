/*
 * Plain bean pairing the packing note that a container is registered on with the brand type string
 * of the weighing scale.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.PackingNoteResource;

/**
 * A packing note to register a container on, and the brand type of the scale.
 */
public class ContainerPackingContainerRegistrationInfo {
	private PackingNoteResource packingNote;
	/**
	 * A free string. No values are checked here, and it is null until set.
	 */
	private String weighingScaleBrandType;

	public PackingNoteResource getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNoteResource packingNote) {
		this.packingNote = packingNote;
	}

	public String getWeighingScaleBrandType() {
		return weighingScaleBrandType;
	}

	public void setWeighingScaleBrandType(String weighingScaleBrandType) {
		this.weighingScaleBrandType = weighingScaleBrandType;
	}
}
