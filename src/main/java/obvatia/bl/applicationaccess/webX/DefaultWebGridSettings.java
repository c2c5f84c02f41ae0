/*
 * Stores one default value per grid component name. Lombok generates the getters and setters for
 * component and value, and the value string is kept opaque here.
 */
package obvatia.bl.applicationaccess.webX;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;

/** The default settings of a grid component of the web client, given to users without own settings. */
@Getter
@Setter
public class DefaultWebGridSettings extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String component;
    private String value;

    public DefaultWebGridSettings() {
    }

    public DefaultWebGridSettings(long id) {
        super(id);
    }
}
