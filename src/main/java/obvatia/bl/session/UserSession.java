package obvatia.bl.session;

import java.io.Serializable;

/**
 * What a client or a stored record keeps of a user's session: its IDs and the user, workstation,
 * business unit and language it ran with.
 */
public class UserSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sessionID;
    private final String sessionUUID;
    private final long sysUserID;
    private final String sysUserName;
    private final long workstationID;
    private final String workstationCode;
    private final long businessUnitID;
    private final long plantID;
    private final long languageID;

    public UserSession(long sessionID, String sessionUUID, long sysUserID, String sysUserName, long workstationID,
            String workstationCode, long businessUnitID, long plantID, long languageID) {
        this.sessionID = sessionID;
        this.sessionUUID = sessionUUID;
        this.sysUserID = sysUserID;
        this.sysUserName = sysUserName;
        this.workstationID = workstationID;
        this.workstationCode = workstationCode;
        this.businessUnitID = businessUnitID;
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

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public long getPlantID() {
        return plantID;
    }

    public long getLanguageID() {
        return languageID;
    }
}
