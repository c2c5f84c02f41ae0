/*
 * Serves as the Serializable base of invoice run parameters. The direct and periodical parameter
 * classes extend it and add their own selections to these common values. Every accessor only
 * stores or returns its field.
 */
package obvatia.dto.invgen;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;

/** The parameters of an invoice run that every generator reads. */
public class InvoiceParametersForGlobalUseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference and null until set. Serialising this DTO also serialises a non-null
	 * callback object, so its runtime type must be Serializable for that to succeed. The same
	 * holds for invoiceBU.
	 */
	private CallbackObject callbackobject;
	private String dialogcode;
	private String processingFileName;
	/**
	 * invoiceDate is a java.sql.Date and is null until set.
	 */
	private Date invoiceDate;
	private BusinessUnit invoiceBU;
	private boolean runFromInvoiceJob;
	private boolean generateFromProcess;

	public CallbackObject getCallbackobject() {
		return callbackobject;
	}

	public void setCallbackobject(CallbackObject callbackobject) {
		this.callbackobject = callbackobject;
	}

	public String getDialogcode() {
		return dialogcode;
	}

	public void setDialogcode(String dialogcode) {
		this.dialogcode = dialogcode;
	}

	public String getProcessingFileName() {
		return processingFileName;
	}

	public void setProcessingFileName(String processingFileName) {
		this.processingFileName = processingFileName;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public boolean isRunFromInvoiceJob() {
		return runFromInvoiceJob;
	}

	public void setRunFromInvoiceJob(boolean runFromInvoiceJob) {
		this.runFromInvoiceJob = runFromInvoiceJob;
	}

	public boolean isGenerateFromProcess() {
		return generateFromProcess;
	}

	public void setGenerateFromProcess(boolean generateFromProcess) {
		this.generateFromProcess = generateFromProcess;
	}
}
