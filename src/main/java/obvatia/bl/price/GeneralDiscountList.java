/*
 * Holds a discount list header with code, description, active flag and price type, and keeps the
 * list of its discount lines.
 */
package obvatia.bl.price;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * A discount list: discount lines of one price type.
 */
public class GeneralDiscountList extends PersistentObject {

	private String code;
	private String description;
	private boolean active;
	private short priceType;
	/**
	 * Starts as an empty ArrayList, so a new list reads as empty rather than null unless a setter
	 * stores null. The wildcard type means callers cannot add typed lines through it, so lines are
	 * changed by setting a new list.
	 */
	private List<? extends GenericDiscount> discountLines = new ArrayList<>();

	public GeneralDiscountList() {
	}

	public GeneralDiscountList(long id) {
		super(id);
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public List<? extends GenericDiscount> getDiscountLines() {
		return discountLines;
	}

	public void setDiscountLines(List<? extends GenericDiscount> discountLines) {
		this.discountLines = discountLines;
	}

}
