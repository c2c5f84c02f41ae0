/*
 * Holds a Department, a planned delivery date and a SortingColor, each through a plain getter and
 * setter. CustomerProcessListDetail points back to this object to attach one BatchJobContent at a
 * time.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.customer.Department;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.SortingColor;

/** A customer process list: the sort colour and processing of a department's batch contents. */
public class CustomerProcessList extends PersistentObject {

	private Department department;
	/**
	 * Typed as java.sql.Date directly, so a caller holding a java.util.Date has to convert it
	 * before calling the setter.
	 */
	private Date plannedDeliveryDate;

	private SortingColor sortingcolor;

	public CustomerProcessList() {
		super();
	}

	public CustomerProcessList(final long id) {
		super(id);
	}

	public SortingColor getSortingcolor() {
		return sortingcolor;
	}

	public void setSortingcolor(final SortingColor sortingcolor) {
		this.sortingcolor = sortingcolor;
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
}
