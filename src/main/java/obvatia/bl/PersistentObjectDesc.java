package obvatia.bl;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Language;

/** An object with a description per language. */
public class PersistentObjectDesc extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private List<DescriptionObject> allDescriptions = new ArrayList<>();

    public PersistentObjectDesc() {
    }

    public PersistentObjectDesc(long id) {
        super(id);
    }

    public List<DescriptionObject> getAllDescriptions() {
        return allDescriptions;
    }

    /** The description in the language, null when there is none. */
    public DescriptionObject getDescription(Language language) {
        for (DescriptionObject description : allDescriptions) {
            if (language != null && description.getLanguage() != null && description.getLanguage().getID() == language.getID()) {
                return description;
            }
        }
        return null;
    }

    public void addDescription(DescriptionObject description) {
        allDescriptions.add(description);
    }
}
