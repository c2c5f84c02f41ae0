/*
 * Adds a long description beside the short description of DTOCode; the one constructor takes all
 * four values, and the long text can later be replaced through its setter.
 */
package obvatia.dto;

/**
 * A code with a description and a long description.
 */
public class DTOCodeDescription extends DTOCode {

    private static final long serialVersionUID = 1L;

    private String longDescription;

    public DTOCodeDescription(long id, String code, String description, String longDescription) {
        super(id, code, description);
        this.longDescription = longDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }
}
