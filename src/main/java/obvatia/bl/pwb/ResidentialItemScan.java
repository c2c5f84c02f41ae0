/*
 * Persistent record of one scan of a residential item. The main constructor takes a snapshot of
 * the item's current client, status, stay, product, size and finishing method, together with the
 * session's unit and workstation, the route, the transaction type and the scan time. The snapshot
 * copies references at construction, so later reassignment of the item's fields does not show
 * here. The batch, delivery note, department room and employee fields are left for the caller to
 * set.
 */
package obvatia.bl.pwb;

import obvatia.util.ABSDateUtils;
import obvatia.bl.session.UserSession;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;

public class ResidentialItemScan extends PersistentObject {

	/**
	 * Every field stays null or zero until it is set.
	 */
	public ResidentialItemScan() {
	}

	public ResidentialItemScan(long id) {
		super(id);
	}

	/**
	 * A scan of the item now, at the session's business unit and workstation, with the item's
	 * client, status, stay, product, size and finishing method.
	 */
	public ResidentialItemScan(UserSession session, UniqueResidentialItemProduct urip, Route route, TransactionType transactionType) {
		// One clock reading feeds both the timestamp and the year, week and day numbers, so they
		// cannot disagree, for example when the call crosses midnight.
		java.util.Date today = new java.util.Date();
		this.scanTimestamp = new Timestamp(today.getTime());
		// The item-with-product is stored as the scanned item; that same object supplies the
		// product, size and finishing method below.
		this.uniqueResidentialItem = urip;
		this.businessUnit = session.getBusinessUnit();
		// The primary ID is copied as a string, so the scan keeps the code the item had at scan
		// time.
		this.primaryID = urip.getPrimaryid();
		this.client = urip.getClient();
		// An item with no client gives a null customer rather than failing.
		this.customer = urip.getClient() != null ? urip.getClient().getCustomer() : null;
		this.status = urip.getStatus();
		this.stay = urip.getStay();
		this.product = urip.getProduct();
		this.sizeDefinition = urip.getSizeDefinition();
		this.finishingMethod = urip.getFinishingMethod();
		this.scanStation = session.getWorkstationCode();
		this.route = route;
		this.year = ABSDateUtils.getYearNumber(today);
		this.week = ABSDateUtils.getWeekNumber(today);
		// The day number comes from ABSDateUtils.getABSDayOfWeek, not from Calendar.
		this.dayNo = ABSDateUtils.getABSDayOfWeek(today);
		this.transactionType = transactionType;
	}

	private Timestamp scanTimestamp;
	private UniqueResidentialItem uniqueResidentialItem;
	private BusinessUnit businessUnit;
	private String primaryID;
	private Customer customer;
	private Client client;
	/**
	 * Neither constructor sets this; it is null until setDepartmentRoom is called.
	 */
	private DepartmentRoom departmentRoom;
	private Status status;
	private Stay stay;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private String scanStation;
	private Route route;
	private int year;
	private int week;
	private int dayNo;
	/**
	 * A primitive, so it reads 0 when no employee was set.
	 */
	private long employeeNumber;
	private TransactionType transactionType;
	/**
	 * Batch and batchNumber are separate fields set independently; batchNumber is a Long and stays
	 * null until it is set.
	 */
	private Batch batch;
	private Long batchNumber;
	/**
	 * Both delivery note fields are null until set, since no constructor fills them.
	 */
	private Long clientDeliveryNoteNumber;
	private ClientDeliveryNoteLine clientDeliveryNoteLine;

	/**
	 * Set by the scan constructor; the no-arg constructor leaves it null.
	 */
	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public DepartmentRoom getDepartmentRoom() {
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom) {
		this.departmentRoom = departmentRoom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	/**
	 * Null unless it was passed to the scan constructor or set here.
	 */
	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	/**
	 * May return null, so unboxing it to long needs a check first.
	 */
	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	/**
	 * Null when the scan has no delivery note number; unbox with care.
	 */
	public Long getClientDeliveryNoteNumber() {
		return clientDeliveryNoteNumber;
	}

	public void setClientDeliveryNoteNumber(Long clientDeliveryNoteNumber) {
		this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
	}

	public ClientDeliveryNoteLine getClientDeliveryNoteLine() {
		return clientDeliveryNoteLine;
	}

	public void setClientDeliveryNoteLine(ClientDeliveryNoteLine clientDeliveryNoteLine) {
		this.clientDeliveryNoteLine = clientDeliveryNoteLine;
	}
}
