/*
 * Bundles what flags processing of one route transaction works with: the transaction, the route
 * date and the current date, two int settings, the wearer and their inventory, the customer's
 * extra info, and an error message. The business objects are held by reference as passed to the
 * setters, so changes made through them elsewhere show here too. Every field starts null or 0
 * until it is set.
 */
package obvatia.dto.billing;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

/** What the flags processing of a route transaction works on, and its error message. */
public class FlagsProcessingDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private RouteTransaction routeTransaction;
	/**
	 * Held apart from currentDate, so the route's day and the current day can differ.
	 */
	private Date routeDate;
	private Date currentDate;
	/**
	 * Both settings are ints rather than booleans, so they may hold more than two choices; their
	 * codes are not defined here.
	 */
	private int settingFlagReturnItems;
	private int makeCircEqualToMaxOnChangeMax;
	private Wearer wearer;
	private CustomerExtraInfo customerExtraInfo;
	private WearerInventory wearerInventory;
	/**
	 * Null until setErrorMessage is called, so null reads as no error recorded.
	 */
	private String errorMessage;

	public RouteTransaction getRouteTransaction() {
		return routeTransaction;
	}

	public void setRouteTransaction(RouteTransaction routeTransaction) {
		this.routeTransaction = routeTransaction;
	}

	public Date getRouteDate() {
		return routeDate;
	}

	public void setRouteDate(Date routeDate) {
		this.routeDate = routeDate;
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
	}

	public int getSettingFlagReturnItems() {
		return settingFlagReturnItems;
	}

	public void setSettingFlagReturnItems(int settingFlagReturnItems) {
		this.settingFlagReturnItems = settingFlagReturnItems;
	}

	public int getMakeCircEqualToMaxOnChangeMax() {
		return makeCircEqualToMaxOnChangeMax;
	}

	public void setMakeCircEqualToMaxOnChangeMax(int makeCircEqualToMaxOnChangeMax) {
		this.makeCircEqualToMaxOnChangeMax = makeCircEqualToMaxOnChangeMax;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public CustomerExtraInfo getCustomerExtraInfo() {
		return customerExtraInfo;
	}

	public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo) {
		this.customerExtraInfo = customerExtraInfo;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
