package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MUAResetCredentialsService;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDATableList;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAccessRightsViolation;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDCacheTimestamps;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDGlobalModule;
import obvatia.dal.applicationaccess.PDRestResourceUser;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.dal.applicationaccess.PDUserInstructionPerScreen;
import obvatia.dal.applicationaccess.PDUserRole;
import obvatia.dal.applicationaccess.PDViewTableListDetails;
import obvatia.dal.applicationaccess.PDWebServiceProcess;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.peripheralagent.PDRemotePeripheralAgentUse;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.diagnostics.ApplicationServerDiagnosticsConfiguration;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.SendEmailException;
import obvatia.rest.gateway.dtos.GatewaySessionWorkstationDTO;
import obvatia.server.DatabaseSettingsCache;
import obvatia.spring.security.RefreshTokenService;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

	private static final Logger logger = LogManager.getLogger();

	private PDDialogs pdDialogs;
	private PDSysUserProfile pdSysUserProfile;
	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	private PDApplicationServer pdApplicationServer;
	private PDUserInstructionPerScreen pdUserInstructionPerScreen;
	private PDBusinessUnit pdBusinessUnit;
	private PDWorkstation pdWorkstation;
	private PDSysUserProfile pdSYSUser;
	private PDSystemSetting pdSystemSetting;
	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;
	private PDAccessRightsViolation pdAccessRightsViolation;
	private PDMUACustomerSettings pdMUACustomerSettings;
	private PDWearer pdWearer;

	private ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private PDRestResourceUser pdRestResourceUser;
	private PDGlobalModule pdGlobalModule;
	private PDWebServiceProcess pdWebServiceProcess;

	// Peripheral Agents start
	private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
	private PDPeripheralAgent pdPeripheralAgent;
	// Peripheral Agents end
	private RefreshTokenService refreshTokenService;

	private MUAResetCredentialsService muaResetCredentialsService;

	private PDATableList pdTablelist;
	private PDViewTableListDetails pdTableDetails;
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDUserRole pdUserRole;
	private PDCacheTimestamps pdCacheTimestamps;

	/**
	 * Builds the server-side business unit cache keyed by ID, holding only units whose
	 * forServerCache field matches true. An empty result gives an empty map. Two units with the
	 * same ID make toConcurrentMap throw IllegalStateException.
	 */
	public ConcurrentMap<Long, BusinessUnit> getAllBusinessUnitsForServerCache() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
		co.setField("forServerCache");
		// Relational operator code 1 as defined by SelectionCriteria; it is kept as the number the
		// criteria API takes.
		co.setRelOperator(1);
		co.setValue(true);
		sc.addCondition(co);

		@SuppressWarnings("unchecked")
		List<BusinessUnit> businessUnits = pdBusinessUnit.getCollection(sc);
		// A concurrent map is returned so the cache can be read and replaced from several threads
		// without further locking.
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

	/**
	 * Flattens the per-group module maps and keeps only the inner keys. If the same key appears
	 * under two outer entries, it appears twice in the list, because no de-duplication is done.
	 */
	@Override
	public List<String> retrieveModuleListForRestApiGateway() {
		return serverMgr.cacheModuleLists().values().stream()
				.flatMap(map -> map.entrySet().stream())
				.map(entry -> entry.getKey()).collect(Collectors.toList());
	}

	@Override
	public List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException {
		return pdRestResourceUser.getRestResourcesPerSystemUser(restSystemUserID);
	}

	/**
	 * REQUIRES_NEW commits the violation record in its own transaction, so the record stays even
	 * when the caller's transaction rolls back.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void logAccessRightsViolation(AccessRightsViolation accessRightsViolation) throws ServerArchipelException {
		pdAccessRightsViolation.create(accessRightsViolation);
	}

	/**
	 * Module registration is scoped by the company short name taken from the database settings
	 * cache.
	 */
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

	/**
	 * The refresh token operations below each commit, so creating, renewing or removing a token is
	 * stored when the call returns.
	 */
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

	/**
	 * Returns how many expired tokens were removed; the meaning of expiryTime is defined by
	 * RefreshTokenService.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException {
		return refreshTokenService.cleanUpExpiredRefreshTokens(expiryTime);
	}

	/**
	 * Runs in its own committed transaction so the request log row stays even when the surrounding
	 * work fails. The returned id is the key that updateRequest expects later.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody) {
		return applicationAccessService.logRequest(httpStatus, resultBody, customerNumber, errorCode, username, requestBody);
	}

	/**
	 * Also REQUIRES_NEW, so the status update of a logged request is committed apart from the
	 * caller's outcome.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateRequest(long webServiceLogId, int httpStatus, Object resultBody, String errorCode, String messageID) {
		applicationAccessService.updateRequest(webServiceLogId, httpStatus, resultBody, errorCode, messageID);
	}

	@Override
	public SystemUserDTO getRestLoginDetailsForMUA(String wearerEmail) throws ServerArchipelException {
		return pdMUACustomerSettings.getSystemUserForMUAWearer(wearerEmail);
	}

	/**
	 * Only SendEmailException is wrapped here, so a mail failure reaches callers as
	 * ServerArchipelException with the cause kept. Any other unchecked exception passes through
	 * unchanged.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public MUABasicResponseDTO forgotPasswordMUA(ForgotPasswordRequestDTO request) throws ServerArchipelException {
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

	/**
	 * Every exception is wrapped, unchecked ones included, so callers only need to handle
	 * ServerArchipelException. The original stays available as the cause.
	 */
	@Override
	public PasswordComplexityResponseDTO getMUAPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException {
		try {
			return muaResetCredentialsService.getPasswordComplexity(request);
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	/**
	 * Committing variant; the same catch-all wrapping as the complexity check applies, and a
	 * wrapped exception still ends the transaction.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public MUABasicResponseDTO saveNewMUAPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException {
		try {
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

	/**
	 * A null SelectionCriteria is passed to the data layer to request the whole collection without
	 * filtering.
	 */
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

	/**
	 * The list is built through callInServerSession and then stored in the application server
	 * cache. The order of the two log lines shows the build time. If the build throws, the cache
	 * keeps its previous value.
	 */
	public void createOrUpdateStatusesList() throws ServerArchipelException {
		logger.info("buildStatusesList started");
		appServerCache.setStatusesHT(
			serverSessionMgr.callInServerSession(mgr -> mgr.buildStatusesList()));
		logger.info("buildStatusesList completed");
	}

	/**
	 * Same pattern as the statuses list: build inside a server session, then replace the cached
	 * list.
	 */
	public void createOrUpdateStaysList() throws ServerArchipelException {
		logger.info("buildStaysList started");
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

	/**
	 * Looks up the ServerDiagnostics bean at call time rather than injecting it. The run uses the
	 * system user from the transaction debug parameters and a fixed value of 300; diagnosticsConf
	 * and its debug parameters must not be null.
	 */
	public void startServerDiagnostics(String id, ApplicationServerDiagnosticsConfiguration diagnosticsConf) {
		ServerDiagnostics serverDiagnostics = Main.getBean(ServerDiagnostics.class);
		serverDiagnostics.start(id, diagnosticsConf.getTransactionDebugParameters().getSysUser(), 300L, diagnosticsConf);
	}

	/**
	 * Stops the diagnostics run on the same bean instance that startServerDiagnostics uses.
	 */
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

	/**
	 * Commits because the user group may be changed while it loads, when dialogs are missing.
	 */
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
