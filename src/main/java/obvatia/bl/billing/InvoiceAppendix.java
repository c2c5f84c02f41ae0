/*
 * Describes an invoice appendix as a persistent bean: a code and description, an appendix type, a
 * report name and type, and the definition it links to.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * An appendix (report) printed with invoices.
 */
public class InvoiceAppendix extends PersistentObject {

	private String code;
	private String description;
	/**
	 * A plain int with no named values here; nothing keeps it equal to the invoiceAppendixType of
	 * the linked definition.
	 */
	private int invoiceAppendixType;
	private String reportName;
	private int reportType;
	/**
	 * Stays null until setInvoiceAppendixDefinition is called, because the no-argument constructor
	 * sets nothing.
	 */
	private InvoiceAppendixDefinition invoiceAppendixDefinition;

	public InvoiceAppendix() {
	}

	public InvoiceAppendix(long id) {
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

	public int getInvoiceAppendixType() {
		return invoiceAppendixType;
	}

	public void setInvoiceAppendixType(int invoiceAppendixType) {
		this.invoiceAppendixType = invoiceAppendixType;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public InvoiceAppendixDefinition getInvoiceAppendixDefinition() {
		return invoiceAppendixDefinition;
	}

	public void setInvoiceAppendixDefinition(InvoiceAppendixDefinition invoiceAppendixDefinition) {
		this.invoiceAppendixDefinition = invoiceAppendixDefinition;
	}

}
