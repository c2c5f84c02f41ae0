/*
 * Holds the state of one individually tracked item (identifiers, product and size, customer and
 * distribution point, status and stay with their previous values and change times, wash, rewash
 * and repair counters, values, and linked orders) as plain fields behind getters and setters that
 * do no checking. Three methods turn that state into other records. makeScan snapshots the item
 * into a Scan stamped with the session's business unit, station, the current time and the ISO
 * week. makeReceiveInStockHistory builds a one-piece stock receipt from a purchase order line, and
 * getModification reads the modification list by 1-based position. None of them writes to the
 * item, so callers must fill the fields they need before calling.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Abstract, so only subclasses are instantiated; persistence identity (getID) comes from
 * PersistentObject.
 */
public abstract class UniqueItem extends PersistentObject implements IUniqueItem {

	/**
	 * Starts as an empty list, so a new item reports no emblems rather than null; the setter can
	 * still replace it with any list, including null.
	 */
	private List<UniqueItemEmblem> allEmblems = new java.util.ArrayList<>();
	/**
	 * Same empty-list start as the emblems; callers adding flags through the getter change this
	 * very list, since the getter returns the stored reference.
	 */
	private List<UniqueItemFlag> allUniqueItemFlags = new java.util.ArrayList<>();
	/**
	 * Unlike the two lists above, this one starts null until set; getModification treats null like
	 * an empty list.
	 */
	private List<UniqueItemModification> allUniqueItemModifications;
	private String batchNumber;
	private BusinessUnit businessUnit;
	private LabelLayout codeLabelLayout;
	private Customer customer;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private Department department;
	/**
	 * Stored as a bare ID rather than a DistributionPoint; makeScan treats 0 or any negative value
	 * as no distribution point.
	 */
	private long distributionPointID;
	/**
	 * A java.sql.Date, unlike the java.util.Date fields below.
	 */
	private java.sql.Date expirationDate;
	private FinishingMethod finishingMethod;
	private int idCodeSequenceNumber;
	private Date itemInfoUpdateDate;
	private Customer lastCustomer;
	private DistributionPoint lastDistributionPoint;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmpLink;
	/**
	 * A boxed Integer, so it can be null (unset), unlike the int counters that default to 0.
	 */
	private Integer leaseWeeks;
	private Date plannedDeliveryDate;
	private ProductListPerCustomer plpc;
	private int poolItem;
	private Status prevStatus;
	private Stay prevStay;
	private String primaryID;
	private Product product;
	private Customer relatedCustomer;
	private int repairsTotal;
	private double replacementPrice;
	private WorkOrder replacementWorkOrder;
	private double residualValue;
	private double residualValueAmount;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private int startRentFrom;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp stayChangeDate;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private UniqueBundle uniqueBundle;
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	private UniqueItemRoute uniqueItemRoute;
	private UnrelatedLoan unrelatedLoan;
	private int washesTotal;
	private WashingProcess washingProcess;

	/**
	 * No-arg form for creating an item before it has an ID; the other constructor hands a known ID
	 * to PersistentObject.
	 */
	public UniqueItem() {
		super();
	}

	/**
	 * Use when the persistent ID is already known, for example when rebuilding an item from stored
	 * data.
	 */
	public UniqueItem(final long id) {
		super(id);
	}

	/**
	 * Returns the stored list itself, not a copy, so changes by the caller show up in this item.
	 */
	public List<UniqueItemEmblem> getAllEmblems() {
		return allEmblems;
	}

	/**
	 * Stores the given reference as is; later changes to the caller's list are seen by this item.
	 */
	public void setAllEmblems(final List<UniqueItemEmblem> allEmblems) {
		this.allEmblems = allEmblems;
	}

	public List<UniqueItemFlag> getAllUniqueItemFlags() {
		return allUniqueItemFlags;
	}

	public void setAllUniqueItemFlags(final List<UniqueItemFlag> allUniqueItemFlags) {
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	/**
	 * May return null when no list was ever set.
	 */
	public List<UniqueItemModification> getAllUniqueItemModifications() {
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(final List<UniqueItemModification> allUniqueItemModifications) {
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(final String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(final LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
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

	public boolean isDeliveryFromStock() {
		return deliveryFromStock;
	}

	public void setDeliveryFromStock(final boolean deliveryFromStock) {
		this.deliveryFromStock = deliveryFromStock;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(final Department department) {
		this.department = department;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(final long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public java.sql.Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(final java.sql.Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getIdCodeSequenceNumber() {
		return idCodeSequenceNumber;
	}

	public void setIdCodeSequenceNumber(final int idCodeSequenceNumber) {
		this.idCodeSequenceNumber = idCodeSequenceNumber;
	}

	public Date getItemInfoUpdateDate() {
		return itemInfoUpdateDate;
	}

	public void setItemInfoUpdateDate(final Date itemInfoUpdateDate) {
		this.itemInfoUpdateDate = itemInfoUpdateDate;
	}

	public Customer getLastCustomer() {
		return lastCustomer;
	}

	public void setLastCustomer(final Customer lastCustomer) {
		this.lastCustomer = lastCustomer;
	}

	public DistributionPoint getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(final DistributionPoint lastDistributionPoint) {
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(final Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(final Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public Timestamp getLastScanDate() {
		return lastScanDate;
	}

	public void setLastScanDate(final Timestamp lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	public WearerEmploymentLink getLastWearerEmpLink() {
		return lastWearerEmpLink;
	}

	public void setLastWearerEmpLink(final WearerEmploymentLink lastWearerEmpLink) {
		this.lastWearerEmpLink = lastWearerEmpLink;
	}

	/**
	 * May return null.
	 */
	public Integer getLeaseWeeks() {
		return leaseWeeks;
	}

	public void setLeaseWeeks(final Integer leaseWeeks) {
		this.leaseWeeks = leaseWeeks;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(final Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(final ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public int getPoolItem() {
		return poolItem;
	}

	public void setPoolItem(final int poolItem) {
		this.poolItem = poolItem;
	}

	public Status getPrevStatus() {
		return prevStatus;
	}

	public void setPrevStatus(final Status prevStatus) {
		this.prevStatus = prevStatus;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(final Stay prevStay) {
		this.prevStay = prevStay;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public void setRelatedCustomer(final Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public int getRepairsTotal() {
		return repairsTotal;
	}

	public void setRepairsTotal(final int repairsTotal) {
		this.repairsTotal = repairsTotal;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(final double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public WorkOrder getReplacementWorkOrder() {
		return replacementWorkOrder;
	}

	public void setReplacementWorkOrder(final WorkOrder replacementWorkOrder) {
		this.replacementWorkOrder = replacementWorkOrder;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(final double residualValue) {
		this.residualValue = residualValue;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(final double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public int getRewashTotal() {
		return rewashTotal;
	}

	public void setRewashTotal(final int rewashTotal) {
		this.rewashTotal = rewashTotal;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(final String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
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

	public Timestamp getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(final Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(final Stay stay) {
		this.stay = stay;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(final Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(final Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(final SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(final UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItemFixedInfo getUniqueItemFixedInfo() {
		return uniqueItemFixedInfo;
	}

	public void setUniqueItemFixedInfo(final UniqueItemFixedInfo uniqueItemFixedInfo) {
		this.uniqueItemFixedInfo = uniqueItemFixedInfo;
	}

	public UniqueItemRoute getUniqueItemRoute() {
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(final UniqueItemRoute uniqueItemRoute) {
		this.uniqueItemRoute = uniqueItemRoute;
	}

	public UnrelatedLoan getUnrelatedLoan() {
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(final UnrelatedLoan unrelatedLoan) {
		this.unrelatedLoan = unrelatedLoan;
	}

	public int getWashesTotal() {
		return washesTotal;
	}

	public void setWashesTotal(final int washesTotal) {
		this.washesTotal = washesTotal;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(final WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	/**
	 * Fields from here down are declared next to their accessors rather than in the block above;
	 * they are ordinary fields of the same item.
	 */
	private ActiveStockLocation activeStockLocation;

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(final ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	/**
	 * Kept apart from relatedCustomer; the two are set independently and nothing here keeps them
	 * in step.
	 */
	private Customer dTORelatedCustomer;

	public Customer getDTORelatedCustomer() {
		return dTORelatedCustomer;
	}

	public void setDTORelatedCustomer(final Customer dTORelatedCustomer) {
		this.dTORelatedCustomer = dTORelatedCustomer;
	}

	private int lastDeliveryNoteNumber;

	public int getLastDeliveryNoteNumber() {
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(final int lastDeliveryNoteNumber) {
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	private WorkOrder stockDeliveryWorkOrder;

	public WorkOrder getStockDeliveryWorkOrder() {
		return stockDeliveryWorkOrder;
	}

	public void setStockDeliveryWorkOrder(final WorkOrder stockDeliveryWorkOrder) {
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	private StockTransferUniqueItem stockTransferUniqueItem;

	public StockTransferUniqueItem getStockTransferUniqueItem() {
		return stockTransferUniqueItem;
	}

	public void setStockTransferUniqueItem(final StockTransferUniqueItem stockTransferUniqueItem) {
		this.stockTransferUniqueItem = stockTransferUniqueItem;
	}





	/** A deep copy of the item with the same ID. */
	public Object makeDeepCopy() {
		// Delegates wholly to the inherited makeCopy with no extra step, so the copy's depth is
		// whatever makeCopy provides.
		return makeCopy();
	}

	/** A scan of the item by the session's user and business unit, now, of the transaction type, with the item's product, size, status, stay and customer. */
	public Scan makeScan(obvatia.bl.session.UserSession userSession, long transactionTypeID) {
		// userSession must be non-null: its unit and workstation are read directly and a null
		// session throws NullPointerException.
		Scan scan = new Scan();
		scan.setBusinessUnit(userSession.getBusinessUnit());
		scan.setScanStation(userSession.getWorkstationCode());
		// Scan time is the wall-clock millisecond at creation, not any of the item's stored scan
		// dates.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		// Only positive IDs become a TransactionType; for example 5 gives TransactionType(5),
		// while 0 or -1 leaves the scan without one.
		scan.setTransactionType(transactionTypeID > 0 ? new TransactionType(transactionTypeID) : null);
		// The scan refers to the item by ID through a link object, not by holding this item.
		scan.setUniqueItemLink(new UniqueItemLink(getID()));
		scan.setPrimaryID(getPrimaryID());
		scan.setSecondaryID(getSecondaryID());
		// Product, size and customer are likewise passed as ID links; a missing product, size or
		// customer gives a null link instead of a NullPointerException.
		scan.setProductLink(getProduct() == null ? null : new obvatia.bl.product.ProductLink(getProduct().getID()));
		scan.setSizeDefinitionLink(getSizeDefinition() == null ? null : new obvatia.bl.product.SizeDefinitionLink(getSizeDefinition().getID()));
		scan.setCustomerLink(getCustomer() == null ? null : new obvatia.bl.customer.CustomerLink(getCustomer().getID()));
		// A distributionPointID of 0 (the default) or below gives no link; for example 12 gives
		// DistributionPointLink(12).
		scan.setDistributionPointLink(getDistributionPointID() > 0 ? new obvatia.bl.customer.DistributionPointLink(getDistributionPointID()) : null);
		// Unlike the links above, the wearer link, status, stays and washing process are passed as
		// the same objects the item holds, so the scan shares them.
		scan.setWearerEmploymentLink(getLastWearerEmpLink());
		scan.setStatus(getStatus());
		scan.setStay(getStay());
		scan.setPrevStay(getPrevStay());
		scan.setWashingProcess(getWashingProcess());
		scan.setCustomerOwned(isCustomerOwned());
		// The date comes from the system clock in the default time zone, read separately from the
		// timestamp above.
		java.time.LocalDate today = java.time.LocalDate.now();
		// The ISO week-based year can differ from the calendar year: the last days of December can
		// belong to week 1 of the next year, and the first days of January to week 52 or 53 of the
		// previous year.
		scan.setYear(today.get(java.time.temporal.IsoFields.WEEK_BASED_YEAR));
		scan.setWeek(today.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR));
		// ISO day numbering: Monday is 1 and Sunday is 7.
		scan.setDayNo(today.getDayOfWeek().getValue());
		return scan;
	}

	/**
	 * The history of receiving this item in stock on the purchase order line (of its order's number, stock room and customer), quantity 1, in the session's
	 * business unit and workstation; the supplier's delivery note is the reference when given, else the number.
	 */
	public obvatia.bl.garment.ReceiveInStockHistory makeReceiveInStockHistory(obvatia.bl.session.UserSession userSession, obvatia.bl.garment.PurchaseOrderLine purchaseOrderLine,
			int supplierDelNoteNumber, String reference) {
		// Only reads this item and its arguments; the history is returned unsaved and the item is
		// not changed.
		obvatia.bl.garment.ReceiveInStockHistory history = new obvatia.bl.garment.ReceiveInStockHistory();
		history.setPurchaseOrderLine(purchaseOrderLine);
		history.setProduct(getProduct());
		history.setSizeDefinition(getSizeDefinition());
		// The quality grade comes from the fixed info, so an item without fixed info gives a null
		// grade.
		history.setQualityGrade(getUniqueItemFixedInfo() == null ? null : getUniqueItemFixedInfo().getQualityGrade());
		// Always 1, because the history describes one unique item.
		history.setQuantity(1);
		// Any non-null reference wins, even a blank one; with reference null and number 4711 the
		// stored text is "4711".
		history.setSupplierDelNoteNumber(reference != null ? reference : String.valueOf(supplierDelNoteNumber));
		history.setPrimaryId(getPrimaryID());
		history.setBusinessUnit(userSession.getBusinessUnit());
		history.setWorkstationCode(userSession.getWorkstationCode());
		// Without a line or header, the order number, stock room, customer and ownership flag are
		// left as the new history object had them.
		if (purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null) {
			history.setPurchaseOrderNumber(purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber());
			history.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
			history.setCustomer(purchaseOrderLine.getPurchaseOrderHeader().getCustomer());
			// Marked customer-owned exactly when the order header names a customer; for example a
			// stock order with no customer gives false.
			history.setCustomerOwned(purchaseOrderLine.getPurchaseOrderHeader().getCustomer() != null);
		}
		return history;
	}

	/** The modification of the item's number-th modification (1 the first), null when it has fewer. */
	public obvatia.bl.product.Modification getModification(short number) {
		// Position is 1-based: with three modifications, 1 reads index 0 and 3 reads index 2.
		List<UniqueItemModification> modifications = getAllUniqueItemModifications();
		// A null list, a number below 1, or a number past the end (4 with three entries) gives
		// null instead of an exception; the short widens to int for the comparison.
		return modifications == null || number < 1 || modifications.size() < number ? null : modifications.get(number - 1).getModification();
	}
}
