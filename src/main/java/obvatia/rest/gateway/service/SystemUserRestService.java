/*
 * Serves the REST gateway's system-user endpoints: it lists and fetches user DTOs through
 * pdSystemUserRest, and it creates, updates or deactivates SysUserProfile records through
 * pdSysUserProfile. Every write path first resolves the user by name with
 * restServicesCommonMethods.validateSystemUser, where an ID above zero means the user already
 * exists. The request is then checked, the profile is filled in, and the profile is saved. Create
 * fills every field and applies defaults, while modify changes only the fields the request
 * supplies. Permission flags and default settings are looked up against the plant of the session's
 * current business unit.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.rest.PDSystemUserRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.SystemUserDTO;
import obvatia.rest.gateway.dtos.SystemUserRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class SystemUserRestService extends GenericService {

	/**
	 * Saves profiles: create is used for new users and store for updated or deactivated ones.
	 */
	protected PDSysUserProfile pdSysUserProfile;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Read side: returns system-user DTOs as pages, optionally narrowed to one user name.
	 */
	private PDSystemUserRest pdSystemUserRest;

	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;

	/**
	 * Shared lookups (user, user group, language, plant, employee, date) that throw the gateway's
	 * REST exceptions when a value cannot be resolved.
	 */
	private RestServicesCommonMethods restServicesCommonMethods;

	/**
	 * Passes a null user name, where getSystemUser passes one, so the page is limited only by the
	 * pagination parameters.
	 */
	public PaginableList<SystemUserDTO> getsystemUsers(PaginationRequestParamDTO paginationRequestParam) {

		return pdSystemUserRest.getSystemUsers(paginationRequestParam, null);
	}

	public SystemUserDTO getSystemUser(String username) {

		// Single-result page with no lower time bound, filtered by user name
		PaginableList<SystemUserDTO> systemUserDetailsList = pdSystemUserRest.getSystemUsers(
				new PaginationRequestParamDTO(0l, Timestamp.valueOf(LocalDateTime.parse("1970-01-01T01:00:00.000")), 1),
				username);

		// Returns null when the page is null, has no list, or has an empty list, so callers must
		// handle a missing user.
		if (systemUserDetailsList != null && systemUserDetailsList.getResourceList() != null
				&& !systemUserDetailsList.getResourceList().isEmpty()) {
			return systemUserDetailsList.getResourceList().get(0);
		}

		return null;
	}

	/**
	 * The existence check runs before any field validation, so a taken name gets SYS024 even if
	 * other fields are invalid. Only a null password is rejected, and an empty string passes on to
	 * processAddSystemUser.
	 */
	public GatewayResponseDTO addSystemUser(SystemUserRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		SysUserProfile sysUser = restServicesCommonMethods.validateSystemUser(request.getUserName());

		// A positive ID means the name already belongs to a stored profile. Otherwise the returned
		// profile is reused as the new record.
		if (sysUser.getID() > 0) {
			throw new RestConflictException("SYS024");
		}

		validateRequest(request);

		if (request.getPassword() == null) {
			throw new RestBadRequestException("SYS026");
		}

		processAddSystemUser(request, sysUser);

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Checks only the length and range of the fields that are present, and null fields pass.
	 * Create and modify share it, so required-field rules live in processAddSystemUser. For
	 * example, a 21-character group name fails with SYS011, while 20 characters pass.
	 */
	private static void validateRequest(SystemUserRequestDTO request) throws RestBadRequestException {
		if (request.getUserGroupName() != null && request.getUserGroupName().length() > 20) {
			throw new RestBadRequestException("SYS011");
		}

		if (request.getLanguageCode() != null && request.getLanguageCode().length() > 5) {
			throw new RestBadRequestException("SYS020");
		}

		if (request.getFullName() != null && request.getFullName().length() > 40) {
			throw new RestBadRequestException("SYS021");
		}

		if (request.getRemark() != null && request.getRemark().length() > 80) {
			throw new RestBadRequestException("SYS013");
		}

		// Bounds are inclusive, so 0 and 999 are accepted and 1000 gives SYS022. This range also
		// guarantees that determinePasswordExpires can narrow the value to a short without loss.
		if (request.getPasswordExpires() != null
				&& (request.getPasswordExpires() < 0 || request.getPasswordExpires() > 999)) {
			throw new RestBadRequestException("SYS022");
		}

		if (request.getPlantCode() != null && request.getPlantCode().length() > 6) {
			throw new RestBadRequestException("SYS023");
		}
	}

	/**
	 * Validates lengths before the lookup, which is the reverse of addSystemUser. A user that does
	 * not exist is rejected only later, in processModifySystemUser, with SYS001.
	 */
	public GatewayResponseDTO modifySystemUser(SystemUserRequestDTO request)
			throws RestWebServicesException, ServerArchipelException {

		validateRequest(request);

		SysUserProfile sysUser = restServicesCommonMethods.validateSystemUser(request.getUserName());

		processModifySystemUser(request, sysUser);

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	public GatewayResponseDTO inactivateSystemUser(String username)
			throws RestWebServicesException, ServerArchipelException {

		SysUserProfile systemUser = restServicesCommonMethods.validateSystemUser(username);

		// An ID of zero or less means no stored user has this name.
		if (systemUser.getID() <= 0) {
			throw new RestPreconditionFailedException("SYS001");
		}

		// Only the active flag changes, and the active and inactive dates keep their stored
		// values.
		systemUser.setActive(false);
		pdSysUserProfile.store(systemUser);

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Builds a complete new profile, so every optional flag gets an explicit default (false, 0, or
	 * the plant setting) when the request leaves it null. The user group and the language are
	 * mandatory. The user group is set first because the contact-manager rules and the employee
	 * plant check read sysUser.getUserGroup() later.
	 */
	public void processAddSystemUser(SystemUserRequestDTO request, SysUserProfile sysUser)
			throws ServerArchipelException, RestWebServicesException {

		if (request.getUserGroupName() != null) {
			sysUser.setUserGroup(restServicesCommonMethods.validateUserGroup(request.getUserGroupName(), true));
		} else {
			throw new RestBadRequestException("SYS009");
		}

		if (request.getLanguageCode() != null) {
			sysUser.setLanguage(validateLanguageForSystemUser(request.getLanguageCode()));
		} else {
			throw new RestBadRequestException("SYS015");
		}

		// The name must be set before validateAndSetActiveInactiveDates, which compares it against
		// the always-active names.
		sysUser.setName(request.getUserName());

		// An empty full name falls back to the user name, so a request with only a user name
		// stores that name in both fields.
		sysUser.setFullName(!ABSStringUtils.isEmpty(request.getFullName()) ? request.getFullName() : request.getUserName());
		// A missing active flag means active, and only an explicit false creates an inactive user.
		sysUser.setActive(request.getActive() == null || request.getActive());
		validateAndSetActiveInactiveDates(request, sysUser, false);
		sysUser.setRemark(request.getRemark() != null ? request.getRemark() : "");
		sysUser.setPassword(request.getPassword());
		// Looked up once and shared by the contact-manager full-rights and show-contact-at-login
		// decisions below.
		boolean hasModuleContactManager = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.CONTACTMANAGER);
		if (request.getContactMgrFullRights() != null) {
			determineContactMgrFullRights(request, sysUser, hasModuleContactManager);
		} else {
			sysUser.setContactManagerFullRights(false);
		}

		if (request.getCreditCardAuthorized() != null) {
			determineCreditCardAuthorized(request, sysUser);

		} else {
			sysUser.setCreditCardAuthorised(false);
		}

		if (request.getShowContactAtLogin() != null) {
			determineShowContactAtLogin(request, sysUser, hasModuleContactManager);

		} else {
			sysUser.setShowContactAtLogin(false);
		}

		// The plant setting is cast to int here and later to short, so it must fit in a short to
		// keep its value.
		int ssDefPasswordExpiration = (int) systemSettingsAndModulesMgr.getSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
				"DEFPASSWORDEXPIRATION");

		if (request.getPasswordExpires() != null) {
			determinePasswordExpires(request, sysUser);

		} else {
			sysUser.setPasswordExpires((short) ssDefPasswordExpiration);
		}

		sysUser.setChangePasswordNexLogin(request.getChangePasswordNextLogin() != null && request.getChangePasswordNextLogin());
		boolean hasModuleCentralStock = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.CENTRALSTOCK);

		if (request.getMayChangeDeliveryWorkOrder() != null) {
			determineMayChangeDeliveryWorkOrder(request, sysUser, hasModuleCentralStock);

		} else {
			sysUser.setMayChangeDeliveryWO(false);
		}

		if (request.getMayChangeDeliverySalesNote() != null) {
			determineMayChangeDeliverySalesNote(request, sysUser, hasModuleCentralStock);

		} else {
			sysUser.setMayChangeDeliverySN(false);
		}

		if (request.getMayChangeStockroomForWorkOrder() != null) {
			determineMayChangeStockroomForWorkOrder(request, sysUser, hasModuleCentralStock);

		} else {
			sysUser.setMayChangeStockroomForWO(false);
		}

		if (request.getMayChangeStockroomForMountingOrder() != null) {
			determineMayChangeStockroomForMountingOrder(request, sysUser, hasModuleCentralStock);

		} else {
			sysUser.setMayChangeStockroomForMO(false);
		}

		sysUser.setMayChangePriorityForWO(
				request.getMayChangePriorityForWorkOrder() != null && request.getMayChangePriorityForWorkOrder());
		sysUser.setMayUndoStockReception(request.getMayUndoStockReception() != null && request.getMayUndoStockReception());

		if (request.getWeightOverride() != null) {
			determineWeightOverride(request, sysUser);

		} else {
			sysUser.setWeightOverride(0);
		}

		// The employee's plant must be defined for the user's group, and
		// validateEmployeeForSystemUser is passed the new profile's ID as it stands before create.
		if (request.getEmployee() != null) {
			Plant plant = validatePlantForSystemUser(sysUser.getUserGroup().getID(), request.getEmployee().getPlantCode());

			Employee employee = restServicesCommonMethods.validateEmployee(request.getEmployee().getEmployeeNumber(),
					plant.getID(), true);
			restServicesCommonMethods.validateEmployeeForSystemUser(employee.getID(), sysUser.getID());
			sysUser.setEmployee(employee);
		} else {
			sysUser.setEmployee(null);
		}

		// Insert of the new profile, reached only after every check above has passed, so a failed
		// check leaves nothing stored.
		pdSysUserProfile.create(sysUser);
	}

	/**
	 * Validate / set active inactive dates
	 *
	 * @throws RestBadRequestException
	 */
	private void validateAndSetActiveInactiveDates(SystemUserRequestDTO request, SysUserProfile sysUser,
			boolean isModifyMode) throws RestBadRequestException {
		// Always active users
		boolean isAlwaysActive = Stream.of(SysUserProfile.ALWAYS_ACTIVE_SYS.values())
				.anyMatch(v -> v.name().equals(sysUser.getName()));
		// Users whose name matches an ALWAYS_ACTIVE_SYS constant keep their dates: no request date
		// is checked or applied.
		if (isAlwaysActive) {
			return;
		}
		Date dateActive = request.getDateActive() != null ? restServicesCommonMethods.validateDate(request.getDateActive()) : null;
		Date dateInactive = request.getDateInactive() != null ? restServicesCommonMethods.validateDate(request.getDateInactive()) : null;

		// When both dates are given they are compared with each other. On modify, a single date is
		// compared with the stored one, so an active day 10 against a stored inactive day 1 fails.
		// On create, a single date is not compared with anything.
		if (dateActive != null && dateInactive != null) {
			validateActiveBeforeInactive(dateActive, dateInactive);
		} else if (isModifyMode) {
			if (dateActive != null) {
				validateActiveBeforeInactive(dateActive, sysUser.getDateInactive());
			} else if (dateInactive != null) {
				validateActiveBeforeInactive(sysUser.getDateActive(), dateInactive);
			}
		}
		// The dates are applied only after all comparisons pass, so a failing request leaves the
		// profile's dates untouched.
		if (dateActive != null) {
			sysUser.setDateActive(dateActive);
		}
		if (dateInactive != null) {
			sysUser.setDateInactive(dateInactive);
		}
	}

	/**
	 * Validate dateActive is not after dateInactive
	 *
	 * @param dateActive
	 * @param dateInactive
	 * @throws RestBadRequestException
	 */
	private static void validateActiveBeforeInactive(Date dateActive, Date dateInactive) throws RestBadRequestException {
		// Only a strictly later active date fails, so equal dates are allowed.
		if (ABSDateUtils.compareSQLDates(dateActive, dateInactive) > 0) {
			throw new RestBadRequestException("SYS027");
		}
	}

	/**
	 * Partial update: each null request field keeps its stored value. Because the user group is
	 * applied first, a new group in the same request is the one used by the contact-manager rules
	 * and the employee plant check.
	 */
	public void processModifySystemUser(SystemUserRequestDTO request, SysUserProfile sysUser)
			throws RestWebServicesException, ServerArchipelException {

		// Reached for a name that validateSystemUser did not find, so an update never creates a
		// user.
		if (sysUser.getID() <= 0) {
			throw new RestPreconditionFailedException("SYS001");
		}
		if (request.getUserGroupName() != null) {
			sysUser.setUserGroup(restServicesCommonMethods.validateUserGroup(request.getUserGroupName(), true));
		}
		if (request.getLanguageCode() != null) {
			sysUser.setLanguage(validateLanguageForSystemUser(request.getLanguageCode()));
		}
		if (request.getFullName() != null) {
			sysUser.setFullName(request.getFullName());
		}
		if (request.getActive() != null) {
			sysUser.setActive(request.getActive());
		}

		validateAndSetActiveInactiveDates(request, sysUser, true);

		if (request.getRemark() != null) {
			sysUser.setRemark(request.getRemark());
		}
		// A supplied password is hashed as PBKDF2SHA256B64, salted with the user ID, and the
		// stored scheme is set to match, whatever scheme the user had before. An empty password
		// is hashed as the marker "EMPTY", as on create and at login.
		if (request.getPassword() != null) {
			final ABSEncryption absEncryption = new ABSEncryptionFactory()
					.getABSEncryption("PBKDF2SHA256B64");
			sysUser.setPassword(absEncryption.encrypt("".equals(request.getPassword()) ? "EMPTY" : request.getPassword(), sysUser.getID()));
			sysUser.setPasswordEncryption(absEncryption.getEncryption());
		}
		boolean hasModuleContactManager = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.CONTACTMANAGER);
		if (request.getContactMgrFullRights() != null) {
			determineContactMgrFullRights(request, sysUser, hasModuleContactManager);

		}
		if (request.getCreditCardAuthorized() != null) {
			determineCreditCardAuthorized(request, sysUser);

		}
		if (request.getShowContactAtLogin() != null) {
			determineShowContactAtLogin(request, sysUser, hasModuleContactManager);

		}
		if (request.getPasswordExpires() != null) {
			determinePasswordExpires(request, sysUser);

		}
		if (request.getChangePasswordNextLogin() != null) {
			sysUser.setChangePasswordNexLogin(request.getChangePasswordNextLogin());
		}
		boolean hasModuleCentralStock = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.CENTRALSTOCK);
		if (request.getMayChangeDeliveryWorkOrder() != null) {
			determineMayChangeDeliveryWorkOrder(request, sysUser, hasModuleCentralStock);

		}
		if (request.getMayChangeDeliverySalesNote() != null) {
			determineMayChangeDeliverySalesNote(request, sysUser, hasModuleCentralStock);

		}
		if (request.getMayChangeStockroomForWorkOrder() != null) {
			determineMayChangeStockroomForWorkOrder(request, sysUser, hasModuleCentralStock);

		}
		if (request.getMayChangeStockroomForMountingOrder() != null) {
			determineMayChangeStockroomForMountingOrder(request, sysUser, hasModuleCentralStock);

		}
		if (request.getMayChangePriorityForWorkOrder() != null) {
			sysUser.setMayChangePriorityForWO(request.getMayChangePriorityForWorkOrder());
		}
		if (request.getMayUndoStockReception() != null) {
			sysUser.setMayUndoStockReception(request.getMayUndoStockReception());
		}
		if (request.getWeightOverride() != null) {
			determineWeightOverride(request, sysUser);

		}
		// A null employee keeps the current link, and unlike create this path never clears it.
		if (request.getEmployee() != null) {
			Plant plant = validatePlantForSystemUser(sysUser.getUserGroup().getID(), request.getEmployee().getPlantCode());
			Employee employee = restServicesCommonMethods.validateEmployee(
					request.getEmployee().getEmployeeNumber(), plant.getID(), true);
			restServicesCommonMethods.validateEmployeeForSystemUser(employee.getID(), sysUser.getID());
			sysUser.setEmployee(employee);
		}
		// Updates the existing row, as opposed to create in processAddSystemUser.
		pdSysUserProfile.store(sysUser);
	}

	/**
	 * A language that exists but is not marked for system users is rejected with SYS005.
	 */
	private Language validateLanguageForSystemUser(String languageCode)
			throws ServerArchipelException, RestPreconditionFailedException {

		Language language = restServicesCommonMethods.validateLanguage(languageCode);

		if (!language.isUseForSystemUser()) {
			throw new RestPreconditionFailedException("SYS005");
		}

		return language;
	}

	/**
	 * The caller must pass a non-null flag, because it is unboxed in every condition.
	 */
	public void determineContactMgrFullRights(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser,
			boolean hasModuleContactManager) {

		// All three branches store the requested value, so the module and the group's
		// contact-manager setting do not change the result. For example, true with the module
		// absent stores true, and false with it present stores false.
		if (systemUserDetailType.getContactMgrFullRights() && (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
			sysUser.setContactManagerFullRights(systemUserDetailType.getContactMgrFullRights());
		} else if (!systemUserDetailType.getContactMgrFullRights()
				&& (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
			sysUser.setContactManagerFullRights(false);
		} else {
			sysUser.setContactManagerFullRights(systemUserDetailType.getContactMgrFullRights());
		}
	}

	/**
	 * Looks up the credit-card module itself for each call. As in the contact-manager case, every
	 * branch ends with the requested value stored.
	 */
	public void determineCreditCardAuthorized(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser) {

		boolean hasModuleCreditCardInterface = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.CREDITCARDINTERFACE);

		if (systemUserDetailType.getCreditCardAuthorized() && !hasModuleCreditCardInterface) {
			sysUser.setCreditCardAuthorised(systemUserDetailType.getCreditCardAuthorized());
		} else if (!systemUserDetailType.getCreditCardAuthorized() && !hasModuleCreditCardInterface) {
			sysUser.setCreditCardAuthorised(false);
		} else {
			sysUser.setCreditCardAuthorised(systemUserDetailType.getCreditCardAuthorized());
		}
	}

	/**
	 * Has the same branch layout as determineContactMgrFullRights and stores the requested flag in
	 * every case, and the request value must not be null.
	 */
	public void determineShowContactAtLogin(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser,
			boolean hasModuleContactManager) {

		if (systemUserDetailType.getShowContactAtLogin() && (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
			sysUser.setShowContactAtLogin(systemUserDetailType.getShowContactAtLogin());
		} else if (!systemUserDetailType.getShowContactAtLogin()
				&& (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
			sysUser.setShowContactAtLogin(false);
		} else {
			sysUser.setShowContactAtLogin(systemUserDetailType.getShowContactAtLogin());
		}
	}

	/**
	 * Relies on validateRequest having limited the value to 0..999, so shortValue keeps it
	 * unchanged.
	 */
	public void determinePasswordExpires(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser) {
		sysUser.setPasswordExpires(systemUserDetailType.getPasswordExpires().shortValue());
	}

	/**
	 * The central-stock module check selects a branch, but each branch stores the requested value.
	 */
	public void determineMayChangeDeliveryWorkOrder(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser,
			boolean hasModuleCentralStock) {

		if (systemUserDetailType.getMayChangeDeliveryWorkOrder() && !hasModuleCentralStock) {
			sysUser.setMayChangeDeliveryWO(systemUserDetailType.getMayChangeDeliveryWorkOrder());
		} else if (!systemUserDetailType.getMayChangeDeliveryWorkOrder() && !hasModuleCentralStock) {
			sysUser.setMayChangeDeliveryWO(false);
		} else {
			sysUser.setMayChangeDeliveryWO(systemUserDetailType.getMayChangeDeliveryWorkOrder());
		}
	}

	public void determineMayChangeDeliverySalesNote(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser,
			boolean hasModuleCentralStock) {

		if (systemUserDetailType.getMayChangeDeliverySalesNote() && !hasModuleCentralStock) {
			sysUser.setMayChangeDeliverySN(systemUserDetailType.getMayChangeDeliverySalesNote());
		} else if (!systemUserDetailType.getMayChangeDeliverySalesNote() && !hasModuleCentralStock) {
			sysUser.setMayChangeDeliverySN(false);
		} else {
			sysUser.setMayChangeDeliverySN(systemUserDetailType.getMayChangeDeliverySalesNote());
		}
	}

	public void determineMayChangeStockroomForWorkOrder(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser,
			boolean hasModuleCentralStock) {

		if (systemUserDetailType.getMayChangeStockroomForWorkOrder() && !hasModuleCentralStock) {
			sysUser.setMayChangeStockroomForWO(systemUserDetailType.getMayChangeStockroomForWorkOrder());
		} else if (!systemUserDetailType.getMayChangeStockroomForWorkOrder() && !hasModuleCentralStock) {
			sysUser.setMayChangeStockroomForWO(false);
		} else {
			sysUser.setMayChangeStockroomForWO(systemUserDetailType.getMayChangeStockroomForWorkOrder());
		}
	}

	/**
	 * The washroom module is looked up here on each call, in addition to the central-stock result
	 * passed in.
	 */
	public void determineMayChangeStockroomForMountingOrder(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser,
			boolean hasModuleCentralStock) {

		boolean hasModuleWashroom = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.WASHROOM);

		// The first two branches apply when either module is missing, and the last one applies
		// only when both are present. All three store the requested flag.
		if (systemUserDetailType.getMayChangeStockroomForMountingOrder()
				&& (!hasModuleCentralStock || !hasModuleWashroom)) {
			sysUser.setMayChangeStockroomForMO(systemUserDetailType.getMayChangeStockroomForMountingOrder());
		} else
			if (!systemUserDetailType.getMayChangeStockroomForMountingOrder() && (!hasModuleCentralStock || !hasModuleWashroom)) {
				sysUser.setMayChangeStockroomForMO(false);
			} else {
				sysUser.setMayChangeStockroomForMO(systemUserDetailType.getMayChangeStockroomForMountingOrder());
			}
	}

	/**
	 * Stores the flag as an int, with true becoming 1 and false becoming 0, whatever the
	 * container-shipping-scan module lookup returns.
	 */
	public void determineWeightOverride(SystemUserRequestDTO systemUserDetailType, SysUserProfile sysUser) {

		boolean hasModuleContainerShippingScan = systemSettingsAndModulesMgr
				.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.CONTAINERSHIPPINGSCAN);

		if (systemUserDetailType.getWeightOverride() && !hasModuleContainerShippingScan) {
			sysUser.setWeightOverride(systemUserDetailType.getWeightOverride() ? 1 : 0);
		} else if (!systemUserDetailType.getWeightOverride() && !hasModuleContainerShippingScan) {
			sysUser.setWeightOverride(0);
		} else {
			sysUser.setWeightOverride(systemUserDetailType.getWeightOverride() ? 1 : 0);
		}
	}

	/**
	 * Resolves the plant with the flag set to false, then requires a business unit that links this
	 * user group to that plant. Otherwise it fails with SYS007 before any employee lookup.
	 */
	private Plant validatePlantForSystemUser(long userGroupID, String plantCode) throws RestPreconditionFailedException, ServerArchipelException {

		Plant plant = restServicesCommonMethods.validatePlant(plantCode, false);

		if (!pdBusinessUnitPerUserGroup.existsBusinessUnitDefinedForUserGroupAndPlant(userGroupID, plant.getID())) {
			throw new RestPreconditionFailedException("SYS007");
		}

		return plant;
	}
}
