package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Status;
import java.util.Date;

public class BatchJobContent extends PersistentObject {

	private BatchJob batchJob;
	private Department department;
	private Date plannedDeliveryDate;
	private Status status;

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

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(final Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}
}
