/*
 * Holds one client or server session. The ID, random UUID, address and port are fixed at creation;
 * the user, workstation, business unit, language, plant department, batch job and import lock can
 * change. The constructor takes the business unit and plant department from the workstation.
 * updateBusinessUnit and updateCurrentLanguage keep the plant department and locale in step, while
 * the plain setters change one field only. ServerSessionMgr reads logout, currentBatchJob and
 * lockedImportBusinessUnitID to decide its locks, and toUserSession packs the IDs a client later
 * returns.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJob;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A session on the server: the logged in system user at a workstation (or the server itself),
 * with the business unit, language and plant department that its work runs for. The session of
 * the running thread is ServerSessionMgr.getCurrentSession().
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sessionID;
    private final String sessionUUID;
    private final String ipAddress;
    private final int portClient;
    private SysUserProfile sysUserProfile;
    private Workstation workstation;
    private BusinessUnit currentBusinessUnit;
    private Language currentLanguage;
    private Language currentLanguageForMenu;
    /**
     * Stays the JVM default until a language with a code is set through updateCurrentLanguage or
     * setLocale.
     */
    private Locale locale = Locale.getDefault();
    /**
     * -1 means no plant department.
     */
    private long currentPlantDepartmentID = -1;
    /**
     * -1 until ServerSessionMgr.registerImportProcessForBusinessUnit records a unit.
     */
    private long lockedImportBusinessUnitID = -1;
    private BatchJob currentBatchJob;
    private DTOLicenseInfoEvent dtoLicenseInfoEvent;
    /**
     * Volatile because one thread flags the logout while others scanning the session list read it.
     */
    private volatile boolean logout;
    /** For a session of a mobile app or service: the app and device it was opened from; null for a workstation session. */
    private String mobileClient;

    public Session(long sessionID, String ipAddress, int portClient, SysUserProfile sysUserProfile, Workstation workstation) {
        this.sessionID = sessionID;
        // A new random UUID per instance, so a session rebuilt by RestSessionDTO.toSession gets a
        // UUID different from the original's.
        this.sessionUUID = UUID.randomUUID().toString();
        this.ipAddress = ipAddress;
        this.portClient = portClient;
        this.sysUserProfile = sysUserProfile;
        this.workstation = workstation;
        if (workstation != null) {
            // The workstation's business unit is only the starting value and may be null.
            this.currentBusinessUnit = workstation.getBusinessUnit();
            if (workstation.getPlantDepartment() != null) {
                this.currentPlantDepartmentID = workstation.getPlantDepartment().getID();
            }
        }
    }

    public long getSessionID() {
        return sessionID;
    }

    /** The ID of the session, by which sessions are ordered. */
    public long getObjectID() {
        return sessionID;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public int getPortClient() {
        return portClient;
    }

    public SysUserProfile getSysUserProfile() {
        return sysUserProfile;
    }

    public void setSysUserProfile(SysUserProfile sysUserProfile) {
        this.sysUserProfile = sysUserProfile;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }

    public long getWorkstationID() {
        // -1 when there is no workstation.
        return workstation == null ? -1 : workstation.getID();
    }

    public String getWorkstationCode() {
        return workstation == null ? null : workstation.getCode();
    }

    public BusinessUnit getCurrentBusinessUnit() {
        return currentBusinessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.currentBusinessUnit = businessUnit;
    }

    /** Switches the business unit that the session works for; the plant department is taken again from the workstation. */
    public void updateBusinessUnit(BusinessUnit businessUnit) {
        setBusinessUnit(businessUnit);
        // The plant department is reset only when the workstation belongs to the new unit.
        // Example: a workstation in unit 3 with department 12, switching to unit 3, gives 12;
        // switching to unit 4 leaves the department as it was.
        if (workstation != null && workstation.getPlantDepartment() != null && businessUnit != null && workstation.getBusinessUnit() != null
                && workstation.getBusinessUnit().getID() == businessUnit.getID()) {
            currentPlantDepartmentID = workstation.getPlantDepartment().getID();
        }
    }

    /** The plant of the current business unit, -1 without one. */
    public long getCurrentPlantID() {
        return currentBusinessUnit == null || currentBusinessUnit.getPlant() == null ? -1 : currentBusinessUnit.getPlant().getID();
    }

    public Language getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(Language language) {
        this.currentLanguage = language;
    }

    /** Switches the language of the session, with the locale of its messages. */
    public void updateCurrentLanguage(Language language) {
        setCurrentLanguage(language);
        // With a null language or a language without a code, the language is still replaced but
        // the locale is kept.
        if (language != null && language.getCode() != null) {
            this.locale = language.getLocale();
        }
    }

    public Language getCurrentLanguageForMenu() {
        return currentLanguageForMenu != null ? currentLanguageForMenu : currentLanguage;
    }

    public void setCurrentLanguageForMenu(Language language) {
        this.currentLanguageForMenu = language;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        // null falls back to the JVM default, so getLocale never returns null.
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public long getCurrentPlantDepartmentID() {
        return currentPlantDepartmentID;
    }

    public void setCurrentPlantDepartmentID(long plantDepartmentID) {
        this.currentPlantDepartmentID = plantDepartmentID;
    }

    /**
     * The plant department for new documents of the session: the current one when it is among
     * the allowed ones (or when no list is given), else the first allowed one.
     */
    public PlantDepartment getDefaultPlantDepartmentForSession(boolean onlyAllowed, List<PlantDepartment> allowed) {
        // Example: allowed [A(5), B(8)] with current 8 gives B; with current 2 it gives A.
        if (onlyAllowed && allowed != null && !allowed.isEmpty()) {
            for (PlantDepartment pd : allowed) {
                if (pd != null && pd.getID() == currentPlantDepartmentID) {
                    return pd;
                }
            }
            return allowed.get(0);
        }
        // Without onlyAllowed, or with a null or empty list, a positive current ID gives a
        // PlantDepartment that carries only that ID; 0 or -1 gives null.
        return currentPlantDepartmentID > 0 ? new PlantDepartment(currentPlantDepartmentID) : null;
    }

    public long getLockedImportBusinessUnitID() {
        return lockedImportBusinessUnitID;
    }

    public void setLockedImportBusinessUnitID(long businessUnitID) {
        this.lockedImportBusinessUnitID = businessUnitID;
    }

    /** The batch job that the session scans into, or null. */
    public BatchJob getCurrentBatchJob() {
        return currentBatchJob;
    }

    public void setCurrentBatchJob(BatchJob currentBatchJob) {
        this.currentBatchJob = currentBatchJob;
    }

    /** The licence that the session was opened under. */
    public DTOLicenseInfoEvent getDtoLicenseInfoEvent() {
        return dtoLicenseInfoEvent;
    }

    public void setDtoLicenseInfoEvent(DTOLicenseInfoEvent dtoLicenseInfoEvent) {
        this.dtoLicenseInfoEvent = dtoLicenseInfoEvent;
    }

    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public String getMobileClient() {
        return mobileClient;
    }

    public void setMobileClient(String mobileClient) {
        this.mobileClient = mobileClient;
    }

    public UserSession toUserSession() {
        // A missing user or language is sent as ID -1, and the business unit as the object itself.
        return new UserSession(sessionID, sessionUUID, sysUserProfile == null ? -1 : sysUserProfile.getID(),
                sysUserProfile == null ? null : sysUserProfile.getName(), getWorkstationID(), getWorkstationCode(),
                currentBusinessUnit, getCurrentPlantID(),
                currentLanguage == null ? -1 : currentLanguage.getID());
    }

    @Override
    public String toString() {
        // Example: a session without a user or workstation prints "Session 42 @null", because the
        // workstation code is null.
        return "Session " + sessionID + " " + (sysUserProfile == null ? "" : sysUserProfile.getName()) + "@" + getWorkstationCode();
    }
}
