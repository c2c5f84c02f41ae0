package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A pricing term of a supplier model.
 */
public class AggSupplierPriceTerms extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private SupplierModel supplierModel;

	public AggSupplierPriceTerms() {
	}

	public AggSupplierPriceTerms(long id) {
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
