/*
 * Holds a stay with its number, type code and a default description, plus a list of descriptions
 * in other languages that can be searched by language. getDescription(Language) scans that list
 * and returns the first entry whose language ID matches.
 */
package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import java.util.ArrayList;
import java.util.List;

public class Stay extends PersistentObject {

	private String description;
	private int stayNr;
	private short stayType;

	public Stay() {
		super();
	}

	public Stay(final long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getStayNr() {
		return stayNr;
	}

	public void setStayNr(final int stayNr) {
		this.stayNr = stayNr;
	}

	public short getStayType() {
		return stayType;
	}

	public void setStayType(final short stayType) {
		this.stayType = stayType;
	}


	/**
	 * Not final: setAllDescriptions replaces the list, and passing null there makes addDescription
	 * and the language search throw.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}


	public void addDescription(final DescriptionObject description) {
		allDescriptions.add(description);
	}

	/** The description in the language, null when there is none. */
	public DescriptionObject getDescription(final Language language) {
		for (DescriptionObject descriptionObject : allDescriptions) {
			// Matches languages by ID, not by object identity. A null language, or an entry
			// without a language, never matches, so the result is null. When one language has
			// several entries, the first in the list wins.
			if (language != null && descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID()) {
				return descriptionObject;
			}
		}
		return null;
	}
}
