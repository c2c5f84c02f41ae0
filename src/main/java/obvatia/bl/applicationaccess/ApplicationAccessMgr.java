package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MUAResetCredentialsService;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerScheduledActions;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PDSelectionCriteria;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.applicationaccess.PDATableList;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDAbsLogStackTrace;
import obvatia.dal.applicationaccess.PDAccessRightsList;
import obvatia.dal.applicationaccess.PDAccessRightsViolation;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDApplicationServerMessage;
import obvatia.dal.applicationaccess.PDBIUserAccess;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDCacheTimestamps;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDDwhSettings;
import obvatia.dal.applicationaccess.PDDwhSettingsPerTable;
import obvatia.dal.applicationaccess.PDDwhString;
import obvatia.dal.applicationaccess.PDGeneralUserInstructionPerCust;
import obvatia.dal.applicationaccess.PDGlobalModule;
import obvatia.dal.applicationaccess.PDGrid;
import obvatia.dal.applicationaccess.PDGridColumn;
import obvatia.dal.applicationaccess.PDGridView;
import obvatia.dal.applicationaccess.PDLabelPrintEngine;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDLastUsedGridView;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoAdjustment;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDPeakUsers;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDPrinter;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.applicationaccess.PDPurgePlantConfig;
import obvatia.dal.applicationaccess.PDPurgeTable;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.applicationaccess.PDReportServerCluster;
import obvatia.dal.applicationaccess.PDRestResourceUser;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.applicationaccess.PDSorTexxDeviceConfig;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.dal.applicationaccess.PDUserAccessRightsList;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDUserGroupPerUserDefinedRpt;
import obvatia.dal.applicationaccess.PDUserGroupPerWorkflow;
import obvatia.dal.applicationaccess.PDUserInstructionPerScreen;
import obvatia.dal.applicationaccess.PDUserInstructionType;
import obvatia.dal.applicationaccess.PDUserRole;
import obvatia.dal.applicationaccess.PDViewColumn;
import obvatia.dal.applicationaccess.PDViewFilter;
import obvatia.dal.applicationaccess.PDViewMiscFilter;
import obvatia.dal.applicationaccess.PDViewTableListDetails;
import obvatia.dal.applicationaccess.PDWebMenuDialog;
import obvatia.dal.applicationaccess.PDWebMenuDialogInvFrequency;
import obvatia.dal.applicationaccess.PDWebMenuGroup;
import obvatia.dal.applicationaccess.PDWebPortalEvent;
import obvatia.dal.applicationaccess.PDWebServiceProcess;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.applicationaccess.PDWorkflow;
import obvatia.dal.applicationaccess.PDWorkflowStep;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.applicationaccess.PDWorkstationPrinter;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDSoundConfiguration;
import obvatia.dal.garment.PDStay;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.ldap.PDLDAPSettings;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.peripheralagent.PDRemotePeripheralAgentUse;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.uhf.PDUhfReaderModel;
import obvatia.dal.uhf.PDUhfRegion;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.AppServerMgr;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.security.RefreshTokenService;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

	/**
	 * This is a message key, not display text. It is resolved elsewhere into the user's language.
	 */
	private static final String MSG_ERROR_OCCURED_WHILE_TRYING_TO_START_PROCESS = "msgError_occured_while_trying_to_start_process";
	/**
	 * A prefix. The trailing underscore separates it from whatever is appended after it.
	 */
	public static final String DATABASE_HEALTH_CHECK_REPORT = "DatabaseHealthCheckReport_";
	
    private static final Logger logger = LogManager.getLogger();

	private PDMenu pdMenu;
	private PDMenuItem pdMenuItem;
	private PDDialogs pdDialogs;
	private PDSysUserProfile pdSysUserProfile;
	private PDStatus pdStatus;
	private PDStay pdStay;
	private PDUserGroup pdUserGroup;
	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	private PDSorTexxDeviceConfig pdSorTexxDeviceConfig;
	private PDLabelPrintEngine pdEngine;
	private PDLabelPrinter pdLabelPrinter;
	private PDPrintQueue pdPrintQueue;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private PDWorkstationPrinter pdWorkstationPrinter;
	private PDProcess pdProcess;
	private PDPlantProcess pdPlantProcess;
	private PDApplicationServer pdApplicationServer;
	private PDReportParam pdReportParam;
	private PDPrinter pdPrinter;
	private PDUserGroupPerUserDefinedRpt pdUserGroupPerUserDefinedRpt;
	private PDUhfReaderModel pdUhfReaderModel;
	private PDUhfRegion pdUhfRegion;
	private PDLabelLayout pdLabelLayout;
	private PDUserInstructionPerScreen pdUserInstructionPerScreen;
	private PDGeneralUserInstructionPerCust pdGeneralUserInstructionPerCust;
	private PDPlant pdPlant;
	private PDBusinessUnit pdBusinessUnit;
	private PDDwhSettings pdDwhSettings;
	private PDDwhSettingsPerTable pdDwhSettingsPerTable;
	private PDAbsLog pdAbsLog;
	private PDAbsLogStackTrace pdAbsLogStackTrace;
	private PDAbsLogProcessJob pdAbsLogProcessJob;
	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	private PDPurgeTable pdPurgeTable;
	private PDPurgePlantConfig pdPurgePlantConfig;
	private PDLanguage pdLanguage;
	private PDLDAPSettings pdLDAPSettings;
	private PDLicenseLanguage pdLicenseLanguage;
	private PDReportServerCluster pdReportServerCluster;
	private PDDwhString pdDwhString;
	private PDWorkstation pdWorkstation;
	private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
	private PDWebUserDialog pdWebUserDialog;
	private PDWEBUser pdWebUser;
	private PDWebMenuGroup pdWebMenuGroup;
	private PDWebMenuDialog pdWebMenuDialog;
	private PDWebPortalEvent pdWebPortalEvent;
	private PDWebUserGridSettings pdWebUserGridSettings;
	private PDWebUserSearchSettings pdWebUserSearchSettings;
	private PDGrid pdGrid;
	private PDGridColumn pdGridColumn;
	private PDGridView pdGridView;
	private PDViewColumn pdViewColumn;
	private PDViewFilter pdViewFilter;
	private PDViewMiscFilter pdViewMiscFilter;
	private PDSelectionCriteria pdSelectionCriteria;
	private PDLastUsedGridView pdLastUsedGridView;
	private PDAppServerCluster pdAppServerCluster;
	private PDAccessRightsList pdAccessRightsList;
	private PDUserAccessRightsList pdUserAccessRightsList;
	private PDUserGroupPerWorkflow pdUserGroupPerWorkflow;
	private PDWorkflowStep pdWorkflowStep;
	private PDWorkflow pdWorkflow;
	private PDPeakUsers pdPeakUsers;
	/**
	 * A second PDSysUserProfile field next to pdSysUserProfile. The methods shown use only
	 * pdSysUserProfile.
	 */
	private PDSysUserProfile pdSYSUser;
	private PDSoundConfiguration pdSoundConfiguration;
	private PDWorkstationPLCConfig pdWorkstationPLCConfig;
	private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
	private PDUserInstructionType pdUserInstructionType;
	private PDLicenseInfo pdLicenseInfo;
	private PDApplicationServerMessage pdApplicationServerMessage;
	private PDLicenseInfoAdjustment pdLicenseInfoAdjustment;
	private PDCustomer pdCustomer;
	private PDDatabaseScript pdDatabaseScript;
	private PDModificationGroup pdModificationGroup;
	private PDSystemSetting pdSystemSetting;
	private PDBIUserAccess pdBIUserAccess;
	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;
	private PDWebMenuDialogInvFrequency pdWebMenuDialogInvFrequency;
	private PDAccessRightsViolation pdAccessRightsViolation;
	private PDMUACustomerSettings pdMUACustomerSettings;
	private PDWearer pdWearer;
	private ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private ServerLoadBalancer serverLoadBalancer;
	private AuthenticationMgr authenticationMgr;
	private AppServerConfig appServerConfig;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private AppServerMgr appServerMgr;
	private PDRestResourceUser pdRestResourceUser;
	private PDPackingNote pdPackingNote;
	private PDGlobalModule pdGlobalModule;
	private DatabaseLogging databaseLogging;
	private PDWebServiceProcess pdWebServiceProcess;
	private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
	private PDPeripheralAgent pdPeripheralAgent;
	private RefreshTokenService refreshTokenService;
	private MUAResetCredentialsService muaResetCredentialsService;
	private PDATableList pdTablelist;
	private PDViewTableListDetails pdTableDetails;
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDUserRole pdUserRole;
	private PDRepairType pdRepairType;
	private PDFlag pdFlag;
	/**
	 * Marked transient so it is skipped if this object is serialized. After deserialization it is
	 * null until set again.
	 */
	private transient ServerScheduledActions serverScheduledActions;
	private PDCacheTimestamps pdCacheTimestamps;
	private PDAppServerClusterContent pdAppServerClusterContent;

	@Override
	public List<Menu> getAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		// The passed menus list is handed straight to the data layer together with the group ID.
		return pdMenu.getMenusPerUserGroup(userGroupID, menus);
	}

	@Override
	public ArrayList<Menu> getMenuTreePerUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
		return pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);
	}

	@Override
	public List<Menu> updateAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		// Menu updates go through MenuService, fetched from the container on each call, not
		// through pdMenu. Its transactional handling applies, not only this class's.
		return Main.getBean(MenuService.class).updateMenusPerUserGroup(userGroupID, menus);
	}

	@Override
	public List<Menu> getMenuTree(long plantID)
			throws ServerArchipelException {
		return pdMenu.getMenuTree(plantID);
	}

	@Override
	public List<Menu> getMenuCollectionPerSystemUser(long userGroupID, long plantID)
			throws ServerArchipelException {
		return pdMenu.getCollectionPerSystemUser(userGroupID, plantID);
	}

	@Override
	public List<Dialogs> getAllLicensedDialogs(SelectionCriteria sc) throws ServerArchipelException {
		return pdDialogs.getCollectionLicensed(sc);
	}

	@Override
	public List<Dialogs> getAllLicensedDialogsForPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		return pdDialogs.getCollectionLicensedForPlant(sc, plantID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setDialogsToInactive(ArrayList idList) throws ServerArchipelException {
		// Commits the status change for every ID in the list. An empty list commits nothing.
		pdDialogs.setDialogsToInactive(idList);		
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addSystemUser(PersistentObject obj) throws ServerArchipelException {
		SysUserProfile user = (SysUserProfile) obj;
		// genericCreate returns 0 when no ID was assigned. In that case the cache is not touched,
		// so it never holds an entry keyed by 0.
		long id = genericCreate(user);
		if (id != 0L) {
			// The cache is updated after the row is written within the same transaction. Other app
			// servers pick the change up from the cache, not from the database.
			appServerCache.updateSysUsersInfo(id, user);
		}
		return id;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSystemUser(PersistentObject obj) throws ServerArchipelException {
		// The cast throws ClassCastException for anything that is not a SysUserProfile. Null
		// passes the cast and reaches genericUpdate.
		SysUserProfile user = (SysUserProfile) obj;
		genericUpdate(user);
		//indicate the update so that appservers update their cache
		if (user != null) {
			appServerCache.updateSysUsersInfo(user.getID(), user);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteSystemUser(long id) throws ServerArchipelException {
		// The delete is issued before the cache is told. Passing null as the profile marks the
		// user as removed for the other app servers.
		genericDelete(id, SysUserProfile.class);
		// ID 0 is never sent to the cache, matching addSystemUser.
		if (id != 0L) {
			appServerCache.updateSysUsersInfo(id, null);
		}
	}

	@Override
	public BIUserAccess findBIUser(String userName) throws ServerArchipelException {
		return pdBIUserAccess.findBIUser(userName);
	}

	@Override
	public SysUserProfile getABSSysUser() throws ServerArchipelException {
		return pdSysUserProfile.getABSSysUser();
	}

	public List<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {
		return pdUserGroup.getUserGroupsForPlant(plantID);
	}

	@Override
	public boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException {
		return pdUserGroup.isUserGroupAllowInvoicedTill(systemUserID);
	}

	@Override
	public ArrayList getAvailablePurgeTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException {
		return pdPurgeTable.getAvailableTablesForPlant(plantID, onlyCount);
	}
	
	public List<Plant> getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded) throws ServerArchipelException {
		// The given plant is left out of the result, so a plant cannot be offered as a copy target
		// for itself.
		return  pdPurgePlantConfig.getAllPlantsForCopyPurgeConfiguration(plantIdToBeExcluded);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public int copyPurgeTableConfigurationPerPlant(long sourcePlantID, long destinationPlantId, int action)
			throws ServerArchipelException {
	
		// Counts rows created plus rows overwritten. Deletions done for action 3 are not counted.
		// Example: the source has 5 tables and the destination already has 2 of them. Action 2
		// gives 5, action 3 gives 5, and any other action gives 3.
		int noOfRows = 0;
		PurgePlantConfig destPpc;
		// action 3: drop the destination's configuration before copying
		if (action == 3) {
			// The delete runs before the source rows are read. Every later getUnique then returns
			// null, so each source row is recreated. With action 3 and an empty source, the
			// destination ends up with no configuration at all.
			pdPurgePlantConfig.deleteAllConfigurationsForPlant(destinationPlantId);
		}
		
		SelectionCriteria sc = new SelectionCriteria();
		// Selects the source plant's rows only. The operator and flag arguments are passed through
		// to SelectionCriteria as they stand.
		sc.addCondition("purgePlantConfig.plant", 1, Long.valueOf(sourcePlantID), 9);
		List<PurgePlantConfig> sourceData = genericGetAll(sc, PurgePlantConfig.class);
		
		// A null result is treated as an empty list. The loop then copies nothing and the method
		// returns 0.
		if (sourceData == null) {
			sourceData = new ArrayList<PurgePlantConfig>();
		}
		
		for (PurgePlantConfig sourcePpc: sourceData) {
			// A match is looked up by destination plant plus purge table ID. This pair decides
			// whether a row is created or left to the action rules below.
			destPpc = pdPurgePlantConfig.getUnique(destinationPlantId, sourcePpc.getPurgeTable().getID());
			
			// This branch runs for every action value. Even without action 2 or 3, tables missing
			// at the destination are filled in.
			if (destPpc == null) {
				// the destination has no configuration for this table yet: copy it
				destPpc = (PurgePlantConfig) sourcePpc.makeCopy();
				destPpc.setPlant(new Plant(destinationPlantId));
				genericCreate(destPpc);
				noOfRows++;
			} else {
				// action 2: overwrite the existing configuration
				if (action == 2) {
					destPpc.setNumberOfWeeksToKeep(sourcePpc.getNumberOfWeeksToKeep());
					genericUpdate(destPpc);
					noOfRows++;
				} 
			}
			
		}
		return noOfRows;
	}
	
	@Override
	public PersistentObject getAbsLogStackTrace(long absLogId) {
		// The stack-trace object is keyed by its parent log. Only the log ID is set before
		// loading.
		AbsLogStackTrace absLogStackTrace = new AbsLogStackTrace();
		absLogStackTrace.setAbsLog(new AbsLog(absLogId));
		try {
			// Any exception from loading is swallowed. The caller always gets a non-null object
			// carrying the log ID, possibly with no trace filled in.
			pdAbsLogStackTrace.loadInfo(absLogStackTrace, false);
		} catch (Exception e) {}
		// Callers cannot tell "no trace stored" from "load failed" by this result.
		return absLogStackTrace;
	}
	
	@Override
	public List getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException { 
		return pdBusinessUnitPerUserGroup.loadAll(userGroupID);
	}
	
	public ArrayList<Long> getAllBusinessUnitIdsPerUserGroup(long userGroupID) throws ServerArchipelException { 
		return pdBusinessUnitPerUserGroup.getAllBusinessUnitIdsForUserGroup(userGroupID);		
	}
	
	@Override 
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitPerUserGroup(long userGroupID, List allBUPerUserGroup) throws ServerArchipelException {
		// Stores the full set for the group in one committed call. The list passed in is the
		// group's business units as the caller wants them saved.
		pdBusinessUnitPerUserGroup.storeAll(userGroupID, allBUPerUserGroup);
	}
	
	@Override 
	@AbsTransactional(doCommit = true)
	public void deleteBusinessUnitPerUserGroup(long userGroupID, long businessUnitID) throws ServerArchipelException { 
		// Removes a single group and business unit link and commits immediately.
		pdBusinessUnitPerUserGroup.removeBusinessUnitPerUserGroup(userGroupID, businessUnitID);
		
	}

	@Override
	public ArrayList getDetailsBundleProducts(SelectionCriteria sc, long productID, String shortDesc) throws ServerArchipelException {
		// These two lookups use applicationAccessService, which comes from GenericManager and not
		// from this class's fields.
		return applicationAccessService.dynamicGetAllBundleProducts(sc, productID, shortDesc);
	}

	@Override
	public ArrayList getDetailsBundleProductsForCustomer(SelectionCriteria sc, long customerID) throws ServerArchipelException {
		return applicationAccessService.dynamicGetBundleProductsCollectionForCustomer(sc, customerID);
	}
}
