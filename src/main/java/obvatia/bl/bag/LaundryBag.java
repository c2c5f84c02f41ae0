/*
 * Describes one laundry bag: its id code, type and maximum weight, the business unit it belongs
 * to, and two further business units for internal processing and invoicing of the customer
 * activity. It is a plain bean, and ILaundryBagMgr.getLaundryBagByCode returns instances of it.
 */
package obvatia.bl.bag;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class LaundryBag extends PersistentObject {

	private BusinessUnit businessUnit;
	private LaundryBagType laundryBagType;
	private String idCode;
	/**
	 * A double that starts at 0.0; no unit or lower bound is enforced here.
	 */
	private double maxWeight;
	/**
	 * Separate from businessUnit: the three business unit references may point to the same unit or
	 * to different ones, and each is null until set.
	 */
	private BusinessUnit customerActivityInternalProcessingBU;
	private BusinessUnit customerActivityInvoiceBU;

	public LaundryBag() {
	}

	public LaundryBag(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public LaundryBagType getLaundryBagType() {
		return laundryBagType;
	}

	public void setLaundryBagType(LaundryBagType laundryBagType) {
		this.laundryBagType = laundryBagType;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public double getMaxWeight() {
		return maxWeight;
	}

	public void setMaxWeight(double maxWeight) {
		this.maxWeight = maxWeight;
	}

	public BusinessUnit getCustomerActivityInternalProcessingBU() {
		return customerActivityInternalProcessingBU;
	}

	public void setCustomerActivityInternalProcessingBU(BusinessUnit customerActivityInternalProcessingBU) {
		this.customerActivityInternalProcessingBU = customerActivityInternalProcessingBU;
	}

	public BusinessUnit getCustomerActivityInvoiceBU() {
		return customerActivityInvoiceBU;
	}

	public void setCustomerActivityInvoiceBU(BusinessUnit customerActivityInvoiceBU) {
		this.customerActivityInvoiceBU = customerActivityInvoiceBU;
	}
}
