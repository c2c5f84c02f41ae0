/*
 * Points log4j2 at the configuration file given by path and returns the logger context, or leaves
 * logging as it is when the path is not a regular file.
 */
package obvatia;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/** Sets up log4j2 from the server's configuration file (Config/log4j2.xml). */
public final class LoggerConfiguration {

    private LoggerConfiguration() {
    }

    /**
     * Configures the logging of the server with the file; returns its logger context, or null
     * when the file does not exist.
     */
    public static LoggerContext initLogger(String configFile) {
        File file = new File(configFile);
        if (!file.isFile()) {
            return null;
        }
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Setting the location makes log4j2 reconfigure from that file at once.
        context.setConfigLocation(file.toURI());
        return context;
    }
}
