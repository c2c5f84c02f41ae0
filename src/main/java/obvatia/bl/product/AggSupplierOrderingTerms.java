/*
 * Holds one ordering term of a supplier model as a persistent child record with a level, a parent
 * ID, a delivery day ID and an active flag. It implements IPOChild and keeps a dbFlag for the
 * persistence layer. It only stores values, and no check links parentID or termsLevel to the
 * supplier model reference.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * An ordering term of a supplier model.
 */
public class AggSupplierOrderingTerms extends PersistentObject implements IPOChild {

	/**
	 * Every new term starts with dbFlag 'X' until setDbFlag changes it.
	 */
	private char dbFlag = 'X';
	private int termsLevel;
	/**
	 * A bare ID, 0 until set; it is not derived from supplierModel.
	 */
	private long parentID;
	private long deliveryDayID;
	/**
	 * Primitive boolean, so a fresh term is inactive until setActive(true) is called.
	 */
	private boolean active;
	private SupplierModel supplierModel;

	public AggSupplierOrderingTerms() {
	}

	public AggSupplierOrderingTerms(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public SupplierModel getSupplierModel() {
		return supplierModel;
	}

	public void setSupplierModel(SupplierModel supplierModel) {
		this.supplierModel = supplierModel;
	}

	public int getTermsLevel() {
		return termsLevel;
	}

	public void setTermsLevel(int termsLevel) {
		this.termsLevel = termsLevel;
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}

	public long getDeliveryDayID() {
		return deliveryDayID;
	}

	public void setDeliveryDayID(long deliveryDayID) {
		this.deliveryDayID = deliveryDayID;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
