package obvatia.dto.scan;

import java.util.List;

import obvatia.bl.garment.Stay;
import obvatia.util.SelectionCriteria;

/**
 * The selection of a rag-in-batch run: which kinds of items to rag, read from the criteria's
 * boolean conditions of the same names (which are taken out of the criteria), the remaining
 * criteria, and the stays the items must be in.
 */
public class RagInBatchSelectionDTO {

	private final SelectionCriteria selectionCriteria;
	private final List<Stay> stays;
	private final boolean ragNonPoolItems;
	private final boolean ragNonUnique;
	private final boolean ragPoolItems;
	private final boolean ragStockItems;
	private final boolean ragUnique;

	public RagInBatchSelectionDTO(final SelectionCriteria sc, final List<Stay> stays) {
		this.selectionCriteria = sc;
		this.stays = stays;
		this.ragNonPoolItems = takeFlag(sc, "ragNonPoolItems");
		this.ragNonUnique = takeFlag(sc, "ragNonUnique");
		this.ragPoolItems = takeFlag(sc, "ragPoolItems");
		this.ragStockItems = takeFlag(sc, "ragStockItems");
		this.ragUnique = takeFlag(sc, "ragUnique");
	}

	private static boolean takeFlag(final SelectionCriteria sc, final String field) {
		if (sc == null) {
			return false;
		}
		final SelectionCriteria.ConditionObject co = sc.getConditionForField(field);
		if (co == null) {
			return false;
		}
		sc.removeCondition(co);
		return Boolean.TRUE.equals(co.getValue());
	}

	public SelectionCriteria getSelectionCriteria() {
		return selectionCriteria;
	}

	public List<Stay> getStays() {
		return stays;
	}

	public boolean isRagNonPoolItems() {
		return ragNonPoolItems;
	}

	public boolean isRagNonUnique() {
		return ragNonUnique;
	}

	public boolean isRagPoolItems() {
		return ragPoolItems;
	}

	public boolean isRagStockItems() {
		return ragStockItems;
	}

	public boolean isRagUnique() {
		return ragUnique;
	}
}
