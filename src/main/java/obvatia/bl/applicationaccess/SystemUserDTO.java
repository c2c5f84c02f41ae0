/*
 * A flat, serializable copy of a user's account data for the REST layer, holding only primitives
 * and strings with no entity references. The state is kept in separate fields: no setter derives
 * or updates another field. The no-arg constructor and the setters are what a serializer needs to
 * rebuild an instance.
 */
package obvatia.bl.applicationaccess;

/**
 * A system user as the REST services show it; dates are yyyyMMdd longs, timestamps yyyyMMddHHmmss.
 */
public class SystemUserDTO implements java.io.Serializable {

	/**
	 * Stays 0 when the no-arg constructor is used and setId is never called.
	 */
	private long id;
	private String userName;
	/**
	 * Carried in the serialized form exactly as set. Nothing in this class hides or transforms it.
	 */
	private String password;
	private String fullName;
	private String userGroupName;
	/**
	 * Held alongside languageId below. The two are set independently, so the caller must keep them
	 * in agreement.
	 */
	private String languageCode;
	private long languageId;
	/**
	 * Independent of dateActive and dateInactive. No code here derives the flag from the dates.
	 */
	private boolean active;
	/**
	 * A yyyyMMdd long, so comparing two values numerically orders them by date. It stays 0 if
	 * never set.
	 */
	private long dateActive;
	/**
	 * The same yyyyMMdd form as dateActive. 0 remains possible when no end date was set.
	 */
	private long dateInactive;
	private String remark;
	private boolean contactMgrFullRights;
	private boolean creditCardAuthorized;
	private boolean showContactAtLogin;
	/**
	 * An int whose unit is not fixed here. No value is checked.
	 */
	private int passwordExpires;
	private boolean changePasswordNextLogin;
	private boolean mayChangeDeliveryWorkOrder;
	private boolean mayChangeDeliverySalesNote;
	private boolean mayChangeStockroomForWorkOrder;
	private boolean mayChangeStockroomForMountingOrder;
	private boolean mayChangePriorityForWorkOrder;
	private boolean mayUndoStockReception;
	private boolean weightOverride;
	private boolean sysadmin;
	/**
	 * Not tied to incorrectLoginsSincePWChange. Changing the counter never sets or clears this
	 * flag.
	 */
	private boolean lockedOut;
	/**
	 * Set by the caller only. No code here updates it together with lastLoginTimestamp.
	 */
	private boolean loggedIn;
	/**
	 * A fourteen-digit yyyyMMddHHmmss value exceeds the int maximum of 2147483647, which is why
	 * these three timestamps are long.
	 */
	private long lastLoginTimestamp;
	private long passWordChangeTimestamp;
	private long lastIncorrectLoginTimestamp;
	/**
	 * A plain counter. Nothing here resets it when passWordChangeTimestamp changes.
	 */
	private int incorrectLoginsSincePWChange;
	/**
	 * Both last-login location fields may stay null on a DTO that was never filled from a login.
	 */
	private String lastLoginAtWorkstationCode;
	private String lastLoginAtAppServerName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(long languageId) {
		this.languageId = languageId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isContactMgrFullRights() {
		return contactMgrFullRights;
	}

	public void setContactMgrFullRights(boolean contactMgrFullRights) {
		this.contactMgrFullRights = contactMgrFullRights;
	}

	public boolean isCreditCardAuthorized() {
		return creditCardAuthorized;
	}

	public void setCreditCardAuthorized(boolean creditCardAuthorized) {
		this.creditCardAuthorized = creditCardAuthorized;
	}

	public boolean isShowContactAtLogin() {
		return showContactAtLogin;
	}

	public void setShowContactAtLogin(boolean showContactAtLogin) {
		this.showContactAtLogin = showContactAtLogin;
	}

	public int getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(int passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	public boolean isChangePasswordNextLogin() {
		return changePasswordNextLogin;
	}

	public void setChangePasswordNextLogin(boolean changePasswordNextLogin) {
		this.changePasswordNextLogin = changePasswordNextLogin;
	}

	public boolean isMayChangeDeliveryWorkOrder() {
		return mayChangeDeliveryWorkOrder;
	}

	public void setMayChangeDeliveryWorkOrder(boolean mayChangeDeliveryWorkOrder) {
		this.mayChangeDeliveryWorkOrder = mayChangeDeliveryWorkOrder;
	}

	public boolean isMayChangeDeliverySalesNote() {
		return mayChangeDeliverySalesNote;
	}

	public void setMayChangeDeliverySalesNote(boolean mayChangeDeliverySalesNote) {
		this.mayChangeDeliverySalesNote = mayChangeDeliverySalesNote;
	}

	public boolean isMayChangeStockroomForWorkOrder() {
		return mayChangeStockroomForWorkOrder;
	}

	public void setMayChangeStockroomForWorkOrder(boolean mayChangeStockroomForWorkOrder) {
		this.mayChangeStockroomForWorkOrder = mayChangeStockroomForWorkOrder;
	}

	public boolean isMayChangeStockroomForMountingOrder() {
		return mayChangeStockroomForMountingOrder;
	}

	public void setMayChangeStockroomForMountingOrder(boolean mayChangeStockroomForMountingOrder) {
		this.mayChangeStockroomForMountingOrder = mayChangeStockroomForMountingOrder;
	}

	public boolean isMayChangePriorityForWorkOrder() {
		return mayChangePriorityForWorkOrder;
	}

	public void setMayChangePriorityForWorkOrder(boolean mayChangePriorityForWorkOrder) {
		this.mayChangePriorityForWorkOrder = mayChangePriorityForWorkOrder;
	}

	public boolean isMayUndoStockReception() {
		return mayUndoStockReception;
	}

	public void setMayUndoStockReception(boolean mayUndoStockReception) {
		this.mayUndoStockReception = mayUndoStockReception;
	}

	public boolean isWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(boolean weightOverride) {
		this.weightOverride = weightOverride;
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

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public long getLastLoginTimestamp() {
		return lastLoginTimestamp;
	}

	public void setLastLoginTimestamp(long lastLoginTimestamp) {
		this.lastLoginTimestamp = lastLoginTimestamp;
	}

	public long getPassWordChangeTimestamp() {
		return passWordChangeTimestamp;
	}

	public void setPassWordChangeTimestamp(long passWordChangeTimestamp) {
		this.passWordChangeTimestamp = passWordChangeTimestamp;
	}

	public long getLastIncorrectLoginTimestamp() {
		return lastIncorrectLoginTimestamp;
	}

	public void setLastIncorrectLoginTimestamp(long lastIncorrectLoginTimestamp) {
		this.lastIncorrectLoginTimestamp = lastIncorrectLoginTimestamp;
	}

	public int getIncorrectLoginsSincePWChange() {
		return incorrectLoginsSincePWChange;
	}

	public void setIncorrectLoginsSincePWChange(int incorrectLoginsSincePWChange) {
		this.incorrectLoginsSincePWChange = incorrectLoginsSincePWChange;
	}

	public String getLastLoginAtWorkstationCode() {
		return lastLoginAtWorkstationCode;
	}

	public void setLastLoginAtWorkstationCode(String lastLoginAtWorkstationCode) {
		this.lastLoginAtWorkstationCode = lastLoginAtWorkstationCode;
	}

	public String getLastLoginAtAppServerName() {
		return lastLoginAtAppServerName;
	}

	public void setLastLoginAtAppServerName(String lastLoginAtAppServerName) {
		this.lastLoginAtAppServerName = lastLoginAtAppServerName;
	}

	/**
	 * Fixed explicitly, so adding fields does not by itself make older serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public SystemUserDTO() {
	}

	/**
	 * Sets only the id. Every other field keeps its default: false, 0 or null.
	 */
	public SystemUserDTO(long id) {
		this.id = id;
	}
}
