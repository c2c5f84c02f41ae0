/*
 * Implements IPOChild by keeping a dbFlag that starts at 'X', and links a business unit with an
 * activity and a second business unit that may differ from the first.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Activity;

/**
 * An activity of a business unit, and the business unit that invoices it.
 */
public class BusinessUnitActivities extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private BusinessUnit businessUnit;
	private Activity activity;
	/**
	 * Independent of businessUnit; nothing here compares the two, so a unit may invoice its own
	 * activity or another unit's.
	 */
	private BusinessUnit invoicedbyBussinesUnit;

	public BusinessUnitActivities() {
	}

	public BusinessUnitActivities(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public BusinessUnit getInvoicedbyBussinesUnit() {
		return invoicedbyBussinesUnit;
	}

	public void setInvoicedbyBussinesUnit(BusinessUnit invoicedbyBussinesUnit) {
		this.invoicedbyBussinesUnit = invoicedbyBussinesUnit;
	}
}
