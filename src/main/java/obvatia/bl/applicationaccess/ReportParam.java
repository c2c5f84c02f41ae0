/*
 * Plain persistent value holder for one report parameter row, made of a run ID, a description, and
 * groups of string, number and date slots. All fields are read and written through matching
 * accessors, with no checks or derived values. The two value constructors fill only the main
 * number slot and, optionally, the main string slot; every other field keeps its Java default
 * until a setter runs.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * One parameter row of a report run, read by the report server.
 */
public class ReportParam extends PersistentObject {

	/**
	 * Serialization version of this class. Changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ID of the report run this row belongs to. No constructor sets it, so it stays 0 until
	 * setReportRunID is called.
	 */
	private long reportRunID;
	/**
	 * Free text; no logic in this class reads it.
	 */
	private String description;
	/**
	 * Main string slot and the only one a constructor fills; the numbered string slots start as
	 * null.
	 */
	private String stringValue;
	private String stringValue1;
	private String stringValue2;
	private String stringValue3;
	/**
	 * Main number slot, set by the two value constructors. The other number slots start at 0.0, so
	 * an unset slot cannot be told apart from a real zero.
	 */
	private double numberValue;
	private double number1Value;
	private double number2Value;
	private double number3Value;
	private double number4Value;
	private double number5Value;
	private double number6Value;
	private double number7Value;
	private double number8Value;
	private double number9Value;
	/**
	 * The only date slot; it is null until set.
	 */
	private Date dateValue1;
	/**
	 * Starts at 0 when not set.
	 */
	private int copyNumber;

	/**
	 * Creates an empty parameter; every field keeps its default.
	 */
	public ReportParam() {
	}

	public ReportParam(long id) {
		super(id);
	}

	/** The parameter with its number value. */
	public ReportParam(long id, double numberValue) {
		super(id);
		this.numberValue = numberValue;
	}

	/** The parameter with its number and string values. */
	public ReportParam(long id, double numberValue, String stringValue) {
		super(id);
		this.numberValue = numberValue;
		this.stringValue = stringValue;
	}

	public long getReportRunID() {
		return reportRunID;
	}

	public void setReportRunID(long reportRunID) {
		this.reportRunID = reportRunID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue1() {
		return stringValue1;
	}

	public void setStringValue1(String stringValue1) {
		this.stringValue1 = stringValue1;
	}

	public String getStringValue2() {
		return stringValue2;
	}

	public void setStringValue2(String stringValue2) {
		this.stringValue2 = stringValue2;
	}

	public String getStringValue3() {
		return stringValue3;
	}

	public void setStringValue3(String stringValue3) {
		this.stringValue3 = stringValue3;
	}

	public double getNumberValue() {
		return numberValue;
	}

	public void setNumberValue(double numberValue) {
		this.numberValue = numberValue;
	}

	public double getNumber1Value() {
		return number1Value;
	}

	public void setNumber1Value(double number1Value) {
		this.number1Value = number1Value;
	}

	public double getNumber2Value() {
		return number2Value;
	}

	public void setNumber2Value(double number2Value) {
		this.number2Value = number2Value;
	}

	public double getNumber3Value() {
		return number3Value;
	}

	public void setNumber3Value(double number3Value) {
		this.number3Value = number3Value;
	}

	public double getNumber4Value() {
		return number4Value;
	}

	public void setNumber4Value(double number4Value) {
		this.number4Value = number4Value;
	}

	public double getNumber5Value() {
		return number5Value;
	}

	public void setNumber5Value(double number5Value) {
		this.number5Value = number5Value;
	}

	public double getNumber6Value() {
		return number6Value;
	}

	public void setNumber6Value(double number6Value) {
		this.number6Value = number6Value;
	}

	public double getNumber7Value() {
		return number7Value;
	}

	public void setNumber7Value(double number7Value) {
		this.number7Value = number7Value;
	}

	public double getNumber8Value() {
		return number8Value;
	}

	public void setNumber8Value(double number8Value) {
		this.number8Value = number8Value;
	}

	public double getNumber9Value() {
		return number9Value;
	}

	public void setNumber9Value(double number9Value) {
		this.number9Value = number9Value;
	}

	/**
	 * The same Date object is returned and stored by the setter below; it is not copied in either
	 * direction.
	 */
	public Date getDateValue1() {
		return dateValue1;
	}

	public void setDateValue1(Date dateValue1) {
		this.dateValue1 = dateValue1;
	}

	public int getCopyNumber() {
		return copyNumber;
	}

	public void setCopyNumber(int copyNumber) {
		this.copyNumber = copyNumber;
	}
}
