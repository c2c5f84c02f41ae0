/*
 * Splits a SelectionCriteria into its remaining conditions and five boolean rag flags, and keeps a
 * list of Stay objects beside them.
 */
package obvatia.dto.scan;

import obvatia.bl.garment.Stay;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;
import java.util.List;

public class RagInBatchSelectionDTO {

	private final SelectionCriteria selectionCriteria;
	private final List<Stay> stays;
	private final boolean ragNonPoolItems;
	private final boolean ragNonUnique;
	private final boolean ragPoolItems;
	private final boolean ragStockItems;
	private final boolean ragUnique;

	/**
	 * The constructor changes sc and keeps that same object, so afterwards neither sc nor
	 * getSelectionCriteria holds the five rag conditions.
	 */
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
		// A null criteria gives false for all five flags.
		if (sc == null) {
			return false;
		}
		final SelectionCriteria.ConditionObject co = sc.getConditionForField(field);
		if (co == null) {
			return false;
		}
		// Removal comes before the value test, so a condition whose value is FALSE, null or not a
		// Boolean is still removed and yields false.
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
