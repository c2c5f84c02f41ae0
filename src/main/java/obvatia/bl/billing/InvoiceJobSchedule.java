/*
 * Plain data holder for one scheduled run of an invoice job: the job, the kind of run, its state
 * and priority, the processing, invoice and cut-off dates, the billing period and the next one,
 * the options that shape the run, and the start, end, counts and totals it ends with. Values pass
 * through getters and setters unchanged; the only logic is in the int overloads at the end, which
 * narrow their argument into the field's byte or short type. Dates are java.sql.Date and the start
 * and end are java.sql.Timestamp, the types JDBC uses for date and timestamp columns.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * A scheduled run of an invoice job (type 0 simulation, 1 generation, 2 both): its dates, state and results.
 */
public class InvoiceJobSchedule extends PersistentObject {

	private InvoiceJob invoiceJob;
	/**
	 * typeRun, status and priority live in narrow types; the int setters below cast into them, so
	 * an out-of-range value wraps around instead of failing.
	 */
	private byte typeRun;
	private byte status;
	private short priority;
	private Date processingDate;
	private Date invoiceDate;
	private Date cutOffDate;
	private Date fromDate;
	private Date toDate;
	/**
	 * The next-period dates sit next to fromDate and toDate but are not derived from them here;
	 * each holds whatever was set, or null.
	 */
	private Date fromDateNextPeriod;
	private Date toDateNextPeriod;
	/**
	 * A short, 0 until set; setWeeksInAdvance(int) narrows into it.
	 */
	private short weeksInAdvance;
	private int residentialServices;
	private boolean autoScheduleNextRun;
	private boolean clientInvoices;
	private boolean corrections;
	private boolean exportRevenue;
	private boolean generateCreditInvoice;
	private boolean weekStatistics;
	/**
	 * Start and end are only stored here; nothing computes a duration or checks that end follows
	 * start.
	 */
	private Timestamp startTimestamp;
	private Timestamp endTimestamp;
	/**
	 * Result counters and totals start at 0 and change only through their setters.
	 */
	private int invoiceCreated;
	private int invoiceFailed;
	private double totalValueExclVAT;
	private double totalValueInclVAT;

	public InvoiceJobSchedule() {
	}

	public InvoiceJobSchedule(long id) {
		super(id);
	}

	public InvoiceJob getInvoiceJob() {
		return invoiceJob;
	}

	public void setInvoiceJob(InvoiceJob invoiceJob) {
		this.invoiceJob = invoiceJob;
	}

	public byte getTypeRun() {
		return typeRun;
	}

	public void setTypeRun(byte typeRun) {
		this.typeRun = typeRun;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public Date getProcessingDate() {
		return processingDate;
	}

	public void setProcessingDate(Date processingDate) {
		this.processingDate = processingDate;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Date getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getFromDateNextPeriod() {
		return fromDateNextPeriod;
	}

	public void setFromDateNextPeriod(Date fromDateNextPeriod) {
		this.fromDateNextPeriod = fromDateNextPeriod;
	}

	public Date getToDateNextPeriod() {
		return toDateNextPeriod;
	}

	public void setToDateNextPeriod(Date toDateNextPeriod) {
		this.toDateNextPeriod = toDateNextPeriod;
	}

	public short getWeeksInAdvance() {
		return weeksInAdvance;
	}

	public void setWeeksInAdvance(short weeksInAdvance) {
		this.weeksInAdvance = weeksInAdvance;
	}

	public int getResidentialServices() {
		return residentialServices;
	}

	public void setResidentialServices(int residentialServices) {
		this.residentialServices = residentialServices;
	}

	public boolean isAutoScheduleNextRun() {
		return autoScheduleNextRun;
	}

	public void setAutoScheduleNextRun(boolean autoScheduleNextRun) {
		this.autoScheduleNextRun = autoScheduleNextRun;
	}

	public boolean isClientInvoices() {
		return clientInvoices;
	}

	public void setClientInvoices(boolean clientInvoices) {
		this.clientInvoices = clientInvoices;
	}

	public boolean isCorrections() {
		return corrections;
	}

	public void setCorrections(boolean corrections) {
		this.corrections = corrections;
	}

	public boolean isExportRevenue() {
		return exportRevenue;
	}

	public void setExportRevenue(boolean exportRevenue) {
		this.exportRevenue = exportRevenue;
	}

	public boolean isGenerateCreditInvoice() {
		return generateCreditInvoice;
	}

	public void setGenerateCreditInvoice(boolean generateCreditInvoice) {
		this.generateCreditInvoice = generateCreditInvoice;
	}

	public boolean isWeekStatistics() {
		return weekStatistics;
	}

	public void setWeekStatistics(boolean weekStatistics) {
		this.weekStatistics = weekStatistics;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public int getInvoiceCreated() {
		return invoiceCreated;
	}

	public void setInvoiceCreated(int invoiceCreated) {
		this.invoiceCreated = invoiceCreated;
	}

	public int getInvoiceFailed() {
		return invoiceFailed;
	}

	public void setInvoiceFailed(int invoiceFailed) {
		this.invoiceFailed = invoiceFailed;
	}

	public double getTotalValueExclVAT() {
		return totalValueExclVAT;
	}

	public void setTotalValueExclVAT(double totalValueExclVAT) {
		this.totalValueExclVAT = totalValueExclVAT;
	}

	public double getTotalValueInclVAT() {
		return totalValueInclVAT;
	}

	public void setTotalValueInclVAT(double totalValueInclVAT) {
		this.totalValueInclVAT = totalValueInclVAT;
	}

	/**
	 * The cast keeps only the low 8 bits: setTypeRun(2) stores 2, setTypeRun(258) also stores 2,
	 * and setTypeRun(200) stores -56. Java picks this overload for int arguments such as literals,
	 * and the byte overload only for byte values.
	 */
	public void setTypeRun(int typeRun) {
		this.typeRun = (byte) typeRun;
	}

	/**
	 * Same 8-bit narrowing as setTypeRun(int): a status of 256 is stored as 0, and 128 as -128.
	 */
	public void setStatus(int status) {
		this.status = (byte) status;
	}

	/**
	 * Keeps the low 16 bits: 40000 is stored as 40000 - 65536 = -25536, while values from -32768
	 * to 32767 pass unchanged.
	 */
	public void setPriority(int priority) {
		this.priority = (short) priority;
	}

	/**
	 * Same 16-bit narrowing as setPriority(int).
	 */
	public void setWeeksInAdvance(int weeksInAdvance) {
		this.weeksInAdvance = (short) weeksInAdvance;
	}
}
