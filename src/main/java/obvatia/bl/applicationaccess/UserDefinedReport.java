/*
 * Stores a user defined report's description, its report name and a flag for appendix use; all
 * three start null or false and are only read and written through the accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A report that users add themselves (its report file); it can serve as an invoice appendix.
 */
public class UserDefinedReport extends PersistentObject {

	private String description;
	private String reportName;
	/**
	 * False by default, so a new report is not used as an invoice appendix until it is set.
	 */
	private boolean useAsInvoiceAppendix;

	public UserDefinedReport() {
	}

	public UserDefinedReport(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public boolean isUseAsInvoiceAppendix() {
		return useAsInvoiceAppendix;
	}

	public void setUseAsInvoiceAppendix(boolean useAsInvoiceAppendix) {
		this.useAsInvoiceAppendix = useAsInvoiceAppendix;
	}
}
