/*
 * Flattens a rent adjustment into IDs and codes for a list, so the product, size and
 * finishing-method codes travel with the row. All values are fixed by the single constructor, and
 * price is the only field with a setter, so it is the only value a caller can change afterwards.
 */
package obvatia.bl.pwb;

import java.io.Serializable;
import java.util.Date;

/** A rent adjustment of a client (or a residential rent line) as the screens list it, with the codes of its product, size and finishing method. */
public class ClientRentAdjustmentView implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long clientID;
	private long productID;
	private String productCode;
	private long sizeDefinitionID;
	private String sizeCode;
	private long finishingMethodID;
	private String finishingMethodCode;
	/**
	 * Uses java.util.Date, while ClientRentAdjustment uses java.sql.Date; a java.sql.Date can
	 * still be passed in because it extends java.util.Date.
	 */
	private Date startDate;
	private Date endDate;
	private int quantity;
	private double price;

	/**
	 * Stores the arguments in the order given, with no check. Several of them are longs, so
	 * swapping two IDs at a call still compiles and is not caught here.
	 */
	public ClientRentAdjustmentView(long id, long clientID, long productID, String productCode, long sizeDefinitionID, String sizeCode,
			long finishingMethodID, String finishingMethodCode, Date startDate, Date endDate, int quantity, double price) {
		this.id = id;
		this.clientID = clientID;
		this.productID = productID;
		this.productCode = productCode;
		this.sizeDefinitionID = sizeDefinitionID;
		this.sizeCode = sizeCode;
		this.finishingMethodID = finishingMethodID;
		this.finishingMethodCode = finishingMethodCode;
		this.startDate = startDate;
		this.endDate = endDate;
		this.quantity = quantity;
		this.price = price;
	}

	public long getID() {
		return id;
	}

	public long getClientID() {
		return clientID;
	}

	public long getProductID() {
		return productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
