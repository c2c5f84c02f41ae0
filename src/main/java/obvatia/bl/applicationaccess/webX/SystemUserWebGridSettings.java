/*
 * Mirrors DefaultWebGridSettings field for field: a component name and an opaque value string,
 * with accessors generated by Lombok.
 */
package obvatia.bl.applicationaccess.webX;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;

/** The settings (columns, order, widths) a system user keeps for a grid component of the web client. */
@Getter
@Setter
public class SystemUserWebGridSettings extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String component;
    private String value;

    public SystemUserWebGridSettings() {
    }

    public SystemUserWebGridSettings(long id) {
        super(id);
    }
}
