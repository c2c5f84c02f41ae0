/*
 * Holds one row of revenue price band calculation history as a plain persistent bean with no logic
 * of its own. A caller fills it through the setters and a persistence layer reads it back through
 * the getters. Each row ties a customer link and a general price list to a calculation date, up to
 * six period averages, the band codes before and after, and a manual change flag with a lock date.
 * Nothing in the class checks that the filled averages agree with numberOfPeriods, so keeping them
 * consistent is the caller's job.
 */
package obvatia.bl.price.band;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.price.GeneralPriceList;

/**
 * A calculation of the revenue price band of a customer: the average revenues of the periods and the band before and after.
 */
public class RPBandCalculationHist extends PersistentObject {

	private CustomerLink customerLink;
	private GeneralPriceList generalPriceList;
	private Date calculationDate;
	/**
	 * Primitive int, so it reads 0 on a fresh object until setNumberOfPeriods is called.
	 */
	private int numberOfPeriods;
	/**
	 * The six averages are boxed Double, so a period that was never set stays null rather than
	 * 0.0, and callers that unbox them must check for null first. For example, with
	 * numberOfPeriods set to 3, nothing here fills or clears periods 4 to 6.
	 */
	private Double averageRevenuePeriod1;
	private Double averageRevenuePeriod2;
	private Double averageRevenuePeriod3;
	private Double averageRevenuePeriod4;
	private Double averageRevenuePeriod5;
	private Double averageRevenuePeriod6;
	/**
	 * Both band codes are plain strings, not band objects, so no lookup or validation happens here
	 * and the current and new code may be equal.
	 */
	private String currentBandCode;
	private String newBandCode;
	/**
	 * Primitive boolean, false until set.
	 */
	private boolean manualChange;
	/**
	 * A java.sql.Date that stays null until set; no check ties it to calculationDate.
	 */
	private Date lockedUntilDate;

	/**
	 * Leaves every field at its Java default; the id constructor below only passes the id on to
	 * PersistentObject.
	 */
	public RPBandCalculationHist() {
	}

	public RPBandCalculationHist(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public Date getCalculationDate() {
		return calculationDate;
	}

	public void setCalculationDate(Date calculationDate) {
		this.calculationDate = calculationDate;
	}

	public int getNumberOfPeriods() {
		return numberOfPeriods;
	}

	public void setNumberOfPeriods(int numberOfPeriods) {
		this.numberOfPeriods = numberOfPeriods;
	}

	public Double getAverageRevenuePeriod1() {
		return averageRevenuePeriod1;
	}

	public void setAverageRevenuePeriod1(Double averageRevenuePeriod1) {
		this.averageRevenuePeriod1 = averageRevenuePeriod1;
	}

	public Double getAverageRevenuePeriod2() {
		return averageRevenuePeriod2;
	}

	public void setAverageRevenuePeriod2(Double averageRevenuePeriod2) {
		this.averageRevenuePeriod2 = averageRevenuePeriod2;
	}

	public Double getAverageRevenuePeriod3() {
		return averageRevenuePeriod3;
	}

	public void setAverageRevenuePeriod3(Double averageRevenuePeriod3) {
		this.averageRevenuePeriod3 = averageRevenuePeriod3;
	}

	public Double getAverageRevenuePeriod4() {
		return averageRevenuePeriod4;
	}

	public void setAverageRevenuePeriod4(Double averageRevenuePeriod4) {
		this.averageRevenuePeriod4 = averageRevenuePeriod4;
	}

	public Double getAverageRevenuePeriod5() {
		return averageRevenuePeriod5;
	}

	public void setAverageRevenuePeriod5(Double averageRevenuePeriod5) {
		this.averageRevenuePeriod5 = averageRevenuePeriod5;
	}

	public Double getAverageRevenuePeriod6() {
		return averageRevenuePeriod6;
	}

	public void setAverageRevenuePeriod6(Double averageRevenuePeriod6) {
		this.averageRevenuePeriod6 = averageRevenuePeriod6;
	}

	public String getCurrentBandCode() {
		return currentBandCode;
	}

	public void setCurrentBandCode(String currentBandCode) {
		this.currentBandCode = currentBandCode;
	}

	public String getNewBandCode() {
		return newBandCode;
	}

	public void setNewBandCode(String newBandCode) {
		this.newBandCode = newBandCode;
	}

	public boolean isManualChange() {
		return manualChange;
	}

	public void setManualChange(boolean manualChange) {
		this.manualChange = manualChange;
	}

	public Date getLockedUntilDate() {
		return lockedUntilDate;
	}

	public void setLockedUntilDate(Date lockedUntilDate) {
		this.lockedUntilDate = lockedUntilDate;
	}

}
