/*
 * Holds a customer's billing comment with its type and the dates it runs from and to, as a plain
 * bean.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A billing comment of a customer, by type.
 */
public class CustomerBillingComment extends PersistentObject {

	private Customer customer;
	/**
	 * A plain int, not checked against any list of types.
	 */
	private int type;
	private String comment;
	/**
	 * java.sql.Date values keep only the day and are null until set; nothing checks that startDate
	 * comes before endDate.
	 */
	private Date startDate;
	private Date endDate;

	public CustomerBillingComment() {
	}

	public CustomerBillingComment(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

}
