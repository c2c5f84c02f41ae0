/*
 * Carries a product's data as a bean whose type argument Product is handed to the generic base
 * SmartSearchPersistentResource rather than PersistentResource. Each getter and setter reads or
 * assigns one private field directly, without validation.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.Product;

import java.util.List;

public class ProductResource extends SmartSearchPersistentResource<Product>  {
	
	private String code;
	private String description;
	private int packType;
	/**
	 * uniquePoolItem, active and pack are separate booleans that default to false; nothing links
	 * pack to packType or to packContentsList.
	 */
	private boolean uniquePoolItem;
	/**
	 * theoreticalWeight is stored exactly as given, with no rounding or range check.
	 */
	private double theoreticalWeight;

	private ProductGroupResource productGroup;
	private WeighingCategoryResource weighingCategory;
	private List<PackContentsResource> packContentsList;
	private boolean active;
	private boolean pack;
	
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getPackType() {
		return packType;
	}
	public void setPackType(int packType) {
		this.packType = packType;
	}
	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}
	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}
	public ProductGroupResource getProductGroup() {
		return productGroup;
	}
	public void setProductGroup(ProductGroupResource productGroup) {
		this.productGroup = productGroup;
	}
	public boolean isUniquePoolItem() {
		return uniquePoolItem;
	}
	public void setUniquePoolItem(boolean uniquePoolItem) {
		this.uniquePoolItem = uniquePoolItem;
	}
	public WeighingCategoryResource getWeighingCategory() {
		return weighingCategory;
	}
	public void setWeighingCategory(WeighingCategoryResource weighingCategory) {
		this.weighingCategory = weighingCategory;
	}
	public List<PackContentsResource> getPackContentsList() {
		return packContentsList;
	}
	/**
	 * Keeps the caller's list instance, so later changes to that list show through
	 * getPackContentsList; the field stays null until set.
	 */
	public void setPackContentsList(List<PackContentsResource> packContentsList) {
		this.packContentsList = packContentsList;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isPack() {
		return pack;
	}
	public void setPack(boolean pack) {
		this.pack = pack;
	}
}
