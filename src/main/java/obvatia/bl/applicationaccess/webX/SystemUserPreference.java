/*
 * Holds one code and value pair for a user's web preference. Lombok generates its accessors, and
 * the value is stored as an unparsed string.
 */
package obvatia.bl.applicationaccess.webX;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;

/** A screen preference of a system user in the web client: its code and value. */
@Getter
@Setter
public class SystemUserPreference extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String value;

    public SystemUserPreference() {
    }

    public SystemUserPreference(long id) {
        super(id);
    }
}
