/*
 * Describes a printing definition as a persistent bean: code, description, customer code, module,
 * appendix type and the user-defined report. Getters return what setters stored, with no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.UserDefinedReport;
import obvatia.bl.PersistentObject;

/**
 * The definition (layout) that an invoice appendix is printed with.
 */
public class InvoiceAppendixDefinition extends PersistentObject {

	private String code;
	private String description;
	/**
	 * customerCode and module are free strings here; nothing limits their values or their case.
	 */
	private String customerCode;
	private String module;
	private int invoiceAppendixType;
	/**
	 * Stays null until set; the no-argument constructor leaves every field at null or 0, and the
	 * id constructor passes the id to PersistentObject.
	 */
	private UserDefinedReport userDefinedReport;

	public InvoiceAppendixDefinition() {
	}

	public InvoiceAppendixDefinition(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public int getInvoiceAppendixType() {
		return invoiceAppendixType;
	}

	public void setInvoiceAppendixType(int invoiceAppendixType) {
		this.invoiceAppendixType = invoiceAppendixType;
	}

	public UserDefinedReport getUserDefinedReport() {
		return userDefinedReport;
	}

	public void setUserDefinedReport(UserDefinedReport userDefinedReport) {
		this.userDefinedReport = userDefinedReport;
	}
}
