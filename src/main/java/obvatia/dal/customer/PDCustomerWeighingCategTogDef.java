/*
 * Links a customer's weighing category to turnover groups through the generic PDPOLink, given the
 * table, the parent key column, the turnover group column and the constructor for each link
 * object.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWeighingCategTogDef;
import obvatia.dal.PDPOLink;

import org.springframework.stereotype.Repository;

/** The turnover groups of a customer's weighing category (table CUSTOMERWEIGHINGCATEGTOGDEF): each has the ID of its turnover group. */
@Repository
public class PDCustomerWeighingCategTogDef extends PDPOLink<CustomerWeighingCategTogDef> {

	public PDCustomerWeighingCategTogDef() {
		super("CUSTOMERWEIGHINGCATEGTOGDEF", "WEIGHINGCATEGPERCUSTOMER_ID", "TURNOVERGROUP_ID", CustomerWeighingCategTogDef::new);
	}
}
