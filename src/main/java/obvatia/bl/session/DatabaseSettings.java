/*
 * A serializable holder with no logic: every field is read and written only through its own
 * accessor, and nothing validates the fields or links them. Unset strings stay null, ints 0 and
 * booleans false. No field is transient, so every field, including both token keys, goes into any
 * serialized copy. Locale is itself serializable, so the whole object serializes without custom
 * code.
 */
package obvatia.bl.session;

import java.io.Serializable;
import java.util.Locale;

/** The settings of the database (the DATABASESETTINGS row): codes, languages, reference year and week, locale, time zone, environment and the keys of the REST tokens. */
public class DatabaseSettings implements Serializable {

    /**
     * Fixed at 1L, so a changed field layout still deserializes older copies, with any field they
     * lack left at its default.
     */
    private static final long serialVersionUID = 1L;

    private String databaseSettingsCode;
    private String databaseSettingsServerLanCode;
    private String databaseSettingsMenuLanCode;
    /**
     * Reference year and week are separate ints with no range check, so a caller must update them
     * together, and 0 cannot be told apart from unset.
     */
    private int databaseSettingsReferenceYear;
    private int databaseSettingsReferenceWeek;
    /**
     * A plain string; no URL format is checked.
     */
    private String databaseSettingsABSHomePage;
    /**
     * Two independent flags, and nothing here stops them from being true, or false, at the same
     * time.
     */
    private boolean databaseSettingsOverAllUniqueGarmentID;
    private boolean databaseSettingsOverAllUniqueResidentialID;
    /**
     * The locale and time zone are kept as the strings read and are left to callers to parse,
     * unlike customerLocale, which is already a Locale.
     */
    private String databaseSettingsLocale;
    private String databaseSettingsTimeZone;
    private String databaseSettingsEnvironmentName;
    /**
     * Two tablespace names are kept, one general and one for data, and no logic here uses either.
     */
    private String databaseSettingsTablespaceName;
    private String databaseSettingsDataTblspaceName;
    private String databaseSettingsEnvironmentStage;
    /**
     * False until set, so scan logging stays off until a caller turns it on.
     */
    private boolean scansLoggingEnabled;
    /**
     * Separate from databaseSettingsLocale; the two are set independently and may differ.
     */
    private Locale customerLocale;
    /**
     * Both keys are plain Strings with no format stated here, so their encoding must match
     * whatever builds and checks the REST tokens.
     */
    private String jwtPublicKey;
    private String jwtPrivateKey;

    public String getDatabaseSettingsCode() {
        return databaseSettingsCode;
    }

    public void setDatabaseSettingsCode(String databaseSettingsCode) {
        this.databaseSettingsCode = databaseSettingsCode;
    }

    public String getDatabaseSettingsServerLanCode() {
        return databaseSettingsServerLanCode;
    }

    public void setDatabaseSettingsServerLanCode(String databaseSettingsServerLanCode) {
        this.databaseSettingsServerLanCode = databaseSettingsServerLanCode;
    }

    public String getDatabaseSettingsMenuLanCode() {
        return databaseSettingsMenuLanCode;
    }

    public void setDatabaseSettingsMenuLanCode(String databaseSettingsMenuLanCode) {
        this.databaseSettingsMenuLanCode = databaseSettingsMenuLanCode;
    }

    public int getDatabaseSettingsReferenceYear() {
        return databaseSettingsReferenceYear;
    }

    public void setDatabaseSettingsReferenceYear(int databaseSettingsReferenceYear) {
        this.databaseSettingsReferenceYear = databaseSettingsReferenceYear;
    }

    public int getDatabaseSettingsReferenceWeek() {
        return databaseSettingsReferenceWeek;
    }

    public void setDatabaseSettingsReferenceWeek(int databaseSettingsReferenceWeek) {
        this.databaseSettingsReferenceWeek = databaseSettingsReferenceWeek;
    }

    public String getDatabaseSettingsABSHomePage() {
        return databaseSettingsABSHomePage;
    }

    public void setDatabaseSettingsABSHomePage(String databaseSettingsABSHomePage) {
        this.databaseSettingsABSHomePage = databaseSettingsABSHomePage;
    }

    public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
        return databaseSettingsOverAllUniqueGarmentID;
    }

    public void setDatabaseSettingsOverAllUniqueGarmentID(boolean databaseSettingsOverAllUniqueGarmentID) {
        this.databaseSettingsOverAllUniqueGarmentID = databaseSettingsOverAllUniqueGarmentID;
    }

    public boolean isDatabaseSettingsOverAllUniqueResidentialID() {
        return databaseSettingsOverAllUniqueResidentialID;
    }

    public void setDatabaseSettingsOverAllUniqueResidentialID(boolean databaseSettingsOverAllUniqueResidentialID) {
        this.databaseSettingsOverAllUniqueResidentialID = databaseSettingsOverAllUniqueResidentialID;
    }

    public String getDatabaseSettingsLocale() {
        return databaseSettingsLocale;
    }

    public void setDatabaseSettingsLocale(String databaseSettingsLocale) {
        this.databaseSettingsLocale = databaseSettingsLocale;
    }

    public String getDatabaseSettingsTimeZone() {
        return databaseSettingsTimeZone;
    }

    public void setDatabaseSettingsTimeZone(String databaseSettingsTimeZone) {
        this.databaseSettingsTimeZone = databaseSettingsTimeZone;
    }

    public String getDatabaseSettingsEnvironmentName() {
        return databaseSettingsEnvironmentName;
    }

    public void setDatabaseSettingsEnvironmentName(String databaseSettingsEnvironmentName) {
        this.databaseSettingsEnvironmentName = databaseSettingsEnvironmentName;
    }

    public String getDatabaseSettingsTablespaceName() {
        return databaseSettingsTablespaceName;
    }

    public void setDatabaseSettingsTablespaceName(String databaseSettingsTablespaceName) {
        this.databaseSettingsTablespaceName = databaseSettingsTablespaceName;
    }

    public String getDatabaseSettingsDataTblspaceName() {
        return databaseSettingsDataTblspaceName;
    }

    public void setDatabaseSettingsDataTblspaceName(String databaseSettingsDataTblspaceName) {
        this.databaseSettingsDataTblspaceName = databaseSettingsDataTblspaceName;
    }

    public String getDatabaseSettingsEnvironmentStage() {
        return databaseSettingsEnvironmentStage;
    }

    public void setDatabaseSettingsEnvironmentStage(String databaseSettingsEnvironmentStage) {
        this.databaseSettingsEnvironmentStage = databaseSettingsEnvironmentStage;
    }

    public boolean isScansLoggingEnabled() {
        return scansLoggingEnabled;
    }

    public void setScansLoggingEnabled(boolean scansLoggingEnabled) {
        this.scansLoggingEnabled = scansLoggingEnabled;
    }

    /**
     * Returns the stored reference itself; Locale is immutable, so a caller cannot change the
     * settings through it.
     */
    public Locale getCustomerLocale() {
        return customerLocale;
    }

    /**
     * Accepts null, after which getCustomerLocale returns null.
     */
    public void setCustomerLocale(Locale customerLocale) {
        this.customerLocale = customerLocale;
    }

    public String getJwtPublicKey() {
        return jwtPublicKey;
    }

    public void setJwtPublicKey(String jwtPublicKey) {
        this.jwtPublicKey = jwtPublicKey;
    }

    /**
     * Returns the private key as stored to any caller that holds this object.
     */
    public String getJwtPrivateKey() {
        return jwtPrivateKey;
    }

    public void setJwtPrivateKey(String jwtPrivateKey) {
        this.jwtPrivateKey = jwtPrivateKey;
    }
}
