/*
 * Describes a batch job of a plant department: its batch number and year, creation date, status,
 * and the plant and workstation involved. BatchJobContent rows refer back to one of these by
 * reference. Fields are plain values with accessors; nothing here assigns batch numbers or moves
 * the status along.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import java.util.Date;

public class BatchJob extends PersistentObject {

	private int batchNumber;
	/**
	 * java.util.Date, unlike the java.sql.Date used for plannedDeliveryDate in BatchJobContent.
	 */
	private Date creationDate;
	private Plant plant;
	private PlantDepartment plantDepartment;
	/**
	 * Int status code with no named values here; 0 when never set.
	 */
	private int status;
	private Workstation workstation;
	private int year;

	public BatchJob() {
		super();
	}

	public BatchJob(final long id) {
		super(id);
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(final int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(final Plant plant) {
		this.plant = plant;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(final PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(final Workstation workstation) {
		this.workstation = workstation;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}
}
