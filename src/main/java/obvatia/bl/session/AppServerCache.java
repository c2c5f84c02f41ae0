package obvatia.bl.session;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.RepairType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Setter;
import org.springframework.stereotype.Component;

@Component
public class AppServerCache implements IAppServerCache, IABSServerConfigurationManager {

    /**
     * ServerSessionMgr
     */
    private ServerSessionMgr serverSessionMgr;

    /**
     * Application Access manager
     */
    private ApplicationAccessMgr applicationAccessMgr;

    /**
     *  System users information in the database
     */
    private ConcurrentMap<Long, SysUserProfile> sysUsersInfo;

    /** List with workstations used for caching. */
    private ConcurrentMap<Long, Workstation> workstations = new ConcurrentHashMap<>();

    /** List with status code - Status ID */
    private ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT;

    /** List with Stay number - Stay ID	*/
    private ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT;

    /** List with Modification Groups	 */
    @Setter
    private Map<Long, ModificationGroup> modificationGroupsHT;

    /**
     *  List with Repair types for caching
     */
    private Map<Long, RepairType> repairTypeMap;

    /**
     *  List with Flags for caching
     */
    private Map<Long, Flag> flagMap;

    /**
     *  List with automatic red flags for caching
     */
    private List<AutomaticFlag> automaticFlags = new ArrayList<>();

    /** List with languages for caching. */
    private ConcurrentMap<Long, Language> languages;

    /** Synchronizer for automatic flags */
    private final Object flagSynchronizedAutomaticFlags = new Object();

    /** List with plants for caching. */
    private ConcurrentMap<Long, Plant> plants;

    /** List with business units for caching. */
    private ConcurrentMap<Long, BusinessUnit> businessUnits;

    /** Database setting cache */
    private DatabaseSettingsCache databaseSettingsCache;

    /** App server instance */
    private AppServer appServer;

    /**
     * Returns the list of all users from DB (in a Map with id as key).
     * @return the list of all system users from DB
     */
    @Override
    public ConcurrentMap<Long, SysUserProfile> getAllSysUsersInfo() {
        appServer.checkAppServerStopped();
        return sysUsersInfo;
    }

    /**
     * Get the ID of a Status, knowing the type and code
     *
     * @param statusType the type of status
     * @param statusCode the code of status
     *
     * @return the ID of the returned status
     */
    public long getStatusID(String statusType, String statusCode, Locale locale)
            throws ServerArchipelException {
        appServer.checkAppServerStopped();
        try {
            // A status type that is not cached gives a null inner map, so the next line throws and
            // the catch turns it into the "not defined" message.
            ConcurrentMap<String, Long> innerHT = statusesHT.get(statusType);
            // A missing code gives a null Long, and unboxing it for the long return throws, which
            // also lands in the catch.
            return innerHT.get(statusCode);
        } catch(Exception e) {
            ABSResourceBundle resLocale = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            ExceptionHandlerServer.handle(e, resLocale.getString("msgStatus_type") + " "
                    + statusType + " " + resLocale.getString("_code") + " " + statusCode
                    + " " + resLocale.getString("msgnot_defined_"));
            // Reached only if ExceptionHandlerServer.handle returns instead of throwing; the
            // caller then gets -1.
            return -1;
        }
    }

    /**
     * Get the ID of the designated stay
     *
     * @param stayType Type of stay
     * @param stayNr Number of stay, which needs to be found
     * @param locale Locale
     *
     * @return the ID of the designated stay
     *
     * @throws ServerArchipelException  if the stay can't be found
     */
    public long getStayID(int stayType, int stayNr, Locale locale)
    throws ServerArchipelException
    {
        appServer.checkAppServerStopped();
        try {
            // A missing stay type or stay number fails the same way as in getStatusID: a null map
            // or null Long throws, and the catch reports it.
            ConcurrentMap<Integer, Long> innerHT = staysHT.get(stayType);
            return innerHT.get(stayNr);
        } catch(Exception e) {
            ABSResourceBundle resLocale = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            ExceptionHandlerServer.handle(e, resLocale.getString("msgStay_type") + " "
                    + stayType + " " + resLocale.getString("_code") + " " + stayNr
                    + " " + resLocale.getString("msgnot_defined_"));
            return -1;
        }
    }

    /**
     * Update system users information
     *
     * @param sysUserID user id
     * @param sysUserProfile system user profile
     */
    public void updateSysUsersInfo(long sysUserID, SysUserProfile sysUserProfile) {
        if(sysUserProfile == null) {
            sysUsersInfo.remove(sysUserID);
            return;
        }
        // replace only overwrites an existing key, so a profile for a user not yet cached is
        // dropped, not added; a null profile removes the user.
        sysUsersInfo.replace(sysUserID, sysUserProfile);
    }

    /**
     * Gets the automatic flag specific for the given automaticFlagType
     *
     * @param automaticFlagType The type of the automatic Flag
     *
     * @return The automatic flag of given type, for PLANT_ID equal to NULL
     */
    private AutomaticFlag getAutomaticFlagFromCache(int automaticFlagType) {
        String event = AutomaticFlag.getEvent(automaticFlagType);
        Optional<AutomaticFlag> optAutoFlagForPlantNull = findAutomaticFlagInList(event);
        return optAutoFlagForPlantNull.isPresent() ? optAutoFlagForPlantNull.get() : null;
    }

	/**
	 * Find automatic flag in collection based on pre-defined filter
	 *
	 * @param event Automatic flag event to be filtered
	 *
	 * @return Optional instance of AutomaticFlag
	 */
	private Optional<AutomaticFlag> findAutomaticFlagInList(String event) {
		// Runs under the caller's lock, so the list is not replaced by updateAutoFlag while it is
		// streamed.
		return automaticFlags.parallelStream()
                .filter(autoFlag -> autoFlag.getEvent().equals(event))
                .findAny();
	}

	/**
    * Get the flag, specific for the given automaticFlagType.
    * Synchronized because we don't want to scan something while we update a flag
    * and vice versa
    *
    * @param autoFlagType The type of the automatic red flag
    *
    * @return the flag for the given automatic red flag; can be null
    */
    public Flag getAutoFlag(int autoFlagType)
    {
      appServer.checkAppServerStopped();
      synchronized(flagSynchronizedAutomaticFlags)
      {
        // The list is assigned by setAutomaticFlags without taking this lock, so a null list means
        // no flags and the method returns null.
        if (automaticFlags == null)
        {
          return null;
        }
        // Only event types 1 to 51 are accepted; a value outside that range fails before the list
        // is searched, so callers get an exception rather than null.
        if (autoFlagType < 1 || autoFlagType > 51)
          throw new IllegalArgumentException("Auto flag of type " + autoFlagType
                         + " unknown !");
        // Only the flag whose event matches the type is returned; with a parallel stream and
        // findAny, if several entries share an event any one of them may come back.
        AutomaticFlag cachedFlag = getAutomaticFlagFromCache(autoFlagType);
        return cachedFlag != null ? cachedFlag.getFlag() : null;
      }
    }

   /**
    * Update an automatic red flag, identified by its ID
    *
    * @param automaticFlag The automatic red flag to update
    */
    public void updateAutoFlag(AutomaticFlag automaticFlag)
    {
      synchronized (flagSynchronizedAutomaticFlags)
      {
        if (automaticFlags == null)
        {
          return;
        }
        // IDs below 1 are always rejected; IDs above 51 are accepted only if an equal flag is
        // already in the list.
        if (automaticFlag.getID() < 1 ||
            (automaticFlag.getID() > 51 && !automaticFlags.contains(automaticFlag)))
        {
          throw new IllegalArgumentException("Auto flag of type " + automaticFlag.getID()
                                             + " unknown !");
        }
        // If the flag is not in the list, indexOf gives -1 and set throws
        // IndexOutOfBoundsException, so only existing entries can be replaced.
        automaticFlags.set(automaticFlags.indexOf(automaticFlag), automaticFlag);
      }
    }

	/**
	 * Get the modification group identified by its id.
	 *
	 * @return the modification group; can be null
	 * @throws ServerArchipelException if the lookup fails
	 */
	public ModificationGroup getModificationGroup(long mgID) throws ServerArchipelException
	{
		appServer.checkAppServerStopped();
		try
		{
			return modificationGroupsHT.get(mgID);
		}
		catch(Exception e)
		{
			ABSResourceBundle resServerMessages = ABSResourceBundle.getBundle("ServerMessages_Res",
					databaseSettingsCache.getCustomerLocale());
			ExceptionHandlerServer.handle(e, resServerMessages.getString("msgModificationGroup") + " " + mgID
					+ " " + resServerMessages.getString("msgnot_defined_"));
			return null;
		}
	}

    /**
     * Get the Flag identified by its id
     *
     * @param flagID Flag's identifier
     *
     * @return the flag corresponding to the identifier; can be null
     */
    public Flag getFlag(long flagID) {
        return flagMap.get(flagID);
    }

    /**
     * Get the RepairType identified by its id
     *
     * @param repairTypeID RepairType's id
     *
     * @return the RepairType corresponding to the identifier; can be null
     */
    public RepairType getRepairType(long repairTypeID) {
        return repairTypeMap.get(repairTypeID);
    }

    /**
     * @param repairTypeMap the repairTypeMap to set
     */
    public void setRepairTypeMap(Map<Long, RepairType> repairTypeMap) {
        this.repairTypeMap = repairTypeMap;
    }

    /**
     * @param flagMap the flagMap to set
     */
    public void setFlagMap(Map<Long, Flag> flagMap) {
        this.flagMap = flagMap;
    }

    /**
     * Get the UserName from the ID of the user.
     *
     * @param sysUserID user's identifier
     *
     * @return the name of the user with the given id;
     * 		   null if the user doesn't exist.
     */
    public String getSysUserName(long sysUserID) {
        if (sysUsersInfo == null)
            return null;
        SysUserProfile sysUser = sysUsersInfo.get(sysUserID);
       return sysUser != null ? sysUser.getName() : null;
    }

	/**
	 * Set the list of users.
	 *
	 * @param sysUsersInfo - list of users
	 */
	public void setSysUsersInfo(ConcurrentMap<Long, SysUserProfile> sysUsersInfo) {
		this.sysUsersInfo = sysUsersInfo;
	}

	/**
	 * Set statuses Hashtable (status code - status ID)
	 *
	 * @param statusesHT
	 */
	public void setStatusesHT(ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT) {
		this.statusesHT = statusesHT;
	}

	/**
	 * Set stays Hashtable (stay number - stay ID)
	 *
	 * @param staysHT
	 */
	public void setStaysHT(ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT) {
		this.staysHT = staysHT;
	}

	/**
	 * Get statuses Hashtable (status code - status ID) for use
	 * in any persistent object
	 */
	public ConcurrentMap<String, ConcurrentMap<String, Long>> getStatusesHT() {
		appServer.checkAppServerStopped();
		return statusesHT;
	}

	/**
	 * Get stays Hashtable (stay number - stay ID) for use
	 * in any persistent object
	 */
	public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> getStaysHT() {
		appServer.checkAppServerStopped();
		return staysHT;
	}

	/**
	 * Set the list of cached automatic red flags
	 *
	 * @param automaticFlags
	 */
	public void setAutomaticFlags(List<AutomaticFlag> automaticFlags) {
        this.automaticFlags = automaticFlags;
    }

	/**
	 * @return the flagSynchronizedAutomaticFlags
	 */
	public Object getFlagSynchronizedAutomaticFlags() {
		return flagSynchronizedAutomaticFlags;
	}

	/** Dialog names ht */
	private Map<String, Long> dialogsIDByCode;

	/**
	 * Get the ID of a Dialog, knowing the Dialog name
	 *
	 * @param dialogName = dialog name
	 * @return the ID of the dialog, or -1 if not found
	 */
	public long getDialogIDByCode(String dialogName){
		if ((dialogName == null) || dialogName.isEmpty())
			return -1;

		// Dialog names are matched exactly; a name that is not found gives -1, just as a null or
		// empty name does.
		Long dialogID = dialogsIDByCode.get(dialogName);
		return (dialogID != null) ? dialogID.longValue() : -1;
	}

	/**
	 * @param dialogs the dialogs Map to set
	 */
	public void setDialogsIDByCode(Map<String, Long> dialogs) {
		this.dialogsIDByCode = dialogs;
	}

	/**
	 * @return the Map of Dialogs loaded at server startup
	 */
	public Map<String, Long> getDialogsIDByCode() {
		return dialogsIDByCode;
	}

    /**
     * Gets the language for ID.
     *
     * @param languageID
     *            ID
     * @return a language
     */
    public Language getLanguage(long languageID) {
        // Null until setLanguages has run; until then every lookup returns null.
        return languages == null ? null : languages.get(languageID);
    }

    /**
     * Sets the languages cache to be the one provided.
     *
     * @param languagesForRest
     */
    public void setLanguages(ConcurrentMap<Long, Language> languagesForRest) {
        this.languages = languagesForRest;
    }

    /**
     * Gets the workstation from the cache, loading it from the database if missing.
     *
     * @param workstationID
     *            - the workstation ID.
     * @return the workstation.
     */
    public Workstation getWorkstation(long workstationID) {
        Workstation workstation = workstations.get(workstationID);
        if (workstation != null) {
            return workstation;
        }
        try {
            // The database load needs a server session; endNestedSession in finally closes it on
            // both success and failure.
            ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
            List<Workstation> workstationList = applicationAccessMgr
                    .getWorkstationsForServerCache(List.of(workstationID));
            // Only the first result is used; an empty result leaves nothing cached, so the next
            // call queries the database again.
            workstation = !workstationList.isEmpty() ? workstationList.get(0) : null;
            if (workstation != null) {
                workstations.put(workstation.getID(), workstation);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            // On a load failure the error is only logged and null is returned; nothing is cached.
            return workstation;
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        return workstation;
    }

    /**
     * Cached workstations to avoid DB-SELECT each time.
     *
     * @param workstations
     *            ConcurrentMap
     */
    public void setWorkstations(ConcurrentMap<Long, Workstation> workstations) {
        this.workstations = workstations;
    }

    /**
     * Reloads all cached workstations from the database.
     */
    public void refreshWorkstationList() {
        try {
            // With nothing cached there is nothing to reload, so no query is made.
            if (workstations.isEmpty()) {
                return;
            }
            List<Long> workstationIDList = workstations.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
            List<Workstation> workstationList = applicationAccessMgr.getWorkstationsForServerCache(workstationIDList);
            // The whole map is replaced, so a workstation the database no longer returns is
            // dropped from the cache and will be loaded again on its next request.
            setWorkstations(workstationList.stream()
                    .collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity())));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Gets the plant for ID.
     *
     * @param plantID ID
     *
     * @return a plant
     */
    public Plant getPlant(long plantID) {
        return plants == null ? null : plants.get(plantID);
    }

    /**
     * Sets the plants cache map.
     *
     * @param plants - the map of plants
     */
    public void setPlants(ConcurrentMap<Long, Plant> plants) {
        this.plants = plants;
    }

    /**
     * Gets a cached BusinessUnit.
     *
     * @param businessUnitID ID
     *
     * @return a business unit.
     */
    public BusinessUnit getBusinessUnit(long businessUnitID) {
        return businessUnits == null ? null : businessUnits.get(businessUnitID);
    }

    /**
     * Checks if the business unit map cache is <b>null</b> or <b>empty</b>.
     *
     * @return - <b>true</b> if it is <b>null</b> or <b>empty</b>,
     * 			 <b>false</b> otherwise
     */
    public boolean isBusinessUnitMapNullOrEmpty() {
        return businessUnits == null || businessUnits.isEmpty();
    }

    /**
     * Sets the business units cache map.
     *
     * @param businessUnits
     *            - the map of business units
     */
    public void setBusinessUnits(ConcurrentMap<Long, BusinessUnit> businessUnits) {
        this.businessUnits = businessUnits;
    }

    /**
     * Retrieves the set of Plants identifiers from the Business Unit map.
     * @return
     * 		   <li>the set of Plants identifiers found in the cached Business Units
     * 		   list;
     * 		   <li>otherwise an empty set of Long values.
     */
    public Set<Long> getPlantIDsFromBuMap() {
    	if(isBusinessUnitMapNullOrEmpty())
    		return new HashSet<>();

    	// A HashSet removes duplicates, so business units that share a plant give one ID, e.g.
    	// three units on two plants give two IDs.
    	return new HashSet<>(businessUnits
    			.entrySet()
    			.stream()
    			.map(e -> e.getValue())
    			.map(e -> e.getPlant().getID())
    			.collect(Collectors.toList())
    			);
    }

    /**
     * Retrieves Plants from BUnit map and stores them into
     * the cache. Further requests for a Plant will be answered
     * from cache.
     *
     * @throws ServerArchipelException - if the retrieving of the plants fails
     */
    public void setPlantsFromBusinessUnitMap() throws ServerArchipelException {
    	Set<Long> plantIDs = getPlantIDsFromBuMap();
    	// When there are no business units, no plant load is made and the current plant cache is
    	// kept.
    	if(plantIDs.isEmpty())
    		return;
    	setPlants(applicationAccessMgr
    			.loadPlants(new ArrayList<>(plantIDs))
    			);
    }

    /**
     * Gets the Plant for specific BusinessUnit
     *
     * @param businessUnitID businessUnit ID
     *
     * @return Plant associated with BusinessUnit
     */
    public Plant getPlantForBusinessUnit(long businessUnitID) {
    	BusinessUnit businessUnit = getBusinessUnit(businessUnitID);
    	if(businessUnit == null)
    		return null;

    	return businessUnit.getPlant();
    }
}
