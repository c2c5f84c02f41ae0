/*
 * Persistent profile of a system user. It holds login data, a second-factor secret, many separate
 * permission flags and numeric rights, login history, the user's group, language and employee, and
 * its roles and access lists. Every member is a plain field with a getter and setter and no checks
 * or derived values, so any rule on the values lives in the code that loads, checks or stores
 * profiles. A new instance starts with non-null group, language and employee objects and empty
 * role and access-right lists. Its active dates run from today to the ABS max date, and
 * restResources alone starts null.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * A system user: login, password, rights, group, roles and the state of its logins.
 */
public class SysUserProfile extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String fullName;
	/**
	 * The password is stored exactly as given, and passwordEncryption is never read here, so
	 * whoever changes one must set the other to match.
	 */
	private String password;
	private String passwordEncryption;
	private String remark;
	private String domainUser;
	/**
	 * Held only as a string beside the twoFactorAuthentication flag. Nothing here ties the flag to
	 * a secret being present.
	 */
	private String twoFactorAuthSecret;
	private boolean twoFactorAuthentication;
	/**
	 * Like every flag that follows, this starts false, so a new profile is inactive and has no
	 * rights until they are set. The active dates further down do not change that.
	 */
	private boolean active;
	private boolean sysadmin;
	private boolean lockedOut;
	/**
	 * Field, getter and setter all use the NexLogin spelling. Renaming one alone breaks the
	 * JavaBean property pair.
	 */
	private boolean changePasswordNexLogin;
	private boolean contactManagerFullRights;
	private boolean creditCardAuthorised;
	private boolean showContactAtLogin;
	private boolean mayChangeDeliveryWO;
	private boolean mayChangeDeliverySN;
	private boolean mayChangeStockroomForWO;
	private boolean mayChangeStockroomForMO;
	private boolean mayChangePriorityForWO;
	private boolean mayUndoStockReception;
	private boolean mayDebugAndMaintainServer;
	private boolean mayRunDBScripts;
	private boolean manageLicenses;
	private boolean achInfoAccessAllowed;
	private boolean connectExistingBIUserToSystemUser;
	private boolean existBIUserAccessRecords;
	/**
	 * These four int rights start at 0 and accept any int. This class gives none of their values a
	 * meaning.
	 */
	private int weightOverride;
	private int oosAllowed;
	private int ratificationAuthorization;
	private int overridePreqOtherUsers;
	/**
	 * A short holds at most 32767. It starts at 0 and changes only through its setter.
	 */
	private short incorrectLoginsSincePwChange;
	private short passwordExpires;
	/**
	 * A long rather than a flag. It is 0 on a new profile, and any other value is stored as given.
	 */
	private long loggedIn;
	private long updatedBySystemUserID;
	/** A new user is active from today on, without end (the ABS max date), as the logins and the gateway's reads take it. */
	private Date dateActive = Date.valueOf(LocalDate.now());
	/**
	 * Each new profile calls getABSMaxDate for its own value. dateActive takes the server's
	 * current day in its default time zone when the object is made, not when it is stored, so a
	 * profile built just before midnight and saved after it keeps the earlier day.
	 */
	private Date dateInactive = ABSDateUtils.getABSMaxDate();
	/**
	 * The three timestamps start null until set.
	 */
	private Timestamp lastLoginTimeStamp;
	private Timestamp passwordChangeTimeStamp;
	private Timestamp lastIncorrectLoginTimeStamp;
	/**
	 * The last login workstation and application server start null. Nothing here keeps them in
	 * step with lastLoginTimeStamp.
	 */
	private Workstation lastLoginWorkStation;
	private ApplicationServer lastLoginAppServer;
	/**
	 * Group, language and employee start as fresh empty objects rather than null, so chained
	 * getters on them work without a null check. A setter given null undoes that.
	 */
	private UserGroup userGroup = new UserGroup();
	private Language language = new Language();
	private Employee employee = new Employee();
	/**
	 * App defaults and BI access start null, unlike the three objects above.
	 */
	private SystemUserAppDefaults systemUserAppDefaults;
	private BIUserAccess biUserAccess;
	/**
	 * Both lists start empty and can be changed. The getters hand out the lists themselves, so
	 * adding a role through getUserRoles changes this profile.
	 */
	private List<SystemUserRole> userRoles = new ArrayList<>();
	private List<UserAccessRightsList> generalAccessRightsList = new ArrayList<>();
	/**
	 * Starts false and changes only through setServerSession.
	 */
	private boolean serverSession;
	/** The REST resources the user may use, with the rights on each, to store with the user. */
	private List<RestResourceUser> restResources;
	/** Whether the session of this login may run one task at a time only (a single-task licence). */
	private boolean singleTaskSysUser;

	/**
	 * Leaves the id at PersistentObject's default and applies all the field defaults above.
	 */
	public SysUserProfile() {
	}

	/**
	 * The same defaults as the no-argument constructor, but with the given id.
	 */
	public SysUserProfile(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		// Stores the value as given, plain or encoded. No hashing happens here.
		this.password = password;
	}

	public String getPasswordEncryption() {
		return passwordEncryption;
	}

	public void setPasswordEncryption(String passwordEncryption) {
		this.passwordEncryption = passwordEncryption;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public String getTwoFactorAuthSecret() {
		return twoFactorAuthSecret;
	}

	public void setTwoFactorAuthSecret(String twoFactorAuthSecret) {
		this.twoFactorAuthSecret = twoFactorAuthSecret;
	}

	public boolean isTwoFactorAuthentication() {
		return twoFactorAuthentication;
	}

	public void setTwoFactorAuthentication(boolean twoFactorAuthentication) {
		this.twoFactorAuthentication = twoFactorAuthentication;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSysadmin() {
		return sysadmin;
	}

	public void setSysadmin(boolean sysadmin) {
		this.sysadmin = sysadmin;
	}

	public boolean isLockedOut() {
		return lockedOut;
	}

	public void setLockedOut(boolean lockedOut) {
		this.lockedOut = lockedOut;
	}

	public boolean isChangePasswordNexLogin() {
		return changePasswordNexLogin;
	}

	public void setChangePasswordNexLogin(boolean changePasswordNexLogin) {
		this.changePasswordNexLogin = changePasswordNexLogin;
	}

	public boolean isContactManagerFullRights() {
		return contactManagerFullRights;
	}

	public void setContactManagerFullRights(boolean contactManagerFullRights) {
		this.contactManagerFullRights = contactManagerFullRights;
	}

	public boolean isCreditCardAuthorised() {
		return creditCardAuthorised;
	}

	public void setCreditCardAuthorised(boolean creditCardAuthorised) {
		this.creditCardAuthorised = creditCardAuthorised;
	}

	public boolean isShowContactAtLogin() {
		return showContactAtLogin;
	}

	public void setShowContactAtLogin(boolean showContactAtLogin) {
		this.showContactAtLogin = showContactAtLogin;
	}

	public boolean isMayChangeDeliveryWO() {
		return mayChangeDeliveryWO;
	}

	public void setMayChangeDeliveryWO(boolean mayChangeDeliveryWO) {
		this.mayChangeDeliveryWO = mayChangeDeliveryWO;
	}

	public boolean isMayChangeDeliverySN() {
		return mayChangeDeliverySN;
	}

	public void setMayChangeDeliverySN(boolean mayChangeDeliverySN) {
		this.mayChangeDeliverySN = mayChangeDeliverySN;
	}

	public boolean isMayChangeStockroomForWO() {
		return mayChangeStockroomForWO;
	}

	public void setMayChangeStockroomForWO(boolean mayChangeStockroomForWO) {
		this.mayChangeStockroomForWO = mayChangeStockroomForWO;
	}

	public boolean isMayChangeStockroomForMO() {
		return mayChangeStockroomForMO;
	}

	public void setMayChangeStockroomForMO(boolean mayChangeStockroomForMO) {
		this.mayChangeStockroomForMO = mayChangeStockroomForMO;
	}

	public boolean isMayChangePriorityForWO() {
		return mayChangePriorityForWO;
	}

	public void setMayChangePriorityForWO(boolean mayChangePriorityForWO) {
		this.mayChangePriorityForWO = mayChangePriorityForWO;
	}

	public boolean isMayUndoStockReception() {
		return mayUndoStockReception;
	}

	public void setMayUndoStockReception(boolean mayUndoStockReception) {
		this.mayUndoStockReception = mayUndoStockReception;
	}

	public boolean isMayDebugAndMaintainServer() {
		return mayDebugAndMaintainServer;
	}

	public void setMayDebugAndMaintainServer(boolean mayDebugAndMaintainServer) {
		this.mayDebugAndMaintainServer = mayDebugAndMaintainServer;
	}

	public boolean isMayRunDBScripts() {
		return mayRunDBScripts;
	}

	public void setMayRunDBScripts(boolean mayRunDBScripts) {
		this.mayRunDBScripts = mayRunDBScripts;
	}

	public boolean isManageLicenses() {
		return manageLicenses;
	}

	public void setManageLicenses(boolean manageLicenses) {
		this.manageLicenses = manageLicenses;
	}

	public boolean isAchInfoAccessAllowed() {
		return achInfoAccessAllowed;
	}

	public void setAchInfoAccessAllowed(boolean achInfoAccessAllowed) {
		this.achInfoAccessAllowed = achInfoAccessAllowed;
	}

	public boolean isConnectExistingBIUserToSystemUser() {
		return connectExistingBIUserToSystemUser;
	}

	public void setConnectExistingBIUserToSystemUser(boolean connectExistingBIUserToSystemUser) {
		this.connectExistingBIUserToSystemUser = connectExistingBIUserToSystemUser;
	}

	public boolean isExistBIUserAccessRecords() {
		return existBIUserAccessRecords;
	}

	public void setExistBIUserAccessRecords(boolean existBIUserAccessRecords) {
		this.existBIUserAccessRecords = existBIUserAccessRecords;
	}

	public int getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(int weightOverride) {
		this.weightOverride = weightOverride;
	}

	public int getOosAllowed() {
		return oosAllowed;
	}

	public void setOosAllowed(int oosAllowed) {
		this.oosAllowed = oosAllowed;
	}

	public int getRatificationAuthorization() {
		return ratificationAuthorization;
	}

	public void setRatificationAuthorization(int ratificationAuthorization) {
		this.ratificationAuthorization = ratificationAuthorization;
	}

	public int getOverridePreqOtherUsers() {
		return overridePreqOtherUsers;
	}

	public void setOverridePreqOtherUsers(int overridePreqOtherUsers) {
		this.overridePreqOtherUsers = overridePreqOtherUsers;
	}

	public short getIncorrectLoginsSincePwChange() {
		return incorrectLoginsSincePwChange;
	}

	public void setIncorrectLoginsSincePwChange(short incorrectLoginsSincePwChange) {
		// Any short is accepted, including negatives. Casting a larger count to short wraps, so
		// 32768 becomes -32768.
		this.incorrectLoginsSincePwChange = incorrectLoginsSincePwChange;
	}

	public short getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(short passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	public long getLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(long loggedIn) {
		this.loggedIn = loggedIn;
	}

	public long getUpdatedBySystemUserID() {
		return updatedBySystemUserID;
	}

	public void setUpdatedBySystemUserID(long updatedBySystemUserID) {
		this.updatedBySystemUserID = updatedBySystemUserID;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		// Accepts null and dates in any order. Nothing here checks that dateActive falls before
		// dateInactive.
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Timestamp getLastLoginTimeStamp() {
		return lastLoginTimeStamp;
	}

	public void setLastLoginTimeStamp(Timestamp lastLoginTimeStamp) {
		this.lastLoginTimeStamp = lastLoginTimeStamp;
	}

	public Timestamp getPasswordChangeTimeStamp() {
		return passwordChangeTimeStamp;
	}

	public void setPasswordChangeTimeStamp(Timestamp passwordChangeTimeStamp) {
		this.passwordChangeTimeStamp = passwordChangeTimeStamp;
	}

	public Timestamp getLastIncorrectLoginTimeStamp() {
		return lastIncorrectLoginTimeStamp;
	}

	public void setLastIncorrectLoginTimeStamp(Timestamp lastIncorrectLoginTimeStamp) {
		this.lastIncorrectLoginTimeStamp = lastIncorrectLoginTimeStamp;
	}

	public Workstation getLastLoginWorkStation() {
		return lastLoginWorkStation;
	}

	public void setLastLoginWorkStation(Workstation lastLoginWorkStation) {
		this.lastLoginWorkStation = lastLoginWorkStation;
	}

	public ApplicationServer getLastLoginAppServer() {
		return lastLoginAppServer;
	}

	public void setLastLoginAppServer(ApplicationServer lastLoginAppServer) {
		this.lastLoginAppServer = lastLoginAppServer;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		// Replaces the group object. Passing null drops the empty default set at construction.
		this.userGroup = userGroup;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public SystemUserAppDefaults getSystemUserAppDefaults() {
		return systemUserAppDefaults;
	}

	public void setSystemUserAppDefaults(SystemUserAppDefaults systemUserAppDefaults) {
		this.systemUserAppDefaults = systemUserAppDefaults;
	}

	public BIUserAccess getBiUserAccess() {
		return biUserAccess;
	}

	public void setBiUserAccess(BIUserAccess biUserAccess) {
		this.biUserAccess = biUserAccess;
	}

	public List<SystemUserRole> getUserRoles() {
		// Returns the live list, not a copy.
		return userRoles;
	}

	public void setUserRoles(List<SystemUserRole> userRoles) {
		// Replaces the whole list. A null list makes getUserRoles return null from then on.
		this.userRoles = userRoles;
	}

	public List<UserAccessRightsList> getGeneralAccessRightsList() {
		return generalAccessRightsList;
	}

	public void setGeneralAccessRightsList(List<UserAccessRightsList> generalAccessRightsList) {
		// Replaces the whole list. A null list makes getGeneralAccessRightsList return null.
		this.generalAccessRightsList = generalAccessRightsList;
	}

	/** Users that are always active, whatever their active and inactive dates. */
	public enum ALWAYS_ACTIVE_SYS {
		/**
		 * The enum holds just these two names, with no fields or methods.
		 */
		SERVER, SYSADMIN
	}

	/** The user's ID: the sysUserID that the transactions of its sessions are made for. */
	public long getObjectID() {
		// Returns exactly getID(), so both methods give the same value for any profile.
		return getID();
	}

	/** True for the profile of the server's own session (scheduled processes, REST calls without a user). */
	public boolean isSingleTaskSysUser() {
		// Returns the stored flag as set by setSingleTaskSysUser. It starts false, and nothing in
		// this class derives it from serverSession or from the sysadmin flag.
		return singleTaskSysUser;
	}

	public void setSingleTaskSysUser(boolean singleTaskSysUser) {
		this.singleTaskSysUser = singleTaskSysUser;
	}

	public List<RestResourceUser> getRestResources() {
		// Starts null, unlike userRoles and generalAccessRightsList, so callers must check for
		// null before iterating.
		return restResources;
	}

	public void setRestResources(List<RestResourceUser> restResources) {
		// Takes the list as given. Each RestResourceUser in it holds the rights for one resource.
		this.restResources = restResources;
	}

	public boolean isServerSession() {
		// A separate flag, set only by setServerSession and not kept in step with
		// singleTaskSysUser.
		return serverSession;
	}

	public void setServerSession(boolean serverSession) {
		this.serverSession = serverSession;
	}
}
