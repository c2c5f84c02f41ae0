/*
 * One department's share of a BatchJob, with a planned delivery date and its own int status, kept
 * apart from the job's status. The date type is written as java.sql.Date in full because the
 * simple name Date resolves to the imported java.util.Date.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

import java.util.Date;

public class BatchJobContent extends PersistentObject {

	private BatchJob batchJob;
	private Department department;
	private java.sql.Date plannedDeliveryDate;
	/**
	 * Defaults to 0; no status values are defined here.
	 */
	private int status;

	public BatchJobContent() {
		super();
	}

	public BatchJobContent(final long id) {
		super(id);
	}

	public BatchJob getBatchJob() {
		return batchJob;
	}

	public void setBatchJob(final BatchJob batchJob) {
		this.batchJob = batchJob;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(final Department department) {
		this.department = department;
	}

	public java.sql.Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(final java.sql.Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}
}
