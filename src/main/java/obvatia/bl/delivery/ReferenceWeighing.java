/*
 * Holds a customer's reference weighing as a plain persistent bean: the customer, the weighing
 * category, the weighing date and a free remark. Each has a getter and setter and there is no
 * logic. ReferenceWeighingDetails lines point back to it for their per-product piece weights.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.WeighingCategory;

/** A reference weighing of a customer (table REFERENCEWEIGHING). */
public class ReferenceWeighing extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private WeighingCategory weighingCategory;
	private Date weighingDate;
	private String remark;

	public ReferenceWeighing() {
	}

	/**
	 * Builds the object for an existing row ID, which is handed to PersistentObject; the other
	 * fields stay null until set.
	 */
	public ReferenceWeighing(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
