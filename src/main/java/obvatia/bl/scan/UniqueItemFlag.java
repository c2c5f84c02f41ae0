/*
 * Represents a Flag placed on one item, adding a start date, free text, a treatment type and the
 * item's id to the inherited flag data. The copying constructor turns a Flag into such an entry,
 * and getDescription picks one language's description from the inherited list.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;
import java.util.Date;

/** A flag as it is put on a unique item (UNIQUEITEMFLAG): the flag, with its start date and free text on the item. */
public class UniqueItemFlag extends Flag {

	/**
	 * Stored and returned as given; no value is interpreted here.
	 */
	private char dbFlag;
	private String freeText;
	/**
	 * Kept as java.sql.Date; both the constructor and the setter wrap any java.util.Date in a new
	 * instance, so the caller's object is never shared.
	 */
	private java.sql.Date startDate;
	private TreatmentType treatmentType;
	/**
	 * A bare id, 0 until set, with no object reference behind it.
	 */
	private long uniqueItemID;

	public UniqueItemFlag() {
		super();
	}

	public UniqueItemFlag(final long id) {
		super(id);
	}

	/** The flag (its id, code, type and descriptions) put on an item from the start date, with the free text. */
	public UniqueItemFlag(final Flag flag, final Date startDate, final String freeText) {
		// A null flag gives id 0 and leaves code, type, descriptions and options at their
		// defaults.
		super(flag == null ? 0 : flag.getID());
		if (flag != null) {
			setCode(flag.getCode());
			setFlagType(flag.getFlagType());
			setAllDescriptions(flag.getAllDescriptions());
			setAllFlagOptions(flag.getAllFlagOptions());
			setIncludeInCompletnessCheck(flag.isIncludeInCompletnessCheck());
			setProhibitDelivery(flag.isProhibitDelivery());
		}
		this.startDate = startDate == null ? null : new java.sql.Date(startDate.getTime());
		this.freeText = freeText;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(final String freeText) {
		this.freeText = freeText;
	}

	public java.sql.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate == null ? null : new java.sql.Date(startDate.getTime());
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(final TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	/** The description in the language, null when there is none. */
	public DescriptionObject getDescription(final Language language) {
		if (language != null && getAllDescriptions() != null) {
			for (DescriptionObject descriptionObject : getAllDescriptions()) {
				// Languages are compared by ID, not identity, and the first match in list order
				// wins; descriptions without a language are skipped.
				if (descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID()) {
					return descriptionObject;
				}
			}
		}
		return null;
	}
}
