/*
 * Persistent record of a repair type. It holds codes, a description, three lists of descriptions,
 * display values, an activity, group and image, a PlantRepairTypeSettings record, and int settings
 * for usage, defaults and selection. Descriptions are added with addDescription or replaced by one
 * of the two setAllDescriptions overloads; every other member reads or writes one field.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Image;
import obvatia.bl.product.Activity;
import java.util.ArrayList;
import java.util.List;

public class RepairType extends PersistentObject {

	private boolean active;
	private Activity activity;
	/**
	 * Starts as an empty list so addDescription works on a new instance; the two row lists below
	 * have no such start and stay null until set.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private boolean allowManualPrice;
	private boolean autoAddRepairScan;
	/**
	 * category, defaultFor, defaultTime, repairUsage and selectableFor are plain ints, and this
	 * class checks no range for any of them.
	 */
	private int category;
	private String code;
	private String color;
	private int defaultFor;
	private int defaultTime;
	private String description;
	private Image image;
	/**
	 * Kept next to code, and nothing here ties the two together.
	 */
	private String legacyCode;
	/**
	 * PlantRepairTypeSettings also holds a RepairType, but neither setter updates the other side,
	 * so a link set on one object does not show on the other.
	 */
	private PlantRepairTypeSettings plantRepairTypeSettings;
	private boolean repairPointerSelectable;
	private int repairPointerSequence;
	private RepairTypeGroup repairTypeGroup;
	private int repairUsage;
	private int repairUsageSequenceNumber;
	/**
	 * Declared as ArrayList rather than List, so the setter needs an ArrayList; it is null until
	 * set.
	 */
	private ArrayList<DescriptionObject> row1Descriptions;
	private ArrayList<DescriptionObject> row2Descriptions;
	private int selectableFor;

	public RepairType() {
		super();
	}

	public RepairType(final long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the held list itself, so a caller's changes reach this object until a
	 * setAllDescriptions call swaps the list.
	 */
	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public boolean isAllowManualPrice() {
		return allowManualPrice;
	}

	public void setAllowManualPrice(final boolean allowManualPrice) {
		this.allowManualPrice = allowManualPrice;
	}

	public boolean isAutoAddRepairScan() {
		return autoAddRepairScan;
	}

	public void setAutoAddRepairScan(final boolean autoAddRepairScan) {
		this.autoAddRepairScan = autoAddRepairScan;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(final int category) {
		this.category = category;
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

	public int getDefaultFor() {
		return defaultFor;
	}

	public void setDefaultFor(final int defaultFor) {
		this.defaultFor = defaultFor;
	}

	public int getDefaultTime() {
		return defaultTime;
	}

	public void setDefaultTime(final int defaultTime) {
		this.defaultTime = defaultTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(final Image image) {
		this.image = image;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(final String legacyCode) {
		this.legacyCode = legacyCode;
	}

	public PlantRepairTypeSettings getPlantRepairTypeSettings() {
		return plantRepairTypeSettings;
	}

	public void setPlantRepairTypeSettings(final PlantRepairTypeSettings plantRepairTypeSettings) {
		this.plantRepairTypeSettings = plantRepairTypeSettings;
	}

	public boolean isRepairPointerSelectable() {
		return repairPointerSelectable;
	}

	public void setRepairPointerSelectable(final boolean repairPointerSelectable) {
		this.repairPointerSelectable = repairPointerSelectable;
	}

	public int getRepairPointerSequence() {
		return repairPointerSequence;
	}

	public void setRepairPointerSequence(final int repairPointerSequence) {
		this.repairPointerSequence = repairPointerSequence;
	}

	public RepairTypeGroup getRepairTypeGroup() {
		return repairTypeGroup;
	}

	public void setRepairTypeGroup(final RepairTypeGroup repairTypeGroup) {
		this.repairTypeGroup = repairTypeGroup;
	}

	public int getRepairUsage() {
		return repairUsage;
	}

	public void setRepairUsage(final int repairUsage) {
		this.repairUsage = repairUsage;
	}

	public int getRepairUsageSequenceNumber() {
		return repairUsageSequenceNumber;
	}

	public void setRepairUsageSequenceNumber(final int repairUsageSequenceNumber) {
		this.repairUsageSequenceNumber = repairUsageSequenceNumber;
	}

	public ArrayList<DescriptionObject> getRow1Descriptions() {
		return row1Descriptions;
	}

	public void setRow1Descriptions(final ArrayList<DescriptionObject> row1Descriptions) {
		this.row1Descriptions = row1Descriptions;
	}

	public ArrayList<DescriptionObject> getRow2Descriptions() {
		return row2Descriptions;
	}

	public void setRow2Descriptions(final ArrayList<DescriptionObject> row2Descriptions) {
		this.row2Descriptions = row2Descriptions;
	}

	public int getSelectableFor() {
		return selectableFor;
	}

	public void setSelectableFor(final int selectableFor) {
		this.selectableFor = selectableFor;
	}

	/** Keeps only the description in the given language. */
	public void setAllDescriptions(final Language language, final String description) {
		// Builds a new list rather than clearing the old one, so a list handed out earlier or
		// passed to the other overload keeps its entries and is no longer linked here.
		allDescriptions = new ArrayList<>();
		// Only the list changes; the description field keeps its value.
		allDescriptions.add(new DescriptionObject('X', language, description));
	}


	/**
	 * Appends to whichever list is held now, with no check for an existing description in the same
	 * language.
	 */
	public void addDescription(final DescriptionObject description) {
		allDescriptions.add(description);
	}
}
