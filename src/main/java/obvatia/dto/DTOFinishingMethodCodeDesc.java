/*
 * Keeps a finishing method's ID, code, description and short code, all set once in the
 * constructor; with no setters, the values change only by building a new object.
 */
package obvatia.dto;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;

/** A finishing method by its code, its description and its short code. */
public class DTOFinishingMethodCodeDesc extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Holds the DescriptionObject itself, not its text, so a reader takes the text from it and
     * must allow for null.
     */
    private DescriptionObject description;
    private String shortCode;

    public DTOFinishingMethodCodeDesc(long id, String code, DescriptionObject description, String shortCode) {
        super(id);
        this.code = code;
        this.description = description;
        this.shortCode = shortCode;
    }

    public String getCode() {
        return code;
    }

    public DescriptionObject getDescription() {
        return description;
    }

    public String getShortCode() {
        return shortCode;
    }
}
