/*
 * Carries the user's choices for the commission report as a serializable bean of plain getters and
 * setters, with no checks or defaults beyond Java's.
 */
package obvatia.bl.message;

import java.io.Serializable;

/** The selections of the commission report (routes, employee kinds, totals, language). */
public class DTOCommisionReportInfo implements Serializable {

	/**
	 * A fixed id keeps the serialized form readable across rebuilds of the class, as long as its
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The route bounds are kept as strings, and nothing here checks that the minimum is not above
	 * the maximum.
	 */
	private String minRoute;
	private String maxRoute;
	/**
	 * The three employee-kind flags are independent, and all are false when unset.
	 */
	private boolean showDrivers;
	private boolean showSalesPersons;
	private boolean showAccountManagers;
	/**
	 * Stored as given, without a range check.
	 */
	private int showLevel;
	private boolean showTotalsPerEmployee;
	private String langCode;

	public String getMinRoute() {
		return minRoute;
	}

	public void setMinRoute(String minRoute) {
		this.minRoute = minRoute;
	}

	public String getMaxRoute() {
		return maxRoute;
	}

	public void setMaxRoute(String maxRoute) {
		this.maxRoute = maxRoute;
	}

	public boolean isShowDrivers() {
		return showDrivers;
	}

	public void setShowDrivers(boolean showDrivers) {
		this.showDrivers = showDrivers;
	}

	public boolean isShowSalesPersons() {
		return showSalesPersons;
	}

	public void setShowSalesPersons(boolean showSalesPersons) {
		this.showSalesPersons = showSalesPersons;
	}

	public boolean isShowAccountManagers() {
		return showAccountManagers;
	}

	public void setShowAccountManagers(boolean showAccountManagers) {
		this.showAccountManagers = showAccountManagers;
	}

	public int getShowLevel() {
		return showLevel;
	}

	public void setShowLevel(int showLevel) {
		this.showLevel = showLevel;
	}

	public boolean isShowTotalsPerEmployee() {
		return showTotalsPerEmployee;
	}

	public void setShowTotalsPerEmployee(boolean showTotalsPerEmployee) {
		this.showTotalsPerEmployee = showTotalsPerEmployee;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}
}
