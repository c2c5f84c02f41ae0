/*
 * Adds to UniqueResidentialItem a set of product references and two java.sql.Date fields. Each is
 * exposed by a plain getter and setter with no validation, so any of them may be null when read.
 * makeScan is the only behaviour: it hands this very object to a new ResidentialItemScan, so the
 * scan is built from whatever fields are set at the moment of the call.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;

/**
 * A unique residential item with its product, size and finishing method (and optionally its own
 * colour and washing process) assigned on assignDate.
 */
public class UniqueResidentialItemProduct extends UniqueResidentialItem {

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private Color specificColor;
	private WashingProcess specificWashingProcess;
	private Date assignDate;
	private Date lastChangeDate;

	public UniqueResidentialItemProduct() {
	}

	public UniqueResidentialItemProduct(long id) {
		// Passes the ID up to UniqueResidentialItem; the no-argument constructor above leaves it
		// to the superclass default.
		super(id);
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

	public Color getSpecificColor() {
		return specificColor;
	}

	public void setSpecificColor(Color specificColor) {
		this.specificColor = specificColor;
	}

	public WashingProcess getSpecificWashingProcess() {
		return specificWashingProcess;
	}

	public void setSpecificWashingProcess(WashingProcess specificWashingProcess) {
		this.specificWashingProcess = specificWashingProcess;
	}

	public Date getAssignDate() {
		return assignDate;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	public Date getLastChangeDate() {
		return lastChangeDate;
	}

	public void setLastChangeDate(Date lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	/** A scan of the item as it stands now, by the session, of the transaction type (no route). */
	public ResidentialItemScan makeScan(obvatia.bl.session.UserSession session, obvatia.bl.scan.TransactionType transactionType) {
		// Set product, size definition and finishing method before calling, since this object
		// itself, not a separate snapshot, is what the scan constructor receives.
		return new ResidentialItemScan(session, this, null, transactionType);
	}
}
