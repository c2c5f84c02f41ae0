/*
 * Holds one flag as a persistent object: its code, type, priority, color and sound, many boolean
 * switches, its per-language descriptions and its option list. Apart from getters and setters it
 * only handles descriptions: addDescription appends to the list, and the two lookups scan the list
 * for the first entry whose language ID equals the one asked for. The option list starts null,
 * unlike the description list, and the plant-specific-options field is only ever set from outside.
 */
package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.AutomaticFlag;
import java.util.ArrayList;
import java.util.List;

public class Flag extends PersistentObject {

	/**
	 * Starts empty, so addDescription and the lookups work on a fresh object. setAllDescriptions
	 * replaces it with the caller's list, which later additions then change.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	/**
	 * Has no initial value and stays null until setAllFlagOptions is called, so callers must check
	 * for null before iterating.
	 */
	private List<FlagOptions> allFlagOptions;
	private boolean assignFlagCancelScan;
	private AutomaticFlag attachedAutoFlag;
	private boolean autoFlag;
	private boolean autoNotSelectableFlag;
	private String code;
	private String color;
	private ReasonCode defaultReasonCode;
	private String description;
	private String exportGDCode;
	private boolean exportToGarmentDispenser;
	private boolean exportToPDA;
	private short flagType;
	private boolean forLostAndFound;
	private boolean includeInCompletnessCheck;
	private boolean printOnWashList;
	private short priority;
	private boolean prohibitDelivery;
	private boolean recallItemsFromGD;
	private int serviceType;
	private boolean showAlways;
	private String sortAddress;
	private Sound sound;
	private int transfer;
	private boolean useInWebApplication;
	private boolean usedForGarmentRepair;

	public Flag() {
		super();
	}

	/**
	 * Used as new Flag(id) in FlagService, before pdFlag.loadInfo fills in the rest.
	 */
	public Flag(final long id) {
		super(id);
	}

	/**
	 * Returns the live list, so changes made by the caller change this flag's descriptions.
	 */
	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public List<FlagOptions> getAllFlagOptions() {
		return allFlagOptions;
	}

	public void setAllFlagOptions(final List<FlagOptions> allFlagOptions) {
		this.allFlagOptions = allFlagOptions;
	}

	public boolean isAssignFlagCancelScan() {
		return assignFlagCancelScan;
	}

	public void setAssignFlagCancelScan(final boolean assignFlagCancelScan) {
		this.assignFlagCancelScan = assignFlagCancelScan;
	}

	public AutomaticFlag getAttachedAutoFlag() {
		return attachedAutoFlag;
	}

	public void setAttachedAutoFlag(final AutomaticFlag attachedAutoFlag) {
		this.attachedAutoFlag = attachedAutoFlag;
	}

	public boolean isAutoFlag() {
		return autoFlag;
	}

	public void setAutoFlag(final boolean autoFlag) {
		this.autoFlag = autoFlag;
	}

	public boolean isAutoNotSelectableFlag() {
		return autoNotSelectableFlag;
	}

	public void setAutoNotSelectableFlag(final boolean autoNotSelectableFlag) {
		this.autoNotSelectableFlag = autoNotSelectableFlag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getColor() {
		return color;
	}

	public void setColor(final String color) {
		this.color = color;
	}

	public ReasonCode getDefaultReasonCode() {
		return defaultReasonCode;
	}

	public void setDefaultReasonCode(final ReasonCode defaultReasonCode) {
		this.defaultReasonCode = defaultReasonCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getExportGDCode() {
		return exportGDCode;
	}

	public void setExportGDCode(final String exportGDCode) {
		this.exportGDCode = exportGDCode;
	}

	public boolean isExportToGarmentDispenser() {
		return exportToGarmentDispenser;
	}

	public void setExportToGarmentDispenser(final boolean exportToGarmentDispenser) {
		this.exportToGarmentDispenser = exportToGarmentDispenser;
	}

	public boolean isExportToPDA() {
		return exportToPDA;
	}

	public void setExportToPDA(final boolean exportToPDA) {
		this.exportToPDA = exportToPDA;
	}

	public short getFlagType() {
		return flagType;
	}

	public void setFlagType(final short flagType) {
		this.flagType = flagType;
	}

	public boolean isForLostAndFound() {
		return forLostAndFound;
	}

	public void setForLostAndFound(final boolean forLostAndFound) {
		this.forLostAndFound = forLostAndFound;
	}

	public boolean isIncludeInCompletnessCheck() {
		return includeInCompletnessCheck;
	}

	public void setIncludeInCompletnessCheck(final boolean includeInCompletnessCheck) {
		this.includeInCompletnessCheck = includeInCompletnessCheck;
	}

	public boolean isPrintOnWashList() {
		return printOnWashList;
	}

	public void setPrintOnWashList(final boolean printOnWashList) {
		this.printOnWashList = printOnWashList;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(final short priority) {
		this.priority = priority;
	}

	public boolean isProhibitDelivery() {
		return prohibitDelivery;
	}

	public void setProhibitDelivery(final boolean prohibitDelivery) {
		this.prohibitDelivery = prohibitDelivery;
	}

	public boolean isRecallItemsFromGD() {
		return recallItemsFromGD;
	}

	public void setRecallItemsFromGD(final boolean recallItemsFromGD) {
		this.recallItemsFromGD = recallItemsFromGD;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(final int serviceType) {
		this.serviceType = serviceType;
	}

	public boolean isShowAlways() {
		return showAlways;
	}

	public void setShowAlways(final boolean showAlways) {
		this.showAlways = showAlways;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(final String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public Sound getSound() {
		return sound;
	}

	public void setSound(final Sound sound) {
		this.sound = sound;
	}

	public int getTransfer() {
		return transfer;
	}

	public void setTransfer(final int transfer) {
		this.transfer = transfer;
	}

	public boolean isUseInWebApplication() {
		return useInWebApplication;
	}

	public void setUseInWebApplication(final boolean useInWebApplication) {
		this.useInWebApplication = useInWebApplication;
	}

	public boolean isUsedForGarmentRepair() {
		return usedForGarmentRepair;
	}

	public void setUsedForGarmentRepair(final boolean usedForGarmentRepair) {
		this.usedForGarmentRepair = usedForGarmentRepair;
	}

	/**
	 * Declared apart from the other fields. Only its setter writes it, so it stays false until a
	 * caller records it.
	 */
	private boolean hasSpecificPlantFlagOptionsForCurrentPlant;

	public boolean isHasSpecificPlantFlagOptionsForCurrentPlant() {
		return hasSpecificPlantFlagOptionsForCurrentPlant;
	}

	public void setHasSpecificPlantFlagOptionsForCurrentPlant(final boolean hasSpecificPlantFlagOptionsForCurrentPlant) {
		this.hasSpecificPlantFlagOptionsForCurrentPlant = hasSpecificPlantFlagOptionsForCurrentPlant;
	}


	/**
	 * Appends without checking for an existing entry in the same language; if there are
	 * duplicates, the lookups return the first one added.
	 */
	public void addDescription(final DescriptionObject description) {
		allDescriptions.add(description);
	}

	/** The text of the description in the language, or null. */
	public String getStringDescription(final Language language) {
		// Scans in list order and returns on the first match, so a list holding two entries for
		// language ID 3 gives the text of the earlier one.
		for (DescriptionObject descriptionObject : allDescriptions) {
			// Matches by ID, not by object identity, so a different Language instance with the
			// same ID is found. A null language never matches, and neither does an entry without a
			// language, so null input gives null.
			if (language != null && descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID()) {
				return descriptionObject.getDescription();
			}
		}
		// Also reached on an empty list. A match whose text is null returns null too, so null does
		// not prove that the language is missing.
		return null;
	}

	/** The description in the language, null when there is none. */
	public DescriptionObject getDescription(final Language language) {
		// Uses the same scan and match rule as getStringDescription but returns the whole entry,
		// which lets a caller tell a missing language (null) from an entry with no text.
		for (DescriptionObject descriptionObject : allDescriptions) {
			if (language != null && descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID()) {
				return descriptionObject;
			}
		}
		return null;
	}
}
