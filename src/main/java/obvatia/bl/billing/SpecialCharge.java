/*
 * Describes a fee put on invoices: a fixed amount or a percentage, with its frequency, start date,
 * old and new values, optional minimum and maximum bounds, tax group and descriptions in several
 * languages. The fields are only stored; nothing here applies the percentage or the bounds.
 * getDescription(Language) picks a text from the description list and falls back to the first
 * entry.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

/**
 * A special charge (fee) on invoices: a fixed amount or a percentage, with its frequency, limits and tax group.
 */
public class SpecialCharge extends PersistentObject implements IPOChild {

	private String code;
	private String description;
	private boolean fixedAmount;
	private int frequency;
	private Date startDate;
	private double oldAmount;
	private double newAmount;
	private double newPercentage;
	/**
	 * The hasMinim and hasMaxim flags are stored apart from minimumAmount and maximumAmount, so a
	 * bound's value is kept even while its flag is false.
	 */
	private boolean hasMinim;
	private double minimumAmount;
	private boolean hasMaxim;
	private double maximumAmount;
	private boolean enableBillAssure;
	private TaxGroup taxGroup;
	private char dbFlag = 'X';
	/**
	 * Starts as an empty list, but setAllDescriptions can replace it with null; addDescription and
	 * getDescription(Language) both handle that case.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	public SpecialCharge() {
	}

	public SpecialCharge(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getOldAmount() {
		return oldAmount;
	}

	public void setOldAmount(double oldAmount) {
		this.oldAmount = oldAmount;
	}

	public double getNewAmount() {
		return newAmount;
	}

	public void setNewAmount(double newAmount) {
		this.newAmount = newAmount;
	}

	public double getNewPercentage() {
		return newPercentage;
	}

	public void setNewPercentage(double newPercentage) {
		this.newPercentage = newPercentage;
	}

	public boolean isHasMinim() {
		return hasMinim;
	}

	public void setHasMinim(boolean hasMinim) {
		this.hasMinim = hasMinim;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public boolean isHasMaxim() {
		return hasMaxim;
	}

	public void setHasMaxim(boolean hasMaxim) {
		this.hasMaxim = hasMaxim;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public boolean isEnableBillAssure() {
		return enableBillAssure;
	}

	public void setEnableBillAssure(boolean enableBillAssure) {
		this.enableBillAssure = enableBillAssure;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	/**
	 * Recreates the list if a setter left it null, then appends; duplicates and null entries are
	 * appended as well.
	 */
	public void addDescription(DescriptionObject description) {
		if (allDescriptions == null) {
			allDescriptions = new ArrayList<>();
		}
		allDescriptions.add(description);
	}

	/** The description in the given language, else the first one there is. */
	public String getDescription(Language language) {
		// Returns null for a null or empty list, before the fallback to the first element could
		// throw.
		if (allDescriptions == null || allDescriptions.isEmpty()) {
			return null;
		}
		for (DescriptionObject d : allDescriptions) {
			// Matches on language ID rather than object identity, so two Language instances with
			// the same ID match. A null language, or a description without a language, never
			// matches, and the first match wins.
			if (language != null && d.getLanguage() != null && d.getLanguage().getID() == language.getID()) {
				return d.getDescription();
			}
		}
		// Example: with descriptions in languages 1 and 2 and a request for language 3 or null,
		// the text of the language-1 entry is returned, because it is first in the list.
		return allDescriptions.get(0).getDescription();
	}

}
