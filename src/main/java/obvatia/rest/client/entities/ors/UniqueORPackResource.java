/*
 * Holds a primary ID together with its product-pack definition, treatment type, status, business
 * unit, pool item number and expiration value, as a bean typed on UniqueORPack. Every accessor
 * only stores or returns its field, so the class derives and validates nothing.
 */
package obvatia.rest.client.entities.ors;

import obvatia.bl.ors.UniqueORPack;
import obvatia.rest.client.entities.BusinessUnitResource;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.StatusResource;

public class UniqueORPackResource extends PersistentResource<UniqueORPack> {
	private TreatmentTypeResource treatmentType;
	/**
	 * A raw long, not a date type; this class neither converts nor checks it, and a fresh instance
	 * holds 0.
	 */
	private long expirationDate;
	/**
	 * The product is reached through getProductORPack().getProduct(), which throws a
	 * NullPointerException if productORPack was never set.
	 */
	private ProductORPackResource productORPack;
	private String primaryID;
	/**
	 * An int with no range check; 0 when unset.
	 */
	private int poolItem;	
	private StatusResource status;	
	private BusinessUnitResource businessUnit;

	public TreatmentTypeResource getTreatmentType() {return this.treatmentType;}
	public void setTreatmentType(TreatmentTypeResource treatmentType) {this.treatmentType = treatmentType;}	
	
	public ProductORPackResource getProductORPack() {return productORPack;}
	public void setProductORPack(ProductORPackResource productORPack) {this.productORPack = productORPack;}
	
	public String getPrimaryID() {return primaryID;}
	public void setPrimaryID(String primaryID) {this.primaryID = primaryID;}
	
	public int getPoolItem() {return poolItem;}
	public void setPoolItem(int poolItem) {this.poolItem = poolItem;}

	public StatusResource getStatus() {return status;}
	public void setStatus(StatusResource status) {this.status = status;}

	public BusinessUnitResource getBusinessUnit() {return businessUnit;}
	public void setBusinessUnit(BusinessUnitResource businessUnit) {this.businessUnit = businessUnit;}

	public long getExpirationDate() {return expirationDate;}
	public void setExpirationDate(long expirationDate) {this.expirationDate = expirationDate;}	
	
}
