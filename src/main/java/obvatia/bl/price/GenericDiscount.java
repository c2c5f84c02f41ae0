/*
 * Base for discount lines: one percentage for a product, size definition and finishing method,
 * starting at a given date, with ratification and creation audit data. Each line points to its
 * owning GeneralDiscountList, which in turn holds lines in its discountLines list. The back
 * reference must be set on its own, because neither setter updates the other side.
 */
package obvatia.bl.price;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A discount percentage of a discount list line.
 */
public class GenericDiscount extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' for every new line, the same default as in GenericPrice and GeneralPriceList.
	 */
	private char dbFlag = 'X';
	private GeneralDiscountList generalDiscountList;
	/**
	 * A double stored as given, with no range check; it defaults to 0.0 until set.
	 */
	private double percentage;
	private Date startDate;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Kept apart from startDate, so the ratified start and the line's own start can differ.
	 */
	private Date ratificationStartDate;
	private Timestamp creationTimestamp;
	/**
	 * A bare ID rather than a user object; it defaults to 0 until set.
	 */
	private long creationUserID;

	public GenericDiscount() {
	}

	public GenericDiscount(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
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

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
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

}
