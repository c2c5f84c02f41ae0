/*
 * Holds preferences keyed by code and a language code; Lombok generates the getters and setters.
 */
package obvatia.dto.applicationaccess.webX;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;

/** The screen settings of the logged-in user: the preferences by code and the language code. */
@Getter
@Setter
public class SystemUserSettingsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty HashMap, so the getter returns null only after the setter is given null.
     */
    private Map<String, SystemUserPreference> systemUserPreferences = new HashMap<>();
    private String languageCode;
}
