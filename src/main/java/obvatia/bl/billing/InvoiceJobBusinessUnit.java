/*
 * Plain data holder for one business unit taking part in an invoice job: which of its runs are
 * switched on, an e-mail address, the log file of a successful run, and the invoice numbers,
 * counts and totals of the current run. Each field is read and written only through its getter and
 * setter, with no checks and no derived values, so whatever a caller stores is returned unchanged.
 * Identity comes from PersistentObject through the (long) constructor.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;

/**
 * A business unit of an invoice job, with its runs, e-mail address and the counts of the current run.
 */
public class InvoiceJobBusinessUnit extends PersistentObject implements IPOChild {

	private BusinessUnit businessUnit;
	private boolean simulationRun;
	private boolean generationRun;
	private String emailAddress;
	/**
	 * Starts as 'X' in every new instance, including one built with an ID, until setDbFlag
	 * replaces it.
	 */
	private char dbFlag = 'X';
	private ScheduledProcessLogFile fileLogOk;
	/**
	 * firstInvNo and lastInvNo default to 0 and are not checked against each other, so a first
	 * number above the last is stored as given.
	 */
	private long firstInvNo;
	private long lastInvNo;
	/**
	 * The counters are set wholesale by their setters; nothing here increments them or checks that
	 * created plus failed matches anything.
	 */
	private int noOfInvoiceCreated;
	private int noOfInvoiceFailed;
	private int noOfChildInvoices;
	/**
	 * Totals are doubles and are not rounded here, so sums carried over many invoices can pick up
	 * binary rounding error.
	 */
	private double totalAmountExclVATforBU;
	private double totalAmountInclVATforBU;
	/**
	 * Kept as a bare ID rather than a job reference, so reading it never loads the job.
	 */
	private long invoiceJobID;

	public InvoiceJobBusinessUnit() {
	}

	public InvoiceJobBusinessUnit(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isSimulationRun() {
		return simulationRun;
	}

	public void setSimulationRun(boolean simulationRun) {
		this.simulationRun = simulationRun;
	}

	public boolean isGenerationRun() {
		return generationRun;
	}

	public void setGenerationRun(boolean generationRun) {
		this.generationRun = generationRun;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ScheduledProcessLogFile getFileLogOk() {
		return fileLogOk;
	}

	public void setFileLogOk(ScheduledProcessLogFile fileLogOk) {
		this.fileLogOk = fileLogOk;
	}

	public long getFirstInvNo() {
		return firstInvNo;
	}

	public void setFirstInvNo(long firstInvNo) {
		this.firstInvNo = firstInvNo;
	}

	public long getLastInvNo() {
		return lastInvNo;
	}

	public void setLastInvNo(long lastInvNo) {
		this.lastInvNo = lastInvNo;
	}

	public int getNoOfInvoiceCreated() {
		return noOfInvoiceCreated;
	}

	public void setNoOfInvoiceCreated(int noOfInvoiceCreated) {
		this.noOfInvoiceCreated = noOfInvoiceCreated;
	}

	public int getNoOfInvoiceFailed() {
		return noOfInvoiceFailed;
	}

	public void setNoOfInvoiceFailed(int noOfInvoiceFailed) {
		this.noOfInvoiceFailed = noOfInvoiceFailed;
	}

	public int getNoOfChildInvoices() {
		return noOfChildInvoices;
	}

	public void setNoOfChildInvoices(int noOfChildInvoices) {
		this.noOfChildInvoices = noOfChildInvoices;
	}

	public double getTotalAmountExclVATforBU() {
		return totalAmountExclVATforBU;
	}

	public void setTotalAmountExclVATforBU(double totalAmountExclVATforBU) {
		this.totalAmountExclVATforBU = totalAmountExclVATforBU;
	}

	public double getTotalAmountInclVATforBU() {
		return totalAmountInclVATforBU;
	}

	public void setTotalAmountInclVATforBU(double totalAmountInclVATforBU) {
		this.totalAmountInclVATforBU = totalAmountInclVATforBU;
	}

	public long getInvoiceJobID() {
		return invoiceJobID;
	}

	public void setInvoiceJobID(long invoiceJobID) {
		this.invoiceJobID = invoiceJobID;
	}

}
