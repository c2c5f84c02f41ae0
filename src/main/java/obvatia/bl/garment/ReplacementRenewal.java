/*
 * Holds one replacement or renewal request as plain state. It keeps the current garment setup of a
 * wearer's employment (product, size, finishing method, maximum inventory, start date) beside the
 * dest-prefixed values that take their place, plus destination modifications per slot and the
 * unique items concerned. Every member is a getter or setter over its field with no checks, so any
 * combination of values can be stored and callers must validate it. Identity comes from
 * PersistentObject through the two constructors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplacementRenewal extends PersistentObject {

	private Department department;
	/**
	 * A primitive int, so an unset value reads as 0 rather than null, unlike the boxed destination
	 * counts below.
	 */
	private int destChangesPerWeek;
	/**
	 * Boxed so it can be null when no destination credit is given; a caller that unboxes it must
	 * check for null first or it throws.
	 */
	private Integer destDispenseCredit;
	private EmblemTemplate destEmblemTemplate;
	/**
	 * The destination start and end dates are independent fields; nothing here keeps the end after
	 * the start, and either may be null.
	 */
	private Date destEndDate;
	private FinishingMethod destFinishingMethod;
	/**
	 * Boxed, unlike maxInventory, so null can stand for no destination maximum; unboxing a null
	 * value throws.
	 */
	private Integer destMaxInventory;
	private Product destProduct;
	private Season destSeason;
	private SizeDefinition destSize;
	private QualityGrade destSpecialGrade;
	private Date destStartDate;
	/**
	 * Stored as a short, so values above 32767 cannot be held, and an int argument needs an
	 * explicit cast before it is passed to the setter.
	 */
	private short employmentNr;
	private FinishingMethod finishingMethod;
	private WearerFunction function;
	/**
	 * The current maximum as a primitive int; its destination counterpart is the nullable
	 * destMaxInventory.
	 */
	private int maxInventory;
	private int nrChanges;
	/**
	 * This flag and replaceOnlyQty both default to false and are independent; nothing here stops
	 * both from being set at once.
	 */
	private boolean orderOnlyNoReplace;
	private int orderedQty;
	private Product product;
	private String remark;
	private boolean replaceOnlyQty;
	/**
	 * An int code with no constants defined in this class; it defaults to 0.
	 */
	private int replaceOption;
	private SizeDefinition size;
	private Date startDate;
	/**
	 * The employment reference and employmentNr are separate fields, and nothing here keeps the
	 * number in step with the employment.
	 */
	private WearerEmployment wearerEmployment;

	public ReplacementRenewal() {
		super();
	}

	public ReplacementRenewal(final long id) {
		super(id);
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(final Department department) {
		this.department = department;
	}

	public int getDestChangesPerWeek() {
		return destChangesPerWeek;
	}

	public void setDestChangesPerWeek(final int destChangesPerWeek) {
		this.destChangesPerWeek = destChangesPerWeek;
	}

	public Integer getDestDispenseCredit() {
		return destDispenseCredit;
	}

	public void setDestDispenseCredit(final Integer destDispenseCredit) {
		this.destDispenseCredit = destDispenseCredit;
	}

	public EmblemTemplate getDestEmblemTemplate() {
		return destEmblemTemplate;
	}

	public void setDestEmblemTemplate(final EmblemTemplate destEmblemTemplate) {
		this.destEmblemTemplate = destEmblemTemplate;
	}

	public Date getDestEndDate() {
		return destEndDate;
	}

	public void setDestEndDate(final Date destEndDate) {
		this.destEndDate = destEndDate;
	}

	public FinishingMethod getDestFinishingMethod() {
		return destFinishingMethod;
	}

	public void setDestFinishingMethod(final FinishingMethod destFinishingMethod) {
		this.destFinishingMethod = destFinishingMethod;
	}

	public Integer getDestMaxInventory() {
		return destMaxInventory;
	}

	public void setDestMaxInventory(final Integer destMaxInventory) {
		this.destMaxInventory = destMaxInventory;
	}

	public Product getDestProduct() {
		return destProduct;
	}

	public void setDestProduct(final Product destProduct) {
		this.destProduct = destProduct;
	}

	public Season getDestSeason() {
		return destSeason;
	}

	public void setDestSeason(final Season destSeason) {
		this.destSeason = destSeason;
	}

	public SizeDefinition getDestSize() {
		return destSize;
	}

	public void setDestSize(final SizeDefinition destSize) {
		this.destSize = destSize;
	}

	public QualityGrade getDestSpecialGrade() {
		return destSpecialGrade;
	}

	public void setDestSpecialGrade(final QualityGrade destSpecialGrade) {
		this.destSpecialGrade = destSpecialGrade;
	}

	public Date getDestStartDate() {
		return destStartDate;
	}

	public void setDestStartDate(final Date destStartDate) {
		this.destStartDate = destStartDate;
	}

	public short getEmploymentNr() {
		return employmentNr;
	}

	public void setEmploymentNr(final short employmentNr) {
		this.employmentNr = employmentNr;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public WearerFunction getFunction() {
		return function;
	}

	public void setFunction(final WearerFunction function) {
		this.function = function;
	}

	public int getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(final int maxInventory) {
		this.maxInventory = maxInventory;
	}

	public int getNrChanges() {
		return nrChanges;
	}

	public void setNrChanges(final int nrChanges) {
		this.nrChanges = nrChanges;
	}

	public boolean isOrderOnlyNoReplace() {
		return orderOnlyNoReplace;
	}

	public void setOrderOnlyNoReplace(final boolean orderOnlyNoReplace) {
		this.orderOnlyNoReplace = orderOnlyNoReplace;
	}

	public int getOrderedQty() {
		return orderedQty;
	}

	public void setOrderedQty(final int orderedQty) {
		this.orderedQty = orderedQty;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public boolean isReplaceOnlyQty() {
		return replaceOnlyQty;
	}

	public void setReplaceOnlyQty(final boolean replaceOnlyQty) {
		this.replaceOnlyQty = replaceOnlyQty;
	}

	public int getReplaceOption() {
		return replaceOption;
	}

	public void setReplaceOption(final int replaceOption) {
		this.replaceOption = replaceOption;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(final SizeDefinition size) {
		this.size = size;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/** Destination modification slots, numbered from 1. */
	private final Map<Integer, Modification> destModifications = new HashMap<>();

	/**
	 * Returns null both for a slot that was never set and for one set to null; slot numbers are
	 * not range-checked, so slot 0 or a negative slot simply misses.
	 */
	public Modification getDestModification(final int slot) {
		return destModifications.get(slot);
	}

	/**
	 * Setting a slot again replaces its earlier modification; the map field is final and no member
	 * removes entries, so slots are only added or overwritten.
	 */
	public void setDestModification(final int slot, final Modification modification) {
		destModifications.put(slot, modification);
	}


	/** The unique items to replace, by ID. */
	private final List<Long> uniqueIDs = new ArrayList<>();

	/**
	 * Returns the live list, not a copy, so changes the caller makes to it show up in this object.
	 */
	public List<Long> getUniqueIDs() {
		return uniqueIDs;
	}

	/**
	 * Appends in call order and keeps duplicates; the long is boxed as it goes into the list.
	 */
	public void addUniqueID(final long uniqueItemID) {
		uniqueIDs.add(uniqueItemID);
	}
}
