package obvatia.dal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** JDBC helpers. */
public final class DbUtils {

    private static final Logger logger = LogManager.getLogger();

    private DbUtils() {
    }

    /**
     * Closes result sets and statements, in the given order; nulls are skipped and a failure to
     * close is only logged, so that all of them are closed.
     */
    public static void close(AutoCloseable... resources) {
        if (resources == null) {
            return;
        }
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ex) {
                    logger.warn("Closing {} failed: {}", resource.getClass().getSimpleName(), ex.getMessage());
                }
            }
        }
    }
}
