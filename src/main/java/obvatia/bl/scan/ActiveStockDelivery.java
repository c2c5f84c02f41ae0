/*
 * Records one line of stock delivered from active stock for a route control: which product, size
 * definition and finishing method, the business unit, and how many pieces were requested,
 * delivered and substituted. Further links tie it to a related customer, a stop number and a
 * packing note line. All fields are plain references or ints behind getters and setters, and the
 * class computes nothing, so callers keep the quantities consistent. ActiveStockDeliveryDetail
 * rows point back to an instance of this class.
 */
package obvatia.bl.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.PersistentObject;

/** A delivery of stock from an active stock location for a route control, per product and size. */
public class ActiveStockDelivery extends PersistentObject {

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private BusinessUnit businessUnit;
	private RouteControl routeControl;
	/**
	 * An int selector with no named values in this class; it reads 0 when never set.
	 */
	private int deliverFrom;
	/**
	 * The three quantity fields are independent ints defaulting to 0; nothing here checks that
	 * delivered plus substituted stays within requested, or that any value is non-negative.
	 */
	private int quantityRequested;
	private int quantityDelivered;
	private int quantitySubstituted;
	private Customer relatedCustomer;
	/**
	 * Stop number as an int with no range check; 0 when never set.
	 */
	private int stopNumber;
	private PackingNoteLine packingNoteLine;

	public ActiveStockDelivery() {
		super();
	}

	/**
	 * Passes the given ID to the PersistentObject constructor; the no-argument form above calls
	 * its default one instead.
	 */
	public ActiveStockDelivery(final long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}
	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}
	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(final RouteControl routeControl) {
		this.routeControl = routeControl;
	}
	public int getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(final int deliverFrom) {
		this.deliverFrom = deliverFrom;
	}
	public int getQuantityRequested() {
		return quantityRequested;
	}

	public void setQuantityRequested(final int quantityRequested) {
		this.quantityRequested = quantityRequested;
	}
	public int getQuantityDelivered() {
		return quantityDelivered;
	}

	public void setQuantityDelivered(final int quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}
	public int getQuantitySubstituted() {
		return quantitySubstituted;
	}

	public void setQuantitySubstituted(final int quantitySubstituted) {
		this.quantitySubstituted = quantitySubstituted;
	}
	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public void setRelatedCustomer(final Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}
	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(final int stopNumber) {
		this.stopNumber = stopNumber;
	}
	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(final PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}
}
