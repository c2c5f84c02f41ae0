/*
 * Links one CustomerProcessList to one BatchJobContent. Several details may reference the same
 * list and share its department, date and sorting colour, while each detail carries its own batch
 * content.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** One batch job content on a customer process list. */
public class CustomerProcessListDetail extends PersistentObject {

	private CustomerProcessList customerProcessList;
	private BatchJobContent batchJobContent;

	public CustomerProcessListDetail() {
		super();
	}

	public CustomerProcessListDetail(final long id) {
		super(id);
	}

	public CustomerProcessList getCustomerProcessList() {
		return customerProcessList;
	}

	public void setCustomerProcessList(final CustomerProcessList customerProcessList) {
		this.customerProcessList = customerProcessList;
	}
	public BatchJobContent getBatchJobContent() {
		return batchJobContent;
	}

	public void setBatchJobContent(final BatchJobContent batchJobContent) {
		this.batchJobContent = batchJobContent;
	}
}
