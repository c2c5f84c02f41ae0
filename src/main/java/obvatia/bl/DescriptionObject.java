/*
 * A row value object that carries a language, its text and optional further texts. It also carries
 * the store flag that the IPOChild contract exposes to the parent's save.
 */
package obvatia.bl;

import java.util.List;

import obvatia.bl.customer.Language;

/**
 * The description of an object in one language: a row of a description table (TABLE_DESC). The
 * flag tells what to store: 'I' insert, 'U' update, 'D' delete, 'X' nothing.
 */
public class DescriptionObject extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 'X', so a newly made object is not written until a caller sets 'I', 'U' or 'D'.
     */
    private char dbFlag = 'X';
    private Language language;
    private String description;
    /** Further texts of the row in the language (e.g. the button texts of a repair type). */
    private List<String> descriptionList;

    public DescriptionObject() {
    }

    /**
     * The flag is taken as given, so a new row needs 'I' here for it to be inserted.
     */
    public DescriptionObject(char dbFlag, Language language, String description) {
        this.dbFlag = dbFlag;
        this.language = language;
        this.description = description;
    }

    @Override
    public char getDbFlag() {
        return dbFlag;
    }

    @Override
    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getDescriptionList() {
        return descriptionList;
    }

    public void setDescriptionList(List<String> descriptionList) {
        this.descriptionList = descriptionList;
    }

    @Override
    public String toString() {
        // Returns the bare text, which is null until a description is set.
        return description;
    }
}
