/*
 * Keeps each plant's system settings in memory and answers typed setting lookups and
 * module-availability checks. A concurrent map from plant to a per-plant map of setting name to
 * SystemSettingMin is injected through setSystemSettingsHT. Until it is set, lookups log and
 * return null. The typed getters all go through getSettingValue and then getSystemSetting, cast
 * the stored object, and fall back to a default when the setting is missing or of another type.
 * updateSystemSettingsList and buildDebugSystemSettingsList rewrite the map while holding
 * flagSynchronizedSystemSettingsHT. Module checks pass through to ServerMgr, and getSSNextVal
 * advances a stored counter through PDSystemSetting.
 */
package obvatia.server;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingDebugProcessing;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSResourceBundle;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SystemSettingsAndModulesMgr implements ISystemSettingsAndModulesMgr, IABSServerConfigurationManager {
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Maps each plant to its own map from setting name to SystemSettingMin. It stays null until
	 * setSystemSettingsHT runs, and buildDebugSystemSettingsList replaces the whole reference.
	 */
	private ConcurrentMap<Plant,Map<String,SystemSettingMin>> systemSettingsHT;
	
	/**
	 * Monitor for compound read-modify-write steps on systemSettingsHT. The plain lookups in
	 * getSystemSetting do not take it.
	 */
	private final Object flagSynchronizedSystemSettingsHT = new Object();

	private PDSystemSetting pdSystemSetting;
	private final ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	private ServerSessionMgr serverSessionMgr;
	private AppServer appServer;
	private DatabaseSettingsCache databaseSettingsCache;
    private ServerMgr serverMgr;

	public Map<String,Map<String,String>> retrieveModuleLists() {
		return serverMgr.cacheModuleLists();
	}
	
	@Override
	public Map<String, SystemSettingMin> getSystemSettingsList(Plant plant) throws ServerArchipelException{
		// The plant's inner map is handed back as is. updateSystemSettingsList mutates and re-puts
		// that same object, so a caller holding it sees later updates for that plant.
		if(systemSettingsHT.containsKey(plant)) {
			return systemSettingsHT.get(plant);
		}else {
			throw new ServerArchipelException("System setting list for plant "+ plant.getCode()
					+ " not loaded !", "");
		}
	}
	
	@Override
	public Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		appServer.checkAppServerStopped();
		SystemSettingMin ssMin = getSystemSetting(plant, settingName); 
		if (ssMin != null)
			return ssMin.getValue();
		return null;
	}
	
	@Override
	public boolean isSettingUsedAsDefault(long plantID, String settingName) throws ServerArchipelException {
		appServer.checkAppServerStopped();
		// A Plant is built from the ID alone and used as the map key for the lookup.
		Plant plant = new Plant(plantID);
		SystemSettingMin ss = getSystemSetting(plant, settingName);
		if (ss != null)
			return ss.isUsedAsDefault();
		return false;
	}
	
	@Override
	public int isExpiredModule(String plantCode, ABSModules module) throws ServerArchipelException {
		int result = serverMgr.checkForModuleAvailability(plantCode, module);
		// Zero and positive codes from ServerMgr pass through unchanged, and any negative code
		// collapses to -1. For example, -3 becomes -1 and 1 stays 1.
		if (result >= 0) {
			return result;
		} else {
			return -1;
		}
	}


	@Override
	public Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant) throws ServerArchipelException {
		// The work runs inside a server session opened by callInServerSession, which calls the
		// same-named method on the object it supplies.
		return serverSessionMgr.callInServerSession((obj) -> obj.getSystemSettingListForPlantWithoutSession(plant));
	}

	/**
	 * Each failed check logs a message and returns null: invalid plant, map not built, plant
	 * absent, plant's map missing, setting absent. Any exception is passed to
	 * ExceptionHandlerServer.handle, and null is returned after that.
	 */
	private SystemSettingMin getSystemSetting(Plant plant, String settingName) throws ServerArchipelException {
		try {
			// A null plant or an ID of 0 or below is logged at warn level, while the later misses
			// are logged at debug level.
			if (plant == null || plant.getID() <= 0) {
				String 	sMsg = res.getString("msgErrorNoAvailablePlant");
				ExceptionHandlerServer.addToLog(sMsg);
				// The Exception is built only to be logged, not thrown, so the log entry carries
				// the call stack of the failed lookup.
				logger.warn("", new Exception( MessageFormat.format(res.getString("msgErrorNoAvailablePlantForSS"), settingName)));
				return null;
			}

			if (systemSettingsHT == null) {
					String 	sMsg = res.getString("msgSystem_settings_list");
					ExceptionHandlerServer.addToLog(sMsg);
					logger.debug("", new Exception( MessageFormat.format(res.getString("msgErrorSystemSettingHashMapNotBuilt"), settingName, plant.getCode())));
					return null;
			}

			if (!systemSettingsHT.containsKey(plant)) {
				String 	sMsg = res.getString("msgSystemSeting1") + " " + plant.getCode();
				ExceptionHandlerServer.addToLog(sMsg);
				logger.debug("", new Exception( MessageFormat.format(res.getString("msgErrorPlantNotFoundInSystemSettingMap"), settingName, plant.getCode())));
				return null;
			}

			Map<String,SystemSettingMin> systemSettingsPerPlantHT = systemSettingsHT.get(plant);
			// containsKey and get are separate calls, so the plant can vanish in between. This can
			// happen while updateSystemSettingsList briefly removes and re-puts it, and this null
			// check covers that case.
			if (systemSettingsPerPlantHT == null) {
				String 	sMsg = MessageFormat.format(res.getString("msgErrorNoSystemSettingsAvailableForPlant"), plant.getCode());
				ExceptionHandlerServer.addToLog(sMsg);
				logger.debug("", new Exception(sMsg));
				return null;
			}

			if (!systemSettingsPerPlantHT.containsKey(settingName)) {
				String 	sMsg = res.getString("msgSystem_setting") + " " + settingName + " " 
						 + res.getString("msgfor_plant") + " " + plant.getCode() + " " 
						 + res.getString("msgdoesnotexist");
				ExceptionHandlerServer.addToLog(sMsg);
				logger.debug("", new Exception(sMsg));
				return null;
			}

			return systemSettingsPerPlantHT.get(settingName);

		} catch (Exception e) { 			
			ExceptionHandlerServer.handle(e, res.getString("msgError_getting_system1") + " " 
										+ settingName + " " + res.getString("msgfor_plant") + " " 
										+ (plant != null ? plant.getCode() : ""));
		}
		return null;	
	}
	
	@Override
	public void updateSystemSettingsList(SystemSetting ss){
		appServer.checkAppServerStopped();
		synchronized (flagSynchronizedSystemSettingsHT) {			
			// If the plant has no entry yet, this empty map becomes its first settings map.
			Map<String,SystemSettingMin> systemSettingsHTPerPlant = new HashMap<>();
			
			if (systemSettingsHT.containsKey(ss.getPlant())) {
				systemSettingsHTPerPlant = systemSettingsHT.get(ss.getPlant());
				systemSettingsHT.remove(ss.getPlant());
			}
			
			if (systemSettingsHTPerPlant.containsKey(ss.getName())) {
				systemSettingsHTPerPlant.remove(ss.getName());	
			}
					
			// A fresh SystemSettingMin is built from the error log and ss. The old entry of the
			// same name, if any, is replaced rather than edited.
			SystemSettingMin ssMin = new SystemSettingMin(ExceptionHandlerBase.getErrorLog(), ss);
			systemSettingsHTPerPlant.put(ss.getName(), ssMin);
			
			// The plant is re-added with the same inner map object, now holding the new entry.
			systemSettingsHT.put(ss.getPlant(), systemSettingsHTPerPlant);
		}
	}
	
	@Override
	public boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException {
		// Holding the lock makes this overload wait for a running updateSystemSettingsList. A
		// missing setting or any exception gives false.
		synchronized (flagSynchronizedSystemSettingsHT) {
			try {
				SystemSettingMin ssMin = getSystemSetting(plant, settingName);
				return ssMin != null && ssMin.isUsedAsDefault();
	
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, res.getString("msgError_getting_system") + " "+settingName+" "
						+res.getString("msgfor_plant") + (plant != null ? plant.getCode() : ""));
				return false;
			}
		}
	}
	
	@Override
	public void buildDebugSystemSettingsList() throws ServerArchipelException {

		logger.debug("buildDebugSystemSettingsList started");

		// Nothing is imported unless ServerConfig enables importing system settings for debug.
		if (isImportedSSForDebug()) {									//Debug System setting values Updating starts from here . . .
			try {
				File directoryForScans = new File(serverMgr.getPathForDebugSystemSettings());				
				File[] listOfScanFiles  = directoryForScans.listFiles();				
				String fileToImportFrom = "";				
				
				// An empty name means no matching file, and the import is skipped.
				fileToImportFrom = determineFileToImportFrom(listOfScanFiles, fileToImportFrom);
				
				if (!"".equals(fileToImportFrom)) {
					Map<String,SystemSettingMin> debugSystemSettingHT = Main.getBean(SystemSettingDebugProcessing.class).importSystemSettingsPerPlantForDebug(fileToImportFrom);
						
						// every loaded plant gets the imported debug settings in place of its own
						if (systemSettingsHT != null) {
							synchronized (flagSynchronizedSystemSettingsHT) {
								// The replacement map is built apart and then assigned in one step
								// instead of editing the live map entry by entry. Plants not
								// already loaded receive nothing.
								ConcurrentMap<Plant,Map<String,SystemSettingMin>> tempSysSettingHT = new ConcurrentHashMap<Plant, Map<String,SystemSettingMin>>();
								for( Map.Entry<Plant, Map<String, SystemSettingMin>> entryHT : systemSettingsHT.entrySet() ) {
									// Each plant gets its own HashMap copy, so a later update for
									// one plant does not alter another. The SystemSettingMin
									// objects themselves are shared between plants.
									HashMap<String, SystemSettingMin> tempHT = new HashMap<>();
									for( Map.Entry<String, SystemSettingMin> entry : debugSystemSettingHT.entrySet() ) {
									    tempHT.put(entry.getKey(), entry.getValue());
									}
									tempSysSettingHT.put(entryHT.getKey(), tempHT);
								}
								systemSettingsHT = tempSysSettingHT;
							}
						}						
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		logger.debug("buildDebugSystemSettingsList completed");
	}

	/**
	 * Picks the first regular file, in listFiles order, whose name starts with DebugSystemSettings
	 * and ends with .csv. For example, notes.txt, then DebugSystemSettings_A.csv gives
	 * DebugSystemSettings_A.csv. Only the bare name is returned, and the given default comes back
	 * if the directory listing is null, empty or has no match.
	 */
	private String determineFileToImportFrom(File[] listOfScanFiles, String fileToImportFrom) {
		if (listOfScanFiles != null && listOfScanFiles.length!=0) {
			for (File scanFile : listOfScanFiles) {				    	
				if (scanFile.isFile()) {
					String scanFileName  = scanFile.getName();
					
					if (scanFileName.startsWith("DebugSystemSettings") && scanFileName.endsWith(".csv")) {
						fileToImportFrom = scanFileName;
						break;
					}
				}
			}	
		}
		return fileToImportFrom;
	}

	@Override
	public List<String> exportSystemSettings(String fileName) throws ServerArchipelException {
		// The complete live map for all plants is passed to the export inside a server session.
		return serverSessionMgr.callInServerSession((obj) -> obj.exportSystemSettings(systemSettingsHT, fileName));
	}
		
	@Override
	public boolean isImportedSSForDebug() {
		return ServerConfig.isImportSystemSettingsForDebug();
	}

	@Override
	public boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		try {
			// A missing setting gives false. A stored value that is not a Boolean throws
			// ClassCastException, which is handled with an "is not boolean" message, and then
			// false is returned.
			Object obj = getSettingValue(plant, settingName);
			Boolean bObj;

			if (obj == null)
				return false;
			else {
				bObj = (Boolean)obj;
				return bObj.booleanValue();
			}
		} catch (Exception ex) { 
			ExceptionHandlerServer.handle(ex, settingName + " is not boolean"); 
		}
		return false;	
	}
	
	@Override
	public char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		try {
			// A missing setting gives a space. A non-Character value is handled as "is not char"
			// and also gives a space.
			Object obj = getSettingValue(plant, settingName);
			Character cObj;

			if (obj == null)
				return ' ';
			else {
				cObj = (Character)obj;
				return cObj.charValue();
			}
		} catch (Exception ex) { 
			ExceptionHandlerServer.handle(ex, settingName + " is not char"); 
		}
		return ' ';	
	}

	@Override
	public int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		try {
			// A missing setting gives 0. A value of another type, such as a Float, is handled as
			// "is not integer" and also gives 0.
			Object obj = getSettingValue(plant, settingName);
			Integer iObj;

			if (obj == null)
				return 0;
			else {
				iObj = (Integer)obj;
				return iObj.intValue();
			}
		} catch (Exception ex) { 
			ExceptionHandlerServer.handle(ex, settingName + " is not integer"); 
		}
		return 0;		
	}

	@Override
	public String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		// There is no cast and no try here. Any stored type is rendered by String.valueOf, so
		// Integer 5 becomes "5", and exceptions from getSettingValue reach the caller.
		String sValue;
		Object obj = getSettingValue(plant, settingName);

		if (obj == null)
			sValue = "";
		else {
			sValue = String.valueOf(obj);
		}
		return sValue;
	}

	@Override
	public Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		try {
			Object obj = getSettingValue(plant, settingName);
			Float fObj;

			// Both a missing setting and a non-Float value end at 0F, which is autoboxed into the
			// Float return.
			if (obj != null) {
				fObj = (Float)obj;
				return fObj.floatValue();
			}
		} catch (Exception ex) { 
			ExceptionHandlerServer.handle(ex, settingName + " is not float"); 
		}
		return 0F;
	}

	@Override
	public boolean isSettlementActive(Session session) throws ServerArchipelException {
		try {
			// A missing business unit or plant throws here and is only logged, so settlement
			// counts as inactive.
			return getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "System setting SETTLEMENTACTIVE not found! ");
		}
		return false;
	}

	@Override
	public boolean isTaxDefinitionUS(Session session) {
		// A missing business unit or plant is caught up front. The result is true only when
		// TAXDEFINITION reads exactly "US".
		if (session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null)
			return false;
		try {
			return "US".equals(getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TAXDEFINITION"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "System setting TAXDEFINITION not found! ");
		}
		return false;
	}

	@Override
	public boolean getBooleanSettingValue(String settingName) throws ServerArchipelException {
		// These overloads use the plant of the current session's business unit. Unlike hasModule,
		// they do not check for a missing session or business unit.
		return getBooleanSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	@Override
	public int getIntSettingValue(String settingName) throws ServerArchipelException {
		return getIntSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	@Override
	public String getStringSettingValue(String settingName) throws ServerArchipelException {
		return getStringSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	@Override
	public Float getFloatSettingValue(String settingName) throws ServerArchipelException {
		return getFloatSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	@Override
	public char getCharSettingValue(String settingName) throws ServerArchipelException {
		return getCharSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	@Override
	public String getModuleValue(ABSModules module) {
		try {
			BusinessUnit businessUnit = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit();
			// With no business unit there is no plant code, so the module value is empty.
			if (businessUnit == null)
				return "";
			return serverMgr.getModuleValue(businessUnit.getPlant().getCode(), module);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return "";
		}
	}

	@Override
	public String getModuleValueForPlant(String plantCode, ABSModules module) {
		try {
			return serverMgr.getModuleValue(plantCode, module);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return "";
		}
	}

	@Override
	public boolean hasOneOfModules(ABSModules... modules) {
		try {
			String plantCode = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getCode();
			// 0: available, 1: expired
			switch (serverMgr.checkOneOfTheModulesAvailability(plantCode, modules)) {
				case 0:
					return true;
				case 1:
					ExceptionHandlerServer.addToLogOnly("Modules " + Arrays.toString(modules) + " for plant " + plantCode + " is expired!");
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return false;
	}

	@Override
	public boolean hasModuleForPlant(String plantCode, ABSModules module) {
		try {
			// 0: available, 1: expired
			switch (serverMgr.checkForModuleAvailability(plantCode, module)) {
			case 0:
				return true;
			case 1:
				ExceptionHandlerServer.addToLogOnly("Module "+module+" for plant "+plantCode+" is expired!");
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return false;
	}

	@Override
	public boolean hasModule(ABSModules module) {
		try {
			// without a session (a login) there is no business unit either
			Session session = ServerSessionMgr.getCurrentSession();
			BusinessUnit businessUnit = session == null ? null : session.getCurrentBusinessUnit();
			if (businessUnit == null)
				return false;

			Plant plant = businessUnit.getPlant();
            return hasModuleForPlant(plant.getCode(), module);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return false;
	}

	@Override
	public long getSSNextVal(Plant plant, String settingName, Locale locale) throws ServerArchipelException {
		// Holding the appServer monitor from load to store keeps two callers through this object
		// from getting the same number.
		synchronized (appServer) {
			try {
				SystemSetting ss = new SystemSetting();
				ss.setPlant(plant);
				ss.setName(settingName);
				pdSystemSetting.loadInfo(ss);
				// The stored value is parsed as a long and raised by one, then stored if it is
				// within the maximum. For example, a value of "41" with a maximum of 50 stores and
				// returns 42, while "50" gives 51, which is over the limit and raises the
				// localized max-value error.
				long val = Long.parseLong(ss.getValue());
				val++;
				if (val <= ss.getMaxValue()) {
					ss.setValue(""+val);
					pdSystemSetting.store(ss);
					return val;
				} else {
					ABSResourceBundle resServerMessages = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
					throw new ServerArchipelException(settingName +": "+resServerMessages.getString("msgMaxValueReached"), settingName +": "+resServerMessages.getString("msgMaxValueReached"));
				}
			} catch (NoDataFoundException ndfe) {
				ABSResourceBundle res1 = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
				// A missing setting is rethrown as NoDataFoundException with a message in the
				// caller's locale and the original as cause.
				throw new NoDataFoundException(settingName+" "+res1.getString("msgNotFound"), settingName+" "+res1.getString("msgNotFound"), ndfe);
			} catch (Exception ex) {
				// Other exceptions go to ExceptionHandlerServer.handle, and -1 is returned when
				// control leaves it. These include parse failures and the max-value error unless
				// its type matches the catch above.
				ExceptionHandlerServer.handle(ex, "SSNextVAL "+settingName);
			}
		}
		return -1;
	}

	public void setSystemSettingsHT(ConcurrentMap<Plant,
			Map<String,SystemSettingMin>> systemSettingsHT) {
		// Replaces the whole map reference without taking the lock.
		this.systemSettingsHT = systemSettingsHT;
	}

	@Override
	public boolean checkForInternalProcessingBU(String currentPlant) {
		// True only when the database setting for a unique garment ID is on and INTERNALCALC has
		// availability code 0 for the plant.
		return databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() &&
				hasModuleForPlant(currentPlant, ABSModules.INTERNALCALC);
	}

	@Override
	public SystemSettingMin getSystemSetting(String settingName) throws ServerArchipelException {
		// The current session's business unit supplies the plant, with no null checks on the way.
		return getSystemSetting(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}
}
