/*
 * Describes one system user extending ABSRestReponseEntity: name, group and language, activity
 * dates, a set of permission flags, password and login tracking, and a nested SysUserEmployeeDTO.
 * Every member is a private field with a plain getter and setter, with no validation, defaults or
 * derived values, so the object holds exactly what the caller set.
 */
package obvatia.rest.gateway.dtos;

import obvatia.rest.dtos.ABSRestReponseEntity;

public class SystemUserDTO extends ABSRestReponseEntity {

	/**
	 * Apart from the String fields and the nested employee, every field uses a wrapper type
	 * (Boolean, Integer, Long), so each starts as null and null is the only way to tell "not
	 * supplied" from false or 0.
	 */
	private String userGroupName;
	private String languageCode;
	private String userName;
	private String fullName;
	/**
	 * Because active is a Boolean, its accessor is getActive rather than isActive; code written as
	 * if (dto.getActive()) unboxes and throws NullPointerException when the value was never set,
	 * so Boolean.TRUE.equals(dto.getActive()) avoids that.
	 */
	private Boolean active;
	/**
	 * dateActive and dateInactive have their accessors at the end of the class; they are Long
	 * here, whereas ProductSizeChangeRequestDTO keeps its dateActive as a primitive long.
	 */
	private Long dateActive;
	private Long dateInactive;
	private String remark;
	private Boolean contactMgrFullRights;
	private Boolean creditCardAuthorized;
	private Boolean showContactAtLogin;
	private Integer passwordExpires;
	private Boolean changePasswordNextLogin;
	private String plantCode;
	/**
	 * The getter returns and the setter stores this same SysUserEmployeeDTO reference, so changes
	 * made to the returned object change the one this user holds.
	 */
	private SysUserEmployeeDTO employee;
	/**
	 * Each permission flag is set on its own; no setter touches another field, so setting sysadmin
	 * to true leaves every may... flag and weightOverride exactly as it was.
	 */
	private Boolean mayChangeDeliveryWorkOrder;
	private Boolean mayChangeDeliverySalesNote;
	private Boolean mayChangeStockroomForWorkOrder;
	private Boolean mayChangeStockroomForMountingOrder;
	private Boolean mayChangePriorityForWorkOrder;
	private Boolean mayUndoStockReception;
	private Boolean weightOverride;
	private Boolean sysadmin;
	/**
	 * These timestamps are Long values whose unit this class does not fix; whatever the producer
	 * stored is passed through unchanged.
	 */
	private Long lastLoginTimestamp;
	/**
	 * Spelled with a capital W, so the bean property and its accessors are
	 * passWordChangeTimestamp, unlike passwordExpires and changePasswordNextLogin; code that looks
	 * the property up by name must use this spelling.
	 */
	private Long passWordChangeTimestamp;
	private Boolean lockedOut;
	private String lastLoginAtWorkstationCode;
	private String lastLoginAtAppServerName;
	private Long lastIncorrectLoginTimestamp;
	/**
	 * Held as given; the class never increments or resets this count, whatever lockedOut or the
	 * login timestamps hold.
	 */
	private Integer incorrectLoginsSincePWChange;
	private Boolean loggedIn;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Boolean getContactMgrFullRights() {
		return contactMgrFullRights;
	}

	public void setContactMgrFullRights(Boolean contactMgrFullRights) {
		this.contactMgrFullRights = contactMgrFullRights;
	}

	public Boolean getCreditCardAuthorized() {
		return creditCardAuthorized;
	}

	public void setCreditCardAuthorized(Boolean creditCardAuthorized) {
		this.creditCardAuthorized = creditCardAuthorized;
	}

	public Boolean getShowContactAtLogin() {
		return showContactAtLogin;
	}

	public void setShowContactAtLogin(Boolean showContactAtLogin) {
		this.showContactAtLogin = showContactAtLogin;
	}

	public Integer getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(Integer passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	public Boolean getChangePasswordNextLogin() {
		return changePasswordNextLogin;
	}

	public void setChangePasswordNextLogin(Boolean changePasswordNextLogin) {
		this.changePasswordNextLogin = changePasswordNextLogin;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public SysUserEmployeeDTO getEmployee() {
		return employee;
	}

	public void setEmployee(SysUserEmployeeDTO employee) {
		this.employee = employee;
	}

	public Boolean getMayChangeDeliveryWorkOrder() {
		return mayChangeDeliveryWorkOrder;
	}

	public void setMayChangeDeliveryWorkOrder(Boolean mayChangeDeliveryWorkOrder) {
		this.mayChangeDeliveryWorkOrder = mayChangeDeliveryWorkOrder;
	}

	public Boolean getMayChangeDeliverySalesNote() {
		return mayChangeDeliverySalesNote;
	}

	public void setMayChangeDeliverySalesNote(Boolean mayChangeDeliverySalesNote) {
		this.mayChangeDeliverySalesNote = mayChangeDeliverySalesNote;
	}

	public Boolean getMayChangeStockroomForWorkOrder() {
		return mayChangeStockroomForWorkOrder;
	}

	public void setMayChangeStockroomForWorkOrder(Boolean mayChangeStockroomForWorkOrder) {
		this.mayChangeStockroomForWorkOrder = mayChangeStockroomForWorkOrder;
	}

	public Boolean getMayChangeStockroomForMountingOrder() {
		return mayChangeStockroomForMountingOrder;
	}

	public void setMayChangeStockroomForMountingOrder(Boolean mayChangeStockroomForMountingOrder) {
		this.mayChangeStockroomForMountingOrder = mayChangeStockroomForMountingOrder;
	}

	public Boolean getMayChangePriorityForWorkOrder() {
		return mayChangePriorityForWorkOrder;
	}

	public void setMayChangePriorityForWorkOrder(Boolean mayChangePriorityForWorkOrder) {
		this.mayChangePriorityForWorkOrder = mayChangePriorityForWorkOrder;
	}

	public Boolean getMayUndoStockReception() {
		return mayUndoStockReception;
	}

	public void setMayUndoStockReception(Boolean mayUndoStockReception) {
		this.mayUndoStockReception = mayUndoStockReception;
	}

	public Boolean getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(Boolean weightOverride) {
		this.weightOverride = weightOverride;
	}

	public Boolean getSysadmin() {
		return sysadmin;
	}

	public void setSysadmin(Boolean sysadmin) {
		this.sysadmin = sysadmin;
	}

	public Long getLastLoginTimestamp() {
		return lastLoginTimestamp;
	}

	public void setLastLoginTimestamp(Long lastLoginTimestamp) {
		this.lastLoginTimestamp = lastLoginTimestamp;
	}

	public Long getPassWordChangeTimestamp() {
		return passWordChangeTimestamp;
	}

	public void setPassWordChangeTimestamp(Long passWordChangeTimestamp) {
		this.passWordChangeTimestamp = passWordChangeTimestamp;
	}

	public Boolean getLockedOut() {
		return lockedOut;
	}

	public void setLockedOut(Boolean lockedOut) {
		this.lockedOut = lockedOut;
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

	public Long getLastIncorrectLoginTimestamp() {
		return lastIncorrectLoginTimestamp;
	}

	public void setLastIncorrectLoginTimestamp(Long lastIncorrectLoginTimestamp) {
		this.lastIncorrectLoginTimestamp = lastIncorrectLoginTimestamp;
	}

	public Integer getIncorrectLoginsSincePWChange() {
		return incorrectLoginsSincePWChange;
	}

	public void setIncorrectLoginsSincePWChange(Integer incorrectLoginsSincePWChange) {
		this.incorrectLoginsSincePWChange = incorrectLoginsSincePWChange;
	}

	public Boolean getLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(Boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public Long getDateActive() {
		return dateActive;
	}

	public void setDateActive(Long dateActive) {
		this.dateActive = dateActive;
	}

	public Long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Long dateInactive) {
		this.dateInactive = dateInactive;
	}

}
