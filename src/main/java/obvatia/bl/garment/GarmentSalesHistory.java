/*
 * Holds one garment sale as a persistent object: the work order, customer, product and size that
 * it refers to by id, the quantity, the price and date of the sale, and the invoice header it went
 * on. It has plain getters and setters and no checks.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A garment sold to a customer (on a work order), to be invoiced. */
public class GarmentSalesHistory extends PersistentObject {

	private long workOrderID;
	private long customerID;
	private long productID;
	private long sizeDefinitionID;
	/**
	 * An int with no sign check, so negative quantities are accepted as given.
	 */
	private int quantity;
	/**
	 * A double with no rounding here, so the amounts keep the binary fractions that double has.
	 */
	private double salesPrice;
	/**
	 * A mutable java.util.Date, stored and returned as the same object.
	 */
	private Date salesDate;
	/**
	 * A primitive long, so it reads 0 until it is set; there is no null to mark a sale that is not
	 * invoiced.
	 */
	private long invoiceHeaderID;

	public GarmentSalesHistory() {
		super();
	}

	public GarmentSalesHistory(final long id) {
		super(id);
	}

	public long getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(final long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(final long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(final double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Date getSalesDate() {
		return salesDate;
	}

	public void setSalesDate(final Date salesDate) {
		this.salesDate = salesDate;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(final long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}
}
