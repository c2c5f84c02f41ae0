/*
 * Plain bean pairing a consignment note level with the numbers of the generated notes and a map of
 * the packing notes awaiting approval, grouped by a string key.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import java.util.Map;
import obvatia.rest.client.entities.PackingNoteResource;

/**
 * The consignment notes made while packing a container, and the notes that still need approval.
 */
public class ConsignmentNoteGenerationInfoDTO {
	private int consignmentNoteLevel;
	/**
	 * The list is stored as given, not copied, so later changes made by the caller show through
	 * the getter.
	 */
	private List<Long> generatedConsignmentNoteNumberList;
	/**
	 * Null until set. Each key maps to the packing notes listed under it.
	 */
	private Map<String, List<PackingNoteResource>> consignmentNoteGenerationNotesToBeApproved;

	public int getConsignmentNoteLevel() {
		return consignmentNoteLevel;
	}

	public void setConsignmentNoteLevel(int consignmentNoteLevel) {
		this.consignmentNoteLevel = consignmentNoteLevel;
	}

	public List<Long> getGeneratedConsignmentNoteNumberList() {
		return generatedConsignmentNoteNumberList;
	}

	public void setGeneratedConsignmentNoteNumberList(List<Long> generatedConsignmentNoteNumberList) {
		this.generatedConsignmentNoteNumberList = generatedConsignmentNoteNumberList;
	}

	public Map<String, List<PackingNoteResource>> getConsignmentNoteGenerationNotesToBeApproved() {
		return consignmentNoteGenerationNotesToBeApproved;
	}

	public void setConsignmentNoteGenerationNotesToBeApproved(Map<String, List<PackingNoteResource>> consignmentNoteGenerationNotesToBeApproved) {
		this.consignmentNoteGenerationNotesToBeApproved = consignmentNoteGenerationNotesToBeApproved;
	}
}
