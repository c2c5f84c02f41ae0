/*
 * Keeps a copy of the database settings record fetched through a server session, spread over
 * separate fields so that the getters read memory instead of querying. loadDatabaseSettings must
 * run before the getters return stored values. Until then the fields hold their initial values:
 * null, false, zero and a fixed home page. The reference year, reference week and customer locale
 * getters first call appServer.checkAppServerStopped; the other getters do not. The scans logging
 * flag and the two tablespace names can be changed by setters, and a later load overwrites those
 * changes.
 */
package obvatia.server;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class DatabaseSettingsCache implements IDatabaseSettingsCache, IABSServerConfigurationManager {
    private DatabaseSettings databaseSettings;
    private String databaseSettingsCode;
    private String databaseSettingsServerLanCode;
    private String databaseSettingsMenuLanCode;
    private int databaseSettingsReferenceYear = 0;
    private int databaseSettingsReferenceWeek = 0;
    /**
     * Fallback kept whenever the loaded settings carry no home page, so this getter never depends
     * on a successful load.
     */
    private String databaseSettingsABSHomePage = "www.vendor-portal.example";
    private boolean databaseSettingsOverAllUniqueGarmentID;
    private boolean databaseSettingsOverAllUniqueResidentialID;
    private String databaseSettingsLocale;
    private String databaseSettingsTimeZone;
    private String databaseSettingsEnvironmentName;
    private String databaseSettingsTablespaceName;
    private String databaseSettingsDataTblspaceName;
    private String databaseSettingsEnvironmentStage;
    private boolean scansLoggingEnabled;
    /**
     * Filled from the settings on load; if it is still null when read, getCustomerLocale replaces
     * it with the JVM default and keeps that.
     */
    private Locale customerLocale;
    private ServerSessionMgr serverSessionMgr;
    private AppServer appServer;

    public String getABSHomePage() {
        return this.databaseSettingsABSHomePage;
    }

    public int getReferenceYear() {
        this.appServer.checkAppServerStopped();
        return this.databaseSettingsReferenceYear;
    }

    public int getReferenceWeek() {
        this.appServer.checkAppServerStopped();
        return this.databaseSettingsReferenceWeek;
    }

    /**
     * Always two entries, locale first and time zone second; either may be null before a load or
     * when the settings lack it.
     */
    public List<String> getDatabaseSettingsLocaleAndTimezone() {
        ArrayList<String> result = new ArrayList<>(2);
        result.add(databaseSettingsLocale);
        result.add(databaseSettingsTimeZone);

        return result;
    }

    public String getCompanyShortName() {
        return this.databaseSettingsCode;
    }

    public boolean isScansExtraloggingEnabled() {
        return this.scansLoggingEnabled;
    }

    public String getEnvironmentName() {
        return this.databaseSettingsEnvironmentName;
    }

    public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
        return this.databaseSettingsOverAllUniqueGarmentID;
    }

    public boolean isDatabaseSettingsOverAllUniqueResidentialID() {
        return this.databaseSettingsOverAllUniqueResidentialID;
    }

    public Locale getCustomerLocale() {
        this.appServer.checkAppServerStopped();
        // The JVM default is cached on first use, so later changes to it are not seen until a load
        // sets a non-null locale again.
        if (this.customerLocale != null) {
            return this.customerLocale;
        }
        this.customerLocale = Locale.getDefault();
        return this.customerLocale;
    }

    public void loadDatabaseSettings() throws ServerArchipelException {
        try {
            // The access manager is called inside a server session through the session manager. If
            // that call throws, no field below is assigned and earlier values stay in place.
            this.databaseSettings = this.serverSessionMgr.callInServerSession((ApplicationAccessMgr mgr) -> {
                return mgr.getDatabaseSettings();
            });

            this.databaseSettingsCode = this.databaseSettings.getDatabaseSettingsCode();
            this.databaseSettingsServerLanCode = this.databaseSettings.getDatabaseSettingsServerLanCode();
            this.databaseSettingsMenuLanCode = this.databaseSettings.getDatabaseSettingsMenuLanCode();
            this.databaseSettingsReferenceYear = this.databaseSettings.getDatabaseSettingsReferenceYear();
            this.databaseSettingsReferenceWeek = this.databaseSettings.getDatabaseSettingsReferenceWeek();
            // A null home page keeps the current value, which is either the built-in default or
            // the one from a previous load.
            this.databaseSettingsABSHomePage = this.databaseSettings.getDatabaseSettingsABSHomePage() != null ? this.databaseSettings.getDatabaseSettingsABSHomePage() : this.databaseSettingsABSHomePage;
            this.databaseSettingsOverAllUniqueGarmentID = this.databaseSettings.isDatabaseSettingsOverAllUniqueGarmentID();
            this.databaseSettingsOverAllUniqueResidentialID = this.databaseSettings.isDatabaseSettingsOverAllUniqueResidentialID();
            this.databaseSettingsLocale = this.databaseSettings.getDatabaseSettingsLocale();
            this.databaseSettingsTimeZone = this.databaseSettings.getDatabaseSettingsTimeZone();
            this.databaseSettingsEnvironmentName = this.databaseSettings.getDatabaseSettingsEnvironmentName();
            this.databaseSettingsTablespaceName = this.databaseSettings.getDatabaseSettingsTablespaceName();
            this.databaseSettingsDataTblspaceName = this.databaseSettings.getDatabaseSettingsDataTblspaceName();
            this.databaseSettingsEnvironmentStage = this.databaseSettings.getDatabaseSettingsEnvironmentStage();
            this.scansLoggingEnabled = this.databaseSettings.isScansLoggingEnabled();
            // May set null, in which case getCustomerLocale falls back to the JVM default on its
            // next call.
            this.customerLocale = this.databaseSettings.getCustomerLocale();
        } catch (ServerArchipelException ex) {
            // Only ServerArchipelException is routed to the handler here; any other exception type
            // leaves the method unchanged.
            ExceptionHandlerServer.handle(ex, " ");
        }
    }

    /**
     * Runs the NLS territory check inside a server session; unlike the load, its exceptions reach
     * the caller.
     */
    public void checkDatabaseSettingsNlsTerritory() throws ServerArchipelException {
        this.serverSessionMgr.runInServerSession((ApplicationAccessMgr mgr) -> {
            mgr.checkDatabaseSettingsNlsTerritory();
        });
    }

    /**
     * Changes only the in-memory flag; the next loadDatabaseSettings overwrites it with the stored
     * value.
     */
    public void enableScansExtralogging(boolean enable) {
        this.scansLoggingEnabled = enable;
    }

    public String getCompanyCodeAndLanguage() {
        // Plain concatenation with no separator: code AB and menu language EN give ABEN. A null
        // part becomes the text null.
        return this.databaseSettingsCode + this.databaseSettingsMenuLanCode;
    }

    public String getEnvironmentStage() {
        return this.databaseSettingsEnvironmentStage;
    }

    public String getTablespaceName() {
        return this.databaseSettingsTablespaceName;
    }

    /**
     * Overridden by the next loadDatabaseSettings, which copies the stored tablespace name again.
     */
    public void setTablespaceName(String indxTS) {
        this.databaseSettingsTablespaceName = indxTS;
    }

    public String getDataTblspaceName() {
        return this.databaseSettingsDataTblspaceName;
    }

    public void setDataTblspaceName(String dataTS) {
        this.databaseSettingsDataTblspaceName = dataTS;
    }

    public boolean isUseWebServices() {
        // True only when the code matches CustomerCode.BNL or CustomerCode.BDE, ignoring case.
        // Before a load the code is null, so the result is false.
        return this.databaseSettingsCode != null && (CustomerCode.BNL.getCode().equalsIgnoreCase(this.databaseSettingsCode) || CustomerCode.BDE.getCode().equalsIgnoreCase(this.databaseSettingsCode));
    }

    public String getDatabaseSettingsServerLanCode() {
        return databaseSettingsServerLanCode;
    }

    public DatabaseSettings getDatabaseSettings() {
        return databaseSettings;
    }
}
