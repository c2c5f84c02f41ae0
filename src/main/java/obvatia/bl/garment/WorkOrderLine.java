/*
 * Persistent line of a work order. It holds the product, size and finishing method ordered; the
 * quantities ordered, filled, cancelled, mounted and substituted; pricing and budget values; sales
 * staff; and child lists of emblems and modifications. It points back to its WorkOrder through
 * workOrder. WorkOrderGenerator.addLine sets that field together with product, size, finishing
 * method, old wearer inventory, quantity ordered, reason and requested grade, and leaves every
 * other field at its default. Only getQuantityTODO and setStartRentDate do more than read or store
 * a field.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.ArrayList;
import java.util.Date;

public class WorkOrderLine extends PersistentObject {

	/**
	 * Stored as given. Each WorkOrderLineEmblem has its own workOrderLine back-reference, and
	 * nothing here keeps the two sides in step.
	 */
	private ArrayList<WorkOrderLineEmblem> allEmblems;
	/**
	 * As with allEmblems, the modifications' own workOrderLine fields are not set from here.
	 */
	private ArrayList<WorkOrderLineModification> allWorkOrderLineModification;
	private int approvalStatus;
	private boolean codeUniquely;
	private Date completionDate;
	private char dbFlag;
	/**
	 * A plain double, like salesPrice and wearerGarmentBudgetValue; no rounding or range is
	 * applied.
	 */
	private double discount;
	private EmblemTemplate emblemTemplate;
	private FinishingMethod finishingMethod;
	private String instructions;
	private int manualPriceChange;
	/**
	 * addLine sets this to the wearer inventory the line was built from.
	 */
	private WearerInventory oldWearerInventory;
	private Product product;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * qtyFirstDelivery, qtyMounted and quantitySubstitute are counts kept apart from
	 * getQuantityTODO, which uses only the ordered, filled and cancelled quantities.
	 */
	private int qtyFirstDelivery;
	private int qtyMounted;
	private int quantityCancelled;
	private int quantityFilled;
	/**
	 * Together with quantityFilled and quantityCancelled this feeds getQuantityTODO. The web
	 * generation always passes at least 1.
	 */
	private int quantityOrdered;
	private int quantitySubstitute;
	private int quantityTODO;
	private ReasonCode reasonCode;
	private RentalQuantityAdjustment rentalQuantityAdjustment;
	private int replaceOption;
	/**
	 * The web generation passes null here through addLine.
	 */
	private QualityGrade requestedGrade;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	/**
	 * salesItem, salesPrice and salesPriceOrigin are stored independently, and setting one does
	 * not touch the others.
	 */
	private boolean salesItem;
	private double salesPrice;
	private int salesPriceOrigin;
	private SizeDefinition sizeDefinition;
	/**
	 * Always null or a java.sql.Date, because setStartRentDate converts any other Date.
	 */
	private java.sql.Date startRentDate;
	private boolean startService;
	private boolean toBeMounted;
	private double wearerGarmentBudgetValue;
	/**
	 * The owning order; addLine sets it before the line is created.
	 */
	private WorkOrder workOrder;

	public WorkOrderLine() {
		super();
	}

	public WorkOrderLine(final long id) {
		super(id);
	}

	public ArrayList<WorkOrderLineEmblem> getAllEmblems() {
		return allEmblems;
	}

	public void setAllEmblems(final ArrayList<WorkOrderLineEmblem> allEmblems) {
		// Keeps the caller's list object, so later changes to it show through getAllEmblems.
		this.allEmblems = allEmblems;
	}

	public ArrayList<WorkOrderLineModification> getAllWorkOrderLineModification() {
		return allWorkOrderLineModification;
	}

	public void setAllWorkOrderLineModification(final ArrayList<WorkOrderLineModification> allWorkOrderLineModification) {
		this.allWorkOrderLineModification = allWorkOrderLineModification;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(final int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(final boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(final Date completionDate) {
		this.completionDate = completionDate;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(final double discount) {
		this.discount = discount;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(final EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(final String instructions) {
		this.instructions = instructions;
	}

	public int getManualPriceChange() {
		return manualPriceChange;
	}

	public void setManualPriceChange(final int manualPriceChange) {
		this.manualPriceChange = manualPriceChange;
	}

	public WearerInventory getOldWearerInventory() {
		return oldWearerInventory;
	}

	public void setOldWearerInventory(final WearerInventory oldWearerInventory) {
		this.oldWearerInventory = oldWearerInventory;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(final PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getQtyFirstDelivery() {
		return qtyFirstDelivery;
	}

	public void setQtyFirstDelivery(final int qtyFirstDelivery) {
		this.qtyFirstDelivery = qtyFirstDelivery;
	}

	public int getQtyMounted() {
		return qtyMounted;
	}

	public void setQtyMounted(final int qtyMounted) {
		this.qtyMounted = qtyMounted;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(final int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(final int quantityFilled) {
		this.quantityFilled = quantityFilled;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(final int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantitySubstitute() {
		return quantitySubstitute;
	}

	public void setQuantitySubstitute(final int quantitySubstitute) {
		this.quantitySubstitute = quantitySubstitute;
	}

	/** What is still to be issued: ordered, less filled and cancelled. */
	public int getQuantityTODO() {
		// No clamping is applied. With 5 ordered, 2 filled and 1 cancelled the result is 2, while
		// 5 ordered with 4 filled and 2 cancelled gives -1.
		return quantityOrdered - quantityFilled - quantityCancelled;
	}

	public void setQuantityTODO(final int quantityTODO) {
		this.quantityTODO = quantityTODO;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public RentalQuantityAdjustment getRentalQuantityAdjustment() {
		return rentalQuantityAdjustment;
	}

	public void setRentalQuantityAdjustment(final RentalQuantityAdjustment rentalQuantityAdjustment) {
		this.rentalQuantityAdjustment = rentalQuantityAdjustment;
	}

	public int getReplaceOption() {
		return replaceOption;
	}

	public void setReplaceOption(final int replaceOption) {
		this.replaceOption = replaceOption;
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(final QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(final Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(final Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public boolean isSalesItem() {
		return salesItem;
	}

	public void setSalesItem(final boolean salesItem) {
		this.salesItem = salesItem;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(final double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public int getSalesPriceOrigin() {
		return salesPriceOrigin;
	}

	public void setSalesPriceOrigin(final int salesPriceOrigin) {
		this.salesPriceOrigin = salesPriceOrigin;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public java.sql.Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(final Date startRentDate) {
		// Same conversion as WorkOrder.setStartRentDate. Null and java.sql.Date values are kept as
		// the same object, and any other Date is copied into a new java.sql.Date by its
		// milliseconds.
		this.startRentDate = startRentDate == null || startRentDate instanceof java.sql.Date ? (java.sql.Date) startRentDate : new java.sql.Date(startRentDate.getTime());
	}

	public boolean isStartService() {
		return startService;
	}

	public void setStartService(final boolean startService) {
		this.startService = startService;
	}

	public boolean isToBeMounted() {
		return toBeMounted;
	}

	public void setToBeMounted(final boolean toBeMounted) {
		this.toBeMounted = toBeMounted;
	}

	public double getWearerGarmentBudgetValue() {
		return wearerGarmentBudgetValue;
	}

	public void setWearerGarmentBudgetValue(final double wearerGarmentBudgetValue) {
		this.wearerGarmentBudgetValue = wearerGarmentBudgetValue;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(final WorkOrder workOrder) {
		this.workOrder = workOrder;
	}
}
