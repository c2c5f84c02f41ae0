/*
 * Names each block of customer information and pairs it with a camelCase string.
 */
package obvatia.rest.gateway.dtos;

/**
 * Container of the different category names for customer information blocks
 *
 */
public enum CustomerInfoCategories
{
	MAININFO ("mainInfo"),
	GENERALINFO ("generalInfo"),
	ORDERINGINFO ("orderingInfo"),
	WEBPORTALINFO ("webPortalInfo"),
	DELIVERYINFO ("deliveryInfo"),
	BILLINGINFO ("billingInfo"),
	GARMENTINFO ("garmentInfo"),
	SPECIALINFO ("specialInfo"),
	EDIINFO ("ediInfo"),
	MASTERACCINFO ("masterAccInfo"),
	LOCKERMANAGEMENTINFO ("lockerManagementInfo"),
	DELIVERYDAYSINFO ("deliveryDaysInfo"),
	CONTAINERINFO ("containerInfo"),
	CUSTOMERADDRESSES ("customerAddresses");
	
	/**
	 * Set by the constructor from the constant's argument; getCategoryName returns it, so
	 * DELIVERYDAYSINFO yields deliveryDaysInfo.
	 */
	String categoryName;
	
	private CustomerInfoCategories (String categoryName)
	{
		this.categoryName = categoryName;
	}
	public String getCategoryName ()
	{
		return categoryName;
	}
}
