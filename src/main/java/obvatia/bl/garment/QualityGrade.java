/*
 * Holds a quality grade as a persistent object with its code, defect and new-garment flags and
 * priority. It also picks the grade in which a customer's garment is issued by default, from the
 * customer's grades and the reason code.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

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

	/**
	 * The grade that a garment of the customer is issued in by default: the customer's grade for
	 * first issues when the reason code is a first issue, else the customer's grade; null when the
	 * customer has none.
	 */
	public static QualityGrade determineDefaultGrade(final long productID, final long sizeID, final Customer customer,
			final WearerEmployment wearerEmployment, final ReasonCode reasonCode) {
		if (customer == null) {
			return null;
		}
		// A first-issue reason wins only when the customer has a first-issue grade. With a null
		// reason code, a reason that is not a first issue, or no such grade, the customer's
		// general grade is returned, and that may itself be null.
		if (reasonCode != null && reasonCode.isFirstIssue() && customer.getFirstIssueGrade() != null) {
			return customer.getFirstIssueGrade();
		}
		return customer.getQualityGrade();
	}
}
