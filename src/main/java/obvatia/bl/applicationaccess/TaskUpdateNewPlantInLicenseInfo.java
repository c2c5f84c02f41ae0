/*
 * A repeatedly run job that finds plants in the latest license info that still have no ID (ID <=
 * 0). It matches them by code against database plants and calls updateLatestLicInfo with each
 * match's database ID. Once every such plant is matched, it cancels its own schedule through the
 * future given to attachFuture and runs onStop. Each run opens a server session and ends it in
 * finally.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskUpdateNewPlantInLicenseInfo implements Runnable {

    private Logger log = LogManager.getLogger();

    private ScheduledFuture<?> self;

    private final Runnable onStop;

    public TaskUpdateNewPlantInLicenseInfo(Runnable onStop) {
        this.onStop = onStop;
    }

    /**
     * Takes the future from scheduling this task; if it is never attached, the task still runs
     * onStop when done but its schedule is not cancelled.
     */
    public void attachFuture(ScheduledFuture<?> self) {
        this.self = self;
    }

    @Override
    public void run() {

        try {
            ServerSessionMgr serverSessionMgr = Main.getBean(ServerSessionMgr.class);
            ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
            ServerMgr serverMgr = Main.getBean(ServerMgr.class);

            log.debug("TaskUpdateNewPlantInLicenseInfo started");
            ServerSessionMgr.startSession(serverSessionMgr.getServerSession());

            List<PlantInfo> newPlants = serverMgr.getLatestLicInfo().getPlants().stream().filter(p -> p.getID() <= 0).collect(Collectors.toList());
            List<Plant> databasePlants = applicationAccessMgr.genericGetAll(null, Plant.class);

            // Only database plants with a positive ID and a non-blank code are keyed; if two share
            // a code, the first one is kept.
            Map<String, Plant> dbPlantsMap = databasePlants.stream().filter(p -> p.getCode() != null && p.getID() > 0 && !p.getCode().isBlank()).collect(Collectors.toMap(Plant::getCode, Function.identity(), (a, b) -> a));

            int addedPlants = 0;
            for (PlantInfo plantInfo : newPlants) {
                Plant dbPlant = dbPlantsMap.get(plantInfo.getCode());
                if (dbPlant != null) {
                    applicationAccessMgr.updateLatestLicInfo(dbPlant.getID(), dbPlant.getCode());
                    addedPlants++;
                    log.info("Synchronized plant {} -> plantID = {} with application server license info object", dbPlant.getCode(), dbPlant.getID());
                }
            }

            // The task stops only when every license plant without an ID was matched. With 3 such
            // plants and 2 found, it keeps its schedule and retries on the next run. With none, 0
            // equals 0 and it stops on the first run.
            if (addedPlants == newPlants.size()) {
                log.info("All new plants have been added to the database and synchronized across all application servers...stopping TaskUpdateNewPlantInLicenseInfo");
                if (self != null) {
                    // cancel(false) lets the current run finish instead of interrupting it.
                    self.cancel(false);
                }
                onStop.run();
            }

        } catch (ServerArchipelException ex) {
            // The exception is only logged; the cancel step is not reached, so the schedule stays
            // in place and the next run tries again.
            ExceptionHandlerServer.handleWithLogOnly(ex, null);
        } finally {
            ServerSessionMgr.endSession();
            log.debug("TaskUpdateNewPlantInLicenseInfo completed");
        }

    }

}
