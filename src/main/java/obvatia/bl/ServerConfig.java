/*
 * Holds process-wide start-up settings in static fields. setValuesFromArguments turns the command
 * line into flags that the rest of the server reads through the getters. A few setters let later
 * start-up steps change some of them: the licence mechanism, the first-time delay, and the
 * data-source and database-logging state. The display flag depends on order: it starts from
 * whether the JVM is headless, -nodisplay can switch it off, and only then can the splash screen
 * be shown. The licence content is stored with setLicenseContent and then searched as text.
 * readEnterpriseLicense caches one such search result, so it gives the right answer only after the
 * content has been set.
 */
package obvatia.bl;

import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * How the server was started: its arguments, its folders, whether it has a display or its window,
 * and what the licence that was read allows.
 * <p>
 * Arguments: -gui (show the server window), -nodisplay (no splash screen or window),
 * -abshosted (hosted installation), -onlinelicense (licence from the database), -debug (debug
 * working mode), -version=x.y.z.b (run as that version), -norevision, -nocommit, -updatedb,
 * -nodelay (no waiting for services at the first start), -importsystemsettings,
 * -installdir=folder. The licence key check always runs.
 */
public final class ServerConfig {

    private static String[] parameters = new String[0];
    /**
     * Starts true only when the JVM is not headless. The arguments can switch it off but never on.
     */
    private static boolean display = !GraphicsEnvironment.isHeadless();
    private static boolean startedWithGUI;
    private static boolean absHosted;
    private static boolean fileLicenseMechanism = true;
    private static boolean noRevision;
    private static boolean noCommit;
    private static boolean updateDB;
    private static boolean firstTimeDelay = true;
    private static boolean importSystemSettingsForDebug;
    /**
     * These two flags are volatile, unlike the others, so a change written by one thread is seen
     * by other threads without locking.
     */
    private static volatile boolean dataSourceCreated;
    private static volatile boolean databaseLogging = true;
    private static VersionDto manualAbsVersion;
    private static String licenseContent;
    private static boolean enterpriseModuleEnabled;
    private static JWindow splashScreen;

    private ServerConfig() {
    }

    /** Reads the arguments of the start. */
    public static void setValuesFromArguments(String[] args) {
        // A copy of the array is kept, so later changes to the caller's array do not change what
        // getParameters reports. A null argument becomes an empty array.
        parameters = args == null ? new String[0] : args.clone();
        for (String arg : parameters) {
            // Matching ignores surrounding blanks and case, so " -GUI " counts as -gui.
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            String a = arg.trim();
            String lower = a.toLowerCase(Locale.ROOT);
            if (lower.equals("-gui")) {
                startedWithGUI = true;
            } else if (lower.equals("-nodisplay")) {
                display = false;
            } else if (lower.equals("-abshosted")) {
                absHosted = true;
            } else if (lower.equals("-onlinelicense")) {
                fileLicenseMechanism = false;
            } else if (lower.equals("-debug")) {
                ExceptionHandlerBase.setWorkingMode(ExceptionHandlerBase.DEBUG_MODE);
            } else if (lower.startsWith("-version=")) {
                manualAbsVersion = VersionDto.parse(a.substring("-version=".length()), null);
            } else if (lower.equals("-norevision")) {
                noRevision = true;
            } else if (lower.equals("-nocommit")) {
                noCommit = true;
            } else if (lower.equals("-updatedb")) {
                updateDB = true;
            } else if (lower.equals("-nodelay")) {
                firstTimeDelay = false;
            } else if (lower.equals("-importsystemsettings")) {
                importSystemSettingsForDebug = true;
            } else if (lower.startsWith("-installdir=")) {
                // The folder settings are applied at once. Arguments that match no branch fall
                // through and are ignored.
                ABSFolders.getInstance().initFolderSettings(a.substring("-installdir=".length()));
            }
        }
        // Applied after the loop, so the order of -gui and -nodisplay does not matter. With
        // -nodisplay, or on a headless JVM, -gui has no effect.
        startedWithGUI = startedWithGUI && display;
    }

    public static String getParameters() {
        // Example: "[-gui, -debug]"; with no arguments, "[]".
        return Arrays.toString(parameters);
    }

    public static ABSFolders getFolders() {
        return ABSFolders.getInstance();
    }

    /** The error log of the server is ServerErrorLog in the log folder. */
    public static void determineServerErrorLogPath() {
        // The file is placed in the log folder of ABSFolders, so an -installdir given at start
        // decides where it goes.
        ExceptionHandlerServer.setLogFileName(getFolders().getLogFolder(), "ServerErrorLog");
    }

    /** The look of the windows of the server. */
    public static void initUI() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // If setting the look and feel fails, the failure is only logged and the default look
            // stays; start-up goes on.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Look and feel");
        }
    }

    /** With a display, shows the splash screen while the server starts. */
    public static void displaySplashScreen() {
        // Without a display, splashScreen stays null, so getSplashScreen returns null and
        // updateSplashScreen does nothing.
        if (!display) {
            return;
        }
        splashScreen = new JWindow();
        splashScreen.getContentPane().add(new JLabel("ABSSolute application server is starting ...", SwingConstants.CENTER), BorderLayout.CENTER);
        splashScreen.setSize(400, 120);
        // A null argument centres the window on the screen.
        splashScreen.setLocationRelativeTo(null);
        splashScreen.setVisible(true);
    }

    /** The splash screen, the parent of the dialogs of the start; null without a display. */
    public static Component getSplashScreen() {
        return splashScreen;
    }

    /** Brings the splash screen to the front again, after the licence was read. */
    public static void updateSplashScreen() {
        if (splashScreen != null) {
            splashScreen.toFront();
            splashScreen.repaint();
        }
    }

    public static boolean isDisplay() {
        return display;
    }

    public static boolean isStartedWithGUI() {
        return startedWithGUI;
    }

    public static boolean isAbsHosted() {
        return absHosted;
    }

    /** The licence key (hardware address) check: always done. */
    public static boolean isKeycheck() {
        return true;
    }

    /** Whether the server may run on any computer of the licence: never. */
    public static boolean isRunAnywhere() {
        return false;
    }

    public static boolean isFileLicenseMechanism() {
        return fileLicenseMechanism;
    }

    public static void setFileLicenseMechanism(boolean fileLicense) {
        fileLicenseMechanism = fileLicense;
    }

    public static VersionDto getManualAbsVersion() {
        return manualAbsVersion;
    }

    public static boolean isNoRevision() {
        return noRevision;
    }

    public static boolean isNoCommit() {
        return noCommit;
    }

    public static boolean isUpdateDB() {
        return updateDB;
    }

    public static boolean isFirstTimeDelay() {
        return firstTimeDelay;
    }

    public static void setFirstTimeDelay(boolean delay) {
        firstTimeDelay = delay;
    }

    public static boolean isImportSystemSettingsForDebug() {
        return importSystemSettingsForDebug;
    }

    public static boolean isDataSourceCreated() {
        return dataSourceCreated;
    }

    public static void setDataSourceCreated(boolean created) {
        dataSourceCreated = created;
    }

    public static boolean isDatabaseLogging() {
        return databaseLogging;
    }

    public static void setDatabaseLogging(boolean logging) {
        databaseLogging = logging;
    }

    /** The content of the licence that was read. */
    public static void setLicenseContent(String content) {
        licenseContent = content;
    }

    /** Whether the licence names the module. */
    public static boolean isModuleEnabled(ABSModules module) {
        // The module's enum name must appear as a whole word. With content "BASIC ENTERPRISE",
        // ENTERPRISE matches, but "ENTERPRISEX" would not. Before any content is set, this is
        // false for every module.
        return licenseContent != null && Pattern.compile("\\b" + module.name() + "\\b").matcher(licenseContent).find();
    }

    public static void readEnterpriseLicense() {
        // Caches the answer at the time of the call. A later setLicenseContent does not change
        // isEnterpriseModuleEnabled until this method runs again.
        enterpriseModuleEnabled = isModuleEnabled(ABSModules.ENTERPRISE);
    }

    public static boolean isEnterpriseModuleEnabled() {
        return enterpriseModuleEnabled;
    }

    /** Whether the connections of all licences add up (a licence of the CUMULATIVE kind). */
    public static boolean isLicenseCummulative() {
        // A plain substring search: any occurrence of CUMULATIVE in the content counts, without
        // the whole-word rule of isModuleEnabled. Without content, the answer is false.
        return licenseContent != null && licenseContent.contains("CUMULATIVE");
    }
}
