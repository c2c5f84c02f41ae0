/*
 * Starts, runs and stops the server's periodic background jobs, and keeps an in-memory cache of
 * database tables current. startTimers creates one single-thread scheduled executor per job, while
 * system-setting loading and license plant updates are started through their own public methods;
 * stopTimers shuts every executor field down and then stops the load balancer's scheduled
 * processes. The cache refresh compares the table timestamps held in serverCacheTimestamps with
 * fresh ones from the database and rebuilds only the tables that changed, each inside a nested
 * server session. System settings are loaded by splitting the licensed plants into contiguous
 * subsets across a bounded thread pool, and the starting thread waits on a CountDownLatch that is
 * handed to every subset task.
 */
package obvatia.bl.session;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.CacheTimestamps;
import obvatia.bl.applicationaccess.ClockSyncCheckTask;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.TaskRefreshTokenCleaner;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.applicationaccess.TaskUpdateNewPlantInLicenseInfo;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsThreadFactory;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring service that owns the background executors and the cache-refresh logic; the executor
 * fields are null until their start methods run.
 */
@Service
public class ServerScheduledActions implements IABSServerConfigurationManager {

	/**
	 * Upper bound on the system-settings pool size, applied together with the processor count in
	 * getNumberOfThreads.
	 */
	public static final int MAX_NUMBER_OF_THREADS = 8;

	private static final Logger log = LogManager.getLogger();; //$NON-NLS-1$

	/**
	 * Each executor field is assigned by its own start method and shut down in stopTimers with a
	 * 10-second budget.
	 */
	private ScheduledExecutorService updateServerCacheExecutor;

	private ScheduledExecutorService cleanUpReportParamExecutor;

	private ScheduledExecutorService updateDbLoggingInfoExecutor;

	private ScheduledExecutorService updateServerShutDownTimeExecutor;

	private ScheduledExecutorService imageConversionExecutor;

	private ScheduledExecutorService systemSettingsExecutor;

	private ScheduledExecutorService refreshTokenCleanerExecutor;

	private ScheduledExecutorService updatePlantInLicenseInfoExecutor;

	private ScheduledExecutorService clockSyncCheckExecutor;

	private ServerMgr serverMgr;

	private ApplicationAccessMgr applicationAccessMgr;

	private ServerSessionMgr serverSessionMgr;

	private AppServer appServer;

	private AppServerCache appServerCache;

	private ServerLoadBalancer serverLoadBalancer;

	private AppServerConfig appServerConfig;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Timestamps of the cached tables as of the last refresh that completed;
	 * refreshServerCacheFromDatabase replaces the whole object at its end, so a table is reloaded
	 * only when its database timestamp is strictly later than this snapshot.
	 */
	private CacheTimestamps serverCacheTimestamps = new CacheTimestamps();

	/**
	 * Schedules the report-parameter cleanup for 01:00 of the next calendar day and every 1440
	 * minutes after that; because the rate is fixed in minutes, later runs stay 24 hours apart
	 * even when the wall clock shifts.
	 */
	private void startCleanUpReportParamTimer() {
		// first run at 1 am tomorrow, then once a day

		// get time until 1 hour after midnight in minutes
		Long oneHourAfterMidnight = LocalDateTime.now()
				.until(LocalDate.now().plusDays(1).atStartOfDay().plusHours(1), ChronoUnit.MINUTES);

		AbsThreadFactory cleanUpReportParamThreadFactory = new AbsThreadFactory("TaskCleanUpReportParam", //$NON-NLS-1$
				true);
		cleanUpReportParamExecutor = Executors.newSingleThreadScheduledExecutor(cleanUpReportParamThreadFactory);

		Runnable cleanUpReportParamRunnable = new TaskCleanUpReportParam();
		cleanUpReportParamExecutor.scheduleAtFixedRate(cleanUpReportParamRunnable, oneHourAfterMidnight,
				TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
	}

	private void startUpdateServerShutDownTimer() {
		AbsThreadFactory updateServerShutDownThreadFactory = new AbsThreadFactory("TaskUpdateServerShutDownTime",
				true); // $NON-NLS-1$
		updateServerShutDownTimeExecutor = Executors
				.newSingleThreadScheduledExecutor(updateServerShutDownThreadFactory);

		Runnable updateServerShutDownTimeRunnable = new TaskUpdateServerShutDownTime();
		// First run after 5 minutes, then every 5 minutes.
		updateServerShutDownTimeExecutor.scheduleAtFixedRate(updateServerShutDownTimeRunnable, // NOSONAR
				5, 5, TimeUnit.MINUTES);
	}

	private void startUpdateServerCacheTimer() {
		AbsThreadFactory updateServerCacheThreadFactory = new AbsThreadFactory("TaskUpdateServerCache", true); // $NON-NLS-1$
		updateServerCacheExecutor = Executors.newSingleThreadScheduledExecutor(updateServerCacheThreadFactory);

		Runnable updateServerCacheRunnable = new TaskUpdateServerCache();
		// First run after 5 minutes, then every 5 minutes; each run refreshes timestamps,
		// sessions, load balancer state, cached tables and the license check.
		updateServerCacheExecutor.scheduleAtFixedRate(updateServerCacheRunnable, 5, 5, TimeUnit.MINUTES); // NOSONAR
	}

	private void startImageConversionTimer() {
		AbsThreadFactory imageConversionThreadFactory = new AbsThreadFactory("ImageConversion", true); // $NON-NLS-1$
		imageConversionExecutor = Executors.newSingleThreadScheduledExecutor(imageConversionThreadFactory);

		Runnable imageConversionRunnable = new TaskImageConversion();
		imageConversionExecutor.scheduleAtFixedRate(imageConversionRunnable, 5, 5, TimeUnit.MINUTES); // NOSONAR
	}

	private void startRefreshTokenCleanerTimer() {
		AbsThreadFactory refreshTokenCleanerThreadFactory = new AbsThreadFactory("TaskRefreshTokenCleaner", true); // $NON-NLS-1$
		refreshTokenCleanerExecutor = Executors.newSingleThreadScheduledExecutor(refreshTokenCleanerThreadFactory);

		Runnable refreshTokenCleanerRunnable = new TaskRefreshTokenCleaner();
		// Runs immediately on start and then every 12 hours.
		refreshTokenCleanerExecutor.scheduleAtFixedRate(refreshTokenCleanerRunnable,
				0, 12, TimeUnit.HOURS);
	}

	/**
	 * Creates a pool of min(plant count, getNumberOfThreads()) threads and schedules a job that
	 * splits the plants among that many tasks; startSystemSettingTimer only calls it with a
	 * non-empty list, so the pool size is at least 1.
	 */
	public void startSystemSettingTask(List<Plant> plantList, CountDownLatch latch) {

		final int numberOfThreads = Math.min(plantList.size(), ServerScheduledActions.getNumberOfThreads());

		AbsThreadFactory systemSettingsThreadFactory = new AbsThreadFactory("TaskSystemSettingLoad", true,
				"SystemSettingsThread"); // $NON-NLS-1$

		// Result map shared by every subset task and every repeated run, because it is created
		// once here and captured by the scheduled lambda.
		ConcurrentHashMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap = new ConcurrentHashMap<>();
		systemSettingsExecutor = new ScheduledThreadPoolExecutor(numberOfThreads, systemSettingsThreadFactory);

		// Base number of plants per task; the remainder is spread in
		// assignJobsForSystemSettingTask. For 10 plants and 4 threads this is 2.
		int subsetSize = (int) Math.floor((double) plantList.size() / numberOfThreads);

		// The lambda runs immediately and then every 5 minutes on the same pool, so each round
		// submits a fresh set of subset tasks that reuse the same plant list, latch and result
		// map.
		systemSettingsExecutor.scheduleAtFixedRate(() -> assignJobsForSystemSettingTask(plantList, latch,
						numberOfThreads, systemSettingsAllPlantsMap, subsetSize), 0, 5, TimeUnit.MINUTES);
	}

	/**
	 * Splits plantList into numberOfThreads contiguous, non-overlapping subsets that together
	 * cover every plant, and submits one TaskSystemSetting per subset to systemSettingsExecutor,
	 * which must already be created.
	 */
	public void assignJobsForSystemSettingTask(List<Plant> plantList,
								   CountDownLatch latch,
								   int numberOfThreads,
								   ConcurrentHashMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap,
								   int subsetSize) {
		// Number of leading subsets that get one extra plant; for 10 plants over 4 threads it is
		// 2.
		int extraPlantsToAssign = plantList.size() % numberOfThreads;

		for (int i = 0; i < numberOfThreads; i++) {
			// Start index shifts by one for every earlier subset that got an extra plant; with 10
			// plants, 4 threads and subsetSize 2 the ranges are [0,3), [3,6), [6,8) and [8,10).
			int fromIndex = i * subsetSize + (i < extraPlantsToAssign ? i : extraPlantsToAssign);
			int toIndex = fromIndex + subsetSize + (i < extraPlantsToAssign ? 1 : 0);
			// subList returns a view backed by plantList, so the tasks read the original list
			// rather than a copy.
			List<Plant> subset = plantList.subList(fromIndex, toIndex);

			TaskSystemSetting systemSettingRunnable = new TaskSystemSetting(subset, systemSettingsAllPlantsMap, latch);
			systemSettingsExecutor.submit(systemSettingRunnable);
		}
	}

	/**
	 * Runs the timezone-offset update inside a nested server session; the finally block ends that
	 * session even when the update throws, and the exception still reaches the caller.
	 */
	public void setPlantsTimezoneHrsDiff() throws ServerArchipelException {

		log.info("setPlantsTimezoneHrsDiff started"); // $NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.setPlantsTimezoneHrsDiff();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("setPlantsTimezoneHrsDiff completed"); // $NON-NLS-1$
	}

	/**
	 * Reloads the automatic flags; a null or empty result leaves the current cache untouched and
	 * skips the completion log.
	 */
	private void buildAutoFlagsList() throws ServerArchipelException {
		log.info("Caching table AUTOMATICFLAG..."); //$NON-NLS-1$
		List<AutomaticFlag> result = null;
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			result = applicationAccessMgr.getAutomaticFlagsList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		// The cache write is done while holding the cache's flag lock object, so code that
		// synchronizes on the same object never sees a half-replaced list.
		synchronized (appServerCache.getFlagSynchronizedAutomaticFlags()) {
			if ((result == null) || (result.isEmpty())) {
				return;
			}

			// Stores a new list built from the result rather than the result list itself.
			appServerCache.setAutomaticFlags(result.stream().collect(Collectors.toList()));
		}
		log.info("Caching table AUTOMATICFLAG completed!"); //$NON-NLS-1$ 
	}

	/**
	 * Rebuilds the modification-group map; on a ServerArchipelException the cache is set to an
	 * empty map and the error is passed to the handler instead of being rethrown here.
	 */
	private void buildModificationGroupList() throws ServerArchipelException {
		log.info("Caching tables MODIFICATION / MODIFICATION_DESC / MODIFICATIONGROUP / MODIFICATIONGROUP_DESC / MODIFICATIONSPERGROUP..."); //$NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.setModificationGroupsHT(applicationAccessMgr.buildModificationsGroupList());
		} catch (ServerArchipelException e) {
			appServerCache.setModificationGroupsHT(new HashMap<>());
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching tables MODIFICATION / MODIFICATION_DESC / MODIFICATIONGROUP / MODIFICATIONGROUP_DESC / MODIFICATIONSPERGROUP completed."); //$NON-NLS-1$
	}

	/**
	 * Unlike the modification, repair-type and flag rebuilds, any ServerArchipelException here
	 * propagates and aborts the calling refresh.
	 */
	private void buildLanguagesList() throws ServerArchipelException {
		log.info("Caching table LANGUAGES ..."); // $NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.refreshLanguagesCache();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching table LANGUAGES completed !"); // $NON-NLS-1$
	}

	private void buildLicenseLanguagesList() throws ServerArchipelException {
		log.info("Caching table LICENSE_LANGUAGES ..."); // $NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.refreshLicenseLanguagesCache();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching table LICENSE_LANGUAGES completed !"); // $NON-NLS-1$
	}

	/**
	 * Replaces the cached system user info; exceptions propagate to the caller after the nested
	 * session is closed.
	 */
	private void buildSysUsersInfoList() throws ServerArchipelException {
		log.info("Caching table SYSTEMUSER..."); //$NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.setSysUsersInfo(applicationAccessMgr.getSysUsersInfoList());
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching table SYSTEMUSER completed!"); //$NON-NLS-1$
	}

	/**
	 * Loads plants from the database when no business units are cached, otherwise derives them
	 * from the business unit map, so this depends on buildBusinessUnitList having run first.
	 */
	private void buildPlantList() throws ServerArchipelException {

		log.info("Caching table PLANTS..."); //$NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			if (appServerCache.isBusinessUnitMapNullOrEmpty()) {
				appServerCache.setPlants(applicationAccessMgr.loadPlants(null));
			} else {
				appServerCache.setPlantsFromBusinessUnitMap();
			}
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		log.info("Caching table PLANTS completed !"); //$NON-NLS-1$
	}

	private void buildBusinessUnitList() throws ServerArchipelException {
		log.info("Caching table BUSINESSUNIT ..."); // $NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache
					.setBusinessUnits(applicationAccessMgr.getAllBusinessUnitsForServerCache());
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching table BUSINESSUNIT completed !"); // $NON-NLS-1$
	}

	/**
	 * Workstation refresh is delegated to the cache itself, still inside a nested server session.
	 */
	private void refreshWorkstationList() {
		log.info("Caching table WORKSTATION (partially) ..."); // $NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.refreshWorkstationList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching table WORKSTATION (partially) completed !"); // $NON-NLS-1$
	}

	/**
	 * Reloads this server's registration for the configured host and port, then overwrites name
	 * and port with the local configuration and carries over the server key from the current
	 * in-memory entry before replacing it; the current entry must be non-null because its key is
	 * read.
	 */
	public void refreshApplicationServerInfo() {
		try {
			ApplicationServer as = serverSessionMgr
					.callInServerSession(mgr -> mgr.getRegisteredServer(
							appServerConfig.getHostNameUpperCase(),
							appServerConfig.getPortNumber()));

			// Server name and port are taken from the local configuration
			as.setServerName(appServerConfig.getHostNameUpperCase());
			as.setServerPort(appServerConfig.getPortNumber());

			// Restore existing server key
			as.setServerKey(appServerConfig.getApplicationServer().getServerKey());
			appServerConfig.setApplicationServer(as);

		} catch (ServerArchipelException e) {
			// Failures are only logged, so the previous application server entry stays in place.
			ExceptionHandlerServer.handleWithLogOnly(e, ""); // $NON-NLS-1$
		}

	}

	/**
	 * Reloads only the cached tables whose database timestamp is newer than the stored one. If any
	 * rebuild that propagates its exception fails, the method exits before the timestamps are
	 * replaced, so every changed table is checked again on the next run.
	 */
	public void refreshServerCacheFromDatabase() throws ServerArchipelException {
		log.debug("Checking server cached tables..."); //$NON-NLS-1$
        // A failure here aborts the whole refresh with nothing rebuilt and the old timestamps
        // kept.
        CacheTimestamps dbCacheTimestamps = retrieveCacheTimestampsFromDB();

		if (serverCacheTimestamps.getSystemUser().before(dbCacheTimestamps.getSystemUser())) {
			log.info("Detected changes in table SYSTEMUSER."); //$NON-NLS-1$
			buildSysUsersInfoList();
		}
		if (serverCacheTimestamps.getWorkstation().before(dbCacheTimestamps.getWorkstation())) {
			log.info("Detected changes in table WORKSTATION."); //$NON-NLS-1$
			refreshWorkstationList();
		}
		if (serverCacheTimestamps.getLanguages().before(dbCacheTimestamps.getLanguages())) {
			log.info("Detected changes in table LANGUAGES."); //$NON-NLS-1$
			buildLanguagesList();
		}
		if (serverCacheTimestamps.getLicenseLanguages().before(dbCacheTimestamps.getLicenseLanguages())) {
			log.info("Detected changes in table LICENSE_LANGUAGES."); //$NON-NLS-1$
			buildLicenseLanguagesList();
		}
		if (serverCacheTimestamps.getAutomaticFlag().before(dbCacheTimestamps.getAutomaticFlag())) {
			log.info("Detected changes in table AUTOMATICFLAG."); //$NON-NLS-1$
			buildAutoFlagsList();
		}
		if (serverCacheTimestamps.getFlag().before(dbCacheTimestamps.getFlag())) {
			log.info("Detected changes in table FLAG (or FLAG_DESC)."); //$NON-NLS-1$
			buildFlagsList();
		}
		if (serverCacheTimestamps.getRepairType().before(dbCacheTimestamps.getRepairType())) {
			log.info("Detected changes in table REPAIRTYPE (or REPAIRTYPE_DESC)."); //$NON-NLS-1$
			buildRepairTypeList();
		}
		// Business units are checked before plants, so on a run where both changed, buildPlantList
		// sees the new business unit map.
		if (serverCacheTimestamps.getBusinessUnit().before(dbCacheTimestamps.getBusinessUnit())) {
			log.info("Detected changes in table BUSINESSUNIT."); //$NON-NLS-1$
			buildBusinessUnitList();
		}
		if (serverCacheTimestamps.getPlant().before(dbCacheTimestamps.getPlant())) {
			log.info("Detected changes in table PLANT."); //$NON-NLS-1$
			buildPlantList();
		}
		// A change in any of the three modification-related timestamps rebuilds the whole
		// modification-group map once.
		if (serverCacheTimestamps.getModification().before(dbCacheTimestamps.getModification())
				|| serverCacheTimestamps.getModificationGroup().before(dbCacheTimestamps.getModificationGroup())
				|| serverCacheTimestamps.getModificationsPerGroup().before(dbCacheTimestamps.getModificationsPerGroup())) {
			log.info("Detected changes in table MODIFICATION (or MODIFICATION_DESC) / " //$NON-NLS-1$
					+ "MODIFICATIONGROUP (or MODIFICATIONGROUP_DESC) / MODIFICATIONSPERGROUP."); //$NON-NLS-1$
			buildModificationGroupList();
		}

		// Rebuilds that swallow their error (modification groups, repair types, flags) still let
		// this line run, so their empty map stays cached until that table's timestamp changes
		// again.
		serverCacheTimestamps = dbCacheTimestamps;
		log.debug("Checking server cached tables completed."); //$NON-NLS-1$
	}

    /**
     * Logs the failure before rethrowing so the reason is recorded even if the caller only logs a
     * generic message.
     */
    private CacheTimestamps retrieveCacheTimestampsFromDB() throws ServerArchipelException {
        try {
			return applicationAccessMgr.loadCacheTimestamps();
        } catch (ServerArchipelException e) {
            log.error("Failed to retrieve cache timestamps from database!", e); //$NON-NLS-1$
            throw e;
        }
    }

	/**
	 * On a ServerArchipelException the repair-type cache is reset to an empty map and the error is
	 * handled without rethrowing.
	 */
	private void buildRepairTypeList() throws ServerArchipelException {
		log.info("Caching tables REPAIRTYPE and REPAIRTYPE_DESC..."); //$NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.setRepairTypeMap(applicationAccessMgr.buildRepairTypeList());
		} catch (ServerArchipelException e) {
			appServerCache.setRepairTypeMap(new HashMap<>());
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching tables REPAIRTYPE and REPAIRTYPE_DESC completed."); //$NON-NLS-1$
	}

	/**
	 * On a ServerArchipelException the flag cache is reset to an empty map and the error is
	 * handled without rethrowing.
	 */
	private void buildFlagsList() throws ServerArchipelException {
		log.info("Caching tables FLAG and FLAGDESC..."); //$NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.setFlagMap(applicationAccessMgr.buildFlagList());
		} catch (ServerArchipelException e) {
			appServerCache.setFlagMap(new HashMap<>());
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching tables FLAG and FLAGDESC completed."); //$NON-NLS-1$
	}

	/**
	 * Caches the dialogs list inside a nested server session; failures propagate after the session
	 * is closed.
	 */
	public void cacheDialogsList() throws ServerArchipelException {
		log.info("Caching dialogs list..."); //$NON-NLS-1$
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.cacheDialogsList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Caching dialogs list completed."); //$NON-NLS-1$
	}

	/**
	 * Starts the load balancer's scheduled processes only when the current load balancer is a
	 * master server, then starts every regular timer; system settings and license plant updates
	 * are not started here.
	 */
	public void startTimers() throws ServerArchipelException {

		log.info("Starting server timers..."); // $NON-NLS-1$

		boolean startProcesses = true;
		// The initial true is always overwritten; a null load balancer also yields false here.
		startProcesses = serverLoadBalancer.getLoadBalancer() instanceof IMasterAppServer;

		if (startProcesses) {
			serverLoadBalancer.startScheduledProcesses();
		}
		startUpdateServerCacheTimer();
		startUpdateServerShutDownTimer();
		startCleanUpReportParamTimer();
		startUpdateDatabaseLoggingInfoTimer();
		startImageConversionTimer();
		startRefreshTokenCleanerTimer();
		startCheckClockDriftTimer();

		log.info("Starting server timers completed."); // $NON-NLS-1$
	}

	public void startSystemSettingTimer() {
		log.info("startSystemSettingTimer started"); //$NON-NLS-1$

		// Builds new Plant objects holding only ID and code from the latest license information.
		List<Plant> plantList =
				serverMgr.getLatestLicInfo().getPlants().stream().map(temp -> new Plant(temp.getID(), temp.getCode()))
						.collect(Collectors.toList());

		if (!plantList.isEmpty()) {
			// Latch count equals the number of subset tasks submitted per round, i.e. min(plant
			// count, getNumberOfThreads()).
			CountDownLatch latch = new CountDownLatch(Math.min(plantList.size(), getNumberOfThreads()));

			log.info("SystemSettings CountDownLatch number of latches {}", latch.getCount()); //$NON-NLS-1$

			startSystemSettingTask(plantList, latch);

			// Blocks the calling thread until the latch reaches zero; with no licensed plants
			// nothing is scheduled and the method returns at once.
			ServerScheduledActions.waitForTaskSystemSettingLoadThreads(latch);
		}
		log.info("startSystemSettingTimer completed"); //$NON-NLS-1$
	}

	/**
	 * Waits without a timeout; on interrupt it logs, restores the thread's interrupt flag and
	 * returns without waiting further.
	 */
	private static void waitForTaskSystemSettingLoadThreads(CountDownLatch latch) {
		try {
			log.info("Waiting for all TaskSystemSettingLoad threads to finish..."); //$NON-NLS-1$
			latch.await();
			log.info("All TaskSystemSettingLoad threads finished"); //$NON-NLS-1$
		} catch (InterruptedException e) {
			log.error("", e); //$NON-NLS-1$
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Thread budget is the smaller of 8 and the processor count, e.g. 4 on a 4-core machine and 8
	 * on a 16-core one.
	 */
	private static int getNumberOfThreads() {
		return Math.min(MAX_NUMBER_OF_THREADS, Runtime.getRuntime().availableProcessors());
    }

	private void startUpdateDatabaseLoggingInfoTimer() {
		AbsThreadFactory updateDbLoggingInfoThreadFactory = new AbsThreadFactory("TaskUpdateDatabaseLoggingInfo", //$NON-NLS-1$ 
				true);
		updateDbLoggingInfoExecutor = Executors.newSingleThreadScheduledExecutor(updateDbLoggingInfoThreadFactory);
		Runnable updateDbLoggingInfoRunnable = new TaskUpdateDatabaseLoggingInfo();
		// First run after 5 minutes, then every 5 minutes.
		updateDbLoggingInfoExecutor.scheduleAtFixedRate(updateDbLoggingInfoRunnable, 5, 5, TimeUnit.MINUTES); // NOSONAR
	}

	/**
	 * Shuts the executors down one after another, each with a 10,000 ms budget, so the worst-case
	 * stop time is the sum of those waits; the load balancer's scheduled processes are stopped
	 * whether or not this server started them.
	 */
	public void stopTimers() {
		log.info("Stopping server timers..."); // $NON-NLS-1$

		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updateServerCacheExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(cleanUpReportParamExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updateDbLoggingInfoExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updateServerShutDownTimeExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(imageConversionExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(systemSettingsExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(refreshTokenCleanerExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updatePlantInLicenseInfoExecutor,
				TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(clockSyncCheckExecutor,
				TimeUnit.SECONDS.toMillis(10));

		serverLoadBalancer.stopScheduledProcesses();

		log.info("Stopping server timers completed."); // $NON-NLS-1$
	}

	/**
	 * Schedules the license plant update every 5 minutes after a 5-minute initial delay; the task
	 * receives a callback that shuts down its own executor.
	 */
	public void startUpdateNewPlantInLicenseInfoTimer() {
		AbsThreadFactory updatePlantInLicenseInfoThreadFactory =
				new AbsThreadFactory("TaskUpdateNewPlantInLicenseInfo", //$NON-NLS-1$
				        true);
		updatePlantInLicenseInfoExecutor = Executors.newSingleThreadScheduledExecutor(updatePlantInLicenseInfoThreadFactory);
		TaskUpdateNewPlantInLicenseInfo updateNewPlantRunnable = new TaskUpdateNewPlantInLicenseInfo(this::shutdownPlantInLicenseInfoExecutor);
		ScheduledFuture<?> scheduledFuture = updatePlantInLicenseInfoExecutor.scheduleAtFixedRate(updateNewPlantRunnable,
				5, 5, TimeUnit.MINUTES); //NOSONAR
		// The future is attached right after scheduling, and the 5-minute initial delay means the
		// task's first run comes after this call.
		updateNewPlantRunnable.attachFuture(scheduledFuture);
	}

	/**
	 * Uses a fixed delay, so the clock check runs immediately and then 24 hours after each run
	 * finishes, never overlapping itself.
	 */
	public void startCheckClockDriftTimer() {
		AbsThreadFactory clockSyncCheckThreadFactory = new AbsThreadFactory("ClockSyncCheckTask", //$NON-NLS-1$
				true);
		clockSyncCheckExecutor = Executors.newSingleThreadScheduledExecutor(clockSyncCheckThreadFactory);
		Runnable clockSyncCheckRunnable = new ClockSyncCheckTask();
		clockSyncCheckExecutor.scheduleWithFixedDelay(clockSyncCheckRunnable, //NOSONAR
				0, 24, TimeUnit.HOURS);
	}

	/**
	 * Daily cleanup of stored report parameters.
	 */
	private class TaskCleanUpReportParam implements Runnable {
		@Override
		public void run() {

			try {
				log.info("TaskCleanUpReportParam started"); // $NON-NLS-1$
				// Runs the cleanup through the server session manager, which supplies the session
				// for this call.
				serverSessionMgr.runInServerSession(mgr -> mgr.cleanUpReportParam());
				log.info("TaskCleanUpReportParam completed"); // $NON-NLS-1$
			} catch (Exception ex) {
				// if there is an exception no need to throw it
				// because if it throws exception it will fail to reschedule the task.
				// log exception and continue to run...
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			}
		}
	}

	/**
	 * Reads the server shutdown time and stops the load balancer service once a
	 * shutdown time is set.
	 */
	private class TaskUpdateServerShutDownTime implements Runnable {

		@Override
		public void run() {

			try {
				log.debug("TaskUpdateServerShutDownTime started"); // $NON-NLS-1$
				// Stores the shutdown time read for this server's registered ID on the app server
				// before checking it.
				appServer.setServerShutDownTime(serverSessionMgr.callInServerSession(
						mgr -> mgr.getServerShutDownTime(appServerConfig.getApplicationServer().getID())));
				// Stops the load balancer service once a shutdown time is set; clearing the
				// reference afterwards makes later runs skip this branch.
				if ((appServer.getServerShutDownTimeObject() != null) && (serverLoadBalancer.getLoadBalancer() != null)) {
					serverLoadBalancer.getLoadBalancer().stopService();
					serverLoadBalancer.setLoadBalancer(null);
				}
				log.debug("TaskUpdateServerShutDownTime completed"); // $NON-NLS-1$
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, ""); // $NON-NLS-1$
			}
		}
	}

	/**
	 * Periodic server maintenance: server timestamp, sessions, load balancer,
	 * cached tables and license check.
	 */
	private class TaskUpdateServerCache implements Runnable {

		@Override
		public void run() {

			try {
				log.debug("TaskUpdateServerCache started"); // $NON-NLS-1$
				// Opens the top-level session for the whole run; the helper methods open nested
				// sessions inside it, and the finally block closes it even after a failure.
				ServerSessionMgr.startSession(serverSessionMgr.getServerSession());
				// Steps run in this order; an exception in any step after updateServerTimestamp
				// skips the remaining steps until the next 5-minute run.
				updateServerTimestamp();
				serverMgr.updateUI();
				updateServerProcess();
				refreshServerCacheFromDatabase();
				serverMgr.checkLicense();

				log.debug("TaskUpdateServerCache completed"); // $NON-NLS-1$

			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ""); // $NON-NLS-1$
			} finally {
				ServerSessionMgr.endSession();
			}

		}

		/**
		 * Writes this server's timestamp only when a registered server with a positive ID exists;
		 * every exception is logged here, so despite its throws clause it does not abort the run.
		 */
		private void updateServerTimestamp() throws ServerArchipelException {
			try {

				if ((appServerConfig.getApplicationServer() == null)
						|| (appServerConfig.getApplicationServer().getID() <= 0)) {
					return;
				}

				// The stopped-state check runs before the timestamp write.
				appServer.checkAppServerStopped();

				try {
					ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
					applicationAccessMgr.updateServerTimestamp2(appServerConfig.getApplicationServer().getID());
				} finally {
					ServerSessionMgr.endNestedSession();
				}

			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Exception in Server Maintenance Task That Update Server Timestamp "); // $NON-NLS-1$
			}
		}

		/**
		 * Cleans up sessions and refreshes this server's registration before the load balancer is
		 * refreshed, so the balancer works with the reloaded server info.
		 */
		private void updateServerProcess() {
			serverSessionMgr.cleanUpSessions();
			refreshApplicationServerInfo();
			serverLoadBalancer.refreshLoadBalancerService();
			serverLoadBalancer.updateServerScheduledProcessesList();
		}

	}

	/**
	 * Reloads the database logging settings of the server.
	 */
	private class TaskUpdateDatabaseLoggingInfo implements Runnable {
		@Override
		public void run() {
			try {
				log.debug("TaskUpdateDatabaseLoggingInfo started"); // $NON-NLS-1$

				// Opens the session needed to read the logging settings; it is closed in finally
				// even when the update fails.
				ServerSessionMgr.startSession(serverSessionMgr.getServerSession());
				appServerConfig.updateDBLoggingSettings();

				log.debug("TaskUpdateDatabaseLoggingInfo completed"); // $NON-NLS-1$
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			} finally {
				ServerSessionMgr.endSession();
			}
		}
	}

	/**
	 * Periodically triggers image compression through the server session manager, logging any
	 * failure together with its message.
	 */
	private class TaskImageConversion implements Runnable {

		@Override
		public void run() {

			try {
				log.debug("TaskImageConversion started"); // $NON-NLS-1$
				serverSessionMgr.runInServerSession(mgr -> mgr.compressImages());
				log.debug("TaskImageConversion completed"); // $NON-NLS-1$
			} catch (Exception ex) {
				// if there is an exception no need to throw it
				// because if it throws exception it will fail to reschedule the task.
				// log exception and continue to run...
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"An exception occurred while converting images: " + ex.getMessage()); // $NON-NLS-1$
			}
		}

    }

	/**
	 * Passed to the license plant task as its stop callback; shutdown lets a running execution
	 * finish, and by default no further periodic runs of a scheduled executor start after
	 * shutdown.
	 */
	private void shutdownPlantInLicenseInfoExecutor() {
		updatePlantInLicenseInfoExecutor.shutdown();
	}
}
