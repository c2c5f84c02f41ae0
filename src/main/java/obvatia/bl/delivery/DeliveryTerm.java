/*
 * Holds one delivery term's settings (code, currency, order-value ceiling, flags, description and
 * price list) as a plain mutable record on top of PersistentObjectDesc, with setters that store
 * values unchecked.
 */
package obvatia.bl.delivery;

import java.util.List;
import obvatia.bl.customer.Currency;
import obvatia.bl.PersistentObjectDesc;

public class DeliveryTerm extends PersistentObjectDesc {

	private String code;
	private Currency currency;
	/**
	 * Setters accept any double here, including zero or negative values.
	 */
	private double maxNetOrderValue;
	private boolean active;
	/**
	 * Each object keeps its own flag, and nothing in this class stops several terms from being
	 * marked default.
	 */
	private boolean defaultDeliveryTerm;
	private String descriptionUserLang;
	/**
	 * Starts null, and the getter returns the same list reference the setter was given.
	 */
	private List<DeliveryTermPrice> allDeliveryTermPrices;

	public DeliveryTerm() {
	}

	/**
	 * Passes the id to PersistentObjectDesc.
	 */
	public DeliveryTerm(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public double getMaxNetOrderValue() {
		return maxNetOrderValue;
	}

	public void setMaxNetOrderValue(double maxNetOrderValue) {
		this.maxNetOrderValue = maxNetOrderValue;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultDeliveryTerm() {
		return defaultDeliveryTerm;
	}

	public void setDefaultDeliveryTerm(boolean defaultDeliveryTerm) {
		this.defaultDeliveryTerm = defaultDeliveryTerm;
	}

	public String getDescriptionUserLang() {
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}

	public List<DeliveryTermPrice> getAllDeliveryTermPrices() {
		return allDeliveryTermPrices;
	}

	public void setAllDeliveryTermPrices(List<DeliveryTermPrice> allDeliveryTermPrices) {
		this.allDeliveryTermPrices = allDeliveryTermPrices;
	}
}
