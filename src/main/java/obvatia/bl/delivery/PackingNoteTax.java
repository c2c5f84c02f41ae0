/*
 * Stores one tax group's share of a packing note as a persistent object: the group's code and
 * description, the percentage and the amount. The note appears only as the raw ID in
 * packingnoteID, so the object holds no reference to a PackingNote.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteTax extends PersistentObject {

	private String taxGroupCode;
	private long packingnoteID;
	/**
	 * Percentage and amount are independent doubles, and nothing here derives one from the other.
	 */
	private double taxPercentage;
	private double amount;
	private String taxGroupDescription;

	public PackingNoteTax() {
	}

	public PackingNoteTax(long id) {
		super(id);
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public long getPackingnoteID() {
		return packingnoteID;
	}

	public void setPackingnoteID(long packingnoteID) {
		this.packingnoteID = packingnoteID;
	}

	public double getTaxPercentage() {
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage) {
		this.taxPercentage = taxPercentage;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getTaxGroupDescription() {
		return taxGroupDescription;
	}

	public void setTaxGroupDescription(String taxGroupDescription) {
		this.taxGroupDescription = taxGroupDescription;
	}
}
