/*
 * Holds the data of one packing note: delivery dates, the distribution and delivery point, route
 * and stop, business units, amounts, invoice links, and its containers and lines. Most members are
 * plain stored values. Department and customer are the exceptions: when not set directly, their
 * getters fall back through the distribution point. The date setters accept any java.util.Date and
 * store a java.sql.Date. The container and line lists are created on the first add, so getters can
 * return null until something is added or set.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;

public class PackingNote extends PersistentObject {

	private Date deliveryDate;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	private PlantDepartment plantDepartment;
	private TransportArticle transportArticle;
	private String remark;
	private String referenceNumber;
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	/**
	 * A note number separate from the row ID. It is the NOTENUMBER that
	 * IssueNonUniqueSalesItemsJob reads from PACKINGNOTE when booking stock transactions.
	 */
	private long noteNumber;
	private int origin;
	private Status status;
	private Date productionDate;
	private Date originalDate;
	/**
	 * Week, day number and year are stored as given; nothing in this class derives them from
	 * deliveryDate or keeps them in step with it.
	 */
	private int week;
	private int dayNumber;
	private int year;
	/**
	 * A byte, so only values from -128 to 127 can be held; a larger int must be cast by the caller
	 * and wraps.
	 */
	private byte sequenceNumber;
	/**
	 * A short, so the range is -32768 to 32767.
	 */
	private short occupancy;
	private RouteControl routeControl;
	private Route route;
	private Stop stop;
	/**
	 * Stored separately from stop; it is not read from the Stop object.
	 */
	private int stopNumber;
	private long consignmentNoteID;
	/**
	 * May stay null; getCustomer then falls back to the department's customer.
	 */
	private Customer customer;
	private String pnRemark;
	private Workstation inProcessAtWorkStation;
	private Employee parkedByEmployee;
	/**
	 * Null until set or until the first addPackingNoteContainer call.
	 */
	private List<PackingNoteContainer> allPNContainers;
	/**
	 * Holds a note number, while correctionForNoteID further down holds an ID; the two are set
	 * independently.
	 */
	private long correctedNoteNumber;
	private long bulkPackingNoteID;
	private Timestamp containerScanTimestamp;
	private PackingNote parentPackingNote;
	private Employee employee;
	private Department department;
	private Date endDateForUse;
	private Timestamp inProcessStartTimestamp;
	private boolean cleanReturn;
	private ReasonCode freeOfChargeReason;
	private Timestamp creationTimestamp;
	private boolean pricesCalculated;
	private boolean emailMayBeSent;
	private int emailStatus;
	/**
	 * Both totals are stored as given doubles; this class does not compute one from the other.
	 */
	private double totalAmount;
	private double totalAmountExcludingVat;
	private boolean correctConsignmentNote;
	private long correctionForNoteID;
	private BusinessUnit internalProcessingBU;
	private Time deadline;
	private long followUpForRejectNoteID;
	private boolean cleanroomBatch;
	private long numberOfColli;
	/**
	 * A stored count that is not derived from invoiceHeaderShortCut or any list here.
	 */
	private int noOfInvoiceHeaderIds;
	private int invoiceStatus;
	private InvoiceHeader invoiceHeaderShortCut;
	/**
	 * IDs only, kept apart from allPackingNoteLines; nothing keeps the two in step.
	 */
	private ArrayList<Long> packingNoteLinesIds;
	private int noOfLockers;
	private boolean straightEvenReturn;
	private long creationSystemUserID;
	private String salesNote;
	private boolean showOnInvoiceAppendix;

	public PackingNote() {
	}

	public PackingNote(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public Date getOriginalDate() {
		return originalDate;
	}

	public void setOriginalDate(java.util.Date originalDate) {
		// The conditional's type is java.sql.Date, so this calls the java.sql.Date overload below
		// rather than itself. The millisecond value is copied as is, so a time of day in the
		// argument is kept. A java.sql.Date argument picks the other overload at compile time.
		setOriginalDate(originalDate == null ? null : new Date(originalDate.getTime()));
	}

	public void setOriginalDate(Date originalDate) {
		this.originalDate = originalDate;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public short getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(short occupancy) {
		this.occupancy = occupancy;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public long getConsignmentNoteID() {
		return consignmentNoteID;
	}

	public void setConsignmentNoteID(long consignmentNoteID) {
		this.consignmentNoteID = consignmentNoteID;
	}

	/** The customer, else the one of the distribution point's department (as notes read for consignment notes carry it). */
	public Customer getCustomer() {
		Department dept = getDepartment();
		// An explicitly set customer always wins. Otherwise the department is asked, which may
		// itself come from the distribution point. Example: customer and department unset, with a
		// distribution point whose department is D, gives D's customer. With all three missing the
		// result is null.
		return customer != null || dept == null ? customer : dept.getCustomer();
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getPnRemark() {
		return pnRemark;
	}

	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}

	public Workstation getInProcessAtWorkStation() {
		return inProcessAtWorkStation;
	}

	public void setInProcessAtWorkStation(Workstation inProcessAtWorkStation) {
		this.inProcessAtWorkStation = inProcessAtWorkStation;
	}

	public Employee getParkedByEmployee() {
		return parkedByEmployee;
	}

	public void setParkedByEmployee(Employee parkedByEmployee) {
		this.parkedByEmployee = parkedByEmployee;
	}

	public List<PackingNoteContainer> getAllPNContainers() {
		return allPNContainers;
	}

	public void setAllPNContainers(List<PackingNoteContainer> allPNContainers) {
		this.allPNContainers = allPNContainers;
	}

	public long getCorrectedNoteNumber() {
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public long getBulkPackingNoteID() {
		return bulkPackingNoteID;
	}

	public void setBulkPackingNoteID(long bulkPackingNoteID) {
		this.bulkPackingNoteID = bulkPackingNoteID;
	}

	public Timestamp getContainerScanTimestamp() {
		return containerScanTimestamp;
	}

	public void setContainerScanTimestamp(Timestamp containerScanTimestamp) {
		this.containerScanTimestamp = containerScanTimestamp;
	}

	public PackingNote getParentPackingNote() {
		return parentPackingNote;
	}

	public void setParentPackingNote(PackingNote parentPackingNote) {
		this.parentPackingNote = parentPackingNote;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	/** The department, else the one of the distribution point. */
	public Department getDepartment() {
		// The fallback is not stored back into the field, so each call asks the distribution point
		// again.
		return department != null || distributionPoint == null ? department : distributionPoint.getDepartment();
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Date getEndDateForUse() {
		return endDateForUse;
	}

	public void setEndDateForUse(java.util.Date endDateForUse) {
		// Same conversion as for originalDate: the conditional yields java.sql.Date, which selects
		// the other overload.
		setEndDateForUse(endDateForUse == null ? null : new Date(endDateForUse.getTime()));
	}

	public void setEndDateForUse(Date endDateForUse) {
		this.endDateForUse = endDateForUse;
	}

	public Timestamp getInProcessStartTimestamp() {
		return inProcessStartTimestamp;
	}

	public void setInProcessStartTimestamp(Timestamp inProcessStartTimestamp) {
		this.inProcessStartTimestamp = inProcessStartTimestamp;
	}

	public boolean isCleanReturn() {
		return cleanReturn;
	}

	public void setCleanReturn(boolean cleanReturn) {
		this.cleanReturn = cleanReturn;
	}

	public ReasonCode getFreeOfChargeReason() {
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public boolean isPricesCalculated() {
		return pricesCalculated;
	}

	public void setPricesCalculated(boolean pricesCalculated) {
		this.pricesCalculated = pricesCalculated;
	}

	public boolean isEmailMayBeSent() {
		return emailMayBeSent;
	}

	public void setEmailMayBeSent(boolean emailMayBeSent) {
		this.emailMayBeSent = emailMayBeSent;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getTotalAmountExcludingVat() {
		return totalAmountExcludingVat;
	}

	public void setTotalAmountExcludingVat(double totalAmountExcludingVat) {
		this.totalAmountExcludingVat = totalAmountExcludingVat;
	}

	public boolean isCorrectConsignmentNote() {
		return correctConsignmentNote;
	}

	public void setCorrectConsignmentNote(boolean correctConsignmentNote) {
		this.correctConsignmentNote = correctConsignmentNote;
	}

	public long getCorrectionForNoteID() {
		return correctionForNoteID;
	}

	public void setCorrectionForNoteID(long correctionForNoteID) {
		this.correctionForNoteID = correctionForNoteID;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public Time getDeadline() {
		return deadline;
	}

	public void setDeadline(Time deadline) {
		this.deadline = deadline;
	}

	public long getFollowUpForRejectNoteID() {
		return followUpForRejectNoteID;
	}

	public void setFollowUpForRejectNoteID(long followUpForRejectNoteID) {
		this.followUpForRejectNoteID = followUpForRejectNoteID;
	}

	public boolean isCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(boolean cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public long getNumberOfColli() {
		return numberOfColli;
	}

	public void setNumberOfColli(long numberOfColli) {
		this.numberOfColli = numberOfColli;
	}

	public int getNoOfInvoiceHeaderIds() {
		return noOfInvoiceHeaderIds;
	}

	public void setNoOfInvoiceHeaderIds(int noOfInvoiceHeaderIds) {
		this.noOfInvoiceHeaderIds = noOfInvoiceHeaderIds;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public InvoiceHeader getInvoiceHeaderShortCut() {
		return invoiceHeaderShortCut;
	}

	public void setInvoiceHeaderShortCut(InvoiceHeader invoiceHeaderShortCut) {
		this.invoiceHeaderShortCut = invoiceHeaderShortCut;
	}

	public ArrayList<Long> getPackingNoteLinesIds() {
		return packingNoteLinesIds;
	}

	public void setPackingNoteLinesIds(ArrayList<Long> packingNoteLinesIds) {
		this.packingNoteLinesIds = packingNoteLinesIds;
	}

	public int getNoOfLockers() {
		return noOfLockers;
	}

	public void setNoOfLockers(int noOfLockers) {
		this.noOfLockers = noOfLockers;
	}

	public boolean isStraightEvenReturn() {
		return straightEvenReturn;
	}

	public void setStraightEvenReturn(boolean straightEvenReturn) {
		this.straightEvenReturn = straightEvenReturn;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public String getSalesNote() {
		return salesNote;
	}

	public void setSalesNote(String salesNote) {
		this.salesNote = salesNote;
	}

	public boolean isShowOnInvoiceAppendix() {
		return showOnInvoiceAppendix;
	}

	public void setShowOnInvoiceAppendix(boolean showOnInvoiceAppendix) {
		this.showOnInvoiceAppendix = showOnInvoiceAppendix;
	}

	/**
	 * Created on the first addPackingNoteLine, or set through setAllPackingNoteLines; null before
	 * that.
	 */
	private ArrayList<PackingNoteLine> allPackingNoteLines;
	private int noOfGarmentsInLocker;
	private DeliveryNoteRemark deliveryNoteRemark;

	public void addPackingNoteContainer(PackingNoteContainer packingNoteContainer) {
		// Lazy creation, so a note with no containers never gets an empty list.
		if (allPNContainers == null) {
			allPNContainers = new ArrayList<>();
		}
		allPNContainers.add(packingNoteContainer);
	}

	public void addPackingNoteLine(PackingNoteLine packingNoteLine) {
		if (allPackingNoteLines == null) {
			allPackingNoteLines = new ArrayList<>();
		}
		allPackingNoteLines.add(packingNoteLine);
	}

	/**
	 * Returns the stored list itself, not a copy, so changes through it change the note; null when
	 * no line was ever added or set.
	 */
	public ArrayList<PackingNoteLine> getAllPackingNoteLines() {
		return allPackingNoteLines;
	}

	public void setAllPackingNoteLines(List<PackingNoteLine> allPackingNoteLines) {
		// An ArrayList or null is kept as given, so the caller and the note share that list. Any
		// other List is copied into a new ArrayList, so a fixed-size list passed in can still be
		// added to later. The unchecked cast only runs on those two cases.
		this.allPackingNoteLines = allPackingNoteLines == null || allPackingNoteLines instanceof ArrayList
				? (ArrayList<PackingNoteLine>) allPackingNoteLines : new ArrayList<>(allPackingNoteLines);
	}

	public int getNoOfGarmentsInLocker() {
		return noOfGarmentsInLocker;
	}

	public void setNoOfGarmentsInLocker(int noOfGarmentsInLocker) {
		this.noOfGarmentsInLocker = noOfGarmentsInLocker;
	}

	/**
	 * A separate object from the remark and pnRemark strings; the three are set independently.
	 */
	public DeliveryNoteRemark getDeliveryNoteRemark() {
		return deliveryNoteRemark;
	}

	public void setDeliveryNoteRemark(DeliveryNoteRemark deliveryNoteRemark) {
		this.deliveryNoteRemark = deliveryNoteRemark;
	}
}
