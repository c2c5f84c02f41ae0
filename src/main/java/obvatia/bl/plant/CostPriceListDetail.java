/*
 * Implements IPOChild through a dbFlag that starts at 'X', and holds the list it belongs to, a
 * product with size definition and finishing method, a start date and a price.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * The cost price of a product, size and finishing method in a cost price list, from a start date on.
 */
public class CostPriceListDetail extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private CostPriceList costPriceList;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Null until set; nothing here compares it with the start dates of other details for the same
	 * product, size and finishing method.
	 */
	private Date startDate;
	/**
	 * A binary double, so a price such as 0.1 is held only approximately; it is 0.0 until set and
	 * not checked for sign.
	 */
	private double price;

	public CostPriceListDetail() {
	}

	public CostPriceListDetail(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public CostPriceList getCostPriceList() {
		return costPriceList;
	}

	public void setCostPriceList(CostPriceList costPriceList) {
		this.costPriceList = costPriceList;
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
