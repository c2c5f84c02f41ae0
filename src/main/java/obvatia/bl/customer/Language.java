/*
 * Holds one stored language: its code, a description, a legacy code and two flags. It derives a
 * Locale from the code and has a way to set the blank values of a new record.
 */
package obvatia.bl.customer;

import java.util.Locale;
import obvatia.bl.PersistentObject;

public class Language extends PersistentObject {

    private String code;
    private String description;
    private String legacyLanguageCode;
    private boolean translateDescription;
    private boolean useForSystemUser;

    public Language() {
    }
    public Language(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLegacyLanguageCode() {
        return legacyLanguageCode;
    }

    public void setLegacyLanguageCode(String legacyLanguageCode) {
        this.legacyLanguageCode = legacyLanguageCode;
    }

    public boolean isTranslateDescription() {
        return translateDescription;
    }

    public void setTranslateDescription(boolean translateDescription) {
        this.translateDescription = translateDescription;
    }

    public boolean isUseForSystemUser() {
        return useForSystemUser;
    }

    public void setUseForSystemUser(boolean useForSystemUser) {
        this.useForSystemUser = useForSystemUser;
    }

    /** The locale of the language, from its code (an ISO language code). */
    public Locale getLocale() {
        // A null code falls back to the JVM default locale. Otherwise spaces around the code are
        // cut and it is lowercased before parsing as a language tag, so a code of " NL " gives the
        // locale with language "nl".
        return code == null ? Locale.getDefault() : Locale.forLanguageTag(code.trim().toLowerCase());
    }

    /** Empty texts and no flags: the values of a language that is not stored yet. */
    public void fillDefaultValues() {
        // Texts become empty strings rather than null, so code reading them after this call gets
        // non-null values, and getLocale no longer takes its default-locale branch.
        code = "";
        description = "";
        legacyLanguageCode = "";
        translateDescription = false;
        useForSystemUser = false;
    }
}
