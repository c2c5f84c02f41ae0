/*
 * Mutable row describing a customer's revenue price band change, with its price list as code and
 * description, the bands as codes and the user as a name. The ID comes from PersistentObject; all
 * other values are filled through setters and none is checked.
 */
package obvatia.dto.price.band;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * The revenue price band of a customer price list: the current band, the band it changes to and the lock.
 */
public class DTOCustomerChangeRPBand extends PersistentObject {

	private String generalPriceListCode;
	private String generalPriceListDescription;
	/**
	 * currentBandCode and newBandCode are independent fields; the class neither compares them nor
	 * requires them to differ.
	 */
	private String currentBandCode;
	private String newBandCode;
	/**
	 * Both dates are java.sql.Date values and stay null until set; nothing here compares
	 * lockedUntil with the current date.
	 */
	private Date lockedUntil;
	private Date lastBandChangedDate;
	/**
	 * A user name as text rather than an ID.
	 */
	private String systemUserName;

	public DTOCustomerChangeRPBand() {
	}

	public DTOCustomerChangeRPBand(long id) {
		super(id);
	}

	public String getGeneralPriceListCode() {
		return generalPriceListCode;
	}

	public void setGeneralPriceListCode(String generalPriceListCode) {
		this.generalPriceListCode = generalPriceListCode;
	}

	public String getGeneralPriceListDescription() {
		return generalPriceListDescription;
	}

	public void setGeneralPriceListDescription(String generalPriceListDescription) {
		this.generalPriceListDescription = generalPriceListDescription;
	}

	public String getCurrentBandCode() {
		return currentBandCode;
	}

	public void setCurrentBandCode(String currentBandCode) {
		this.currentBandCode = currentBandCode;
	}

	public String getNewBandCode() {
		return newBandCode;
	}

	public void setNewBandCode(String newBandCode) {
		this.newBandCode = newBandCode;
	}

	public Date getLockedUntil() {
		return lockedUntil;
	}

	public void setLockedUntil(Date lockedUntil) {
		this.lockedUntil = lockedUntil;
	}

	public Date getLastBandChangedDate() {
		return lastBandChangedDate;
	}

	public void setLastBandChangedDate(Date lastBandChangedDate) {
		this.lastBandChangedDate = lastBandChangedDate;
	}

	public String getSystemUserName() {
		return systemUserName;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

}
