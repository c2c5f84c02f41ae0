/*
 * Mutable holder for the result of consignment note generation: a level, packing notes grouped
 * under string keys while they await approval, and the list of generated note numbers. Both
 * collections start as empty instances, so their getters return non-null unless a setter stores
 * null. The getters hand out the live collections, so a caller that adds to them changes this
 * object.
 */
package obvatia.dtos.delivery;

import obvatia.bl.delivery.PackingNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsignmentNoteGenerationInfo {
	private int consignmentNoteLevel;
	private Map<String, List<PackingNote>> consignmentNoteGenerationNotesToBeApproved = new HashMap<String, List<PackingNote>>();
	private List<Long> generatedConsignmentNoteNumberList = new ArrayList<Long>();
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
	public Map<String, List<PackingNote>> getConsignmentNoteGenerationNotesToBeApproved() {
		return consignmentNoteGenerationNotesToBeApproved;
	}
	public void setConsignmentNoteGenerationNotesToBeApproved(
			Map<String, List<PackingNote>> consignmentNoteGenerationNotesToBeApproved) {
		this.consignmentNoteGenerationNotesToBeApproved = consignmentNoteGenerationNotesToBeApproved;
	}
}
