/*
 * Loads the settings file once, lazily, through a synchronized accessor, and hands its path to
 * Spring as an extra configuration location through a system property. That property only works if
 * the instance is created before the Spring application starts. Afterwards getProperty and
 * getPropertyNames read the loaded copy, so later edits to the file are not seen.
 */
package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings file, Config/application.properties of the install folder. Made once,
 * before Spring starts: it points Spring's configuration at that file, so that the settings of
 * the file are the Spring properties too.
 */
public final class ServerPropertiesImpl {

    private static ServerPropertiesImpl instance;

    private final String fileName;
    private final Properties properties = new Properties();

    private ServerPropertiesImpl() {
        // The config folder string is joined directly to the file name, so it must end with a
        // separator.
        this.fileName = ABSFolders.getInstance().getConfigFolder() + "application.properties";
        File file = new File(fileName);
        // A missing file, or a directory of that name, leaves the settings empty and Spring is not
        // told about any file; getProperty then returns null for every key.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot read " + fileName, ex);
            }
            System.setProperty("spring.config.additional-location", "optional:file:" + fileName);
        }
    }

    public static synchronized ServerPropertiesImpl getInstance() {
        if (instance == null) {
            instance = new ServerPropertiesImpl();
        }
        return instance;
    }

    /** The setting as written in the file (encrypted values stay ENC(...)). */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** The names of the settings of the file. */
    public java.util.Set<String> getPropertyNames() {
        return properties.stringPropertyNames();
    }
}
