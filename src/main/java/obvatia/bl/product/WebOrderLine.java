/*
 * Holds one line of a web order: the product, size definition, finishing method and distribution
 * point asked for, the quantity ordered, a status code and two linked web users. It refers back to
 * its WebOrder, whose line list is set separately.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

public class WebOrderLine extends PersistentObject {

	public WebOrderLine() {
	}

	public WebOrderLine(long id) {
		super(id);
	}

	/**
	 * The line's own status, independent of the WebOrder status. Nothing here keeps the two in
	 * step.
	 */
	private int status;
	private Product product;
	/**
	 * An int with no check, so a zero or negative quantity is stored as given.
	 */
	private int quantityOrdered;
	private FinishingMethod finishingMethod;
	private DistributionPoint distributionPoint;
	/**
	 * Points to a full SizeDefinition object, not to an ID as SizeTypeSizeDefinition does.
	 */
	private SizeDefinition sizeDefinition;
	private WebOrder webOrder;
	private WEBUser creationWebUser;
	private WEBUser webUser;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public WebOrder getWebOrder() {
		return webOrder;
	}

	public void setWebOrder(WebOrder webOrder) {
		this.webOrder = webOrder;
	}

	public WEBUser getCreationWebUser() {
		return creationWebUser;
	}

	public void setCreationWebUser(WEBUser creationWebUser) {
		this.creationWebUser = creationWebUser;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}
}
