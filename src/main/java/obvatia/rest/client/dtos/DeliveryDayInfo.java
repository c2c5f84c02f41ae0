/*
 * Plain bean with no logic: the counts and the percentage are stored as given, and nothing here
 * computes the percentage from the counts.
 */
package obvatia.rest.client.dtos;

/**
 * One delivery day of the truck load manager: its date (UTC long), name, item counts and progress.
 */
public class DeliveryDayInfo {
	private long deliveryDate;
	private String dayName;
	private int totalItems;
	private int completedItems;
	/**
	 * Set independently of the counts. For example, 30 of 40 items done reads 75.0 only if whoever
	 * fills the bean sets it so, and its scale, 0 to 1 or 0 to 100, is not fixed here.
	 */
	private double percentage;
	private DeadlineDetailsFlags deadlineFlag;

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDayName() {
		return dayName;
	}

	public void setDayName(String dayName) {
		this.dayName = dayName;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public int getCompletedItems() {
		return completedItems;
	}

	public void setCompletedItems(int completedItems) {
		this.completedItems = completedItems;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public DeadlineDetailsFlags getDeadlineFlag() {
		return deadlineFlag;
	}

	public void setDeadlineFlag(DeadlineDetailsFlags deadlineFlag) {
		this.deadlineFlag = deadlineFlag;
	}
}
