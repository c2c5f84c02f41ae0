/*
 * Holds one line of a packing note as a persistent object: the product, size and finishing method
 * it covers, the note it belongs to, and a long set of quantities, prices, reason codes and raw
 * IDs. Each field has a plain getter and setter that read and write it exactly as given, with no
 * validation, defaulting or derived values, so any rule linking fields lives in the code that
 * fills the line. Unset numbers read as 0; unset references and strings read as null.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * PersistentObject holds the ID that the second constructor takes, and the class also implements
 * IPOChild; neither gains any behaviour here.
 */
public class PackingNoteLine extends PersistentObject implements IPOChild {

	/**
	 * Product, size definition and finishing method are separate references with no check that
	 * they agree or are set, and each is null until assigned.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * An int with no uniqueness check, so two lines may share a sequence number.
	 */
	private int packingSequence;
	/**
	 * The setter only stores this back-reference and does not touch the note. Adding the line to a
	 * note and pointing the line at that note are separate steps for the caller.
	 */
	private PackingNote packingNote;
	/**
	 * putUpType, auxiliaryStatus and origin are bare ints with no named constants here, and 0 is
	 * what an unset one reads as.
	 */
	private int putUpType;
	private int auxiliaryStatus;
	/**
	 * To-be-delivered, delivered, corrected, actual and scanned amounts can each hold any int,
	 * negative included. Setting one never adjusts another.
	 */
	private int toBeDeliveredAmount;
	private int deliveredAmount;
	/**
	 * scannedBundles is a long while bundleQty is an int, so copying the first into the second
	 * needs an explicit cast.
	 */
	private long scannedBundles;
	private int bundleQty;
	private int correctedDelivery;
	private int variationAmount;
	private int standardAmount;
	private int scannedQty;
	private int origin;
	/**
	 * Holds the zero char until set. PackingNoteLineSpecial keeps a separate dbFlag, so setting
	 * one does not set the other.
	 */
	private char dbFlag;
	private int actualDelivery;
	private int deliveredCogQty;
	/**
	 * Carries the new-item count and the COG repair, rewash and ragging counts for this line. It
	 * is null until set, so readers must allow for its absence.
	 */
	private PackingNoteLineSpecial packingNoteLineSpecial;
	private int stockCountQty;
	/**
	 * amount, price and priceCOG are doubles, so values such as 0.1 are held only approximately,
	 * and sums over many lines can pick up rounding error.
	 */
	private double amount;
	private Timestamp creationTimestamp;
	private double price;
	/**
	 * The noCharge counts are stored independently; nothing here adds them up or compares them
	 * with the delivered amounts.
	 */
	private int noChargeFirstIssue;
	private int noChargeActiveSeason;
	private double priceCOG;
	private int autoReplacementQty;
	private int noChargePrevRejected;
	/**
	 * A byte holds only -128 to 127. A caller passing (byte) 200 stores -56, because the cast
	 * wraps.
	 */
	private byte discount;
	/**
	 * String fields default to null, not to empty.
	 */
	private String location;
	private String remarkForPackingInstructions;
	private String customCode;
	private String customDesc;
	private int replacementQty;
	/**
	 * adjustmentReason, correctionReasonCode and freeOfChargeReason are three independent
	 * ReasonCode references, each null until set.
	 */
	private ReasonCode adjustmentReason;
	private int updateRentQty;
	private InvoiceHeader invoiceHeader;
	private ReasonCode correctionReasonCode;
	private int noChargePrevShortage;
	private int noChargeFirstIssueCog;
	private int noChargeGDDeliveryForPool;
	private int noChargeGDDeliveryForPoolCOG;
	private int qtyFreeCleanChange;
	private ProductListPerCustomer productListPerCustomer;
	private int assembledQuantity;
	/**
	 * substituteSizeID and substituteProductID are raw IDs rather than SizeDefinition and Product
	 * references. An unset one reads as 0, and nothing here resolves them to objects.
	 */
	private long substituteSizeID;
	private long substituteProductID;
	/**
	 * pnlIdForPACK is likewise a raw long ID, 0 until set.
	 */
	private long pnlIdForPACK;
	private boolean detPlantProductSettings;
	/**
	 * ParkedContainerContent spells its counterpart creationSystemUserID, so the property names
	 * differ between the two classes.
	 */
	private long creationSystemUserId;
	private int qtySold;
	private String taxGroupCode;
	private ReasonCode freeOfChargeReason;

	/**
	 * Leaves the ID to PersistentObject's no-argument constructor.
	 */
	public PackingNoteLine() {
	}

	/**
	 * Passes the given ID to PersistentObject, as the other persistent classes of this package do.
	 */
	public PackingNoteLine(long id) {
		super(id);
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

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public int getAuxiliaryStatus() {
		return auxiliaryStatus;
	}

	public void setAuxiliaryStatus(int auxiliaryStatus) {
		this.auxiliaryStatus = auxiliaryStatus;
	}

	public int getToBeDeliveredAmount() {
		return toBeDeliveredAmount;
	}

	public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
		this.toBeDeliveredAmount = toBeDeliveredAmount;
	}

	public int getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	public long getScannedBundles() {
		return scannedBundles;
	}

	public void setScannedBundles(long scannedBundles) {
		this.scannedBundles = scannedBundles;
	}

	public int getBundleQty() {
		return bundleQty;
	}

	public void setBundleQty(int bundleQty) {
		this.bundleQty = bundleQty;
	}

	public int getCorrectedDelivery() {
		return correctedDelivery;
	}

	public void setCorrectedDelivery(int correctedDelivery) {
		this.correctedDelivery = correctedDelivery;
	}

	public int getVariationAmount() {
		return variationAmount;
	}

	public void setVariationAmount(int variationAmount) {
		this.variationAmount = variationAmount;
	}

	public int getStandardAmount() {
		return standardAmount;
	}

	public void setStandardAmount(int standardAmount) {
		this.standardAmount = standardAmount;
	}

	public int getScannedQty() {
		return scannedQty;
	}

	public void setScannedQty(int scannedQty) {
		this.scannedQty = scannedQty;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getActualDelivery() {
		return actualDelivery;
	}

	public void setActualDelivery(int actualDelivery) {
		this.actualDelivery = actualDelivery;
	}

	public int getDeliveredCogQty() {
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(int deliveredCogQty) {
		this.deliveredCogQty = deliveredCogQty;
	}

	public PackingNoteLineSpecial getPackingNoteLineSpecial() {
		return packingNoteLineSpecial;
	}

	public void setPackingNoteLineSpecial(PackingNoteLineSpecial packingNoteLineSpecial) {
		this.packingNoteLineSpecial = packingNoteLineSpecial;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * Stores the caller's Timestamp object itself. Timestamp is mutable, so later changes to that
	 * object show up here, and the getter hands out the same instance.
	 */
	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getNoChargeFirstIssue() {
		return noChargeFirstIssue;
	}

	public void setNoChargeFirstIssue(int noChargeFirstIssue) {
		this.noChargeFirstIssue = noChargeFirstIssue;
	}

	public int getNoChargeActiveSeason() {
		return noChargeActiveSeason;
	}

	public void setNoChargeActiveSeason(int noChargeActiveSeason) {
		this.noChargeActiveSeason = noChargeActiveSeason;
	}

	public double getPriceCOG() {
		return priceCOG;
	}

	public void setPriceCOG(double priceCOG) {
		this.priceCOG = priceCOG;
	}

	public int getAutoReplacementQty() {
		return autoReplacementQty;
	}

	public void setAutoReplacementQty(int autoReplacementQty) {
		this.autoReplacementQty = autoReplacementQty;
	}

	public int getNoChargePrevRejected() {
		return noChargePrevRejected;
	}

	public void setNoChargePrevRejected(int noChargePrevRejected) {
		this.noChargePrevRejected = noChargePrevRejected;
	}

	public byte getDiscount() {
		return discount;
	}

	public void setDiscount(byte discount) {
		this.discount = discount;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDesc() {
		return customDesc;
	}

	public void setCustomDesc(String customDesc) {
		this.customDesc = customDesc;
	}

	public int getReplacementQty() {
		return replacementQty;
	}

	public void setReplacementQty(int replacementQty) {
		this.replacementQty = replacementQty;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public int getUpdateRentQty() {
		return updateRentQty;
	}

	public void setUpdateRentQty(int updateRentQty) {
		this.updateRentQty = updateRentQty;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public ReasonCode getCorrectionReasonCode() {
		return correctionReasonCode;
	}

	public void setCorrectionReasonCode(ReasonCode correctionReasonCode) {
		this.correctionReasonCode = correctionReasonCode;
	}

	public int getNoChargePrevShortage() {
		return noChargePrevShortage;
	}

	public void setNoChargePrevShortage(int noChargePrevShortage) {
		this.noChargePrevShortage = noChargePrevShortage;
	}

	public int getNoChargeFirstIssueCog() {
		return noChargeFirstIssueCog;
	}

	public void setNoChargeFirstIssueCog(int noChargeFirstIssueCog) {
		this.noChargeFirstIssueCog = noChargeFirstIssueCog;
	}

	public int getNoChargeGDDeliveryForPool() {
		return noChargeGDDeliveryForPool;
	}

	public void setNoChargeGDDeliveryForPool(int noChargeGDDeliveryForPool) {
		this.noChargeGDDeliveryForPool = noChargeGDDeliveryForPool;
	}

	public int getNoChargeGDDeliveryForPoolCOG() {
		return noChargeGDDeliveryForPoolCOG;
	}

	public void setNoChargeGDDeliveryForPoolCOG(int noChargeGDDeliveryForPoolCOG) {
		this.noChargeGDDeliveryForPoolCOG = noChargeGDDeliveryForPoolCOG;
	}

	public int getQtyFreeCleanChange() {
		return qtyFreeCleanChange;
	}

	public void setQtyFreeCleanChange(int qtyFreeCleanChange) {
		this.qtyFreeCleanChange = qtyFreeCleanChange;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public int getAssembledQuantity() {
		return assembledQuantity;
	}

	public void setAssembledQuantity(int assembledQuantity) {
		this.assembledQuantity = assembledQuantity;
	}

	public long getSubstituteSizeID() {
		return substituteSizeID;
	}

	public void setSubstituteSizeID(long substituteSizeID) {
		this.substituteSizeID = substituteSizeID;
	}

	public long getSubstituteProductID() {
		return substituteProductID;
	}

	public void setSubstituteProductID(long substituteProductID) {
		this.substituteProductID = substituteProductID;
	}

	public long getPnlIdForPACK() {
		return pnlIdForPACK;
	}

	public void setPnlIdForPACK(long pnlIdForPACK) {
		this.pnlIdForPACK = pnlIdForPACK;
	}

	public boolean isDetPlantProductSettings() {
		return detPlantProductSettings;
	}

	public void setDetPlantProductSettings(boolean detPlantProductSettings) {
		this.detPlantProductSettings = detPlantProductSettings;
	}

	public long getCreationSystemUserId() {
		return creationSystemUserId;
	}

	public void setCreationSystemUserId(long creationSystemUserId) {
		this.creationSystemUserId = creationSystemUserId;
	}

	public int getQtySold() {
		return qtySold;
	}

	public void setQtySold(int qtySold) {
		this.qtySold = qtySold;
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public ReasonCode getFreeOfChargeReason() {
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
		this.freeOfChargeReason = freeOfChargeReason;
	}

	/**
	 * These fields are declared after the accessors but are otherwise like the others: linkedScans
	 * is false and normStockLevel is 0 until set.
	 */
	private boolean linkedScans;
	private long normStockLevel;

	/**
	 * The getter uses a has prefix. Tools following JavaBeans naming look for isLinkedScans or
	 * getLinkedScans, so they see linkedScans as write-only.
	 */
	public boolean hasLinkedScans() {
		return linkedScans;
	}

	public void setLinkedScans(boolean linkedScans) {
		this.linkedScans = linkedScans;
	}

	/**
	 * A long, unlike the int quantities above, so it can hold values beyond the int range.
	 */
	public long getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(long normStockLevel) {
		this.normStockLevel = normStockLevel;
	}
}
