package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the persistent objects that carry a description: the description read in one language
 * (getDescription()), and the descriptions of all languages (one DescriptionObject per language).
 */
public abstract class DescribedPersistentObject extends PersistentObject {

	private String description;
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	protected DescribedPersistentObject() {
	}

	protected DescribedPersistentObject(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions == null ? new ArrayList<>() : allDescriptions;
	}

	public void removeAllDescriptions() {
		allDescriptions = new ArrayList<>();
	}

	/** Adds the description; one that exists for the same language is replaced. */
	public void addDescription(DescriptionObject descriptionObject) {
		if (descriptionObject == null)
			return;
		DescriptionObject existing = getDescription(descriptionObject.getLanguage());
		if (existing != null)
			allDescriptions.remove(existing);
		allDescriptions.add(descriptionObject);
	}

	/** The description in this language, or null. */
	public DescriptionObject getDescription(Language language) {
		if (language == null)
			return null;
		for (DescriptionObject descriptionObject : allDescriptions) {
			if (descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID())
				return descriptionObject;
		}
		return null;
	}

	/** The text of the description in this language, or null. */
	public String getStringDescription(Language language) {
		DescriptionObject descriptionObject = getDescription(language);
		return descriptionObject == null ? null : descriptionObject.getDescription();
	}
}
