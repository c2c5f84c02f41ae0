package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerClientDelNoteRemark extends PersistentObject {

	public CustomerClientDelNoteRemark() {
	}

	public CustomerClientDelNoteRemark(long id) {
		super(id);
	}

	private long customerID;
	private Date startDate;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
