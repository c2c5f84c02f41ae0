/*
 * Represents a gain or lost reason as a code plus descriptions kept per language in a list that
 * starts empty. getDescription scans the list in order and returns the first entry whose language
 * id equals the requested one. addDescription appends without checking for duplicates, so an
 * earlier entry for a language shadows later ones. getAllDescriptions returns the live list, so
 * changes made through it are seen by getDescription.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;

public class GainLostReason extends PersistentObject {

    private String code;

    public GainLostReason() {
    }
    public GainLostReason(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** The descriptions of the object, one per language. */
    private List<DescriptionObject> allDescriptions = new ArrayList<>();

    public List<DescriptionObject> getAllDescriptions() {
        return allDescriptions;
    }

    public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
        this.allDescriptions = allDescriptions;
    }

    /** The description in the language, null when there is none. */
    public DescriptionObject getDescription(Language language) {
        for (DescriptionObject description : allDescriptions) {
            // A null language, or a stored description without a language, never matches, so a
            // null argument always yields null.
            if (language != null && description.getLanguage() != null && description.getLanguage().getID() == language.getID()) {
                return description;
            }
        }
        return null;
    }

    public void addDescription(DescriptionObject description) {
        allDescriptions.add(description);
    }

    public GainLostReason(long id, String code, DescriptionObject description) {
        super(id);
        this.code = code;
        addDescription(description);
    }
}
