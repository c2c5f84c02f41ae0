/*
 * Per-plant settings of one product size, saved as an IPOChild with a dbFlag. Boxed fields can be
 * null, while the primitive maxCartQty always holds a number. Here maxCartQty is a primitive long,
 * but in the product-level settings it is a nullable Integer.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;

/**
 * The settings of a product size in one plant.
 */
public class PlantProductSizeSettings extends PersistentObject implements IPOChild {

	/**
	 * Starts at 'X' until set.
	 */
	private char dbFlag = 'X';
	private Plant plant;
	/**
	 * Refers to a ProductSize, not a Product and a size separately; null until set.
	 */
	private ProductSize productSize;
	/**
	 * A boxed Long, so null means no amount is set.
	 */
	private Long packingAmount;
	/**
	 * A primitive long, so it cannot be empty and reads 0 when unset.
	 */
	private long maxCartQty;
	/**
	 * Boxed Double; null when no weight is set for this size and plant.
	 */
	private Double theoreticalWeight;
	private StockRoom defaultStockRoom;
	/**
	 * Defaults to false; it is set apart from defaultStockRoom, and nothing here ties the two
	 * together.
	 */
	private boolean fixedStockRoom;

	public PlantProductSizeSettings() {
	}

	public PlantProductSizeSettings(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public ProductSize getProductSize() {
		return productSize;
	}

	public void setProductSize(ProductSize productSize) {
		this.productSize = productSize;
	}

	public Long getPackingAmount() {
		return packingAmount;
	}

	public void setPackingAmount(Long packingAmount) {
		this.packingAmount = packingAmount;
	}

	public long getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(long maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public Double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(Double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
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
}
