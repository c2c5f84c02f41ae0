/*
 * A persistent record with no logic that describes an item leaving circulation: the wearer and
 * department it belonged to, the product, the dates it went into and out of circulation, the
 * reason, its residual value and charged percentage, the invoice it links to, and a year and week.
 * Each field is read and written only through its own accessor pair, and nothing here checks the
 * fields or ties them together.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import java.util.Date;

/**
 * Identity comes from PersistentObject; both constructors only forward to it.
 */
public class VOutOfCirculationHistory extends PersistentObject {



	public VOutOfCirculationHistory() {
		super();
	}

	public VOutOfCirculationHistory(final long id) {
		super(id);
	}


	private String departmentDesc;

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setDepartmentDesc(final String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	private long departmentNumber;

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(final long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	/**
	 * Both dates may be null, and nothing here requires outofcircdate to come after incircdate.
	 */
	private Date incircdate;

	public Date getIncircdate() {
		return incircdate;
	}

	public void setIncircdate(final Date incircdate) {
		this.incircdate = incircdate;
	}

	/**
	 * Holds the InvoiceHeader object itself rather than its id, and stays null until set.
	 */
	private InvoiceHeader invoiceHeader;

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(final InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	private Date outofcircdate;

	public Date getOutofcircdate() {
		return outofcircdate;
	}

	public void setOutofcircdate(final Date outofcircdate) {
		this.outofcircdate = outofcircdate;
	}

	private String productcode;

	public String getProductcode() {
		return productcode;
	}

	public void setProductcode(final String productcode) {
		this.productcode = productcode;
	}

	private String productdesc;

	public String getProductdesc() {
		return productdesc;
	}

	public void setProductdesc(final String productdesc) {
		this.productdesc = productdesc;
	}

	private String reasoncode;

	public String getReasoncode() {
		return reasoncode;
	}

	public void setReasoncode(final String reasoncode) {
		this.reasoncode = reasoncode;
	}

	private String reasondesc;

	public String getReasondesc() {
		return reasondesc;
	}

	public void setReasondesc(final String reasondesc) {
		this.reasondesc = reasondesc;
	}

	/**
	 * residualvalue and tobechargedpercentage are plain doubles with no range or scale check, so
	 * callers must agree on how the percentage is expressed.
	 */
	private double residualvalue;

	public double getResidualvalue() {
		return residualvalue;
	}

	public void setResidualvalue(final double residualvalue) {
		this.residualvalue = residualvalue;
	}

	private double tobechargedpercentage;

	public double getTobechargedpercentage() {
		return tobechargedpercentage;
	}

	public void setTobechargedpercentage(final double tobechargedpercentage) {
		this.tobechargedpercentage = tobechargedpercentage;
	}

	/**
	 * Department and wearer are each kept as a number and as a text; the two are set
	 * independently, so they can disagree.
	 */
	private String wearerName;

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(final String wearerName) {
		this.wearerName = wearerName;
	}

	private long wearerNumber;

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(final long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	/**
	 * week and year are 0 until set, and no check ties them to the dates above.
	 */
	private int week;

	public int getWeek() {
		return week;
	}

	public void setWeek(final int week) {
		this.week = week;
	}

	private int year;

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}
}
