/*
 * One condition of a sorting rule, made of a sortField code and a referenceID.
 * SortingTubCalculator fills both from a SORTINGRULECOMPONENT row and hands the component to the
 * validator.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortingRuleComponent extends PersistentObject {

	private long referenceID;
	private int sortField;

	public SortingRuleComponent() {
		super();
	}

	public SortingRuleComponent(final long id) {
		super(id);
	}

	public long getReferenceID() {
		return referenceID;
	}

	public void setReferenceID(final long referenceID) {
		this.referenceID = referenceID;
	}

	public int getSortField() {
		return sortField;
	}

	public void setSortField(final int sortField) {
		this.sortField = sortField;
	}
}
