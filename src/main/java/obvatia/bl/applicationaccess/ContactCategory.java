/*
 * Persistent category of customer contacts that inherits per-language descriptions from
 * PersistentObjectDesc. It adds a code, flags for default, web portal, route assistant use,
 * activity and customer communication, a business unit type and a credit hold value. It also holds
 * the text the route assistant shows while a contact is open, both as one string and as one entry
 * per language. Apart from that list, which starts empty, every field is zero, false or null until
 * set.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A category of customer contacts, with its descriptions and the texts the route assistant shows. */
public class ContactCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * The flag is kept per object; nothing in this class checks that only one category has it set.
	 */
	private boolean defaultContactCategory;
	private boolean showOnWebPortal;
	/**
	 * An int type code with no range check; it is 0 until set.
	 */
	private int handledByBusinessUnitType;
	private boolean allowCompleteOnRA;
	private boolean selectableOnRA;
	private boolean active;
	private boolean customerCommunication;
	/**
	 * An int rather than a boolean, so it can hold more than two states; it is 0 until set.
	 */
	private int creditHold;
	/**
	 * This single string and the list of DescriptionObject below are separate fields, set
	 * independently; nothing keeps them in step.
	 */
	private String textShownOnRAIfOpen;
	/**
	 * Starts as an empty ArrayList, so a new object returns an empty list, not null. The setter
	 * replaces the list by reference and also accepts null.
	 */
	private List<DescriptionObject> allTextShownOnRAIfOpen = new ArrayList<>();

	public ContactCategory() {
	}

	public ContactCategory(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public boolean isDefaultContactCategory() { return defaultContactCategory; }
	public void setDefaultContactCategory(boolean defaultContactCategory) { this.defaultContactCategory = defaultContactCategory; }
	public boolean isShowOnWebPortal() { return showOnWebPortal; }
	public void setShowOnWebPortal(boolean showOnWebPortal) { this.showOnWebPortal = showOnWebPortal; }
	public int getHandledByBusinessUnitType() { return handledByBusinessUnitType; }
	public void setHandledByBusinessUnitType(int handledByBusinessUnitType) { this.handledByBusinessUnitType = handledByBusinessUnitType; }
	public boolean isAllowCompleteOnRA() { return allowCompleteOnRA; }
	public void setAllowCompleteOnRA(boolean allowCompleteOnRA) { this.allowCompleteOnRA = allowCompleteOnRA; }
	public boolean isSelectableOnRA() { return selectableOnRA; }
	public void setSelectableOnRA(boolean selectableOnRA) { this.selectableOnRA = selectableOnRA; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isCustomerCommunication() { return customerCommunication; }
	public void setCustomerCommunication(boolean customerCommunication) { this.customerCommunication = customerCommunication; }
	public int getCreditHold() { return creditHold; }
	public void setCreditHold(int creditHold) { this.creditHold = creditHold; }
	public String getTextShownOnRAIfOpen() { return textShownOnRAIfOpen; }
	public void setTextShownOnRAIfOpen(String textShownOnRAIfOpen) { this.textShownOnRAIfOpen = textShownOnRAIfOpen; }
	public List<DescriptionObject> getAllTextShownOnRAIfOpen() { return allTextShownOnRAIfOpen; }
	public void setAllTextShownOnRAIfOpen(List<DescriptionObject> allTextShownOnRAIfOpen) { this.allTextShownOnRAIfOpen = allTextShownOnRAIfOpen; }
}
