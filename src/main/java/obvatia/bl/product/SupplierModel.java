/*
 * Describes a model of a supplier with a code, a description, a remark and an active date range.
 * It also carries the lists of aggregated ordering and price terms for the model. It only stores
 * what it is given: the term lists are held by reference and start as null, not as empty lists.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.List;

/**
 * A model of a supplier, with its ordering and pricing terms.
 */
public class SupplierModel extends PersistentObject {

	private Supplier supplier;
	private String code;
	private String description;
	private String remark;
	/**
	 * These are java.sql.Date values, and nothing here checks that dateActive comes before
	 * dateInactive or that either one is set.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * Both term lists stay null until their setters run, unlike SizeType, which starts with an
	 * empty list.
	 */
	private List<AggSupplierOrderingTerms> allSupplierOrderingTerms;
	private List<AggSupplierPriceTerms> allSupplierPricingTerms;

	public SupplierModel() {
	}

	public SupplierModel(long id) {
		super(id);
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	/**
	 * Returns the stored list itself, so changes made through it affect this model.
	 */
	public List<AggSupplierOrderingTerms> getAllSupplierOrderingTerms() {
		return allSupplierOrderingTerms;
	}

	public void setAllSupplierOrderingTerms(List<AggSupplierOrderingTerms> allSupplierOrderingTerms) {
		this.allSupplierOrderingTerms = allSupplierOrderingTerms;
	}

	public List<AggSupplierPriceTerms> getAllSupplierPricingTerms() {
		return allSupplierPricingTerms;
	}

	public void setAllSupplierPricingTerms(List<AggSupplierPriceTerms> allSupplierPricingTerms) {
		this.allSupplierPricingTerms = allSupplierPricingTerms;
	}
}
