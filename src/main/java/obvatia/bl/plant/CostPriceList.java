package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * A list of cost prices of products.
 */
public class CostPriceList extends PersistentObjectDesc {

	private String code;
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
}
