/*
 * Describes a reason code as a persistent object: flags for what a movement under it charges and
 * where it may be chosen, an inventory trigger, an invoice category, and descriptions per
 * language. The flags and numbers are plain values set by callers. firstIssue is read by
 * QualityGrade.determineDefaultGrade to prefer the customer's first-issue grade. Descriptions are
 * collected in a list that starts empty, and getStringDescription scans that list for one
 * language.
 */
package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import java.util.ArrayList;
import java.util.List;

public class ReasonCode extends PersistentObject {

	private boolean allowPrepCharges;
	private boolean chargeResidualValue;
	private boolean chargeRestockingFee;
	private String code;
	private String description;
	private boolean firstIssue;
	private boolean garmentReason;
	private boolean internetSelectable;
	private int inventoryTrigger;
	private boolean linenReason;
	private boolean sampleIssue;

	public ReasonCode() {
		super();
	}

	public ReasonCode(final long id) {
		super(id);
	}

	public boolean isAllowPrepCharges() {
		return allowPrepCharges;
	}

	public void setAllowPrepCharges(final boolean allowPrepCharges) {
		this.allowPrepCharges = allowPrepCharges;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(final boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isChargeRestockingFee() {
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(final boolean chargeRestockingFee) {
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public boolean isFirstIssue() {
		return firstIssue;
	}

	public void setFirstIssue(final boolean firstIssue) {
		this.firstIssue = firstIssue;
	}

	public boolean isGarmentReason() {
		return garmentReason;
	}

	public void setGarmentReason(final boolean garmentReason) {
		this.garmentReason = garmentReason;
	}

	public boolean isInternetSelectable() {
		return internetSelectable;
	}

	public void setInternetSelectable(final boolean internetSelectable) {
		this.internetSelectable = internetSelectable;
	}

	public int getInventoryTrigger() {
		return inventoryTrigger;
	}

	public void setInventoryTrigger(final int inventoryTrigger) {
		this.inventoryTrigger = inventoryTrigger;
	}

	public boolean isLinenReason() {
		return linenReason;
	}

	public void setLinenReason(final boolean linenReason) {
		this.linenReason = linenReason;
	}

	public boolean isSampleIssue() {
		return sampleIssue;
	}

	public void setSampleIssue(final boolean sampleIssue) {
		this.sampleIssue = sampleIssue;
	}

	private int chargeResidualInsurance;

	public int getChargeResidualInsurance() {
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(final int chargeResidualInsurance) {
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	/**
	 * Kept as an int with no range check; this class attaches no meaning to its values.
	 */
	private int invoiceCategory;

	public int getInvoiceCategory() {
		return invoiceCategory;
	}

	public void setInvoiceCategory(final int invoiceCategory) {
		this.invoiceCategory = invoiceCategory;
	}


	/**
	 * Starts as an empty list, so addDescription works on a fresh object. The setter stores the
	 * list it is given, so passing null there makes a later addDescription or getStringDescription
	 * throw NullPointerException.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	private boolean correctDeliveryHistory;

	public boolean isCorrectDeliveryHistory() {
		return correctDeliveryHistory;
	}

	public void setCorrectDeliveryHistory(final boolean correctDeliveryHistory) {
		this.correctDeliveryHistory = correctDeliveryHistory;
	}


	public void addDescription(final DescriptionObject description) {
		// Appends without checking for an existing entry in the same language; where a language
		// appears twice, getStringDescription returns the entry added first.
		allDescriptions.add(description);
	}

	/** The text of the description in the language, or null. */
	public String getStringDescription(final Language language) {
		// Scans in list order and returns the first match by language ID. Entries with no language
		// are skipped, and a null language never matches, so the loop runs to the end and null is
		// returned.
		for (DescriptionObject descriptionObject : allDescriptions) {
			if (language != null && descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID()) {
				return descriptionObject.getDescription();
			}
		}
		return null;
	}
}
