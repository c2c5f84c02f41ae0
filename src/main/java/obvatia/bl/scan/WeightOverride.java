/*
 * A persistent record of one override: the weight calculated for a container, the real weight that
 * replaces it, the customer, and who made the override, at which workstation and when. It only
 * stores values. Nothing here compares the two weights or fills in the timestamp or user, so
 * callers must set every field themselves.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;
import obvatia.bl.PersistentObject;

/** An override of a container's calculated weight by a real weight. */
public class WeightOverride extends PersistentObject {

	/**
	 * Both weights are doubles with no unit or sign check; their difference is not stored and must
	 * be derived where it is needed.
	 */
	private double calculatedWeight;
	private double realWeight;
	private Customer customer;
	private Container container;
	/**
	 * Uses java.sql.Timestamp rather than Date, and is null until a caller sets it.
	 */
	private Timestamp overrideTimestamp;
	private SysUserProfile overrideUser;
	private Workstation workstation;

	public WeightOverride() {
		super();
	}

	public WeightOverride(final long id) {
		super(id);
	}

	public double getCalculatedWeight() {
		return calculatedWeight;
	}

	public void setCalculatedWeight(final double calculatedWeight) {
		this.calculatedWeight = calculatedWeight;
	}
	public double getRealWeight() {
		return realWeight;
	}

	public void setRealWeight(final double realWeight) {
		this.realWeight = realWeight;
	}
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}
	public Container getContainer() {
		return container;
	}

	public void setContainer(final Container container) {
		this.container = container;
	}
	public Timestamp getOverrideTimestamp() {
		return overrideTimestamp;
	}

	public void setOverrideTimestamp(final Timestamp overrideTimestamp) {
		this.overrideTimestamp = overrideTimestamp;
	}
	public SysUserProfile getOverrideUser() {
		return overrideUser;
	}

	public void setOverrideUser(final SysUserProfile overrideUser) {
		this.overrideUser = overrideUser;
	}
	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(final Workstation workstation) {
		this.workstation = workstation;
	}
}
