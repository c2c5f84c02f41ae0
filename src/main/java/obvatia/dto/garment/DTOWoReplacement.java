/*
 * Describes a replacement work order in two parts. The reference number, entry date, requested
 * date and reason code have getters but no setters, so only the four-argument constructor can give
 * them values. The remaining fields form a mutable bean that is filled through setters after
 * construction. Nothing is computed or checked here: every accessor stores or returns its field as
 * given.
 */
package obvatia.dto.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class DTOWoReplacement {

	private String referenceNumber;
	private Date entryDate;
	private Date requestedDate;
	private ReasonCode reasonCode;

	/**
	 * Leaves referenceNumber, entryDate, requestedDate and reasonCode null permanently, because no
	 * setter can fill them later. Every other field takes its default of 0, false or null.
	 */
	public DTOWoReplacement() {
	}

	/** A replacement order with its reference, entry and requested dates and reason. */
	public DTOWoReplacement(final String referenceNumber, final Date entryDate, final Date requestedDate, final ReasonCode reasonCode) {
		this.referenceNumber = referenceNumber;
		this.entryDate = entryDate;
		this.requestedDate = requestedDate;
		this.reasonCode = reasonCode;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public Date getRequestedDate() {
		return requestedDate;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}


	/**
	 * Numeric and flag fields default to 0 or false when not set. An unset activateFlag,
	 * deliverFrom or priorityID therefore reads as 0 rather than as absent.
	 */
	private int activateFlag;
	private boolean allowPhasedDelivery;
	private long customerID;
	private boolean customerOwned;
	private int deliverFrom;
	private Date expectedDate;
	/**
	 * externalTimestamp is a java.sql.Timestamp, unlike the java.util.Date fields, so it can carry
	 * sub-second precision.
	 */
	private Timestamp externalTimestamp;
	private boolean fromProductSizeChangeWS;
	private long priorityID;
	private String remark;
	private long routeTransactionID;
	private long routeTransactionTypeID;
	/**
	 * selections is held by reference: the setter stores the caller's list and the getter returns
	 * that same list, so changes made on either side are seen by both. It is null until set.
	 */
	private List<ReplacementRenewal> selections;
	private long specialGradeID;
	private long webServiceLogID;

	public int getActivateFlag() {
		return activateFlag;
	}

	public void setActivateFlag(final int activateFlag) {
		this.activateFlag = activateFlag;
	}

	public boolean isAllowPhasedDelivery() {
		return allowPhasedDelivery;
	}

	public void setAllowPhasedDelivery(final boolean allowPhasedDelivery) {
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(final int deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public Date getExpectedDate() {
		return expectedDate;
	}

	public void setExpectedDate(final Date expectedDate) {
		this.expectedDate = expectedDate;
	}

	public Timestamp getExternalTimestamp() {
		return externalTimestamp;
	}

	public void setExternalTimestamp(final Timestamp externalTimestamp) {
		this.externalTimestamp = externalTimestamp;
	}

	public boolean isFromProductSizeChangeWS() {
		return fromProductSizeChangeWS;
	}

	public void setFromProductSizeChangeWS(final boolean fromProductSizeChangeWS) {
		this.fromProductSizeChangeWS = fromProductSizeChangeWS;
	}

	public long getPriorityID() {
		return priorityID;
	}

	public void setPriorityID(final long priorityID) {
		this.priorityID = priorityID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public long getRouteTransactionID() {
		return routeTransactionID;
	}

	public void setRouteTransactionID(final long routeTransactionID) {
		this.routeTransactionID = routeTransactionID;
	}

	public long getRouteTransactionTypeID() {
		return routeTransactionTypeID;
	}

	public void setRouteTransactionTypeID(final long routeTransactionTypeID) {
		this.routeTransactionTypeID = routeTransactionTypeID;
	}

	public List<ReplacementRenewal> getSelections() {
		return selections;
	}

	public void setSelections(final List<ReplacementRenewal> selections) {
		this.selections = selections;
	}

	public long getSpecialGradeID() {
		return specialGradeID;
	}

	public void setSpecialGradeID(final long specialGradeID) {
		this.specialGradeID = specialGradeID;
	}

	public long getWebServiceLogID() {
		return webServiceLogID;
	}

	public void setWebServiceLogID(final long webServiceLogID) {
		this.webServiceLogID = webServiceLogID;
	}
}
