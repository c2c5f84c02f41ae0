/*
 * A pair held in final fields, which PersistentObject.updateSystemUserAndTimestampFromPOUpdateInfo
 * copies onto an object after a change.
 */
package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;

/** The system user and timestamp of the last change of a database row. */
public class POUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long systemUserID;
    private final Timestamp timestamp;

    public POUpdateInfo(long systemUserID, Timestamp timestamp) {
        this.systemUserID = systemUserID;
        // The timestamp is kept as passed, without a copy.
        this.timestamp = timestamp;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
