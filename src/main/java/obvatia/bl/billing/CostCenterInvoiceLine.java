/*
 * Records the quantity and amount of one invoice line that fall on one cost center, as a plain
 * bean.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

/**
 * The part of an invoice line charged to one cost center.
 */
public class CostCenterInvoiceLine extends PersistentObject {

	private InvoiceLine invoiceLine;
	private CostCenter costCenter;
	/**
	 * Quantity and amount are stored as independent doubles; nothing here checks that the
	 * cost-center shares of a line add up to the whole line.
	 */
	private double quantity;
	private double amount;

	public CostCenterInvoiceLine() {
	}

	public CostCenterInvoiceLine(long id) {
		super(id);
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
