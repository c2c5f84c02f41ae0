/*
 * Describes a kind of ledger account by code, a factory description and an active flag, and holds
 * a list of per-language descriptions. getDescription picks one entry from that list for a given
 * language and falls back to the first entry. addDescription appends to the list, recreating it if
 * a caller has set it to null.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

/**
 * A type of ledger account (revenue, stock, cost ...), with descriptions per language.
 */
public class LedgerAccountType extends PersistentObject {

	private String code;
	private String factoryDescription;
	private boolean active;
	/**
	 * Starts empty rather than null, but setAllDescriptions can still replace it with null.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	public LedgerAccountType() {
	}

	public LedgerAccountType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public void addDescription(DescriptionObject description) {
		// Recreates the list after setAllDescriptions(null), so add never throws for that reason.
		if (allDescriptions == null) {
			allDescriptions = new ArrayList<>();
		}
		allDescriptions.add(description);
	}

	/** The description in the given language, else the first one there is. */
	public String getDescription(Language language) {
		// Both null and empty lists return null, before get(0) could fail.
		if (allDescriptions == null || allDescriptions.isEmpty()) {
			return null;
		}
		for (DescriptionObject d : allDescriptions) {
			// Matches on getID, not object identity; a null language or null entry language never
			// matches. Example: with entries [en, fr] and de requested, the loop finds nothing and
			// en's text is returned.
			if (language != null && d.getLanguage() != null && d.getLanguage().getID() == language.getID()) {
				return d.getDescription();
			}
		}
		// This fallback's own description may still be null.
		return allDescriptions.get(0).getDescription();
	}

}
