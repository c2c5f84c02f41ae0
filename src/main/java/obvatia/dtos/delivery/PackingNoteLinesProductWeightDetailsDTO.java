/*
 * Reports three yes/no findings about a packing note's lines: whether every product has a weighing
 * category, whether every product has a theoretical weight, and whether the note has no lines at
 * all. All flags default to false. A fresh instance therefore reads as "not defined for all
 * products" and "has lines" until the setters are called.
 */
package obvatia.dtos.delivery;

public class PackingNoteLinesProductWeightDetailsDTO {
	private boolean weighingCategoryDefinedForAllProducts;
	private boolean theoreticalWeightDefinedForAllProducts;
	private boolean packingNoteWithoutLines;

	public boolean isWeighingCategoryDefinedForAllProducts() {
		return weighingCategoryDefinedForAllProducts;
	}

	public void setWeighingCategoryDefinedForAllProducts(boolean weighingCategoryDefinedForAllProducts) {
		this.weighingCategoryDefinedForAllProducts = weighingCategoryDefinedForAllProducts;
	}

	public boolean isTheoreticalWeightDefinedForAllProducts() {
		return theoreticalWeightDefinedForAllProducts;
	}

	public void setTheoreticalWeightDefinedForAllProducts(boolean theoreticalWeightDefinedForAllProducts) {
		this.theoreticalWeightDefinedForAllProducts = theoreticalWeightDefinedForAllProducts;
	}

	public boolean isPackingNoteWithoutLines() {
		return packingNoteWithoutLines;
	}

	public void setPackingNoteWithoutLines(boolean packingNoteWithoutLines) {
		this.packingNoteWithoutLines = packingNoteWithoutLines;
	}
	
	

}
