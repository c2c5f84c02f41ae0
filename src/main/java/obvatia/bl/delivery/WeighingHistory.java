/*
 * Persistent record of weights for one weighing date, split by customer, department, distribution
 * point and weighing category through link objects. It holds the clean and soil weights and the
 * business units that process and invoice them. Day number, week and year are separate ints beside
 * the date, and nothing here derives them from weighingDate or keeps them in step.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;

public class WeighingHistory extends PersistentObject {

	/**
	 * These hold link objects, not the Customer, Department or DistributionPoint types that the
	 * ticket and transaction classes use.
	 */
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private WeighingCategoryLink weighingCategoryLink;
	private Date weighingDate;
	/**
	 * Clean and soil weight share one row as doubles and default to 0.0 when unset. No unit or
	 * rounding is applied here.
	 */
	private double cleanWeight;
	/**
	 * Processing and invoicing each have their own business unit, which the code lets differ;
	 * either is null until set.
	 */
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	private double soilWeight;
	/**
	 * Stored independently of weighingDate. A caller must set them to match it, for example the
	 * week and year of that same date, since nothing here computes them.
	 */
	private int dayNumber;
	private int week;
	private int year;

	public WeighingHistory() {
	}

	public WeighingHistory(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public WeighingCategoryLink getWeighingCategoryLink() {
		return weighingCategoryLink;
	}

	public void setWeighingCategoryLink(WeighingCategoryLink weighingCategoryLink) {
		this.weighingCategoryLink = weighingCategoryLink;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public double getCleanWeight() {
		return cleanWeight;
	}

	public void setCleanWeight(double cleanWeight) {
		this.cleanWeight = cleanWeight;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public double getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
}
