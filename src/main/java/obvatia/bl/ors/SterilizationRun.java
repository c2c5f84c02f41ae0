/*
 * Persistent record of one sterilization run on a sterilizer, with its charge number, operator,
 * treatment type, status and business unit. It holds separate groups of fields for the
 * sterilization time, the cool-down window, a rejection (employee, reason, date) and a recall
 * (employee, reason, report flag). Setters do no checks, so ordering the cool-down times or
 * filling a group as a whole is left to callers.
 */
package obvatia.bl.ors;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;

public class SterilizationRun extends PersistentObject {

	private Sterilizer sterilizer;
	/**
	 * Free text; nothing here checks its format or that it is unique.
	 */
	private String chargeNumber;
	private Employee employee;
	private TreatmentType treatmentType;
	private ReasonCode rejectReasonCode;
	private Timestamp sterilizationTimestamp;
	/**
	 * A raw int code, with no mapping defined in this class.
	 */
	private int status;
	/**
	 * Start and end are set apart, so either may be null and nothing requires the start to come
	 * before the end.
	 */
	private Timestamp coolDownStartTime;
	private Timestamp coolDownEndTime;
	private Employee rejectEmployee;
	/**
	 * A java.sql.Date, unlike the Timestamp fields; JDBC maps it to SQL DATE, so the time of day
	 * should not be relied on.
	 */
	private Date rejectTimestamp;
	/**
	 * The recall fields are not set in memory by RecallPacksExecutor; it writes only the matching
	 * database columns, from its own arguments.
	 */
	private Employee recallEmployee;
	private ReasonCode recallReasonCode;
	/**
	 * RecallPacksExecutor reads this flag and stores it as "Y" or "N" when it recalls the run.
	 */
	private boolean recallReportPrinted;
	private BusinessUnit businessUnit;

	public SterilizationRun() {
	}

	public SterilizationRun(long id) {
		super(id);
	}

	public Sterilizer getSterilizer() {
		return sterilizer;
	}

	public void setSterilizer(Sterilizer sterilizer) {
		this.sterilizer = sterilizer;
	}

	public String getChargeNumber() {
		return chargeNumber;
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public ReasonCode getRejectReasonCode() {
		return rejectReasonCode;
	}

	public void setRejectReasonCode(ReasonCode rejectReasonCode) {
		this.rejectReasonCode = rejectReasonCode;
	}

	public Timestamp getSterilizationTimestamp() {
		return sterilizationTimestamp;
	}

	public void setSterilizationTimestamp(Timestamp sterilizationTimestamp) {
		this.sterilizationTimestamp = sterilizationTimestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getCoolDownStartTime() {
		return coolDownStartTime;
	}

	public void setCoolDownStartTime(Timestamp coolDownStartTime) {
		this.coolDownStartTime = coolDownStartTime;
	}

	public Timestamp getCoolDownEndTime() {
		return coolDownEndTime;
	}

	public void setCoolDownEndTime(Timestamp coolDownEndTime) {
		this.coolDownEndTime = coolDownEndTime;
	}

	public Employee getRejectEmployee() {
		return rejectEmployee;
	}

	public void setRejectEmployee(Employee rejectEmployee) {
		this.rejectEmployee = rejectEmployee;
	}

	public Date getRejectTimestamp() {
		return rejectTimestamp;
	}

	public void setRejectTimestamp(Date rejectTimestamp) {
		this.rejectTimestamp = rejectTimestamp;
	}

	public Employee getRecallEmployee() {
		return recallEmployee;
	}

	public void setRecallEmployee(Employee recallEmployee) {
		this.recallEmployee = recallEmployee;
	}

	public ReasonCode getRecallReasonCode() {
		return recallReasonCode;
	}

	public void setRecallReasonCode(ReasonCode recallReasonCode) {
		this.recallReasonCode = recallReasonCode;
	}

	public boolean isRecallReportPrinted() {
		return recallReportPrinted;
	}

	public void setRecallReportPrinted(boolean recallReportPrinted) {
		this.recallReportPrinted = recallReportPrinted;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
