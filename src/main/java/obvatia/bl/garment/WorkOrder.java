/*
 * Persistent work order header. It records who the order is for (customer, wearer employment,
 * distribution point) and where it is handled (business units, department, stock room, route and
 * stop), along with its dates, status, flags and lines. WorkOrderGenerator.createWorkOrder fills a
 * new instance and hands it to pdWorkOrder.create, and addLine then creates WorkOrderLine rows
 * that point back to it. Almost every member is a plain field with a getter and a setter. Only the
 * needed date and the start-rent date convert between java.util.Date and java.sql.Date on the way
 * in or out.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import java.util.ArrayList;
import java.util.Date;

public class WorkOrder extends PersistentObject {

	/**
	 * Kept as an int rather than a boolean, so any int value can be stored; nothing here limits
	 * the range.
	 */
	private int activateReplacementFlag;
	/**
	 * Holds whatever setAllWorkOrderLines was given and is null until then.
	 * WorkOrderGenerator.addLine only sets the order on each new line and never adds the line to
	 * this list, so the list does not show lines created that way.
	 */
	private ArrayList<WorkOrderLine> allWorkOrderLines;
	private boolean allowPhasedDelivery;
	private int availability;
	private String axaptaVKONr;
	private BusinessUnit businessUnit;
	private Date completionDate;
	private Date confirmationDate;
	private long creationUserID;
	private Customer customer;
	private boolean customerOwned;
	/**
	 * A raw ID, not an object. createWorkOrder passes on the caller's value, and
	 * generateWorkOrderFromWEBOnTransProcess always gives 0.
	 */
	private long deliverFrom;
	private boolean directInvoice;
	private DistributionPoint distributionPoint;
	/**
	 * createWorkOrder sets this to the current time when it builds the order.
	 */
	private Date entryDate;
	private Date expectedCompleteDate;
	private Date expectedMountingDate;
	private BusinessUnit invoiceBusinessUnit;
	private Date mountingDate;
	/**
	 * Stored as the java.util.Date it was given, while getNeededDate hands out a fresh
	 * java.sql.Date. createWorkOrder fills it from the same requestedDate object as requestDate.
	 */
	private Date neededDate;
	/**
	 * The web generation leaves this null when the priority ID it gets is 0 or below.
	 */
	private OrderPriority orderPriority;
	private int origin;
	/**
	 * Kept apart from allowPhasedDelivery; nothing in this class ties the two together.
	 */
	private boolean phasedDeliveryNotNull;
	private Date pickDate;
	private boolean pickListPrinted;
	private PlantDepartment plantDepartment;
	private StockRoom processingStockRoom;
	private ReasonCode reasonCode;
	private boolean recalculateReservations;
	private String referenceNumber;
	private String remark;
	private Date requestDate;
	private Route route;
	private RouteControl routeControl;
	private RouteStop routeStop;
	private Employee salesEmployee1;
	/**
	 * Always a java.sql.Date or null, because setStartRentDate converts any other Date.
	 */
	private java.sql.Date startRentDate;
	private int startRentFrom;
	/**
	 * createWorkOrder sets a new order's status from the application cache entry for "WO" and "10"
	 * in the session's locale.
	 */
	private Status status;
	private Stop stop;
	/**
	 * A nullable Integer, unlike the primitive fields, so an unset stop number stays null rather
	 * than 0.
	 */
	private Integer stopNumber;
	private WearerEmployment wearerEmployment;
	/**
	 * createWorkOrder puts -999 here before calling pdWorkOrder.create.
	 */
	private long workOrderNumber;

	public WorkOrder() {
		super();
	}

	public WorkOrder(final long id) {
		super(id);
	}

	public int getActivateReplacementFlag() {
		return activateReplacementFlag;
	}

	public void setActivateReplacementFlag(final int activateReplacementFlag) {
		this.activateReplacementFlag = activateReplacementFlag;
	}

	public ArrayList<WorkOrderLine> getAllWorkOrderLines() {
		return allWorkOrderLines;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to that list show up here too.
	 */
	public void setAllWorkOrderLines(final ArrayList<WorkOrderLine> allWorkOrderLines) {
		this.allWorkOrderLines = allWorkOrderLines;
	}

	public boolean isAllowPhasedDelivery() {
		return allowPhasedDelivery;
	}

	public void setAllowPhasedDelivery(final boolean allowPhasedDelivery) {
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(final int availability) {
		this.availability = availability;
	}

	public String getAxaptaVKONr() {
		return axaptaVKONr;
	}

	public void setAxaptaVKONr(final String axaptaVKONr) {
		this.axaptaVKONr = axaptaVKONr;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(final Date completionDate) {
		this.completionDate = completionDate;
	}

	public Date getConfirmationDate() {
		return confirmationDate;
	}

	public void setConfirmationDate(final Date confirmationDate) {
		this.confirmationDate = confirmationDate;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(final long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(final long deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public boolean isDirectInvoice() {
		return directInvoice;
	}

	public void setDirectInvoice(final boolean directInvoice) {
		this.directInvoice = directInvoice;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(final Date entryDate) {
		this.entryDate = entryDate;
	}

	public Date getExpectedCompleteDate() {
		return expectedCompleteDate;
	}

	public void setExpectedCompleteDate(final Date expectedCompleteDate) {
		this.expectedCompleteDate = expectedCompleteDate;
	}

	public Date getExpectedMountingDate() {
		return expectedMountingDate;
	}

	public void setExpectedMountingDate(final Date expectedMountingDate) {
		this.expectedMountingDate = expectedMountingDate;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(final BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public Date getMountingDate() {
		return mountingDate;
	}

	public void setMountingDate(final Date mountingDate) {
		this.mountingDate = mountingDate;
	}

	public java.sql.Date getNeededDate() {
		// Builds a new java.sql.Date from the stored milliseconds on every call, so callers cannot
		// change the stored date through the result. A stored date of t ms comes back as
		// java.sql.Date(t), and null stays null.
		return neededDate == null ? null : new java.sql.Date(neededDate.getTime());
	}

	/**
	 * Accepts any java.util.Date and keeps the reference; the conversion happens only when the
	 * value is read.
	 */
	public void setNeededDate(final Date neededDate) {
		this.neededDate = neededDate;
	}

	public OrderPriority getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(final OrderPriority orderPriority) {
		this.orderPriority = orderPriority;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(final int origin) {
		this.origin = origin;
	}

	public boolean isPhasedDeliveryNotNull() {
		return phasedDeliveryNotNull;
	}

	public void setPhasedDeliveryNotNull(final boolean phasedDeliveryNotNull) {
		this.phasedDeliveryNotNull = phasedDeliveryNotNull;
	}

	public Date getPickDate() {
		return pickDate;
	}

	public void setPickDate(final Date pickDate) {
		this.pickDate = pickDate;
	}

	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(final boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(final PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public StockRoom getProcessingStockRoom() {
		return processingStockRoom;
	}

	public void setProcessingStockRoom(final StockRoom processingStockRoom) {
		this.processingStockRoom = processingStockRoom;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public boolean isRecalculateReservations() {
		return recalculateReservations;
	}

	public void setRecalculateReservations(final boolean recalculateReservations) {
		this.recalculateReservations = recalculateReservations;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(final String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(final Date requestDate) {
		this.requestDate = requestDate;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(final Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(final RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(final RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(final Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public java.sql.Date getStartRentDate() {
		// Returns the stored object itself, unlike getNeededDate, so changing the returned date
		// changes this order.
		return startRentDate;
	}

	public void setStartRentDate(final Date startRentDate) {
		// A null or a java.sql.Date is stored as is, as the same object. Any other Date becomes a
		// new java.sql.Date with the same millisecond value, so getStartRentDate needs no cast.
		this.startRentDate = startRentDate == null || startRentDate instanceof java.sql.Date ? (java.sql.Date) startRentDate : new java.sql.Date(startRentDate.getTime());
	}

	public int getStartRentFrom() {
		return startRentFrom;
	}

	public void setStartRentFrom(final int startRentFrom) {
		this.startRentFrom = startRentFrom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(final Stop stop) {
		this.stop = stop;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(final Integer stopNumber) {
		this.stopNumber = stopNumber;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(final long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	/**
	 * Declared after the accessors but an ordinary field like the others, false until set.
	 */
	private boolean workOrderPicked;

	public boolean isWorkOrderPicked() {
		return workOrderPicked;
	}

	public void setWorkOrderPicked(final boolean workOrderPicked) {
		this.workOrderPicked = workOrderPicked;
	}
}
