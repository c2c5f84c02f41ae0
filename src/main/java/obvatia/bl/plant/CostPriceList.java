/*
 * Extends PersistentObjectDesc with a code, an active switch and the list of detail lines.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

import java.util.List;

/**
 * A list of cost prices of products.
 */
public class CostPriceList extends PersistentObjectDesc {

	private String code;
	private List<CostPriceListDetail> costPriceListDetails;
	private boolean active;

	public CostPriceList() {
	}

	public CostPriceList(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<CostPriceListDetail> getCostPriceListDetails() {
		return costPriceListDetails;
	}

	/**
	 * Keeps the given list without copying it or pointing each detail's costPriceList back here;
	 * active stays false until set.
	 */
	public void setCostPriceListDetails(List<CostPriceListDetail> costPriceListDetails) {
		this.costPriceListDetails = costPriceListDetails;
	}
}
