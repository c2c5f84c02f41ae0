package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class QualityGrade extends PersistentObject {

	private String code;
	private boolean defectItem;
	private boolean newGarment;
	private int priority;

	public QualityGrade() {
		super();
	}

	public QualityGrade(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public boolean isDefectItem() {
		return defectItem;
	}

	public void setDefectItem(final boolean defectItem) {
		this.defectItem = defectItem;
	}

	public boolean isNewGarment() {
		return newGarment;
	}

	public void setNewGarment(final boolean newGarment) {
		this.newGarment = newGarment;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

}
