/*
 * Describes a kind of laundry bag: its code and category, default tare weight, limits on content
 * weight and volume units, whether it is active, the transport article and product tied to it, and
 * who created it and when. It extends PersistentObjectDesc rather than PersistentObject, unlike
 * the other bag classes here. Only getters and setters; no limit is checked against real bag
 * contents in this class.
 */
package obvatia.bl.bag;

import java.sql.Timestamp;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.product.Product;

public class LaundryBagType extends PersistentObjectDesc {

	private String code;
	private LaundryBagCategory laundryBagCategory;
	/**
	 * The weights and the volume limit are plain doubles with no unit or range check; a zero limit
	 * is stored as zero like any other value.
	 */
	private double defaultTareWeight;
	private double maxContentWeight;
	private double maxVolumeUnits;
	/**
	 * False for a new instance until setActive(true) is called.
	 */
	private boolean active;
	private TransportArticle transportArticle;
	private Product product;
	private long creationUserID;
	/**
	 * Null until set; nothing here stamps it at creation.
	 */
	private Timestamp creationTimeStamp;

	public LaundryBagType() {
	}

	public LaundryBagType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LaundryBagCategory getLaundryBagCategory() {
		return laundryBagCategory;
	}

	public void setLaundryBagCategory(LaundryBagCategory laundryBagCategory) {
		this.laundryBagCategory = laundryBagCategory;
	}

	public double getDefaultTareWeight() {
		return defaultTareWeight;
	}

	public void setDefaultTareWeight(double defaultTareWeight) {
		this.defaultTareWeight = defaultTareWeight;
	}

	public double getMaxContentWeight() {
		return maxContentWeight;
	}

	public void setMaxContentWeight(double maxContentWeight) {
		this.maxContentWeight = maxContentWeight;
	}

	public double getMaxVolumeUnits() {
		return maxVolumeUnits;
	}

	public void setMaxVolumeUnits(double maxVolumeUnits) {
		this.maxVolumeUnits = maxVolumeUnits;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public Timestamp getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Timestamp creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}
}
