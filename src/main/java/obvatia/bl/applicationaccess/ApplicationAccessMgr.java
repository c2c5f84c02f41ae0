/*
 * Serves the application-access side of the server as a Spring service. It covers menus and
 * dialogs, system users and their passwords, label print queues and print-job files, plant
 * processes and how they are started across application-server clusters, grids and views,
 * licenses, and login and sessions for system users, mobile apps and the Firebase service. Most
 * methods forward to a PD* data-access field, to ApplicationAccessService or to a bean fetched
 * through Main.getBean, and the methods that write carry @AbsTransactional with doCommit.
 * Server-wide state goes through shared collaborators: appServerCache hears of system-user
 * changes, serverLoadBalancer of plant-process inserts, updates and deletes, and serverSessionMgr
 * holds the sessions that the login methods add and log out. Some methods call siblings through
 * runThroughProxy(this) so that the sibling's own transaction settings apply.
 */
package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MUAResetCredentialsService;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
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
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.NoDataFoundException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.dto.customer.DTOWebUserDialog;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.dto.DTOCode;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCondition;
import java.util.Set;
import obvatia.bl.HelperService;
import obvatia.bl.ServerConfig;
import obvatia.bl.VersionDto;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.exceptions.ChangePasswordException;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import obvatia.util.InternalImage;
import obvatia.util.LicenseUtils;
import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.license.LicInfo;
import obvatia.util.ABSCripto;
import obvatia.util.ABSStringUtils;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Random;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.session.SessionManagementService;
import obvatia.bl.session.UserSession;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.dto.WsEndpoint;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import java.text.MessageFormat;
import java.time.LocalDate;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.mail.MailSender;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.util.ABSCalendar;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Collectors;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.diagnostics.ApplicationServerDiagnosticsConfiguration;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.mail.SendEmailException;
import obvatia.rest.gateway.dtos.GatewaySessionWorkstationDTO;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

	/**
	 * Resource-bundle key of the start-process error. startNowProcessFromClient looks up the same
	 * key as a literal and appends a detail such as the cluster code.
	 */
	private static final String MSG_ERROR_OCCURED_WHILE_TRYING_TO_START_PROCESS = "msgError_occured_while_trying_to_start_process";
	/**
	 * File-name prefix of the database health-check report; debugDatabase passes the same literal
	 * to ABSFileUtils.logInformationInFile.
	 */
	public static final String DATABASE_HEALTH_CHECK_REPORT = "DatabaseHealthCheckReport_";
	
    /**
     * Log4j logger; LogManager.getLogger() without arguments names it after this class.
     */
    private static final Logger logger = LogManager.getLogger();

	/**
	 * Holds the logic behind many of the forwarding methods here, including print-queue records,
	 * server process lists, license handling, grid and search settings, and web-service request
	 * logging.
	 */
	private ApplicationAccessService applicationAccessService;
	/**
	 * Computes the scheduled and first-run times of plant processes and writes their status and
	 * history end time.
	 */
	private PlantProcessService plantProcessService;
	/**
	 * Used by setPlantsTimezoneHrsDiff to update plants that still carry the -999 hours
	 * difference.
	 */
	private PlantService plantService;
	/**
	 * Supplies the locked-object, blocking-session and recent-query sections that debugDatabase
	 * joins into one report.
	 */
	private DatabaseHealthCheckService databaseHealthCheckService;
	/**
	 * Synchronizes license languages with the dialogs file and with customer languages, and
	 * synchronizes dialog descriptions.
	 */
	private LicenseService licenseService;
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
	/**
	 * Supplies the saved selection criteria and their conditions that storeGridAndRelatedData
	 * turns into grid views, and marks each criteria as converted.
	 */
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
	 * Second data-access field of the same type as pdSysUserProfile. The login, failed-login and
	 * password-check methods read through this one; most other user lookups go through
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
	/**
	 * Source of the latest license info, the server version, the module lists and the registry of
	 * logged-in users that the login methods add to.
	 */
	private ServerMgr serverMgr;
	/**
	 * Holds the live session list and issues session IDs. The login methods add sessions to it,
	 * and clearSession and the failure paths log sessions out through it.
	 */
	private ServerSessionMgr serverSessionMgr;
	/**
	 * Shared cache of the application server. System-user changes, the dialogs-by-code map,
	 * statuses, stays and automatic flags pass through it.
	 */
	private AppServerCache appServerCache;
	/**
	 * Knows this server's cluster and its load balancer. Plant-process inserts, updates and
	 * deletes made here are reported to it with the flags 'I', 'U' and 'D'.
	 */
	private ServerLoadBalancer serverLoadBalancer;
	/**
	 * Keeps the in-memory invalid-login counter per system user. invalidLogin compares that
	 * counter with MAXINVALIDPASSWRETRIES, and updateLastLoginInfo clears it.
	 */
	private AuthenticationMgr authenticationMgr;
	/**
	 * Gives this server's upper-case host name, its port, its ApplicationServer record and the
	 * dialogs cached from the database.
	 */
	private AppServerConfig appServerConfig;
	/**
	 * Provides the company short name and the environment stage read from the database settings.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Reads system setting values, either for a given plant or for the session's plant.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Tells whether the SNMP agent is enabled; handleSnmpModule reads it before and after
	 * reloading the SNMP license.
	 */
	private AppServerMgr appServerMgr;
	private PDRestResourceUser pdRestResourceUser;
	private PDPackingNote pdPackingNote;
	private PDGlobalModule pdGlobalModule;
	/**
	 * Receives the database logging settings each time they are read or updated here.
	 */
	private DatabaseLogging databaseLogging;
	private PDWebServiceProcess pdWebServiceProcess;
	private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
	private PDPeripheralAgent pdPeripheralAgent;
	/**
	 * Creates, renews, removes and purges the refresh tokens used by the token methods near the
	 * end of the class.
	 */
	private RefreshTokenService refreshTokenService;
	/**
	 * Handles forgotten passwords, password complexity and new passwords for wearer accounts in
	 * the MUA methods.
	 */
	private MUAResetCredentialsService muaResetCredentialsService;
	private PDATableList pdTablelist;
	private PDViewTableListDetails pdTableDetails;
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDUserRole pdUserRole;
	private PDRepairType pdRepairType;
	private PDFlag pdFlag;
	/**
	 * Marked transient; storeAllFromLicFile uses it to start the timer that deals with plants
	 * newly found in the license.
	 */
	private transient ServerScheduledActions serverScheduledActions;
	private PDCacheTimestamps pdCacheTimestamps;
	private PDAppServerClusterContent pdAppServerClusterContent;

	@Override
	public List<Menu> getAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		return pdMenu.getMenusPerUserGroup(userGroupID, menus);
	}

	@Override
	public ArrayList<Menu> getMenuTreePerUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
		return pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);
	}

	@Override
	public List<Menu> updateAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		// MenuService is fetched from Main.getBean on each call rather than held as a field; its
		// returned list is passed back unchanged.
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
		pdDialogs.setDialogsToInactive(idList);		
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addSystemUser(PersistentObject obj) throws ServerArchipelException {
		// The cast needs a SysUserProfile; any other PersistentObject raises ClassCastException
		// before anything is written.
		SysUserProfile user = (SysUserProfile) obj;
		long id = genericCreate(user);
		// The ID returned by genericCreate gates the cache update. 0 leaves appServerCache
		// untouched, and any other ID puts the new profile under that ID.
		if (id != 0L) {
			appServerCache.updateSysUsersInfo(id, user);
		}
		return id;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSystemUser(PersistentObject obj) throws ServerArchipelException {
		// A null argument casts to null; genericUpdate receives it as is, and the null test below
		// then skips the cache update.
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
		// Deletes by ID. An ID of 0 still reaches genericDelete but skips the cache step below.
		genericDelete(id, SysUserProfile.class);
		if (id != 0L) {
			// The cache is told about the deletion through a null profile for this ID.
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
		return  pdPurgePlantConfig.getAllPlantsForCopyPurgeConfiguration(plantIdToBeExcluded);
	}
	
	/**
	 * Copies the purge configuration rows of one plant to another and returns how many destination
	 * rows were created or changed. action 3 wipes the destination first, action 2 overwrites
	 * weeks-to-keep on rows already there, and any other value only adds tables the destination
	 * lacks. Example: source has tables A, B and C and destination has B. Action 1 creates A and C
	 * and returns 2; action 2 also updates B and returns 3.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public int copyPurgeTableConfigurationPerPlant(long sourcePlantID, long destinationPlantId, int action)
			throws ServerArchipelException {
	
		int noOfRows = 0;
		PurgePlantConfig destPpc;
		// action 3: drop the destination's configuration before copying
		if (action == 3) {
			pdPurgePlantConfig.deleteAllConfigurationsForPlant(destinationPlantId);
		}
		
		// Loads every purge configuration row of the source plant; the condition filters on each
		// row's plant link.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purgePlantConfig.plant", 1, Long.valueOf(sourcePlantID), 9);
		List<PurgePlantConfig> sourceData = genericGetAll(sc, PurgePlantConfig.class);
		
		// A null result from genericGetAll counts as no rows, so the loop is skipped and 0 is
		// returned; only the action 3 delete above may have changed anything.
		if (sourceData == null) {
			sourceData = new ArrayList<PurgePlantConfig>();
		}
		
		for (PurgePlantConfig sourcePpc: sourceData) {
			// Looks for a destination row for the same purge table, keyed by the destination plant
			// and the source row's purge-table ID.
			destPpc = pdPurgePlantConfig.getUnique(destinationPlantId, sourcePpc.getPurgeTable().getID());
			
			if (destPpc == null) {
				// the destination has no configuration for this table yet: copy it
				destPpc = (PurgePlantConfig) sourcePpc.makeCopy();
				// The copy still points at the source plant until its plant is replaced here; the
				// create below then stores it under the destination.
				destPpc.setPlant(new Plant(destinationPlantId));
				genericCreate(destPpc);
				noOfRows++;
			} else {
				// action 2: overwrite the existing configuration
				if (action == 2) {
					// Only the number of weeks to keep is overwritten; the destination row's other
					// fields stay as stored.
					destPpc.setNumberOfWeeksToKeep(sourcePpc.getNumberOfWeeksToKeep());
					genericUpdate(destPpc);
					noOfRows++;
				} 
			}
			
		}
		return noOfRows;
	}
	
	/**
	 * Returns a stack-trace object keyed by its AbsLog ID. Any exception from loadInfo is dropped,
	 * so when the load fails the caller still gets an object holding the AbsLog reference set
	 * here, not an error.
	 */
	@Override
	public PersistentObject getAbsLogStackTrace(long absLogId) {
		AbsLogStackTrace absLogStackTrace = new AbsLogStackTrace();
		absLogStackTrace.setAbsLog(new AbsLog(absLogId));
		try {
			pdAbsLogStackTrace.loadInfo(absLogStackTrace, false);
		} catch (Exception e) {}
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
		pdBusinessUnitPerUserGroup.storeAll(userGroupID, allBUPerUserGroup);
	}
	
	@Override 
	@AbsTransactional(doCommit = true)
	public void deleteBusinessUnitPerUserGroup(long userGroupID, long businessUnitID) throws ServerArchipelException { 
		pdBusinessUnitPerUserGroup.removeBusinessUnitPerUserGroup(userGroupID, businessUnitID);
		
	}

	@Override
	public ArrayList getDetailsBundleProducts(SelectionCriteria sc, long productID, String shortDesc) throws ServerArchipelException {
		return applicationAccessService.dynamicGetAllBundleProducts(sc, productID, shortDesc);
	}

	@Override
	public ArrayList getDetailsBundleProductsForCustomer(SelectionCriteria sc, long customerID) throws ServerArchipelException {
		return applicationAccessService.dynamicGetBundleProductsCollectionForCustomer(sc, customerID);
	}

   
    /**
     * Returns print-queue rows in one of two shapes. A condition on the field useDTO acts as a
     * switch: it is removed from the caller's criteria, which this call therefore changes, and the
     * DTO collection is returned. Without it, object caching is started on the transaction and
     * full PrintQueue objects are loaded.
     */
    @Override
    public List getAllPrintQueue(SelectionCriteria sc) throws ServerArchipelException
    {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("useDTO");
        if (co!=null){
            sc.removeCondition(co);
            return pdPrintQueue.getDTOCollection(sc);
        }else{
            Transaction.startCaching(CacheManager.OBJECTS);
            return genericGetAll(sc,PrintQueue.class);
        }
        
    }
    
    
    @Override
    public PersistentObject getPrintQueue(long id)throws ServerArchipelException
    {
        // load fills the object in place by its ID, and that same instance is returned.
        PrintQueue pq=new PrintQueue(id);
        pdPrintQueue.load(pq);
        return pq;
    }
    
    /**
     * Same useDTO switch as getAllPrintQueue, applied to residential print-queue items; the
     * caller's criteria lose the useDTO condition here as well.
     */
    @Override
    public List getAllPrintQueueResidentialItem(SelectionCriteria sc) throws ServerArchipelException
    {

        SelectionCriteria.ConditionObject co = sc.getConditionForField("useDTO");
        if (co!=null){
            sc.removeCondition(co);
            return pdPrintQueueResidentialItem.getDTOCollection(sc);
        }else{
            Transaction.startCaching(CacheManager.OBJECTS);
            return genericGetAll(sc,PrintQueueResidentialItem.class);
        }
    }


    @Override
    public PersistentObject getPrintQueueResidentialItem(long id) throws ServerArchipelException
    {
        PrintQueueResidentialItem pq=new PrintQueueResidentialItem(id);
        pdPrintQueueResidentialItem.load(pq);
        return pq;
    }

    @Override

    @AbsTransactional(doCommit=true)
    public void deletePrintQueueResidentialItem(long id) throws ServerArchipelException{
        genericDelete(id, PrintQueueResidentialItem.class);
    }


    /**
     * Builds a workstation-printer object whose ID is the label printer's ID and whose workstation
     * is the given one, then loads it twice. The label-printer data comes first, then the
     * workstation-printer data for that pair on the same instance.
     */
    @Override
    public PersistentObject getWorkstationPrinter(long workstationId, long labelPrinterId) throws ServerArchipelException
    {
        
        WorkstationPrinter  wp=new WorkstationPrinter();
        wp.setWorkstation(new Workstation(workstationId));
        wp.setID(labelPrinterId);
        pdLabelPrinter.load(wp);
        pdWorkstationPrinter.load(wp);
        return wp;
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void deleteWorkstationPrinter(long workstationId, long labelPrinterId) throws ServerArchipelException{        
        pdWorkstationPrinter.removeWorkstationPrinter(workstationId, labelPrinterId);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized, int autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute, boolean autoCloseReportSelection) throws ServerArchipelException {
    	pdWorkstation.updateWorkstationMenuSettings(workstationId,
    											startAbssoluteMaximized,
    											autoOpenLastUsedDialogUponStart,
    											confirmClosingAbssolute,
    											autoCloseReportSelection);
    }

    @Override
	@AbsTransactional(doCommit=true)
    public void updateWorkstationPrinters(long workstationID, ArrayList workstationPrinters) throws ServerArchipelException{    
    	pdWorkstationPrinter.storeAll(workstationID, workstationPrinters);	
    }

    /**
     * The issue date arrives as a long and is turned into a java.sql.Date by ABSDateUtils; all
     * other arguments reach the service unchanged.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, long lissueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeOfCharge) throws ServerArchipelException {
    	Date issueDate = ABSDateUtils.fromLongToDate(lissueDate);    	
    	return applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, invoiceBU,freeOfCharge);
    }
    
    /**
     * Creates one print-queue record per persistent object, in list order. A null list returns an
     * immutable empty list and writes nothing; an empty list returns a new empty ArrayList.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<PrintQueue> createPrinterQueueRecord(List<? extends PersistentObject> pos, int labelTypeCodeOrName, long labelPrinterID, long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
    	
    	if (pos == null) {
    		return Collections.emptyList();
    	}
    	
    	List<PrintQueue> printQueues = new ArrayList<PrintQueue>();
    	
    	Iterator<? extends PersistentObject> it = pos.iterator();
    	while (it.hasNext()) {
    		
    		PersistentObject po = it.next();
    		// The label type is worked out per object from labelTypeCodeOrName, so different kinds
    		// of objects in one list can get different print-queue label types.
    		int labelTypePrintQueue = PrintQueue.getLabelTypePrintQueue(po, labelTypeCodeOrName);
    		// This service overload takes no issue date, garment sequence number or invoice
    		// business unit, unlike the single-object method above.
    		printQueues.add(applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, freeofCharge));
    	}
    	
    	return printQueues;
    }
    
    /**
     * Creates a one-label test record for a label printer and layout and prints it. The record
     * gets defaults first, then fixed values, and is stored. Depending on the printer's
     * GeneratePrintFile value, it is either turned into print text for the caller or printed on
     * the server.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public PrintQueue createPrinterQueueTestRecord(long labelPrinterID, long labelLayoutID) throws ServerArchipelException {
    	PrintQueue printQueue = new PrintQueue();
    	LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
    	// The printer is loaded in full because its GeneratePrintFile value decides the output
    	// path below.
    	pdLabelPrinter.load(labelPrinter);
    			
    	printQueue.fillDefaultValues();
        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
        printQueue.setLabelType(5);
        printQueue.setProcessed(false);
        printQueue.setInvoiceNumber(0L);
        printQueue.setQuantity(1);
        // Workstation code and business unit come from the calling session, so this needs a
        // session that has a current business unit.
        printQueue.setStationNumber(getSession().getWorkstationCode());
        printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
        printQueue.setStatus(1);
        
        // Label types 6, 7, 9 and 10 get print-queue type 3 and all others get type 1; with label
        // type 5 set above, this record gets type 1.
        if(printQueue.getLabelType()!=6 
        		&& printQueue.getLabelType()!=7
        		&& printQueue.getLabelType()!=10 
        		&& printQueue.getLabelType()!=9)
        	
        	printQueue.setPrintQueueType(1);
        else
            printQueue.setPrintQueueType(3);
        
        // The generated ID is written back before printing, so the print text or server print
        // refers to the stored record.
        printQueue.setID(genericCreate(printQueue));
        
        // A value of 1 builds the print line and attaches it to the returned queue object for the
        // caller to send. Any other value prints through LabelPrintersManager on the server.
        if (labelPrinter.getGeneratePrintFile() == 1) {
            StringBuilder sb = applicationAccessService.getLineToPrintLabel(printQueue);
            printQueue.setStringBuilderToPrint(sb);
        } else {
        	Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
        }
        
        return printQueue;
    }

    @Override
    public PersistentObject getLabelPrinteEngine(long id) throws ServerArchipelException{
       
        LabelPrintEngine eng = new LabelPrintEngine(id);
        pdEngine.load(eng);
        return eng;
    }
   
    @Override
    public PersistentObject getLabelPrinter(long id) throws ServerArchipelException{
       
        LabelPrinter lp = new LabelPrinter(id);
        pdLabelPrinter.load(lp);
        return lp;
    }
  
    @Override
    public boolean isAnyLabelPrinterDefined(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdLabelPrinter.isAnyLabelPrinterDefined(sc);
    }
    
    
    @Override
    public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type) throws ServerArchipelException{
        return pdApplicationServer.getAllAvailableApplicationServersForCluster(type);
    }

    @Override
    public PersistentObject getProcess(long processID) throws ServerArchipelException {
        Process process = new Process(processID);
        pdProcess.load(process);
        return process;
    }
    
    /**
     * Stores a new plant process, updates the app-server cluster content status for it and reports
     * the insert to the load balancer. The finally block sends the 'I' refresh even when creation
     * or the status update throws; the exception still reaches the caller.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public long addPlantProcess(PlantProcess obj) throws ServerArchipelException {
    	long id = -1;
    	try {
            id = genericCreate(obj);
            applicationAccessService.updateAppServerClusterContentStatus(obj);
    	} finally {
    		serverLoadBalancer.refreshServerProcess(obj, 'I');
    	}    		
        return id;
    }
    
    /**
     * Updates a plant process unless its stored status is 1, in which case the not-allowed message
     * is thrown before any write. The 'U' refresh runs in finally, so the load balancer hears of
     * the call even when it is rejected.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void updatePlantProcess(PersistentObject obj) throws ServerArchipelException {
    	PlantProcess plantprocess = (PlantProcess)obj;
    	
    	try {
    	
    		// The status is read from the database, so the status field of the object passed in
    		// plays no part in the check.
    		if (pdPlantProcess.getPlantProcessStatus(plantprocess.getID()) == 1) { 
    			throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_change_progress_process"), "");
    		}
    	
    		genericUpdate(plantprocess);
    		
    		// A fresh instance is loaded by ID after the update, so the cluster content status is
    		// worked out from what was stored rather than from the caller's object.
    		PlantProcess plantProcess = new PlantProcess(plantprocess.getID());
    		pdPlantProcess.load(plantProcess);

    		applicationAccessService.updateAppServerClusterContentStatus(plantProcess);
    	
    	} finally {
    		serverLoadBalancer.refreshServerProcess(plantprocess, 'U');
    	}
    }
    
    /**
     * Deletes a plant process unless its stored status is 1. The process is loaded before the
     * delete because the cluster content status is updated from its data, which cannot be read
     * once the row is gone. The 'D' refresh in finally carries the loaded object, or one holding
     * only the ID if the check or the load threw.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void deletePlantProcess(long plantProcessID) throws ServerArchipelException {
    	
    	PlantProcess plantProcess = new PlantProcess(plantProcessID);
    	
    	try {
    	
    		if (pdPlantProcess.getPlantProcessStatus(plantProcessID) == 1) { 
    			throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_delete_progress_process"), "");
    		}

    		pdPlantProcess.load(plantProcess);
    	
    		applicationAccessService.updateAppServerClusterContentStatus(plantProcess);

    		genericDelete(plantProcessID, PlantProcess.class);
    	
    	} finally {
    		serverLoadBalancer.refreshServerProcess(plantProcess, 'D');
    	}
    }
    
	@Override
	public String getApplicationServerHostName() {
		return appServerConfig.getHostNameUpperCase();
	}
	
	@Override
	public int getApplicationServerPortNumber() {
        return appServerConfig.getPortNumber();
	}
	
	/**
	 * Returns the UHF region with the argument's name, or null when it is missing and
	 * createIfNotExists is false. When creation is allowed, a missing region is stored with
	 * maximum power 0.0 and the argument's fixed-frequency flag. It is then reloaded by its new
	 * ID, so the returned object holds the stored values.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public UhfRegion getUniqueUhfRegionByName(UhfRegion regionArgument, boolean createIfNotExists) throws ServerArchipelException {
		UhfRegion region = pdUhfRegion.getUniqueUhfRegionByName(regionArgument.getName());
		if (createIfNotExists && region == null) {
			// Create a new UHF region, because it doesn't exist yet.
			region = new UhfRegion(-1L);
			region.setName(regionArgument.getName());
			region.setMaxPower(0.0);
			region.setDisableFixedFreqMode(regionArgument.isDisableFixedFreqMode());
			long id = genericCreate(region);
			region = new UhfRegion(id);
			pdUhfRegion.loadInfo(region);
		}
		return region;
	}
	
	@Override
	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException {
		if (createIfNotExists) {
			return runThroughProxy(this).getUniqueUhfReaderModelAndCreateIfNotExists(brandNumber, modelNumber);	
		} else {
			return runThroughProxy(this).getUniqueUhfReaderModelWithoutCreating(brandNumber, modelNumber);
		}		
	}
	
	
	/**
	 * Write variant: it passes true where the non-creating variant passes false, and
	 * getUniqueUhfReaderModel routes createIfNotExists here.
	 */
	@AbsTransactional(doCommit = true)
	public UhfReaderModel getUniqueUhfReaderModelAndCreateIfNotExists(long brandNumber, long modelNumber) throws ServerArchipelException {
		return pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, true);
	}
	
	@Override
	public UhfReaderModel getUniqueUhfReaderModelWithoutCreating(long brandNumber, long modelNumber) throws ServerArchipelException {
		return pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, false);
	}
	
	/**
	 * Starts a plant process now. When updateScheduledTime is set, the caller's object is first
	 * stored by its own committing method. The object is then reloaded from the database in place,
	 * so any field the caller changed without storing is replaced by the stored value before the
	 * start request is made.
	 */
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcess(PersistentObject obj, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException{
		if (updateScheduledTime) {
			runThroughProxy(this).updatePlantProcessBeforeRunning((PlantProcess)obj);
		}
		runThroughProxy(this).loadPlantProcessBeforeRunning((PlantProcess) obj);
		startNowProcessFromClient((PlantProcess)obj, reference, comment, sysUserID, updateScheduledTime);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException {
		genericUpdate(obj);
	}  
	
	public void loadPlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException {
		pdPlantProcess.load(obj);
	}     
	
	/**
	 * Sends a start request for the plant process to the master server of the cluster the process
	 * belongs to. A process of another cluster goes to that cluster's master, found by
	 * LoadBalancerMgr. A process of this cluster is started locally when this server is the
	 * master, otherwise through this cluster's master. A missing master, connection or load
	 * balancer raises the start-process error with a detail text.
	 */
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcessFromClient(PlantProcess pp, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException {
		
		boolean plantProcessInAnotherApplicationServerCluster = false;
		
    	// A sysUserID of -1 or lower keeps the system user already on the process; 0 and above
    	// overwrite it.
    	if (sysUserID > -1) {
    		pp.setSystemUserID(sysUserID);
    	}
    	
		// Cluster IDs are compared, so a process linked to cluster 5 on a server running in
		// cluster 3 takes the remote-cluster branch.
		if (pp.getAppServerCluster().getID() != serverLoadBalancer.getAppServerClusterID()) {
			plantProcessInAnotherApplicationServerCluster = true;
    	}
    	
		// Read before the branch but used only for processes of this cluster; the remote-cluster
		// branch does not need a local load balancer.
		ILoadBalancerSlave loadBalancer = serverLoadBalancer.getLoadBalancer();
		
		if (plantProcessInAnotherApplicationServerCluster) {
			
			IApplicationServer masterPlantProcessApplicationServer = Main.getBean(LoadBalancerMgr.class).getMasterInCluster(pp.getAppServerCluster().getID(), null);
			
			if (masterPlantProcessApplicationServer == null) {    			    		
	    		throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / could not find master in cluster " + pp.getAppServerCluster().getCode() + "!", "");    		    			
			}
			
			// A null reference here is reported with the could-not-establish-connection detail and
			// the cluster code.
			IServerLoadBalancer masterPlantProcessApplicationServerReference = Main.getBean(LoadBalancerSlave.class).getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(masterPlantProcessApplicationServer);
			
			if (masterPlantProcessApplicationServerReference == null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / could not establish connection to master in cluster " + pp.getAppServerCluster().getCode() + "!", "");
			}
				
			// The remote-cluster call sits outside the try below, so its exceptions reach the
			// caller unwrapped.
			masterPlantProcessApplicationServerReference.startProcess(pp, true);
		
		} else {
			
			if (loadBalancer == null) {    
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / loadBalancer instance is null", "");
			}
			
			// The local load balancer gets the 'U' refresh before the start request, so it has the
			// schedule that startNowProcess may just have stored.
			if (updateScheduledTime) {
				serverLoadBalancer.refreshServerProcess(pp, 'U');
			}

			try {
				
				// When this server is itself the master, its own load balancer starts the process;
				// otherwise the request goes over the bridge to the master of this cluster.
				if (loadBalancer instanceof IMasterAppServer) {
					loadBalancer.startProcess(pp, true);
				} else {
					IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
					if (applicationServer == null) {    		
						throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / applicationServer instance is null!", "");
					}
					IServerLoadBalancer remoteLoadBalancer = loadBalancer.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(applicationServer);
					if (remoteLoadBalancer == null) {
						throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / could not establish connection to master in cluster " + pp.getAppServerCluster().getCode() + "!", "");
					}
					remoteLoadBalancer.startProcess(pp, true);
				}
				
			} catch (Exception e) {
				// Any failure in the local branch, including the ServerArchipelExceptions thrown
				// just above, is logged and rethrown as the generic start-process error with the
				// original message as detail.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process"), e.getMessage(), e);
			}
		}
	}	

	/**
	 * Reprocesses an ERP log entry and picks the path by substrings found anywhere in the table
	 * name. A name with ERP_ and _LOG but without ERP_O goes to callErpProcedure, whose result is
	 * returned. A name with ERP_O and _LOG is reprocessed and true is returned. Any other name
	 * returns false with nothing done. Example: ERP_I_ORDER_LOG takes the first path,
	 * ERP_O_INVOICE_LOG the second, and ERP_I_ORDER neither.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public boolean callErpProcedure(String erpTableName, long transferID) throws ServerArchipelException {
		
		if (erpTableName.indexOf("ERP_") > -1 && (erpTableName.indexOf("ERP_O") == -1) && (erpTableName.indexOf("_LOG") > -1)) {
			return pdAbsLog.callErpProcedure(erpTableName, transferID);
		} else if (erpTableName.indexOf("ERP_O") > -1 && (erpTableName.indexOf("_LOG") > -1)) {
			pdAbsLog.reprocess_ERP_O_tables(erpTableName, transferID);
			return true;
		}
		
		return false;
	}

	/**
	 * Same scheme for EDI tables with one difference: any name containing EDI_I goes to
	 * callEdiProcedure whether or not it contains _LOG. EDI_O names need _LOG and are reprocessed
	 * by the same reprocess_ERP_O_tables call used for ERP. Example: EDI_I_ORDER returns the
	 * procedure's result, EDI_O_ORDER_LOG returns true, EDI_O_ORDER returns false.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public boolean callEdiProcedure(String ediTableName, long transferID) throws ServerArchipelException {
		
		if (ediTableName.indexOf("EDI_I") > -1) {
			return pdAbsLog.callEdiProcedure(ediTableName, transferID);
		} else if (ediTableName.indexOf("EDI_O") > -1 && (ediTableName.indexOf("_LOG") > -1)) {
			pdAbsLog.reprocess_ERP_O_tables(ediTableName, transferID);
			return true;
		}
		
		return false;
	}
	
	@Override
	public int queryScheduledProcessesStatus() throws ServerArchipelException { 
		// Bit 1: failed processes exist; bit 2: processes scheduled in the past exist.
		int query = 0;
		// Possible results are 0 for neither, 1 for failed only, 2 for past-scheduled only and 3
		// for both; each check is a separate query.
		if (pdPlantProcess.hasFailedProcesses()) {
			query++;
		}
		if (pdPlantProcess.hasProcessesScheduledInThePast()) {
			query += 2;
		}
		return query;
	}
		
	@Override
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException {
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

	
	@Override
	public ArrayList getPrinterAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException {
		return pdPrinter.getPrintersAndPrinterPerWorkstation(sc, id);
	}
    
    /**
     * Prints a one-line test file on the given printer and returns whether the print call
     * succeeded. The file is written under a temporary name in the plant's print-job folder and
     * renamed to .TXT only after it is closed, so getAllPrintJob's .txt listing cannot show it
     * half-written. Any exception, including a failed rename, is handled and turns into false.
     */
    public boolean printTestFile(String printer) throws ServerArchipelException
    {
        try {
            String printTestFileName = "PRINTERTEST";
            // ABSFileUtils builds the temporary name from PRINTERTEST and the session's
            // workstation code; the rename below expects that name to end in .~~~.
            String fileName = ABSFileUtils.getReportFileNameTemp(printTestFileName, getSession().getWorkstation().getCode());
            String line = getResourceBundle().getString("msgFileAscii") + "\r\n";

            // print job folder
            String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
            HelperTools.makeFolder(folder);
            File file = new File(folder, fileName);

            // createNewFile returns false when the file already exists, and the method then gives
            // up with false instead of overwriting it.
            if (!file.createNewFile()) {
                return false;
            }

            // Written through FileEncodingWriter; the finally block closes the writer even when
            // write or flush throws.
            FileWriter writter = new FileEncodingWriter(file);

            try {
                writter.write(line);
                writter.flush();
            } finally {
                writter.close();
            }

            fileName = fileName.replace(".~~~", ".TXT");
            File fdest = new File(folder, fileName);
            // File.renameTo reports failure with false instead of throwing. The false becomes an
            // exception here, which the outer catch turns into a false result.
            boolean renamed = file.renameTo(fdest);

            if (!renamed) {
                throw new ServerArchipelException("File" + file.getName() + " cannot be renamed!");
            }

            file = null;

            String printBatchPath = null;

            // A failure to read PRINTBATCHPATH is only logged, and printing goes ahead with a null
            // batch path.
            try {
                printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
                printBatchPath = null;
            }

            // The printing engine gets the renamed .TXT name, the plant code, the printer and the
            // msgnot_found_1 text.
            return PrintingEngineManager.printAsciiFile2(ExceptionHandlerBase.getErrorLog(), printBatchPath, printTestFileName,
                fileName, getSession().getCurrentBusinessUnit().getPlant().getCode(), printer, getResourceBundle().getString(
                    "msgnot_found_1"));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

            return false;
        }
    }

    /**
     * Lists the print-job files in the session plant's print-job folder. Only names ending in
     * .txt, in any letter case, are taken. Each name is parsed by PrintJob, and a file is left out
     * when its job type, timestamp or owner code cannot be read. The owner shown is the matching
     * workstation's description, or the raw code when no workstation of the plant has that code.
     */
    public List<PrintJob> getAllPrintJob(SelectionCriteria selectioncriteria) throws ServerArchipelException
    {
        List<PrintJob> al = new ArrayList<PrintJob>();

        // print job folder
        String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
        File files = new File(folder);

        // The filter lower-cases the name, so files renamed to .TXT by printTestFile are included.
        File[] filesToPrint = files.listFiles((dir, name) -> {
            try {
                name = name.toLowerCase();

                if (name.endsWith(".txt")) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                // A failure inside the filter is logged, and the file is kept rather than dropped.
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

                return true;
            }

        });

        // listFiles returns null when the folder does not exist or cannot be read, and an empty
        // list is returned then.
        if (filesToPrint == null) {
            return al;
        }

        SelectionCriteria sc = new SelectionCriteria();
        // Workstations are loaded once for the current plant, with object caching started, and
        // every file's owner code is matched against them.
        sc.addCondition("plant", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().
                getID()), 9);

        Transaction.startCaching(CacheManager.OBJECTS);

        List<Workstation> workstations = genericGetAll(sc,Workstation.class);

        for (int i = 0; i < filesToPrint.length; i++) {
            String fileName = filesToPrint[i].getName();

            PrintJob pj = new PrintJob(fileName);
            String jobtype = pj.getJobtype();
            Timestamp timestamp = pj.getTimestamp();
            String workstationCode = pj.getOwnerCode();

            if ((jobtype == null) || (timestamp == null) || (workstationCode == null)) {
                continue;
            }

            pj.setOwner(workstationCode);

            // Linear search per file: 50 files and 20 workstations take at most 1000 code
            // comparisons.
            for (int w = 0; w < workstations.size(); w++) {
                Workstation ws = workstations.get(w);

                if (workstationCode.equals(ws.getCode())) {
                    pj.setOwner(ws.getDescription());

                    break;
                }

            }

            al.add(pj);
        }

        return al;
    }

    /**
     * Deletes one print-job file and returns File.delete's result. Folder and file name are joined
     * as strings without a separator, so the folder value must end with one for the parent check
     * to match. Both paths are made canonical, and a file whose parent is not exactly the
     * print-job folder, such as a name containing .. or a subfolder, is refused with false.
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public boolean deletePrintJob(String fileName) throws ServerArchipelException {
        String folderPath = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());

        try {
            File baseFolder = new File(folderPath).getCanonicalFile();
            File file = new File(folderPath + fileName).getCanonicalFile();

            if (!baseFolder.equals(file.getParentFile())) {
                return false;
            }

            return file.delete();
        } catch (Exception ex) {
            // Exceptions such as a failing canonical-path lookup are logged with the cannot-delete
            // message and give false.
            ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("msgCannotDelete") + " " + folderPath +
                fileName + "!");

            return false;
        }
    }

    /**
     * Prints the named job files one by one and reports progress to the client callback. Each file
     * is printed with the job type parsed from its name, followed by a printed or error message
     * and one step of the progress bar. Cancellation ends quietly, other exceptions appear as the
     * listener's error message, and endProcess runs in every case.
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void printJobs(CallbackObject pl, ArrayList printJobList, String printer) throws ServerArchipelException
    {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();

            String printBatchPath = null;

            try {
                printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
                printBatchPath = null;
            }
            
            String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();

            // print job folder
            String folder = ABSFolders.getInstance().getPrintJobsFolder(plantCode);

            // A null or empty list still starts and ends the progress process but prints nothing.
            if ((printJobList != null) && !printJobList.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("msgSending1") + " " + printJobList.size() + " " +
                    getResourceBundle().getString("msgSending2") + ".");

                Iterator it = printJobList.iterator();

                while (it.hasNext()) {
                    String fileName = (String) it.next();

                    PrintJob pj = new PrintJob(fileName);

                    boolean success = PrintingEngineManager.printAsciiFile2(ExceptionHandlerBase.getErrorLog(), printBatchPath,pj.getJobtype(),
                        fileName,plantCode, printer, getResourceBundle().getString("msgnot_found_1"));

                    if (success) {
                        proxyPL.setMessage(getResourceBundle().getString("msgFilePrinted1") + " " + folder + fileName + " " +
                            getResourceBundle().getString("msgFilePrinted2") + ".");
                    } else {
                        proxyPL.setMessage(getResourceBundle().getString("msgFileError") + " " + folder + fileName + "!");
                    }

                    proxyPL.incrementBar();
                }
            }
        } catch (ProcessCancelledException e) {
            // process cancelled, endProcess is managed in finally clause
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            proxyPL.setErrorMessage(ex.getMessage());
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * Creates a new report in the database, plus its invoice appendix definition when the report is used as one
     */
    @AbsTransactional(doCommit = true)
    public long addUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
        // The argument must be an InvoiceAppendixDefinition; the report inside it is what gets
        // created first.
        InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;

        // The returned ID is the report's ID, not the appendix definition's.
        long id = genericCreate(iad.getUserDefinedReport());

        // Only reports flagged for use as an invoice appendix get an appendix definition; its ID
        // and its appendix type are both set to -1 before it is created.
        if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {
            iad.setID(-1);
            iad.setInvoiceAppendixType(-1);

            genericCreate(iad);
        }

        return id;
    }

    /**
     * Updates the report. When the report is flagged as an invoice appendix, the definition is
     * updated if it already has a positive ID and created otherwise. Clearing the flag leaves an
     * existing definition as it is.
     */
    @AbsTransactional(doCommit = true)
    public void updateUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
        InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;
        genericUpdate(iad.getUserDefinedReport());

        if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {

            if (iad.getID() > 0) {
                genericUpdate(iad);
            } else {
                genericCreate(iad);
            }

        }
    }

    /**
     * Returns a collection of UserGroupPerUserDefinedRpt
     */
    public List<UserGroupPerUserDefinedRpt> getAllUserGroupPerUserDefinedReport(long userDefinedReportID)
        throws ServerArchipelException {
        return pdUserGroupPerUserDefinedRpt.loadAll(userDefinedReportID);
    }

    /**
     * Updates the UserGroupPerUserDefinedReports for a certain UserDefinedReport
     */
    @AbsTransactional(doCommit = true)
    public void updateUserGroupPerUserDefinedReport(long userDefinedReportID, List allUserGroupPerUserDefinedReport)
        throws ServerArchipelException {
        pdUserGroupPerUserDefinedRpt.storeAll(userDefinedReportID, allUserGroupPerUserDefinedReport);
    }

    /**
     * Deletes the UserGroupPerUserDefinedReport of a user group from a UserDefinedReport
     */
    @AbsTransactional(doCommit = true)
    public void deleteUserGroupPerUserDefinedReport(long userDefinedReportID, long userGroupID)
        throws ServerArchipelException {
        pdUserGroupPerUserDefinedRpt.removeUserGroupPerUserDefinedRpt(userDefinedReportID, userGroupID);
    }

    /**
     * GetAll the Dialogs that have predefined reports
     */
    public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException {
        return pdDialogs.getAllDialogsPredefinedReport();
    }

    /**
     * GetAll the PredefinedReports for the specified dialog
     */
    public List<PredefinedReport> getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException {
        return pdDialogs.getAllPredefinedReportForDialog(dialogID);
    }

    /**
     * Returns the default configured label layout for the plant and print engine of the label printer
     */
    public LabelLayout getDefaultConfiguredLabelLayout(LabelPrinter labelprinter) throws ServerArchipelException {
        // The default layout is looked up by the printer's plant and print engine, so both must be
        // loaded on the printer passed in.
        return pdLabelLayout.getDefaultConfiguredLabelLayout(labelprinter.getPlant().getID(), labelprinter.getLabelPrintEngine().
            getID());
    }

    /**
     * Returns the Dialogs for which user instructions can be defined
     */
    public List<Dialogs> getAllPredefinedScreens() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("DEFINEUSERINSTRUCTIONS", 1, Integer.valueOf(1), 9);

        return pdDialogs.getCollectionLicensedForPlant(sc, getSession().getCurrentBusinessUnit().getPlant().getID());
    }

    /**
     * Delete an Instruction for a customer
     */
    @AbsTransactional(doCommit = true)
    public void deleteGeneralUserInstructionPerCust(long generalUserInstructionID, long customerID) throws ServerArchipelException {
        pdGeneralUserInstructionPerCust.removeGeneralUserInstructionPerCust(generalUserInstructionID, customerID);
    }

    /**
     * Returns the UserInstruction for a specific dialogName and customer
     *
     */
    public HashMap getInstructionsPerScreen(Customer customer, String dialogName) throws ServerArchipelException {
        // A null customer is sent as customer ID -1, with checkIfExists false.
        return pdUserInstructionPerScreen.getInstructionsPerScreen((customer != null) ? customer.getID() : -1, dialogName, false);
    }

    /**
     * Returns the UserInstruction for a specific dialogName and customer
     *
     */
    public HashMap getInstructionsPerScreen(long customerId, String dialogName, boolean checkIfExists)
        throws ServerArchipelException {
        return pdUserInstructionPerScreen.getInstructionsPerScreen(customerId, dialogName, checkIfExists);
    }

    public boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException {
        return pdUserInstructionPerScreen.hasUserInstructionsDefinedForDialog(customerId, dialogName);
    }

    /**
     * Answers whether any user-instruction row exists for the dialog code. The justFirstRecord
     * condition goes in with a null value next to the code condition, and only whether the result
     * is empty is used.
     */
    public boolean hasUserInstructionsPerScreen(String dialogName) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("code", 1, dialogName, 9);
        sc.addCondition("justFirstRecord", 1, null, 9);
        Transaction.startCaching(CacheManager.OBJECTS);

        List<UserInstructionPerScreen> allUserInstructionPerScreen = genericGetAll(sc,UserInstructionPerScreen.class);

        return !allUserInstructionPerScreen.isEmpty();
    }

    /**
     * Method to know wheter a user instruction is configured as a default massage (IS set to display automatically)
     *
     */
    public boolean isAutomaticUserDisplay(Customer customer, String dialogName) throws ServerArchipelException {
        return pdUserInstructionPerScreen.isAutomaticUserDisplay(customer, dialogName);
    }

    /**
     * Method to know wheter a general instruction is configured as a default general massage (IS set to display automatically)
     *
     */
    public boolean isAutomaticGeneralDisplay(Customer customer, String dialogName) throws ServerArchipelException {
        return pdUserInstructionPerScreen.isAutomaticGeneralDisplay(customer, dialogName);
    }

    @AbsTransactional(doCommit = true)
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID,
        long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice) throws ServerArchipelException {
        return applicationAccessService.createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID,
            quantity, isReprint, userSaysToInvoice);
    }

    @AbsTransactional(doCommit = true)
    public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
    	Main.getBean(LabelPrintersManager.class).actionsAfterPrintLabelDirectly(printQueue, printedOK);
    }

    /**
     * Returns the character set for labels: EXPORTCHARSETSPARK if it is not 0, otherwise
     * EXPORTCHARSET. Example: 0 and 5 give 5, while 3 and 5 give 3. Any exception while reading
     * the settings is logged and gives 0.
     */
    public int getChSetForLabels() throws ServerArchipelException
    {
        try {
            int chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSETSPARK");

            if (chset == 0) {
                chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSET");
            }

            return chset;

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return 0;
    }

    public List<LabelPrintEngine> getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException {
        return pdEngine.getLabelPrinterEngines(sc, hasSpark);
    }

    public Map<Long,String> getAllSysUsersFromUserGroup(long userGroupID) throws ServerArchipelException {
        return pdSysUserProfile.getAllSysUsersFromUserGroup(userGroupID);
    }

    @AbsTransactional(doCommit = true)
    public void updateUsersForChangePasswordNextLogin(List<Long> sysUserIDs) throws ServerArchipelException {
        pdSysUserProfile.updateUsersForChangePasswordNextLogin(sysUserIDs);
    }

    public boolean isDialogDefinedForUserGroup(String dialogCode) throws ServerArchipelException {
        // Uses the user group of the session's system user.
        return pdMenu.isDialogDefinedForUserGroup(getSession().getSysUserProfile().getUserGroup().getID(), dialogCode);
    }

    public boolean isDialogAccessibleForUserGroup(String dialogCode) throws ServerArchipelException {
        return applicationAccessService.isDialogAccessibleForUserGroup(dialogCode, -1);
    }

    public boolean isSwitchBoardConsPointDlgReadOnly(long customerID, boolean filteredByBusinessUnit)
        throws ServerArchipelException {
        return applicationAccessService.isSwitchBoardConsPointDlgReadOnly(customerID, filteredByBusinessUnit);
    }

    public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
        return pdEngine.countSparkPrinterEngines(plantID);
    }

    /**
     * Method to load all the Dwh_SettingsPerTable of the given datawarehouse settings
     *
     */
    public List<DwhSettingsPerTable> getAllDwh_SettingsPerTable(long id) throws ServerArchipelException {
        return pdDwhSettingsPerTable.loadAll(id);
    }

    /**
     * Method to UPDATE all the active datawarehouse table for the selected datawarehouse
     */
    @AbsTransactional(doCommit = true)
    public void updateAllDwh_SettingsPerTable(ArrayList changedDwhSettingsPerTable)
        throws ServerArchipelException {
        // A null or empty list returns early with nothing stored.
        if ((changedDwhSettingsPerTable == null) || changedDwhSettingsPerTable.isEmpty()) {
            return;
        }

        // storeAll is called with -1 as the owning settings ID; the rows to write come only from
        // the list.
        pdDwhSettingsPerTable.storeAll(-1, changedDwhSettingsPerTable);
    }

    /**
     * Method to UPDATE the datawarehouse settings, creating them when they do not exist yet
     */
    @AbsTransactional(doCommit = true)
    public void updateDwh_Settings(DwhSettings obj) throws ServerArchipelException
    {
        // Works as an upsert: an update that finds no row raises NoDataFoundException, and the
        // same object is then created.
        try {
            genericUpdate(obj);
        } catch (NoDataFoundException e) {
            genericCreate(obj);
        }
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void registerImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
        serverSessionMgr.registerImportProcessForBusinessUnit(getSession(), businessUnitID);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void unregisterImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
        // Clears the import lock on the calling session by setting it to -1. Registering goes
        // through serverSessionMgr, while releasing only touches the session.
        getSession().setLockedImportBusinessUnitID(-1);
    }

    public List<Dialogs> getDialogsForComboBoxBySelectionCriteria(SelectionCriteria sc)
        throws ServerArchipelException {
        // Criteria that carry an OnlySecurityDialogs or FLEXFIELDS condition go to the generic
        // loader. Any other criteria, including null, go to the PDDialogs combo-box query.
        if ((sc != null)
                && ((sc.getConditionForField("OnlySecurityDialogs") != null) ||
                    (sc.getConditionForField("FLEXFIELDS") != null))) {
            return genericGetAll(sc,Dialogs.class);
        }

        return pdDialogs.getDialogsForComboBox(sc);
    }

    public List<Dialogs> getDialogsForComboBoxForProcessLog(long lFromDate, long lToDate, long plantId) throws ServerArchipelException
    {
	// The long dates become java.sql.Date values, and the combo-box query receives null criteria
	// plus the date range and plant.
	Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
	Date toDate = ABSDateUtils.fromLongToDate(lToDate);
	
	return pdDialogs.getDialogsForComboBox(null, fromDate, toDate, plantId);
    }

    public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException {
        return pdDialogs.getWebDialogsForComboBox(type);
    }

    public List<WebMenuDialog> getAllWebDialogsForComboBox() throws ServerArchipelException {
        return pdDialogs.getAllWebDialogsForComboBox();
    }

    public List<Process> getProcessListAllowedForCurrentUserPlant() throws ServerArchipelException {
        return pdProcess.getProcessListAllowedForCurrentUserPlant();
    }

    // Function for LogProcessStatus
    public PersistentObject getAbsLogProcessJobPart(long id) throws ServerArchipelException {
        // Loads the job part, attaches its lines through a condition on the part ID, then loads
        // the parent job in place when the part links to one.
        AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart(id);
        pdAbsLogProcessJobPart.load(absLogProcessJobPart);

        SelectionCriteria selectionCriteria2 = new SelectionCriteria();

        selectionCriteria2.addCondition("ABSLOGPROCESSJOBPART", 1,
            Long.valueOf(id), 9);
        absLogProcessJobPart.setAllAbsLogProcessJobLines(pdAbsLogProcessJobLine.getCollection(selectionCriteria2));

        if (absLogProcessJobPart.getAbsLogProcessJob() != null) {
            pdAbsLogProcessJob.load(absLogProcessJobPart.getAbsLogProcessJob());
        }

        return absLogProcessJobPart;
    }


	/**
	 * @return the id of the abs_log_process_job for this plant_process
	 */
	public long getAbsProcessLogForPlantProcess(long plantID) throws ServerArchipelException
	{
		return pdPlantProcess.getAbsProcessLogForPlantProcess(plantID);
	}


	public List<AbsLogProcessJobPart> getSubProcessNameForLog(long subProcessId,
			AbsLogProcessJobPart.SubProcessLogName subProcessLogName, Timestamp fromDate, Timestamp toDate)
			throws ServerArchipelException
	{
		return pdAbsLogProcessJobPart.getSubProcessNameForLog(subProcessId, subProcessLogName, fromDate, toDate);
	}


	/**
	 * Writes the log of the given process job (part) to a file. The callback will be notified for progress.
	 */
	public File writeAbsLogProcessJob(CallbackObject pl, long absLogProcessJobId, long absLogProcessJobPartId)
			throws ServerArchipelException
	{
		// ViewProcessLog is fetched per call; it writes the log, reports progress through pl and
		// returns the File.
		ViewProcessLog viewProcessLog = Main.getBean(ViewProcessLog.class);
		return viewProcessLog.viewProcessLog(pl, absLogProcessJobId, absLogProcessJobPartId);
	}


	public boolean canBeReportServerClusterDisconnected(long repServerClusterID, boolean isDefault) throws ServerArchipelException
	{
		return pdReportServerCluster.canBeDisconected(repServerClusterID, isDefault);
	}


	public long countRSCDefault() throws ServerArchipelException
	{
		return pdReportServerCluster.countRSCDefault();
	}


	@AbsTransactional(doCommit = true)
	public void storeDialogs(List<Dialogs> objList) throws ServerArchipelException
	{
		// A null list returns at once; otherwise each dialog is updated in list order within this
		// one committing call.
		if (objList == null) return;
		Iterator<Dialogs> itList = objList.iterator();
		while (itList.hasNext())
		{
			Dialogs obj = itList.next();
			genericUpdate(obj);
		}
	}


	@AbsTransactional(doCommit = true)
	public void removeRSCOnDialogs(long id) throws ServerArchipelException
	{
		// The dialog is loaded in full first, so the update writes back its stored values with
		// only the report server cluster cleared.
		Dialogs dlg = new Dialogs(id);
		pdDialogs.load(dlg);
		dlg.setReportServerCluster(null);
		genericUpdate(dlg);
	}


	public List<String> getNlsValue(String nlsParameter) throws ServerArchipelException
	{
		return pdDwhSettings.getNlsValue(nlsParameter);
	}


	public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException
	{
		return pdDwhSettings.getDateCurrentFormat(dateFormat);
	}


	public List<AbsLog> getAbsLogMessagesStatistics(SelectionCriteria sc, long noOfMessages) throws ServerArchipelException
	{
		return pdAbsLog.getAbsLogMessagesStatistics(sc, noOfMessages);
	}


	@AbsTransactional(doCommit = true)
	public void updateAllDwh_StringDesc(ArrayList changedDataTranslations) throws ServerArchipelException
	{
		if (changedDataTranslations == null || changedDataTranslations.isEmpty()) return;
		pdDwhString.storeAllStringDesc(changedDataTranslations);
	}


	/**
	 * Runs a database script for a plant and records an execution history row when the script asks
	 * for one. A plant process with ID -1 carries the plant and the script to
	 * ProcessDatabaseScript. A failure sets result 1 on the history row and is not rethrown; on
	 * success the result field keeps its default.
	 */
	@AbsTransactional(doCommit = true)
	public void executeDatabaseScriptScript(CallbackObject pl, DatabaseScript databaseScript, long plantID, int scriptType)
			throws ServerArchipelException
	{
		PlantProcess plantProcess = new PlantProcess(-1L);
		plantProcess.setPlant(new Plant(plantID));
		plantProcess.setScheduledScript(databaseScript);
		DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
		try
		{
			Main.getBean(ProcessDatabaseScript.class).run(pl, plantProcess, scriptType);
		}
		catch (Exception e)
		{
			// result 1 marks a failed execution
			databaseScriptExecution.setResult(1);
		}
		// Checked after the run, on the script held by the plant process. A null script, or one
		// without execution history, ends the method without a history row.
		if (plantProcess.getScheduledScript() == null || !plantProcess.getScheduledScript().isExecutionHistory()) { return; }
		databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
		// Reference, comment and script text come from the script argument, while the linked
		// script is the one on the plant process.
		databaseScriptExecution.setReference(databaseScript.getReference());
		databaseScriptExecution.setComment(databaseScript.getComment());
		databaseScriptExecution.setScript(databaseScript.getScript());
		genericCreate(databaseScriptExecution);
	}


	/**
	 * Works out the master server of this cluster, stores status 4 for it in the cluster content,
	 * and returns every plant process of the cluster. With no load balancer, or with a master ID
	 * of 0 or less, an empty list is returned and nothing is written. Errors while finding the
	 * master are wrapped in the restart-processes error.
	 */
	@AbsTransactional(doCommit = true)
	public List<PlantProcess> restartProcesses() throws ServerArchipelException
	{
		long masterAppServerId = -1L;
		ILoadBalancerSlave loadBalancer = serverLoadBalancer.getLoadBalancer();
		if (loadBalancer != null)
		{
			try
			{
				if (loadBalancer instanceof IMasterAppServer)
				{
					// A master server reports its own ID; a non-master asks for the master of its
					// cluster.
					masterAppServerId = loadBalancer.getActualApplicationServerId();
				}
				else
				{
					IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
					if (applicationServer == null) { throw new ServerArchipelException(getResourceBundle().getString(
							"msgError_occured_while_trying_to_restart_processes"), ""); }
					masterAppServerId = applicationServer.getID();
				}
			}
			catch (Exception e)
			{
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_restart_processes"), "", e);
			}
		}
		if (masterAppServerId <= 0L) { return new ArrayList<PlantProcess>(); }
		AppServerCluster appServerCluster = new AppServerCluster(serverLoadBalancer.getAppServerClusterID());
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(appServerCluster);
		// set the master server's status in the cluster before reloading its processes
		appServerClusterContent.setActualStatus(4);
		genericUpdate(appServerClusterContent);
		return applicationAccessService.getAllServerProcesses(serverLoadBalancer.getAppServerClusterID());
	}


	public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long rptID) throws ServerArchipelException
	{
		return pdInvoiceAppendixDefinition.getInvoiceAppendixDefinitionByReport(rptID);
	}


	public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException
	{
		return pdBusinessUnitPerUserGroup.getNrOfBUPerUserGroup(userGroupID);
	}


	public List<WebMenuDialog> getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException
	{
		return pdWebUserDialog.getAllLicensedWebDialogs(webUser);
	}


	/**
	 * Creates a web menu group and its dialogs. The group is stored first so each dialog can link
	 * to it. Then each dialog's descriptions are flagged for insert, the dialog is stored, and its
	 * auto-add action decides whether web users get it.
	 */
	@AbsTransactional(doCommit = true)
	public long addWebMenuGroup(WebMenuGroup webMenuGroup) throws ServerArchipelException
	{
		long id = genericCreate(webMenuGroup);
		// The new ID is set on the group before the loop because the dialogs link to this same
		// object.
		webMenuGroup.setID(id);
		if (webMenuGroup.getAllMenuDialogs() != null)
		{
			Iterator it2 = null;
			DescriptionObject descrObject = null;
			Iterator it = webMenuGroup.getAllMenuDialogs().iterator();
			WebMenuDialog wmd = null;
			while (it.hasNext())
			{
				wmd = (WebMenuDialog) it.next();
				wmd.setWebMenuGroup(webMenuGroup);
				it2 = wmd.getAllDescriptions().iterator();
				while (it2.hasNext())
				{
					descrObject = (DescriptionObject) it2.next();
					// 'I': description is to be inserted
					descrObject.setDbFlag('I');
				}
				wmd.setID(genericCreate(wmd));
				// values above 1 add the dialog to web users; 3 adds it to all of them
				if(wmd.getActionAutoAddToWebUsers() > 1){
					// Example: action 2 adds the dialog with allWebUsers false and action 3 with
					// true, while 0 or 1 adds it to no one here.
					pdWebUserDialog.addDialogToWebUsers(id, wmd.getID(), wmd.getActionAutoAddToWebUsers() == 3);
				}
			}
		}
		return id;
	}


	@AbsTransactional(doCommit = true)
	public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException
	{
		pdWebUserDialog.deleteWebUserDialog(webUserID, webMenuDialogID);
	}


	@AbsTransactional(doCommit = true)
	public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException
	{
		pdWebUserDialog.updateWebUserDialog(wud);
	}


	public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException
	{
		return pdWebUserDialog.loadWebUserDialog(wud);
	}


	public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive) throws ServerArchipelException
	{
		return pdWebUserDialog.getWebUsersPerWebDialog(webMenuDialogID, onlyActive);
	}


	public WebMenuGroup getWebMenuGroup(long webMenuGroupID) throws ServerArchipelException
	{
		return pdWebMenuGroup.getWebMenuGroup(webMenuGroupID);
	}


	@AbsTransactional(doCommit = true)
	public void updateWebMenuGroup(PersistentObject po, boolean updateSequences) throws ServerArchipelException
	{
		pdWebMenuGroup.updateWebMenuGroup(po, updateSequences);
	}


	@AbsTransactional(doCommit = true)
	public void updateAllWebMenuGroupsSequences(List all) throws ServerArchipelException
	{
		pdWebMenuGroup.updateAllWebMenuGroupsSequences(all);
	}


	@AbsTransactional(doCommit = true)
	public int setInactiveWebMenuDialogs() throws ServerArchipelException
	{
		return pdWebMenuDialog.setInactiveWebMenuDialogs();
	}


	@AbsTransactional(doCommit = true)
	public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers) throws ServerArchipelException
	{
		pdWebUserDialog.addDialogToWebUsers(webMenuGroupID, webMenuDialogID, allWebUsers);
	}


	public List<WebPortalEvent> getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException
	{
		return pdWebPortalEvent.getActiveWebUserSessions(onlyCurrentPlant);
	}


	public List<DTOWebUserDialog> getAllWebDialogs(long webUserID) throws ServerArchipelException
	{
		return pdWebUserDialog.getAllWebDialogs(webUserID);
	}


	public List<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException
	{
		return pdWebUser.getWebUsersPerCustomer(customerID);
	}


	public List<LabelPrinter> getAllLabelPrintersForPlant(long plantID) throws ServerArchipelException
	{
		return pdLabelPrinter.getAllLabelPrintersForPlant(plantID);
	}


	public List<ERPLogMessage> getAllERPLogMessages(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdAbsLog.getAllERPLogMessages(sc);
	}


	public ArrayList getDynamicCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdAbsLog.getDynamicCollection(sc);
	}


	public boolean existsSequence(String sequenceName) throws ServerArchipelException
	{
		return pdBusinessUnit.existsSequence(sequenceName);
	}


	@AbsTransactional(doCommit = true)
	public void markToDeleteERPLogMessage(String erpTableName, long tranferID) throws ServerArchipelException
	{
		pdAbsLog.markToDeleteERPLogMessage(erpTableName, tranferID);
	}


	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException
	{
		return pdWorkstation.getWorkstationForSpecialScan(workstationID);
	}


	@AbsTransactional(doCommit = true)
	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException
	{
		pdWorkstation.updateLastSpecialScan(workstationID, specialScanID);
	}


	public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException
	{
		return pdWebUserDialog.existsNotLicensedDialogsForPlant(webUser);
	}
	
	public void reassignContactsToAnotherSystemUser(CallbackObject pl, long fromSystemUserID, long toSystemUserID, 
			long customerID, long contactCategoryID, 
			boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,  
			boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit)
			throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)
		{
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try
		{
			if (proxyPL != null) proxyPL.startProcess();
			if(canCommit){
				Main.getBean(ReassignContacts.class).reassignContactsWithCommit(proxyPL, fromSystemUserID, toSystemUserID, customerID,
						contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, 
				 		isPriorityHigh, isPriorityMedium,  isPriorityLow);
			}else{
				Main.getBean(ReassignContacts.class).reassignContacts(proxyPL, fromSystemUserID, toSystemUserID,
						customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, 
				 		isPriorityHigh, isPriorityMedium,  isPriorityLow, canCommit);
			}
		}
		catch(ProcessCancelledException pc)
		{
			//if the process was cancelled, do nothing
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
			if (proxyPL != null)
			{
				proxyPL.endProcess(getSession());
			}
		}
	}
	
	
	public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException{
		return pdWorkstation.isWorkstationAssignedToPDA(workstationID);
	}
	
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long excludeSorTexxDeviceConfigId, long workstationId, boolean loadDetails) throws ServerArchipelException{
		return pdSorTexxDeviceConfig.getSorTexxDeviceConfigForWorkstation(excludeSorTexxDeviceConfigId, workstationId, loadDetails);		
	}
	
	public List<Workstation> getWorkstationsNotConnectedToSorTexxDeviceConfig(long exceptSorTexxDeviceConfigId, long plantId) throws ServerArchipelException{
		return pdSorTexxDeviceConfig.getWorkstationsNotConnectedToSorTexxDeviceConfig(exceptSorTexxDeviceConfigId, plantId);
	}
	
	public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException
	{
		return pdSysUserProfile.getLanguageFromSystemUser(userName);
	}


	@AbsTransactional(doCommit = true)
	public void saveWebUserGridSettingsLaundryDefault(String page, String value) throws ServerArchipelException
	{
		// Stores the setting under the web user with login name LAUNDRYDEFAULT, the same user that
		// getSavedWebUserGridSettings falls back to.
		WEBUser defaultLaundry = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
		applicationAccessService.saveWebUserGridSettings(defaultLaundry.getID(), page, value);		
	}

	/**
	 * Saves a batch of grid settings for web users that may arrive with only a login name. A null
	 * or empty list does nothing. An entry without a login name, or whose name cannot be resolved
	 * to an ID, is logged and skipped instead of failing the batch.
	 */
	@AbsTransactional(doCommit = true)
	public void saveWebUserGridSettings(ArrayList<WebUserGridSettings> list) throws ServerArchipelException
	{
		if(list == null || list.isEmpty()){
			return;
		}
		// Caches login name to ID for this call. With entries for user1, user1 and user2, the
		// database is asked once for user1 and once for user2; names that are not found are not
		// cached.
		HashMap<String, Long> webUserData = new HashMap<String, Long>();
		Long webUserID = null;
		for (WebUserGridSettings wugs : list){
			if(wugs.getWebUser() == null || wugs.getWebUser().getLoginName() == null || "".equals(wugs.getWebUser().getLoginName().trim())){
				ExceptionHandlerServer.addToLog("WebUserGridSettings with no web user received");
				continue;
			}
			// Entries that already carry a positive ID skip the lookup.
			if(wugs.getWebUser().getID() <= 0){
				webUserID = webUserData.get(wugs.getWebUser().getLoginName());
				if(webUserID != null && webUserID > 0){
					wugs.getWebUser().setID(webUserID);
				}else{				
					WEBUser wu = pdWebUser.getWEBUserByLoginName(wugs.getWebUser().getLoginName());
					if(wu != null){
						wugs.getWebUser().setID(wu.getID());
						webUserData.put(wugs.getWebUser().getLoginName(), wu.getID());
					}
				}
			}
			if(wugs.getWebUser().getID() > 0){
				applicationAccessService.saveWebUserGridSettings(wugs.getWebUser().getID(), wugs.getPage(), wugs.getValue());		
			}else{
				ExceptionHandlerServer.addToLog("Could not find the web user ID for property. Propery not stored for web user: " + wugs.getWebUser().getLoginName());
			}
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException{
		applicationAccessService.saveWebUserGridSettings(webUserID, page, value);
	}
	
	public WebUserGridSettings getSavedWebUserGridSettings(long webUserID, String page) throws ServerArchipelException
	{
		// The user's own setting for the page wins. When none is stored, the LAUNDRYDEFAULT user's
		// setting for that page is returned, and null if that user or that setting is missing too.
		WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
		if(wugs == null){
			WEBUser wu = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
			if(wu != null){
				wugs = pdWebUserGridSettings.getByWebUserIDAndPage(wu.getID(), page);
			}
		}
		return wugs;
	}

    @Override
    @AbsTransactional(doCommit = true)
    public void saveWebUserSearchSettings(List<WebUserSearchSettings> propertiesToBeSaved) throws ServerArchipelException {
        // Entries are saved one by one through the service, each keyed by its web user's ID, page
        // and property, so every entry must carry a web user with its ID.
        for (WebUserSearchSettings wuss : propertiesToBeSaved) {
            applicationAccessService.saveWebUserSearchSettings(wuss.getWebUser().getID(), wuss.getPage(), wuss.getProperty(), wuss.getValue());
        }
    }

    @Override
    public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException {
        return pdWebUserSearchSettings.getSearchSettingsForPage(webUserID, page);
    }

    @Override
    public GridView getLastGridView(long gridId) throws ServerArchipelException {
        return pdGridView.getLastGridView(gridId);
    }

	@Override
    public ArrayList<GridView> getAllGridViewsForGrid(long gridId) throws ServerArchipelException {
        return pdGridView.getAllGridViewsForGrid(gridId);
    }

	@Override
    @AbsTransactional(doCommit = true)
    public long createGridView(GridView gridView) throws ServerArchipelException {
        return pdGridView.create(gridView);
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void storeGridView(GridView gridView) throws ServerArchipelException {
        pdGridView.store(gridView);
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void deleteGridView(long gridViewId) throws ServerArchipelException {
        // don't allow delete if gridView is used
        if (!pdLastUsedGridView.existsLastUsedGridView(gridViewId)) {
            genericDelete(gridViewId, GridView.class);
        } else {
            // msgGvInUse is raised when some user's last-used record still points at the view, and
            // nothing is deleted.
            throw new ServerArchipelException(getResourceBundle().getString("msgGvInUse"));
        }
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void updateLastUsedGridView(long gridId, long gridViewId) throws ServerArchipelException {
        // The last-used view is stored per grid and per session user.
        long systemUserId = getSession().getSysUserProfile().getID();

        GridView gridView = new GridView(gridViewId);
        LastUsedGridView lastUsedGridView = pdLastUsedGridView.getLastUsedGridViewForGrid(gridId, systemUserId);
        // Upsert: an existing record only gets its view changed; otherwise a new record is created
        // for the grid, view and user.
        if (lastUsedGridView != null) {
            lastUsedGridView.setView(gridView);
            genericUpdate(lastUsedGridView);
        } else {
            lastUsedGridView = new LastUsedGridView();
            lastUsedGridView.setGrid(new Grid(gridId));
            lastUsedGridView.setView(gridView);
            lastUsedGridView.setSystemUserID(systemUserId);
            genericCreate(lastUsedGridView);
        }
    }

    /**
     * Stores a grid definition with its columns and views, in one of two modes. A grid not yet
     * stored is created with its columns, a shared All view that becomes the default, and one view
     * per saved selection criteria of the grid. A grid already stored only gets the columns it
     * lacks, a rebuilt default view when that view has no columns, and misc filters for header
     * components it does not yet know.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void storeGridAndRelatedData(String gridName, ArrayList<String> columnNames, ArrayList<ViewColumn> visibleColumns, HashMap headerInfo) throws ServerArchipelException {


        // The grid name decides the mode: null from findGridByName means first-time creation.
        Grid grid = pdGrid.findGridByName(gridName);

        SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.addCondition("translatedescription", 1, Boolean.TRUE, 9);
        // Languages with translatedescription set; each new view gets one description per such
        // language.
        List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);

        GridView sharedViewAll = null;

        if (grid == null) {
            //create Grid
            grid = new Grid();
            grid.setName(gridName);

            //Create Columns
            if (columnNames != null) {
                GridColumn col = null;
                for (String column : columnNames) {
                    col = new GridColumn();
                    col.setName(column);
                    col.setGrid(grid);
                    // 'I' flags the column for insertion together with the grid by the
                    // genericCreate below.
                    col.setDbFlag('I');
                    grid.addColumn(col);
                }
            }
            grid.setID(genericCreate(grid));

            //create default view "All"
            sharedViewAll = new GridView();
            sharedViewAll.setShared(true);
            sharedViewAll.setGrid(grid);
            sharedViewAll.setOwnerUser(null);

            for (Language lang : allLanguages) {
                // Every language gets the same text, the All label from the server's resource
                // bundle.
                sharedViewAll.addDescription(new DescriptionObject(
                        'I', lang, getResourceBundle().getString("All")));
            }

            if (visibleColumns != null && !visibleColumns.isEmpty()) {
                for (int i = 0; i < visibleColumns.size(); i++) {
                    // The ViewColumn objects of visibleColumns are reused. Here they point at the
                    // All view, and later loops point the same instances at each criteria view
                    // before that view is created.
                    ViewColumn gridViewColumn = visibleColumns.get(i);
                    gridViewColumn.setGridView(sharedViewAll);
                    GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName());
                    // A name missing from the grid's columns is printed to standard output, and
                    // the view column keeps a null grid column.
                    if (gridCol == null) {
                        System.out.println("SEARCH FAILED for " + gridViewColumn.getGridColumn().getName());
                    }
                    gridViewColumn.setGridColumn(gridCol);
                    gridViewColumn.setDbFlag('I');
                    sharedViewAll.addViewColumn(gridViewColumn);
                }
            }

            // Each header component becomes a misc filter valued with String.valueOf of the map
            // value, so a null value is stored as the text null.
            if (headerInfo != null) {
                Set<String> compNames = headerInfo.keySet();
                for (String cn : compNames) {
                    ViewMiscFilter vmf = new ViewMiscFilter();
                    vmf.setDbFlag('I');
                    vmf.setComponentName(cn);
                    vmf.setGridView(sharedViewAll);
                    vmf.setValue(String.valueOf(headerInfo.get(cn)));
                    sharedViewAll.addViewMiscFilter(vmf);
                }
            }
            sharedViewAll.setID(genericCreate(sharedViewAll));

            // The All view becomes the grid's default view once both IDs exist.
            pdGrid.updateDefaultGridView(grid.getID(), sharedViewAll.getID());

            //get all selection criterias for the gridname
            List<SelectionCriteria> gridSelectionCriterias = pdSelectionCriteria.getSelectionCriteriasForGrid(gridName);
            // Each saved selection criteria of this grid name becomes a view of its own.
            if (gridSelectionCriterias != null) {
                GridView sharedViewSC = null;
                for (SelectionCriteria sc : gridSelectionCriterias) {

                    sharedViewSC = new GridView();
                    // A criteria whose isGlobal is Y, in any letter case, becomes a shared view;
                    // any other value, null included, gives a personal view.
                    sharedViewSC.setShared("Y".equalsIgnoreCase(sc.getIsGlobal()));
                    sharedViewSC.setGrid(grid);

                    //shared views have no owner, personal views belong to the criteria's user
                    if (sharedViewSC.isShared()) {
                        sharedViewSC.setOwnerUser(null);
                    } else {
                        sharedViewSC.setOwnerUser(new SysUserProfile(sc.getSystemUserID()));
                    }

                    for (Language lang : allLanguages) {
                        // The criteria's name serves as the description in every language.
                        sharedViewSC.addDescription(new DescriptionObject(
                                'I', lang, sc.getName()));
                    }

                    //create FILTERS for the GridView
                    // get all SelectionConditions of this selection criteria
                    List<SelectionCondition> selectionConditionList = this.pdSelectionCriteria.getSelectionConditionsForSelectionCriteriaByID(sc.getID());
                    if (selectionConditionList != null) {
                        ViewFilter vf = null;
                        for (SelectionCondition scc : selectionConditionList) {

                            vf = new ViewFilter();
                            vf.setGridView(sharedViewSC);
                            vf.setOperator(scc.getOperator());
                            vf.setValue(scc.getValue());
                            GridColumn gridCol = grid.getGridColumnByName(scc.getField());
                            // Conditions on fields that are not columns of the grid are dropped,
                            // so such a view can carry fewer filters than the criteria had.
                            if (gridCol == null) {
                                continue;
                            }
                            vf.setGridColumn(gridCol);
                            vf.setDbFlag('I');
                            sharedViewSC.addViewFilter(vf);
                        }
                    }

                    if (visibleColumns != null && !visibleColumns.isEmpty()) {
                        for (int i = 0; i < visibleColumns.size(); i++) {
                            ViewColumn gridViewColumn = visibleColumns.get(i);
                            gridViewColumn.setGridView(sharedViewSC);
                            GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName());
                            if (gridCol == null) {
                                System.out.println("SEARCH FAILED for " + gridViewColumn.getGridColumn().getName());
                            }
                            gridViewColumn.setGridColumn(gridCol);
                            gridViewColumn.setDbFlag('I');
                            sharedViewSC.addViewColumn(gridViewColumn);
                        }
                    }

                    if (headerInfo != null) {
                        Set<String> compNames = headerInfo.keySet();
                        for (String cn : compNames) {
                            ViewMiscFilter vmf = new ViewMiscFilter();
                            vmf.setDbFlag('I');
                            vmf.setComponentName(cn);
                            vmf.setGridView(sharedViewSC);
                            vmf.setValue(String.valueOf(headerInfo.get(cn)));
                            sharedViewSC.addViewMiscFilter(vmf);
                        }
                    }

                    sharedViewSC.setID(genericCreate(sharedViewSC));

                    //set converted in selection criterias
                    pdSelectionCriteria.convertSelectionCriteria(sc.getID());
                }
            }
        } else {
            //if grid exists: take columns and create only new columns
            List<GridColumn> gridColumns = pdGridColumn.loadAll(grid.getID());
            // The loaded columns are set on the grid, so later lookups by name see them.
            grid.setGridColumns(gridColumns);

            if (columnNames != null) {
                GridColumn col = null;
                for (String column : columnNames) {
                    // Column names are compared exactly, case included. Only unknown names are
                    // created, one genericCreate each.
                    boolean columnExists = false;
                    if (gridColumns != null) {
                        for (GridColumn gc : gridColumns) {
                            if (gc.getName().equals(column)) {
                                columnExists = true;
                            }
                        }
                    }
                    if (!columnExists) {
                        col = new GridColumn();
                        col.setName(column);
                        col.setGrid(grid);
                        grid.addColumn(col);
                        col.setID(genericCreate(col));
                    }
                }

                // The default view is rebuilt only inside this columnNames block, so a call with
                // null columnNames does not touch view columns.
                if (visibleColumns != null && !visibleColumns.isEmpty()) {
                    GridView defaultGridView = grid.getDefaultGridView();
                    if (defaultGridView != null && defaultGridView.getID() > 0) {
                        pdGridView.load(defaultGridView);
                        // Existing view columns are kept. Only a default view whose loaded column
                        // list is null gets its columns removed and recreated from visibleColumns.
                        if (defaultGridView.getViewColumns() == null) {
                            pdViewColumn.removeAll(defaultGridView.getID(), false);
                            for (int i = 0; i < visibleColumns.size(); i++) {
                                ViewColumn gridViewColumn = visibleColumns.get(i);
                                gridViewColumn.setGridView(defaultGridView);
                                // Looked up in the database by name and grid, which also finds
                                // columns created earlier in this call.
                                GridColumn gridCol = pdGridColumn.getGridColumnByName(gridViewColumn.getGridColumn().getName(), grid.getID());
                                gridViewColumn.setGridColumn(gridCol);
                                genericCreate(gridViewColumn);
                            }
                        }
                    }
                }
            }

            // New header components are added as misc filters to the grid's views; components
            // already known are left alone.
            if (headerInfo != null && !headerInfo.isEmpty()) {
                ArrayList<ViewMiscFilter> miscFilters = pdViewMiscFilter.getViewMiscFiltersForGrid(grid.getID());
                ArrayList<GridView> gridViews = pdGridView.getGridViewsForGrid(grid.getID(), -1L);
                Set<String> compNames = headerInfo.keySet();

                for (String cn : compNames) {
                    boolean exists = false;
                    for (ViewMiscFilter vmf : miscFilters) {
                        // Names longer than 30 characters are cut to their first 30 before being
                        // compared with the stored component names.
                        if (cn.length() > 30) {
                            cn = cn.substring(0, 30);
                        }
                        if (vmf.getComponentName().equals(cn)) {
                            exists = true;
                        }
                    }
                    ViewMiscFilter vmf = null;

                    if (!exists) {
                        // A new component gets one misc filter per view returned for the grid with
                        // user ID -1, each carrying the header value.
                        if (gridViews != null && !gridViews.isEmpty()) {
                            for (GridView gv : gridViews) {
                                vmf = new ViewMiscFilter();
                                vmf.setComponentName(cn);
                                vmf.setGridView(gv);
                                vmf.setValue(String.valueOf(headerInfo.get(cn)));
                                genericCreate(vmf);
                            }
                        }
                    }
                }
            }
        }
    }
    

    /**
     * Moves grid settings read from a file into the database for the session user, but only when
     * that user has no last-used view for the grid yet. It finds or creates the user's All view,
     * replaces the columns and misc filters of each personal non-shared view with the file's
     * columns and header values, and records the last-used view. The grid must already exist.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void storeGridAndRelatedDataFromFile(String gridName, ArrayList<ViewColumn> viewColumnsFromFile, HashMap headerInfo,
            String lastUsedSelectionCriteria) throws ServerArchipelException {
        Grid grid = null;
        LastUsedGridView lastUsedGridView = null;

        SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.addCondition("translatedescription", 1, Boolean.TRUE, 9);
        List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);

        grid = pdGrid.findGridByName(gridName);

        // When a last-used record is present, the block below is skipped and nothing changes.
        lastUsedGridView = pdLastUsedGridView.getLastUsedGridViewForGrid(grid.getID(), getSession().getSysUserProfile().getID());

        GridView gridViewAll = null;

        if (lastUsedGridView == null) {
            ArrayList<GridView> gridViewsForGrid = pdGridView.getGridViewsForGrid(grid.getID(), getSession().getSysUserProfile().getID());
            for (GridView gv : gridViewsForGrid) {
                // The All view is recognised by its description, in the user's language, matching
                // the bundle's All text; when several match, the last one wins.
                if (gv.getDescription(getSession().getSysUserProfile().getLanguage()) != null
                        && gv.getDescription(getSession().getSysUserProfile().getLanguage()).toString().equals(getResourceBundle().getString("All"))) {
                    gridViewAll = gv;
                }
            }
            // When none matches, a personal All view is created for the session user with that
            // text in every language.
            if (gridViewAll == null) {
                gridViewAll = new GridView();
                gridViewAll.setShared(false);
                gridViewAll.setGrid(grid);
                gridViewAll.setOwnerUser(getSession().getSysUserProfile());

                for (Language lang : allLanguages) {
                    gridViewAll.addDescription(new DescriptionObject(
                            'I', lang, getResourceBundle().getString("All")));
                }
                gridViewAll.setID(genericCreate(gridViewAll));
            }

            ArrayList<GridView> personalNonSharedGridViews = pdGridView.getPersonalNonSharedGridViews(grid.getID(), getSession().getSysUserProfile().getID());
            // Two passes: first the columns and misc filters of every personal view are deleted,
            // then each view gets the file's columns and header filters again.
            if (personalNonSharedGridViews != null) {
                for (GridView gv : personalNonSharedGridViews) {
                    //delete all (view Columns and miscFilters) for all views of user
                    pdViewColumn.deleteViewColumnsForGridView(gv.getID());
                    pdViewMiscFilter.deleteViewMiscFiltersForGridView(gv.getID());
                }

                for (GridView gv : personalNonSharedGridViews) {
                    if (viewColumnsFromFile != null && !viewColumnsFromFile.isEmpty()) {
                        // The same ViewColumn objects are pointed at each view in turn and created
                        // anew, so each view gets its own stored rows.
                        for (ViewColumn vc : viewColumnsFromFile) {
                            vc.setGridView(gv);
                            GridColumn gridCol = pdGridColumn.getGridColumnByName(vc.getGridColumn().getName(), grid.getID());
                            vc.setGridColumn(gridCol);
                            genericCreate(vc);
                        }
                    }
                    //create viewMiscFilters
                    if (headerInfo != null && !headerInfo.isEmpty()) {
                        Set<String> compNames = headerInfo.keySet();
                        ViewMiscFilter vmf = null;
                        for (String cn : compNames) {
                            vmf = new ViewMiscFilter();
                            vmf.setComponentName(cn);
                            vmf.setGridView(gv);
                            vmf.setValue(String.valueOf(headerInfo.get(cn)));
                            genericCreate(vmf);
                        }
                    }
                }
            }

            long lastUsedGridViewID = gridViewAll.getID();
            // The last-used view defaults to All. A name other than the All text that matches a
            // view of the grid replaces it.
            if (lastUsedSelectionCriteria != null && !lastUsedSelectionCriteria.equals(getResourceBundle().getString("All"))) {
                GridView gv = pdGridView.findGridViewByName(lastUsedSelectionCriteria, grid.getID());
                if (gv != null) {
                    lastUsedGridViewID = gv.getID();
                }
            }

            //set last used grid view
            LastUsedGridView lugv = new LastUsedGridView();
            lugv.setGrid(grid);
            lugv.setView(new GridView(lastUsedGridViewID));
            genericCreate(lugv);
        }
    }

    @Override
    public Grid findGridByName(String gridName) throws ServerArchipelException {
        //get grid on the base of name
        return pdGrid.findGridByName(gridName);
    }

    @Override
    public LastUsedGridView getLastUsedGridViewForGrid(long gridID) throws ServerArchipelException {
        //get last used gridview for grid, based on grid and SysUserProfileID
        LastUsedGridView data = pdLastUsedGridView.getLastUsedGridViewForGrid(gridID, getSession().getSysUserProfile().getID());
        if (data != null) {
            // The view of the last-used record is loaded in place, so the caller gets it filled in
            // along with the record.
            pdGridView.loadInfo(data.getView());
        }
        return data;
    }

    @Override
    public List<ViewColumn> getViewColumnsForGridView(long gridViewId) throws ServerArchipelException {
        return pdViewColumn.loadAll(gridViewId);
    }

    @Override
    public List<ViewFilter> getViewFiltersForGridView(long gridViewId) throws ServerArchipelException {
        return pdViewFilter.loadAll(gridViewId);
    }


    @Override
    @AbsTransactional(doCommit = true)
    public long createViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
        return pdViewFilter.create(viewFilter);
    }

  
    @Override
    @AbsTransactional(doCommit = true)
    public void storeViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
        pdViewFilter.store(viewFilter);
    }

  
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteViewFilter(long viewFilterId) throws ServerArchipelException {
        pdViewFilter.remove(viewFilterId);
    }

    @Override
    public List<ViewMiscFilter> getViewMiscFiltersForGridView(long gridViewId) throws ServerArchipelException {
        return pdViewMiscFilter.loadAll(gridViewId);
    }

    @Override
    public HashMap<String, Integer> getFormControls(long userId, String dialogCode) throws ServerArchipelException {
        return pdUserAccessRightsList.getAccessRights(userId, dialogCode);
    }
   
    @Override
    public ArrayList<UserAccessRightsList> getGeneralAccessRightListForUserGroup(long userGroupId) throws ServerArchipelException {
        return pdAccessRightsList.getAllForUserGroup(userGroupId);
    }

    @Override
    public List<SystemUserRole> getInheritedUserRoleList(long userGroupID) throws ServerArchipelException {
        return pdSysUserProfile.getInheritedUserRoles(userGroupID);
    }

    @Override
    public Timestamp getServerShutDownTime(long applicationServerId) throws ServerArchipelException {
        return pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId);
    }

    @Override
    public boolean isClusterUp(long appServerClusterID) throws ServerArchipelException {
        return pdAppServerCluster.isClusterUp(appServerClusterID);
    }

    @Override
    public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException {
        return pdSysUserProfile.getAllABSUsersThatDontHaveDomainUsers();
    }

    @Override
    public Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers) throws ServerArchipelException {
        return pdSysUserProfile.getDomainUsersThatHaveABSUsers(allDomainUsers);
    }

    @Override
    public boolean isBundleSortLabelLayoutDefined(long businessUnitID) throws ServerArchipelException {
        // Reads the business unit's bundle sort label layout column with a direct SQL query.
        // ABSNumberUtils.toInt converts the result with -1 as fallback, and any value other than
        // -1 counts as defined.
        return ABSNumberUtils.toInt(pdSysUserProfile.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = " + businessUnitID), -1) != -1;
    }

	@Override
    public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
        return pdUserGroup.getUserGroupsForWorkflow();
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException {
        pdUserGroupPerWorkflow.removeUserGroupPerWorkflow(workflowID, userGroupID);
    }

	@Override
    public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID) {
        return applicationAccessService.isWorkflowDialogLicensedForPlant(dialogCode, plantID);
    }
    
	@Override
    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException {
        return applicationAccessService.getNotLicensedWorkflowDialogs(dialogCodes, plantIDs);
    }

    @Override
    public List<WorkflowStep> getWorkflowStepsForWorflow(long workflowID) throws ServerArchipelException {
        return pdWorkflowStep.loadAll(workflowID);
    }

    @Override
    public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
        return pdWorkflow.getMaxDisplaySequenceForWorkflow();
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public List<obvatia.bl.Module> getModulesForDialog(String dialogCode) throws ServerArchipelException {
        // The module lookup needs the server version, error log, folders, company short name and
        // environment stage, all read at call time.
        return LicenseUtils.getModulesForDialog(dialogCode, serverMgr.retrieveServerVersion(), ExceptionHandlerBase.getErrorLog(), ServerConfig.getFolders(), databaseSettingsCache.getCompanyShortName(), databaseSettingsCache.getEnvironmentStage());
    }

    @Override
    public Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException {
        return pdWorkflow.getWorkflowForWizardMenu(workflowID);
    }

    /**
     * Looks a dialog up by code through the DIALOGS table, then fills it from the database and
     * from the license. Failures are only logged. An unknown code returns null, while a failure
     * after the ID was found returns the partly loaded dialog.
     */
    @Override
    public Dialogs getDialogByCode(String dialogCode) throws ServerArchipelException {
        Dialogs dialog = null;
        try {
            dialog = new Dialogs(HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", dialogCode));
            pdDialogs.loadInfo(dialog);
            pdDialogs.loadInfoFromLicense(dialog);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Dialog Code " + dialogCode + " was not found into database");
        }
        return dialog;
    }

    @Override
    public ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException {
        return pdWorkflow.getAllWorkflowsForToolbar(businessUnitID, userGroupID);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public boolean isDebugSystemSettingUsed() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.isImportedSSForDebug();
    }

    @Override
    public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException {
        return pdAppServerCluster.loadAllShutDownClusterMessages();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException {
        pdAppServerCluster.storeAllShutDownClusterMessages(dummyCluster);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateServerTimestamp2(long applicationServerId) throws ServerArchipelException {
        // Any failure is wrapped in a ServerArchipelException carrying the msgFail_to_load text
        // from ServerMessages_Res.
        try {
            pdApplicationServer.updateServerTimestamp(applicationServerId);
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            throw new ServerArchipelException("", res.getString("msgFail_to_load"), ex);
        }
    }

    /**
     * Writes one ISO-8859-1 CSV file per plant in the map and returns their paths. fileName acts
     * as a path prefix: with fileName /tmp/ and plant code P1 the file is
     * /tmp/DebugSystemSettings_PlantCode_P1.csv. A failed write is handled, but its path is still
     * added to the list.
     */
    @Override
    public List<String> exportSystemSettings(Map<Plant, Map<String, SystemSettingMin>> systemSettingsHT, String fileName) throws ServerArchipelException {
        List<String> files = new ArrayList<String>();
        if (systemSettingsHT != null) {
            //get all plant codes
            for (Map.Entry<Plant, Map<String, SystemSettingMin>> entry : systemSettingsHT.entrySet()) {
                Map<String, SystemSettingMin> systemSettingPerPlant = entry.getValue();
                // The plant code is read from the database by the map key's ID, not from the key
                // object.
                String plantCode = pdPlant.getPlantCodeByID(entry.getKey().getID());
                String fileToExport = fileName + "DebugSystemSettings_PlantCode_" + plantCode + ".csv";
                Path path = Paths.get(fileToExport);
                try (BufferedWriter fileOutput = Files.newBufferedWriter(path, Charset.forName("ISO-8859-1"))) {
                    SystemSettingDebugProcessing systemSettingDebugProcessing = Main.getBean(SystemSettingDebugProcessing.class);
                    systemSettingDebugProcessing.exportSystemSettingsPerPlant(fileOutput, systemSettingPerPlant);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, " ");
                }
                files.add(fileToExport);
            }
        }
        return files;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
        // Empty criteria load every plant.
        SelectionCriteria sc = new SelectionCriteria();
        List<Plant> allPlants = genericGetAll(sc, Plant.class);
        if (allPlants != null) {
            Iterator<Plant> it = allPlants.iterator();
            while (it.hasNext()) {
                Plant plant = it.next();
                // Plants whose hours difference is -999 are passed to plantService.updatePlant;
                // all others stay as stored.
                if (plant.getTimezoneHrsDiff() == -999) {
                    plantService.updatePlant(plant);
                }
            }
        }
    }

    /**
     * Decides with the CHANGEPASSWORDINMENU setting of the user's first plant. 1 allows the
     * change, 2 leaves it to the user group's password-change flag, and any other value refuses.
     * An unknown user name gives false.
     */
    @Override
    public boolean isUserAllowedToChangePassword(String userName) throws ServerArchipelException {
        SysUserProfile su = pdSysUserProfile.findSysUser(userName);
        if (su != null) {
            //get first plant
            Plant firstPlant = pdPlant.getFirstPlantForSystemUser(su.getID());

            //get System Setting
            int allowChangePwdSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(firstPlant, "CHANGEPASSWORDINMENU");
            if (allowChangePwdSysSetting == 2) {
                return su.getUserGroup().isPasswordChangeAllowed();
            }
            return allowChangePwdSysSetting == 1;
        } else {
            return false;
        }
    }

    /**
     * Builds a concurrent map of all system users keyed by ID and sized to the list. If loading
     * fails and the handler does not rethrow, the result is null, or a partly filled map when
     * iteration stopped midway.
     */
    @Override
    public ConcurrentMap<Long, SysUserProfile> getSysUsersInfoList() throws ServerArchipelException {
        ConcurrentMap<Long, SysUserProfile> sysUsersInfoLocal = null;
        try {
            List<SysUserProfile> c = pdSYSUser.getSystemUserList();
            Iterator<SysUserProfile> it = c.iterator();
            sysUsersInfoLocal = new ConcurrentHashMap<Long, SysUserProfile>(c.size());
            while (it.hasNext()) {
                SysUserProfile sysUserProfile = it.next();
                sysUsersInfoLocal.put(sysUserProfile.getID(), sysUserProfile);
            }
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(ex, res.getString("msgFail_to_load_system"));
        }
        return sysUsersInfoLocal;
    }

    @Override
    public List<AutomaticFlag> getAutomaticFlagsList() throws ServerArchipelException {
        return genericGetAll(null, AutomaticFlag.class);
    }

    /**
     * Suggests the next workstation identifier as the last one plus 1, so a last value of 41 gives
     * 42. Any failure is logged and 0 is returned.
     */
    @Override
    public String getCandidateWorkstationIdentifier() {
        String code = "0";
        try {
            return String.valueOf(pdWorkstation.getLastCandidateWorkstationIdentifier(getSession().getLocale()) + 1L);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot get candidate workstation identifier");
        }
        return code;
    }

    @Override
    public String getSysUserFullName(String userName) {
        String name = null;
        try {
            name = pdSysUserProfile.getSystemUserFullName(userName);

        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return name;
    }

    /**
     * Changes a system user's password after checks that each raise ChangePasswordException with
     * its own code: 3 when the old password does not match, 4 when new and retyped differ, 5 when
     * new equals old, and 6 on a complexity failure. On success the new encoded password is
     * stored, and the incorrect-login count, lock-out and change-at-next-login flag are reset.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void changeSystemUserPassword(String userName, String oldPassword, String newPassword,
            String retypePassword) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        SysUserProfile su = pdSysUserProfile.findSysUser(userName);
        // An empty old password is encoded as the text EMPTY, the same substitute the login checks
        // use.
        String oldPwd = "".equalsIgnoreCase(oldPassword) ? "EMPTY" : oldPassword;
        ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        // Encoded with the user ID as second argument and compared with the stored value.
        String hashedOldPassword = absEncryption.encrypt(oldPwd, su.getID());
        if (!su.getPassword().equals(hashedOldPassword)) {
            throw new ChangePasswordException(3,
                    res.getString("msgChangePwdInvalidUserOrPassword"));
        }
        if (!newPassword.equals(retypePassword)) {
            throw new ChangePasswordException(4,
                    res.getString("msgChangePwdMismatchNewPassword"));
        }
        // The same EMPTY substitute applies to an empty new password, and the equality check
        // compares the substituted values. Example: an empty old and an empty new password both
        // become EMPTY and fail with code 5.
        String newPwd = oldPassword != null && "".equalsIgnoreCase(newPassword) ? "EMPTY" : newPassword;
        if (newPwd.equals(oldPwd)) {
            throw new ChangePasswordException(5,
                    res.getString("msgChangePwdSamePassword"));
        }
        // The complexity rules come from the user's group and are checked on the raw new password.
        String errorMessage = validatePassword(newPassword, userName, su.getUserGroup().getPasswordComplexity(),
                su.getUserGroup().getMinPasswordLength());
        if (errorMessage != null) {
            throw new ChangePasswordException(6, errorMessage);
        }
        String hashedNewPassword = absEncryption.encrypt(newPwd, su.getID());
        su.setPassword(hashedNewPassword);
        su.setIncorrectLoginsSincePwChange((short) 0);
        su.setPasswordChangeTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
        su.setLockedOut(false);
        su.setChangePasswordNexLogin(false);
        genericUpdate(su);
    }

    /**
     * Returns an error message for a password that breaks the group's rules, or null when it
     * passes. Complexity 1 enforces only the group's minimum length, and only when that minimum is
     * above 0; a null password fails it. Complexity 2 needs at least 8 characters, upper and lower
     * case letters, a digit and a non-digit, and no occurrence of the login name in any case.
     * Other complexity values accept any password.
     */
    @Override
    public String validatePassword(String password, String loginName, int userGroupPasswordComplexity,
            int userGroupMinPasswordLength) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        String errMsg = null;
        switch (userGroupPasswordComplexity) {
            // No Constraint
            case 1:
                if (userGroupMinPasswordLength > 0) {
                    if (password == null || password.length() < userGroupMinPasswordLength) {
                        errMsg = res.getString("validatePasswordMinLength1") + " " + userGroupMinPasswordLength
                                + " " + res.getString("validatePasswordMinLength2");
                    }
                }
                break;
            // Simple Constraints
            case 2:
                // 8 characters long
                if (password.length() < 8) {
                    errMsg = res.getString("validatePasswordMinLength1") + " 8 "
                            + res.getString("validatePasswordMinLength2");
                    break;
                }
                // Is containing at least upper and lower characters
                boolean hasDigits = false;
                boolean hasUpperChars = false;
                boolean hasLowerChars = false;
                boolean containsAlpha = false;
                // One pass sets all four flags; containsAlpha counts any character that is not a
                // digit, punctuation included.
                for (int i = 0; i < password.length(); i++) {
                    char c = password.charAt(i);
                    hasDigits = hasDigits || Character.isDigit(c);
                    hasUpperChars = hasUpperChars || Character.isUpperCase(c);
                    hasLowerChars = hasLowerChars || Character.isLowerCase(c);
                    containsAlpha = containsAlpha || !Character.isDigit(c);
                }

                // Checks run in order and the first failure wins. Examples with login bob:
                // Abcdefg1 passes, abcdefg1 fails on case, Abcdefgh fails on digits, and Bob12345x
                // fails on the login name.
                if (!(hasUpperChars && hasLowerChars)) {
                    errMsg = res.getString("validatePasswordUpperAndLowerChars");
                    break;
                }
                if (!(containsAlpha && hasDigits)) {
                    errMsg = res.getString("validatePasswordDigitsAndAlpha");
                    break;
                }
                // Is not containing the user login name
                if (password.toLowerCase().indexOf(loginName.toLowerCase()) >= 0) {
                    errMsg = res.getString("validatePasswordContainsUserName");
                }
                break;
        }
        return errMsg;
    }

    /**
     * Starts from an empty map, so a failed load that ExceptionHandlerServer.handle does not
     * rethrow still returns a non-null map.
     */
    @Override
    public ConcurrentMap<String, ConcurrentMap<String, Long>> buildStatusesList() throws ServerArchipelException {
        ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT = new ConcurrentHashMap<String, ConcurrentMap<String, Long>>();
        try {
            statusesHT = pdStatus.getInnitialCollection();
        } catch (Exception e) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(e, res.getString("msgStatus_collection_not"));
        }
        return statusesHT;
    }

    /**
     * Same empty-map fallback as buildStatusesList, for the stays collection.
     */
    @Override
    public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> buildStaysList() throws ServerArchipelException {
        ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT = new ConcurrentHashMap<Integer, ConcurrentMap<Integer, Long>>();
        try {
            staysHT = pdStay.getInnitialCollection();
        } catch (Exception e) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(e, res.getString("msgStay_collection_not"));
        }
        return staysHT;
    }

    /**
     * Same empty-map fallback; only ServerArchipelException is caught here, so other exceptions
     * reach the caller.
     */
    @Override
    public Map<Long, ModificationGroup> buildModificationsGroupList() throws ServerArchipelException {
        Map<Long, ModificationGroup> mgHT = new HashMap<>();
        try {
            mgHT = pdModificationGroup.getAllModificationGroups();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, e.getMessage());
        }
        return mgHT;
    }

    /**
     * Same fallback and catch scope as buildModificationsGroupList, for repair types.
     */
    @Override
    public Map<Long, RepairType> buildRepairTypeList() throws ServerArchipelException {
        Map<Long, RepairType> repairTypeMap = new HashMap<>();
        try {
            repairTypeMap = pdRepairType.getAllRepairTypes();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, e.getMessage());
        }
        return repairTypeMap;
    }

    /**
     * Same fallback and catch scope as buildModificationsGroupList, for flags.
     */
    @Override
    public Map<Long, Flag> buildFlagList() throws ServerArchipelException {
        Map<Long, Flag> flagMap = new HashMap<>();
        try {
            flagMap = pdFlag.getAllFlags();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, e.getMessage());
        }
        return flagMap;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException {
        pdSysUserProfile.updateUserForLogOut(sysUserID);
    }

    /**
     * Releases the work orders and packing notes held at the workstation; createSystemUserSession
     * calls it through the proxy when the new session has a workstation.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void unblockOtherUsedObjects(long workstationId) throws ServerArchipelException {
        pdWorkstation.unblockAllWOinProcessAtWorkstation(workstationId);
        pdPackingNote.unlockPNsInProcessAtWorkstation(workstationId);
    }

    /**
     * Returns null after handling a failure to read the version.
     */
    @Override
    public VersionDto fillDatabaseVersion() throws ServerArchipelException {
        try {
            return pdApplicationServer.fillDatabaseVersion();
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"));
        }
        return null;
    }

    @Override
    public VersionDto fillOracleVersion() throws ServerArchipelException {
        try {
            return pdApplicationServer.fillOracleVersion();
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"));
        }
        return null;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long getSequenceNextVal(String seqName) throws ServerArchipelException {
        return pdSysUserProfile.getSequenceNextVal(seqName);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addPeakUsersTotalsRow() {
        pdPeakUsers.addPeakUsersTotalsRow();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void checkDatabaseSettingsNlsTerritory() {
        pdApplicationServer.checkDatabaseSettingsNlsTerritory();
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
        pdPeakUsers.storeUsers(singleUsers, fullUsers);
    }

    @Override
    public InternalImage getPlantLogo(long plantID) throws ServerArchipelException {
        return pdPlant.getImage(plantID);
    }

    @Override
    public Plant getPlantForLogin(long plantID) throws ServerArchipelException {
        Plant plant = new Plant(plantID);
        pdPlant.load(plant);
        return plant;
    }

    @Override
    public Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName)
            throws ServerArchipelException {
        return pdWorkstation.getWorkstation(code, searchSettingsByComputerName);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void storeLicenses(long stl, long ftl) throws ServerArchipelException {
        pdPeakUsers.storeLicenses(stl, ftl);
    }

    @Override
    public boolean isAnyProcessInProgress() throws ServerArchipelException {
        return pdPlantProcess.isAnyProcessInProgress();
    }

    @Override
    public long getResultSqlCount(String sqlCountStatement) throws ServerArchipelException {
        return pdApplicationServer.getResult(sqlCountStatement);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException {
        pdApplicationServer.fillTimezoneInPlantTable(timezone);
    }

    /**
     * The finally block hands the result to databaseLogging in every case, so a failed read sets
     * null there and null is returned.
     */
    @Override
    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        DatabaseSettingsLoggingInfo dsli = null;
        try {
            dsli = pdApplicationServer.retrieveDatabaseLoggingSettings();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading Database(Logging)Settings!");

        } finally {
            databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
        }
        return dsli;
    }

    /**
     * databaseLogging gets the passed settings even when the database update throws.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
        try {
            pdApplicationServer.updateDatabaseLoggingSettings(dsli);
        } finally {
            databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
        }
    }
  

  /**
   * Stores the fixed 'predefined report' information.
   * Entries come in groups of five: application, report, Dutch, English and German description.
   */
  @AbsTransactional(doCommit = true)
  public void storeFixedInfoPredefinedReport() throws ServerArchipelException
  {
    
    // Replaced below by the ID of the first system user before anything is written.
    long systemUserID = -1;
    
    // The length must stay a multiple of five, because entries are read as groups of dialog code,
    // report name and three descriptions; one missing item would shift every later group.
    String[] fixedInfo =  {
        "Batch", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
        "Batch", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "Batch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "Batch", "Invoice", "Faktuur", "Invoice", "Rechnung",

        "BulkDeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "BulkDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",

        "BoxLabel", "DeliveryNote", "Doos Label", "Box Label", "Packung Label",

        "BundleSortScan", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "ComplenenessCheckScansAndCounts", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "ComplenenessCheckScansAndCounts", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ComplenenessCheckScansAndCounts", "ContainerSticker", "Container stickers", "Container stickers", "Container Kleber",

        "ConfirmSterilization", "Sterilization", "Sterilisatie", "Sterilization", "Sterivorgang",

        "ConsolidatedInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "ConsolidatedInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "ConsolidatedInvoices", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
        "ConsolidatedInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "ConsolidatedInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
        "ConsolidatedInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

        "CorrectionTicket", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
        "CorrectionTicket", "WeightCorrectionTicket", "Weegcorrectie bon", "Weight Correction Ticket", "Korrektur Wiegezettel",
        "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "DeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "DeliveryNote", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
        "DeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "DeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "DeliveryNote", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
        "DeliveryNote", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "DeliveryNote", "BoxLabel", "Doos Label", "Box Label", "Packung Label",
        "DeliveryNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "DeliveryNote", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",
        "DeliveryNote", "ContainerContents", "Container inhoud", "Container Contents", "Behälterinhalt",
        "DeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",

        "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "DeliveryVariations", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
        "DeliveryVariations", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",

        "DeliveryVariations", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",

        "GarmentBatch", "BatchCards", "Partij kaart", "Batch Card", "Charge Karte",

        "GarmentBatch", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
        "GarmentDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "GarmentDeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "GarmentDeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "GarmentDeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",

        "GeneratePackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "GeneratePackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",

        "GenerateStatements", "Statement", "Openstaande posten overzicht", "Statement", "Übersicht Offene Posten",
        "GenerateStatements", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
        "InScan", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",

        "IssueGarmentsWODirect", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "IssueGarmentsWODirect", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",

        "IssueGarmentsWOFromStock", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "IssueGarmentsWOFromStock", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",

        "MaintainClientInvoices", "Invoice", "Cliënt faktuur", "Client invoice", "Bewohner Rechnung",
        "MaintainClientInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

        "MaintainDeliveryNotes", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "MaintainDeliveryNotes", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",

        "MaintainDeliveryNotes", "CorrectionTicket", "Correctiebon", "Correction Tickets", "Korrekturzettel",
        "MaintainDeliveryNotes", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "MaintainDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "MaintainDeliveryNotes", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "MaintainDeliveryNotes", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
        "MaintainDeliveryNotes", "Invoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
        "MaintainDeliveryNotes", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",

        "MaintainInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "MaintainInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

        "MaintainInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "OutScan", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "OutScan", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "OutScan", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
        "OutScan", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",

        "OutscanSort", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
        "OutscanSort", "BoxLoad", "Vak inhoud", "Box Load", "Fach Inhalt",
        "OutscanSort", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "OutscanSort", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
        "OutscanSort", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "OutscanSort", "FinMethodSticker", "Afleverwijze sticker", "Finishing method sticker", "Auslieferungsart Etikett",

        "OutScanSortBatch", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "OutScanSortBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",

        "PackingAssistantAndroid", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "PackingAssistantAndroid", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",

        "PickListStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",

        "PrintAppendixes", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
        "PrintAppendixes", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

        "PrintEUInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "PrintEUInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "PrintEUInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "PrintEUInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
        "PrintEUInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

        "ReportConsignmentNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "ReprintDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ReprintDeliveryVariations", "DeliveryVariations", "Openstaande Mutaties", "Delivery Variations", "Offene Lieferungsvariationen",

        "ReprintPackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "ReprintPackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",

        "ReprintWeighingTicket", "WeighingTicket", "Weegbrief", "Weighing ticket", "Wiegezettel",
        "RouteStatusControl", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "RouteStatusControl", "Bagtags", "Bagtags", "Bagtags", "Bagtags",
        "RouteStatusControl", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "RouteStatusControl", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "RouteStatusControl", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
        "RouteStatusControl", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen",
        "RouteStatusControl", "RouteList", "Routelijst", "Route List", "Tourenliste",
        "RouteStatusControl", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",

        "RouteStatusControl", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "RouteStatusControl", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
        "RouteStatusControl", "OnsiteSoilScan", "Op locatie vuil scan lijst", "Onsite Soil Scan List", "Am Standort Schmutzig Scan Liste",
        "RouteStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "RouteStatusControl", "SoilTicket", "Vuilontvangst bon", "Soil Ticket", "Abholzettel",
        "RouteStatusControl", "BulkPutUp", "Bulkaantallen", "Bulk Put Up", "Bulk aufstellen",
        "RouteStatusControl", "RouteStopPutUp", "Inpakdocument per route", "Route Stop Put Up", "Touren-Stopp Packliste",


        "SpecialOrders", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "SpecialOrders", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
        "SpecialOrders", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
        "SpecialOrders", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "StockCountOrderStatus", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "StockCountOrderStatus", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "StockCountOrderStatus", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "StockCountOrderStatus", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "SortDeviceScan", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "UniqueBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",

        "ReportPayByList", "PayByList", "Pay-By lijsten", "Pay-By Lists", "Pay-By Liste",
        "ReportPayByList", "AppendixAcceptGiroPayBy", "Pay-By Accept Giro", "Pay-By Accept Giro", "Pay-By Accept Giro",
        "ReportPayByList", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "ReportPayByList", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
        "ReportPayByList", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
        "ReportPayByList", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "GeneratePackingNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "SoilReceiving", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "SoilReceiving", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
        "PrintContainerStickers", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "PrintContainerStickers", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "ReceiveItemsInStockNoPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "ReceiveItemsFromPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "ReturnToStock", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "UniqueItem", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "MoveStockWithinStockroom", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "ReceiveItemsFromSDOPush", "StockReceptionSticker", "Voorraad ontvangst stickers", "Stock Reception Stickers", "Lager Eingang Kleber",
        "WorkOrderStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
        "WorkOrderStatusControl", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "WorkOrderStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",

        "SalesOrder", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "SalesOrder", "DirectInvoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
        "SalesOrder", "Invoice", "Faktuur", "Invoice", "Rechnung",

        "ShipmentListStatusControl", "ShipmentList", "Verzendingslijst", "Shipment List", "Versand Liste",
        "ShipmentListStatusControl", "ReportTransportUnitSticker", "Transporteenheid Sticker", "Transport Unit Sticker", "Transporteinheit Aufkleber",
        "ShipmentListStatusControl", "ReportWOTransportSticker", "Inzetopdacht Transport Sticker", "Work Order Transport Sticker", "Kundenauftrag Transport Aufkleber",

        "StockRoomLocation", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
        "StraightEvenReturn", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "StraightEvenReturn", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "ProductsPerPlant", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
        "TSPacking", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "TSPacking", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "TSCleanRoom", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "TSAssembleORPacks", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "LinenSmoothener", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
        "LinenSmoothener", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "MultireadShipment", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "Batch", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
        "CleanroomBatchPacking", "CleanRoomBoxLabel", "Cleanroom boxlabel", "Cleanroom Box Label", "Reinraum boxlabel",
        "TSExchangeCartPacking", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "TSExchangeCartManualCount", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "ORPackStatusControl", "MerchandizeRequirementsOR", "Vereiste OK Pakketten", "Merchandize Requirements OR", "Anforderungsliste OP Pakkete",
        "ShipmentListStatusControl", "ShipmentListORPacks", "Verzendlijst OK Pakketten", "Shipment List OR Packs", "Versandliste OP Artikelen",
        "WorkOrderApproval", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "IntercompanyOrderingMonitor", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "Locker", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "Übersicht Fach Etiketten",
        "Wearer", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "Wearer", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "Übersicht Fach Etiketten",
        "DeliveryLotMonitor", "GarmentCollectionList", "Kleding Verzamel Lijst", "Garment Collection List", "Liste der Kleidungsstücke",
        "OutscanDeliveryLot", "StrapLabel", "Bind label", "Strap Label", "Gurtetikett",
        "OutscanDeliveryLot", "DeliveryNote", "Afleverbon", "Delivery Note", "Lieferschein",
        "InwatecPrintSetup", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "InwatecPrintSetup", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "InwatecPrintSetup", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "InwatecPrintSetup", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "InwatecPrintSetup", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "InwatecPrintSetup", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "UniqueItem", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "MatShipmentList", "MatShipmentList", "Matten verzend lijst", "Mat Shipment List", "Mattenversandliste",
        "OutscanWorkOrdersInBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "PrintCustomerAddressSticker", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
        "ReportContractPriceUpdate", "ContractPriceUpdate", "Contract Price Update", "Contract Price Update", "Contract Price Update",
        "Container", "ContainerLabel", "Container Label", "Container Label", "Container Label",
        "CreateCleanroomBatch", "CleanroomSoilStickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers",
        "CreateCleanroomBatch", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
        "ExternalSterilizationLotStatusControl", "ExpirationSticker", "Expiration Sticker", "Expiration Sticker", "Expiration Sticker",
        "CleanroomBatchEnhancedMonitor", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
        "CleanroomBatchEnhancedProcessing", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
        "CleanroomBatchEnhancedPacking", "CleanroomPackingNote", "Cleanroom Packing Note", "Cleanroom Packing Note", "Cleanroom Packing Note",
        "ContainerShippingScan", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "ContainerShippingScan", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
        "ContainerShippingScan", "ConsignmentNote", "Vrachtbrief", "Consignment Note", "Frachtbrief",
        "ConfirmPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ConfirmPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "ConfirmPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "ConfirmPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
        "ConfirmPacking", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
        "PackingStatus", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "PackingStatus", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "PackingStatus", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
        "CreateBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "ContainerCheckScan", "BufferContainerContent", "Buffer Container Inhoud", "Buffer Container Content", "Buffercontainerinhalt",
        "PackBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "ContainerCheckScan", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "DirectLoadBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "TruckLoadManager", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "TruckLoadManager", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
        "TruckLoadManager", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "TruckLoadAssistant", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "TruckLoadAssistant", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
        "SoilCreditWeighing", "SoilReceptionTicket", "Vuilontvangstbon", "Soil Reception Ticket", "Schmutzwasche Empfangzettel",
        "ExchangeCartAssistant", "ECAPackingNote", "Exchange Cart Assistant List", "Exchange Cart Assistant List", "Exchange Cart Assistant List",
        "ConfirmContainerPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "ConfirmContainerPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ConfirmContainerPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "ConfirmContainerPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
        "CleanReturnWeighing", "CleanReturnTicket", "Schoonretourbon", "Clean Return Ticket", "Saubere Wäsche Rückgabeschein",
        "AddContainer", "ContainerLabel", "Container Label", "Container Label", "Behälteretikett’",
        "Inf_CleanReturnBundle", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_InquiryBundle", "InfinityCustomerBundleSticker", "Klantbundel Sticker", "Customer Bundle Sticker", "Kunden Bündel Etikett",
        "Inf_InquiryBundle", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_BundleAssemblyNonUniqueContents", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_BundleAssemblyUniqueContents", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_ContainerPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "Inf_ContainerPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "Inf_ContainerPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",


    };

    
    // The records are attributed to the system user returned by getFirstSysUserID.
    systemUserID = pdApplicationServer.getFirstSysUserID().getID();
    
    // One timestamp serves all calls, so every row written by this run carries the same time.
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now()); 
    
    applicationAccessService.storePredefinedReportFixedInfo(fixedInfo, systemUserID, timestamp);
    

    // The company short name is compared without regard to case against the codes of two
    // CustomerCode constants; a match adds that company's extra groups with the same user and
    // timestamp.
    String companyCode = databaseSettingsCache.getCompanyShortName();
    if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyCode))
    {
      String[] fixedInfoBDE = 
      {
        "WorkOrderStatusControl", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "IssueGarmentsWODirect", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "IssueGarmentsWOFromStock", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber"
      };

      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoBDE, systemUserID, timestamp);
    }

    if (CustomerCode.LLG.getCode().equalsIgnoreCase(companyCode))
    {
      String[] fixedInfoLLG =
      {
        "ReceiveBags", "Packingnote", "Inpakadvies", "Packing note", "Packzettel"
      };

      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoLLG, systemUserID, timestamp);
    }
  }

    public void testDatabaseConnection() throws SQLException {
        pdApplicationServer.testDatabaseConnection();
    }

    @AbsTransactional(doCommit = true)
    public void updateDatabaseEnvironmentSetting(String environment) {
        pdApplicationServer.updateDatabaseEnvironmentSetting(environment);
    }

    /**
     * Returns the Current Message the Server would like to show to the clients at login.
     */
    public String getMessageAtLogin() throws ServerArchipelException {
        // Read failures are handled with the cannot-read-database message and give null.
        try {
            return pdApplicationServer.getMessageAtLogin();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res")
                    .getString("msgCan_not_read_database"));
            return null;
        }
    }

    public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
        // The workstation is looked up by description and fully loaded only when found; otherwise
        // null is returned.
        Workstation workstation = pdApplicationServer.getExistingWorkstation(description);
        if (workstation != null) {
            pdWorkstation.load(workstation);
        }

        return workstation;
    }

    /**
     * return all business units of the plants in the licence
     */
    public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
        // Plant IDs come from the latest license in serverMgr, so only business units of licensed
        // plants are offered at login.
        List<Long> plantIDsInLicense = new ArrayList<>();
        for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
            plantIDsInLicense.add(plantInLicense.getID());
        }
        return pdApplicationServer.getAllBusinessUnitsForLogin(plantIDsInLicense);
    }

    /**
     * return all workstations that client should know about
     */
    public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
        return pdApplicationServer.getAllWorkstationsForLogin();
    }

    /**
     * Validates System user for Override operation: Weight Deviation
     *
     * @param verifySystemUserForWeightOverride - if true, on top of other validations, verifies if system user has
     *                          privilege to do weight override operations
     * @return id of the SysUser if validated
     * @throws InvalidSysUserException if the user is unknown, lacks the privilege or the password doesn't match
     */
    public long verifyIfUserExistsForWeightDeviation(String username, String password,
            boolean verifySystemUserForWeightOverride)
            throws ServerArchipelException {

        // An unknown user, a missing weight-override right when it is asked for, and a wrong
        // password all raise the same InvalidSysUserException.
        SysUserProfile sysUserProfile = pdSYSUser.findSysUser(username);
        if (sysUserProfile == null) {
            throw new InvalidSysUserException();
        }

        // The right counts only when the profile's weight override value equals 1.
        if (verifySystemUserForWeightOverride && sysUserProfile.getWeightOverride() != 1) {
            throw new InvalidSysUserException();
        }

        String pwInput = "";
        // A decryption failure is handled and leaves the empty string, which is then encoded as
        // is; only a null result becomes EMPTY.
        try {
            pwInput = ABSCripto.decryptPassword(password);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        if (pwInput == null) {
            pwInput = "EMPTY"; // a missing password is hashed as "EMPTY"
        }

        ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        // Encoded with the user ID and compared with the stored value, as in the login checks.
        String hashedPassword = absEncryption.encrypt(pwInput, sysUserProfile.getID());

        // verify password
        String pwDB = sysUserProfile.getPassword();
        if (!hashedPassword.equals(pwDB)) {
            throw new InvalidSysUserException();
        }

        return sysUserProfile.getID();
    }

    public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
        Workstation ws = pdWorkstation.getWorkstation(stationNumber);
        pdPlant.load(ws.getBusinessUnit().getPlant());
        return ws;
    }

    /**
     * Get all Settings of the given plant, without needing a session.
     **/
    public Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant)
            throws ServerArchipelException {

        return systemSettingsAndModulesMgr.getSystemSettingsList(plant);

    }

    public Flag getAutoFlag(int autoFlagType) throws ServerArchipelException {
        return appServerCache.getAutoFlag(autoFlagType);
    }

    public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
        return pdApplicationServer.getDatabaseSettings();
    }

    @AbsTransactional(doCommit = true)
    public void fillJwtKeysInDatabaseSettings(String jwtPublicKey, String jwtPrivateKey) throws ServerArchipelException {
        pdApplicationServer.fillJwtKeysInDatabaseSettings(jwtPublicKey, jwtPrivateKey);
    }

    @AbsTransactional(doCommit = true)
    public void updateWorkstationDateLastUsed(long workstationID) throws ServerArchipelException {
        pdWorkstation.updateDateLastUsed(workstationID);
    }

    /**
     * Registers this application server or brings its record up to date, and returns the same
     * object.
     */
    @AbsTransactional(doCommit = true)
    public ApplicationServer createOrStoreApplicationServer(ApplicationServer as, String hardwareKey)
            throws ServerArchipelException {
        // Fills the object's ID from the registered-server record when there is one; that ID then
        // chooses between store and create.
        pdApplicationServer.getRegisteredServer(as);

        as.setServerKey(hardwareKey);
        if (as.getID() > 0) {// exists already

            pdApplicationServer.store(as);

            // For an AppServerClusterContent the cluster content row is stored too; a new server
            // gets only the application-server row.
            if (as instanceof AppServerClusterContent) {
                AppServerClusterContent aps = (AppServerClusterContent) as;
                pdAppServerClusterContent.store(aps);
            }
        } else {
            pdApplicationServer.create(as);
        }

        return as;
    }

    @AbsTransactional(doCommit = true)
    public void cleanUpReportParam() throws ServerArchipelException {
        pdReportParam.cleanUpReportParam();
    }

    public SysUserProfile getSysUserProfile(String userName) throws ServerArchipelException {
        return pdSYSUser.findSysUser(userName);
    }

    /**
     * Finds the system user by user name and decrypted password.
     *
     * @param userName
     * @param passwordDecrypted
     * @return
     * @throws ServerArchipelException
     */
    public SysUserProfile getSysUserProfile(String userName, String passwordDecrypted) throws ServerArchipelException {
        return pdSYSUser.findSysUser(userName, passwordDecrypted, true);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void increaseFailedLogins(SysUserProfile sysUser) throws ServerArchipelException {
        // The new count is computed from the count on the passed object, which stays unchanged;
        // checkUserPassSecured relies on that when it checks the count afterwards.
        pdSYSUser.updateIncorrectLogins(sysUser.getID(), sysUser.getIncorrectLoginsSincePwChange() + 1);
    }

    /**
     * Verify if username an passwords matches. Every failed validation result in a incrementing of the field
     * SysUserProfile.EMENT_INCORRECTLOGINSSINCEPWCHANGE
     *
     * @throws ServerArchipelException if pwd and user don't matches
     * @throws InvalidSysUserException if Captcha is not solved and the number of incorrect logins has reached
     * maxRetries
     */
    @AbsTransactional(doCommit = true)
    public SysUserProfile checkUserPassSecured(String userName, String passwordDecrypted, int maxRetries,
            boolean solvedCaptcha)
            throws ServerArchipelException {

        // verify user
        SysUserProfile sysUser = pdSYSUser.findSysUser(userName);
        if (sysUser == null) {
            throw new InvalidSysUserException();
        }

        // Don't authorize to continue if the maximum incorrect logins was
        // reached and the CAPTCHA is not resolved
        if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && !solvedCaptcha && maxRetries > 0) {
            // The gate applies only when maxRetries is above 0. Example: with maxRetries 3 and 3
            // stored failures, an unsolved CAPTCHA is refused here before the password is checked.
            throw new InvalidSysUserException("MAXRETRIESREACHED");
        }

        // validate the pwd only after the verification on top.
        // An empty password is hashed as "EMPTY"
        ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        // An empty password is replaced by EMPTY before encoding; null is encoded as it is.
        String hashedPassword =
                absEncryption.encrypt(!"".equals(passwordDecrypted) ? passwordDecrypted : "EMPTY", sysUser.getID());

        // verification was ok
        if (hashedPassword.equals(sysUser.getPassword())) {

            // set back incorrect logins to zero
            if (sysUser.getIncorrectLoginsSincePwChange() > 0) {
                // Written only when earlier failures were counted, so a clean login does no update
                // here.
                pdSYSUser.updateIncorrectLogins(sysUser.getID(), 0);
            }

            return sysUser;

        } else {
            // increase the number of failed logins
            runThroughProxy(this).increaseFailedLogins(sysUser);
        }

        // Check whether the user reached maximum allowed fail attempts
        if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && maxRetries > 0) {
            // The count on sysUser is the one read before this attempt, because
            // increaseFailedLogins wrote count plus 1 only to the database. Example with
            // maxRetries 3: a second failure leaves 2 here and ends in the plain error, while a
            // failure with 3 already stored and a solved CAPTCHA ends in FAILEDLOGINNEEDSCAPTCHA.
            throw new InvalidSysUserException("FAILEDLOGINNEEDSCAPTCHA");
        }

        // the error Incorrect user or password should be displayed to user
        // without showing that the user exists, because this can be considered a
        // security-error
        throw new InvalidSysUserException();
    }

    /**
     * Load all preference information for the logged user
     *
     * @throws ServerArchipelException
     */
    public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
        return PDSystemUserPreference.getSystemUserPreferences(sysUserID);
    }

    public void loadPlantInfo(Plant plant) throws ServerArchipelException {
        pdPlant.loadInfo(plant);
    }

    public List<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException {
        return applicationAccessService.getAllServerProcesses(appServerClusterId);
    }

    public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
        SoundConfiguration soundConfiguration = new SoundConfiguration(id);
        pdSoundConfiguration.load(soundConfiguration);
        return soundConfiguration;
    }

    /**
     * Builds the report-server clusters keyed by ID, each with its active servers and a random
     * starting index for round robin. The first cluster flagged default with report type 0 is
     * included even without servers. Other clusters appear only when they have an active server in
     * an active cluster. Any failure is logged and rethrown as a load error.
     */
    public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
        try {
            HashMap<Long, ReportServerCluster> allReportServerClustersByID = new HashMap<>();

            // These conditions filter the report servers loaded below; the clusters themselves are
            // loaded with the empty sc2.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("reportserverclusteractive", 1, true, 9);
            sc.addCondition("active", 1, true, 9);

            SelectionCriteria sc2 = new SelectionCriteria();

            List<ReportServerCluster> allClusters = genericGetAll(sc2, ReportServerCluster.class);

            Map<Long, ReportServerCluster> hmAllClusters = new HashMap<>();

            // Lookup of every loaded cluster by ID, used to attach each server to its cluster
            // object.
            for (ReportServerCluster reportServerCluster : allClusters) {
                hmAllClusters.put(reportServerCluster.getID(), reportServerCluster);
            }

            // findFirst keeps a single default cluster of report type 0 even if several are
            // flagged.
            allClusters.stream().filter(p -> p.isDefaultServerCluster())
                    .filter(p -> p
                            .getReportType() == 0)
                    .findFirst().ifPresent(p -> {
                        ReportServerCluster def = hmAllClusters.get(p.getID());
                        def.setAllReportServers(new ArrayList<ReportServer>());
                        allReportServerClustersByID.put(def.getID(), def);
                    });

            List<ReportServer> rsList = genericGetAll(sc, ReportServer.class);

            Iterator<ReportServer> it = rsList.iterator();

            while (it.hasNext()) {
                ReportServer rs = it.next();
                ReportServerCluster rsc = hmAllClusters.get(rs.getReportServerCluster().getID());
                Long id = rsc.getID();

                ReportServerCluster collectedCluster = allReportServerClustersByID.get(id);

                // The first server of a cluster puts that cluster into the result with a new list;
                // later servers of the same cluster are pointed at that same instance.
                if (collectedCluster == null) {
                    rsc.setAllReportServers(new ArrayList<>());
                    allReportServerClustersByID.put(id, rsc);
                } else {
                    rsc = collectedCluster;

                    // Point the current report server at the cluster instance already collected for this id
                    rs.setReportServerCluster(rsc);
                }
                rsc.getAllReportServers().add(rs);
            }

            // Set random round robin index for all clusters
            Iterator<ReportServerCluster> it2 = allReportServerClustersByID.values().iterator();
            // SecureRandom picks the start index: a cluster with 3 servers starts at 0, 1 or 2,
            // and clusters without servers keep their index.
            Random gen = new SecureRandom();

            while (it2.hasNext()) {
                ReportServerCluster rsc = it2.next();
                if (!rsc.getAllReportServers().isEmpty()) {
                    rsc.setRoundRobin(gen.nextInt(rsc.getAllReportServers().size()));
                }
            }

            return allReportServerClustersByID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            throw new ServerArchipelException("",
                    ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load_system"), ex);
        }
    }

    /**
     * Moves a plant process that was not run to its next time, stores it and logs both times. A
     * frequency of 20 or more uses the first-run computation, and lower values use the
     * scheduled-time computation. The old time is copied before the object changes so the log line
     * can show it.
     */
    @AbsTransactional(doCommit = true)
    public Timestamp updatePlantProcessForTimeInfo(PlantProcess plantProcess) throws ServerArchipelException {

        Timestamp ts = new Timestamp(plantProcess.getScheduledDateTime().getTime());

        Timestamp firstRun;
        if (plantProcess.getFrequency() >= 20) {
            firstRun = plantProcessService.computePlantProcessFirstRun(plantProcess);
        } else {
            firstRun = plantProcessService.computePlantProcessScheduledDateTime(plantProcess);
        }
        plantProcess.setScheduledDateTime(firstRun);

        // storeInfo writes the process, which now carries the new scheduled time.
        pdPlantProcess.storeInfo(plantProcess);

        ExceptionHandlerServer.addToLogOnly("\n\t" + Timestamp.valueOf(LocalDateTime.now()) + "\tProcess "
                + plantProcess.getProcess().getDescription() + " " + plantProcess.toString() + " was not run on " + ts
                + ". It will be rescheduled on "
                + firstRun, 5);

        return firstRun;
    }

    /**
     * Marks the plant process as killed, closes its history entry and refreshes it on the load balancer.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updatePlantProcessKilled(long plantProcessId) throws ServerArchipelException {
        PlantProcess plantProcess = new PlantProcess(plantProcessId);

        try {
            pdPlantProcess.load(plantProcess);

            // Status 9 is set on the loaded object before the service writes it.
            plantProcess.setStatus(9);

            plantProcessService.updateStatusForPlantProcess(plantProcess, false);

            plantProcessService.updatePlantProcessHistoryEndTimestamp(plantProcessId);

        } finally {

            // The log line and the 'U' refresh run in finally, so the load balancer is told even
            // when loading or the status update fails.
            ExceptionHandlerServer.addToLogOnly(
                    "\t Process " + plantProcess.getProcess().getDescription() + " was killed. "
                            + plantProcess.smallInfo(),
                    5);

            serverLoadBalancer.refreshServerProcess(plantProcess, 'U');

        }
    }

    /**
     * This method returns user specified for domain login
     *
     * @return SysUserProfile - userCredentials, or null if none found
     */
    public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
        // Domain user names are compared in upper case; when several users share one, the first in
        // the returned list is used.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("DomainUser", 1, domainUserName.toUpperCase(), 9);

        List<SysUserProfile> userList = genericGetAll(sc, SysUserProfile.class);
        if (userList != null && !userList.isEmpty()) {
            // only the first one is taken
            return userList.get(0);
        }
        return null;
    }

    /**
     * Inserts or updates all info from Licence in server databases. These are Languages, Plants and associated
     * dialogs.
     * 
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
        if (licInfo == null || licInfo.getDatabaseCode() == null) // license was never loaded or an empty license is loaded
        {
            return;
        }

        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        // Test builds and debug mode skip the steps that deactivate plants and dialogs and the
        // per-plant database lookup.
        boolean isRcVersionOrDebugMode = (ExceptionHandlerBase.isDebugWorkingMode() || !serverMgr
                .isOfficialReleaseVersion());
        List<PersistentObject> addedObjectList = new ArrayList<>();
        SysUserProfile firstUserProfile = null;

        try {
            // The synchronization runs as the first system user, in a nested session made from the
            // current one; endNestedSession in finally returns to the caller's session.
            firstUserProfile = pdApplicationServer.getFirstSysUserID();

            // run the synchronization in a nested session of the first system user
            Session dummySession = serverSessionMgr.createNewDummySessionFromSession(getSession());
            dummySession.setSysUserProfile(firstUserProfile);

            try {
                ServerSessionMgr.startNestedSession(dummySession);

                // The license language is stored first. New languages, plants and dialogs are
                // collected in addedObjectList and logged at the end.
                getLanguageLicense(licInfo, addedObjectList);

                // set inactive all plants that are not contained in the license - only on official versions
                if (!isRcVersionOrDebugMode) {
                    pdApplicationServer.setInactivePlants(licInfo);
                    applicationAccessService.setInactiveDialogs(licInfo);
                }

                List<Dialogs> allDatabaseDlgs = appServerConfig.getDbCachedDialogs();
                List<Plant> allDatabasePlants = genericGetAll(null, Plant.class);

                // dialogs already saved while going through the licence plants
                List<String> allDlgsSaved = new ArrayList<>(allDatabaseDlgs.size());

                int newPlants = 0;
                for (PlantInfo licensePlantInfo : licInfo.getPlants()) {
                    // Each plant adds 0 or 1. Example: a license with plants P1, P2 and P3, of
                    // which only P3 is missing from the database, gives 1 and starts the timer.
                    newPlants += this.synchronizePlantsWithLicensePlants(isRcVersionOrDebugMode, allDatabasePlants,
                            licensePlantInfo);

                    synchronizeDialogsWithLicenseDialogs(addedObjectList, allDatabaseDlgs, licensePlantInfo, allDlgsSaved);

                } // end for every plant in licence

                if (newPlants > 0) {
                    serverScheduledActions.startUpdateNewPlantInLicenseInfoTimer();
                }
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        }

        catch (Exception ex) {
            // A failure anywhere in the synchronization is handled here; the locale line and the
            // additions log are still written.
            ExceptionHandlerServer.handle(ex, " ");
        }

        ExceptionHandlerServer.addToLog(res.getString("msgServerLocale") + ": " + Locale.getDefault().getLanguage()
                + "_"
                + Locale.getDefault().getCountry());

        if (addedObjectList.isEmpty()) {
            return;
        }

        this.addToLogNewPlantLanguageOrDialogAdded(addedObjectList);
    }

    /**
     * Stores the language of the licence, if it is not in the database yet. Only one language is handled.
     * 
     * @param licInfo
     * @param addedObjectList
     * @throws ServerArchipelException
     */
    public void getLanguageLicense(LicInfo licInfo, List<PersistentObject> addedObjectList)
            throws ServerArchipelException {
        // Builds the language code from the license's two-letter code: null gives an empty code,
        // EN gives EN_US, and any other code X gives X_X, so DE gives DE_DE. The description is
        // the bare license code.
        Language langLic = new Language(0L);
        langLic.fillDefaultValues();

        if (licInfo.getLanguageCode() == null) {
            langLic.setCode("");
        }
        else if ("EN".equals(licInfo.getLanguageCode())) {
            langLic.setCode(licInfo.getLanguageCode() + "_US");
        }
        else {
            langLic.setCode(licInfo.getLanguageCode() + "_" + licInfo.getLanguageCode());
        }

        langLic.setDescription(licInfo.getLanguageCode());
        langLic.setTranslateDescription(true);

        try {
            // A stored language with that code supplies its ID; otherwise the language is created
            // and added to the list of new objects.
            Language lang = pdApplicationServer.getLanguage(langLic.getCode());

            if (lang != null) // is null if the language is not in the database yet
            {
                langLic.setID(lang.getID());
            }
            else {
                langLic.setID(pdLanguage.createInfo(langLic));
                addedObjectList.add(langLic);
            }
        }
        catch (Exception exc) {
            langLic = pdApplicationServer.getLanguage(null);
        }
    }

    /**
     * Add to log all new added objects from licence
     * 
     * @param addedObjectList
     */
    public void addToLogNewPlantLanguageOrDialogAdded(List<PersistentObject> addedObjectList) {
        // Collects new languages, plants and dialogs into three comma-separated lists and logs
        // each one that is not empty. Example: plants P1 and P2 give the line Added Plants:  P1,
        // P2, since each code is prefixed with a space.
        StringBuilder msgLanguage = new StringBuilder();
        StringBuilder msgPlants = new StringBuilder();
        StringBuilder msgDialogs = new StringBuilder();

        for (PersistentObject obj : addedObjectList) {
            if (obj instanceof Language) {
                if (msgLanguage.length() > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[] { "," });
                }
                ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[] { " "
                        + ((Language) obj).getCode() });
            }
            else if (obj instanceof Plant) {
                if (msgPlants.length() > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[] { "," });
                }
                ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[] { " " + ((Plant) obj).getCode() });
            }
            else if (obj instanceof Dialogs) {
                if (msgDialogs.length() > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[] { "," });
                }
                ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[] { " "
                        + ((Dialogs) obj).getCode() });
            }
        }

        if (msgLanguage.length() > 0) {
            ExceptionHandlerServer.addToLog("Added Language: " + msgLanguage.toString());
        }
        if (msgPlants.length() > 0) {
            ExceptionHandlerServer.addToLog("Added Plants: " + msgPlants.toString());
        }
        if (msgDialogs.length() > 0) {
            ExceptionHandlerServer.addToLog("Added Dialogs: " + msgDialogs.toString());
        }
    }

  //return 0 if the plant is already known. 1 if a new license plant is not yet in the db
  public int synchronizePlantsWithLicensePlants(boolean isRcVersionOrDebugMode, List<Plant> allDatabasePlants, PlantInfo licensePlantInfo) throws ServerArchipelException {
    // Links a license plant to its database plant by code and reports whether it is still missing:
    // 1 when no stored plant has that code, otherwise 0. The ID found is written into
    // licensePlantInfo.
    Plant blPlant = new Plant(0L);
    blPlant.fillDefaultValues();
    blPlant.setCode(licensePlantInfo.getCode());
    blPlant.setName(licensePlantInfo.getName());

    try {
      // In test builds and debug mode this exception skips the single-plant database lookup and
      // goes straight to matching against the preloaded plant list.
      if(isRcVersionOrDebugMode) {
        throw new Exception("exc disable insert/update Plant");
      }
      Plant plant = pdApplicationServer.getPlant(blPlant.getCode());
      // A lookup that returns a plant with ID 0 or less falls through and returns 0 without
      // setting an ID; a lookup that throws goes to the list match.
      if(plant.getID() > 0) {
        blPlant.setID(plant.getID());
        licensePlantInfo.setID(blPlant.getID());
        //do not insert plant that already saved before
        return 0;
      }
    } catch(Exception ex) {
      //plant not found in db... we can continue
      for(int p = 0; p < allDatabasePlants.size(); p++) {
        Plant plant = allDatabasePlants.get(p);
        if(plant.getCode().equals(blPlant.getCode())) {
          licensePlantInfo.setID(plant.getID());
          break;
        }
      }

      //new plant found in the license, but yet not added in the db (will need to add it later!)
      if((licensePlantInfo.getID() == 0L)) {
        logger.info("New Plant {} found in the license, but not added yet in the database", licensePlantInfo.getCode());
        //would need to be added in the database
        return 1;
      }
    }

    return 0;
  }

  /**
   * Matches each dialog of each licensed module of the plant by code against the database dialogs.
   * Unknown dialogs are created, logged as added and appended to allDatabaseDlgs so later plants
   * find them. Known dialogs take their ID and report server cluster from the database. They are
   * stored only when serverMgr reports a changed license and allDlgsSaved shows they were not
   * stored earlier in this run.
   */
  public void synchronizeDialogsWithLicenseDialogs(List<PersistentObject> addedObjectList, List<Dialogs> allDatabaseDlgs, PlantInfo licensePlantInfo, List<String> allDlgsSaved) throws ServerArchipelException {
    for(obvatia.bl.Module licensedModuleOfPlant: licensePlantInfo.getModuleList()) {
      for(Dialogs dialogLinkedToModule: licensedModuleOfPlant.getDialogList()) {
        // Linear search by code per dialog; allDatabaseDlgs grows as dialogs are created.
        Dialogs oldDlgFromDb = allDatabaseDlgs.stream().filter(dbDialog -> dbDialog.getCode().equals(dialogLinkedToModule.getCode())).findFirst().orElse(null);

        //check if dialog is not yet on the DB
        if (oldDlgFromDb == null) {
          long id = pdDialogs.createInfo(dialogLinkedToModule);
          dialogLinkedToModule.setID(id);
          allDlgsSaved.add(dialogLinkedToModule.getCode());
          addedObjectList.add(dialogLinkedToModule);
          allDatabaseDlgs.add(dialogLinkedToModule);
        } else {
          //dialog already on database
          dialogLinkedToModule.setID(oldDlgFromDb.getID());
          // Copies the stored report server cluster onto the license dialog before any store
          // below.
          dialogLinkedToModule.setReportServerCluster(oldDlgFromDb.getReportServerCluster());
          if(!serverMgr.isSameLicenseAndDialogsAsBefore()) {
            //only store dialog when it is needed...
            if(!allDlgsSaved.contains(dialogLinkedToModule.getCode())){
              pdDialogs.store(dialogLinkedToModule);
              allDlgsSaved.add(dialogLinkedToModule.getCode());
            }
          }
        }
      }
    }
  }

  //Only update master if the current master is not set, is this server, or is the previous master
  @AbsTransactional(doCommit = true)
  public boolean tryToBecomeMaster(long clusterId,
      long appServerClusterID, long previousMasterApplicationServerId,
      String hostName, int serverPort)
  {
    // A cluster ID of 0 or less returns false without touching the database.
    if(clusterId <= 0) {
      return false;
    }
    boolean masterOk = false;
    try {
      AppServerCluster appServerCluster = new AppServerCluster(clusterId);
      // The cluster row is locked with NOWAIT before any check. If the lock call throws, the
      // exception is only logged and false is returned.
      pdAppServerCluster.lockAndGetUpdateInfo(appServerCluster, "NOWAIT");
      // The server's own ID is looked up by host name and port.
      long registeredDBObjectID = applicationAccessService.getApplicationServerID(hostName, serverPort);
      long newClusterId = appServerClusterID;
      // Only the cluster this server belongs to may be updated, and only by a registered server;
      // for another cluster ID or an unknown server (-1) the row stays locked but unchanged and
      // false is returned.
      if(clusterId == newClusterId && registeredDBObjectID > 0) {
        pdAppServerCluster.loadInfo(appServerCluster);
        if( appServerCluster.getMasterApplicationServer() == null || //master not set
            appServerCluster.getMasterApplicationServer().getID() == registeredDBObjectID || //master is this server
            previousMasterApplicationServerId == appServerCluster.getMasterApplicationServer().getID()) //master is the previous master
        {
          // Example: with stored master 7, this server 9 and previous master 7, the third test
          // matches and server 9 is written as master.
          appServerCluster.setMasterApplicationServer(new ApplicationServer(registeredDBObjectID));
          pdAppServerCluster.storeInfo(appServerCluster);
          masterOk = true;
        }
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }

    return masterOk;
  }

  /**
   * Records a failed login on a system user and locks the user out once the in-memory counter
   * reaches the plant's MAXINVALIDPASSWRETRIES.
   */
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void invalidLogin(Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
    // The user named ABSADM and a null profile leave the database untouched.
    boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName() != null && sysUserProfile.getName().equals("ABSADM");
    if( (sysUserProfile != null) && !isAbsAdmUser ){
      sysUserProfile.setLastIncorrectLoginTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
      // The audit fields are saved before the update and written back after it, so the stored
      // updated-by user and timestamp keep their earlier values.
      long updatedBySystemUserID =sysUserProfile.getUpdatedBySystemUserID();
      Timestamp  previousTimestamp =sysUserProfile.getTimestamp();
      // Without a plant only the last incorrect login time is written; the incorrect-login count
      // is not raised.
      if (plantForSystemSetting == null) {
        genericUpdate(sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID , previousTimestamp);
        return;
      }
      int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(plantForSystemSetting, "MAXINVALIDPASSWRETRIES");
      sysUserProfile.setIncorrectLoginsSincePwChange((short) (sysUserProfile.getIncorrectLoginsSincePwChange() + 1));
      // A setting of 0 turns lock-out off: the profile's count still rises, but this call does not
      // lock the user.
      if(maxInvalidRetries == 0) {
        genericUpdate(sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID , previousTimestamp);
        return;
      }
      //Also if the system user is already locked out we still register the number of authentication attempts
      authenticationMgr.incrementInvalidLoginCounter(sysUserProfile.getID());
      // Example with a maximum of 3: the third counted failure locks the user out and clears the
      // in-memory counter, while the profile's own count keeps rising.
      if(authenticationMgr.getInvalidLoginCounter(sysUserProfile.getID()) >= maxInvalidRetries) {
        //System user exceeded the maximum invalid retries threshold
        sysUserProfile.setLockedOut(true);
        authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());
      }

      genericUpdate(sysUserProfile);
      pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID , previousTimestamp);
    }
  }


  /**
   * For logging in web mobile user.
   * @param stationNo   -> mandatory
   * @param userName    -> mandatory
   * @param passwordDecrypted    -> mandatory
   * @return
   * @throws ServerArchipelException
   */
  @AbsTransactional(doCommit = true)
  public UserSession loginWebMobileUser(String stationNo, String userName, String passwordDecrypted) throws ServerArchipelException
  {
    Session session = null;
    try {
      // Credentials are checked before the workstation, and an unknown workstation raises
      // InvalidWorkstationException.
      SysUserProfile sysUserProfile = retrieveSysUserProfileForWebMobile(userName, passwordDecrypted);
      Workstation ws = applicationAccessService.getWorkstationForLoginWebMobileUser(stationNo);
      if(ws == null)
        throw new InvalidWorkstationException();
      session = authenticationMgr.addSessionAndUserForWebMobile(userName, sysUserProfile, ws);
      return session.toUserSession();
    } catch(Exception ex) {
      // A session created before the failure is logged out by its UUID before the exception is
      // logged and rethrown.
      if(session != null) {
        logger.info("Session logoutWebMobileUser. {}",session);
        serverSessionMgr.logout(session.getSessionUUID());
      }
      ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
      throw ex;
    }

  }

  // Retrieve sysUserProfile for mobile
  public SysUserProfile retrieveSysUserProfileForWebMobile(String userName, String passwordDecrypted) throws ServerArchipelException, InvalidSysUserException, InactiveSysUserException {
    SysUserProfile  sysUserProfile = null;

    try {
      sysUserProfile = pdSYSUser.findSysUser(userName, passwordDecrypted, true);
      // The user counts as inactive when the flag is off, today is before the active date, or
      // today is after the inactive date; an inactive date of yesterday gives
      // InactiveSysUserException.
      if( !sysUserProfile.isActive() || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateActive() )<0 || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateInactive() )>0 )
        throw new InactiveSysUserException();
    } catch(InvalidSysUserException iue)  {
      ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
      // Both failures record an invalid login without a plant, which only stamps the last
      // incorrect login time, and then rethrow.
      invalidLogin(null,getSysUserProfile(userName));
      throw iue;
    } catch(InactiveSysUserException isue){
      ExceptionHandlerServer.addToLog(isue.getMessage());
      invalidLogin(null,getSysUserProfile(userName));
      throw isue;
    }
    return sysUserProfile;
  }

  /**
   * Logs in a mobile app user and returns the session, reusing an existing one where the app code
   * allows it. The method is synchronized, so mobile logins on this instance run one at a time.
   */
  @AbsTransactional(doCommit = true, throwToCaller = Exception.class)
  public synchronized UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception
  {
    String userName = mobileDeviceInfo.getMobileUser();
    String passwordDecrypted = ABSCripto.decryptPassword(mobileDeviceInfo.getPassword());
    SysUserProfile sysUserProfile = null;
    MobileDevice mobileDevice = null;
    Session session = null;
    SessionManagementService sessionManagement =  Main.getBean(SessionManagementService.class);
    // Only BPA and TLA sessions count toward the peak-user total, the last-login update and
    // checkLogin.
    boolean sessionCountable = mobileDeviceInfo.getAppCode().equals(MobileAppCode.BPA.getCode())
        || mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode());
    try {
      // mobile user or password cannot be null or empty
      if (    mobileDeviceInfo.getMobileUser() == null  ||
             "".equals( mobileDeviceInfo.getMobileUser() ) ||
             mobileDeviceInfo.getPassword() == null ||
             "".equals(mobileDeviceInfo.getPassword()) )
         throw new WebServicesException("ERR_LOGIN_001");
      long plantId = -1, bussinessUnitID = -1;
      // ECA apps are validated by business unit code and every other app by plant. Only RA apps
      // also validate the mobile device, whose plant is later used for RA invalid logins.
      if (MobileAppCode.ECA.getCode().equals(mobileDeviceInfo.getAppCode())) {
        bussinessUnitID = sessionManagement.validateBusinessUnit(mobileDeviceInfo.getBuCode());
      } else {
        plantId = sessionManagement.validatePlant(mobileDeviceInfo);
      }
      if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())) {
        mobileDevice = sessionManagement.validateMobileDevice(mobileDeviceInfo, plantId);
      }
      //retrieve and validate the system user
      sysUserProfile = getSystemUserProfile(mobileDeviceInfo, userName, passwordDecrypted, mobileDevice);
      //single-task capable for Terminal Light Assistant (TLA) or single-task user groups
      sysUserProfile.setSingleTaskSysUser(mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode()) ||
          sysUserProfile.getUserGroup().isSingleTask());
      // An existing session for this device and user is returned as is, with two exceptions. A BPA
      // request with another business unit code logs the old session out and creates a new one. An
      // RA download request creates a new session beside the old one.
      UserSession existingUserSession = sessionManagement.getExistingMobileSession(mobileDeviceInfo, sysUserProfile, mobileDevice);
      //if session exists do not login again with current request, return existing user session
      if(existingUserSession != null) {
        //check if the current business unit in the existing session is different from the one that was sent via the mobile app
        if(MobileAppCode.BPA.getCode().equals(mobileDeviceInfo.getAppCode()) && existingUserSession.getBusinessUnit() != null
            && mobileDeviceInfo.getBuCode() != null && !existingUserSession.getBusinessUnit().getCode().equals(mobileDeviceInfo.getBuCode())) {
          //if sent business unit code value is changed in the mobile app the previous session should be logged out and recreated with the information for the new business unit code
          serverSessionMgr.logout(existingUserSession.getSessionUUID());
        } else if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())
            && mobileDeviceInfo.getWsEndpoint() == WsEndpoint.ROUTE_ASSISTANT_DOWNLOAD) {
          //called streaming service so never log out of the previous session
          ExceptionHandlerServer.addToLog(MessageFormat.format("Session {0} UUID: {1} was found for a previous request that was issued from the RA for the same mobile device code. It will not be interrupted but a new session will be created for this request.",existingUserSession.getObjectID(),existingUserSession.getSessionUUID()));
        } else {
          //existing session is still valid. Session for request will be the same and no need to create a new one
          return existingUserSession;
        }
      }

      if(sessionCountable) {
        //check if we should update max number of concurrent users
        sessionManagement.updateTotalPeakUsers();

        //update the last login info
        updateLastLoginInfo(sysUserProfile, null);
      }

      // New session path: ID, session, business unit and plant data, entry in the session list,
      // then registration with serverMgr.
      long sessionID = serverSessionMgr.generateSessionID();
      session = sessionManagement.createMobileSession(mobileDeviceInfo, sysUserProfile, mobileDevice, sessionID);
      // A null session from createMobileSession returns null to the caller without registering
      // anything.
      if(session == null)
        return null;
      sessionManagement.setBuAndPlantData(mobileDeviceInfo, session, plantId, mobileDevice, bussinessUnitID);
      serverSessionMgr.getAllSessions().add(session);
      if(serverSessionMgr.getServerLogLevel() == 1) {
        ExceptionHandlerServer.displayTimeAndMemory(false, "MOBILE USER LOGGED IN--> ");
      }

      serverMgr.addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), sessionManagement.getStationName(mobileDeviceInfo, mobileDevice, null, true) );

      if(sessionCountable) {
        sessionManagement.checkLogin(sysUserProfile, true);
      }
      return session.toUserSession();
    } catch(Exception ex) {
      // Any failure after the session was created logs it out before the exception is rethrown.
      if(session != null) {
        serverSessionMgr.logout(session.getSessionUUID());
      }
      throw ex;
    }
  }

  /**
   * Logs in a user for the Firebase service and reuses the existing session that
   * getExistingFirebaseSession finds. Unlike mobile login, there is no peak-user or last-login
   * update.
   */
  @AbsTransactional(doCommit = true, throwToCaller = Exception.class)
  public synchronized UserSession loginFirebaseService(FirebaseInfoDTO firebaseInfoDTO) throws Exception
  {
    SysUserProfile sysUserProfile = null;
    Session session = null;
    SessionManagementService sessionManagement =  Main.getBean(SessionManagementService.class);
    try {
      sysUserProfile = pdSYSUser.findSysUser(firebaseInfoDTO.getUsername(), firebaseInfoDTO.getPassword(), true);
      //single-task capable
      sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());

      UserSession existingUserSession = sessionManagement.getExistingFirebaseSession(firebaseInfoDTO, sysUserProfile);
      //if session exists do not login again with current request, return existing user session
      if(existingUserSession != null) {
        return existingUserSession;
      }

      long sessionID = serverSessionMgr.generateSessionID();
      session = sessionManagement.createFirebaseSession(firebaseInfoDTO, sysUserProfile, sessionID);
      if(session == null)
        return null;
      sessionManagement.setBuAndPlantDataForSession(session);
      serverSessionMgr.getAllSessions().add(session);
      if(serverSessionMgr.getServerLogLevel() == 1) {
        ExceptionHandlerServer.displayTimeAndMemory(false, "FIREBASE USER LOGGED IN--> ");
      }

      serverMgr.addUser(firebaseInfoDTO.getUsername(), sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), session.getWorkstationCode() );
      return session.toUserSession();
    } catch(Exception ex) {
      if(session != null) {
        serverSessionMgr.logout(session.getSessionUUID());
      }
      throw ex;
    }
  }

  /**
   * Finds and checks a mobile user. A user who is inactive or outside the active date range gets
   * ERR_LOGIN_012. On a wrong password an RA request records an invalid login against the device's
   * plant and rethrows, a PA request throws ERR_LOGIN_006 instead, and other apps just rethrow.
   */
  public SysUserProfile getSystemUserProfile(DTOMobileDeviceInfo mobileDeviceInfo, String userName, String passwordDecrypted, MobileDevice mobileDevice) throws ServerArchipelException, WebServicesException {
    SysUserProfile sysUserProfile;
    try {
      sysUserProfile = pdSYSUser.findSysUser(userName, passwordDecrypted, true);
      if( !sysUserProfile.isActive() || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateActive() )<0 || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateInactive() )>0 )
        throw new WebServicesException("ERR_LOGIN_012");
      return sysUserProfile;
    } catch(InvalidSysUserException iue) {
      sysUserProfile = getSystemUserProfileByUsername(userName);
      if(sysUserProfile != null) {
        if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())) {
          invalidLogin(mobileDevice.getPlant(), sysUserProfile);
        } else if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.PA.getCode())){
          throw new WebServicesException("ERR_LOGIN_006");
        }
      }
      throw iue;
    }
  }

  /**
   * Accepts only an active user inside the date window; anything else gives ERR_LOGIN_001.
   */
  public SysUserProfile getSystemUserProfile(AngularSessionInfoDTO angularSessionInfo) throws ServerArchipelException, WebServicesException {
    SysUserProfile sysUserProfile = pdSYSUser.findSysUser(angularSessionInfo.getUsername(), angularSessionInfo.getPassword(), true);
    if(sysUserProfile.isActive() && ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),
        sysUserProfile.getDateActive()) >= 0 && ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),
        sysUserProfile.getDateInactive()) <= 0) {
      return sysUserProfile;
    } else {
      throw new WebServicesException("ERR_LOGIN_001");
    }
  }

  /**
   * Any lookup failure becomes an InvalidSysUserException with the cause attached; otherwise the
   * result of getSysUserProfile is returned, null included.
   */
  public SysUserProfile getSystemUserProfileByUsername(String userName) throws InvalidSysUserException {
    try {
      return getSysUserProfile(userName);
    } catch(Exception ex) {
      throw new InvalidSysUserException("Invalid user", ex);
    }
  }

	/**
	 * Checks a system user's login and returns the profile, or null when
	 * ExceptionHandlerServer.handle takes a failure without rethrowing. After resolving
	 * workstation and plant, it refuses the login during a scheduled shutdown, for a locked-out
	 * user, for a wrong password or disallowed automatic login, for a non-administrator when only
	 * administrators are wanted, for an inactive user, and when a single-login rule forbids a
	 * second login. It creates no session.
	 */
	@Override
	public synchronized SysUserProfile login(String userName, String password, boolean onlySysAdmin,
			String stationNumber, String ipAddress, int portClient, boolean searchSettingsByComputerName,
			boolean isAutoLogin, boolean checkChangePassword, long loginPlantId, boolean isReconnect,
			boolean isLoginTypeABS)
			throws ServerArchipelException {

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);

		try {
			Workstation ws = null;

			// Get SysUserProfile
			SysUserProfile sysUserProfile = pdSYSUser.findSysUser(userName);

			// Get Workstation
			try {
				// A failure here leaves ws as it stood, and login goes on without a workstation
				// unless the check below needs one.
				ws = pdWorkstation.getWorkstation(stationNumber, searchSettingsByComputerName);

				pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
			} catch (Exception e) {
				// Login may continue without a workstation
			}

			// A workstation is required only when password-change checks are asked for and no
			// login plant is given.
			if (ws == null && checkChangePassword && loginPlantId <= 0)
				throw new InvalidWorkstationException();

			Plant firstPlant = null;

			// The plant used for settings is, in this order: the login plant, the workstation's
			// plant, the user's first plant.
			if (loginPlantId > 0) {
				firstPlant = new Plant(loginPlantId);
				pdPlant.loadInfo(firstPlant);
			} else if (ws != null)
				firstPlant = ws.getBusinessUnit().getPlant();
			else {
				firstPlant = pdPlant.getFirstPlantForSystemUser(sysUserProfile.getID());
			}

			if (!isReconnect) {
				// Check if server is not scheduled to shut down
				long applicationServerId = appServerConfig.getApplicationServer().getID();

				// Skipped for reconnects, so a reconnect is accepted even while a shutdown time is
				// set.
				if (pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId) != null) {
					throw new ServerShutDownException(
							res.getString("msgServerShutDown"),
							res.getString("msgServerShutDownDetails"));
				}
			}

			boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName().equals("ABSADM");
			// The lock-out message shows the plant's MAXINVALIDPASSWRETRIES value; the ABSADM user
			// is not refused here.
			if (!isAbsAdmUser && sysUserProfile.isLockedOut()) {
				int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(
						firstPlant,
						"MAXINVALIDPASSWRETRIES");

				String strMessage = res.getString("msgUserLockedOut")
						+ " " + res.getString("msgContactSystemAdministrator");
				String pattern = res.getString("msgReasonUserLockedOut");
				MessageFormat messageForm = new MessageFormat("");
				messageForm.applyPattern(pattern);

				String strOriginalMessage = messageForm.format(new String[] { String.valueOf(maxInvalidRetries) })
						+ "\r\n" + res.getString("msgContactSystemAdministrator");

				throw new SysUserLockedOutException(
						strMessage,
						strOriginalMessage);
			}

			// Automatic login needs ALLOWAUTOLOGIN on the workstation's plant and is refused for
			// ABSADM. It is accepted only when the stored password equals the encoding of EMPTY,
			// that is for a user without a password; otherwise an invalid login is recorded in a
			// server session.
			if (isAutoLogin) {
				boolean isAutoLoginAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue(
						ws.getBusinessUnit().getPlant(),
						"ALLOWAUTOLOGIN");
				if (!isAutoLoginAllowed || isAbsAdmUser)
					throw new InvalidSysUserException("Automatic login not allowed!");

				// check if the password is empty
				ABSEncryption absEncryption = (new ABSEncryptionFactory()).getABSEncryption("PBKDF2SHA256B64");
				String passwordEncrypted = absEncryption.encrypt("EMPTY", sysUserProfile.getID());
				if (passwordEncrypted.equals(sysUserProfile.getPassword()))
					sessionManagement.checkIfUserShouldBeForecedToChangeItsPassword(sysUserProfile);
				else {
					Plant copyPlant = firstPlant;
					SysUserProfile copySysUser = sysUserProfile;
					// The values are copied into effectively final locals so the lambda can use
					// them; runInServerSession runs invalidLogin on the manager it supplies.
					serverSessionMgr.runInServerSession(mgr -> mgr.invalidLogin(copyPlant, copySysUser));

					throw new InvalidSysUserException("");
				}
			} else {

				try {

					// doLogin checks the password; an InvalidSysUserException records an invalid
					// login for an existing user before it is rethrown.
					sysUserProfile = this.doLogin(userName, password, isLoginTypeABS);

				} catch (InvalidSysUserException iue) {

					sysUserProfile = getSysUserProfile(userName);

					if (null != sysUserProfile) {
						Plant copyPlant = firstPlant;
						SysUserProfile copySysUser = sysUserProfile;
						serverSessionMgr.runInServerSession(mgr -> mgr.invalidLogin(copyPlant, copySysUser));
					}
					throw iue;
				}

			}

			if (onlySysAdmin && !sysUserProfile.isSysadmin()) {
				throw new SysAdminException(res.getString("msgUser_is_not_system"));
			}

			// ABSADM skips the active-flag and date-window check.
			if (!isAbsAdmUser && (!sysUserProfile.isActive() ||
					ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()),
							sysUserProfile.getDateActive()) < 0 ||
					ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()),
							sysUserProfile.getDateInactive()) > 0)) {
				throw new InactiveSysUserException(res.getString("msgUser_is_not_active_"));
			}

			// Check single or multiple login settings
			if (!isAbsAdmUser) {
				int multipleLoginSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(
						firstPlant,
						"MULTIPLELOGINALLOWED");

				// MULTIPLELOGINALLOWED: 1 checks for a second login, 2 checks only when the user
				// group disallows multiple logins, and any other value skips the check.
				boolean shouldCheckMultipleLogins = multipleLoginSysSetting == 1;

				if (multipleLoginSysSetting == 2) {
					// Decided by the user group
					shouldCheckMultipleLogins = !sysUserProfile.getUserGroup().isMultipleLoginAllowed();
				}

				if (shouldCheckMultipleLogins) {
					// A logged-in count above 0 triggers the check. Example: the user's last login
					// was on workstation 12; logging in on 15, or without a workstation, raises
					// the already-logged-in error with workstation 12's code.
					if (sysUserProfile.getLoggedIn() > 0) {

						Workstation newWorkstation = null;
						if (sysUserProfile.getLastLoginWorkStation() != null) {
							newWorkstation = new Workstation(sysUserProfile.getLastLoginWorkStation().getID());
							pdWorkstation.loadInfo(newWorkstation);
						}

						if (sysUserProfile.getLastLoginWorkStation() != null &&
								(ws == null || sysUserProfile.getLastLoginWorkStation().getID() != ws.getID())) {
							throw new SysUserAlreadyLoggedInException(
									newWorkstation == null ? null : newWorkstation.getCode());
						}

						// On the same workstation the login is allowed only as a reconnect that
						// matches a session with the same user, workstation, IP address and client
						// port; otherwise the same error is raised.
						if (sysUserProfile.getLastLoginWorkStation() != null && ws != null &&
								sysUserProfile.getLastLoginWorkStation().getID() == ws.getID()) {
							boolean reconnect = false;

							for (Session session : serverSessionMgr.getAllSessions()) {
								if (session.getWorkstation() == null)
									continue;

								if (session.getSysUserProfile().getID() == sysUserProfile.getID() &&
										session.getWorkstation().getID() == ws.getID() &&
										session.getIPAddress().equals(ipAddress) &&
										session.getPortClient() == portClient) {
									if (isReconnect) {
										logger.info(
												"Session reconnect. Session already exists for system user/workstation "
														+ session);
										reconnect = true;
										break;
									}
								}
							}

							if (!reconnect)
								throw new SysUserAlreadyLoggedInException(
										newWorkstation == null ? null : newWorkstation.getCode());
						}
					}
				}
			}

			// if flag "checkChangePassword" = true => check if the user should be
			// forced to change his/her password
			if (!isAbsAdmUser && checkChangePassword)
				sessionManagement.doChecksForPasswordChange(sysUserProfile, firstPlant);

			// The single-task flag and the last workstation are set on the returned object only;
			// nothing is stored here.
			sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());

			sysUserProfile.setLastLoginWorkStation(ws);

			return sysUserProfile;
		} catch (Exception ex) {
			// Every failure ends here, and the caller gets null unless handle rethrows.
			ExceptionHandlerServer.handle(ex, " ");
			return null;
		}
	}

	/**
	 * Creates the session for a profile accepted by login, or returns whatever getExistingSession
	 * finds for these arguments. It updates peak users, stores last-login info, registers the user
	 * with serverMgr, sets the workstation and its time zone, runs checkLogin and releases objects
	 * still blocked at the workstation. On failure the half-built session is cleared and null is
	 * returned unless handle rethrows.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public UserSession createSystemUserSession(SysUserProfile sysUserProfile, Workstation ws, String ipAddress,
			int portClient, boolean isReconnect)
			throws ServerArchipelException {

		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);

		UserSession existingSession = sessionManagement.getExistingSession(sysUserProfile.getName(),
				ipAddress, portClient, isReconnect, sysUserProfile, ws);

		if (existingSession != null) {
			return existingSession;
		}

		Session session = null;

		boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName().equals("ABSADM");

		try {
			// Check and maintain peak number of sessions
			if (!isAbsAdmUser) {
				// Users other than ABSADM update the peak-user total; ABSADM is instead checked
				// for an existing connection.
				sessionManagement.updateTotalPeakUsers();
			} else {
				sessionManagement.chekifABSADMisAlreadyConnected(sysUserProfile);
			}

			// Save login info in SystemUser
			this.updateLastLoginInfo(sysUserProfile, ws);

			long sessionID = serverSessionMgr.generateSessionID();
			session = sessionManagement.createSession(ipAddress, portClient, sysUserProfile, ws, sessionID);

			if (serverSessionMgr.getServerLogLevel() == 1)
				ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");

			serverMgr.addUser(sysUserProfile.getName(), sessionID, session.getSessionUUID(),
					sysUserProfile.isSingleTaskSysUser(), sessionManagement.getStationName(null, null, ws, false));

			session.setWorkstation(ws);
			sessionManagement.updateWorkstationTimezone(session);

			if (!isAbsAdmUser) {
				sessionManagement.checkLogin(sysUserProfile, false);
			}

			// Called through the proxy so that its own REQUIRES_NEW setting can apply.
			if (session.getWorkstation() != null)
				runThroughProxy(this).unblockOtherUsedObjects(session.getWorkstationID());

			return session.toUserSession();
		} catch (Exception ex) {
			// clearSession removes the session from the server list and logs it out.
			if (session != null)
				runThroughProxy(this).clearSession(session);

			ExceptionHandlerServer.handle(ex, " ");
			return null;
		}
	}

	/**
	 * Decrypts the password only for ABS-type logins and passes the same flag on to findSysUser.
	 * Decryption errors become ServerArchipelException.
	 */
	@Override
	public SysUserProfile doLogin(final String userName, String password, boolean isLoginTypeABS)
			throws ServerArchipelException {

		try {
			if (isLoginTypeABS) {
				password = ABSCripto.decryptPassword(password);
			}

		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		return pdSYSUser.findSysUser(userName, password, isLoginTypeABS);
	}

	/**
	 * Removes the session from the server list first, then logs it out with the flag true.
	 */
	@Override
	public void clearSession(Session session) {
		this.serverSessionMgr.getAllSessions().remove(session);
		this.serverSessionMgr.logout(session, true);
	}

	@Override
	public BusinessUnit getFirstBusinessUnitOfPlant(PlantProcess plantprocess) throws ServerArchipelException {
		return pdBusinessUnit.getFirstBusinessUnitOfPlant(plantprocess.getPlant().getID());
	}

	@Override
	public boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException {
		return pdWorkstationPLCConfig.existsPLCConfigForWorkstation(workstationID);
	}

	@Override
	public ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException {
		// The host name is upper-cased before the lookup, the same case in which appServerConfig
		// reports this server's name.
		return pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
	}

	/**
	 * Records a successful login on the profile and stores it: the time now, the workstation when
	 * given, this application server, a logged-in count raised by 1 and incorrect logins set to 0.
	 * It also clears the in-memory invalid-login counter.
	 */
	@Override
	public void updateLastLoginInfo(SysUserProfile sysUserProfile, Workstation ws) throws ServerArchipelException {
		Timestamp lastLoginTimestamp = Timestamp.valueOf(LocalDateTime.now());
		sysUserProfile.setLastLoginTimeStamp(lastLoginTimestamp);
		if (ws != null)
			sysUserProfile.setLastLoginWorkStation(ws);
		sysUserProfile.setLastLoginAppServer(new ApplicationServer(appServerConfig.getApplicationServer().getID()));
		// The count is a byte, so 127 plus 1 wraps to -128.
		sysUserProfile.setLoggedIn((byte) (sysUserProfile.getLoggedIn() + 1));
		sysUserProfile.setIncorrectLoginsSincePwChange((short) 0);
		this.authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());

		// Audit fields are saved before the update and written back after it, as in invalidLogin.
		long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
		Timestamp previousTimestamp = sysUserProfile.getTimestamp();

		this.genericUpdate(sysUserProfile);
		pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
	}

	@Override
	@AbsTransactional
	public Language getLanguageFromHiddenTable(String databaseSettingsServerLanCode) throws ServerArchipelException {
		return pdApplicationServer.getLanguageFromHiddenTable(databaseSettingsServerLanCode);
	}

	@Override
	@AbsTransactional
	public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
		return pdApplicationServer.getFirstSysUserID();
	}

	@Override
	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
		return this.applicationAccessService.getDBConsistencyCheck();
	}

	@Override
	public BusinessUnit getFirstBusinessUnitForSystemUser(long sysUserProfileID)
			throws ServerArchipelException {
		return pdBusinessUnitPerUserGroup.getFirstBusinessUnitForSystemUser(sysUserProfileID);
	}

	@Override
	public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
		return applicationAccessService.getSettingsPreferencesForUser();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
		applicationAccessService.saveSettingsPreferencesForUser(susDTO);
	}

	@Override
	public SystemUserWebGridSettings getSavedSystemUserGridSettings(String component)
			throws ServerArchipelException {

		// When the user has no row for the component, one is copied from the defaults and read
		// again.
		SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings
				.findGridSettingsBySystemUserAndPage(
						getSession().getSysUserProfile().getID(), component);
		if (existingSystemUserGridSettings == null) {
			pdSystemUserWebGridSettings.insertGridSettingsFromDefaultForSysUser(
					getSession().getSysUserProfile().getID(), component);

			existingSystemUserGridSettings = pdSystemUserWebGridSettings
					.findGridSettingsBySystemUserAndPage(
							getSession().getSysUserProfile().getID(), component);
		}
		return existingSystemUserGridSettings;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings)
			throws ServerArchipelException {
		applicationAccessService.saveSystemUserWebGridSettings(systemUserGridSettings);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings)
			throws ServerArchipelException {
		applicationAccessService.saveForAllSystemUserWebGridSettings(systemUserGridSettings);
	}


	@AbsTransactional(doCommit = true)
	public long storeFileLicenseIntoDatabase(String compressedLicense, String licenseFilename, String remark)
			throws ServerArchipelException {

		return applicationAccessService.storeFileLicenseIntoDatabase(compressedLicense, licenseFilename, remark, true);
	}

	@Override
	public LicenseInfo getLatestLicense() throws ServerArchipelException {
		return applicationAccessService.getLatestLicense();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
		return applicationAccessService.storeLicenseInfoEventIfNeeded(licenseInfo);
	}

	@Override
	public boolean isNewLicenseAvailableForApplicationServer() throws ServerArchipelException {
		// Compare the LicenseInfo.ID for the latest license event in this server with
		// the latest license on the other application servers
		LicenseInfo latestLatestLicenseOnOtherApplicationServers = this.applicationAccessService
				.getLatestLicenseOnOtherApplicationServers();

		// No license on the other servers means there is nothing new.
		if (latestLatestLicenseOnOtherApplicationServers == null)
			return false;

		DTOLicenseInfoEvent latestLicInfoKey = this.serverMgr.getLatestLicInfoKey();

		// A different license info ID on the other servers means they hold another license than
		// this server's latest one.
		return latestLicInfoKey.getLicenseInfoID() != latestLatestLicenseOnOtherApplicationServers.getID();
	}

	@Override
	public LicenseInfo getLatestLicenseOnOtherApplicationServers()
			throws ServerArchipelException {
		return applicationAccessService.getLatestLicenseOnOtherApplicationServers();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeClientInfoWorkstation(long wsID, String osSystem, long maxMemory, int osArchitecture)
			throws ServerArchipelException {
		this.pdWorkstation.storeClientInfoWorkstation(wsID, osSystem, maxMemory, osArchitecture);
	}

	@Override
	public Language getLanguageForCode(String code) throws ServerArchipelException {
		return pdLanguage.getLanguageForCode(code);
	}

	@Override
	public Language getLanguageForId(long languageID) throws ServerArchipelException {
		Language language = new Language(languageID);
		pdLanguage.loadInfo(language);

		return language;
	}

	@Override
	public long getLicenseCheckInterval() throws ServerArchipelException {

		// The text of the global setting value must parse as a long, otherwise
		// NumberFormatException is raised.
		return Long.parseLong(getGlobalSettingsValue("LICENSECHECKINTERVAL").toString());
	}

	/**
	 * True when the server's license differs from the one the session started with and either the
	 * plant is affected by the adjustments between them or the switchboard is open. Example:
	 * server 8 and session 7 with the plant unaffected and the switchboard closed gives false;
	 * equal IDs give false whatever else holds.
	 */
	@Override
	public boolean isNewLicenseAffectingPlant(long plantID, boolean isSwitchboardOpen) throws ServerArchipelException {
		long serverLicenseID = serverMgr.getLatestLicInfoKey().getLicenseInfoID();

		long clientLicenseID = ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent().getLicenseInfoID();

		return serverLicenseID != clientLicenseID &&
				(pdLicenseInfoAdjustment.isPlantAffectedByNewLicense(serverLicenseID, clientLicenseID, plantID) ||
				isSwitchboardOpen);
	}
    
    @Override
    public String getApplicationServerMessageByTypeAndLanguage(
            ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException {
        return pdApplicationServerMessage.getApplicationServerMessageByTypeAndLanguage(messageType, languageID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.uploadNewLicense(licenseInfo);
    }

    /**
     * Activates the license and stores the data of the latest license info
     * @param licenseInfo
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.activateLicense(licenseInfo);
        // The license info is read again after activation, so storeAllFromLicFile works on the new
        // license; SNMP is handled last.
        LicInfo licInfo = serverMgr.getLatestLicInfo();                                
        storeAllFromLicFile(licInfo);
        handleSnmpModule();
    }
    
    /**
     * Handles SNMPModule change upon activating a new license
     */
    public void handleSnmpModule() {
        // Only a change from off to on starts the SNMP timer; a license that drops the module does
        // not stop it here.
        boolean oldIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();
        
        serverMgr.readSnmpLicense();
        
        boolean newIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();        
        if( oldIsSnmpAgentEnabled == false && newIsSnmpAgentEnabled == true) {
            ExceptionHandlerServer.addToLogOnly("SNMP Agent will be started because the new license contains the module!");
            serverMgr.startSnmpTimer();         
        }
    }

    /**
     * @param compressedLicense
     * @param licenseFilename
     * @return boolean
     * @throws ServerArchipelException
     */
    @Override
    public boolean validateLicense(String compressedLicense, String licenseFilename) throws ServerArchipelException {
        return applicationAccessService.validateLicense(compressedLicense, licenseFilename);
    }

    @Override
    public List<obvatia.bl.Module> getModulesPerPlant(long plantID) {
        return serverMgr.getModulesPerPlant(plantID);
    }

    /**
     * Looks for the System_Settings file first in the CreateDatabase directory, then in
     * SqlScripts, and returns null when neither lookup succeeds.
     */
    @Override
    public String getFileSystemSettings() throws ServerArchipelException {
         String fileSystemSettings = null;
        
        final File dirSqlScripts, dirCreateDatabase;
        dirSqlScripts = applicationAccessService.getDirectoryName(false);
        dirCreateDatabase = applicationAccessService.getDirectoryName(true);
        
        /* check first in the CreateDatabase folder */
        String filename = "System_Settings";
        try {
            fileSystemSettings = applicationAccessService.getFileName(dirCreateDatabase, filename);
        } catch( Exception ex ) {
            /* check in SqlScripts folder if not found in CreateDatabase */
            try {
                fileSystemSettings = applicationAccessService.getFileName(dirSqlScripts, filename);
            } catch( Exception e ) {
                /* not found in any of the folders */
                return null;
            }
        }
        return fileSystemSettings;
    }

    /**
     * Return the plants declared in license but not defined in database.
     *
     * Attention! This approach assume the assertion that every plant will have a unique code
     * no matter if the plant has been deleted at any time!!!
     *
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<Plant> getAllPlantsFromLicenseNotDefined() throws ServerArchipelException {
        // Returns the license plants whose code has no database plant. Each gets its own negative
        // ID, -2, -3 and so on in list order, which keeps them apart from stored plants with
        // positive IDs.
        List<Plant> plants = serverMgr.getAllPlantCodeFromLicenseFile();
        List<Plant> plantsNotDefined = new ArrayList<>();
        int fakeID = -2;
        for( Plant plant : plants ) {
            if( pdPlant.getPlantByCode(plant.getCode()) == null ) {
                plant.setID(fakeID--);
                plantsNotDefined.add(plant);
            }
        }
        return plantsNotDefined;
    }

    @Override
    public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException {
        return pdApplicationServer.getGlobalSettingsValue(globalSettingsName);
    }

    @Override
    public boolean isFileLicenseMechanism() throws ServerArchipelException {
        return ServerConfig.isFileLicenseMechanism();
    }

    /**
     * Retrieving all the modules per Plant and transforming it into
     * a Key-Value entity in which the Key is represented by the module's unique
     * identifier.
     * @param plant
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public HashMap<String, String> getModulesPerPlant(Plant plant)
            throws ServerArchipelException {
        return applicationAccessService.getModulesPerPlant(plant);
    }

    /**
     * Extract the version number from LicenseName
     * @return the latest license version
     * @throws ServerArchipelException
     */
    @Override
    public String getLatestLicenseVersion() throws ServerArchipelException {
        // Returns the text between License and the first dot of the latest license's file name, so
        // XLicense42.lic gives 42; file-based licensing gives an empty string.
        if (isFileLicenseMechanism()) return "";
        String licenseFileName = getLatestLicense().getLicenseFilename();
        return licenseFileName.substring(licenseFileName.indexOf("License") + "License".length(), licenseFileName.indexOf('.'));
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<LicenseInfoAdjustment> synchronizeLicenseAdjustments(LicenseInfo currentLicenseInfo,
                                                                     LicenseInfo newLicenseInfo) throws ServerArchipelException {
        return applicationAccessService.synchronizeLicenseAdjustments(currentLicenseInfo, newLicenseInfo);
    }

    @Override
    public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
       return pdLicenseInfo.getLatestAddedLicense();
    }

    @Override
    public boolean isMACAddressInLicense(String macAddress) throws ServerArchipelException {
        // Exact, case-sensitive match against each hardware key of the latest license.
        final List<String> hardwareKeys = serverMgr.getLatestLicInfo().getHardwareKeys();
        for( String hardwareKey : hardwareKeys ) {
            if( hardwareKey.equals(macAddress) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deleting all records for application server that saved with Dummy key.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteAllApplicationServersWithDummyKey()
    {
        // A failure is only logged; if the server delete fails, the license info cleanup is
        // skipped too.
        try {
            pdApplicationServer.deleteAllApplicationServersWithDummyKey();
            pdLicenseInfo.deleteAllFromLicenseInfoWithoutLicenseInfoEventLink();
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: "+ ex.getMessage());
        }
    }

    /**
     * store the the actual Plant ID into installed license
     * @param plantID the plant id
     * @param plantCode the plant code
     * @throws ServerArchipelException generic server exception
     */
    @Override
    public void updateLatestLicInfo(long plantID, String plantCode)
            throws ServerArchipelException {
        // Changes only the in-memory license: plants with this code get the ID, and invalid
        // arguments are ignored.
        if (plantID <= 0 || plantCode == null || plantCode.isEmpty()) {
            return;
        }

        List<PlantInfo> latestLicInfoPlants = serverMgr.getLatestLicInfo().getPlants();
        for (PlantInfo plantInfo : latestLicInfoPlants) {
            if (plantCode.equals(plantInfo.getCode())) {
                plantInfo.setID(plantID);
            }
        }
    }

    /**
     * Updating the current application server hardware key and if the record is not found, saving it
     *
     * @param hardwareKey
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        applicationAccessService.updateCurrentApplicationServerHardwareKey(hardwareKey);
    }

    /**
     * Check if the Online License is activated - from the global settings
     */
    @Override
    public boolean isOnlineLicenseActivated () throws ServerArchipelException {
        return Boolean.parseBoolean(
                        getGlobalSettingsValue("ONLINELICENSE").toString());
    }

    /**
     * Call the callImportContractPOForSelectedRows() method from ProcessUSPSImportExport
     *
     * @param selectedRows
     */
    @Override
    public void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException
    {
        Main.getBean(ProcessUSPSImportExport.class).callImportContractPOForSelectedRows(selectedRows);
    }

    /**
     * Log every combination of form & user, when is opened, and  when is closed
     * @param currentSysUserID
     * @param register
	 * @param formName
     * @param plantID
     * @param workstationID
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    @Override
    public void registerFormName(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        // The log line carries a timestamp, the passed ID and whether the form was opened or
        // closed; logDialogUse then stores the event.
        String msg= ABSCalendar.getInstance().getTime()+ ": SessionID " + currentSysUserID +
                (register ? ", opened form: " : ", closed form: ") + formName;

        ExceptionHandlerServer.addToLogOnly(msg);

        // also record the dialog use
        logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
	}


    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException
    {
        return applicationAccessService.logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
    }

    /**
     * Flagging for archiving the ABS_Log record found via
     * transferID and ediTableName parameters
     * @param ediTableName
     * @param tranferID
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    @Override
    public void markToDeleteEDILogMessage(String ediTableName, long tranferID) throws ServerArchipelException
    {
        pdAbsLog.markToDeleteEDILogMessage(ediTableName, tranferID);
    }


    @Override
    public List<EDILogMessage> getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException{
        return pdAbsLog.getAllEDILogMessages(sc);        
    }



    /**
     * Get customers for which contacts can be added from Customer master file dialog (with mastercustomerID set to the provided customer)
	 * @param masterCustomerID master customer ID
     */
    @Override
    public List<LinkContactExtraCustomers> getLinkedCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException
    {
        return pdCustomer.getCustomersForContactAdd(masterCustomerID);
    }

    @Override
    public boolean isDataMaskingAlreadyRun() throws ServerArchipelException
    {
        return pdDatabaseScript.isDataMaskingAlreadyRun();
    }

    /**
     * Retrieve system users - retrieve only limited information about each system users
     *
     * @param sc -- SelectionCriteria
     * @return ArrayList<SysUserProfile>
     */
    @Override
    public ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException{
        return pdSysUserProfile.getSystemUsersMinimalInfo(sc);
    }
    /**
     * Retrieve the true or false depending if exists a curtain label on the workstation with given ID
     */
    @Override
    public boolean existsLabelPrinterForCurtains(long workstationID)throws ServerArchipelException{
        return pdWorkstation.existsLabelPrinterForCurtains(workstationID);
    }

    /**
     * Creates an information log with priority set to '1'
     * @param message
     * @param logSource
     */
    @Override
    @AbsTransactional(
        propagation = AbsPropagation.REQUIRES_NEW,
        doCommit = true)
    public void createClientLogPriorityMessage(String message, String logSource) throws ServerArchipelException
    {
        // Log type 2 and priority 1 are fixed here; addToAbsLog takes the plant from the session.
        this.addToAbsLog(message, logSource, 2, 1);
    }

    @Override
    public void refreshLanguagesCache() throws ServerArchipelException {
        pdLanguage.refreshLanguageCache();
    }

    /**
     * Refreshes the memory for the license languages
     */
    public void refreshLicenseLanguagesCache() throws ServerArchipelException
    {
        try {
            pdLicenseLanguage.refreshLicenseLanguageCache();
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "An exception occurred while refreshing license languages cache: "+sae.getMessage());
        }

    }

    /**
     * Sets the application server cache's 'dialogs ID by code' variable read from PDDialogs data
     *
     * @throws ServerArchipelException
     */
    @Override
    public void cacheDialogsList() throws ServerArchipelException{
        // The dialogs-by-code map is filled only once; when it is already set the call does
        // nothing, so later dialog changes are not picked up here.
        if(appServerCache.getDialogsIDByCode() != null) {
            return;
        }
        appServerCache.setDialogsIDByCode(pdDialogs.getDialogCodeToIDMapping());
    }

    /**
     * Appends a database debug report which includes:
     * 1) Locked objects
     * 2) Blocking Sessions
     * 3) Recent active queries
     * to a file
     *
     * @param databaseUsername
     * @throws ServerArchipelException
     */
    @Override
    public void debugDatabase(String databaseUsername) throws ServerArchipelException{
        StringBuilder databaseHealthCheckReport = new StringBuilder();

        // The three sections are appended in this order into one report, which is written under
        // the DatabaseHealthCheckReport_ prefix.
        databaseHealthCheckReport.append(databaseHealthCheckService.getLockedObjects(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getBlockingSessions(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getRecentActiveQueries(databaseUsername));

        ABSFileUtils.logInformationInFile(
            databaseHealthCheckReport.toString(),
            "DatabaseHealthCheckReport_"
        );
    }

    /**
     * Return a list of dialogs for the Dialogs master file but with minimal information
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException
    {
        return pdDialogs.getAllDialogsMinimalInfo();
    }

    @Override
    public ClientLanguagesDTO getLanguages() throws ServerArchipelException {
        ClientLanguagesDTO clientLanguages = new ClientLanguagesDTO();
        clientLanguages.setAllLanguages(pdLanguage.getCollection(null));
        clientLanguages.setAllLicenseLanguages(pdLicenseLanguage.getCollection(null));
        return clientLanguages;
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException {
         licenseService.synchroniseLicenseLanguagesWithDialogsFile(licenseLanguages);
         licenseService.synchroniseLicenseLanguagesWithCustomerLanguages();
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
        // Refresh license languages cache
        refreshLicenseLanguagesCache();
        licenseService.synchronizeDialogsDescriptions(dialogs);
    }

    /**
     * Synchronizes the dialog related descriptions with the WebMenuDialog records
     *
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void synchronizeWebMenuDialogsDescriptions()throws ServerArchipelException {
        pdWebMenuDialog.synchronizeWebMenuDialogDescriptions();
    }

    /**
     * @param menuItemIDs List of MenuItem Ids
     * @return the MenuItem IDs from param menuItemIDs grouped by dialog code.
     */
    @Override
    public Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException {
        return pdMenuItem.getMenuItemIDsPerDialogCode(menuItemIDs);
    }

    /**
     * @param userGroupID User Group Id
     * @param plantID Plant Id
     * @param lastUsedDialogCodes A list of last used Dialog codes
     * @param lastUsedMenuItems A list of last used MenuItem Ids
     * @return All licensed MenuItems for selected User Group and Plant.
     */
    @Override
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException {
        return applicationAccessService.getAllLicensedMenuItemsForDialogCodes(userGroupID, plantID, lastUsedDialogCodes, lastUsedMenuItems);
    }

    @Override
    public String getAppendixModuleByInvoiceAppTypeId(long typeID) throws ServerArchipelException
    {
        return pdInvoiceAppendixDefinition.getAppendixModuleByInvoiceAppTypeId(typeID);
    }

    @Override
    public SysUserProfile getSysUserDetailsForAuthentication(String username) throws ServerArchipelException{
        return pdSYSUser.getSysUserDetailsForAuthentication(username);
    }

    /**
     *
     * @param processJobPartID AbsLogProcessJob ID
     * @return PlantID
     * @throws ServerArchipelException
     */
    @Override
    public long getPlantIdFromProcessJob(long processJobPartID) throws ServerArchipelException {
        return pdAbsLogProcessJob.getPlantIdFromProcessJob(processJobPartID);
    }

    /**
     * @param systemUserID System User ID
     * @param latestAbsLogProcessJobLineID Latest AbsLogProcessJobLineID
     * @param latestJobRunStartTimestamp Latest job run start timestamp
     * @param processIdentifier Process identifier
     * @return List of AbsLogProcessJobLine objects
     * @throws ServerArchipelException
     */
    @Override
    public List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser(
            long systemUserID,
            long latestAbsLogProcessJobLineID,
            Timestamp latestJobRunStartTimestamp,
            String processIdentifier) throws ServerArchipelException {
        List<AbsLogProcessJobLine> mostRecentMessages = pdAbsLogProcessJobLine.getLatestProcessJobMessagesForSystemUser(
            systemUserID,
            latestAbsLogProcessJobLineID,
            latestJobRunStartTimestamp,
            processIdentifier
        );

        return mostRecentMessages
            .stream()
            // sort ascending. We are presuming that the id order is also the createDate order
            .sorted(Comparator.comparingLong(PersistentObject::getID))
            .collect(Collectors.toList());
    }

    /**
     * Starting progress listener thread monitoring
     * @param callbackObject
     * @throws ServerArchipelException 
     */
    @Override
    public void startProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        // Wraps the callback in a new listener and starts it; stopProgressListenerMonitoring wraps
        // the same callback in another new listener to end it.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.startProcess();
    }
    
    /**
     * Ending progress listener thread monitoring
     * @param callbackObject
     * @throws ServerArchipelException 
     */
    @Override
    public void stopProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
    }

    /**
     * Send an email to Oracle TS and update corresponding log records
     *
     * @param teleservicesExport
     * @return
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    @Override
    public int sendTeleservicesEmail(TeleservicesExport teleservicesExport) throws ServerArchipelException {

        // Validation runs before the try, so its exceptions reach the caller.
        applicationAccessService.validateEmailsForTelesevicesExport();

        String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue(
            "ORACLETSEMAILADDRESS");

        String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue(
            "CUSTOMERSERVICEEMAIL");

        MailSender mailSender = applicationAccessService.buildMailSender();
        // errorMessage follows the step in progress, so the handled message names either the
        // sending or the record update for this export ID.
        String errorMessage = " Error sending email ";
        try {
            errorMessage = "Error sending the email for TeleservicesExport ID " +
                teleservicesExport.getID();

            applicationAccessService.sendEmailForTelesevicesExport(mailSender,
                teleservicesExport,
                toEmailAddress,
                fromEmailAddress);

            errorMessage = "Error processing TeleservicesExport ID " +
                teleservicesExport.getID();

            // The record is set to 3 only after a send that did not throw.
            applicationAccessService.updateTeleservicesRecord(teleservicesExport,
                3);

        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex, errorMessage);
        }

        // 1 is returned after a handled failure as well.
        return 1;

    }

    /**
     * Generic method that saves a log into the database
     *
     * @param message
     * @param logSource
     * @param logType
     * @param priority
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(
        propagation = AbsPropagation.REQUIRES_NEW,
        doCommit = true)
    public void addToAbsLog(String message, String logSource, int logType, int priority) throws ServerArchipelException {

        final AbsLog absLog = new AbsLog();
        absLog.setLogType(logType);
        absLog.setLogSource(logSource);
        // The plant comes from the session's current business unit, so this needs a session.
        absLog.setPlant(getSession().getCurrentBusinessUnit().getPlant());
        absLog.setPriority(priority);
        absLog.setMessage(message);
        genericCreate(absLog);
    }

    /**
     * Retrieve the InvoiceFrequency IDs referenced by the given WebMenuDialog
     *
     * @param webMenuDialogID
     * @return List of referenced InvoiceFrequency IDs
     * @throws ServerArchipelException
     */
    @Override
    public List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
        return pdWebMenuDialogInvFrequency.getInvoiceFrequencyIDsForWebMenuDialogID(webMenuDialogID);
    }

    @Override
    public int getIncorrectLoginsSincePwChange(String domainUserName) throws  ServerArchipelException {
        return pdSysUserProfile.getIncorrectLoginsSincePwChange(domainUserName);
    }


    @Override
    @AbsTransactional(doCommit = true,propagation = AbsPropagation.REQUIRES_NEW)
    public void increaseFailedLogins(String domainUserName) throws ServerArchipelException{
        pdSYSUser.increaseIncorrectLoginsSincePwChange (domainUserName);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException {
        pdSYSUser.updateIncorrectLogins(sysUserDomainID,0);
    }

    @Override
    public List<UserInstructionType> refreshForCleanRoomBatchStepDialog(long cleanRoomStepID)
            throws ServerArchipelException {
        return pdUserInstructionType.getInstructionTypesForCleanRoomBatchStepDialog(cleanRoomStepID);
    }

    @Override
    public SystemUserResource getRestAppsLoginDetails(String userName) throws ServerArchipelException
    {
        return pdSysUserProfile.getSystemUserForRestAppsLogin(userName);
    }

    @Override
    public ConcurrentMap<Long, Plant> loadPlants(List<Long> plantIDs)  throws ServerArchipelException {
        // Collectors.toConcurrentMap throws IllegalStateException if two plants share an ID.
        return pdPlant.loadPlants(plantIDs)
                .stream()
                .collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
    }

	public ConcurrentMap<Long, BusinessUnit> getAllBusinessUnitsForServerCache() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// A forServerCache condition set to true is built by hand and passed to the business-unit
		// collection query.
		SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
		co.setField("forServerCache");
		co.setRelOperator(1);
		co.setValue(true);
		sc.addCondition(co);

		@SuppressWarnings("unchecked")
		List<BusinessUnit> businessUnits = pdBusinessUnit.getCollection(sc);
		return businessUnits.stream().collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
	}

	public List<Workstation> getWorkstationsForServerCache(List<Long> workstationIDList) throws ServerArchipelException {
		return pdWorkstation.loadWorkstations(workstationIDList);
	}

	public Timestamp getCurrentDBTimestamp() throws ServerArchipelException {
		return pdAbsLogProcessJobLine.getCurrentDBTimestamp();
	}

	public boolean isUserInstructionLinkedToCleanroomBatchStep(long userInstructionID) throws ServerArchipelException {
		return pdUserInstructionPerScreen.isUserInstructionLinkedToCleanroomBatchStep(userInstructionID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException {
		pdSysUserProfile.updateSystemUserLogoutTimestamp(systemUserID);
	}

	@Override
	public List<String> retrieveModuleListForRestApiGateway() {
		// Flattens the keys of all inner module maps into one list; a key found in several inner
		// maps appears once per map.
		return serverMgr.cacheModuleLists().values().stream()
				.flatMap(map -> map.entrySet().stream())
				.map(entry -> entry.getKey()).collect(Collectors.toList());
	}

	@Override
	public List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException {
		return pdRestResourceUser.getRestResourcesPerSystemUser(restSystemUserID);
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void logAccessRightsViolation(AccessRightsViolation accessRightsViolation) throws ServerArchipelException {
		pdAccessRightsViolation.create(accessRightsViolation);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void refreshGlobalModules(List<String> globalModules) throws ServerArchipelException {
		pdGlobalModule.refreshGlobalModules(databaseSettingsCache.getCompanyShortName(), globalModules);
	}

	@Override
	public boolean existsBusinessUnitForUserGroup(long buID, long userGroupID) throws ServerArchipelException {
		return pdBusinessUnitPerUserGroup.isExistingRecord(buID, userGroupID);
	}

	@Override
	public void compressImages() throws ServerArchipelException {
		applicationAccessService.compressImages();
	}

	@Override
	public Map<String, Map<String, String>> getCachedModuleList() throws ServerArchipelException {
		return serverMgr.cacheModuleLists();
	}

	@Override
	public Map<String, SystemSettingMin> fillSystemSettingMinMapForPlant(Plant plant) throws ServerArchipelException {
		return pdSystemSetting.getSystemSettingMinMapForPlant(plant);
	}

	@Override
	public List<WebServiceProcess> getWebServiceProcessForComboBox() throws ServerArchipelException {
		return pdWebServiceProcess.getWebServiceProcessForComboBox();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RefreshToken createRefreshToken(long systemUserID, String application) throws ServerArchipelException {
		return refreshTokenService.generateRefreshToken(systemUserID, application);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RefreshToken renewRefreshToken(String refreshTokenValue, String systemUserName, String application) throws ServerArchipelException {
		return refreshTokenService.renewRefreshToken(refreshTokenValue, systemUserName, application);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public boolean removeRefreshToken(String refreshTokenValue) throws ServerArchipelException {
		return refreshTokenService.removeRefreshToken(refreshTokenValue);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException {
		return refreshTokenService.cleanUpExpiredRefreshTokens(expiryTime);
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody) {
		return applicationAccessService.logRequest(httpStatus, resultBody, customerNumber, errorCode, username, requestBody);
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateRequest(long webServiceLogId, int httpStatus, Object resultBody, String errorCode, String messageID) {
		applicationAccessService.updateRequest(webServiceLogId, httpStatus, resultBody, errorCode, messageID);
	}

	@Override
	public SystemUserDTO getRestLoginDetailsForMUA(String wearerEmail) throws ServerArchipelException {
		return pdMUACustomerSettings.getSystemUserForMUAWearer(wearerEmail);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public MUABasicResponseDTO forgotPasswordMUA(ForgotPasswordRequestDTO request) throws ServerArchipelException {
		// Mail sending failures are wrapped, so callers only see ServerArchipelException.
		try {
			return muaResetCredentialsService.forgotPassword(request);
		} catch (SendEmailException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	@Override
	public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmail) throws ServerArchipelException {
		return pdWearer.getWearerCredentialsForMUA(wearerEmail);
	}

	@Override
	public PasswordComplexityResponseDTO getMUAPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException {
		// Any exception is wrapped with its message.
		try {
			return muaResetCredentialsService.getPasswordComplexity(request);
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public MUABasicResponseDTO saveNewMUAPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException {
		try {
			// Any exception is wrapped with its message, as in getMUAPasswordComplexity.
			return muaResetCredentialsService.saveNewPassword(request);
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	// Peripheral Agents start
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteRemotePeripheralAgentUse(long byWorkstationId, long fromWorkstationId) throws ServerArchipelException {
		pdRemotePeripheralAgentUse.deleteRemotePeripheralAgentUse(byWorkstationId, fromWorkstationId);
	}

	@Override
	public List<PeripheralAgent> getPeripheralAgentsWithPlantDetails() throws ServerArchipelException {
		return pdPeripheralAgent.getPeripheralAgentsWithPlantDetails();
	}
	// Peripheral Agents end

	// Audit table logging
	public int executeAuditOperation(ATableList tableList) throws ServerArchipelException {
		return pdTablelist.executeAuditOperation(tableList);
	}

	public ArrayList<ViewTableListDetails> getAuditTableDetails(ATableList tableList, SelectionCriteria sc) throws ServerArchipelException {
		return pdTableDetails.getAuditTableDetails(tableList, sc);
	}

	public ArrayList<ATableList> getTableCollection() throws ServerArchipelException {
		return pdTablelist.getTableCollection();
	}
	// end audit table

	@AbsTransactional(doCommit = true)
	public void retrieveAndHashNonHashedSystemUsers() throws ServerArchipelException {
		pdSYSUser.retrieveAndHashNonHashedSystemUsers();
	}

	public List<RestResourceUser> getGatewayUsers() throws ServerArchipelException {
		return pdRestResourceUser.getCollection(null);
	}

	public GatewaySessionWorkstationDTO getSessionWorkstation(String workstationCode) throws ServerArchipelException {
		return pdRestResourceUser.getSessionWorkstation(workstationCode);
	}

	public Timestamp computePlantProcessScheduledDateTime(PlantProcess plantProcess) throws ServerArchipelException {
		return plantProcessService.computePlantProcessScheduledDateTime(plantProcess);
	}

	public Timestamp computePlantProcessFirstRun(PlantProcess plantProcess) throws ServerArchipelException {
		return plantProcessService.computePlantProcessFirstRun(plantProcess);
	}

	public void createOrUpdateStatusesList() throws ServerArchipelException {
		logger.info("buildStatusesList started");
		// The list is built inside a server session and then placed in appServerCache.
		appServerCache.setStatusesHT(
			serverSessionMgr.callInServerSession(mgr -> mgr.buildStatusesList()));
		logger.info("buildStatusesList completed");
	}

	public void createOrUpdateStaysList() throws ServerArchipelException {
		logger.info("buildStaysList started");
		// Same pattern as createOrUpdateStatusesList, for stays.
		appServerCache.setStaysHT(
			serverSessionMgr.callInServerSession(mgr -> mgr.buildStaysList()));
		logger.info("buildStaysList completed");
	}

	public int getRMIDiagnosticsPort() throws ServerArchipelException {
		return serverMgr.getDiagnosticsPort();
	}

	public String getApplicationServerHostname() {
		return applicationAccessService.getApplicationServerHostname();
	}

	public ArrayList<String> getAuditTableNames() throws ServerArchipelException {
		return pdTablelist.getAuditTableNames();
	}

	public boolean isAuditTableDimensional(String tableName) throws ServerArchipelException {
		return pdTablelist.isAuditTableDimensional(tableName);
	}

	public void startServerDiagnostics(String id, ApplicationServerDiagnosticsConfiguration diagnosticsConf) {
		ServerDiagnostics serverDiagnostics = Main.getBean(ServerDiagnostics.class);
		// The system user comes from the transaction debug parameters of the configuration, and
		// 300 is passed on as is.
		serverDiagnostics.start(id, diagnosticsConf.getTransactionDebugParameters().getSysUser(), 300L, diagnosticsConf);
	}

	public void stopServerDiagnostics() {
		ServerDiagnostics serverDiagnostics = Main.getBean(ServerDiagnostics.class);
		serverDiagnostics.stop();
	}

	@AbsTransactional(doCommit = true)
	public void updateReportServerSSLConnection(boolean enableSSL) {
		pdApplicationServer.updateReportServerSSLConnection(enableSSL);
	}

	public boolean retrieveReportServerSSLConnection() {
		return pdApplicationServer.retrieveReportServerSSLConnection();
	}

	public String getFirebaseJsonContent() throws ServerArchipelException {
		return pdRouteAssistantSyncRequest.getFirebaseJsonContent();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public UserGroup loadAndUpdateUserGroupWithMissingDialogs(long userGroupID) throws ServerArchipelException {
		return applicationAccessService.loadAndUpdateUserGroupWithMissingDialogs(userGroupID);
	}

	public List<SysUserProfile> getSystemUsersForUserRole(long userRoleID, boolean showOnlyActive) throws ServerArchipelException {
		return pdUserRole.getSystemUsersForUserRole(userRoleID, showOnlyActive);
	}

	public List<UserRole> getAllUserRolesForScreenTemplate(long screenTemplateID, boolean showOnlyActive) throws ServerArchipelException {
		return pdUserRole.getAllUserRolesForScreenTemplate(screenTemplateID, showOnlyActive);
	}

	public List<Dialogs> getAllDialogsForReportServer() throws ServerArchipelException {
		return pdDialogs.getAllDialogsForReportServer();
	}

	public List<UserRole> getActiveUserRolesForRoleGroupId(long roleGroupID) throws ServerArchipelException {
		return pdUserRole.getActiveUserRolesForRoleGroupId(roleGroupID);
	}

	public List<UserGroup> getUserGroupsForUserRole(long userRoleID, boolean showOnlyActive) throws ServerArchipelException {
		return pdUserRole.getUserGroupsForUserRole(userRoleID, showOnlyActive);
	}

	public CacheTimestamps loadCacheTimestamps() throws ServerArchipelException {
		return pdCacheTimestamps.getCollection();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateInfoAuditForUserRoleID(long userRoleID) throws ServerArchipelException {
		pdUserRole.updateInfoAuditForUserRoleID(userRoleID);
	}
}
