/*
 * Holds a user group's settings as plain fields, together with the list of its per-dialog access
 * entries, and finds an entry by dialog code. Most members are getter and setter pairs with no
 * checks, so byte fields such as minPasswordLength accept any value from -128 to 127. A group
 * starts active, with every other flag false and every byte zero. The dialog access list is shared
 * state: the getter hands out the live list, so entries added to it are seen by
 * getUserGroupDialogAccessForDialogCode.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of system users with its rights, dashboards and password rules.
 */
public class UserGroup extends PersistentObject {

	/**
	 * Fixed serialization version; changing it makes instances serialized with the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String groupName;
	private String description;
	private String remark;
	/**
	 * The only flag that starts true, so a group built with either constructor is active until
	 * setActive(false) is called.
	 */
	private boolean active = true;
	private boolean singleTask;
	private boolean contactManagerActive;
	private boolean multipleLoginAllowed;
	private boolean passwordChangeAllowed;
	private boolean passwordRequired;
	/**
	 * Stored as given; nothing here limits the value or checks it against minPasswordLength.
	 */
	private byte passwordComplexity;
	private byte minPasswordLength;
	/**
	 * Like the other dashboard bytes, a plain number stored as given; this class attaches no
	 * meaning to its values.
	 */
	private byte dashboard;
	private byte dashboardClient;
	private byte dashboardWearer;
	private byte dashboardDepartment;
	private boolean authRightsContract;
	private boolean authRightsPricelist;
	private boolean enableLeaseBuyBack;
	private boolean allowChngCustPaymentTerm;
	private boolean disableExportTable;
	private boolean disablePrintTable;
	private boolean fullAccessSterilizationRuns;
	private boolean settlementAdjustments;
	private boolean invoicedTillDate;
	private boolean allowRouteReturns;
	private boolean allowSmartBarcodes;
	private boolean allowWebRouteCheckIn;
	private boolean editContractCustStartDate;
	private boolean invoiceIncompleteBulkRoutes;
	/**
	 * Starts as an empty list rather than null, so the lookup below works on a new group.
	 * setAllUserGroupDialogAccess replaces the list itself, not its contents, and if null is
	 * passed there the lookup throws NullPointerException.
	 */
	private List<UserGroupDialogAccess> allUserGroupDialogAccess = new ArrayList<>();

	public UserGroup() {
	}

	public UserGroup(long id) {
		super(id);
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}

	public boolean isContactManagerActive() {
		return contactManagerActive;
	}

	public void setContactManagerActive(boolean contactManagerActive) {
		this.contactManagerActive = contactManagerActive;
	}

	public boolean isMultipleLoginAllowed() {
		return multipleLoginAllowed;
	}

	public void setMultipleLoginAllowed(boolean multipleLoginAllowed) {
		this.multipleLoginAllowed = multipleLoginAllowed;
	}

	public boolean isPasswordChangeAllowed() {
		return passwordChangeAllowed;
	}

	public void setPasswordChangeAllowed(boolean passwordChangeAllowed) {
		this.passwordChangeAllowed = passwordChangeAllowed;
	}

	public boolean isPasswordRequired() {
		return passwordRequired;
	}

	public void setPasswordRequired(boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
	}

	public byte getPasswordComplexity() {
		return passwordComplexity;
	}

	public void setPasswordComplexity(byte passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}

	public byte getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(byte minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public byte getDashboard() {
		return dashboard;
	}

	public void setDashboard(byte dashboard) {
		this.dashboard = dashboard;
	}

	public byte getDashboardClient() {
		return dashboardClient;
	}

	public void setDashboardClient(byte dashboardClient) {
		this.dashboardClient = dashboardClient;
	}

	public byte getDashboardWearer() {
		return dashboardWearer;
	}

	public void setDashboardWearer(byte dashboardWearer) {
		this.dashboardWearer = dashboardWearer;
	}

	public byte getDashboardDepartment() {
		return dashboardDepartment;
	}

	public void setDashboardDepartment(byte dashboardDepartment) {
		this.dashboardDepartment = dashboardDepartment;
	}

	public boolean isAuthRightsContract() {
		return authRightsContract;
	}

	public void setAuthRightsContract(boolean authRightsContract) {
		this.authRightsContract = authRightsContract;
	}

	public boolean isAuthRightsPricelist() {
		return authRightsPricelist;
	}

	public void setAuthRightsPricelist(boolean authRightsPricelist) {
		this.authRightsPricelist = authRightsPricelist;
	}

	public boolean isEnableLeaseBuyBack() {
		return enableLeaseBuyBack;
	}

	public void setEnableLeaseBuyBack(boolean enableLeaseBuyBack) {
		this.enableLeaseBuyBack = enableLeaseBuyBack;
	}

	public boolean isAllowChngCustPaymentTerm() {
		return allowChngCustPaymentTerm;
	}

	public void setAllowChngCustPaymentTerm(boolean allowChngCustPaymentTerm) {
		this.allowChngCustPaymentTerm = allowChngCustPaymentTerm;
	}

	public boolean isDisableExportTable() {
		return disableExportTable;
	}

	public void setDisableExportTable(boolean disableExportTable) {
		this.disableExportTable = disableExportTable;
	}

	public boolean isDisablePrintTable() {
		return disablePrintTable;
	}

	public void setDisablePrintTable(boolean disablePrintTable) {
		this.disablePrintTable = disablePrintTable;
	}

	public boolean isFullAccessSterilizationRuns() {
		return fullAccessSterilizationRuns;
	}

	public void setFullAccessSterilizationRuns(boolean fullAccessSterilizationRuns) {
		this.fullAccessSterilizationRuns = fullAccessSterilizationRuns;
	}

	public boolean isSettlementAdjustments() {
		return settlementAdjustments;
	}

	public void setSettlementAdjustments(boolean settlementAdjustments) {
		this.settlementAdjustments = settlementAdjustments;
	}

	public boolean isInvoicedTillDate() {
		return invoicedTillDate;
	}

	public void setInvoicedTillDate(boolean invoicedTillDate) {
		this.invoicedTillDate = invoicedTillDate;
	}

	public boolean isAllowRouteReturns() {
		return allowRouteReturns;
	}

	public void setAllowRouteReturns(boolean allowRouteReturns) {
		this.allowRouteReturns = allowRouteReturns;
	}

	public boolean isAllowSmartBarcodes() {
		return allowSmartBarcodes;
	}

	public void setAllowSmartBarcodes(boolean allowSmartBarcodes) {
		this.allowSmartBarcodes = allowSmartBarcodes;
	}

	public boolean isAllowWebRouteCheckIn() {
		return allowWebRouteCheckIn;
	}

	public void setAllowWebRouteCheckIn(boolean allowWebRouteCheckIn) {
		this.allowWebRouteCheckIn = allowWebRouteCheckIn;
	}

	/** The column ALLOWWEBROUTECHECKIN holds 1 (allowed) or 0. */
	public void setAllowWebRouteCheckIn(byte allowWebRouteCheckIn) {
		// Only the exact value 1 gives true; 0, 2 and -1 all give false, so a column value of 2
		// leaves the group without this right.
		this.allowWebRouteCheckIn = allowWebRouteCheckIn == 1;
	}

	public List<UserGroupDialogAccess> getAllUserGroupDialogAccess() {
		// Returns the live list, not a copy, so changes made by the caller alter this group's
		// entries.
		return allUserGroupDialogAccess;
	}

	public void setAllUserGroupDialogAccess(List<UserGroupDialogAccess> allUserGroupDialogAccess) {
		// Keeps the passed reference, so later changes to that list show through this group.
		this.allUserGroupDialogAccess = allUserGroupDialogAccess;
	}

	/** The access of the group to the dialog with the code, or null. */
	public UserGroupDialogAccess getUserGroupDialogAccessForDialogCode(String dialogCode) {
		// Scans in list order and returns the first match, so with two entries for the same dialog
		// code the earlier one wins; the time taken grows with the size of the list.
		for (UserGroupDialogAccess ugda : allUserGroupDialogAccess) {
			// Entries without a dialog are skipped. Because the call is dialogCode.equals(...), a
			// null dialogCode throws NullPointerException once an entry with a dialog is reached,
			// while a null code on an entry only fails to match.
			if (ugda.getDialog() != null && dialogCode.equals(ugda.getDialog().getCode())) {
				return ugda;
			}
		}
		// Reached when the list is empty or no entry matches; callers must handle the null.
		return null;
	}

	public boolean isEditContractCustStartDate() {
		return editContractCustStartDate;
	}

	public void setEditContractCustStartDate(boolean editContractCustStartDate) {
		this.editContractCustStartDate = editContractCustStartDate;
	}

	public boolean isInvoiceIncompleteBulkRoutes() {
		return invoiceIncompleteBulkRoutes;
	}

	public void setInvoiceIncompleteBulkRoutes(boolean invoiceIncompleteBulkRoutes) {
		this.invoiceIncompleteBulkRoutes = invoiceIncompleteBulkRoutes;
	}
}
