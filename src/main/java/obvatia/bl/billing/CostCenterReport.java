/*
 * Carries one report row per cost center (description, quantity, price and amount) as a bean with
 * plain setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

/**
 * A report line of an invoice line per cost center.
 */
public class CostCenterReport extends PersistentObject {

	private CostCenter costCenter;
	private String description;
	/**
	 * The amount is stored separately and never computed from quantity and price. With quantity 3
	 * and price 2 it stays whatever setAmount was given, not necessarily 6.
	 */
	private double quantity;
	private double price;
	private double amount;

	public CostCenterReport() {
	}

	public CostCenterReport(long id) {
		super(id);
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
