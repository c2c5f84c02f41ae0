/*
 * Holds one order placed through the web portal for a distribution point, with its ordering user,
 * confirmation and deadline times, and the list of its lines. Setters store the given references
 * and getters return them unchanged, so the line list is the same object the caller set, not a
 * copy.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

/** An order placed through the web portal for a distribution point (table INTERNETORDER). */
public class InternetOrder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	private Date date;
	/**
	 * A plain int code with no constants defined here; it reads 0 until set.
	 */
	private int status;
	private WEBUser webUser;
	/**
	 * Null until the order is confirmed and a value is set; nothing in this class fills it.
	 */
	private Timestamp confirmationTimestamp;
	private Time orderingDeadlineTime;
	/**
	 * Stays null until set; no empty list is created on demand, so callers must handle null.
	 */
	private List<InternetOrderLine> internetOrderLines;

	public InternetOrder() {
	}

	/**
	 * Passes the row ID to PersistentObject, for an instance that stands for an existing row.
	 */
	public InternetOrder(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public Timestamp getConfirmationTimestamp() {
		return confirmationTimestamp;
	}

	public void setConfirmationTimestamp(Timestamp confirmationTimestamp) {
		this.confirmationTimestamp = confirmationTimestamp;
	}

	public Time getOrderingDeadlineTime() {
		return orderingDeadlineTime;
	}

	public void setOrderingDeadlineTime(Time orderingDeadlineTime) {
		this.orderingDeadlineTime = orderingDeadlineTime;
	}

	public List<InternetOrderLine> getInternetOrderLines() {
		return internetOrderLines;
	}

	public void setInternetOrderLines(List<InternetOrderLine> internetOrderLines) {
		this.internetOrderLines = internetOrderLines;
	}
}
