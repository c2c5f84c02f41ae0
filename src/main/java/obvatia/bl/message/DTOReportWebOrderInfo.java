/*
 * Carries the user's choices for the web order report as a serializable bean of plain getters and
 * setters, with no checks; unset flags are false and numbers are zero.
 */
package obvatia.bl.message;

import java.io.Serializable;

/** The selections of the web and internet order report. */
public class DTOReportWebOrderInfo implements Serializable {

	/**
	 * A fixed id keeps the serialized form readable across rebuilds of the class, as long as its
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The date is held as a long and stored and returned unchanged; nothing here converts it.
	 */
	private long countDate;
	/**
	 * Stored as given, without a range check.
	 */
	private int showLevelInt;
	private boolean showCounts;
	private boolean showOrders;
	/**
	 * Each flag is independent of the others, and all are false until set.
	 */
	private boolean pagePerConsPoint;
	private boolean showWebOrderTotals;
	private boolean productDescriptionOnly;
	private boolean allDepartments;

	public long getCountDate() {
		return countDate;
	}

	public void setCountDate(long countDate) {
		this.countDate = countDate;
	}

	public int getShowLevelInt() {
		return showLevelInt;
	}

	public void setShowLevelInt(int showLevelInt) {
		this.showLevelInt = showLevelInt;
	}

	public boolean isShowCounts() {
		return showCounts;
	}

	public void setShowCounts(boolean showCounts) {
		this.showCounts = showCounts;
	}

	public boolean isShowOrders() {
		return showOrders;
	}

	public void setShowOrders(boolean showOrders) {
		this.showOrders = showOrders;
	}

	public boolean isPagePerConsPoint() {
		return pagePerConsPoint;
	}

	public void setPagePerConsPoint(boolean pagePerConsPoint) {
		this.pagePerConsPoint = pagePerConsPoint;
	}

	public boolean isShowWebOrderTotals() {
		return showWebOrderTotals;
	}

	public void setShowWebOrderTotals(boolean showWebOrderTotals) {
		this.showWebOrderTotals = showWebOrderTotals;
	}

	public boolean isProductDescriptionOnly() {
		return productDescriptionOnly;
	}

	public void setProductDescriptionOnly(boolean productDescriptionOnly) {
		this.productDescriptionOnly = productDescriptionOnly;
	}

	public boolean isAllDepartments() {
		return allDepartments;
	}

	public void setAllDepartments(boolean allDepartments) {
		this.allDepartments = allDepartments;
	}
}
