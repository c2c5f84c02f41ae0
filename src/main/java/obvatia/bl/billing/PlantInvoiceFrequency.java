/*
 * Links a plant to an invoice frequency for one document type and gives the link a coefficient, as
 * a persistent object with plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * An invoice frequency that a plant uses, per document type (invoice, statement ...).
 */
public class PlantInvoiceFrequency extends PersistentObject {

	private Plant plant;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * A plain int code, 0 when unset; nothing here checks it against the document types.
	 */
	private int documentType;
	/**
	 * Stored as given and not used in any calculation in this class.
	 */
	private double coefficient;

	public PlantInvoiceFrequency() {
	}

	public PlantInvoiceFrequency(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public double getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(double coefficient) {
		this.coefficient = coefficient;
	}

}
