/*
 * Static register of transactions keyed by their unique ID, backed by a ConcurrentHashMap so
 * threads can add and remove entries concurrently; its size is the number of entries.
 */
package obvatia.dal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The register of the transactions that hold a connection of the pool, by their unique ID. */
public final class ConnectionPoolUtils {

    private static final Map<String, Object> transPool = new ConcurrentHashMap<>();

    private ConnectionPoolUtils() {
    }

    public static void addInTransPool(String uniqueID, Object transaction) {
        // A second add with the same ID replaces the first, so the size counts distinct IDs;
        // ConcurrentHashMap rejects a null key or value with a NullPointerException.
        transPool.put(uniqueID, transaction);
    }

    public static void removeFromTransPool(String uniqueID) {
        transPool.remove(uniqueID);
    }

    public static void clearTransPool() {
        transPool.clear();
    }

    /** The number of transactions that hold a connection. */
    public static int getTransPoolSize() {
        return transPool.size();
    }
}
