/*
 * Pairs the ID kept by PersistentObject with a code and a description, both set by the only
 * constructor and changeable through the setters; DTOCodeDesc, DTOCodeDescription and
 * DTOCodeDouble build on it.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/** An ID with its code and description, for lists and lookups. */
public class DTOCode extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;

    public DTOCode(long id, String code, String description) {
        super(id);
        this.code = code;
        this.description = description;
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
}
