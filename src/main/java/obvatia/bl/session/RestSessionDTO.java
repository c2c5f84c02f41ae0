/*
 * Binds the JSON session header to plain fields through Lombok accessors and Jackson. Unknown
 * properties are skipped, so a header with extra fields still binds. toSession then turns the IDs
 * into a Session whose related objects carry only their IDs.
 */
package obvatia.bl.session;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

/**
 * The session a REST client sends in its session header (the UserSession of its login, as JSON):
 * the IDs from which the server rebuilds the session of the request.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestSessionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sessionID;
    private String sessionUUID;
    private long sysUserID;
    private String sysUserName;
    private long workstationID;
    private String workstationCode;
    private long businessUnitID;
    private long plantID;
    private long languageID;

    /** A session with the user, workstation, business unit and language by ID only; the caller loads them. */
    public Session toSession() {
        // The header carries no address or port, so these are null and 0. The new Session draws
        // its own random UUID, and sessionUUID, the names, the codes and plantID are not passed
        // on.
        Session session = new Session(sessionID, null, 0, new SysUserProfile(sysUserID), new Workstation(workstationID));
        session.setBusinessUnit(new BusinessUnit(businessUnitID));
        // The language is set directly rather than through updateCurrentLanguage, so the session's
        // locale stays the JVM default.
        session.setCurrentLanguage(new Language(languageID));
        return session;
    }
}
