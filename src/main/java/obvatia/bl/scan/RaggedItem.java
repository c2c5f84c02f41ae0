/*
 * Persistent record of a ragged item: its ID codes, product and size links, customer, wearer
 * employment, business unit and the residual value charged. makeUniqueItem copies the ID codes,
 * product, size and customer into a new UniqueItemPool and takes the statuses, stay and business
 * unit from its arguments. makeFixedInfo builds its result without reading any field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

public class RaggedItem extends PersistentObject {

	private BusinessUnit businessUnit;
	private String primaryID;
	private ProductLink productLink;
	private Customer relatedCustomer;
	/**
	 * A double, so the amount carries the usual binary floating-point rounding.
	 */
	private double resValueCharged;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private WearerEmployment wearerEmployment;

	public RaggedItem() {
		super();
	}

	public RaggedItem(final long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(final ProductLink productLink) {
		this.productLink = productLink;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public void setRelatedCustomer(final Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public double getResValueCharged() {
		return resValueCharged;
	}

	public void setResValueCharged(final double resValueCharged) {
		this.resValueCharged = resValueCharged;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(final String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(final SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}


	/** New fixed information for a unique item made again from this ragged item. */
	public UniqueItemFixedInfo makeFixedInfo() {
		// Uses none of this object's fields; every call returns a new default-constructed
		// instance.
		return new UniqueItemFixedInfo();
	}

	/** The pool item that this ragged item becomes again: its ID codes, product, size and related customer, with the statuses, stay and business unit given. */
	public UniqueItemPool makeUniqueItem(obvatia.bl.delivery.Status status, obvatia.bl.delivery.Status prevStatus, obvatia.bl.garment.Stay stay,
			BusinessUnit businessUnit) {
		// A new object on each call; nothing links it back to this ragged item.
		UniqueItemPool item = new UniqueItemPool();
		item.setPrimaryID(primaryID);
		item.setSecondaryID(secondaryID);
		// Builds a Product holding only the link's ID, so the other product fields stay at their
		// defaults here; a null link gives a null product.
		item.setProduct(productLink == null ? null : new obvatia.bl.product.Product(productLink.getID()));
		// The size follows the same rule: only the ID of sizeDefinitionLink is carried over, and
		// null stays null.
		item.setSizeDefinition(sizeDefinitionLink == null ? null : new obvatia.bl.product.SizeDefinition(sizeDefinitionLink.getID()));
		// The customer reference is shared with this object, not copied.
		item.setRelatedCustomer(relatedCustomer);
		item.setStatus(status);
		item.setPrevStatus(prevStatus);
		item.setStay(stay);
		// Uses the argument, not this object's businessUnit field; wearerEmployment and
		// resValueCharged are not carried over either.
		item.setBusinessUnit(businessUnit);
		// Set to 1 on every call, whatever this object holds.
		item.setPoolItem(1);
		return item;
	}
}
