/*
 * Persistent record of one weighing: date, business unit, customer, department, distribution point
 * and category, the container and its type, gross and tare weight, and the employee, users and
 * workstation involved. It may link to the WeighingTicketLine it was put on, to a parent
 * transaction and, by plain id, to a packing note. It also keeps a last-in route and date, a
 * transfer status and an undeliverable flag for exchange carts. Apart from the nested enum, which
 * maps that flag to and from its stored int, the class holds only accessors and derives nothing.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WeighingCategory;

public class WeighingTransaction extends PersistentObject {

	/**
	 * java.sql.Date fields hold days, while the Timestamp fields hold exact moments such as
	 * creation and cancellation.
	 */
	private Date weighingDate;
	private BusinessUnit businessUnit;
	private Container container;
	private ContainerType containerType;
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private WeighingCategory weighingCategory;
	/**
	 * Gross and tare are stored as given, with weightDecimals kept apart. No rounding or net
	 * weight is worked out here.
	 */
	private double grossWeight;
	private double tareWeight;
	private int weightDecimals;
	/**
	 * Read and written by two accessor pairs, getWeighingSequenceNr and getWeighingSequencenr,
	 * which share this one field.
	 */
	private String weighingSequenceNr;
	private Employee employee;
	/**
	 * Plain int codes with no mapping in this class; they read 0 until set.
	 */
	private int weighingTransactionType;
	private int origin;
	/**
	 * A plain String here, unlike the Workstation object that WeighingTicket holds for its
	 * creation workstation.
	 */
	private String creationWorkstation;
	private String brandType;
	private Date lastInDate;
	/**
	 * Paired with lastInDate; both are null until set.
	 */
	private Route lastInRoute;
	private Date deliveryDate;
	private Timestamp creationTimestamp;
	/**
	 * The creation and cancellation users are SysUserProfile objects here, whereas WeighingTicket
	 * keeps them as long ids.
	 */
	private SysUserProfile creationUser;
	private SysUserProfile cancellationUser;
	private Timestamp cancellationTimestamp;
	/**
	 * Null until set. The linked ticket line has its own gross, tare, container and category
	 * fields, and this class does not keep them in step with its own.
	 */
	private WeighingTicketLine weighingTicketLine;
	/**
	 * A plain int with no mapping in this class; it starts at 0.
	 */
	private int transferStatus;
	/**
	 * Points to another WeighingTransaction and is null when none is set.
	 */
	private WeighingTransaction parentWeighingTransaction;
	/**
	 * A primitive long, so a transaction without a packing note reads 0, not null. Unlike the
	 * other links it holds an id rather than the object.
	 */
	private long packingNoteID;
	/**
	 * Starts at DELIVERABLE_OR_NOT_APPLICABLE, so a new transaction holds a value here unless a
	 * caller sets null.
	 */
	private ExchangeCartUndeliverable exchangeCartUndeliverable = ExchangeCartUndeliverable.DELIVERABLE_OR_NOT_APPLICABLE;

	public WeighingTransaction() {
	}

	public WeighingTransaction(long id) {
		super(id);
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public String getWeighingSequenceNr() {
		return weighingSequenceNr;
	}

	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public int getWeighingTransactionType() {
		return weighingTransactionType;
	}

	public void setWeighingTransactionType(int weighingTransactionType) {
		this.weighingTransactionType = weighingTransactionType;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getCreationWorkstation() {
		return creationWorkstation;
	}

	public void setCreationWorkstation(String creationWorkstation) {
		this.creationWorkstation = creationWorkstation;
	}

	public String getBrandType() {
		return brandType;
	}

	public void setBrandType(String brandType) {
		this.brandType = brandType;
	}

	public Date getLastInDate() {
		return lastInDate;
	}

	public void setLastInDate(Date lastInDate) {
		this.lastInDate = lastInDate;
	}

	public Route getLastInRoute() {
		return lastInRoute;
	}

	public void setLastInRoute(Route lastInRoute) {
		this.lastInRoute = lastInRoute;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public SysUserProfile getCancellationUser() {
		return cancellationUser;
	}

	public void setCancellationUser(SysUserProfile cancellationUser) {
		this.cancellationUser = cancellationUser;
	}

	public Timestamp getCancellationTimestamp() {
		return cancellationTimestamp;
	}

	public void setCancellationTimestamp(Timestamp cancellationTimestamp) {
		this.cancellationTimestamp = cancellationTimestamp;
	}

	public WeighingTicketLine getWeighingTicketLine() {
		return weighingTicketLine;
	}

	public void setWeighingTicketLine(WeighingTicketLine weighingTicketLine) {
		this.weighingTicketLine = weighingTicketLine;
	}

	public int getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}

	public WeighingTransaction getParentWeighingTransaction() {
		return parentWeighingTransaction;
	}

	public void setParentWeighingTransaction(WeighingTransaction parentWeighingTransaction) {
		this.parentWeighingTransaction = parentWeighingTransaction;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	/**
	 * A second accessor pair on the same weighingSequenceNr field. Either spelling reads and
	 * writes one value, so a change made through one is seen through the other.
	 */
	public String getWeighingSequencenr() {
		return weighingSequenceNr;
	}

	public void setWeighingSequencenr(String weighingSequencenr) {
		this.weighingSequenceNr = weighingSequencenr;
	}

	public ExchangeCartUndeliverable getExchangeCartUndeliverable() {
		return exchangeCartUndeliverable;
	}

	/**
	 * Accepts null, which replaces the initial default, and the getter then returns null.
	 */
	public void setExchangeCartUndeliverable(ExchangeCartUndeliverable exchangeCartUndeliverable) {
		this.exchangeCartUndeliverable = exchangeCartUndeliverable;
	}

	/** Whether an exchange cart could not be delivered; stored as its int value. */
	public enum ExchangeCartUndeliverable {
		/**
		 * The stored numbers are given here, not taken from ordinal(), so reordering the constants
		 * keeps their stored values. A new constant needs a number other than 0 and 1, or
		 * valueOf(int) returns whichever constant comes first.
		 */
		DELIVERABLE_OR_NOT_APPLICABLE(0), UNDELIVERABLE(1);

		private final int value;

		ExchangeCartUndeliverable(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An int overload beside the enum's built-in valueOf(String). It scans values() in
		 * declaration order and returns the first constant whose stored number matches.
		 */
		public static ExchangeCartUndeliverable valueOf(int value) {
			for (ExchangeCartUndeliverable e : values()) {
				if (e.value == value) {
					return e;
				}
			}
			// Any unknown number falls back to the default instead of throwing. For example,
			// valueOf(1) gives UNDELIVERABLE, while valueOf(2) or valueOf(-1) give
			// DELIVERABLE_OR_NOT_APPLICABLE, so a bad stored value reads as deliverable.
			return DELIVERABLE_OR_NOT_APPLICABLE;
		}
	}
}
