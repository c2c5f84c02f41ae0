/*
 * Carries one delivery variation as a plain data holder. It records which distribution point,
 * product, size and finishing method the variation concerns, the dates it covers and from which
 * charging starts, and the quantity and how it is to be booked. It also links to reason codes,
 * packing notes, plant department, business units, product conversion, delivery scheme, a stock
 * count and a web order line. All state moves through getters and setters with no checks, so every
 * reference may be null and every number or flag zero or false until it is set.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;

/** A variation of the standard delivery of a product to a distribution point (table DELIVERYVARIATIONS). */
public class DeliveryVariations extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * The three dates are java.sql.Date values and each may be null; nothing here keeps
	 * deliveryDate, endDate and chargeStartDate in any order.
	 */
	private Date deliveryDate;
	private Date endDate;
	private Date chargeStartDate;
	/**
	 * Written by two setAmount overloads, one taking an int and one taking a long; both end up in
	 * this single int field.
	 */
	private int amount;
	/**
	 * Only stored; no method here reads it to change how amount is treated.
	 */
	private boolean fixedAmount;
	/**
	 * An int code taken as given, with no range check.
	 */
	private int origin;
	private String reference;
	/**
	 * False for a new object until setProcessed(true) is called.
	 */
	private boolean processed;
	private boolean updateRentQty;
	private boolean addToExistingPN;
	private int soilCountSubType;
	/**
	 * reasonCode and adjustmentReason are separate ReasonCode references and may point to
	 * different codes or both be null.
	 */
	private ReasonCode reasonCode;
	private ReasonCode adjustmentReason;
	/**
	 * causeNote and packingNote are independent PackingNote references; setting one never touches
	 * the other.
	 */
	private PackingNote causeNote;
	private PackingNote packingNote;
	private PlantDepartment plantDepartment;
	/**
	 * The processing and internal business units are set separately and can be the same unit or
	 * differ.
	 */
	private BusinessUnit processingBusinessUnit;
	private BusinessUnit internalBusinessUnit;
	private ProductConversionCPL productConversionCPL;
	private DeliveryScheme deliveryScheme;
	/**
	 * normStockLevel and stockCountQty default to 0, and stockCountDate to null, each
	 * independently of the others.
	 */
	private int normStockLevel;
	private int stockCountQty;
	private Date stockCountDate;
	private WebOrderLine webOrderLine;

	public DeliveryVariations() {
	}

	/**
	 * Passes the ID to PersistentObject; the no-argument constructor leaves that to the superclass
	 * default.
	 */
	public DeliveryVariations(long id) {
		super(id);
	}

	/**
	 * Narrows the long to int, so values outside the int range wrap: 4294967297L is stored as 1
	 * and 2147483648L as -2147483648. A call with an int argument picks the int overload instead.
	 */
	public void setAmount(long amount) {
		this.amount = (int) amount;
	}


	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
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

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getChargeStartDate() {
		return chargeStartDate;
	}

	public void setChargeStartDate(Date chargeStartDate) {
		this.chargeStartDate = chargeStartDate;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * Stores the value unchanged; a call with a long variable or literal resolves to the long
	 * overload, which narrows it first.
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isUpdateRentQty() {
		return updateRentQty;
	}

	public void setUpdateRentQty(boolean updateRentQty) {
		this.updateRentQty = updateRentQty;
	}

	public boolean isAddToExistingPN() {
		return addToExistingPN;
	}

	public void setAddToExistingPN(boolean addToExistingPN) {
		this.addToExistingPN = addToExistingPN;
	}

	public int getSoilCountSubType() {
		return soilCountSubType;
	}

	public void setSoilCountSubType(int soilCountSubType) {
		this.soilCountSubType = soilCountSubType;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public PackingNote getCauseNote() {
		return causeNote;
	}

	public void setCauseNote(PackingNote causeNote) {
		this.causeNote = causeNote;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public BusinessUnit getProcessingBusinessUnit() {
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public BusinessUnit getInternalBusinessUnit() {
		return internalBusinessUnit;
	}

	public void setInternalBusinessUnit(BusinessUnit internalBusinessUnit) {
		this.internalBusinessUnit = internalBusinessUnit;
	}

	public ProductConversionCPL getProductConversionCPL() {
		return productConversionCPL;
	}

	public void setProductConversionCPL(ProductConversionCPL productConversionCPL) {
		this.productConversionCPL = productConversionCPL;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public int getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(int normStockLevel) {
		this.normStockLevel = normStockLevel;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public Date getStockCountDate() {
		return stockCountDate;
	}

	public void setStockCountDate(Date stockCountDate) {
		this.stockCountDate = stockCountDate;
	}

	public WebOrderLine getWebOrderLine() {
		return webOrderLine;
	}

	public void setWebOrderLine(WebOrderLine webOrderLine) {
		this.webOrderLine = webOrderLine;
	}
}
