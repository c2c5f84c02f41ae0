/*
 * Extends a size definition with the product it belongs to and the per-size packing, weight and
 * stock settings. Every field is read and written as given, with no checks and no link to the
 * Product's own settings of the same name.
 */
package obvatia.bl.product;

import obvatia.bl.IPOSequence;
import obvatia.bl.garment.StockRoom;

/**
 * A size in which a product exists (its ID is the size's ID), with its sequence, stock and packing settings.
 */
public class ProductSize extends SizeDefinition implements IPOSequence {

	private Product product;
	/**
	 * A short, so sequence values range from -32768 to 32767, and ProductService narrows database
	 * values into it.
	 */
	private short sequenceNumber;
	private double theoreticalWeight;
	/**
	 * A long, unlike the int maxCartQty of Product and of the plant links, so copying a value from
	 * here into those fields needs a cast.
	 */
	private long maxCartQty;
	private long packingAmount;
	private StockRoom defaultStockRoom;
	private boolean fixedStockRoom;
	/**
	 * A fully qualified DescriptionObject that is null until set.
	 */
	private obvatia.bl.DescriptionObject sizeGroupingCode;

	public ProductSize() {
	}

	public ProductSize(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public long getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(long maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public long getPackingAmount() {
		return packingAmount;
	}

	public void setPackingAmount(long packingAmount) {
		this.packingAmount = packingAmount;
	}

	public StockRoom getDefaultStockRoom() {
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public obvatia.bl.DescriptionObject getSizeGroupingCode() {
		return sizeGroupingCode;
	}

	public void setSizeGroupingCode(obvatia.bl.DescriptionObject sizeGroupingCode) {
		this.sizeGroupingCode = sizeGroupingCode;
	}
}
