/*
 * Keeps the users and plant processes shown in a remote server window, in a single eagerly created
 * instance. Two concurrent maps hold them, keyed by session ID and by execution ID. Adding with a
 * key already in use replaces the entry, updating an unknown key does nothing, and the getters
 * return snapshot lists. Updates change fields of the entries in place, so a list taken earlier
 * still shows later workstation, end and status changes.
 */
package obvatia.callback.server;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users and plant processes of the server as a remote server window shows them: the server
 * keeps them here as they come and go, and the window reads them.
 */
public final class CallbackStorage {

    /** A logged in user. */
    public static class UserEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String userName;
        public final long sessionID;
        public final boolean singleTask;
        /**
         * The field is volatile, so a change made by updateUser on one thread is seen by threads
         * that read an entry they already hold.
         */
        public volatile String workstation;

        UserEntry(String userName, long sessionID, boolean singleTask, String workstation) {
            this.userName = userName;
            this.sessionID = sessionID;
            this.singleTask = singleTask;
            this.workstation = workstation;
        }
    }

    /** A running plant process. */
    public static class PlantProcessEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public final long executionId;
        public final String plant;
        public final String description;
        public final Timestamp start;
        public volatile Timestamp end;
        public volatile int status;

        PlantProcessEntry(long executionId, String plant, String description, Timestamp start, Timestamp end, int status) {
            this.executionId = executionId;
            this.plant = plant;
            this.description = description;
            this.start = start;
            this.end = end;
            this.status = status;
        }
    }

    /**
     * The instance is created when the class loads, so getInstance never returns null.
     */
    private static final CallbackStorage instance = new CallbackStorage();

    private final Map<Long, UserEntry> users = new ConcurrentHashMap<>();
    private final Map<Long, PlantProcessEntry> plantProcesses = new ConcurrentHashMap<>();

    private CallbackStorage() {
    }

    public static CallbackStorage getInstance() {
        return instance;
    }

    public void addUser(String userName, long sessionID, boolean singleTask, String workstation) {
        // A second login under the same session ID replaces the earlier entry.
        users.put(sessionID, new UserEntry(userName, sessionID, singleTask, workstation));
    }

    public void updateUser(long sessionID, String workstation) {
        UserEntry user = users.get(sessionID);
        if (user != null) {
            // The entry is changed in place, not replaced, so lists handed out earlier see the new
            // workstation.
            user.workstation = workstation;
        }
    }

    public void removeUser(long sessionID) {
        users.remove(sessionID);
    }

    public List<UserEntry> getUsers() {
        // Only the list is new; its entries are the live objects, and the order is not defined.
        return new ArrayList<>(users.values());
    }

    public void addPlantProcess(long executionId, String plant, String description, Timestamp start, Timestamp end, int status) {
        plantProcesses.put(executionId, new PlantProcessEntry(executionId, plant, description, start, end, status));
    }

    public void updatePlantProcess(long executionId, Timestamp end, int status) {
        PlantProcessEntry process = plantProcesses.get(executionId);
        if (process != null) {
            // The end and the status are written separately, so a reader can briefly see the new
            // end together with the old status.
            process.end = end;
            process.status = status;
        }
    }

    public void removePlantProcess(long executionId) {
        plantProcesses.remove(executionId);
    }

    public List<PlantProcessEntry> getPlantProcesses() {
        return new ArrayList<>(plantProcesses.values());
    }
}
