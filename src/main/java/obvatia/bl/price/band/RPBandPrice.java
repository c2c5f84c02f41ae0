/*
 * Stores one price of a revenue price band as a persistent child record. It links a
 * GeneralPriceListRPBand to a product, size definition and finishing method, with a price type, an
 * amount, a start date and creation audit data. Because it implements IPOChild and keeps a dbFlag,
 * a parent record can hold it and a persistence layer can read the flag; the class itself only
 * stores values and runs no checks.
 */
package obvatia.bl.price.band;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A price of a revenue price band.
 */
public class RPBandPrice extends PersistentObject implements IPOChild {

	/**
	 * Reference to the owning band of the price list; only the caller sets it, nothing here keeps
	 * it in sync with the parent's own list.
	 */
	private GeneralPriceListRPBand generalPriceListRPBand;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * A bare int that is not range-checked here.
	 */
	private int priceType;
	/**
	 * Primitive double, so a price that was never set reads as 0.0 rather than null.
	 */
	private double price;
	private Date startDate;
	private Timestamp creationTimestamp;
	/**
	 * Primitive long, 0 until set.
	 */
	private long creationUserID;
	/**
	 * Every new object starts with dbFlag 'X'; only setDbFlag changes it.
	 */
	private char dbFlag = 'X';

	public RPBandPrice() {
	}

	public RPBandPrice(long id) {
		super(id);
	}

	public GeneralPriceListRPBand getGeneralPriceListRPBand() {
		return generalPriceListRPBand;
	}

	public void setGeneralPriceListRPBand(GeneralPriceListRPBand generalPriceListRPBand) {
		this.generalPriceListRPBand = generalPriceListRPBand;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
