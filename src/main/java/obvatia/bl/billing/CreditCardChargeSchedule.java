package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * When a customer's credit card is charged: type 1 a day of the month, type 2 a weekday of a week in the month.
 */
public class CreditCardChargeSchedule extends PersistentObject {

	private int type;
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
