/*
 * Records, per CustomerLink and GeneralPriceList, which revenue price band is active, identified
 * by its band code string, together with a lockedUntil date. The band is held as a code rather
 * than as a GeneralPriceListRPBand object, so matching it to a band of the list is left to
 * callers. Nothing in this class enforces the lock date.
 */
package obvatia.bl.price.band;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.price.GeneralPriceList;

/**
 * The revenue price band that is active for a customer and price list.
 */
public class ActiveRevenuePriceBand extends PersistentObject {

	private GeneralPriceList generalPriceList;
	private String code;
	private Date lockedUntil;
	private CustomerLink customerLink;

	public ActiveRevenuePriceBand() {
	}

	public ActiveRevenuePriceBand(long id) {
		super(id);
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getLockedUntil() {
		return lockedUntil;
	}

	public void setLockedUntil(Date lockedUntil) {
		this.lockedUntil = lockedUntil;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

}
