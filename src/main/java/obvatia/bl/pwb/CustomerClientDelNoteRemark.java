/*
 * Holds a remark for a client of a customer, with a start date and a flag, keyed by bare customer
 * and client IDs rather than object references. Unlike the other child rows in this package, its
 * dbFlag starts as the char value 0, not 'X'.
 */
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
	private long clientID;
	private String remark;
	private char dbFlag;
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

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
