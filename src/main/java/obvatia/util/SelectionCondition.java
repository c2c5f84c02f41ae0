/*
 * A plain bean for one stored condition. selectionCriteriaID holds the ID of the criteria it
 * belongs to. The operators are int codes, and the value is kept as text, unlike the Object value
 * of SelectionCriteria.ConditionObject.
 */
package obvatia.util;

import obvatia.bl.PersistentObject;

/**
 * One stored condition (field, operator, value) of a saved selection of a grid.
 */
public class SelectionCondition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long selectionCriteriaID;
	private String field;
	/**
	 * Unset operators stay 0, which is none of the codes listed in SelectionCriteria.
	 */
	private int operator;
	private String value;
	private int boolOperator;

	public SelectionCondition() {
	}

	public SelectionCondition(long id) {
		super(id);
	}

	public long getSelectionCriteriaID() {
		return selectionCriteriaID;
	}

	public void setSelectionCriteriaID(long selectionCriteriaID) {
		this.selectionCriteriaID = selectionCriteriaID;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getBoolOperator() {
		return boolOperator;
	}

	public void setBoolOperator(int boolOperator) {
		this.boolOperator = boolOperator;
	}
}
