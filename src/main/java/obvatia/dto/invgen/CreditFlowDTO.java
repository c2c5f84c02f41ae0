/*
 * Bundles what one credit action carries between its steps: the original and credit invoice
 * headers, the route control, the reason code, an install-date log record and eight boolean
 * switches. It is a plain Serializable bean with no logic, so nothing here enforces which switches
 * may be combined. Every boolean starts false and every reference starts null.
 */
package obvatia.dto.invgen;

import java.io.Serializable;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.ReasonCode;

/** What the credit flow of an invoice is asked to do: the invoices, route control, reason and the settlement choices. */
public class CreditFlowDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both invoice headers are held by reference. Because the setters store the given objects,
	 * later changes to those objects are visible through this DTO.
	 */
	private InvoiceHeader originalInvoiceHeader;
	private InvoiceHeader creditInvoiceHeader;
	private RouteControl routeControl;
	private ReasonCode creditReasonCode;
	/**
	 * Its type can only be constructed with a credit invoice header ID, so this field stays null
	 * until such a record is created and set.
	 */
	private CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO;
	/**
	 * Each switch defaults to false, so a DTO built without calling these setters has every switch
	 * off. Each switch is set independently of the others.
	 */
	private boolean cancelAction;
	private boolean lockAndAutoSettleOnRA;
	private boolean settleNow;
	private boolean applyOrOpenCashApplicationSelected;
	private boolean openCashApplication;
	private boolean routeBasedManualInvoice;
	private boolean negativeManualInvoiceFlow;

	public InvoiceHeader getOriginalInvoiceHeader() {
		return originalInvoiceHeader;
	}

	public void setOriginalInvoiceHeader(InvoiceHeader originalInvoiceHeader) {
		this.originalInvoiceHeader = originalInvoiceHeader;
	}

	public InvoiceHeader getCreditInvoiceHeader() {
		return creditInvoiceHeader;
	}

	public void setCreditInvoiceHeader(InvoiceHeader creditInvoiceHeader) {
		this.creditInvoiceHeader = creditInvoiceHeader;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public ReasonCode getCreditReasonCode() {
		return creditReasonCode;
	}

	public void setCreditReasonCode(ReasonCode creditReasonCode) {
		this.creditReasonCode = creditReasonCode;
	}

	public CreditIHinstallDateLoggingDTO getCreditIHinstallDateLoggingDTO() {
		return creditIHinstallDateLoggingDTO;
	}

	public void setCreditIHinstallDateLoggingDTO(CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO) {
		this.creditIHinstallDateLoggingDTO = creditIHinstallDateLoggingDTO;
	}

	public boolean isCancelAction() {
		return cancelAction;
	}

	public void setCancelAction(boolean cancelAction) {
		this.cancelAction = cancelAction;
	}

	public boolean isLockAndAutoSettleOnRA() {
		return lockAndAutoSettleOnRA;
	}

	public void setLockAndAutoSettleOnRA(boolean lockAndAutoSettleOnRA) {
		this.lockAndAutoSettleOnRA = lockAndAutoSettleOnRA;
	}

	public boolean isSettleNow() {
		return settleNow;
	}

	public void setSettleNow(boolean settleNow) {
		this.settleNow = settleNow;
	}

	public boolean isApplyOrOpenCashApplicationSelected() {
		return applyOrOpenCashApplicationSelected;
	}

	public void setApplyOrOpenCashApplicationSelected(boolean applyOrOpenCashApplicationSelected) {
		this.applyOrOpenCashApplicationSelected = applyOrOpenCashApplicationSelected;
	}

	public boolean isOpenCashApplication() {
		return openCashApplication;
	}

	public void setOpenCashApplication(boolean openCashApplication) {
		this.openCashApplication = openCashApplication;
	}

	public boolean isRouteBasedManualInvoice() {
		return routeBasedManualInvoice;
	}

	public void setRouteBasedManualInvoice(boolean routeBasedManualInvoice) {
		this.routeBasedManualInvoice = routeBasedManualInvoice;
	}

	public boolean isNegativeManualInvoiceFlow() {
		return negativeManualInvoiceFlow;
	}

	public void setNegativeManualInvoiceFlow(boolean negativeManualInvoiceFlow) {
		this.negativeManualInvoiceFlow = negativeManualInvoiceFlow;
	}
}
