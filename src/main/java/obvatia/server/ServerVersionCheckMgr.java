/*
 * Gathers version descriptors for the server jars, resources, SNMP agent, database schema and
 * Oracle, then checks that they fit together. retrieveVersions fills the jar, resource and SNMP
 * versions from the Version singleton. retrieveDBVersions queries the database inside a nested
 * server session. checkVersion reads the implementation, database, resources, API and common
 * fields without null checks, and getServerVersion reads the implementation version the same way.
 * Any mismatch raises InvalidVersionException with text from the ServerMessages_Res bundle.
 */
package obvatia.server;

import obvatia.api.ManifestApiDummy;
import obvatia.bl.Main;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.common.ManifestCommonDummy;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ServerVersionCheckMgr implements IServerVersionCheckMgr, IABSServerConfigurationManager {
    private static final Logger log = LogManager.getLogger();
    private final ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    private VersionDto dbVersion;
    private VersionDto serverApiVersion;
    private VersionDto serverCommonVersion;
    private VersionDto serverImplVersion;
    private VersionDto resourcesVersion;
    private VersionDto snmpVersion;
    private VersionDto oracleVersion;
    private ServerSessionMgr serverSessionMgr;

    public VersionDto getDbVersion() {
        return this.dbVersion;
    }

    public String getServerVersion() {
        return this.getServerVersion(true);
    }

    /**
     * Both overloads pass true as the first flag to VersionDto.toString; the no-argument one also
     * passes true for addHash.
     */
    public String getServerVersion(boolean addHash) {
        return this.serverImplVersion.toString(true, addHash);
    }

    public VersionDto getServerVer() {
        return this.serverImplVersion;
    }

    public void retrieveDBVersions() throws ServerArchipelException {
        this.dbVersion = this.fillDatabaseVersion();
        this.oracleVersion = this.fillOracleVersion();
    }

    private VersionDto fillDatabaseVersion() throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        VersionDto version;
        try {
            // The nested session uses this manager's server session and is always closed in
            // finally, even when the query throws.
            ServerSessionMgr.startNestedSession(this.serverSessionMgr.getServerSession());
            version = applicationAccessMgr.fillDatabaseVersion();
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        return version;
    }

    private VersionDto fillOracleVersion() throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        VersionDto version;
        try {
            ServerSessionMgr.startNestedSession(this.serverSessionMgr.getServerSession());
            version = applicationAccessMgr.fillOracleVersion();
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        return version;
    }

    public void checkVersion(boolean noRevision) throws InvalidVersionException {
        // The database check runs first, so a schema mismatch is reported even when other versions
        // also disagree.
        if (!this.serverImplVersion.isVersionCompatibleTo(this.dbVersion)) {
            throw new InvalidVersionException(this.res.getString("msgDatabase_version") + " " + this.dbVersion.toString() + "\n " + this.res.getString("msgServer_version") + " " + this.serverImplVersion.toString());
        } else if (this.resourcesVersion.isVersionCompatibleTo(this.serverImplVersion) && (noRevision || this.resourcesVersion.getHash() == null || this.resourcesVersion.getHash().equals(this.serverImplVersion.getHash()))) {
            if (!this.serverImplVersion.isVersionCompatibleTo(this.serverApiVersion)) {
                throw new InvalidVersionException(this.res.getString("msgInvalid_Resources_version_") + "\n" + this.res.getString("msgCheckVersion_3") + " " + this.serverImplVersion.toString() + "\n" + this.res.getString("msgCheckVersion_1") + " " + this.serverApiVersion.toString());
            } else if (!this.serverImplVersion.isVersionCompatibleTo(this.serverCommonVersion)) {
                throw new InvalidVersionException(this.res.getString("msgInvalid_Resources_version_") + "\n" + this.res.getString("msgCheckVersion_3") + " " + this.serverImplVersion.toString() + "\n" + this.res.getString("msgCheckVersion_1") + " " + this.serverCommonVersion.toString());
            } else {
                // Skipped when no SNMP version was found or when noRevision is set.
                if (this.snmpVersion != null && !noRevision && !this.serverImplVersion.isVersionCompatibleTo(this.snmpVersion)) {
                    throw new InvalidVersionException(this.res.getString("msgInvalid_ABSSnmpAgent_version_") + "\n" + this.res.getString("msgCheckVersion_4") + " " + this.snmpVersion.toString() + "\n" + this.res.getString("msgCheckVersion_1") + " " + this.serverImplVersion.toString());
                }

                log.info("Check Versions of Jars completed");
            }
        } else {
            // Reached when resources fail the condition above; the message shows the resources
            // version against the server version.
            throw new InvalidVersionException(this.res.getString("msgInvalid_Resources_version_") + "\n" + this.res.getString("msgCheckVersion_3") + " " + this.resourcesVersion.toString() + "\n" + this.res.getString("msgCheckVersion_1") + " " + this.serverImplVersion.toString());
        }
    }

    public boolean isOracleVersionGreaterOrEqualWith(int major, int minor) {
        // Answers false until retrieveDBVersions has stored an Oracle version.
        if (this.oracleVersion == null) {
            return false;
        } else {
            int oracleMajor = Integer.parseInt(this.oracleVersion.getMajor());
            int oracleMinor = Integer.parseInt(this.oracleVersion.getMinor());
            // Major is compared first and minor only on equal majors: against Oracle 19.3, (19,3)
            // and (18,9) give true, while (19,4) gives false. Non-numeric parts throw
            // NumberFormatException.
            return oracleMajor > major || oracleMajor == major && oracleMinor >= minor;
        }
    }

    public void retrieveVersions() throws ServerArchipelException {
        // With a manual version argument, only the implementation version is set from it, and the
        // API and common versions are left unchanged.
        if (Version.getInstance().getVersionManualArgument() == null) {
            // Constructed and discarded; no reference to either instance is kept.
            new ManifestApiDummy();
            new ManifestCommonDummy();
            // Only the first element of each returned list is used, so an empty list throws
            // IndexOutOfBoundsException.
            this.setServerVersion(Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_IMPL).get(0));
            this.serverApiVersion = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_API).get(0);
            this.serverCommonVersion = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_COMMON).get(0);
        } else {
            this.setServerVersion(Version.getInstance().getVersionManualArgument());
        }

        // The resources and SNMP versions are filled in either branch, after the server versions.
        this.resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandlerBase.getErrorLog());
        this.snmpVersion = Version.getInstance().fillVersion(ExceptionHandlerBase.getErrorLog(), 13).get(0);
    }

    public VersionDto getResourcesVersion() {
        return this.resourcesVersion;
    }

    /**
     * Used by retrieveVersions and public, so callers can replace the implementation version that
     * checkVersion and getServerVersion compare against.
     */
    public void setServerVersion(VersionDto serverVers) {
        this.serverImplVersion = serverVers;
    }
}
