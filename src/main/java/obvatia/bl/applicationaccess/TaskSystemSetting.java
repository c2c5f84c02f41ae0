/*
 * Loads system settings for a list of plants, fetching each plant's settings inside a server
 * session. Each non-empty result goes into a ConcurrentMap supplied by the caller. The whole
 * shared map is then handed to SystemSettingsAndModulesMgr. The caller's latch is counted down in
 * every case, so anyone waiting on it is released whether the load succeeded or failed.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskSystemSetting implements Runnable {
	private Logger logger = LogManager.getLogger(TaskSystemSetting.class);
	private List<Plant> plantList;
	private ConcurrentMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap;
	private CountDownLatch latch;

	public TaskSystemSetting(List<Plant> plantList, ConcurrentMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap, CountDownLatch latch) {
		this.plantList = plantList;
		this.systemSettingsAllPlantsMap = systemSettingsAllPlantsMap;
		this.latch = latch;
	}

	@Override
	public void run() {

		String threadName = Thread.currentThread().getName();
		logger.debug("Thread {} started", threadName);
		SystemSettingsAndModulesMgr systemSettingsAndModulesMgr = getSystemSettingAndModulesMgr();
		ServerSessionMgr serverSessionMgr = getServerSessionMgr();

		Map<String, SystemSettingMin> systemSettingMinMapForPlant = null;

		try {
			for (Plant plant : plantList) {
				logger.debug("Retrieving SystemSettings for plant {}", plant.getCode());
				// Each plant needs a fresh map, because the previous one is already stored in the
				// shared map.
				systemSettingMinMapForPlant = new HashMap<>();
				systemSettingMinMapForPlant.putAll(serverSessionMgr.
						callInServerSession(session -> session.
								fillSystemSettingMinMapForPlant(plant)));
				// Plants with no settings get no entry in the shared map.
				if (!systemSettingMinMapForPlant.values().isEmpty())
					systemSettingsAllPlantsMap.put(plant, systemSettingMinMapForPlant);
			}

			// Runs once, after all plants in this task's list, with whatever the shared map holds
			// at that point, including entries added there by other code holding the same map.
			systemSettingsAndModulesMgr.setSystemSettingsHT(systemSettingsAllPlantsMap);

			logger.debug("Thread {} completed", threadName);

		} catch (ServerArchipelException e) {
			// A ServerArchipelException stops the remaining plants and skips the hand-over to the
			// settings manager.
			logger.error("", e);
		} finally {
			logger.debug("latch.countDown() started");
			// In finally, so the latch is counted down even when an exception ends the run early.
			latch.countDown();
			logger.debug("latch.countDown() completed");
		}

	}

	public ServerSessionMgr getServerSessionMgr() {
		return Main.getBean(ServerSessionMgr.class);
	}

	public SystemSettingsAndModulesMgr getSystemSettingAndModulesMgr() {
		return Main.getBean(SystemSettingsAndModulesMgr.class);
	}

	public List<Plant> getPlantList() {
		return plantList;
	}
}
