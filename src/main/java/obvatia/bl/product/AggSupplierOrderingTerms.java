package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * An ordering term of a supplier model.
 */
public class AggSupplierOrderingTerms extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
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
}
