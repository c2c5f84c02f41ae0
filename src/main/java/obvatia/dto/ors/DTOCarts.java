/*
 * Describes one cart of a cart type: its plant by code and name, its cart number, primary ID, and
 * status by code and description, plus a system user ID and timestamp. The only constructor takes
 * all nine values, so every instance starts complete, and the setters can change any of them
 * later. There is no no-argument constructor, so code that needs one cannot create this class.
 */
package obvatia.dto.ors;

import java.sql.Timestamp;

/**
 * A cart of a cart type, with its plant, number, unique ID and status, for the cart type dialog.
 */
public class DTOCarts {

	private long cartTypeID;
	private long systemUserID;
	private Timestamp timestamp;
	private String plantCode;
	private String plantName;
	private long cartNumber;
	private String primaryID;
	private String statusCode;
	private String statusDescription;

	public long getCartTypeID() {
		return cartTypeID;
	}

	public void setCartTypeID(long cartTypeID) {
		this.cartTypeID = cartTypeID;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	public long getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(long cartNumber) {
		this.cartNumber = cartNumber;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	/**
	 * Arguments follow the field order. plantCode and plantName are neighbouring strings, and so
	 * are statusCode and statusDescription, so a swapped pair still compiles.
	 */
	public DTOCarts(long cartTypeID, long systemUserID, Timestamp timestamp, String plantCode, String plantName, long cartNumber,
			String primaryID, String statusCode, String statusDescription) {
		this.cartTypeID = cartTypeID;
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
		this.plantCode = plantCode;
		this.plantName = plantName;
		this.cartNumber = cartNumber;
		this.primaryID = primaryID;
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
	}
}
