/*
 * Persistent record of a rag reason: a code, a description, a list of descriptions, the business
 * units it applies to, a sub type and a set of boolean and int settings. Apart from its accessors
 * it has only addDescription, which appends to whatever list the object holds at that moment.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RagReasonIlSubType;
import java.util.ArrayList;
import java.util.List;

public class RagReason extends PersistentObject {

	private boolean active;
	/**
	 * Starts as an empty list so addDescription works on a new instance before any setter call.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private boolean allowReIssue;
	private boolean autoRag;
	/**
	 * No initializer, so it is null until setBusinessUnits runs, unlike allDescriptions.
	 */
	private List<BusinessUnitPerRagReason> businessUnits;
	private boolean bypassCustomerInsurance;
	/**
	 * An int, unlike the boolean chargeResidualValue; this class sets no range on it.
	 */
	private int chargeResidualInsurance;
	private boolean chargeResidualValue;
	private String code;
	private boolean defaultReasonUndoReceivePO;
	private String description;
	private boolean filterByBU;
	private boolean orContentsItems;
	private boolean processLostItems;
	/**
	 * Null until set.
	 */
	private RagReasonIlSubType ragReasonIlSubType;

	public RagReason() {
		super();
	}

	public RagReason(final long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	/**
	 * Returns the held list itself, so a caller's changes to it change this object.
	 */
	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	/**
	 * Stores the given reference as is, so later addDescription calls append to the caller's own
	 * list.
	 */
	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public boolean isAllowReIssue() {
		return allowReIssue;
	}

	public void setAllowReIssue(final boolean allowReIssue) {
		this.allowReIssue = allowReIssue;
	}

	public boolean isAutoRag() {
		return autoRag;
	}

	public void setAutoRag(final boolean autoRag) {
		this.autoRag = autoRag;
	}

	/**
	 * Returns the held list itself, which is null if no setter has run.
	 */
	public List<BusinessUnitPerRagReason> getBusinessUnits() {
		return businessUnits;
	}

	public void setBusinessUnits(final List<BusinessUnitPerRagReason> businessUnits) {
		this.businessUnits = businessUnits;
	}

	public boolean isBypassCustomerInsurance() {
		return bypassCustomerInsurance;
	}

	public void setBypassCustomerInsurance(final boolean bypassCustomerInsurance) {
		this.bypassCustomerInsurance = bypassCustomerInsurance;
	}

	public int getChargeResidualInsurance() {
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(final int chargeResidualInsurance) {
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(final boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public boolean isDefaultReasonUndoReceivePO() {
		return defaultReasonUndoReceivePO;
	}

	public void setDefaultReasonUndoReceivePO(final boolean defaultReasonUndoReceivePO) {
		this.defaultReasonUndoReceivePO = defaultReasonUndoReceivePO;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public boolean isFilterByBU() {
		return filterByBU;
	}

	public void setFilterByBU(final boolean filterByBU) {
		this.filterByBU = filterByBU;
	}

	public boolean isOrContentsItems() {
		return orContentsItems;
	}

	public void setOrContentsItems(final boolean orContentsItems) {
		this.orContentsItems = orContentsItems;
	}

	public boolean isProcessLostItems() {
		return processLostItems;
	}

	public void setProcessLostItems(final boolean processLostItems) {
		this.processLostItems = processLostItems;
	}

	public RagReasonIlSubType getRagReasonIlSubType() {
		return ragReasonIlSubType;
	}

	public void setRagReasonIlSubType(final RagReasonIlSubType ragReasonIlSubType) {
		this.ragReasonIlSubType = ragReasonIlSubType;
	}



	/**
	 * Appends without checking for duplicates or null, so adding the same description twice keeps
	 * both entries.
	 */
	public void addDescription(final DescriptionObject description) {
		allDescriptions.add(description);
	}
}
