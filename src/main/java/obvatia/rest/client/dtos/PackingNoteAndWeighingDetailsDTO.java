/*
 * Plain bean pairing a packing note with three flags about its lines. The flags are set on their
 * own and are not derived from the note here.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.PackingNoteResource;

/**
 * A packing note with what its lines define for weighing.
 */
public class PackingNoteAndWeighingDetailsDTO {
	private PackingNoteResource packingNote;
	/**
	 * All three flags default to false, so an unfilled DTO reads as a note with lines whose
	 * weights and categories are not defined for all products.
	 */
	private boolean packingNoteWithoutLines;
	/**
	 * Mirrors the two flags of CleanReturnWeighingContainerValidationInfoDTO, but for a packing
	 * note instead of a container.
	 */
	private boolean theoreticalWeightDefinedForAllProducts;
	private boolean weighingCategoryDefinedForAllProducts;

	public PackingNoteResource getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNoteResource packingNote) {
		this.packingNote = packingNote;
	}

	public boolean isPackingNoteWithoutLines() {
		return packingNoteWithoutLines;
	}

	public void setPackingNoteWithoutLines(boolean packingNoteWithoutLines) {
		this.packingNoteWithoutLines = packingNoteWithoutLines;
	}

	public boolean isTheoreticalWeightDefinedForAllProducts() {
		return theoreticalWeightDefinedForAllProducts;
	}

	public void setTheoreticalWeightDefinedForAllProducts(boolean theoreticalWeightDefinedForAllProducts) {
		this.theoreticalWeightDefinedForAllProducts = theoreticalWeightDefinedForAllProducts;
	}

	public boolean isWeighingCategoryDefinedForAllProducts() {
		return weighingCategoryDefinedForAllProducts;
	}

	public void setWeighingCategoryDefinedForAllProducts(boolean weighingCategoryDefinedForAllProducts) {
		this.weighingCategoryDefinedForAllProducts = weighingCategoryDefinedForAllProducts;
	}
}
