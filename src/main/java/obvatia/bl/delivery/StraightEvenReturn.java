/*
 * Maps one STRAIGHTEVENRETURN row as a persistent bean. It holds the business unit, customer and
 * distribution point, the product with size and finishing method, and the delivery scheme. It also
 * holds the packing note and stop the row came from, the pick-up date, the quantity and whether
 * the row is still outstanding. StraightEvenReturnProcessing creates these rows from delivered
 * packing note lines and later deletes them or marks them not outstanding, all in SQL rather than
 * through this class.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** An outstanding straight even return: a product to be picked up again at a stop (table STRAIGHTEVENRETURN). */
public class StraightEvenReturn extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Customer customer;
	private DistributionPoint distributionPoint;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * The delivery scheme is not among the columns the processing's insert fills.
	 */
	private DeliveryScheme deliveryScheme;
	/**
	 * The packing note the row was created from. The processing's insert skips any note and
	 * product pair that already has a row.
	 */
	private PackingNote packingNote;
	private Stop stop;
	/**
	 * The processing's insert does not set PICKUPDATE, while its clean-up filters on this column.
	 */
	private Date pickUpDate;
	/**
	 * On insert, this is the delivered amount summed per note, product, size and finishing method,
	 * e.g. lines of 4 and 6 give 10.
	 */
	private int quantity;
	/**
	 * Maps the OUTSTANDING column, which the processing writes as 'Y' on insert and sets to 'N' in
	 * clean-up action 2.
	 */
	private boolean outstanding;

	public StraightEvenReturn() {
	}

	public StraightEvenReturn(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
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

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isOutstanding() {
		return outstanding;
	}

	public void setOutstanding(boolean outstanding) {
		this.outstanding = outstanding;
	}
}
