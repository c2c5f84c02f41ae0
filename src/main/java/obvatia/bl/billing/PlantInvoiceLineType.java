/*
 * Links a plant to an invoice line type, names the turnover group that lines of that type go to at
 * that plant, and says whether the type may be used on manual invoices. It is a persistent object
 * with plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * An invoice line type used by a plant.
 */
public class PlantInvoiceLineType extends PersistentObject {

	private Plant plant;
	private InvoiceLineType invoiceLineType;
	/**
	 * Chosen per plant and line type, so the same line type can go to different turnover groups at
	 * different plants.
	 */
	private TurnoverGroup turnoverGroup;
	/**
	 * False on a new object until it is set.
	 */
	private boolean allowedOnManualInvoice;

	public PlantInvoiceLineType() {
	}

	public PlantInvoiceLineType(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public InvoiceLineType getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public boolean isAllowedOnManualInvoice() {
		return allowedOnManualInvoice;
	}

	public void setAllowedOnManualInvoice(boolean allowedOnManualInvoice) {
		this.allowedOnManualInvoice = allowedOnManualInvoice;
	}

}
