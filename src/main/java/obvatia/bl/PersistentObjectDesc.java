/*
 * Keeps a single description string next to a list of per-language DescriptionObjects, in which
 * each language appears at most once. addDescription keeps that rule. It looks up an existing
 * entry through getDescription(Language), removes it, and appends the new one.
 * getDescription(Language) matches languages by their getID() value, not by object identity, so
 * two separately loaded Language instances with the same ID count as one language.
 * getStringDescription reads the text through the same lookup. The plain description field is set
 * on its own and is not kept in step with the list.
 */
package obvatia.bl;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Language;

/**
 * An object with a description per language: the description read in one language
 * (getDescription()), and the descriptions of all languages (one DescriptionObject per language).
 */
public class PersistentObjectDesc extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * Never null here. It starts as an empty list, and setAllDescriptions(List) turns a null
     * argument into a new empty list, so the loops below need no null check.
     */
    private List<DescriptionObject> allDescriptions = new ArrayList<>();

    public PersistentObjectDesc() {
    }

    public PersistentObjectDesc(long id) {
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
        // A non-null list is kept by reference, not copied, so later changes the caller makes to
        // it show up in this object.
        this.allDescriptions = allDescriptions == null ? new ArrayList<>() : allDescriptions;
    }

    /** The description in the language, as the only one that the object holds. */
    public void setAllDescriptions(obvatia.bl.customer.Language language, String description) {
        // Replaces the list with a new one rather than clearing it, so a list handed out earlier
        // by getAllDescriptions keeps its old entries.
        removeAllDescriptions();
        addDescription(new DescriptionObject('X', language, description));
    }

    public void removeAllDescriptions() {
        allDescriptions = new ArrayList<>();
    }

    /** Adds the description; one that exists for the same language is replaced. */
    public void addDescription(DescriptionObject descriptionObject) {
        if (descriptionObject == null)
            return;
        // Example: with entries German then English, adding a new German entry removes the old
        // German one and appends the new one, so the order becomes English then German.
        DescriptionObject existing = getDescription(descriptionObject.getLanguage());
        if (existing != null)
            allDescriptions.remove(existing);
        // Because an existing entry was removed first, the added entry always ends up last in the
        // list.
        allDescriptions.add(descriptionObject);
    }

    /** The description in the language, null when there is none. */
    public DescriptionObject getDescription(Language language) {
        if (language == null)
            return null;
        for (DescriptionObject descriptionObject : allDescriptions) {
            // Entries with a null language are skipped and never match.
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
