/*
 * Wraps a ResourceBundle so that a lookup of a missing key logs a warning and returns the key.
 * getBundle picks the file for the locale and uses the default locale when none is given.
 * ResourceBundle caches the bundles it loads, so repeated calls are cheap.
 */
package obvatia.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The messages of a form or process, read from the properties file NAME[_language].properties at
 * the root of the class path (src/main/resources). A key that the file does not hold is logged
 * and answered with the key itself, so that a missing text never stops a job.
 */
public class ABSResourceBundle {

    private static final Logger logger = LogManager.getLogger();

    private final ResourceBundle bundle;

    private ABSResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The bundle for the default locale; throws MissingResourceException if it does not exist. */
    public static ABSResourceBundle getBundle(String name) {
        return getBundle(name, Locale.getDefault());
    }

    public static ABSResourceBundle getBundle(String name, Locale locale) {
        // A null locale means the default locale, the same as the one-argument getBundle.
        return new ABSResourceBundle(ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale));
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            logger.warn("Key {} missing in resource bundle {}", key, bundle.getBaseBundleName());
            // A text that shows as its own key points to a missing entry in the file.
            return key;
        }
    }

    public boolean containsKey(String key) {
        return bundle.containsKey(key);
    }

    public Locale getLocale() {
        // The locale of the file actually found, which can be the root locale when only
        // NAME.properties exists.
        return bundle.getLocale();
    }
}
