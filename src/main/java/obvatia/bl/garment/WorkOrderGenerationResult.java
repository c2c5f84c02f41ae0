/*
 * Wraps the work orders that one generation call produced. The list is null until set;
 * WorkOrderGenerator always sets it, though possibly to an empty list.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.util.List;

public class WorkOrderGenerationResult extends PersistentObject {

	private List<WorkOrder> workOrderList;

	public WorkOrderGenerationResult() {
		super();
	}

	public WorkOrderGenerationResult(final long id) {
		super(id);
	}

	public List<WorkOrder> getWorkOrderList() {
		return workOrderList;
	}

	public void setWorkOrderList(final List<WorkOrder> workOrderList) {
		this.workOrderList = workOrderList;
	}
}
