/*
 * Persistent record of the quantity one workstation processed on a delivery date, with a pool
 * inscan number, a plant department and a separate quantity for each department group.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;

/**
 * The quantity that a workstation (Optima) processed on a delivery date, per plant department group (1 to 8).
 */
public class OptimaHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private Date deliveryDate;
	private double quantity;
	private PlantDepartment plantDepartment;
	/**
	 * A plain long that stays 0 until it is set.
	 */
	private long poolInscanNumber;
	/**
	 * Nine slots, indices 0 to 8, all starting at 0.0. Groups 1 to 8 use their own number as the
	 * index, so slot 0 is not used by that numbering.
	 */
	private double[] plantDeptQty = new double[9];

	public OptimaHistory() {
	}

	public OptimaHistory(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public long getPoolInscanNumber() {
		return poolInscanNumber;
	}

	public void setPoolInscanNumber(long poolInscanNumber) {
		this.poolInscanNumber = poolInscanNumber;
	}

	/**
	 * The index goes straight into the array, so group 3 is read from slot 3. An index outside 0
	 * to 8 throws ArrayIndexOutOfBoundsException.
	 */
	public double getPlantDeptQty(int index) {
		return plantDeptQty[index];
	}

	/**
	 * Overwrites the slot instead of adding to it, so setPlantDeptQty(2, 5) and then
	 * setPlantDeptQty(2, 3) leaves 3. The total in quantity is not changed.
	 */
	public void setPlantDeptQty(int index, double quantity) {
		plantDeptQty[index] = quantity;
	}
}
