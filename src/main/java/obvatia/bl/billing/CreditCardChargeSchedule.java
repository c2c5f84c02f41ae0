/*
 * Holds the rule for when a card is charged, as a type code and three day fields, each a plain
 * int.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * When a customer's credit card is charged: type 1 a day of the month, 2 every day, 3 a weekday of a week in the month, 4 a weekday,
 * 5 the day after the billing day, 6 the fixed pay dates.
 */
public class CreditCardChargeSchedule extends PersistentObject {

	private int type;
	/**
	 * All three day fields are stored whatever the type and default to 0. Nothing here checks them
	 * against the type or against a calendar range.
	 */
	private int dayOfMonth;
	private int dayOfWeekInMonth;
	private int dayOfWeek;

	public CreditCardChargeSchedule() {
	}

	public CreditCardChargeSchedule(long id) {
		super(id);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getDayOfWeekInMonth() {
		return dayOfWeekInMonth;
	}

	public void setDayOfWeekInMonth(int dayOfWeekInMonth) {
		this.dayOfWeekInMonth = dayOfWeekInMonth;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

}
