/*
 * Holds one install folder and builds every other folder path from it by appending names and a
 * separator. The shared instance takes the working folder when the class loads;
 * initFolderSettings(String) replaces it, and later getters use the new value. The log and print
 * job getters create their folder on each call, while the config and SQL script getters only build
 * the path.
 */
package obvatia.util;

import java.io.File;

/**
 * The folders of the installation: the install folder (the working folder of the server, or the
 * one given to initFolderSettings) with Config/ (application.properties, log4j2.xml), Config/log/,
 * PrintJobs/ and SQLScripts/. Every folder name ends with the file separator.
 */
public class ABSFolders {

    private static final ABSFolders instance = new ABSFolders();

    private String installDir;

    public ABSFolders() {
        initFolderSettings();
    }

    public static ABSFolders getInstance() {
        return instance;
    }

    /** The install folder is the folder the server was started in. */
    public void initFolderSettings() {
        initFolderSettings(System.getProperty("user.dir"));
    }

    public void initFolderSettings(String installFolder) {
        // getAbsolutePath resolves a relative folder against the working folder, and withSeparator
        // adds the trailing separator, so /opt/abs becomes /opt/abs/ and getConfigFolder then
        // gives /opt/abs/Config/.
        this.installDir = withSeparator(new File(installFolder).getAbsolutePath());
    }

    private static String withSeparator(String folder) {
        return folder.endsWith(File.separator) ? folder : folder + File.separator;
    }

    private static String make(String folder) {
        // mkdirs also creates missing parent folders. Its result is ignored, so a failure shows
        // only when the folder is used.
        new File(folder).mkdirs();
        return folder;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getConfigFolder() {
        return installDir + "Config" + File.separator;
    }

    public String getLogFolder() {
        return make(getConfigFolder() + "log" + File.separator);
    }

    /** The log folder of the processes' own log files; the same folder. */
    public String getLogFolderNEW() {
        return getLogFolder();
    }

    public String getLog4j2ConfigFolder() {
        return getConfigFolder();
    }

    public String getLog4j2LogFolder() {
        return getLogFolder();
    }

    /** The folder of the print files of a plant. */
    public String getPrintJobsFolder(String plantCode) {
        return make(installDir + "PrintJobs" + File.separator + plantCode + File.separator);
    }

    /** The folder of print files made for the user that runs the server. */
    public String getUserPrintJobsFolder() {
        // This folder does not depend on the install folder; it lies under the JVM's temp folder.
        return make(System.getProperty("java.io.tmpdir") + File.separator + "ABSPrintJobs" + File.separator);
    }

    public String getSQLScriptsFolder() {
        return installDir + "SQLScripts" + File.separator;
    }

    public String getSQLScriptsCreateDatabaseFolder() {
        return getSQLScriptsFolder() + "CreateDatabase" + File.separator;
    }
}
