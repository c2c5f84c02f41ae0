/*
 * Immutable snapshot: every field is final and set once by the constructor, and there are only
 * getters. Java serialization also needs the BusinessUnit value to be serializable when it is not
 * null.
 */
package obvatia.bl.session;

import obvatia.bl.plant.BusinessUnit;

import java.io.Serializable;

/**
 * What a client or a stored record keeps of a user's session: its IDs and the user, workstation,
 * business unit and language it ran with.
 */
public class UserSession implements Serializable {

    /**
     * Fixed version, so serialized copies stay readable while the fields keep their names and
     * types.
     */
    private static final long serialVersionUID = 1L;

    private final long sessionID;
    private final String sessionUUID;
    private final long sysUserID;
    private final String sysUserName;
    private final long workstationID;
    private final String workstationCode;
    /**
     * The only object field apart from the strings; it may be null, which getBusinessUnitID
     * handles.
     */
    private final BusinessUnit businessUnit;
    /**
     * Kept apart from the business unit, so the plant is known even when businessUnit is null.
     */
    private final long plantID;
    private final long languageID;

    public UserSession(long sessionID, String sessionUUID, long sysUserID, String sysUserName, long workstationID,
            String workstationCode, BusinessUnit businessUnit, long plantID, long languageID) {
        this.sessionID = sessionID;
        this.sessionUUID = sessionUUID;
        this.sysUserID = sysUserID;
        this.sysUserName = sysUserName;
        this.workstationID = workstationID;
        this.workstationCode = workstationCode;
        this.businessUnit = businessUnit;
        this.plantID = plantID;
        this.languageID = languageID;
    }

    public long getSessionID() {
        return sessionID;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public long getSysUserID() {
        return sysUserID;
    }

    public String getSysUserName() {
        return sysUserName;
    }

    public long getWorkstationID() {
        return workstationID;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    /** The ID of the session, by which sessions are ordered. */
    public long getObjectID() {
        // Returns the same value as getSessionID.
        return sessionID;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public long getBusinessUnitID() {
        // Returns -1 when there is no business unit, so a session without one gives -1 instead of
        // throwing.
        return businessUnit == null ? -1 : businessUnit.getID();
    }

    public long getPlantID() {
        return plantID;
    }

    public long getLanguageID() {
        return languageID;
    }
}
