/*
 * Mutable display row of a general price list, filled field by field by
 * DTOGeneralPriceListAssembler on top of the ID kept by PersistentObject. Currency, user group and
 * authorised user are held as plain text rather than objects, and each stays null when the source
 * had none.
 */
package obvatia.dto.price;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * A general price list as lists show it: code, description, type and currency.
 */
public class DTOGenericPriceList extends PersistentObject {

	private String code;
	private String description;
	/**
	 * Copied unchanged as an int from the source list; its values are not interpreted here.
	 */
	private int priceType;
	private boolean active;
	private boolean defaultPriceList;
	/**
	 * Null when the source price list has no currency.
	 */
	private String currencyCode;
	private String userGroupDescription;
	/**
	 * Name of the authorised user, null when the source has none.
	 */
	private String authorisedUserName;
	/**
	 * A java.sql.Date, which JDBC uses for a date without a time of day.
	 */
	private Date priceUpdateLockDate;

	public DTOGenericPriceList() {
	}

	public DTOGenericPriceList(long id) {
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

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultPriceList() {
		return defaultPriceList;
	}

	public void setDefaultPriceList(boolean defaultPriceList) {
		this.defaultPriceList = defaultPriceList;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getUserGroupDescription() {
		return userGroupDescription;
	}

	public void setUserGroupDescription(String userGroupDescription) {
		this.userGroupDescription = userGroupDescription;
	}

	public String getAuthorisedUserName() {
		return authorisedUserName;
	}

	public void setAuthorisedUserName(String authorisedUserName) {
		this.authorisedUserName = authorisedUserName;
	}

	public Date getPriceUpdateLockDate() {
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate) {
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

}
