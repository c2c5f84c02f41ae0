/*
 * Holds one unique bundle row: its IDs, user and timestamp, creation and outscan dates, contents
 * type and quantities, delivery note number, product, size, finishing method, status, stay, and
 * both the customer and the distribution point customer. Only getters are declared, so an instance
 * built by the full constructor cannot be changed from outside.
 */
package obvatia.dto.scan;

import java.sql.Timestamp;
import java.util.Date;

public class UniqueBundleDTO {

	private long uniqueBundleID;
	private long systemUserID;
	private Timestamp timestamp;
	private long businessUnitID;
	private String primaryID;
	private Date creationDate;
	private String contentsType;
	private int quantity;
	private int maxQuantity;
	private Date outscanDate;
	private long deliveryNoteNumber;
	private String productCode;
	private String productShortDescription;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private long statusID;
	private String statusDescription;
	private String stayDescription;
	private long customerNumber;
	private String customerName;
	private long distributionPointID;
	private long distributionPointCustomerNumber;
	private String distributionPointCustomerName;

	/**
	 * Leaves numeric fields at 0 and references at null, and this class has no setters to fill
	 * them in later.
	 */
	public UniqueBundleDTO() {
	}

	/** One row of the unique bundle grid, in the order of PDUniqueBundle's columns. */
	public UniqueBundleDTO(final long uniqueBundleID, final long systemUserID, final Timestamp timestamp, final long businessUnitID, final String primaryID, final Date creationDate, final String contentsType, final int quantity, final int maxQuantity, final Date outscanDate, final long deliveryNoteNumber, final String productCode, final String productShortDescription, final String productDescription, final String sizeCode, final String sizeDescription, final String finishingMethodCode, final String finishingMethodDescription, final long statusID, final String statusDescription, final String stayDescription, final long customerNumber, final String customerName, final long distributionPointID, final long distributionPointCustomerNumber, final String distributionPointCustomerName) {
		// Each argument goes straight into its field with no null or range check. Neighbours of
		// the same type, such as quantity and maxQuantity or customerNumber and
		// distributionPointCustomerNumber, still compile if swapped, so keep the argument order in
		// step with the fields.
		this.uniqueBundleID = uniqueBundleID;
		this.systemUserID = systemUserID;
		// A java.sql.Timestamp, unlike the java.util.Date fields; the getter returns this same
		// object, so changes made through it alter the row.
		this.timestamp = timestamp;
		this.businessUnitID = businessUnitID;
		this.primaryID = primaryID;
		this.creationDate = creationDate;
		this.contentsType = contentsType;
		// quantity and maxQuantity are independent, and nothing here keeps quantity at or below
		// maxQuantity; e.g. 12 and 10 are stored as given.
		this.quantity = quantity;
		this.maxQuantity = maxQuantity;
		// Null when the caller passes null; no default date is filled in.
		this.outscanDate = outscanDate;
		this.deliveryNoteNumber = deliveryNoteNumber;
		this.productCode = productCode;
		this.productShortDescription = productShortDescription;
		this.productDescription = productDescription;
		this.sizeCode = sizeCode;
		this.sizeDescription = sizeDescription;
		this.finishingMethodCode = finishingMethodCode;
		this.finishingMethodDescription = finishingMethodDescription;
		// statusID and statusDescription arrive separately, so nothing here makes sure they
		// describe the same status.
		this.statusID = statusID;
		this.statusDescription = statusDescription;
		this.stayDescription = stayDescription;
		// The bundle's customer and the distribution point's customer are separate number and name
		// pairs, so they may differ.
		this.customerNumber = customerNumber;
		this.customerName = customerName;
		this.distributionPointID = distributionPointID;
		this.distributionPointCustomerNumber = distributionPointCustomerNumber;
		this.distributionPointCustomerName = distributionPointCustomerName;
	}

	public long getUniqueBundleID() {
		return uniqueBundleID;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getContentsType() {
		return contentsType;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public Date getOutscanDate() {
		return outscanDate;
	}

	public long getDeliveryNoteNumber() {
		return deliveryNoteNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductShortDescription() {
		return productShortDescription;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public long getStatusID() {
		return statusID;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getStayDescription() {
		return stayDescription;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public long getDistributionPointCustomerNumber() {
		return distributionPointCustomerNumber;
	}

	public String getDistributionPointCustomerName() {
		return distributionPointCustomerName;
	}

}
