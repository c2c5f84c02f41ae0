/*
 * Mutable bean for a product group: a code, its Activity and four flags, all read and written
 * without checks. All flags start false, so a new group does not use the packing family, has both
 * correction flags off and is inactive.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A group of products, linked to an activity. Its correction flags leave the group's shortages and
 * over-deliveries out of the delivery corrections (EXCLUDECORRSHORTAGES, EXCLUDECORROVERDELIVERIES).
 */
public class ProductGroup extends PersistentObjectDesc {

	private String code;
	private Activity activity;
	/**
	 * Only stored here, and nothing in this class compares it with the packing family settings of
	 * the products.
	 */
	private boolean usePackingFamily;
	/**
	 * The two correction flags are independent, so a group can be left out of shortage corrections
	 * while its over-deliveries are still corrected.
	 */
	private boolean correctionShortages;
	private boolean correctionOverDeliveries;
	private boolean active;

	public ProductGroup() {
	}

	public ProductGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean isUsePackingFamily() {
		return usePackingFamily;
	}

	public void setUsePackingFamily(boolean usePackingFamily) {
		this.usePackingFamily = usePackingFamily;
	}

	public boolean isCorrectionShortages() {
		return correctionShortages;
	}

	public void setCorrectionShortages(boolean correctionShortages) {
		this.correctionShortages = correctionShortages;
	}

	public boolean isCorrectionOverDeliveries() {
		return correctionOverDeliveries;
	}

	public void setCorrectionOverDeliveries(boolean correctionOverDeliveries) {
		this.correctionOverDeliveries = correctionOverDeliveries;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
