/*
 * Holds one dispenser transaction as a serializable bean of plain fields with getters and setters,
 * so it can travel over a serialized channel. Nothing is checked or derived, and each setter only
 * replaces its field.
 */
package obvatia.bl.garment.dispenser;

import java.io.Serializable;

/**
 * A garment dispenser transaction (a GDTRANSACTION row) as it is exchanged with the message broker
 * of the dispensers: sent to them, or received from them (then without an ID).
 */
public class GarmentDispenserTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero until set, so a transaction received without an ID reads 0 here, and 0 does not tell a
	 * stored row from one that is not yet stored.
	 */
	private long id;
	private String garmentDispenserCode;
	/**
	 * A plain int that is not checked against any list of types, so any int value is accepted.
	 */
	private int transactionType;
	private String adminNr;
	private String primaryID;
	private String secondaryID;
	private String productCode;
	private String sizeCode;
	private String wearerName;
	private String costCenterCode;
	/**
	 * The credit and the number of washings are ints that default to 0 when unset, so an unset
	 * count reads the same as a real zero.
	 */
	private int credit;
	private int numberOfWashings;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGarmentDispenserCode() {
		return garmentDispenserCode;
	}

	public void setGarmentDispenserCode(String garmentDispenserCode) {
		this.garmentDispenserCode = garmentDispenserCode;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public String getAdminNr() {
		return adminNr;
	}

	public void setAdminNr(String adminNr) {
		this.adminNr = adminNr;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getNumberOfWashings() {
		return numberOfWashings;
	}

	public void setNumberOfWashings(int numberOfWashings) {
		this.numberOfWashings = numberOfWashings;
	}

	@Override
	public String toString() {
		// Only the ID, the dispenser code, the type and the primary ID appear. The wearer name,
		// the codes, the credit and the other fields are left out of the text.
		return "GarmentDispenserTransaction[" + id + ", " + garmentDispenserCode + ", " + transactionType + ", " + primaryID + "]";
	}
}
