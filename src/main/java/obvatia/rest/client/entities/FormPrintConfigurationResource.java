/*
 * Bean pairing a form code with a printer name, plus the id, user and timestamp inherited from
 * PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.FormPrintConfiguration;

/**
 * Resource form of FormPrintConfiguration.
 */
public class FormPrintConfigurationResource extends PersistentResource<FormPrintConfiguration> {
	private String formCode;
	/**
	 * Plain name string; it is not resolved to a printer here.
	 */
	private String printerName;

	public String getFormCode() {
		return formCode;
	}

	public void setFormCode(String formCode) {
		this.formCode = formCode;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
}
