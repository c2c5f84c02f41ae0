/*
 * Holds a general price list header and its lines. The header has code, description, price type,
 * currency, chain, user group, authorisation data, and flags for activity, automatic price
 * updates, default use and sales volume pricing. The price lines live in priceLines as
 * GenericPrice objects of any subtype, and each GenericPrice points back to its list through
 * setGeneralPriceList. The user groups linked to the list are kept separately in
 * allUserGroupsPerPriceList. The constructors decide whether the lines list exists: the plain ones
 * give an empty list, and the two-argument one can leave it null.
 */
package obvatia.bl.price;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;

/**
 * A general price list: price lines of one price type and currency.
 */
public class GeneralPriceList extends PersistentObject {

	private String code;
	private String description;
	private int priceType;
	private boolean active;
	private boolean autoPriceUpdate;
	private boolean defaultPriceList;
	private boolean salesVolumePrice;
	private String priceIndexCode;
	private Date priceUpdateLockDate;
	private int usage;
	/**
	 * Starts as 'X' for every new object, the same default as in GenericPrice and GenericDiscount;
	 * this class reads or changes it only through its accessors.
	 */
	private char dbFlag = 'X';
	private Currency currency;
	private Chain chain;
	private UserGroup userGroup;
	private SysUserProfile authorisedUser;
	private Timestamp authorisedTimestamp;
	private ContractPriceList contractPriceList;
	/**
	 * Initialised to an empty list so that a new header has no lines rather than null; the
	 * two-argument constructor may replace it with null after this initialiser has run.
	 */
	private List<GenericPrice> priceLines = new ArrayList<>();
	/**
	 * Has no initialiser, so unlike priceLines it stays null until setAllUserGroupsPerPriceList is
	 * called.
	 */
	private List<PriceListUserGroup> allUserGroupsPerPriceList;

	public GeneralPriceList() {
	}

	public GeneralPriceList(long id) {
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

	public boolean isAutoPriceUpdate() {
		return autoPriceUpdate;
	}

	public void setAutoPriceUpdate(boolean autoPriceUpdate) {
		this.autoPriceUpdate = autoPriceUpdate;
	}

	public boolean isDefaultPriceList() {
		return defaultPriceList;
	}

	public void setDefaultPriceList(boolean defaultPriceList) {
		this.defaultPriceList = defaultPriceList;
	}

	public boolean isSalesVolumePrice() {
		return salesVolumePrice;
	}

	public void setSalesVolumePrice(boolean salesVolumePrice) {
		this.salesVolumePrice = salesVolumePrice;
	}

	public String getPriceIndexCode() {
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode) {
		this.priceIndexCode = priceIndexCode;
	}

	public Date getPriceUpdateLockDate() {
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate) {
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public SysUserProfile getAuthorisedUser() {
		return authorisedUser;
	}

	public void setAuthorisedUser(SysUserProfile authorisedUser) {
		this.authorisedUser = authorisedUser;
	}

	public Timestamp getAuthorisedTimestamp() {
		return authorisedTimestamp;
	}

	public void setAuthorisedTimestamp(Timestamp authorisedTimestamp) {
		this.authorisedTimestamp = authorisedTimestamp;
	}

	public ContractPriceList getContractPriceList() {
		return contractPriceList;
	}

	public void setContractPriceList(ContractPriceList contractPriceList) {
		this.contractPriceList = contractPriceList;
	}

	public List<GenericPrice> getPriceLines() {
		return priceLines;
	}

	public void setPriceLines(List<GenericPrice> priceLines) {
		this.priceLines = priceLines;
	}

	public List<PriceListUserGroup> getAllUserGroupsPerPriceList() {
		return allUserGroupsPerPriceList;
	}

	public void setAllUserGroupsPerPriceList(List<PriceListUserGroup> allUserGroupsPerPriceList) {
		this.allUserGroupsPerPriceList = allUserGroupsPerPriceList;
	}

	/**
	 * Field initialisers run before this body, so priceLines is first an empty list and is then
	 * dropped when withPriceLines is false. getPriceLines then returns null, and callers must
	 * check before iterating. With true this constructor matches the one-argument constructor.
	 */
	public GeneralPriceList(long id, boolean withPriceLines) {
		super(id);
		if (!withPriceLines) {
			priceLines = null;
		}
	}
}
