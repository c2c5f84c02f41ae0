/*
 * Reads the plants of the latest licence from ServerMgr, and stores licence data by running the
 * matching ServerSessionMgr methods inside a server session. ServerMgr is injected lazily, so it
 * is resolved only on first use.
 */
package obvatia.bl.session;

import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * What the licence of the server gives its users: the plants they may work for, and the licensed
 * connections, which are stored with the peak users in the database.
 */
@Service
public class UserLicenseManager {

    @Autowired
    private ServerSessionMgr serverSessionMgr;
    @Autowired
    @Lazy
    private ServerMgr serverMgr;

    /** The IDs of the plants of the current licence that exist in the database. */
    public List<Long> getAllPlantIDsInLicense() {
        // The result is empty when there is no licence info; plants with an ID of 0 or less are
        // skipped, so IDs 5, 0 and 7 give [5, 7].
        List<Long> ids = new ArrayList<>();
        LicInfo licInfo = serverMgr.getLatestLicInfo();
        if (licInfo != null) {
            for (PlantInfo plant : licInfo.getPlants()) {
                if (plant.getID() > 0) {
                    ids.add(plant.getID());
                }
            }
        }
        return ids;
    }

    /** Stores the plants, languages and dialogs of the licence in the database. */
    public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
        // The lambda captures licInfo and receives the session manager; exceptions from
        // runInServerSession reach the caller.
        serverSessionMgr.runInServerSession(mgr -> mgr.storeAllFromLicFile(licInfo));
    }

    /** Stores the licensed single task and full connections. */
    public void storeLicenses(long singleTask, long fullTask) throws ServerArchipelException {
        // Both counts are passed through unchecked, so a zero or negative value is stored as
        // given.
        serverSessionMgr.runInServerSession(mgr -> mgr.storeLicenses(singleTask, fullTask));
    }
}
